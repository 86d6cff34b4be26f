/*
 * Stand-in for the host's media library (MediaStore), which Robolectric lacks. Not in the
 * manifest: the start and the tests register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 * It answers the MediaStore.Audio URIs the app uses (media, albums, artists and their albums,
 * genres and their members, playlists and their members) from an in-memory SQLite database
 * shaped like MediaStore. Before each query it rescans the Music folder of external storage for
 * .wav, .mp3 and .ogg files: title, artist, album and genre come from the file's tags (WAV
 * LIST/INFO, ID3v2, Vorbis comments), else from its name ("Artist - Title.wav" or the bare
 * name; the folder names the album), and the duration from the file. A cover image beside the
 * files is the album art. Playlists and their members can be added and deleted, and stay while
 * the provider lives. Changes are notified on the URIs written, and on
 * Media.EXTERNAL_CONTENT_URI when a rescan finds one.
 */
package com.evlevan.crossdj.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaStoreProvider extends ContentProvider {

    private static final String UNKNOWN = "<unknown>";
    private static final List<String> COVER_NAMES = Arrays.asList("albumart.jpg", "cover.jpg", "folder.jpg",
            "cover.png", "folder.png");
    private static final String AUDIO_SCHEMA = "_data TEXT UNIQUE, _display_name TEXT, _size INTEGER, mime_type TEXT, "
            + "title TEXT, title_key TEXT, artist TEXT, artist_key TEXT, artist_id INTEGER, album TEXT, album_key TEXT, "
            + "album_id INTEGER, genre TEXT, genre_id INTEGER, duration INTEGER, date_added INTEGER, "
            + "date_modified INTEGER, year INTEGER, track INTEGER, composer TEXT, is_music INTEGER";
    private static final String AUDIO_COLUMNS = AUDIO_SCHEMA.replaceAll(" [A-Z]+( UNIQUE)?", "");
    private static final String ALBUM_COLUMNS = "album_id AS _id, album_id, album, album_key, artist, artist_id, "
            + "COUNT(*) AS numsongs, MIN(year) AS minyear, MAX(year) AS maxyear, "
            + "(SELECT album_art FROM album_ids WHERE album_ids._id = album_id) AS album_art";

    private static final String[] SCHEMA = {
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + AUDIO_SCHEMA + ")",
            "CREATE TABLE artist_ids (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)",
            "CREATE TABLE album_ids (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, album_art TEXT)",
            "CREATE TABLE genre_ids (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)",
            "CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT, "
                    + "date_added INTEGER, date_modified INTEGER)",
            "CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, "
                    + "audio_id INTEGER, play_order INTEGER)",
            "CREATE VIEW albums AS SELECT " + ALBUM_COLUMNS + " FROM audio GROUP BY album_id",
            "CREATE VIEW artist_albums AS SELECT " + ALBUM_COLUMNS + " FROM audio GROUP BY artist_id, album_id",
            "CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key, "
                    + "COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks "
                    + "FROM audio GROUP BY artist_id",
            "CREATE VIEW genres AS SELECT _id, name FROM genre_ids WHERE _id IN (SELECT genre_id FROM audio)",
            "CREATE VIEW genre_members AS SELECT _id, _id AS audio_id, " + AUDIO_COLUMNS + " FROM audio",
            "CREATE VIEW playlist_members_view AS SELECT m._id AS _id, m.audio_id AS audio_id, "
                    + "m.playlist_id AS playlist_id, m.play_order AS play_order, "
                    + AUDIO_COLUMNS.replaceAll("(\\w+)", "a.$1 AS $1")
                    + " FROM playlist_members m JOIN audio a ON a._id = m.audio_id"};

    /**
     * What a URI reads (source), writes (table, null when read-only), the column its parent id
     * restricts, and its default order.
     */
    private static final class Route {
        final String source, table, parentColumn, order;

        Route(String source, String table, String parentColumn, String order) {
            this.source = source;
            this.table = table;
            this.parentColumn = parentColumn;
            this.order = order;
        }
    }

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final List<Route> ROUTES = new ArrayList<Route>();

    private static void route(String path, String source, String table, String parentColumn, String order) {
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/" + path, ROUTES.size());
        ROUTES.add(new Route(source, table, parentColumn, order));
    }

    static {
        route("media", "audio", null, null, "title");
        route("albums", "albums", null, null, "album");
        route("artists", "artists", null, null, "artist");
        route("artists/#/albums", "artist_albums", null, "artist_id", "album");
        route("genres", "genres", null, null, "name");
        route("genres/#/members", "genre_members", null, "genre_id", "title");
        route("playlists", "playlists", "playlists", null, "name");
        route("playlists/#/members", "playlist_members_view", "playlist_members", "playlist_id", "play_order");
    }

    private SQLiteDatabase db;
    /**
     * Scanned files: path to "lastModified:length", as the database holds them.
     */
    private final Map<String, String> scanned = new HashMap<String, String>();

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String sql : SCHEMA)
            db.execSQL(sql);
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static Route route(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH)
            throw new UnsupportedOperationException("Unknown URI " + uri);
        return ROUTES.get(match);
    }

    /**
     * The selection with the URI's parent id in front; args gets its value first.
     */
    private static String where(Route route, Uri uri, String selection, List<String> args) {
        List<String> clauses = new ArrayList<String>();
        if (route.parentColumn != null) {
            clauses.add(route.parentColumn + " = ?");
            args.add(0, uri.getPathSegments().get(3));
        }
        if (selection != null && !selection.isEmpty())
            clauses.add("(" + selection + ")");
        return clauses.isEmpty() ? null : String.join(" AND ", clauses);
    }

    private static List<String> argList(String[] selectionArgs) {
        return selectionArgs == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(selectionArgs));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Route route = route(uri);
        rescan();
        List<String> args = argList(selectionArgs);
        String where = where(route, uri, selection, args);
        Cursor c = db.query(route.source, projection, where, args.toArray(new String[args.size()]), null, null,
                sortOrder == null ? route.order : sortOrder);
        c.setNotificationUri(getContext().getContentResolver(),
                Uri.parse("content://" + MediaStore.AUTHORITY + "/" + uri.getPathSegments().get(0) + "/audio"));
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Route route = writable(uri);
        ContentValues row = new ContentValues(values);
        if (route.parentColumn != null)
            row.put(route.parentColumn, Long.valueOf(uri.getPathSegments().get(3)));
        else {
            long now = System.currentTimeMillis() / 1000;
            row.put(MediaStore.Audio.Playlists.DATE_ADDED, now);
            row.put(MediaStore.Audio.Playlists.DATE_MODIFIED, now);
        }
        long id = db.insert(route.table, null, row);
        if (id < 0)
            return null;
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * The app changes no media library row.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Route route = writable(uri);
        List<String> args = argList(selectionArgs);
        String where = where(route, uri, selection, args);
        String[] whereArgs = args.toArray(new String[args.size()]);
        if (route.parentColumn == null)
            db.delete("playlist_members", "playlist_id IN (SELECT _id FROM playlists"
                    + (where == null ? "" : " WHERE " + where) + ")", whereArgs);
        int count = db.delete(route.table, where, whereArgs);
        if (count > 0)
            notifyChange(uri);
        return count;
    }

    private static Route writable(Uri uri) {
        Route route = route(uri);
        if (route.table == null)
            throw new UnsupportedOperationException("Read-only URI " + uri);
        return route;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /**
     * Brings the audio rows in line with the Music folder: new or changed files are read again,
     * rows of removed files go (with their playlist entries).
     */
    private synchronized void rescan() {
        List<File> files = new ArrayList<File>();
        listAudioFiles(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), files);
        Set<String> gone = new HashSet<String>(scanned.keySet());
        boolean changed = false;
        db.beginTransaction();
        try {
            for (File file : files) {
                String path = file.getAbsolutePath();
                String stamp = file.lastModified() + ":" + file.length();
                gone.remove(path);
                if (!stamp.equals(scanned.get(path))) {
                    store(file);
                    scanned.put(path, stamp);
                    changed = true;
                }
            }
            for (String path : gone) {
                db.delete("playlist_members", "audio_id IN (SELECT _id FROM audio WHERE _data = ?)", new String[]{path});
                db.delete("audio", "_data = ?", new String[]{path});
                scanned.remove(path);
                changed = true;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (changed)
            notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
    }

    private static void listAudioFiles(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null)
            return;
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory())
                listAudioFiles(child, files);
            else if (mimeType(child) != null)
                files.add(child);
        }
    }

    private static String mimeType(File file) {
        String name = file.getName().toLowerCase();
        if (name.endsWith(".wav"))
            return "audio/x-wav";
        if (name.endsWith(".mp3"))
            return "audio/mpeg";
        return name.endsWith(".ogg") ? "audio/ogg" : null;
    }

    private void store(File file) {
        Tags tags = new Tags();
        String mime = mimeType(file);
        try {
            if (mime.equals("audio/x-wav"))
                tags.readWav(file);
            else if (mime.equals("audio/mpeg"))
                tags.readMp3(file);
            else
                tags.readOgg(file);
        } catch (IOException | RuntimeException e) {
            // Unreadable tags: the name and a zero duration stand.
        }
        String name = file.getName().substring(0, file.getName().lastIndexOf('.'));
        int dash = name.indexOf(" - ");
        String title = tags.title != null ? tags.title : dash > 0 ? name.substring(dash + 3) : name;
        String artist = tags.artist != null ? tags.artist : dash > 0 ? name.substring(0, dash) : UNKNOWN;
        String album = tags.album != null ? tags.album : file.getParentFile().getName();
        long albumId = idFor("album_ids", album);
        for (File sibling : file.getParentFile().listFiles())
            if (COVER_NAMES.contains(sibling.getName().toLowerCase())) {
                ContentValues art = new ContentValues();
                art.put("album_art", sibling.getAbsolutePath());
                db.update("album_ids", art, "_id = ?", new String[]{String.valueOf(albumId)});
            }

        ContentValues row = new ContentValues();
        row.put("_data", file.getAbsolutePath());
        row.put("_display_name", file.getName());
        row.put("_size", file.length());
        row.put("mime_type", mime);
        row.put("title", title);
        row.put("title_key", title.toLowerCase());
        row.put("artist", artist);
        row.put("artist_key", artist.toLowerCase());
        row.put("artist_id", idFor("artist_ids", artist));
        row.put("album", album);
        row.put("album_key", album.toLowerCase());
        row.put("album_id", albumId);
        row.put("genre", tags.genre);
        row.put("genre_id", tags.genre == null ? null : idFor("genre_ids", tags.genre));
        row.put("duration", tags.duration);
        row.put("date_modified", file.lastModified() / 1000);
        row.put("is_music", 1);
        if (db.update("audio", row, "_data = ?", new String[]{file.getAbsolutePath()}) == 0) {
            row.put("date_added", System.currentTimeMillis() / 1000);
            db.insert("audio", null, row);
        }
    }

    /**
     * A WAV file's duration from its RIFF header, 0 for another or an unreadable file (the cloud
     * stand-in lists its tracks with it).
     */
    public static long wavDurationMs(File file) {
        Tags tags = new Tags();
        try {
            tags.readWav(file);
        } catch (IOException | RuntimeException e) {
            // not a readable WAV file
        }
        return tags.duration;
    }

    /**
     * A stable id for an artist, album or genre name.
     */
    private long idFor(String table, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        Cursor c = db.query(table, new String[]{"_id"}, "name = ?", new String[]{name}, null, null, null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    /**
     * What a file tells of itself; null where it has no tag.
     */
    private static final class Tags {
        String title, artist, album, genre;
        long duration;

        void tag(String key, String value) {
            value = value.replace("\0", "").trim();
            if (value.isEmpty())
                return;
            switch (key.toUpperCase()) {
                case "INAM": case "TIT2": case "TITLE": title = value; break;
                case "IART": case "TPE1": case "ARTIST": artist = value; break;
                case "IPRD": case "TALB": case "ALBUM": album = value; break;
                case "IGNR": case "TCON": case "GENRE": genre = value; break;
                default: break;
            }
        }

        /**
         * RIFF chunks: fmt gives the byte rate, data the length, LIST/INFO the tags.
         */
        void readWav(File file) throws IOException {
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                byte[] header = new byte[12];
                in.readFully(header);
                if (!ascii(header, 0, 4).equals("RIFF") || !ascii(header, 8, 4).equals("WAVE"))
                    return;
                long byteRate = 0, dataLength = 0;
                byte[] chunkHeader = new byte[8];
                while (in.getFilePointer() + 8 <= in.length()) {
                    in.readFully(chunkHeader);
                    String id = ascii(chunkHeader, 0, 4);
                    long size = le(chunkHeader, 4, 4);
                    long start = in.getFilePointer();
                    if (id.equals("fmt ")) {
                        byte[] fmt = new byte[16];
                        in.readFully(fmt);
                        byteRate = le(fmt, 8, 4);
                    } else if (id.equals("data")) {
                        dataLength = Math.min(size, in.length() - start);
                    } else if (id.equals("LIST") && size >= 4) {
                        byte[] list = new byte[(int) Math.min(size, in.length() - start)];
                        in.readFully(list);
                        for (int i = 4; ascii(list, 0, 4).equals("INFO") && i + 8 <= list.length; ) {
                            int length = (int) Math.min(le(list, i + 4, 4), list.length - i - 8);
                            tag(ascii(list, i, 4), new String(list, i + 8, length, StandardCharsets.UTF_8));
                            i += 8 + length + (length & 1);
                        }
                    }
                    in.seek(start + size + (size & 1));
                }
                if (byteRate > 0)
                    duration = dataLength * 1000 / byteRate;
            }
        }

        /**
         * ID3v2 text frames, then the first MPEG audio frame's bitrate (taken as constant).
         */
        void readMp3(File file) throws IOException {
            byte[] head = read(file, 0, 256 * 1024);
            int audioStart = 0;
            if (ascii(head, 0, 3).equals("ID3")) {
                int version = head[3];
                audioStart = 10 + (int) syncSafe(head, 6);
                for (int i = 10; version >= 3 && i + 10 <= Math.min(audioStart, head.length) && head[i] != 0; ) {
                    int size = (int) (version >= 4 ? syncSafe(head, i + 4) : be(head, i + 4));
                    if (size < 0)
                        break;
                    String id = ascii(head, i, 4);
                    if (id.startsWith("T") && size > 1 && i + 10 + size <= head.length)
                        tag(id, text(head, i + 10, size));
                    i += 10 + size;
                }
            }
            for (int i = audioStart; i + 4 <= head.length; i++) {
                if ((head[i] & 0xff) == 0xff && (head[i + 1] & 0xe6) == 0xe2) {
                    boolean mpeg1 = (head[i + 1] & 0x18) == 0x18;
                    int index = (head[i + 2] & 0xf0) >> 4;
                    int[] kbps = mpeg1 ? new int[]{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0}
                            : new int[]{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
                    if (kbps[index] > 0) {
                        duration = (file.length() - i) * 8 / kbps[index];
                        return;
                    }
                }
            }
        }

        /**
         * Vorbis or Opus: the header gives the sample rate, the comment packet the tags and the
         * last page's granule position the length in samples.
         */
        void readOgg(File file) throws IOException {
            byte[] head = read(file, 0, 64 * 1024);
            String text = new String(head, StandardCharsets.ISO_8859_1);
            long rate = text.contains("OpusHead") ? 48000 : 0;
            int vorbis = text.indexOf("\u0001vorbis");
            if (vorbis >= 0)
                rate = le(head, vorbis + 12, 4);
            int comments = Math.max(text.indexOf("\u0003vorbis"), text.indexOf("OpusTags"));
            if (comments >= 0) {
                int i = comments + (text.startsWith("OpusTags", comments) ? 8 : 7);
                i += 4 + (int) le(head, i, 4);
                long count = le(head, i, 4);
                i += 4;
                for (long n = 0; n < count && i + 4 <= head.length; n++) {
                    int length = (int) le(head, i, 4);
                    String comment = new String(head, i + 4, Math.min(length, head.length - i - 4),
                            StandardCharsets.UTF_8);
                    int equals = comment.indexOf('=');
                    if (equals > 0)
                        tag(comment.substring(0, equals), comment.substring(equals + 1));
                    i += 4 + length;
                }
            }
            long tailStart = Math.max(0, file.length() - 64 * 1024);
            byte[] tail = read(file, tailStart, 64 * 1024);
            int lastPage = new String(tail, StandardCharsets.ISO_8859_1).lastIndexOf("OggS");
            if (rate > 0 && lastPage >= 0 && lastPage + 14 <= tail.length)
                duration = le(tail, lastPage + 6, 8) * 1000 / rate;
        }

        private static String text(byte[] frame, int offset, int size) {
            Charset[] charsets = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE,
                    StandardCharsets.UTF_8};
            int encoding = frame[offset];
            return new String(frame, offset + 1, size - 1, charsets[encoding >= 0 && encoding < 4 ? encoding : 0]);
        }
    }

    private static byte[] read(File file, long offset, int max) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] bytes = new byte[(int) Math.max(0, Math.min(max, in.length() - offset))];
            in.seek(offset);
            in.readFully(bytes);
            return bytes;
        }
    }

    private static String ascii(byte[] bytes, int offset, int length) {
        return offset + length <= bytes.length ? new String(bytes, offset, length, StandardCharsets.US_ASCII) : "";
    }

    private static long le(byte[] bytes, int offset, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--)
            value = (value << 8) | (bytes[offset + i] & 0xff);
        return value;
    }

    private static long be(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xffL) << 24) | ((bytes[offset + 1] & 0xff) << 16) | ((bytes[offset + 2] & 0xff) << 8)
                | (bytes[offset + 3] & 0xff);
    }

    private static long syncSafe(byte[] bytes, int offset) {
        return ((bytes[offset] & 0x7f) << 21) | ((bytes[offset + 1] & 0x7f) << 14) | ((bytes[offset + 2] & 0x7f) << 7)
                | (bytes[offset + 3] & 0x7f);
    }
}
