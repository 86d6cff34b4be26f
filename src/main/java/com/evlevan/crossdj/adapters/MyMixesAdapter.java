/*
 * Binds each myMixes cursor row to a list item and forwards the row's actions. Cover taps, play
 * taps and long presses go to the OnActionItemListener with the mix id. The edit button starts
 * MixActivity itself, with the mix's id, title, comments and cover. The previewing mix id is held
 * here and read only in bindView, so a new value shows on a row only when that row is bound again.
 * One ImageResizer, exposed through getImageLoader, loads the covers of all rows.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.MixActivity;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.ImageCache;
import com.evlevan.crossdj.utils.ImageResizer;

/**
 * Rows of the recorded mixes (myMixes table): cover, title, duration, an edit button that opens
 * the mix's details and a play button that is selected while its mix is previewing. A tap on the
 * cover chooses a new one; a tap on the play button previews, a long press loads the mix.
 */
public class MyMixesAdapter extends CursorAdapter {

    /**
     * The play callbacks get the row view and its cursor position along with the mix id.
     */
    public interface OnActionItemListener {
        void onCoverChooserClick(long mixId);

        void onPlayClick(long mixId, View row, int position);

        void onLongPlayClick(long mixId, View row, int position);
    }

    private OnActionItemListener mListener = null;
    /**
     * While this is -1, no row shows its play button as selected.
     */
    private long mixIdPreviewing = -1;
    private ImageResizer mImageLoader;

    public MyMixesAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mImageLoader = new ImageResizer(context, context.getResources().getDimensionPixelSize(R.dimen.cover_size));
        mImageLoader.setLoadingImage(R.drawable.artwork_default);
        // Only a FragmentActivity context gets the image cache, because the cache needs its
        // fragment manager; the cache takes 25% of memory. Other contexts load covers without a
        // cache.
        if (context instanceof FragmentActivity) {
            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(context, "thumbs");
            cacheParams.setMemCacheSizePercent(0.25f);
            mImageLoader.addImageCache(((FragmentActivity) context).getSupportFragmentManager(), cacheParams);
        }
    }

    public void setOnCoverChooserListener(OnActionItemListener listener) {
        // One listener serves all rows; a later call replaces it.
        mListener = listener;
    }

    /**
     * @param mixId the mix being previewed, -1 for none
     */
    public void setMixIdPreviewing(long mixId) {
        mixIdPreviewing = mixId;
    }

    public ImageResizer getImageLoader() {
        return mImageLoader;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.my_mix_list_item, parent, false);
    }

    @Override
    public void bindView(final View view, final Context context, Cursor cursor) {
        // The values are read once into finals, so each row's listeners keep the values of their
        // own row after the cursor moves on.
        final long mixId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        final int position = cursor.getPosition();
        final String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        final String comments = cursor.getString(cursor.getColumnIndexOrThrow("comments"));
        final String coverArt = cursor.getString(cursor.getColumnIndexOrThrow("cover_art"));

        ((TextView) view.findViewById(R.id.mixTitle)).setText(title);
        ((TextView) view.findViewById(R.id.mixDuration)).setText(CollectionUtils.convertTimeToPresentableString(
                cursor.getLong(cursor.getColumnIndexOrThrow("duration")), true));

        ImageView cover = (ImageView) view.findViewById(R.id.mixCover);
        mImageLoader.loadImage(coverArt, cover);
        cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCoverChooserClick(mixId);
            }
        });

        view.findViewById(R.id.editMixButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extras carry this row's values as they were read at bind time.
                context.startActivity(new Intent(context, MixActivity.class).putExtra("mix_id", mixId)
                        .putExtra("mix_name", title).putExtra("mix_comments", comments).putExtra("mix_cover", coverArt));
            }
        });

        View playButton = view.findViewById(R.id.playMixButton);
        // The selected state is recomputed on every bind, so a recycled row never keeps the
        // selection of the mix it showed before.
        playButton.setSelected(mixId == mixIdPreviewing);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onPlayClick(mixId, view, position);
            }
        });
        playButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mListener.onLongPlayClick(mixId, view, position);
                // Returning true consumes the long press, so the plain play click does not fire as
                // well.
                return true;
            }
        });
    }
}
