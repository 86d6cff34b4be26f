/*
 * Fills history song rows from a cursor read by fixed column positions: title, track number,
 * artist, BPM, duration, a SoundCloud origin label when it applies, and a cover loaded through an
 * ImageResizer. The constructor sizes the loader from the cover_size dimension and adds a memory
 * cache only when the context is a FragmentActivity; setFinalCoverSize can resize it later. Each
 * bound row also carries its source table name under a keyed tag for other code to read.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.ImageCache;
import com.evlevan.crossdj.utils.ImageResizer;

public class HistorySongsAdapter extends CursorAdapter {

    /**
     * bindView reads by these positions, not by column name, so the query feeding this adapter
     * must return its columns in exactly this order.
     */
    public static int REF_TABLE_COL_INDEX = 3;
    public static int TRACK_NUM_COL_INDEX = 0;
    public static int TRACK_PATH_COL_INDEX = 5;
    public static int TITLE_COL_INDEX = 2;
    public static int ARTIST_COL_INDEX = 4;
    public static int COVER_ART_COL_INDEX = 6;
    public static int BPM_COL_INDEX = 7;
    public static int DURATION_COL_INDEX = 8;
    public static int START_TIME_COL_INDEX = 9;


    int mImageSize;
    ImageResizer mImageLoader;

    public HistorySongsAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mImageSize = context.getResources().getDimensionPixelSize(R.dimen.cover_size);
        mImageLoader = new ImageResizer(context, mImageSize);
        mImageLoader.setLoadingImage(R.drawable.artwork_default);
        if (context instanceof FragmentActivity) {
            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(context, "thumbs");
            // A quarter of the memory cache budget goes to these thumbnails in the "thumbs" cache.
            cacheParams.setMemCacheSizePercent(0.25f);
            mImageLoader.addImageCache(((FragmentActivity) context).getSupportFragmentManager(), cacheParams);
        }
    }

    private class ViewHolder {
        TextView title;
        TextView trackNumber;
        TextView artistAlbum;
        TextView duration;
        TextView bpm;
        ImageView cover;
        TextView fromWhere;
    }

    protected void checkViewHolderExistence(View view) {
        if (view.getTag() == null) {
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = (TextView) view.findViewById(R.id.textTitle);
            viewHolder.trackNumber = (TextView) view.findViewById(R.id.trackNumber);
            viewHolder.artistAlbum = (TextView) view.findViewById(R.id.textArtistAlbum);
            viewHolder.duration = (TextView) view.findViewById(R.id.textDuration);
            viewHolder.bpm = (TextView) view.findViewById(R.id.textBpm);
            viewHolder.cover = (ImageView) view.findViewById(R.id.cover);
            viewHolder.fromWhere = (TextView) view.findViewById(R.id.textFromWhere);
            view.setTag(viewHolder);
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder is made lazily on first bind because newView only inflates.
        checkViewHolderExistence(view);
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        viewHolder.title.setText(cursor.getString(TITLE_COL_INDEX));
        viewHolder.trackNumber.setText(cursor.getString(TRACK_NUM_COL_INDEX));
        viewHolder.artistAlbum.setText(cursor.getString(ARTIST_COL_INDEX));
        mImageLoader.loadImage(cursor.getString(COVER_ART_COL_INDEX), viewHolder.cover);

        viewHolder.bpm.setText(cursor.getString(BPM_COL_INDEX));
        final String durationStr = cursor.getString(DURATION_COL_INDEX);
        // Only an all-digit string is parsed; null, empty, or text with a sign, colon or decimal
        // point shows as zero, so "185000" is parsed while "3:05" shows zero.
        if (durationStr != null && durationStr.matches("\\d+")) {
            viewHolder.duration.setText(CollectionUtils.convertTimeToPresentableString(Long.parseLong(durationStr), true));
        } else {
            viewHolder.duration.setText(CollectionUtils.convertTimeToPresentableString(0L, true));
        }
        final String table = cursor.getString(REF_TABLE_COL_INDEX);
        // A keyed tag is stored apart from the plain tag holding the ViewHolder, so the two never
        // overwrite each other.
        view.setTag(R.id.table_ref_id,table);
        // With the literal first, a null table takes the else branch, and clearing the label there
        // stops a recycled row from keeping it.
        if ("collectionCloud".equals(table)) {
            viewHolder.fromWhere.setText(Html.fromHtml("<font color='#FF931E'>SoundCloud</font>"));
        } else {
            viewHolder.fromWhere.setText("");
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.history_songs_item, parent, false);
    }

    public ImageResizer getImageLoader () {
        return mImageLoader;
    }

    public void setFinalCoverSize (int coverSize) {
        // The loader is resized only on a real change, so repeating the same size does nothing.
        if (coverSize != mImageSize) {
            mImageLoader.setImageSize(coverSize);
            mImageSize = coverSize;
        }
    }
}
