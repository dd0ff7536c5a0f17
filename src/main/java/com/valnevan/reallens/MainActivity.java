/*
 * Three value listeners are attached to the database in onCreate and feed this screen: the lenses
 * node fills the card grid, the admins node sets isAdmin and rebuilds the menu, and the user's
 * submission flag is stored for the menu to check. The menu reads those two fields when it is
 * built or tapped, so what it offers follows the latest database state. Cards and their click
 * listeners are built as two parallel lists, where entry i of one belongs to entry i of the other.
 * onDestroy detaches all three listeners from the same paths they were added on.
 */
package com.valnevan.reallens;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The launcher: lists the published lenses from the lenses node in a grid. Each card opens
 * ViewLensActivity, with the admin flag for an admin. The menu submits a lens, and lets an admin
 * review the submissions.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Menu item ids; they only need to differ from each other, so that onOptionsItemSelected can
     * tell the two items apart.
     */
    private static final int MENU_SUBMIT_LENS = 1;
    private static final int MENU_REVIEW = 2;

    /**
     * Starts empty and gets its whole content replaced each time the lenses node changes.
     */
    private CardAdapter adapter;

    FirebaseDatabase base;

    /**
     * The signed-in user's uid; it keys both the admins lookup and the lens_submissions/users
     * child.
     */
    private String userID;
    // Admins are the users whose uid is a key under the admins node.
    private boolean isAdmin;
    // The user's flag under lens_submissions/users: "true" while a lens is in review, "banned".
    private String submissionStatus;
    // Removed in onDestroy, so that a finished screen stops hearing the database.
    private ValueEventListener lensesListener, adminsListener, submissionStatusListener;

    /**
     * Sets up the grid, then attaches the three listeners; each listener's first callback arrives
     * later, so until then isAdmin is false and submissionStatus is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_lens);

        base = FirebaseDatabase.getInstance();
        // Firebase throws DatabaseException when persistence is enabled after the database is
        // already in use in the process, for example when this activity is created a second time,
        // so that case is caught and the call is skipped.
        try { base.setPersistenceEnabled(true); } catch (DatabaseException e) { e.printStackTrace(); }

        // Needs a signed-in user; with none, getCurrentUser returns null and onCreate fails here.
        userID = FirebaseAuth.getInstance().getCurrentUser().getUid();

        RecyclerView recyclerView = findViewById(R.id.recycler_view);

        adapter = new CardAdapter(this, new ArrayList<Lens>(), new ArrayList<AdapterView.OnItemClickListener>());

        // Portrait gets two columns and every other orientation gets three.
        int columns = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 3;
        recyclerView.setLayoutManager(new GridLayoutManager(this, columns));
        // The decoration gets the same column count as the layout manager, since it derives each
        // cell's column from position % spanCount; a spacing of 10dp becomes 20px on a density-2.0
        // screen.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(columns, dpToPx(10), true));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // addValueEventListener returns the listener it was given, which is kept so that onDestroy
        // can remove it.
        lensesListener = base.getReference("lenses").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // getValue gives null when the node is missing or empty, and that is mapped to an
                // empty map, so the grid is then cleared rather than left stale.
                HashMap<String, HashMap<String, Object>> lensesHashMap = (HashMap<String, HashMap<String, Object>>) dataSnapshot.getValue();
                if (lensesHashMap == null) {
                    lensesHashMap = new HashMap<>();
                }

                List<Lens> cardLenses = new ArrayList<>();
                List<AdapterView.OnItemClickListener> lensClickListeners = new ArrayList<>();

                for (HashMap<String, Object> lens : lensesHashMap.values()) {
                    // Skips entries with three or fewer fields, or with no lensName; a child
                    // holding only lensName, lensOwner and lensID is left out, while any field the
                    // entry lacks reaches the Lens constructor as null.
                    if (lens.size() > 3 && lens.containsKey("lensName")) {
                        final Lens curLens = new Lens((String) lens.get("lensName"), (String) lens.get("lensOwner"),
                                (String) lens.get("lensDescription"), (String) lens.get("lensPreviewPic"),
                                (String) lens.get("lensAddUrl"), (String) lens.get("lensUserID"), (String) lens.get("lensID"));
                        cardLenses.add(curLens);
                        // Each listener captures its own final curLens, so a tap always opens the
                        // lens that was built in that loop pass.
                        lensClickListeners.add(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                Intent intent = new Intent(MainActivity.this, ViewLensActivity.class);
                                intent.putExtra("LENS_PICTURE", curLens.getLensPreviewPic());
                                intent.putExtra("LENS_NAME", curLens.getLensName());
                                intent.putExtra("LENS_URL", curLens.getLensAddUrl());
                                intent.putExtra("LENS_OWNER", curLens.getLensOwner());
                                intent.putExtra("LENS_DESCRIPTION", curLens.getLensDescription());
                                intent.putExtra("LENS_USER_ID", curLens.getLensUserID());
                                intent.putExtra("LENS_ID", curLens.getLensID());
                                // ViewLensActivity tests the key, not its value.
                                if (isAdmin) {
                                    intent.putExtra("IS_ADMIN", true);
                                }
                                startActivity(intent);
                                // Closes this screen, so it is not left beneath ViewLensActivity.
                                finish();
                            }
                        });
                    }
                }
                // Replaces both lists together, which keeps lens i matched with listener i.
                adapter.setLenses(cardLenses, lensClickListeners);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        adminsListener = base.getReference("admins").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Object admins = dataSnapshot.getValue();
                // A missing admins node gives null, and a non-map value fails the instanceof, so
                // both leave the user a non-admin.
                isAdmin = admins instanceof HashMap && ((HashMap) admins).containsKey(userID);
                // Asks for onCreateOptionsMenu to run again, so the Review item appears or
                // disappears as the flag changes.
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        submissionStatusListener = base.getReference("lens_submissions").child("users").child(userID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Null while the user has no flag, which the submit branch of
                // onOptionsItemSelected treats as allowed.
                submissionStatus = (String) dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Each call builds a new reference, but it is to the same path the listener was added on,
        // which is what removal needs.
        base.getReference("lenses").removeEventListener(lensesListener);
        base.getReference("admins").removeEventListener(adminsListener);
        base.getReference("lens_submissions").child("users").child(userID).removeEventListener(submissionStatusListener);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SUBMIT_LENS, Menu.NONE, "Submit Lens");
        if (isAdmin) {
            menu.add(Menu.NONE, MENU_REVIEW, Menu.NONE, "Review");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Review is offered only to admins, yet this branch does not check isAdmin again; it
        // relies on the menu having been built with the flag set.
        if (item.getItemId() == MENU_REVIEW) {
            startActivity(new Intent(this, ReviewLensActivity.class));
            finish();
            return true;
        }
        if (item.getItemId() == MENU_SUBMIT_LENS) {
            // "banned" is checked before "true"; null or any other value opens the form.
            if ("banned".equals(submissionStatus)) {
                Toast.makeText(this, "You have been banned from submitting lenses", Toast.LENGTH_LONG).show();
            } else if ("true".equals(submissionStatus)) {
                Toast.makeText(this, "Your last lens is still in review", Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SubmitLensActivity.class);
                intent.putExtra("USER_ACCOUNT", userID);
                // Stays below, for SubmitLensActivity only finishes once the lens is submitted.
                startActivity(intent);
            }
            return true;
        }
        // Any other item, such as the action bar's own, is handed to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * applyDimension multiplies dp by the display density, and rounding gives whole pixels: 10dp
     * at a density of 1.5 is 15px.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }
}
