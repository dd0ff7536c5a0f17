// Stand-in for Firebase Realtime Database (not served by any registry here): the value of a node.
package com.google.firebase.database;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** A HashMap for a node with children, the value of a leaf, null where there is nothing. */
    public Object getValue() {
        return value;
    }
}
