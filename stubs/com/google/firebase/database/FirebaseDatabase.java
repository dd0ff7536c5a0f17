// Stand-in for Firebase Realtime Database (not served by any registry here): an in-memory tree
// shared by the process, with only the members that the app calls.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final HashMap<String, Object> root = new HashMap<>();
    private final List<DatabaseReference> watchedReferences = new ArrayList<>();
    private final List<ValueEventListener> listeners = new ArrayList<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private boolean used;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /**
     * The enabled flag is ignored in this stub, so nothing is kept on disk, whereas the real
     * client with persistence on caches data locally.
     */
    public synchronized void setPersistenceEnabled(boolean enabled) {
        if (used) {
            throw new DatabaseException("Calls to setPersistenceEnabled() must be made before any other usage of FirebaseDatabase instance.");
        }
    }

    public synchronized DatabaseReference getReference(String path) {
        used = true;
        return new DatabaseReference(this, path);
    }

    synchronized void addListener(DatabaseReference reference, ValueEventListener listener) {
        watchedReferences.add(reference);
        listeners.add(listener);
        dispatch(reference, listener);
    }

    synchronized void removeListener(ValueEventListener listener) {
        int index = listeners.indexOf(listener);
        if (index >= 0) {
            listeners.remove(index);
            watchedReferences.remove(index);
        }
    }

    /** Writes value at the path (null removes it, with parents left empty), then tells the listeners concerned. */
    synchronized void write(String[] path, Object value) {
        Map<String, Object> node = root;
        List<Map<String, Object>> parents = new ArrayList<>();
        for (int i = 0; i < path.length - 1; i++) {
            parents.add(node);
            Object next = node.get(path[i]);
            if (!(next instanceof Map)) {
                if (value == null) {
                    return;
                }
                next = new HashMap<String, Object>();
                node.put(path[i], next);
            }
            node = (Map<String, Object>) next;
        }
        if (value == null) {
            node.remove(path[path.length - 1]);
            for (int i = path.length - 2; i >= 0 && node.isEmpty(); i--) {
                node = parents.get(i);
                node.remove(path[i]);
            }
        } else {
            // Non-map values are stored as given in this stub, unlike Firebase, which turns
            // objects into maps of their properties and integers into Long.
            node.put(path[path.length - 1], copy(value));
        }
        String changed = String.join("/", path);
        for (int i = 0; i < listeners.size(); i++) {
            String watched = watchedReferences.get(i).path;
            if (watched.equals(changed) || changed.startsWith(watched + "/") || watched.startsWith(changed + "/")) {
                dispatch(watchedReferences.get(i), listeners.get(i));
            }
        }
    }

    /** Hands the listener a copy of the node as it is now, on the main thread. */
    private void dispatch(DatabaseReference reference, final ValueEventListener listener) {
        Object node = root;
        for (String key : reference.keys) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        final DataSnapshot snapshot = new DataSnapshot(copy(node));
        mainThread.post(() -> listener.onDataChange(snapshot));
    }

    private static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        HashMap<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            copy.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
        }
        return copy;
    }
}
