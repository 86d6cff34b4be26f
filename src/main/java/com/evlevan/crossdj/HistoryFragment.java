/*
 * Lists the history sessions from the CrossMediaStore provider. Opening a session hands its id to
 * a HistorySongsFragment under "history_id".
 */
package com.evlevan.crossdj;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.widget.CursorAdapter;

import com.evlevan.crossdj.adapters.HistoryAdapter;

/**
 * The history sessions, newest first; a tap lists the session's tracks.
 */
public class HistoryFragment extends BrowseListFragment {

    public HistoryFragment() {
        super(7, "History", "No history sessions yet");
    }

    @Override
    protected CursorAdapter createAdapter() {
        return new HistoryAdapter(getActivity(), null, 0);
    }

    @Override
    protected Loader<Cursor> createLoader() {
        // A null projection returns every column, so openItem finds _ID by name; higher ids come
        // first.
        return new CursorLoader(getActivity(), CrossMediaStore.History.CONTENT_URI, null, null, null,
                CrossMediaStore.History.Columns._ID + " DESC");
    }

    @Override
    protected Fragment openItem(Cursor c, Bundle nextArgs) {
        // Looked up by name, not by index, because no projection fixes the column order here.
        nextArgs.putLong("history_id", c.getLong(c.getColumnIndexOrThrow(CrossMediaStore.History.Columns._ID)));
        return new HistorySongsFragment();
    }
}
