/*
 * Robolectric tests of ViewLensActivity in its two modes: showing a published lens reached from
 * MainActivity's list, and reviewing a submission reached from ReviewLensActivity. Each test seeds
 * the in-memory database and storage stubs, then drives the screens by clicking views and menu
 * items. It then checks the started intents, toasts, dialogs and database nodes. The helpers chain
 * the screens: tapFirstCard clicks the first list card and takes the intent it started, open
 * builds the activity from that intent and idles, and openInReview walks the whole admin path up
 * to a review screen. The database stub is one instance per process, so setUp empties it before
 * each test.
 */
package com.valnevan.reallens;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewLensActivityTest {

    @Before
    public void setUp() {
        MainActivityTest.clearDatabase();
    }

    /**
     * Only the first card is clicked, so callers seed a single lens. getNextStartedActivity
     * removes the intent from Robolectric's queue, so a later call sees only intents started after
     * this one.
     */
    private static Intent tapFirstCard(Activity activity) {
        RecyclerView recyclerView = activity.findViewById(R.id.recycler_view);
        recyclerView.getChildAt(0).findViewById(R.id.card_view).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static ViewLensActivity open(Intent intent) {
        // setup() runs the activity through create, start and resume. The database stub posts its
        // callbacks to the main looper, so the idle that follows lets them reach the screen before
        // any assertion.
        ViewLensActivity activity = Robolectric.buildActivity(ViewLensActivity.class, intent).setup().get();
        MainActivityTest.idle();
        return activity;
    }

    private static String startedActivity(Activity activity) {
        // Throws NullPointerException when the activity started nothing, which fails the test as
        // missing navigation.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** An admin opens the review list from MainActivity's menu and taps the submission s1. */
    private static ViewLensActivity openInReview() {
        MainActivityTest.putLens("lens_submissions", "s1", "Dog Ears");
        // Each of the four users starts at "true". The tests later check only
        // MainActivityTest.USER's entry, which accept and deny turn to "false" and ban turns to
        // "banned".
        for (String user : new String[]{"u1", "u2", "u3", MainActivityTest.USER}) {
            FirebaseDatabase.getInstance().getReference("lens_submissions/users").child(user).setValue("true");
        }
        // Three fields are not yet a submission.
        FirebaseDatabase.getInstance().getReference("lens_submissions/p1/lensName").setValue("Partial");
        FirebaseDatabase.getInstance().getReference("lens_submissions/p1/lensOwner").setValue("Bo");
        FirebaseDatabase.getInstance().getReference("lens_submissions/p1/lensID").setValue("p1");
        FirebaseDatabase.getInstance().getReference("admins").child(MainActivityTest.USER).setValue(true);
        MainActivity main = MainActivityTest.startMain();
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // With the admin flag set above, the second menu item starts the review list, and its
        // intent is built below into a ReviewLensActivity.
        main.onOptionsItemSelected(menu.getItem(1));
        ReviewLensActivity review = Robolectric.buildActivity(ReviewLensActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        MainActivityTest.idle();
        // lens_submissions holds s1, p1 and the users node, yet only one card shows, so the list
        // skips both the three-field p1 and the users entry.
        assertEquals(1, ((RecyclerView) review.findViewById(R.id.recycler_view)).getChildCount());
        Intent intent = tapFirstCard(review);
        // Tapping a card finishes the review list, so going back to it must start it anew, as the
        // navigation test checks.
        assertTrue(review.isFinishing());
        return open(intent);
    }

    @Test
    public void viewShowsTheLensAndAddSendsTheUnlockLinkOrAlertsWithoutTheApp() throws Exception {
        File picture = File.createTempFile("preview", ".png");
        // A 64 by 32 PNG is stored under the preview path for l1, so the ImageView has an image to
        // load.
        Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picture));
        FirebaseStorage.getInstance().getReference().child("Lenses/Previews/l1.png").putFile(Uri.fromFile(picture));
        MainActivityTest.putLens("lenses", "l1", "Dog Ears");
        ViewLensActivity activity = open(tapFirstCard(MainActivityTest.startMain()));

        assertEquals("Dog Ears", activity.getTitle().toString());
        assertEquals("Made By Ann", ((TextView) activity.findViewById(R.id.textViewOwner)).getText().toString());
        assertEquals("Floppy ears", ((TextView) activity.findViewById(R.id.textViewDescription)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonBanUser).getVisibility());
        ImageView preview = activity.findViewById(R.id.imageView);
        // The preview arrives asynchronously, so the loop idles the main looper and sleeps 20 ms
        // per round. It gives up after 250 rounds (about 5 s) and leaves the assertion below to
        // fail.
        for (int i = 0; i < 250 && preview.getDrawable() == null; i++) {
            MainActivityTest.idle();
            Thread.sleep(20);
        }
        assertNotNull(preview.getDrawable());

        activity.findViewById(R.id.buttonAddLens).performClick();
        // Activity checks are off by default, so Robolectric records the Snapchat intent even
        // though no app resolves it. uuid-l1 comes from the lens seeded as l1.
        Intent unlock = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.snapchat.android", unlock.getPackage());
        assertEquals(Uri.parse("snapchat://unlock/?type=SNAPCODE&uuid=uuid-l1&metadata=01&link=uuid-l1"), unlock.getData());

        // From here on, Robolectric throws ActivityNotFoundException when no activity matches, as
        // on a phone without Snapchat, and the screen answers with an alert.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.buttonAddLens).performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertTrue(((TextView) alert.findViewById(android.R.id.message)).getText().toString().contains("do not have Snapchat installed"));
    }

    @Test
    public void reviewModeShowsTheSubmissionWithItsButtons() {
        ViewLensActivity activity = openInReview();
        assertEquals("REVIEW: Dog Ears", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonAcceptLens).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonDenyLens).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonBanUser).getVisibility());
        TextView snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("This lens is in review", snackbar.getText().toString());
    }

    @Test
    public void acceptPublishesTheLens() {
        ViewLensActivity activity = openInReview();
        activity.findViewById(R.id.buttonAcceptLens).performClick();
        assertEquals("Lens Accepted", ShadowToast.getTextOfLatestToast());
        assertEquals(ReviewLensActivity.class.getName(), startedActivity(activity));

        // The published copy has seven fields and keeps the submission's add link. The submission
        // itself is gone, and USER's entry has changed from "true" to "false".
        Map<?, ?> lens = (Map<?, ?>) SubmitLensActivityTest.read("lenses/s1");
        assertEquals(7, lens.size());
        assertEquals("uuid-s1", lens.get("lensAddUrl"));
        assertNull(SubmitLensActivityTest.read("lens_submissions/s1"));
        assertEquals("false", SubmitLensActivityTest.read("lens_submissions/users/" + MainActivityTest.USER));
        // A fresh MainActivity lists the accepted lens, so the browse list reads the node that
        // accept wrote.
        RecyclerView browse = MainActivityTest.startMain().findViewById(R.id.recycler_view);
        assertEquals("Dog Ears", ((TextView) browse.getChildAt(0).findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void denyRemovesTheSubmission() {
        ViewLensActivity activity = openInReview();
        activity.findViewById(R.id.buttonDenyLens).performClick();
        assertEquals("Lens Denied", ShadowToast.getTextOfLatestToast());
        assertEquals(ReviewLensActivity.class.getName(), startedActivity(activity));
        assertNull(SubmitLensActivityTest.read("lens_submissions/s1"));
        // The stub drops parents left empty, so null here means no lens was published at all, not
        // merely that s1 is missing.
        assertNull(SubmitLensActivityTest.read("lenses"));
        assertEquals("false", SubmitLensActivityTest.read("lens_submissions/users/" + MainActivityTest.USER));
    }

    @Test
    public void banFromReviewOrFromAPublishedLensStopsTheUserSubmitting() {
        ViewLensActivity activity = openInReview();
        activity.findViewById(R.id.buttonBanUser).performClick();
        assertEquals("User Banned", ShadowToast.getTextOfLatestToast());
        assertEquals(ReviewLensActivity.class.getName(), startedActivity(activity));
        assertNull(SubmitLensActivityTest.read("lens_submissions/s1"));
        assertEquals("banned", SubmitLensActivityTest.read("lens_submissions/users/" + MainActivityTest.USER));

        // Resetting the flag to "false" means the "banned" checked below can only come from
        // banning through a published lens.
        FirebaseDatabase.getInstance().getReference("lens_submissions/users").child(MainActivityTest.USER).setValue("false");
        MainActivityTest.putLens("lenses", "l1", "Dog Ears");
        activity = open(tapFirstCard(MainActivityTest.startMain()));
        // The admin flag from openInReview is still set, so the ban button shows here while accept
        // stays hidden. In the first test, with no admin, ban is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.buttonAcceptLens).getVisibility());
        activity.findViewById(R.id.buttonBanUser).performClick();
        assertEquals(MainActivity.class.getName(), startedActivity(activity));
        // Banning from a published lens removes that lens, and since l1 was the only one, the
        // whole lenses node is gone.
        assertNull(SubmitLensActivityTest.read("lenses"));
        assertEquals("banned", SubmitLensActivityTest.read("lens_submissions/users/" + MainActivityTest.USER));

        MainActivity main = MainActivityTest.startMain();
        // The submit action is matched by item id 1. For a banned user it starts nothing and only
        // shows a toast.
        main.onOptionsItemSelected(new RoboMenu(main).add(Menu.NONE, 1, Menu.NONE, "Submit Lens"));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("You have been banned from submitting lenses", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAndUpLeadWhereTheCodeSendsThem() {
        ViewLensActivity inReview = openInReview();
        // Back in review mode starts ReviewLensActivity anew, since that list finished when the
        // card was tapped, and then closes this screen.
        inReview.onBackPressed();
        assertEquals(ReviewLensActivity.class.getName(), startedActivity(inReview));
        assertTrue(inReview.isFinishing());
        inReview = openInReview();
        // The Up button, android.R.id.home, takes the same path as back in review mode.
        inReview.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(ReviewLensActivity.class.getName(), startedActivity(inReview));

        MainActivityTest.putLens("lenses", "l1", "Dog Ears");
        ViewLensActivity published = open(tapFirstCard(MainActivityTest.startMain()));
        published.onBackPressed();
        assertEquals(MainActivity.class.getName(), startedActivity(published));
        // An intent that names a lens with nothing behind it sends the screen straight back to
        // MainActivity and finishes it during setup.
        ViewLensActivity noLens = open(new Intent().putExtra("LENS_NAME", "Dog Ears"));
        assertEquals(MainActivity.class.getName(), startedActivity(noLens));
        assertTrue(noLens.isFinishing());

        // Built without any intent, the review list still sends back to MainActivity, as does the
        // submit form below.
        ReviewLensActivity review = Robolectric.buildActivity(ReviewLensActivity.class).setup().get();
        review.onBackPressed();
        assertEquals(MainActivity.class.getName(), startedActivity(review));
        MainActivityTest.clearDatabase();
        SubmitLensActivity submit = SubmitLensActivityTest.openForm();
        submit.onBackPressed();
        assertEquals(MainActivity.class.getName(), startedActivity(submit));
    }
}
