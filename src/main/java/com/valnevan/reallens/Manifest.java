/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.valnevan.reallens;

public final class Manifest {
    public Manifest() {
    }

    public static final class permission {
        public static final String C2D_MESSAGE = "com.valnevan.reallens.permission.C2D_MESSAGE";
    }
}
