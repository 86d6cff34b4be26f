package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.ImageCache;
import com.evlevan.crossdj.utils.ImageResizer;

/**
 * Rows of the recorded mixes (myMixes table): cover, title, duration and a play button that is
 * selected while its mix is previewing. A tap on the cover chooses a new one; a tap on the play
 * button previews, a long press loads the mix.
 */
public class MyMixesAdapter extends CursorAdapter {

    public interface OnActionItemListener {
        void onCoverChooserClick(long mixId);

        void onPlayClick(long mixId, View row, int position);

        void onLongPlayClick(long mixId, View row, int position);
    }

    private OnActionItemListener mListener = null;
    private long mixIdPreviewing = -1;
    private ImageResizer mImageLoader;

    public MyMixesAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mImageLoader = new ImageResizer(context, context.getResources().getDimensionPixelSize(R.dimen.cover_size));
        mImageLoader.setLoadingImage(R.drawable.artwork_default);
        if (context instanceof FragmentActivity) {
            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(context, "thumbs");
            cacheParams.setMemCacheSizePercent(0.25f);
            mImageLoader.addImageCache(((FragmentActivity) context).getSupportFragmentManager(), cacheParams);
        }
    }

    public void setOnCoverChooserListener(OnActionItemListener listener) {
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
    public void bindView(final View view, Context context, Cursor cursor) {
        final long mixId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        final int position = cursor.getPosition();

        ((TextView) view.findViewById(R.id.mixTitle)).setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        ((TextView) view.findViewById(R.id.mixDuration)).setText(CollectionUtils.convertTimeToPresentableString(
                cursor.getLong(cursor.getColumnIndexOrThrow("duration")), true));

        ImageView cover = (ImageView) view.findViewById(R.id.mixCover);
        mImageLoader.loadImage(cursor.getString(cursor.getColumnIndexOrThrow("cover_art")), cover);
        cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCoverChooserClick(mixId);
            }
        });

        View playButton = view.findViewById(R.id.playMixButton);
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
                return true;
            }
        });
    }
}
