/*
 * Supplies cells for a BaseAdapter grid of lenses, each showing a name and a preview image. Names
 * are copied and the count is fixed in the constructor, so lenses added to the list afterwards are
 * not counted unless currentAmount is updated. Each image comes from lensPreviews at the same
 * position when one is there. Otherwise it is loaded from a URL or from a Firebase Storage file
 * name, as in CardAdapter, with the same tag check against stale loads.
 */
package com.valnevan.reallens;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GridAdapter extends BaseAdapter {

    Context mContext;

    List<Lens> lenses;

    LayoutInflater mInflater;
    LruCache cache;

    /**
     * Returned by getCount; set once from the list size at construction.
     */
    int currentAmount;

    /**
     * Optional decoded previews by position; it may be shorter than the lens list, and missing
     * positions fall back to loading.
     */
    List<Bitmap> lensPreviews;
    /**
     * Name snapshot read by position in getView, so it must hold at least currentAmount entries.
     */
    List<String> lensNames;

    List<String> alreadyGrabbingImages;

    public GridAdapter(Context context, List<Lens> lenses, LayoutInflater layoutInflater) {
        mContext = context;
        this.lenses = lenses;
        this.mInflater = layoutInflater;


        ActivityManager am = ((ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE));

        // Cache limited to an eighth of the app's memory class, in KB
        int maxKb = am.getMemoryClass() * 1024;
        // Worked example: a memory class of 256 MB gives maxKb 262144 and a limit of 32768.
        int limitKb = maxKb / 8;
        cache = new LruCache<String, Bitmap>(limitKb);

        currentAmount = lenses.size();

        lensPreviews = new ArrayList<>();

        lensNames = new ArrayList<>();
        for (Lens lens : lenses) {
            lensNames.add(lens.getLensName());
        }



    }

    @Override
    public int getCount() {
        return currentAmount;
    }

    @Override
    public Object getItem(int id) {
        // Returns the Lens at that position as an Object; callers cast it back.
        return lenses.get(id);
    }

    @Override
    public long getItemId(int id) {
        return 0;
    }

    final DisplayMetrics displayMetrics = new DisplayMetrics();

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ImageView imageView;
        TextView textView;

        // A cell is inflated only when there is nothing to recycle; its child views are stored as
        // tags so later calls skip findViewById.
        if (convertView == null && parent != null) {
            convertView = mInflater.inflate(R.layout.grid_view_item, parent, false);

            convertView.setTag(R.id.imageView, convertView.findViewById(R.id.imageView));
            convertView.setTag(R.id.textView, convertView.findViewById(R.id.textView));
        }

        // When convertView is null the caller must pass a parent, or convertView stays null here.
        assert convertView != null;
        // These tags live on the cell; the preview string is tagged on the image view itself under
        // the same key, so the two do not clash.
        imageView = (ImageView) convertView.getTag(R.id.imageView);
        textView = (TextView) convertView.getTag(R.id.textView);

        // A preloaded bitmap wins over any load: with two bitmaps, positions 0 and 1 use them and
        // position 2 falls through to its preview value.
        Bitmap image = position < lensPreviews.size() ? lensPreviews.get(position) : null;

        if (lenses != null)
        {
            textView.setText(lensNames.get(position));
            final String preview = lenses.get(position).getLensPreviewPic();
            // As in CardAdapter, a recycled cell drops the previous lens's image and ignores its late URL.
            if (!Objects.equals(preview, imageView.getTag(R.id.imageView))) {
                Glide.clear(imageView);
            }
            imageView.setTag(R.id.imageView, preview);
            if (image != null) {
                imageView.setImageBitmap(image);
            } else if (preview != null && preview.contains("imgur.com")) {
                Glide.with(mContext).load(preview).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
            } else if (preview != null) {
                // Other values are file names under Lenses/Previews/ in Firebase Storage, as in CardAdapter.
                FirebaseStorage.getInstance().getReference().child("Lenses/Previews/" + preview).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        if (!preview.equals(imageView.getTag(R.id.imageView))) {
                            return;
                        }
                        Glide.with(mContext).load(uri).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
                    }
                });
            }
        }
        return convertView;
    }


}
