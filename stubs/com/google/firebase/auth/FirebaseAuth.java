// Stand-in for Firebase Auth, a sign-in service that is not rebuilt here: one signed-in user whose
// uid is made once per process.
package com.google.firebase.auth;

import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    private final FirebaseUser currentUser = new FirebaseUser(UUID.randomUUID().toString());

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }
}
