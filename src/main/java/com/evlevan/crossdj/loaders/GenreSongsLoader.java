package com.evlevan.crossdj.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the collection rows of the members of a genre (its MediaStore members URI), with the
 * collection's columns such as bpm.
 */
public class GenreSongsLoader extends IndexedCursorLoader {

    public GenreSongsLoader(Context context, Uri genreMembersUri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context, genreMembersUri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    protected Cursor query() {
        Cursor members = getContext().getContentResolver().query(getUri(),
                new String[]{MediaStore.Audio.Genres.Members.AUDIO_ID}, null, null, null);
        if (members == null) {
            return null;
        }
        List<Long> trackIds = new ArrayList<Long>();
        while (members.moveToNext()) {
            trackIds.add(members.getLong(0));
        }
        members.close();
        return queryCollectionTracks(trackIds, getSortOrder());
    }
}
