package com.evlevan.crossdj;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;

import com.evlevan.crossdj.adapters.HistoryAdapter;

/**
 * The history sessions, newest first; a tap lists the session's tracks. A row's action button
 * opens its context menu, which deletes the session.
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
    protected void constructListView(View view, LayoutInflater inflater) {
        super.constructListView(view, inflater);
        view.findViewById(android.R.id.list).setOnCreateContextMenuListener(this);
    }

    @Override
    protected Loader<Cursor> createLoader() {
        return new CursorLoader(getActivity(), CrossMediaStore.History.CONTENT_URI, null, null, null,
                CrossMediaStore.History.Columns._ID + " DESC");
    }

    @Override
    protected Fragment openItem(Cursor c, Bundle nextArgs) {
        nextArgs.putLong("history_id", c.getLong(c.getColumnIndexOrThrow(CrossMediaStore.History.Columns._ID)));
        return new HistorySongsFragment();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(Menu.NONE, 0, Menu.NONE, "Delete the session");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        long historyId = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
        getActivity().getContentResolver().delete(CrossMediaStore.History.CONTENT_URI,
                CrossMediaStore.History.Columns._ID + " = ?", new String[]{String.valueOf(historyId)});
        getLoaderManager().restartLoader(loaderId, null, this);
        return true;
    }
}
