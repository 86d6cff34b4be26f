package com.evlevan.crossdj;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;

import com.evlevan.crossdj.loaders.IndexedCursorLoader;
import com.evlevan.crossdj.loaders.PlaylistSongsLoader;

/**
 * The songs of a playlist ("tracks_within_playlist"), one row per member, with an item to remove
 * a song from the playlist. Back returns to the playlists.
 */
public class PlaylistSongsFragment extends SongsFragment {

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The same query as the songs page, over the playlist's members.
        IndexedCursorLoader songs = (IndexedCursorLoader) super.onCreateLoader(id, args);
        return new PlaylistSongsLoader(getActivity(), songs.getUri(), songs.getProjection(), songs.getSelection(),
                songs.getSelectionArgs(), songs.getSortOrder());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(Menu.NONE, 4, Menu.NONE, "Remove from playlist");
    }

    @Override
    public boolean performBackOperation() {
        if (!(getActivity() instanceof CollectionActivity))
            return false;
        ((CollectionActivity) getActivity()).startFragmentWithInfo(new PlaylistsFragment(),
                dataToSave == null ? null : dataToSave.getBundle(CollectionActivity.FRAGMENT_STATE_KEY));
        return true;
    }
}
