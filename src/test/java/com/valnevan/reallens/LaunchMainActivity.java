package com.valnevan.reallens;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host: puts two lenses in the database stand-in as the server would hold
 * them, launches MainActivity in Robolectric, prints the names on its cards and saves the screen
 * to target/main-activity.png. Run it with: mvn -q test -Dtest=LaunchMainActivity
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchMainActivity {

    @Test
    public void launch() throws Exception {
        // Each row gives a lens id, its name and the colour of its preview.
        String[][] lenses = {{"l1", "Dog Ears", "#E65100"}, {"l2", "Rainbow Mouth", "#1565C0"}};
        for (String[] lens : lenses) {
            // A 320 by 180 bitmap filled with one colour serves as the preview picture.
            Bitmap preview = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
            preview.eraseColor(Color.parseColor(lens[2]));
            File file = File.createTempFile("preview", ".png");
            preview.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(file));
            // Uploaded under Lenses/Previews/ with the same file name that lensPreviewPic gets
            // below, so the card can find its picture by that name.
            FirebaseStorage.getInstance().getReference().child("Lenses/Previews/" + lens[0] + ".png").putFile(Uri.fromFile(file));

            // All seven fields are written, which passes MainActivity's filter: more than three
            // fields, including lensName.
            DatabaseReference reference = FirebaseDatabase.getInstance().getReference("lenses").child(lens[0]);
            reference.child("lensName").setValue(lens[1]);
            reference.child("lensOwner").setValue("RealLens");
            reference.child("lensDescription").setValue("An example lens");
            reference.child("lensPreviewPic").setValue(lens[0] + ".png");
            reference.child("lensAddUrl").setValue("uuid-" + lens[0]);
            reference.child("lensUserID").setValue("example");
            reference.child("lensID").setValue(lens[0]);
        }

        // setup runs the activity through create, start and resume, so its listeners are attached
        // and the layout exists.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Glide decodes the previews on its own threads.
        for (int i = 0; i < 50; i++) {
            // Runs whatever the background loads have posted to the main thread; the 50 passes
            // with 50ms sleeps give them about two and a half seconds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        RecyclerView recyclerView = activity.findViewById(R.id.recycler_view);
        // Prints the name on every card laid out, which should be one line per lens written above.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            System.out.println("Card: " + ((TextView) recyclerView.getChildAt(i).findViewById(R.id.textView)).getText());
        }

        // The decor view covers the whole window, action bar included, so the screenshot shows
        // what a user would see.
        View screen = activity.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(screenshot));
        // The path is relative to the working directory, which under Maven is the project folder.
        File png = new File("target/main-activity.png");
        screenshot.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
