// Stand-in for Firebase Storage (not served by any registry here): a bucket kept in a folder of
// this machine, with only the members that the app calls.
package com.google.firebase.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    private final File bucket;

    private FirebaseStorage(File bucket) {
        this.bucket = bucket;
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            try {
                instance = new FirebaseStorage(Files.createTempDirectory("firebase-storage").toFile());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(bucket, "");
    }
}
