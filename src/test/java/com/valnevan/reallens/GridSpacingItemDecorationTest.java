/*
 * Checks the offsets that GridSpacingItemDecoration gives the cells of a two-column grid, with
 * edge spacing and without it. Three lenses are written so that MainActivity lays out three cards,
 * two on the first row and one on the second. Each expected Rect is the decoration's arithmetic
 * worked out for one position, given in the order left, top, right, bottom.
 */
package com.valnevan.reallens;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GridSpacingItemDecorationTest {

    /**
     * Finds the child shown at the given adapter position and fills a new Rect from it; if no
     * child has that position, the Rect stays all zero. The state argument is null because
     * getItemOffsets never reads it.
     */
    private static Rect offsets(GridSpacingItemDecoration decoration, RecyclerView recyclerView, int position) {
        Rect rect = new Rect();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (recyclerView.getChildAdapterPosition(child) == position) {
                decoration.getItemOffsets(rect, child, recyclerView, null);
            }
        }
        return rect;
    }

    @Test
    public void spacesTwoColumnsEvenlyWithAndWithoutEdges() {
        MainActivityTest.clearDatabase();
        MainActivityTest.putLens("lenses", "l1", "One");
        MainActivityTest.putLens("lenses", "l2", "Two");
        MainActivityTest.putLens("lenses", "l3", "Three");
        RecyclerView recyclerView = MainActivityTest.startMain().findViewById(R.id.recycler_view);
        // Three children are needed so that the second row, position 2, can be checked.
        assertEquals(3, recyclerView.getChildCount());

        GridSpacingItemDecoration withEdges = new GridSpacingItemDecoration(2, 10, true);
        // Column 0 of 2, with a spacing of 10: left = 10 - 0 = 10, right = 1*10/2 = 5, top = 10
        // because position 0 is in the first row, and bottom = 10.
        assertEquals(new Rect(10, 10, 5, 10), offsets(withEdges, recyclerView, 0));
        // Column 1: left = 10 - 1*10/2 = 5 and right = 2*10/2 = 10, so the two cells' inner sides
        // add up to one full gap of 10.
        assertEquals(new Rect(5, 10, 10, 10), offsets(withEdges, recyclerView, 1));
        // Position 2 falls back to column 0 on the second row; top stays 0 because the branch sets
        // it only for the first row.
        assertEquals(new Rect(10, 0, 5, 10), offsets(withEdges, recyclerView, 2));

        GridSpacingItemDecoration inner = new GridSpacingItemDecoration(2, 10, false);
        // Without edges, column 0 gets left = 0 and right = 10 - 10/2 = 5, and the first row gets
        // no top.
        assertEquals(new Rect(0, 0, 5, 0), offsets(inner, recyclerView, 0));
        // Column 1 gets left = 10/2 = 5 and right = 10 - 20/2 = 0.
        assertEquals(new Rect(5, 0, 0, 0), offsets(inner, recyclerView, 1));
        // Only rows after the first get a top of 10, which separates them from the row above.
        assertEquals(new Rect(0, 10, 5, 0), offsets(inner, recyclerView, 2));
    }
}
