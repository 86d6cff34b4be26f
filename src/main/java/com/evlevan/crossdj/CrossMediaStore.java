/*
 * Defines and versions the app's SQLite schema for local and cloud track collections, user mixes
 * and play histories. It also exposes the table names, column names, content URIs and MIME types
 * that other code uses to reach those tables through a content provider. onCreate builds every
 * table in one pass, while onUpgrade adds only what older schema versions lack. History track rows
 * point into a collection table through ref_id and ref_table, and two triggers keep each history's
 * track numbers in sequence. The nested classes hold only constants and URI builders and share no
 * state.
 */
package com.evlevan.crossdj;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import com.evlevan.crossdj.utils.CollectionUtils;

public class CrossMediaStore extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "CrossDJCollection.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, whose steps
     * are keyed to versions 4 and 5.
     */
    private static final int DATABASE_VERSION = 5;

    /**
     * The database file is not opened here; SQLiteOpenHelper opens it on the first
     * getReadableDatabase or getWritableDatabase call, running onCreate or onUpgrade at that
     * point.
     */
    public CrossMediaStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The history tables are created last, after the three tables their foreign keys name.
        createCollectionTable(db);
        createMyMixesTable(db);
        createCollectionCloudTable(db);
        createHistoryTables(db);
    }

    /**
     * Columns reuse MediaStore audio column names through Collection.MediaColumns, so cursors from
     * this table share names with MediaStore cursors. Because of "if not exists", calling this on
     * a database that already has the table does nothing.
     */
    protected void createCollectionTable(SQLiteDatabase db) {
        String sqlRequest = "Create table if not exists " + Collection.TABLE_NAME + " ("
                + BaseColumns._ID + " integer primary key autoincrement, ";
        // The unique constraint rejects a second row with the same track_id, but SQLite still
        // allows several rows whose track_id is NULL.
        sqlRequest += Collection.MediaColumns.TRACK_ID + " integer unique,";
        sqlRequest += Collection.MediaColumns.BPM + " integer, ";
        sqlRequest += Collection.MediaColumns.KEY + " VARCHAR(255), ";
        sqlRequest += Collection.MediaColumns.CUE_LOOPS + " VARCHAR(255),";
        sqlRequest += Collection.MediaColumns.DATA + " TEXT,";
        sqlRequest += Collection.MediaColumns.DISPLAY_NAME + " TEXT,";
        sqlRequest += Collection.MediaColumns.TITLE + " TEXT,";
        sqlRequest += Collection.MediaColumns.DATE_ADDED + " INTEGER,";
        sqlRequest += Collection.MediaColumns.DATE_MODIFIED + " INTEGER,";
        sqlRequest += Collection.MediaColumns.DURATION + " INTEGER,";
        sqlRequest += Collection.MediaColumns.ARTIST_ID + " INTEGER,";
        sqlRequest += Collection.MediaColumns.ARTIST + " TEXT,";
        sqlRequest += Collection.MediaColumns.COMPOSER + " TEXT,";
        sqlRequest += Collection.MediaColumns.ALBUM_ID + " INTEGER,";
        sqlRequest += Collection.MediaColumns.ALBUM + " TEXT,";
        sqlRequest += Collection.MediaColumns.YEAR + " INTEGER,";
        sqlRequest += Collection.MediaColumns.TRACK + " INTEGER";
        sqlRequest += ");";

        db.execSQL(sqlRequest);

    }

    /**
     * This is the cloud counterpart of the collection table. Rows are keyed by a required, unique
     * text track_code_id instead of an integer track id, and the table gains cover_art, which
     * matters to the version 5 upgrade.
     */
    protected void createCollectionCloudTable(SQLiteDatabase db) {
        String sqlRequest = "Create table if not exists " + CollectionCloud.TABLE_NAME + " ("
                + BaseColumns._ID + " integer primary key autoincrement, ";
        sqlRequest += CollectionCloud.MediaColumns.TRACK_CODE_ID + " TEXT not null unique,";
        sqlRequest += CollectionCloud.MediaColumns.BPM + " integer, ";
        sqlRequest += CollectionCloud.MediaColumns.KEY + " VARCHAR(255), ";
        sqlRequest += CollectionCloud.MediaColumns.CUE_LOOPS + " VARCHAR(255),";
        sqlRequest += CollectionCloud.MediaColumns.DATA + " TEXT,";
        sqlRequest += CollectionCloud.MediaColumns.DISPLAY_NAME + " TEXT,";
        sqlRequest += CollectionCloud.MediaColumns.TITLE + " TEXT,";
        sqlRequest += CollectionCloud.MediaColumns.DATE_ADDED + " INTEGER,";
        sqlRequest += CollectionCloud.MediaColumns.DATE_MODIFIED + " INTEGER,";
        sqlRequest += CollectionCloud.MediaColumns.DURATION + " INTEGER,";
        sqlRequest += CollectionCloud.MediaColumns.ARTIST_ID + " INTEGER,";
        sqlRequest += CollectionCloud.MediaColumns.ARTIST + " TEXT,";
        sqlRequest += CollectionCloud.MediaColumns.COMPOSER + " TEXT,";
        sqlRequest += CollectionCloud.MediaColumns.ALBUM_ID + " INTEGER,";
        sqlRequest += CollectionCloud.MediaColumns.ALBUM + " TEXT,";
        sqlRequest += CollectionCloud.MediaColumns.YEAR + " INTEGER,";
        sqlRequest += CollectionCloud.MediaColumns.TRACK + " INTEGER, ";
        sqlRequest += CollectionCloud.MediaColumns.COVER_ART + " TEXT";
        sqlRequest += ");";

        db.execSQL(sqlRequest);
    }

    /**
     * This table has no unique column other than _id, so the same mix can be stored twice.
     */
    protected void createMyMixesTable(SQLiteDatabase db) {
        String sqlRequest = "Create table if not exists " + MyMixes.TABLE_NAME + " ("
                + BaseColumns._ID + " integer primary key autoincrement, ";
        sqlRequest += MyMixes.MediaColumns.TITLE + " VARCHAR(255), ";
        sqlRequest += MyMixes.MediaColumns.DATA + " VARCHAR(255), ";
        sqlRequest += MyMixes.MediaColumns.DURATION + " INTEGER, ";
        sqlRequest += MyMixes.MediaColumns.COVER_ART + " VARCHAR(255), ";
        sqlRequest += MyMixes.MediaColumns.COMMENTS + " VARCHAR(255)";
        sqlRequest += ");";
        db.execSQL(sqlRequest);

    }

    protected void createHistoryTables(SQLiteDatabase db) {
        // Table of histories, each one grouping played tracks
        String sqlRequest = "Create table if not exists " + History.TABLE_NAME + "("
                + BaseColumns._ID + " integer primary key autoincrement, ";
        sqlRequest += History.Columns.NAME + " TEXT, ";
        // Every history row needs a creation_time. record_id may be NULL, but two histories cannot
        // share a non-null value.
        sqlRequest += History.Columns.CREATION_TIME + " TEXT NOT NULL, ";
        sqlRequest += History.Columns.RECORD_ID + " INTEGER UNIQUE";
        sqlRequest += ");";
        db.execSQL(sqlRequest);

        // Table of tracks that have been played with their corresponding track numbers
        // to find them in their correct order
        sqlRequest = "Create table if not exists " + HistoryTracks.TABLE_NAME + "("
                + BaseColumns._ID + " integer primary key autoincrement, ";
        sqlRequest += HistoryTracks.Columns.TRACK_NUMBER + " INTEGER DEFAULT 0, ";
        sqlRequest += HistoryTracks.Columns.HISTORY_ID + " INTEGER, ";
        // ref_id holds the _id of a row in the table named by ref_table, so one history can mix
        // local and cloud tracks. The cascades below take effect only on connections where SQLite
        // foreign key enforcement is on.
        sqlRequest += HistoryTracks.Columns.REF_ID + " TEXT NOT NULL, ";
        sqlRequest += HistoryTracks.Columns.REF_TABLE + " TEXT NOT NULL, ";
        sqlRequest += HistoryTracks.Columns.START_TIME + " INTEGER, ";
        sqlRequest += HistoryTracks.Columns.END_TIME + " INTEGER, ";
        sqlRequest += "FOREIGN KEY (" + HistoryTracks.Columns.REF_ID + ") REFERENCES "
                + Collection.TABLE_NAME + "(" + BaseColumns._ID + ") ON DELETE CASCADE, ";
        sqlRequest += "FOREIGN KEY (" + HistoryTracks.Columns.REF_ID + ") REFERENCES "
                + CollectionCloud.TABLE_NAME + "(" + BaseColumns._ID + ") ON DELETE CASCADE, ";
        sqlRequest += "FOREIGN KEY (" + HistoryTracks.Columns.HISTORY_ID + ") REFERENCES "
                + History.TABLE_NAME + "(" + BaseColumns._ID + ") ON DELETE CASCADE";
        sqlRequest += ");";
        db.execSQL(sqlRequest);

        // When we add a track to a specific track history we want to record its track number
        sqlRequest = "create trigger if not exists increment_track_number after insert on " + HistoryTracks.TABLE_NAME + " ";
        sqlRequest += " Begin ";
        sqlRequest += " Update " + HistoryTracks.TABLE_NAME + " SET " + HistoryTracks.Columns.TRACK_NUMBER + " = ( 1 + ";
        sqlRequest += " (Select Max(" + HistoryTracks.Columns.TRACK_NUMBER + ") from " + HistoryTracks.TABLE_NAME + " Where ";
        sqlRequest += HistoryTracks.Columns.HISTORY_ID + " = new." + HistoryTracks.Columns.HISTORY_ID + ") ) ";
        sqlRequest += " Where " + BaseColumns._ID + " = new." + BaseColumns._ID + ";";
        sqlRequest += " End; ";
        db.execSQL(sqlRequest);

        //When we delete a track of a track history group then we basically decrease every descending track number from the deleted one
        sqlRequest = "create trigger if not exists decrease_track_number before delete on " + HistoryTracks.TABLE_NAME + " ";
        sqlRequest += " Begin ";
        sqlRequest += " Update " + HistoryTracks.TABLE_NAME + " SET " + HistoryTracks.Columns.TRACK_NUMBER + " = ";
        sqlRequest += HistoryTracks.Columns.TRACK_NUMBER + " - 1";
        sqlRequest += " Where " + HistoryTracks.Columns.TRACK_NUMBER + "> old." + HistoryTracks.Columns.TRACK_NUMBER;
        sqlRequest += " AND " + HistoryTracks.Columns.HISTORY_ID + " =  old." + HistoryTracks.Columns.HISTORY_ID + ";";
        sqlRequest += " End; ";
        db.execSQL(sqlRequest);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No step here creates the collection or myMixes tables, so an upgrade only adds the cloud
        // and history tables and the cover_art column. For example, moving from version 3 to 5
        // creates the cloud table and the history tables but skips the ALTER.
        if (oldVersion < 4 && newVersion >= 4) {
            createCollectionCloudTable(db);
        }
        if (oldVersion < 5 && newVersion >= 5) {
            createHistoryTables(db);
            // The table name is written out here rather than taken from
            // CollectionCloud.TABLE_NAME, so the two must be kept equal.
            String sqlRequest = " ALTER TABLE collectionCloud ADD COLUMN " + CollectionCloud.MediaColumns.COVER_ART + " TEXT;";
            // A cloud table made by the step above already has cover_art.
            if (oldVersion >= 4)
                db.execSQL(sqlRequest);

        }

    }

    /**
     * SQLiteOpenHelper's default onDowngrade throws. This empty override lets a database from a
     * newer version open with its schema unchanged while its stored version is lowered.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static final class Collection {
        public static final String TABLE_NAME = "collection";
        /**
         * Each table's URI is the provider authority followed by the table name. Every content
         * type in this class uses the same directory MIME type.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.evlevan.crossdj.providers.CrossContentProvider/" + TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.cross.medias";

        /**
         * This interface inherits MediaStore's audio column names and adds the DJ-specific ones.
         * The same names (bpm, key, cue_loops) are repeated for the cloud table.
         */
        public interface MediaColumns extends MediaStore.Audio.AudioColumns {
            String BPM = "bpm";
            String TRACK_ID = "track_id";
            String KEY = "key";
            String CUE_LOOPS = "cue_loops";
        }

    }

    public static final class MyMixes {
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.cross.medias";
        /**
         * The default sort order is the mix title column, ascending.
         */
        public static final String DEFAULT_SORT_ORDER = "title";
        public static final String TABLE_NAME = "myMixes";
        public static final Uri CONTENT_URI = Uri.parse("content://com.evlevan.crossdj.providers.CrossContentProvider/" + TABLE_NAME);

        public interface MediaColumns extends MediaStore.Audio.AudioColumns {
            String COMMENTS = "comments";
            String COVER_ART = "cover_art";
        }

    }

    public static final class CollectionCloud {
        public static final String TABLE_NAME = "collectionCloud";
        public static final Uri CONTENT_URI = Uri.parse("content://com.evlevan.crossdj.providers.CrossContentProvider/" + TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.cross.medias";

        public interface MediaColumns extends MediaStore.Audio.AudioColumns {
            String BPM = "bpm";
            String TRACK_CODE_ID = "track_code_id";
            String KEY = "key";
            String CUE_LOOPS = "cue_loops";
            String COVER_ART = "cover_art";
        }

    }

    public static final class History {
        public static final String TABLE_NAME = "history";
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.cross.medias";
        public static final Uri CONTENT_URI = Uri.parse("content://com.evlevan.crossdj.providers.CrossContentProvider/" + TABLE_NAME);

        public interface Columns extends BaseColumns {
            String NAME = "name";
            String CREATION_TIME = "creation_time";
            String RECORD_ID = "record_id";
        }
    }

    public static final class HistoryTracks {
        public static final String TABLE_NAME = "historyTracks";
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.cross.medias";

        public static final Uri getContentUri(long historyId, String fromContentUri) {
            Uri contentUri = null;
            String tableName = CollectionUtils.getTableNameFromUri(fromContentUri);
            if (tableName == null) {
                Log.w(HistoryTracks.class.getSimpleName(), "Cannot get a content Uri with fromContentUri null");
            } else {
                contentUri = Uri.parse("content://com.evlevan.crossdj.providers.CrossContentProvider/" + History.TABLE_NAME + "/"
                        + historyId + "/" + tableName + "/tracks");
            }
            return contentUri;
        }

        /**
         * This builds the same URI without a table segment, for example .../history/3/tracks,
         * covering a history's tracks whichever table they come from.
         */
        public static final Uri getContentUri(long historyId) {
            return Uri.parse("content://com.evlevan.crossdj.providers.CrossContentProvider/" + History.TABLE_NAME + "/"
                    + historyId + "/tracks");
        }

        /**
         * track_number is maintained by the triggers, and rows in one history are ordered by it.
         * ref_id and ref_table together locate the played track, and start_time and end_time are
         * stored as integers.
         */
        public interface Columns extends BaseColumns {
            String TRACK_NUMBER = "track_number";
            String HISTORY_ID = "history_id";
            String REF_ID = "ref_id";
            String REF_TABLE = "ref_table";
            String START_TIME = "start_time";
            String END_TIME = "end_time";
        }
    }
}
