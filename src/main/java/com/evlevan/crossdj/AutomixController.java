package com.evlevan.crossdj;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

/**
 * Process-wide holder of the current automix query; tracks are fetched one row at a time by
 * position, and the synchronized methods share this object's lock.
 */
public class AutomixController {
    private String automixPlayDesc;
    // From where we will query the tracks
    Uri collectionUri;
    // Order by mode
    String orderBy;
    // Number of tracks in the automixed collection
    int trackCount = 0;
    // Start position of the automix
    int originalAutomixPosition = 0;
    private int originalPlayerIndex = 0;
    String whereClause;
    String[] whereClauseArgs = null;
    // columns id, title,etc to update trackcount
    String[] columns = null;
    // trackid of the  last obtained track
    long currentTrackId = Integer.MIN_VALUE;
    // Keeps trackCount up to date; one at a time, on the current collection
    private ContentObserver countObserver = null;

    public synchronized int getTrackNumber() {
        return trackCount;
    }

    /**
     * Returns null when no collection is set, the cursor is null, or index is past the last row.
     */
    public synchronized Intent getTrackIntent(Context context, int index) {
        return queryPlaylist(context, index);
    }

    public synchronized long getCurrentTrackId() {
        return currentTrackId;
    }

    public synchronized String getAutomixPlayDesc() {
        return automixPlayDesc;
    }

    public void updatePlaylistInfo(Uri collectionUri, String whereClause, String orderBy, int trackCount, int automixStartPosition, String playdescription) {
        updatePlaylistInfo(collectionUri, whereClause, null, orderBy, trackCount, automixStartPosition, playdescription);
    }

    /**
     * Column order must match the positional reads in retrieveIntent; only column 1 differs,
     * audio_id for playlist and genre URIs and track_id otherwise.
     */
    public synchronized void updatePlaylistInfo(Uri collectionUri, String whereClause, String[] selectArgs, String orderBy, int trackCount, int automixStartPosition, String playdescription) {
        // ici on choisi les bons arguments en fonction de l'uri (pas joli)
        if (collectionUri.toString().contains(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI.toString()) || collectionUri.toString().contains(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI.toString()))
            columns = new String[]{"_id", "audio_id", "title", "artist", "album_id", "duration", MediaStore.Audio.Media.DATA};
        else
            columns = new String[]{"_id", "track_id", "title", "artist", "album_id", "duration", MediaStore.Audio.Media.DATA};

        this.collectionUri = collectionUri;
        this.automixPlayDesc = playdescription;
        this.orderBy = orderBy;
        this.trackCount = trackCount;
        originalAutomixPosition = automixStartPosition;
        this.whereClause = whereClause;
        this.whereClauseArgs = selectArgs;

    }

    public void updatePlayerIndex(int playerIndex) {
        originalPlayerIndex = playerIndex;
    }

    public int getAutomixPositionStart() {
        return originalAutomixPosition;
    }

    public int getLastPlayerIndex() {
        return originalPlayerIndex;
    }

    public void stopPlaylist() {
        // Same sentinel as the initial value, meaning no track has been obtained.
        currentTrackId = Integer.MIN_VALUE;
        // reset ces valeurs ainsi on decide que le prochain init de playlist ecrase tout, il faut appeler updatePlayerIndex ensuite
        originalPlayerIndex = -1;
        originalAutomixPosition = -1;
    }

    protected Intent queryPlaylist(Context context, int index) {
        if (collectionUri == null) {
            return null;
        }
        // The default is stored in the field, so later calls keep it.
        if (orderBy == null)
            orderBy = MediaStore.Audio.Media.TITLE;

        // The paging clause rides on the sort order: index 0 yields the first row, index 3 the
        // fourth, and at most one row ever comes back.
        Cursor cursor = context.getContentResolver().query(
                collectionUri,
                columns, whereClause,
                whereClauseArgs,
                orderBy + " limit 1 offset " + index);

        final Context finalApplicationContext = context.getApplicationContext();
        Handler changeHandler = new Handler(Looper.getMainLooper());
        // Keeps the track count up to date when the collection changes
        if (countObserver != null)
            context.getContentResolver().unregisterContentObserver(countObserver);
        countObserver = new ContentObserver(changeHandler) {
            @Override
            public synchronized void onChange(boolean selfChange, Uri uri) {
                // A change reported with a null URI or any other URI leaves the count as is; the
                // recount has no limit, so it covers every matching row.
                if (uri != null && uri.equals(collectionUri)) {
                    Cursor c = finalApplicationContext.getContentResolver().query(
                            collectionUri,
                            columns, whereClause,
                            whereClauseArgs, null);
                    if (c != null) {
                        // This runs on the main thread and locks the observer, not this
                        // controller.
                        trackCount = c.getCount();
                        c.close();
                    }
                }
            }
        };
        context.getContentResolver().registerContentObserver(collectionUri, false, countObserver);

        if (cursor == null) {
            return null;
        } else {

            if (cursor.moveToFirst()) {
                Intent intent = retrieveIntent(cursor);
                cursor.close();
                return intent;
            }
            cursor.close();
        }
        return null;
    }

    private Intent retrieveIntent(Cursor cursor) {
        String duration;
        String artist;
        String title;
        String path;
        String album;
        long refId;

        refId = cursor.getLong(0);
        // On a persistant track_unique_id, grace aux playlist
        currentTrackId = cursor.getLong(1);
        title = cursor.getString(2);
        artist = cursor.getString(3);
        album = cursor.getString(4);
        duration = cursor.getString(5);
        path = cursor.getString(6);
        Intent intent = new Intent();
        intent.putExtra("trackPath", path);
        intent.putExtra("reference_id", refId);
        // Sent as a decimal string, so 42 becomes "42"; tableUri below always names the Collection
        // table, whatever collectionUri is.
        intent.putExtra("trackUniqueId", String.valueOf(currentTrackId));
        intent.putExtra("tableUri", CrossMediaStore.Collection.CONTENT_URI.toString());
        intent.putExtra("duration", duration);
        intent.putExtra("title", title);
        intent.putExtra("artist", artist);
        intent.putExtra("album", album);
        return intent;
    }

    /**
     * Fill the first track to automix with one from all songs.
     *
     * @param context the context to resolve
     * @return true if we could query at least one track.
     */
    public boolean initWithFirstTrack(Context context) {
        // Ici l'uri de base
        collectionUri = CrossMediaStore.Collection.CONTENT_URI;
        orderBy = MediaStore.Audio.Media.TITLE;
        // avec un playdesc qui suit
        automixPlayDesc = "Automixing : all tracks";
        // on etablie les colonnes que l'on va retenir dans le cursor
        columns = new String[]{"_id", "track_id", "title", "artist", "album_id", "duration", MediaStore.Audio.Media.DATA};
        originalAutomixPosition = 0;
        whereClause = null;
        whereClauseArgs = null;
        /**** Here we do a blocking query ***/
        Cursor statsCursor = context.getContentResolver().query(
                collectionUri,
                columns, null,
                null,
                orderBy);

        // A null cursor returns false and leaves trackCount unchanged; an empty result sets it to
        // 0 and also returns false.
        if (statsCursor == null) {
            return false;
        } else {
            trackCount = statsCursor.getCount();
            statsCursor.close();
            return trackCount > 0;
        }

    }

    public static AutomixController getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * The holder defers creating the instance until getInstance first runs, and class
     * initialization makes that creation happen once.
     */
    private static class SingletonHolder {
        private final static AutomixController instance = new AutomixController();
    }

    private AutomixController() {
    }
}
