/*
 * Tests SubmitLensActivity, opened the way a user reaches it, through MainActivity's menu, with a
 * real picture pick, a submit, and checks on what lands in the database and in storage. read is a
 * small helper that fetches a database path by attaching a listener and idling; snackbarText pulls
 * the last message out of the view tree. Failure cases check that refused or failed submissions
 * leave lens_submissions empty and keep the form open. A last test covers the static unzip helper,
 * including an entry whose path climbs out of the target folder.
 */
package com.valnevan.reallens;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubmitLensActivityTest {

    /**
     * A well-formed unlock link; the test expects the stored lensAddUrl to be abc123, the value of
     * its uuid parameter.
     */
    private static final String URL = "https://www.snapchat.com/unlock/?type=SNAPCODE&uuid=abc123&metadata=01";

    @Before
    public void setUp() {
        MainActivityTest.clearDatabase();
    }

    /**
     * Attaches a listener, idles so that the first snapshot is delivered, and returns that value;
     * a missing path gives null.
     */
    static Object read(String path) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        MainActivityTest.idle();
        return value[0];
    }

    /** Opens the form the way a user does: "Submit Lens" in MainActivity's menu. */
    static SubmitLensActivity openForm() {
        MainActivity main = MainActivityTest.startMain();
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.getItem(0));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Built from the very intent MainActivity started, so the form receives the USER_ACCOUNT
        // extra.
        SubmitLensActivity activity = Robolectric.buildActivity(SubmitLensActivity.class, intent).setup().get();
        MainActivityTest.idle();
        return activity;
    }

    /** The text of the snackbar shown last, which is then blanked so that it is read once. */
    private static String snackbarText(View view) {
        // Matches the snackbar's text view by the design library's id.
        if (view.getId() == android.support.design.R.id.snackbar_text) {
            String text = ((TextView) view).getText().toString();
            ((TextView) view).setText("");
            return text;
        }
        // Walks every child and keeps the last match found in child order.
        String text = null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String found = snackbarText(((ViewGroup) view).getChildAt(i));
                text = found != null ? found : text;
            }
        }
        return text;
    }

    @Test
    public void aGoodSubmissionUploadsThePreviewAndWritesTheDatabase() throws Exception {
        SubmitLensActivity activity = openForm();
        // Opening the form shows a dialog and asks for write access to storage.
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity.findViewById(R.id.screenshotImageView).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Bitmap picture = Bitmap.createBitmap(1000, 400, Bitmap.Config.ARGB_8888);
        File file = File.createTempFile("picked", ".png");
        picture.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(file));
        // Hands the activity a picked file as the pick result, as the gallery would.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ImageView shown = activity.findViewById(R.id.screenshotImageView);
        // The form shows the picture at its full 1000-pixel width.
        assertEquals(1000, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());

        // The device's Download folder, which Robolectric lacks.
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        ((EditText) activity.findViewById(R.id.lensNameEditText)).setText("Dog Ears");
        ((EditText) activity.findViewById(R.id.lensURLEditText)).setText(URL);
        ((EditText) activity.findViewById(R.id.lensOwnerNameEditText)).setText("Ann");
        ((EditText) activity.findViewById(R.id.descriptionEditText)).setText("Floppy ears");
        activity.findViewById(R.id.buttonSubmitLens).performClick();
        // Waits up to about five seconds for the activity to finish, which happens only after the
        // submission succeeds.
        for (int i = 0; i < 250 && !activity.isFinishing(); i++) {
            MainActivityTest.idle();
            Thread.sleep(20);
        }
        MainActivityTest.idle();

        assertEquals("Submitted Lens for Review. Thanks :)", ShadowToast.getTextOfLatestToast());
        // Two children: the users node holding the user's flag, and the one submission under a
        // generated key.
        HashMap<String, Object> submissions = (HashMap<String, Object>) read("lens_submissions");
        assertEquals(2, submissions.size());
        // Removing users leaves the submission as the only value, which is then read.
        assertEquals("true", ((Map<?, ?>) submissions.remove("users")).get(MainActivityTest.USER));
        Map<?, ?> lens = (Map<?, ?>) submissions.values().iterator().next();
        String id = (String) lens.get("lensID");
        assertEquals("Dog Ears", lens.get("lensName"));
        assertEquals("Ann", lens.get("lensOwner"));
        assertEquals("Floppy ears", lens.get("lensDescription"));
        assertEquals(id + ".png", lens.get("lensPreviewPic"));
        assertEquals("abc123", lens.get("lensAddUrl"));
        assertEquals(MainActivityTest.USER, lens.get("lensUserID"));

        // The preview is stored under the same id as the submission, with .png added.
        Uri stored = FirebaseStorage.getInstance().getReference().child("Lenses/Previews/" + id + ".png").getDownloadUrl().getResult();
        Bitmap preview = BitmapFactory.decodeFile(stored.getPath());
        // The stored preview is 500 by 200, half of the 1000 by 400 picture that was picked, so
        // its aspect is kept.
        assertEquals(500, preview.getWidth());
        assertEquals(200, preview.getHeight());

        // The new submission also appears as the first card in the review screen.
        RecyclerView review = Robolectric.buildActivity(ReviewLensActivity.class).setup().get().findViewById(R.id.recycler_view);
        MainActivityTest.idle();
        assertEquals("Dog Ears", ((TextView) review.getChildAt(0).findViewById(R.id.textView)).getText().toString());
    }

    /**
     * Resets toasts first, so that the wait loop only sees a toast raised by this submit; the form
     * must stay open and nothing may be written.
     */
    private static void assertSubmitFailsAndTheFormStays(SubmitLensActivity activity) throws Exception {
        ShadowToast.reset();
        activity.submitLens("Dog Ears", URL, "Ann", "Floppy ears", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 250 && ShadowToast.getLatestToast() == null; i++) {
            MainActivityTest.idle();
            Thread.sleep(20);
        }
        assertEquals("Your lens could not be submitted, please try again", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(null, read("lens_submissions"));
    }

    @Test
    public void aPreviewThatCannotBeSavedOrUploadedIsReportedAndTheFormStays() throws Exception {
        SubmitLensActivity activity = openForm();
        // Robolectric has no Download folder to save the preview in.
        assertSubmitFailsAndTheFormStays(activity);

        // A file stands where the bucket's Lenses folder goes, so the upload fails.
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        // Uploading a small file shows the folder on disk where storage keeps its files; Lenses
        // there is moved aside and the uploaded file takes its place.
        File blocker = new File(FirebaseStorage.getInstance().getReference().child("blocker")
                .putFile(Uri.fromFile(File.createTempFile("blocker", ".txt"))).getResult().getDownloadUrl().getPath());
        File lenses = new File(blocker.getParentFile(), "Lenses");
        File aside = new File(blocker.getParentFile(), "Lenses-aside");
        lenses.renameTo(aside);
        blocker.renameTo(lenses);
        // The finally block puts the real Lenses folder back even when the assertion fails, so
        // later tests can still upload.
        try {
            assertSubmitFailsAndTheFormStays(activity);
        } finally {
            lenses.delete();
            aside.renameTo(lenses);
        }
    }

    @Test
    public void eachWrongFieldIsRefusedWithItsMessage() {
        SubmitLensActivity activity = openForm();
        Bitmap picture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // A string of 501 x's; the substrings of 51, 101 and 501 characters each go one past the
        // name, owner and description limits, and appending 200 puts the URL past its limit.
        String longText = new String(new char[501]).replace('\0', 'x');
        String[][] cases = {
                {"", URL, "Ann", "Floppy", "Your lens name must not be empty and cannot be larger than 50 characters"},
                {longText.substring(0, 51), URL, "Ann", "Floppy", "Your lens name must not be empty and cannot be larger than 50 characters"},
                {"Dog", "", "Ann", "Floppy", "Your URL must not be empty and cannot be larger than 200 characters"},
                {"Dog", URL + longText.substring(0, 200), "Ann", "Floppy", "Your URL must not be empty and cannot be larger than 200 characters"},
                {"Dog", "https://www.snapchat.com/unlock/?type=SNAPCODE", "Ann", "Floppy", "Your URL seems to be incorrect, please ensure that your url is from the website snapchat.com, and the URL is the unlock url for the lens"},
                {"Dog", URL, "", "Floppy", "Your name must not be empty and cannot be larger than 100 characters"},
                {"Dog", URL, longText.substring(0, 101), "Floppy", "Your name must not be empty and cannot be larger than 100 characters"},
                {"Dog", URL, "Ann", "", "Your lens description must not be empty and cannot be larger than 500 characters"},
                {"Dog", URL, "Ann", longText, "Your lens description must not be empty and cannot be larger than 500 characters"},
                {"Dog", URL, "Ann", "Floppy", "You must select a Preview for the Lens"},
        };
        for (String[] c : cases) {
            // Only the last case omits the picture; every other case must be refused on its text
            // before the picture is checked.
            activity.submitLens(c[0], c[1], c[2], c[3], c[4].startsWith("You must select") ? null : picture);
            MainActivityTest.idle();
            // Reading the snackbar blanks it, so the next case cannot see this case's message.
            assertEquals(c[4], snackbarText(activity.getWindow().getDecorView()));
        }
        // None of the refused submissions wrote anything.
        assertEquals(null, read("lens_submissions"));
    }

    @Test
    public void unzipExtractsFilesAndFoldersAndSkipsEntriesOutsideTheFolder() throws Exception {
        File root = java.nio.file.Files.createTempDirectory("unzip").toFile();
        File zip = new File(root, "lens.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A file entry inside a folder, a folder entry with a trailing slash, and an entry
            // whose path climbs out through "..".
            out.putNextEntry(new ZipEntry("lens/a.txt"));
            out.write("lens".getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("textures/"));
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write("no".getBytes("UTF-8"));
        }

        SubmitLensActivity.unzip(zip.getPath(), new File(root, "out").getPath());
        assertEquals("lens", new String(java.nio.file.Files.readAllBytes(new File(root, "out/lens/a.txt").toPath()), "UTF-8"));
        assertTrue(new File(root, "out/textures").isDirectory());
        // Had the "../outside.txt" entry been followed, out/../outside.txt would have landed in
        // root itself.
        assertFalse(new File(root, "outside.txt").exists());
    }
}
