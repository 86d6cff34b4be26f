/*
 * Lists the genres of the platform media store sorted by name. Opening a genre passes its id, the
 * genre-songs loader id and its name as the title to a new SongsFragment.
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
 * The genres of the device's music; a tap lists the genre's songs.
 */
public class GenresFragment extends BrowseListFragment {

    /**
     * Loader id of the genre songs, which SongsFragment loads with a GenreSongsLoader.
     */
    static final int GENRE_SONGS_LOADER_ID = 5;

    public GenresFragment() {
        super(5, "Genres", "No genres found");
    }

    @Override
    protected CursorAdapter createAdapter() {
        // The cursor comes later from the loader; flags 0 register no content observer.
        return new SimpleCursorAdapter(getActivity(), R.layout.simple_listitem, null,
                new String[]{MediaStore.Audio.Genres.NAME}, new int[]{R.id.firstTextView}, 0);
    }

    @Override
    protected Loader<Cursor> createLoader() {
        // openItem reads _ID at index 0 and NAME at index 1, so this projection and those reads
        // must change together.
        return new CursorLoader(getActivity(), MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME}, null, null, MediaStore.Audio.Genres.NAME);
    }

    @Override
    protected Fragment openItem(Cursor c, Bundle nextArgs) {
        nextArgs.putLong("tracks_by_genre", c.getLong(0));
        // Tells the songs page which loader to start for these arguments.
        nextArgs.putInt(CollectionActivity.LOADER_INFO_KEY, GENRE_SONGS_LOADER_ID);
        nextArgs.putString(CollectionActivity.TITLE_KEY, c.getString(1));
        return new SongsFragment();
    }
}
