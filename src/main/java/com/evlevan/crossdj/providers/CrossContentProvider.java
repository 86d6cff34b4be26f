package com.evlevan.crossdj.providers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.CrossMediaStore.Collection;
import com.evlevan.crossdj.CrossMediaStore.CollectionCloud;
import com.evlevan.crossdj.CrossMediaStore.History;
import com.evlevan.crossdj.CrossMediaStore.HistoryTracks;
import com.evlevan.crossdj.CrossMediaStore.MyMixes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves CrossMediaStore's tables: collection, myMixes, collectionCloud and history, each also
 * with /id, plus a history's tracks: history/id/tracks, or history/id/table/tracks for the tracks
 * from one table (each also with /id, the historyTracks row). A history's tracks are read joined
 * with the rows they refer to, in this column order (HistorySongsAdapter reads by position):
 * track_number, _id (the referred row), title, ref_table, artist, _data, cover_art, bpm, duration,
 * start_time, end_time, history_id, history_track_id. Writes to them go to historyTracks, where
 * the path gives history_id and ref_table.
 */
public class CrossContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.evlevan.crossdj.providers.CrossContentProvider";

    private static final int TABLE = 1;
    private static final int TABLE_ITEM = 2;
    private static final int TRACKS = 3;
    private static final int TRACKS_ITEM = 4;
    private static final int TABLE_TRACKS = 5;
    private static final int TABLE_TRACKS_ITEM = 6;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final List<String> REF_TABLES = Arrays.asList(Collection.TABLE_NAME, MyMixes.TABLE_NAME,
            CollectionCloud.TABLE_NAME);

    static {
        for (String table : new String[]{Collection.TABLE_NAME, MyMixes.TABLE_NAME, CollectionCloud.TABLE_NAME,
                History.TABLE_NAME}) {
            MATCHER.addURI(AUTHORITY, table, TABLE);
            MATCHER.addURI(AUTHORITY, table + "/#", TABLE_ITEM);
        }
        MATCHER.addURI(AUTHORITY, History.TABLE_NAME + "/#/tracks", TRACKS);
        MATCHER.addURI(AUTHORITY, History.TABLE_NAME + "/#/tracks/#", TRACKS_ITEM);
        MATCHER.addURI(AUTHORITY, History.TABLE_NAME + "/#/*/tracks", TABLE_TRACKS);
        MATCHER.addURI(AUTHORITY, History.TABLE_NAME + "/#/*/tracks/#", TABLE_TRACKS_ITEM);
    }

    private static final String HISTORY_TRACKS_VIEW = "("
            + tracksFrom(Collection.TABLE_NAME, "t.artist", "t.album_id", "t.bpm")
            + " UNION ALL " + tracksFrom(MyMixes.TABLE_NAME, "NULL", "t.cover_art", "NULL")
            + " UNION ALL " + tracksFrom(CollectionCloud.TABLE_NAME, "t.artist", "t.cover_art", "t.bpm") + ")";

    private static String tracksFrom(String table, String artist, String cover, String bpm) {
        return "SELECT h.track_number, t._id, t.title, h.ref_table, " + artist + " AS artist, t._data, "
                + cover + " AS cover_art, " + bpm + " AS bpm, t.duration, h.start_time, h.end_time, h.history_id, "
                + "h._id AS history_track_id FROM " + HistoryTracks.TABLE_NAME + " h JOIN " + table
                + " t ON h.ref_table = '" + table + "' AND t._id = h.ref_id";
    }

    private CrossMediaStore store;

    /**
     * What a URI points at: the table written, the rows it restricts to and the URI to notify.
     */
    private static final class Target {
        String table;
        String where = "";
        final List<String> args = new ArrayList<String>();
        Long historyId;
        String refTable;
        Uri notifyUri;
        boolean item;

        void restrict(String column, String value) {
            where += (where.isEmpty() ? "" : " AND ") + column + " = ?";
            args.add(value);
        }

        String where(String selection) {
            if (selection == null || selection.isEmpty())
                return where.isEmpty() ? null : where;
            return where.isEmpty() ? selection : where + " AND (" + selection + ")";
        }

        String[] args(String[] selectionArgs) {
            List<String> all = new ArrayList<String>(args);
            if (selectionArgs != null)
                all.addAll(Arrays.asList(selectionArgs));
            return all.toArray(new String[all.size()]);
        }
    }

    private static Target target(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH)
            throw new IllegalArgumentException("Unknown URI " + uri);
        List<String> segments = uri.getPathSegments();
        Target target = new Target();
        target.item = match == TABLE_ITEM || match == TRACKS_ITEM || match == TABLE_TRACKS_ITEM;
        if (match == TABLE || match == TABLE_ITEM) {
            target.table = segments.get(0);
            target.notifyUri = Uri.parse("content://" + AUTHORITY + "/" + target.table);
        } else {
            target.table = HistoryTracks.TABLE_NAME;
            target.notifyUri = History.CONTENT_URI;
            target.historyId = Long.valueOf(segments.get(1));
            target.restrict(HistoryTracks.Columns.HISTORY_ID, segments.get(1));
            if (match == TABLE_TRACKS || match == TABLE_TRACKS_ITEM) {
                target.refTable = segments.get(2);
                if (!REF_TABLES.contains(target.refTable))
                    throw new IllegalArgumentException("Unknown table in " + uri);
                target.restrict(HistoryTracks.Columns.REF_TABLE, target.refTable);
            }
        }
        return target;
    }

    @Override
    public boolean onCreate() {
        store = new CrossMediaStore(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        if (MATCHER.match(uri) == UriMatcher.NO_MATCH)
            return null;
        return target(uri).item ? ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.cross.medias" : Collection.CONTENT_TYPE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target target = target(uri);
        String table = target.table;
        String idColumn = "_id";
        if (target.historyId != null) {
            table = HISTORY_TRACKS_VIEW;
            idColumn = "history_track_id";
            if (sortOrder == null)
                sortOrder = HistoryTracks.Columns.TRACK_NUMBER;
        } else if (Collection.TABLE_NAME.equals(table)) {
            // Song lists may sort the collection by play order: the order its tracks came in.
            table = "(SELECT *, _id AS play_order FROM " + table + ")";
        }
        if (target.item)
            target.restrict(idColumn, uri.getLastPathSegment());
        Cursor c = store.getReadableDatabase().query(table, projection, target.where(selection),
                target.args(selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), target.notifyUri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target target = target(uri);
        if (target.item)
            throw new IllegalArgumentException("Cannot insert into " + uri);
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        if (target.historyId != null)
            row.put(HistoryTracks.Columns.HISTORY_ID, target.historyId);
        if (target.refTable != null)
            row.put(HistoryTracks.Columns.REF_TABLE, target.refTable);
        long id = store.getWritableDatabase().insert(target.table, null, row);
        if (id < 0)
            return null;
        notifyChange(target.notifyUri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target target = writeTarget(uri);
        int count = store.getWritableDatabase().update(target.table, values, target.where(selection),
                target.args(selectionArgs));
        if (count > 0)
            notifyChange(target.notifyUri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target target = writeTarget(uri);
        String where = target.where(selection);
        String[] args = target.args(selectionArgs);
        int count = store.getWritableDatabase().delete(target.table, where, args);
        if (count > 0)
            notifyChange(target.notifyUri);
        return count;
    }

    private static Target writeTarget(Uri uri) {
        Target target = target(uri);
        if (target.item)
            target.restrict("_id", uri.getLastPathSegment());
        return target;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
