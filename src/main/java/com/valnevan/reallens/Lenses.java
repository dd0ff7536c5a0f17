/*
 * getAllLenses returns a new, empty, mutable list on every call.
 */
package com.valnevan.reallens;

import java.util.ArrayList;

public class Lenses {
    public static ArrayList<Lens> getAllLenses() {
        return new ArrayList<>();
    }


}
