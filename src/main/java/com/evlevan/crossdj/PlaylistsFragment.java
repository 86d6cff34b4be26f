/*
 * Lists the playlists of the platform media store sorted by name. Opening a playlist passes its id
 * and name to a PlaylistSongsFragment, whose back returns here.
 */
package com.evlevan.crossdj;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.widget.CursorAdapter;
import android.widget.SimpleCursorAdapter;

import com.lordelia.djvirtual.R;

/**
 * The device's playlists; a tap lists the playlist's songs.
 */
public class PlaylistsFragment extends BrowseListFragment {

    public PlaylistsFragment() {
        super(1, "Playlists", "No playlists found");
    }

    @Override
    protected CursorAdapter createAdapter() {
        return new SimpleCursorAdapter(getActivity(), R.layout.simple_listitem, null,
                new String[]{MediaStore.Audio.Playlists.NAME}, new int[]{R.id.firstTextView}, 0);
    }

    @Override
    protected Loader<Cursor> createLoader() {
        // openItem reads _ID at index 0 and NAME at index 1, so this projection order must stay as
        // it is.
        return new CursorLoader(getActivity(), MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null, MediaStore.Audio.Playlists.NAME);
    }

    @Override
    protected Fragment openItem(Cursor c, Bundle nextArgs) {
        // Unlike on the genre page, no loader id is put into the arguments here.
        nextArgs.putLong("tracks_within_playlist", c.getLong(0));
        // The playlist's name becomes the songs page's title.
        nextArgs.putString(CollectionActivity.TITLE_KEY, c.getString(1));
        return new PlaylistSongsFragment();
    }
}
