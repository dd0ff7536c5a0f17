/*
 * Shows one lens passed in through intent extras and, for admins, offers moderation actions on it.
 * onCreate builds a Lens from the LENS_* extras, fills the owner and description views and loads
 * the preview, either directly from a link or from Firebase Storage under Lenses/Previews. The
 * IS_ADMIN and IS_IN_REVIEW keys decide which moderation buttons appear. addLens opens an unlock
 * deep link built from the stored uuid. acceptLens moves a submission from lens_submissions to
 * lenses, deleteLens drops it, and blockUser marks the submitter banned. Each action, like back
 * and the menu, returns to the review list or the main screen depending on isInReview.
 */
package com.valnevan.reallens;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

public class ViewLensActivity extends AppCompatActivity {

    /**
     * Both flags are set only by the presence of an extras key; the value stored under that key is
     * ignored. isInReview also decides where goBack and the menu return to.
     */
    private boolean isAdmin, isInReview;
    /**
     * Built in onCreate; every action method reads its ids and fields from it.
     */
    Lens lens;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_lens);

        isAdmin = false;
        isInReview = false;

        Intent intent = getIntent();
        if (intent == null) {
            goBack();
            return;
        } else {

            // LENS_PICTURE is the only key checked, so the other extras may come back null.
            if (intent.getExtras() != null && intent.getExtras().containsKey("LENS_PICTURE")) {
                String lensPic = intent.getExtras().getString("LENS_PICTURE");
                String lensOwner = intent.getExtras().getString("LENS_OWNER");
                String lensDescription = intent.getExtras().getString("LENS_DESCRIPTION");
                String lensName = intent.getExtras().getString("LENS_NAME");
                String lensAddUrl = intent.getExtras().getString("LENS_URL");
                String lensUserID = intent.getExtras().getString("LENS_USER_ID");
                String lensID = intent.getExtras().getString("LENS_ID");

                if (intent.getExtras().containsKey("IS_ADMIN"))
                    isAdmin = true;

                if (intent.getExtras().containsKey("IS_IN_REVIEW"))
                    isInReview = true;

                lens = new Lens(lensName, lensOwner, lensDescription, lensPic, lensAddUrl, lensUserID, lensID);

                final ImageView imageView = findViewById(R.id.imageView);
                TextView owner = findViewById(R.id.textViewOwner);
                owner.setText("Made By " + lensOwner);
                TextView description = findViewById(R.id.textViewDescription);
                description.setText(lensDescription);

                // Pictures containing this host are loaded directly as full URLs. Any other value
                // is treated as a file name under Lenses/Previews and first resolved to a download
                // URL, matching the <uuid>.png names written at submission.
                if(lensPic.contains("imgur.com")){
                    Glide.with(this)
                            .load(lensPic)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(imageView);
                }else{
                    // The image loads asynchronously once the URL lookup finishes; a failed lookup
                    // leaves the view empty.
                    storageReference.child("Lenses/Previews/" + lensPic).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            // Got the download URL for the lens preview
                            Glide.with(ViewLensActivity.this)
                                    .load(uri)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(imageView);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                        }
                    });
                }


            } else {
                // With no lens extras there is nothing to show. The return keeps the code below
                // from using the still-null lens.
                goBack();
                return;
            }
        }

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // lens is set here, because both earlier branches return.
        setTitle(lens.getLensName());

        // When reviewing a submission, an admin sees accept, deny and ban. When viewing a
        // published lens, only ban is shown.
        if(isInReview && isAdmin){
            setTitle("REVIEW: " + lens.getLensName());

            TextView owner = findViewById(R.id.textViewOwner);
            Snackbar snackbar = Snackbar.make(owner, "This lens is in review", Snackbar.LENGTH_SHORT);
            snackbar.show();

            Button button = findViewById(R.id.buttonAcceptLens);
            button.setVisibility(View.VISIBLE);
            button = findViewById(R.id.buttonDenyLens);
            button.setVisibility(View.VISIBLE);
            button = findViewById(R.id.buttonBanUser);
            button.setVisibility(View.VISIBLE);
        }else if(isAdmin){
            Button button = findViewById(R.id.buttonBanUser);
            button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * isInReview picks the destination. In onCreate's early exits the flags are still false, so
     * those exits go to the main screen.
     */
    public void goBack() {
        if(!isInReview) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }else{
            Intent intent = new Intent(this, ReviewLensActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
        super.onBackPressed();
    }

    /**
     * Root storage reference used in onCreate. Field initializers run at construction, before
     * onCreate, so it is ready there.
     */
    StorageReference storageReference = FirebaseStorage.getInstance().getReference();

    /**
     * Builds a deep link that puts the stored uuid in both the uuid and link parameters and limits
     * it to one app package. If no activity can handle it, startActivity throws
     * ActivityNotFoundException and the install alert is shown.
     */
    public void addLens(View view) {
        try {
            // lensAddUrl holds only the uuid that was extracted when the lens was submitted.
            String url = "snapchat://unlock/?type=SNAPCODE&uuid=" + lens.getLensAddUrl() + "&metadata=01&link=" + lens.getLensAddUrl();
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            browserIntent.setPackage("com.snapchat.android");
            startActivity(browserIntent);
        }catch (Error e){
            Log.e("ERROR", e.getMessage());

            AlertDialog alertDialog = new AlertDialog.Builder(ViewLensActivity.this).create();
            alertDialog.setTitle("Alert");
            alertDialog.setMessage("It appears to be that you do not have Snapchat installed on your device. You need to download Snapchat for RealLens to work.");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Okay",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }catch (ActivityNotFoundException e){
            Log.e("ERROR", e.getMessage());

            AlertDialog alertDialog = new AlertDialog.Builder(ViewLensActivity.this).create();
            alertDialog.setTitle("Alert");
            alertDialog.setMessage("It appears to be that you do not have Snapchat installed on your device. You need to download Snapchat for RealLens to work.");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Okay",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
    }

    /**
     * Runs only for an admin in review mode. It clears the submitter's pending flag, removes the
     * submission, and writes the same seven fields under lenses/<lensID>, so the published record
     * keeps the submission's id. Writes are issued without waiting for them, and the toast and
     * navigation follow at once.
     */
    public void acceptLens(View view){
        if(isAdmin && isInReview){
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference reference = database.getReference("lens_submissions");
            reference.child("users").child(lens.getLensUserID()).setValue("false");
            reference.child(lens.getLensID()).removeValue();

            DatabaseReference child = database.getReference("lenses").child(lens.getLensID());
            child.child("lensName").setValue(lens.getLensName());
            child.child("lensOwner").setValue(lens.getLensOwner());
            child.child("lensDescription").setValue(lens.getLensDescription());
            child.child("lensPreviewPic").setValue(lens.getLensPreviewPic());
            child.child("lensAddUrl").setValue(lens.getLensAddUrl());
            child.child("lensUserID").setValue(lens.getLensUserID());
            child.child("lensID").setValue(lens.getLensID());

            Toast.makeText(this, "Lens Accepted", Toast.LENGTH_SHORT).show();

            Intent intent = new Intent(ViewLensActivity.this, ReviewLensActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Same as acceptLens without publishing: the flag is reset to false and the submission is
     * removed.
     */
    public void deleteLens(View view){
        if(isAdmin && isInReview){
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference reference = database.getReference("lens_submissions");
            reference.child("users").child(lens.getLensUserID()).setValue("false");
            reference.child(lens.getLensID()).removeValue();

            Toast.makeText(this, "Lens Denied", Toast.LENGTH_SHORT).show();

            Intent intent = new Intent(ViewLensActivity.this, ReviewLensActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Only admins can ban. In review mode this bans the user and removes the pending submission;
     * otherwise it bans the user and removes the published record from lenses. Both paths set the
     * status to banned under lens_submissions/users.
     */
    public void blockUser(View view){
        if(isAdmin){
            if(isInReview) {
                FirebaseDatabase database = FirebaseDatabase.getInstance();
                DatabaseReference reference = database.getReference("lens_submissions");
                reference.child("users").child(lens.getLensUserID()).setValue("banned");
                reference.child(lens.getLensID()).removeValue();

                Toast.makeText(this, "User Banned", Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(ViewLensActivity.this, ReviewLensActivity.class);
                startActivity(intent);
                finish();
            }else{
                FirebaseDatabase database = FirebaseDatabase.getInstance();
                database.getReference("lens_submissions").child("users").child(lens.getLensUserID()).setValue("banned");
                database.getReference("lenses").child(lens.getLensID()).removeValue();

                Toast.makeText(this, "User Banned", Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(ViewLensActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * exception becomes false.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Every menu item, including the up arrow, returns to the review list or the main screen,
     * depending on isInReview.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = new Intent(this, isInReview ? ReviewLensActivity.class : MainActivity.class);
        startActivity(intent);
        finish();
        return true;
    }
}
