package com.evlevan.crossdj.loaders;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import com.evlevan.crossdj.CrossMediaStore.HistoryTracks;

/**
 * Loads the tracks of a history session, joined with the rows they refer to, in play order. Each
 * row's _id is the referred row's _id; the columns come in the order HistorySongsAdapter reads.
 */
public class HistoryLoader extends CursorLoader {

    private static final String[] COLUMNS = {HistoryTracks.Columns.TRACK_NUMBER, HistoryTracks.Columns._ID, "title",
            HistoryTracks.Columns.REF_TABLE, "artist", "_data", "cover_art", "bpm", "duration", HistoryTracks.Columns.START_TIME};

    public HistoryLoader(Context context, Uri historyTracksUri) {
        super(context, historyTracksUri, COLUMNS, null, null, HistoryTracks.Columns.TRACK_NUMBER);
    }
}
