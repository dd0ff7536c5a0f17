/*
 * Shows lens submissions awaiting review as a grid of cards. onCreate builds an empty CardAdapter
 * in review mode, then listens on the lens_submissions node of the Realtime Database. Each data
 * event turns the raw map into Lens objects plus one click listener per lens, and hands both lists
 * to the adapter together. Tapping a card opens ViewLensActivity with the lens fields and admin
 * and review flags as extras, then finishes this activity. The listener is removed in onDestroy;
 * Back and any options item start MainActivity and finish this one.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReviewLensActivity extends AppCompatActivity {

    public List<Lens> lenses;
    private CardAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Fetched in the constructor, before onCreate, so the persistence call there can reach it.
     */
    FirebaseDatabase base;

    DatabaseReference database;

    ValueEventListener lensesListener;

    private RecyclerView.LayoutManager mLayoutManager;

    private FirebaseAuth mAuth;

    public ReviewLensActivity() {
        base = FirebaseDatabase.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_lens);
        // setPersistenceEnabled must precede any other use of the database instance and throws
        // DatabaseException once it has been used, for example when this activity is created again
        // in the same process; the exception is printed and setup continues.
        try { base.setPersistenceEnabled(true); } catch (DatabaseException e) { e.printStackTrace(); }


        database = base.getReference("lens_submissions");

        recyclerView = findViewById(R.id.recycler_view);


        lenses = new ArrayList<>();

        // Starts empty; the grid shows nothing until the first data event replaces both lists.
        List<AdapterView.OnItemClickListener> lensClickListeners = new ArrayList<>();

        adapter = new CardAdapter(this, lenses, lensClickListeners, true);

        boolean isPortrait = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT;

        // Portrait gives 2 columns and landscape 3; the same count goes to the spacing decoration
        // so it matches the layout.
        int columns = isPortrait ? 2 : 3;

        mLayoutManager = new GridLayoutManager(this, columns);

        recyclerView.setLayoutManager(mLayoutManager);
        // dpToPx turns 10 dp into pixels for the decoration; at a display density of 2.0 that is
        // 20.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(columns, dpToPx(10), true));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // Fires once with the current or cached data, then again on every change until onDestroy.
        // Each call rebuilds both lists from scratch.
        lensesListener = database.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Children of the node keyed by submission key, each a map of field names to
                // values; the unchecked cast relies on every child being such a map.
                HashMap<String, HashMap<String, Object>> lensesHashMap = (HashMap<String, HashMap<String, Object>>) dataSnapshot.getValue();
                // An absent node gives null, which becomes an empty map so the grid is cleared.
                if (lensesHashMap == null) {
                    lensesHashMap = new HashMap<>();
                }

                Gson lensGson = new Gson();

                List<Lens> cardLenses = new ArrayList<Lens>();

                List<AdapterView.OnItemClickListener> lensClickListeners = new ArrayList<>();


                // Cards follow HashMap iteration order of the submissions, which is not sorted by
                // key or time.
                for (HashMap<String, Object> lens : lensesHashMap.values()) {
                    // Entries with three or fewer fields, or without lensName, are skipped; a
                    // skipped entry gets neither a card nor a listener, so both lists keep the
                    // same length.
                    if (lens.size() > 3) {
                        if (lens.containsKey("lensName")) {
                            // Each field is cast to String; a missing key yields null.
                            final String lensName = (String) lens.get("lensName");
                            final String lensDescription = (String) lens.get("lensDescription");
                            final String lensPreviewPic = (String) lens.get("lensPreviewPic");
                            final String lensOwner = (String) lens.get("lensOwner");
                            final String lensAddUrl = (String) lens.get("lensAddUrl");
                            final String lensUserID = (String) lens.get("lensUserID");
                            final String lensID = (String) lens.get("lensID");

                            // curLens is final so the listener below can capture it; the captured
                            // lens, not the position argument (which CardAdapter always passes as
                            // 0), decides what is opened.
                            final Lens curLens = new Lens(lensName, lensOwner, lensDescription, lensPreviewPic, lensAddUrl, lensUserID, lensID);

                            cardLenses.add(curLens);

                            lensClickListeners.add(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    final Intent intent = new Intent(ReviewLensActivity.this, ViewLensActivity.class);
                                    // Each field travels as a separate string extra, with the two
                                    // flags as booleans.
                                    intent.putExtra("LENS_PICTURE", curLens.getLensPreviewPic());

                                    intent.putExtra("LENS_NAME", curLens.getLensName());
                                    intent.putExtra("LENS_URL", curLens.getLensAddUrl());
                                    intent.putExtra("LENS_OWNER", curLens.getLensOwner());
                                    intent.putExtra("LENS_DESCRIPTION", curLens.getLensDescription());
                                    intent.putExtra("LENS_USER_ID", curLens.getLensUserID());
                                    intent.putExtra("LENS_ID", curLens.getLensID());
                                    intent.putExtra("IS_ADMIN", true);
                                    intent.putExtra("IS_IN_REVIEW", true);

                                    ReviewLensActivity.this.startActivity(intent);
                                    ReviewLensActivity.this.finish();
                                }
                            });
                        }
                    }


                }
                lenses = cardLenses;
                // Both lists are handed over together to keep positions aligned;
                // notifyDataSetChanged then rebinds every card.
                adapter.setLenses(cardLenses, lensClickListeners);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    protected void onDestroy() {
        // Detaches the listener so no data event touches this adapter after the activity is gone.
        database.removeEventListener(lensesListener);
        super.onDestroy();
    }

    public void goBack() {
        Intent myIntent = new Intent(ReviewLensActivity.this, MainActivity.class);
        ReviewLensActivity.this.startActivity(myIntent);
        ReviewLensActivity.this.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent myIntent = new Intent(ReviewLensActivity.this, MainActivity.class);
        ReviewLensActivity.this.startActivity(myIntent);
        ReviewLensActivity.this.finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        goBack();
        super.onBackPressed();
    }

    /**
     * Converts density-independent pixels with the current display metrics and rounds to the
     * nearest whole pixel.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }
}
