package com.evlevan.crossdj.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.evlevan.crossdj.cursors.MappedCursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the collection rows of the members of a playlist (its MediaStore members URI), one row per
 * member, as a {@link MappedCursor} that knows each row's member id. Sorted by play_order, the rows
 * follow the playlist; otherwise they follow the collection's sort order.
 */
public class PlaylistSongsLoader extends IndexedCursorLoader {

    public PlaylistSongsLoader(Context context, Uri playlistMembersUri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context, playlistMembersUri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    protected Cursor query() {
        Cursor members = getContext().getContentResolver().query(getUri(), new String[]{MediaStore.Audio.Playlists.Members._ID,
                MediaStore.Audio.Playlists.Members.AUDIO_ID, MediaStore.Audio.Playlists.Members.PLAY_ORDER}, null, null, null);
        if (members == null) {
            return null;
        }
        // {member id, track id, play order}
        List<long[]> entries = new ArrayList<long[]>();
        List<Long> trackIds = new ArrayList<Long>();
        while (members.moveToNext()) {
            entries.add(new long[]{members.getLong(0), members.getLong(1), members.getLong(2)});
            trackIds.add(members.getLong(1));
        }
        members.close();

        String sortOrder = getSortOrder();
        final boolean byPlayOrder = sortOrder.startsWith(MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        Cursor tracks = queryCollectionTracks(trackIds, byPlayOrder ? null : sortOrder);
        if (tracks == null) {
            return null;
        }
        final Map<Long, Integer> rowOfTrack = new HashMap<Long, Integer>();
        int trackIdColumn = tracks.getColumnIndexOrThrow("track_id");
        while (tracks.moveToNext()) {
            rowOfTrack.put(tracks.getLong(trackIdColumn), tracks.getPosition());
        }
        // Members of tracks the filter left out are dropped.
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (!rowOfTrack.containsKey(entries.get(i)[1])) {
                entries.remove(i);
            }
        }
        Collections.sort(entries, new Comparator<long[]>() {
            @Override
            public int compare(long[] a, long[] b) {
                return byPlayOrder ? Long.compare(a[2], b[2]) : rowOfTrack.get(a[1]) - rowOfTrack.get(b[1]);
            }
        });
        if (byPlayOrder && sortOrder.endsWith("DESC")) {
            Collections.reverse(entries);
        }
        int[] rows = new int[entries.size()];
        long[] memberIds = new long[entries.size()];
        for (int i = 0; i < rows.length; i++) {
            memberIds[i] = entries.get(i)[0];
            rows[i] = rowOfTrack.get(entries.get(i)[1]);
        }
        return new MappedCursor(tracks, rows, memberIds);
    }
}
