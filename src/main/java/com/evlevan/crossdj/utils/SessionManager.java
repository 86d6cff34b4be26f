package com.evlevan.crossdj.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evlevan.crossdj.CrossMediaStore.History;
import com.evlevan.crossdj.CrossMediaStore.HistoryTracks;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Keeps the play history: one session per day of play, named after that day, holding each track a
 * deck started (once per loaded track) with its start and end times.
 */
public class SessionManager {

    private static SessionManager instance;

    private final ContentResolver contentResolver;
    /**
     * Per deck: the loaded track's row and table, and the history row made when it started.
     */
    private final long[] referenceIds = {-1, -1};
    private final String[] tableUris = new String[2];
    private final Uri[] historyTrackUris = new Uri[2];
    private final boolean[] trackAdded = new boolean[2];

    private SessionManager(Context context) {
        contentResolver = context.getApplicationContext().getContentResolver();
    }

    public static synchronized SessionManager getInstance(Context context) {
        if (instance == null)
            instance = new SessionManager(context);
        return instance;
    }

    /**
     * The row (and its table's content URI) of the track just loaded in the deck.
     */
    public synchronized void setReferenceInfo(long referenceId, String tableUri, int deck) {
        referenceIds[deck] = referenceId;
        tableUris[deck] = tableUri;
        trackAdded[deck] = false;
    }

    /**
     * Called when the deck starts playing: its track joins the current session the first time.
     */
    public synchronized void updateHistorySessionWithNewTrack(int deck) {
        if (trackAdded[deck] || referenceIds[deck] < 0 || tableUris[deck] == null)
            return;
        trackAdded[deck] = true;
        long session = currentSession();
        Uri tracksUri = session < 0 ? null : HistoryTracks.getContentUri(session, tableUris[deck]);
        if (tracksUri == null)
            return;
        ContentValues values = new ContentValues();
        values.put(HistoryTracks.Columns.REF_ID, referenceIds[deck]);
        values.put(HistoryTracks.Columns.START_TIME, System.currentTimeMillis());
        historyTrackUris[deck] = contentResolver.insert(tracksUri, values);
    }

    /**
     * Records the end of the deck's track if it was played (its only caller passes endSession false).
     */
    public synchronized void updateHistorySessionWithEndingTrack(int deck, boolean endSession) {
        if (historyTrackUris[deck] != null) {
            ContentValues values = new ContentValues();
            values.put(HistoryTracks.Columns.END_TIME, System.currentTimeMillis());
            contentResolver.update(historyTrackUris[deck], values, null, null);
            historyTrackUris[deck] = null;
        }
    }

    /**
     * Today's session: the last one made today, else a new one. -1 when it cannot be made.
     */
    private long currentSession() {
        Calendar day = Calendar.getInstance();
        long now = day.getTimeInMillis();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long sessionId = -1;
        // creation_time holds milliseconds as text, all of one length, so text order is time order.
        Cursor c = contentResolver.query(History.CONTENT_URI, new String[]{History.Columns._ID},
                History.Columns.CREATION_TIME + " >= ?",
                new String[]{String.valueOf(day.getTimeInMillis())},
                History.Columns._ID + " DESC");
        if (c != null) {
            if (c.moveToFirst())
                sessionId = c.getLong(0);
            c.close();
        }
        if (sessionId < 0) {
            ContentValues values = new ContentValues();
            values.put(History.Columns.NAME, DateFormat.getDateInstance(DateFormat.LONG).format(now));
            values.put(History.Columns.CREATION_TIME, String.valueOf(now));
            Uri sessionUri = contentResolver.insert(History.CONTENT_URI, values);
            if (sessionUri != null)
                sessionId = ContentUris.parseId(sessionUri);
        }
        return sessionId;
    }
}
