/*
 * Binds a list of Lens records to grid cards in a RecyclerView. Each card shows the lens name and
 * a preview thumbnail, and tapping it runs the click listener at the same position in a parallel
 * list. Preview values containing "imgur.com" go straight to Glide as URLs. Other values are file
 * names under Lenses/Previews/ in Firebase Storage, whose download URL is fetched asynchronously
 * before Glide loads it. A tag on the thumbnail records which preview the view belongs to, so a
 * recycled view drops stale images and ignores URLs that arrive late.
 */
package com.valnevan.reallens;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;

import java.util.List;
import java.util.Objects;

public class CardAdapter extends RecyclerView.Adapter<CardAdapter.MyViewHolder> {

    private Context mContext;
    /**
     * lenses and onClickListeners are read by the same position, so they must stay the same order
     * and the listener list must be at least as long; a shorter one makes onBindViewHolder throw
     * IndexOutOfBoundsException.
     */
    private List<Lens> lenses;
    private List<AdapterView.OnItemClickListener> onClickListeners;
    private Gson gson;

    /**
     * Root of the default Firebase Storage bucket; preview file names are resolved under
     * Lenses/Previews/ relative to it.
     */
    StorageReference storageReference;

    /**
     * Fixed at construction; the three-argument constructor sets it to false.
     */
    public boolean isReviewing;


    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title, newsOrganization;
        public ImageView thumbnail;
        public CardView card;

        public MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.textView);
            thumbnail = view.findViewById(R.id.imageView);
            card = view.findViewById(R.id.card_view);
        }

        /**
         * The listener receives null as the AdapterView and 0 as both position and id, so it must
         * capture its own lens rather than read those arguments; only the card view is passed
         * through.
         */
        public void bind(final AdapterView.OnItemClickListener listener) {
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(null, card ,0, 0);
                }
            });
        }
    }


    /**
     * Both lists are stored by reference, not copied, so later changes the caller makes to them
     * show up on the next bind.
     */
    public CardAdapter(Context mContext, List<Lens> lenses, List<AdapterView.OnItemClickListener> onClickListeners) {
        this.mContext = mContext;
        this.lenses = lenses;
        this.onClickListeners = onClickListeners;
        gson = new Gson();
        this.storageReference = FirebaseStorage.getInstance().getReference();
        this.isReviewing = false;
    }

    public CardAdapter(Context mContext, List<Lens> lenses, List<AdapterView.OnItemClickListener> onClickListeners, boolean isReviewing) {
        this.mContext = mContext;
        this.lenses = lenses;
        this.onClickListeners = onClickListeners;
        gson = new Gson();
        this.storageReference = FirebaseStorage.getInstance().getReference();
        this.isReviewing = isReviewing;
    }

    /**
     * Appends in place without adding listeners or notifying the adapter; listeners for the new
     * rows must be added to the same listener list before those rows are bound.
     */
    public void addLenses(List<Lens> lenses) {
        this.lenses.addAll(lenses);
    }

    /**
     * Swaps both references in one call so names and listeners stay aligned; the caller must
     * trigger the redraw, as ReviewLensActivity does with notifyDataSetChanged.
     */
    public void setLenses(List<Lens> newLenses, List<AdapterView.OnItemClickListener> onClickListeners)
    {
        lenses = newLenses;
        this.onClickListeners = onClickListeners;
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_view_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        holder.title.setText(lenses.get(position).getLensName());
        // The thumbnail is made non-clickable so taps on it are not consumed and reach the card's
        // listener.
        holder.thumbnail.setClickable(false);
        holder.card.setClickable(true);
        // Rebinding replaces the card's click listener, so a recycled card never keeps the
        // previous row's action.
        holder.bind(onClickListeners.get(position));

        // A card that showed another lens drops its thumbnail and any load still running for it. The
        // preview kept on the view lets a download URL that comes back for that lens be ignored.
        final String lensPreviewPic = lenses.get(position).getLensPreviewPic();
        if (!Objects.equals(lensPreviewPic, holder.thumbnail.getTag(R.id.imageView))) {
            Glide.clear(holder.thumbnail);
        }
        // The tag is set before any load starts so callbacks compare against the newest preview:
        // if a view bound to "a.png" is rebound to "b.png" before a.png's URL returns, the tag
        // reads "b.png" and that callback returns early.
        holder.thumbnail.setTag(R.id.imageView, lensPreviewPic);
        // With a null preview nothing new is loaded.
        if (lenses.get(position).getLensPreviewPic() != null) {
            // Imgur previews are loaded directly; others are resolved through Firebase Storage
            if (lenses.get(position).getLensPreviewPic().contains("imgur.com")) {
                Glide.with(mContext)
                        .load(lenses.get(position).getLensPreviewPic())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.thumbnail);
            } else {
                if (!isReviewing) {
                    // getDownloadUrl completes later on the main thread, by which time the holder
                    // may show another lens; the tag check in onSuccess handles that.
                    storageReference.child("Lenses/Previews/" + lenses.get(position).getLensPreviewPic()).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            // The captured preview is non-null here because of the null check
                            // above, so equals is called on it directly.
                            if (!lensPreviewPic.equals(holder.thumbnail.getTag(R.id.imageView))) {
                                return;
                            }
                            // DiskCacheStrategy.ALL keeps both the source and the resized image on
                            // disk, so rebinding the same preview avoids another download.
                            Glide.with(mContext)
                                    .load(uri)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(holder.thumbnail);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                        }
                    });
                } else {
                    storageReference.child("Lenses/Previews/" + lenses.get(position).getLensPreviewPic()).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            if (!lensPreviewPic.equals(holder.thumbnail.getTag(R.id.imageView))) {
                                return;
                            }
                            Glide.with(mContext)
                                    .load(uri)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(holder.thumbnail);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                        }
                    });
                }

            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts lenses only; the listener list is expected to have at least this many entries.
        return lenses.size();
    }
}
