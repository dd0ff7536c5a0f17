// Stand-in for Firebase Realtime Database (not served by any registry here): a path into the
// in-memory tree of FirebaseDatabase.
package com.google.firebase.database;

public class DatabaseReference {

    private final FirebaseDatabase database;
    final String path;
    final String[] keys;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path.replaceAll("^/+|/+$", "").replaceAll("/+", "/");
        this.keys = this.path.isEmpty() ? new String[0] : this.path.split("/");
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(database, this.path + "/" + path);
    }

    public void setValue(Object value) {
        database.write(keys, value);
    }

    public void removeValue() {
        database.write(keys, null);
    }

    /** The listener hears the current value, then every change at or under this node. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(listener);
    }
}
