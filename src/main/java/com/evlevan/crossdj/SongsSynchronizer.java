/*
 * Reads the stored collection rows that carry a track_id into a map keyed by it, then walks the
 * library's music entries. Each entry becomes an insert, an update or nothing, and is removed from
 * the map as it is handled. The track_ids left in the map afterwards belong to rows with no
 * library entry, and those rows are deleted. All operations go to the collection provider in one
 * applyBatch call on the background thread. Rows without a track_id are never read, so they are
 * never updated or deleted.
 */
package com.evlevan.crossdj;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.evlevan.crossdj.CrossMediaStore.Collection;
import com.evlevan.crossdj.providers.CrossContentProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Copies the device's music library (MediaStore.Audio.Media) into the collection table, where the
 * library's _id becomes track_id: new tracks are added, changed ones updated (their bpm, key and
 * cue_loops stay) and the rows of tracks gone from the library removed.
 */
public class SongsSynchronizer extends AsyncTask<Void, Void, Void> {

    private static final String TRACK_ID = Collection.MediaColumns.TRACK_ID;
    /**
     * Library columns copied as they are into the collection.
     */
    private static final String[] COPIED_COLUMNS = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.COMPOSER, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.TRACK};

    private final ContentResolver contentResolver;

    public SongsSynchronizer(Context context) {
        contentResolver = context.getApplicationContext().getContentResolver();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Current rows by track_id, read with the copied columns so that they compare with the library's.
        Map<String, ContentValues> stored = new HashMap<String, ContentValues>();
        Cursor rows = contentResolver.query(Collection.CONTENT_URI, withFirst(TRACK_ID), TRACK_ID + " IS NOT NULL",
                null, null);
        // Without the collection cursor nothing can be compared, so the run ends before the
        // library is queried.
        if (rows == null)
            return null;
        while (rows.moveToNext()) {
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(rows, values);
            stored.put(values.getAsString(TRACK_ID), values);
        }
        rows.close();

        Cursor media = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                withFirst(MediaStore.Audio.Media._ID), MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
        // When the library cannot be queried, the run stops before any delete is queued, so an
        // unreadable library does not empty the collection.
        if (media == null) {
            Log.w("SongsSynchronizer", "No media library");
            return null;
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        while (media.moveToNext()) {
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(media, values);
            String trackId = values.getAsString(MediaStore.Audio.Media._ID);
            // The library _id is moved under track_id so the values have the same keys as a stored
            // row; equals then compares them column by column, and only a row that differs in some
            // copied column gets an update.
            values.remove(MediaStore.Audio.Media._ID);
            values.put(TRACK_ID, trackId);
            // remove, not get: a track found here must leave the map, or it would be deleted
            // below.
            ContentValues current = stored.remove(trackId);
            if (current == null)
                operations.add(ContentProviderOperation.newInsert(Collection.CONTENT_URI).withValues(values).build());
            else if (!current.equals(values))
                operations.add(ContentProviderOperation.newUpdate(Collection.CONTENT_URI).withValues(values)
                        .withSelection(TRACK_ID + " = ?", new String[]{trackId}).build());
        }
        media.close();
        for (String goneTrackId : stored.keySet())
            operations.add(ContentProviderOperation.newDelete(Collection.CONTENT_URI)
                    .withSelection(TRACK_ID + " = ?", new String[]{goneTrackId}).build());

        // An empty batch is skipped, so the provider is not called when nothing changed. On
        // failure the error is logged and the run ends without a retry.
        if (!operations.isEmpty()) {
            try {
                contentResolver.applyBatch(CrossContentProvider.AUTHORITY, operations);
            } catch (Exception e) {
                Log.e("SongsSynchronizer", "Collection not synchronized", e);
            }
        }
        return null;
    }

    /**
     * Builds a projection with the given column first, then COPIED_COLUMNS in order; for example,
     * the 13 copied columns give an array of 14.
     */
    private static String[] withFirst(String column) {
        String[] columns = new String[COPIED_COLUMNS.length + 1];
        columns[0] = column;
        System.arraycopy(COPIED_COLUMNS, 0, columns, 1, COPIED_COLUMNS.length);
        return columns;
    }
}
