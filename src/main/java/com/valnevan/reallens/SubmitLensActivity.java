/*
 * Collects a lens submission from form fields and an image picked from the gallery, checks it, and
 * uploads it in the background. onCreate binds the fields and reads the user id from the launching
 * intent. selectImageFromGallery starts the picker, and onActivityResult decodes the chosen image
 * into the shared screenshot field. submitLens checks each field's length, takes the uuid query
 * parameter out of the URL, shrinks the image to fit 500 pixels and runs a SubmitLens task, which
 * saves the image as a PNG, uploads it to Firebase Storage and, when the upload succeeds, writes
 * the submission record to the Realtime Database.
 */
package com.valnevan.reallens;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SubmitLensActivity extends AppCompatActivity {

    /**
     * Account id taken from the USER_ACCOUNT extra. It is written into each submission record and
     * used as the key under lens_submissions/users. It stays null when the extra is absent.
     */
    public String userID;

    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult to
     * recognise the gallery result.
     */
    public final int REQ_CODE_PICK_IMAGE = 1;

    private EditText lensName, lensDescription, lensCreatorName, lensURL;
    private ImageView lensScreenshot;
    /**
     * Bitmap decoded from the picked image. It stays null until a pick succeeds, and submitLens
     * refuses to submit while it is null.
     */
    private Bitmap screenshot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_lens);

        lensName = findViewById(R.id.lensNameEditText);
        lensDescription = findViewById(R.id.descriptionEditText);
        lensScreenshot = findViewById(R.id.screenshotImageView);
        lensCreatorName = findViewById(R.id.lensOwnerNameEditText);
        lensURL = findViewById(R.id.lensURLEditText);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Submit Lens");
        }

        // Without an intent the activity hands back to the main screen; otherwise userID is filled
        // from the USER_ACCOUNT extra only when that key is present.
        Intent intent = getIntent();
        if (intent == null) {
            goBack();
        } else {
            if (intent.getExtras().containsKey("USER_ACCOUNT"))
                userID = intent.getExtras().getString("USER_ACCOUNT");
        }

        // Shows a placeholder in the preview until the user picks an image. Only the view is set,
        // so the screenshot field stays null.
        Glide.with(this)
                .load("https://placeholdit.imgix.net/~text?txtsize=80&txt=Select Lens Preview&w=640&h=360")
                .into(lensScreenshot);

        // Asks for external storage write access up front, because the background task writes the
        // PNG into the Download folder before it uploads. The returned flag is not used here.
        isStoragePermissionGranted();
    }

    /**
     * Starts the main screen and finishes this activity so it is not left on the back stack.
     */
    public void goBack() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
        super.onBackPressed();
    }

    /**
     * Every menu item, including the up arrow enabled in onCreate, leads back to the main screen.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
        return true;
    }

    /**
     * Opens the system gallery picker; the chosen image comes back through onActivityResult under
     * REQ_CODE_PICK_IMAGE.
     */
    public void selectImageFromGallery(View view) {
        Intent galleryPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryPickerIntent, REQ_CODE_PICK_IMAGE);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Result for gallery selection//
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch (requestCode) {
            case REQ_CODE_PICK_IMAGE:
                // Only a successful pick is handled. A cancelled pick leaves the earlier
                // screenshot, or null, in place.
                if (resultCode == RESULT_OK) {
                    Uri imageUri = imageReturnedIntent.getData();
                    try {
                        InputStream imageStream = getContentResolver().openInputStream(imageUri);
                        // The image is decoded at full size. If decodeStream cannot decode the
                        // data it returns null, and submitLens will then ask for a preview again.
                        screenshot = BitmapFactory.decodeStream(imageStream);
                        imageStream.close();
                        lensScreenshot.setImageBitmap(screenshot);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "An error has occured while trying to display the image", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    /**
     * Uses the smaller of the two ratios, so both sides fit within maxImageSize and the aspect
     * ratio is kept. For example, 1000x800 with a maximum of 500 gives min(0.5, 0.625) = 0.5, so
     * the result is 500x400.
     */
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize,
                                   boolean filter) {
        float ratio = Math.min(maxImageSize / realImage.getWidth(),
                maxImageSize / realImage.getHeight());
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());

        return Bitmap.createScaledBitmap(realImage, width,
                height, filter);
    }

    /**
     * Reads the current text of each field and the picked bitmap, then hands them to the checking
     * overload below.
     */
    public void submitLens(View view) {
        submitLens(lensName.getText().toString(),
                lensURL.getText().toString(),
                lensCreatorName.getText().toString(),
                lensDescription.getText().toString(),
                screenshot);
    }

    /**
     * Checks run in order, and the first one that fails shows a Snackbar anchored on the name
     * field and returns without submitting anything.
     */
    public void submitLens(String lensName, String lensURL, String lensOwnerName, String lensDescription, Bitmap lensScreenshot) {

        String lensAddUUID = "";

        // Lengths count Java chars; a name of 1 to 50 chars passes.
        if ((lensName.length() > 50) || (lensName.length() <= 0)) {
            Snackbar.make(this.lensName, "Your lens name must not be empty and cannot be larger than 50 characters", Snackbar.LENGTH_LONG).show();
            return;
        }

        if ((lensURL.length() > 200) || (lensURL.length() <= 0)) {
            Snackbar.make(this.lensName, "Your URL must not be empty and cannot be larger than 200 characters", Snackbar.LENGTH_LONG).show();
            return;
        } else {
            // The URL must carry a uuid query parameter. Only its value is kept and submitted, so
            // a link ending in ?uuid=abc yields abc.
            Uri link = Uri.parse(lensURL);
            Set<String> queryParameters = link.getQueryParameterNames();
            if (queryParameters.contains("uuid")) {
                lensAddUUID = link.getQueryParameter("uuid");
            } else {
                Snackbar.make(this.lensName, "Your URL seems to be incorrect, please ensure that your url is from the website snapchat.com, and the URL is the unlock url for the lens", Snackbar.LENGTH_LONG).show();
                return;
            }
        }

        if ((lensOwnerName.length() > 100) || (lensOwnerName.length() <= 0)) {
            Snackbar.make(this.lensName, "Your name must not be empty and cannot be larger than 100 characters", Snackbar.LENGTH_LONG).show();
            return;
        }

        if ((lensDescription.length() > 500) || (lensDescription.length() <= 0)) {
            Snackbar.make(this.lensName, "Your lens description must not be empty and cannot be larger than 500 characters", Snackbar.LENGTH_LONG).show();
            return;
        }

        // An image wider or taller than 500 px is scaled so its larger side becomes 500; smaller
        // images are sent as they are. Only the local parameter is replaced, and the screenshot
        // field keeps the full image.
        if (lensScreenshot != null) {
            if ((lensScreenshot.getWidth() > 500) || (lensScreenshot.getHeight() > 500)) {
                lensScreenshot = scaleDown(lensScreenshot, 500, true);
            }
        } else {
            Snackbar.make(this.lensName, "You must select a Preview for the Lens", Snackbar.LENGTH_LONG).show();
            return;
        }

        // The extracted uuid goes into the task's URL slot, so the task's url field holds only the
        // uuid. The constructor shows the progress dialog at once, so the task is built here on
        // the UI thread.
        SubmitLens submitLens = new SubmitLens(this, lensName, lensAddUUID, lensOwnerName, lensDescription, lensScreenshot);
        submitLens.execute("testing idk what this is used for");
    }

    /**
     * Read and buffer size used for every stream in unzip.
     */
    public static final int BUFFER_SIZE = 1024;

    /**
     * Extracts every entry of zipFile under location, creating directories as needed and
     * overwriting files that already exist. Any failure is logged and then rethrown to the caller.
     */
    public static void unzip(String zipFile, String location) throws IOException {
        int size;
        byte[] buffer = new byte[BUFFER_SIZE];

        try {
            // The trailing slash lets each entry name be appended directly as a child path.
            if (!location.endsWith("/")) {
                location += "/";
            }
            File f = new File(location);
            if (!f.isDirectory()) {
                f.mkdirs();
            }
            // The canonical path gets a separator added, so the prefix check below cannot match a
            // sibling directory; with location out, a path under out2 is rejected.
            String canonicalLocation = f.getCanonicalPath() + File.separator;
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), BUFFER_SIZE));
            try {
                ZipEntry ze = null;
                while ((ze = zin.getNextEntry()) != null) {
                    // An entry named ../x.txt resolves outside location, fails the prefix check
                    // and is skipped silently.
                    String path = location + ze.getName();
                    File unzipFile = new File(path);

                    // skip entries that would be written outside the target directory
                    if (!unzipFile.getCanonicalPath().startsWith(canonicalLocation)) {
                        continue;
                    }

                    if (ze.isDirectory()) {
                        if (!unzipFile.isDirectory()) {
                            unzipFile.mkdirs();
                        }
                    } else {
                        // check for and create parent directories if they don't exist
                        File parentDir = unzipFile.getParentFile();
                        if (null != parentDir) {
                            if (!parentDir.isDirectory()) {
                                parentDir.mkdirs();
                            }
                        }

                        // unzip the file
                        FileOutputStream out = new FileOutputStream(unzipFile, false);
                        // Each file gets its own buffered stream, and the finally block closes it
                        // even if a read fails partway through.
                        BufferedOutputStream fout = new BufferedOutputStream(out, BUFFER_SIZE);
                        try {
                            while ((size = zin.read(buffer, 0, BUFFER_SIZE)) != -1) {
                                fout.write(buffer, 0, size);
                            }

                            // Closes the current entry before the loop asks for the next one.
                            zin.closeEntry();
                        } finally {
                            fout.flush();
                            fout.close();
                        }
                    }
                }
            } finally {
                zin.close();
            }
        } catch (Exception e) {
            Log.e("ERROR", "Unzip exception", e);
            throw e;
        }
    }

    /**
     * Storage client used by SubmitLens to upload the preview image.
     */
    FirebaseStorage storage = FirebaseStorage.getInstance();

    /**
     * Background task for a submission. doInBackground writes and uploads the preview, then blocks
     * until the upload ends. It returns an empty string once the upload completes, or null on a
     * local write error or a failed or interrupted wait. onPostExecute then either shows a retry
     * toast or closes the activity.
     */
    private class SubmitLens extends AsyncTask<String, Integer, String> {
        private Context context;
        ProgressDialog progressDialog;
        private String name, creatorName, description;
        private Bitmap screenshot;
        private String url;

        private PowerManager.WakeLock mWakeLock;

        public SubmitLens(Context context, String lensName, String lensURL, String lensOwnerName, String lensDescription, Bitmap lensScreenshot) {
            this.context = context;

            progressDialog = ProgressDialog.show(context, "Submitting Lens", "Thank you for using RealLens by Northwind Apps\n\nBy submitting your lens to Northwind Apps, you give full rights to Northwind Apps regarding the lens and other information you provided. This means that any lens you submit cannot be copyrighted by any other source.");

            name = lensName;
            description = lensDescription;
            screenshot = lensScreenshot;
            url = lensURL;
            creatorName = lensOwnerName;

            // The dialog ignores touches outside it, so the user cannot dismiss it while the
            // upload runs.
            progressDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPostExecute(String string) {
            // A null result means the PNG could not be written or the upload wait failed. The
            // activity stays open so the user can try again.
            if (string == null) {
                progressDialog.dismiss();
                Toast.makeText(SubmitLensActivity.this, "Your lens could not be submitted, please try again", Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(SubmitLensActivity.this, "Submitted Lens for Review. Thanks :)", Toast.LENGTH_LONG).show();

            progressDialog.dismiss();

            finish();
        }

        String screenshotUrl = "";
        String zipUrl = "";

        @Override
        protected String doInBackground(String... sUrl) {

            // One random id names the local PNG and the storage object and also keys the database
            // record, so the preview file and the record share the same id.
            final String randomUUID = UUID.randomUUID().toString();

            // Writing here needs the external storage permission requested by
            // isStoragePermissionGranted.
            File screenshotFile = new File(Environment.getExternalStorageDirectory() + "/Download/" + randomUUID + ".png");

            try {
                FileOutputStream fileOutputStream = new FileOutputStream(screenshotFile);
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                screenshot.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            Uri file = Uri.fromFile(screenshotFile);
            // The last path segment of the file URI is <uuid>.png, so the object lands at
            // Lenses/Previews/<uuid>.png, the path ViewLensActivity resolves.
            StorageReference screenshotRef = storage.getReference().child("Lenses/Previews/" + file.getLastPathSegment());
            UploadTask uploadPreview = screenshotRef.putFile(file);

// Register observers to listen for when the upload is done or if it fails
            uploadPreview.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    // Handle unsuccessful uploads
                    Log.e("ERROR", exception.toString());
                }
            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    // The download URL is kept in screenshotUrl, but the record below stores only
                    // the file name.
                    Uri downloadUrl = taskSnapshot.getDownloadUrl();
                    if (downloadUrl != null)
                        screenshotUrl = downloadUrl.toString();

                    // Each field is written with its own setValue call, so the record under
                    // lens_submissions/<uuid> is built up one field at a time.
                    FirebaseDatabase database = FirebaseDatabase.getInstance();
                    DatabaseReference reference = database.getReference("lens_submissions");
                    DatabaseReference child = reference.child(randomUUID);
                    child.child("lensName").setValue(name);
                    child.child("lensOwner").setValue(creatorName);
                    child.child("lensDescription").setValue(description);
                    child.child("lensPreviewPic").setValue(randomUUID + ".png");
                    child.child("lensAddUrl").setValue(url);
                    child.child("lensUserID").setValue(userID);
                    child.child("lensID").setValue(randomUUID);

                    // Marks the user under lens_submissions/users. ViewLensActivity later sets
                    // this to false when a submission is accepted or denied, and to banned when
                    // the user is banned.
                    reference.child("users").child(userID).setValue("true");
                }
            });

            // Waits for the upload, so that onPostExecute reports how it ended.
            try {
                Tasks.await(uploadPreview);
            } catch (ExecutionException | InterruptedException e) {
                // A failed upload surfaces here as an ExecutionException; it and an interruption
                // both map to null, which brings up the retry toast.
                return null;
            }
            return "";
        }
    }

    /**
     * On API 23 and above, returns true only if WRITE_EXTERNAL_STORAGE is already granted.
     * Otherwise it shows an explanation dialog, requests the permission with request code 1 and
     * returns false before the user has answered. Below API 23 it returns true.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
                return true;
            } else {

                Log.v("TAG", "Permission is revoked");

                AlertDialog alertDialog = new AlertDialog.Builder(SubmitLensActivity.this).create();
                alertDialog.setTitle("Alert");
                alertDialog.setMessage("In order to submit a lens, you need to upload a picture and for this to happen, RealLens needs permission to access your device's storage");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Okay",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("TAG", "Permission is granted");
            return true;
        }
    }

}
