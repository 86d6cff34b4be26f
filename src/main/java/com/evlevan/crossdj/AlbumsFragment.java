/*
 * Lists albums from the media store, sorted by album name: all of them, or only one artist's when
 * the arguments hold an id under "albums_from_artist". The loader's projection order (_ID, ALBUM,
 * ARTIST) is what openItem relies on when it reads columns 0, 1 and 2. A tap hands the album on to
 * a songs page, and back leads to the artists list only when an artist filter is set.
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
 * The albums of the device's music, or of one artist ("albums_from_artist"); a tap lists the
 * album's songs.
 */
public class AlbumsFragment extends BrowseListFragment {

    public AlbumsFragment() {
        // Loader id 4 keeps this page's loader apart from the artists page, which restarts loader
        // 3.
        super(4, "Albums", "No albums found");
    }

    @Override
    protected CursorAdapter createAdapter() {
        return new SimpleCursorAdapter(getActivity(), R.layout.simple_listitem, null,
                new String[]{MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST},
                new int[]{R.id.firstTextView, R.id.secondTextView}, 0);
    }

    @Override
    protected Loader<Cursor> createLoader() {
        // An artist's albums are every album with a track of theirs, whoever the album's artist is.
        boolean ofArtist = dataToSave != null && dataToSave.containsKey("albums_from_artist");
        return new CursorLoader(getActivity(), ofArtist
                ? MediaStore.Audio.Artists.Albums.getContentUri("external", dataToSave.getLong("albums_from_artist"))
                : MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST},
                null, null, MediaStore.Audio.Albums.ALBUM);
    }

    @Override
    protected Fragment openItem(Cursor c, Bundle nextArgs) {
        // Column 0 is _ID in both of createLoader's URIs, so the album id is what goes on under
        // "tracks_from_albums".
        nextArgs.putLong("tracks_from_albums", c.getLong(0));
        nextArgs.putString(CollectionActivity.TITLE_KEY, c.getString(1));
        nextArgs.putString(CollectionActivity.SUBTITLE_KEY, c.getString(2));
        return new SongsFragment();
    }

    @Override
    protected Fragment getParentList() {
        // Without an artist filter there is no parent list, so performBackOperation returns false
        // and back is left to the activity.
        return dataToSave != null && dataToSave.containsKey("albums_from_artist") ? new ArtistsFragment() : null;
    }
}
