/*
 * Checks that GridAdapter, placed in a plain two-column GridView that replaces MainActivity's
 * content, makes one child view per lens, showing each lens's name in order. MainActivity is only
 * started for its context and inflater.
 */
package com.valnevan.reallens;

import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GridAdapterTest {

    @Test
    public void gridViewShowsEveryLensName() {
        // Empties the lenses node first, so that MainActivity's own listener has nothing to load
        // while the test runs.
        MainActivityTest.clearDatabase();
        MainActivity activity = MainActivityTest.startMain();
        GridView grid = new GridView(activity);
        grid.setNumColumns(2);
        grid.setAdapter(new GridAdapter(activity, Arrays.asList(new Lens("Dog Ears", "Floppy", "l1.png", "u1"),
                new Lens("Rainbow Mouth", "Bright", "l2.png", "u2")), activity.getLayoutInflater()));
        activity.setContentView(grid);
        // Runs pending main-thread work, which includes the layout pass that creates the grid's
        // children.
        MainActivityTest.idle();

        assertEquals(2, grid.getChildCount());
        assertEquals("Dog Ears", ((TextView) grid.getChildAt(0).findViewById(R.id.textView)).getText().toString());
        assertEquals("Rainbow Mouth", ((TextView) grid.getChildAt(1).findViewById(R.id.textView)).getText().toString());
    }
}
