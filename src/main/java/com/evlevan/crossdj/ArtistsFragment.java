/*
 * Lists every artist in the media store by name; a tap hands the artist's id and name to an albums
 * page, which then shows only that artist's albums. openItem reads _ID and ARTIST by their places,
 * 0 and 1, in the loader's projection.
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
 * The artists of the device's music; a tap lists the artist's albums.
 */
public class ArtistsFragment extends BrowseListFragment {

    public ArtistsFragment() {
        // Loader id 3 keeps this page's loader apart from the albums page, which uses 4.
        super(3, "Artists", "No artists found");
    }

    @Override
    protected CursorAdapter createAdapter() {
        return new SimpleCursorAdapter(getActivity(), R.layout.simple_listitem, null,
                new String[]{MediaStore.Audio.Artists.ARTIST}, new int[]{R.id.firstTextView}, 0);
    }

    @Override
    protected Loader<Cursor> createLoader() {
        return new CursorLoader(getActivity(), MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST}, null, null, MediaStore.Audio.Artists.ARTIST);
    }

    @Override
    protected Fragment openItem(Cursor c, Bundle nextArgs) {
        // AlbumsFragment checks this key both to filter by artist and to offer back to this list.
        nextArgs.putLong("albums_from_artist", c.getLong(0));
        nextArgs.putString(CollectionActivity.TITLE_KEY, c.getString(1));
        return new AlbumsFragment();
    }
}
