// Stand-in for Firebase Storage (not served by any registry here): a path in the bucket folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {

    private final File bucket;
    private final String path;

    StorageReference(File bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String path) {
        return new StorageReference(bucket, this.path.isEmpty() ? path : this.path + "/" + path);
    }

    /** Copies the file at the Uri into the bucket under this path. */
    public UploadTask putFile(Uri uri) {
        File stored = new File(bucket, path);
        try {
            stored.getParentFile().mkdirs();
            try (InputStream in = Files.newInputStream(new File(uri.getPath()).toPath())) {
                Files.copy(in, stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot(Uri.fromFile(stored))));
        } catch (IOException e) {
            return new UploadTask(Tasks.<UploadTask.TaskSnapshot>forException(e));
        }
    }

    /** The Uri of the stored copy, or a failure where nothing is stored under this path. */
    public Task<Uri> getDownloadUrl() {
        File stored = new File(bucket, path);
        if (!stored.isFile()) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
        }
        return Tasks.forResult(Uri.fromFile(stored));
    }
}
