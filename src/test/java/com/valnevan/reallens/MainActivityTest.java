/*
 * Drives MainActivity against the Firebase database shared by the test process and checks its
 * grid, card taps, admin menu, submission gate, listener removal and landscape columns. Its static
 * helpers (clearDatabase, putLens, idle, startMain) are used by the other test classes too. setUp
 * leaves exactly one lens, "Dog Ears" under id l1, before every test here.
 */
package com.valnevan.reallens;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Taken from the same signed-in user as MainActivity, so lenses written here belong to that
     * user.
     */
    static final String USER = FirebaseAuth.getInstance().getCurrentUser().getUid();

    /** Empties the database stand-in, which the process shares between tests. */
    static void clearDatabase() {
        FirebaseDatabase base = FirebaseDatabase.getInstance();
        base.getReference("lenses").removeValue();
        base.getReference("lens_submissions").removeValue();
        base.getReference("admins").removeValue();
    }

    /**
     * Writes all seven lens fields one child at a time, under any node, so that the same helper
     * can fill both lenses and lens_submissions.
     */
    static void putLens(String node, String id, String name) {
        DatabaseReference lens = FirebaseDatabase.getInstance().getReference(node).child(id);
        lens.child("lensName").setValue(name);
        lens.child("lensOwner").setValue("Ann");
        lens.child("lensDescription").setValue("Floppy ears");
        lens.child("lensPreviewPic").setValue(id + ".png");
        lens.child("lensAddUrl").setValue("uuid-" + id);
        lens.child("lensUserID").setValue(USER);
        lens.child("lensID").setValue(id);
    }

    /**
     * Runs the main looper until its queue is empty, which delivers pending database callbacks.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles once after setup so that the first lens snapshot has already reached the grid when the
     * activity is returned.
     */
    static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    @Before
    public void setUp() {
        clearDatabase();
        putLens("lenses", "l1", "Dog Ears");
    }

    @Test
    public void browseShowsLensCardsAndATapOpensTheLens() {
        MainActivity activity = startMain();
        RecyclerView recyclerView = activity.findViewById(R.id.recycler_view);
        // The default test configuration is portrait, so two columns are expected.
        assertEquals(2, ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
        assertEquals(1, recyclerView.getChildCount());
        assertEquals("Dog Ears", ((TextView) recyclerView.getChildAt(0).findViewById(R.id.textView)).getText().toString());

        // The tap goes to card_view, which is the view the adapter hands the click to, and the
        // started intent is then read back without the activity running.
        recyclerView.getChildAt(0).findViewById(R.id.card_view).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewLensActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Dog Ears", intent.getStringExtra("LENS_NAME"));
        assertEquals("l1.png", intent.getStringExtra("LENS_PICTURE"));
        assertEquals("uuid-l1", intent.getStringExtra("LENS_URL"));
        assertEquals("Ann", intent.getStringExtra("LENS_OWNER"));
        assertEquals("Floppy ears", intent.getStringExtra("LENS_DESCRIPTION"));
        assertEquals(USER, intent.getStringExtra("LENS_USER_ID"));
        assertEquals("l1", intent.getStringExtra("LENS_ID"));
        // The admins node was cleared, so isAdmin stays false and the flag is left off.
        assertFalse(intent.hasExtra("IS_ADMIN"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCardBoundToAnotherLensIgnoresTheLatePreviewOfTheFirst() throws Exception {
        File picture = File.createTempFile("preview", ".png");
        Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picture));
        FirebaseStorage.getInstance().getReference().child("Lenses/Previews/l1.png").putFile(Uri.fromFile(picture));
        MainActivity activity = startMain();
        // Null click listeners are enough because no card is tapped here.
        CardAdapter adapter = new CardAdapter(activity, Arrays.asList(new Lens("Dog Ears", "Ann", "Floppy", "l1.png", "u", USER, "l1"),
                new Lens("Plain", "Ann", "No preview", null, "u", USER, "l2")), Arrays.<AdapterView.OnItemClickListener>asList(null, null));
        LinearLayout cards = new LinearLayout(activity);
        cards.setOrientation(LinearLayout.VERTICAL);
        // Two holders are made by hand in a vertical LinearLayout, so the test controls which
        // holder is bound to which lens.
        CardAdapter.MyViewHolder recycled = adapter.onCreateViewHolder(cards, 0);
        CardAdapter.MyViewHolder other = adapter.onCreateViewHolder(cards, 0);
        cards.addView(recycled.itemView);
        cards.addView(other.itemView);
        activity.setContentView(cards);

        adapter.onBindViewHolder(recycled, 0);
        adapter.onBindViewHolder(recycled, 1);
        adapter.onBindViewHolder(other, 0);
        // Waits up to 250 rounds of 20ms, about five seconds, for the picture to arrive.
        for (int i = 0; i < 250 && other.thumbnail.getDrawable() == null; i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
        assertNotNull(other.thumbnail.getDrawable());
        assertNull(recycled.thumbnail.getDrawable());
    }

    @Test
    public void listsStopHearingTheDatabaseOnceDestroyed() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<ReviewLensActivity> review = Robolectric.buildActivity(ReviewLensActivity.class).setup();
        idle();
        main.destroy();
        review.destroy();
        putLens("lenses", "l2", "Rainbow Mouth");
        // putLens is used here to write a submission under lens_submissions, the node the review
        // screen lists.
        putLens("lens_submissions", "s1", "Rainbow Mouth");
        idle();
        assertEquals(1, ((RecyclerView) main.get().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals(0, ((RecyclerView) review.get().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsThreeColumns() {
        // The land qualifier makes the orientation landscape, which takes the three-column branch.
        RecyclerView recyclerView = startMain().findViewById(R.id.recycler_view);
        assertEquals(3, ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
    }

    @Test
    public void submitLensOpensTheFormUnlessALensIsInReviewAndReviewIsForAdminsOnly() {
        MainActivity activity = startMain();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Only "Submit Lens" is present, because the user is not an admin yet.
        assertEquals(1, menu.size());
        activity.onOptionsItemSelected(menu.getItem(0));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubmitLensActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(USER, intent.getStringExtra("USER_ACCOUNT"));

        // The flag is the string "true", which is what the check in MainActivity compares against.
        FirebaseDatabase.getInstance().getReference("lens_submissions/users").child(USER).setValue("true");
        idle();
        activity.onOptionsItemSelected(menu.getItem(0));
        // No activity is started, and the reason is shown in a toast instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Your last lens is still in review", ShadowToast.getTextOfLatestToast());

        FirebaseDatabase.getInstance().getReference("admins").child(USER).setValue(true);
        idle();
        // A new menu is built because the first was made while the user was not an admin.
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Review", menu.getItem(1).getTitle().toString());
        activity.onOptionsItemSelected(menu.getItem(1));
        assertEquals(ReviewLensActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
