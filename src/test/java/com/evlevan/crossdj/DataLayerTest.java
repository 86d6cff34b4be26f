/*
 * Drives the data layer end to end under Robolectric: audio files written to the Music folder, the
 * collection rows the app syncs from them, the provider's insert and query URIs, history sessions,
 * and deck state saved per track. Tests launch the main screen through Host, wait for background
 * work with Host.waitFor, and read every table through the rows helper. Deck A is loaded by
 * answering the collection screen's intent. Engine callbacks reach a DeckEvents instance
 * registered by name and JNI-style signature, and tearDown unregisters it.
 */
package com.evlevan.crossdj;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.evlevan.crossdj.CrossInstanceAbstraction.CBTarget;
import com.evlevan.crossdj.CrossInstanceAbstraction.LocatorAction;
import com.evlevan.crossdj.CrossInstanceAbstraction.PlayerParameter;
import com.evlevan.crossdj.CrossMediaStore.Collection;
import com.evlevan.crossdj.CrossMediaStore.History;
import com.evlevan.crossdj.CrossMediaStore.HistoryTracks;
import com.evlevan.crossdj.CrossMediaStore.MyMixes;
import com.lordelia.djvirtual.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The data layer through the app: the collection synchronized from the media library, the provider,
 * the play history and what a deck stores about its track.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w640dp-h360dp-land")
public class DataLayerTest {
    /**
     * Null in the provider test, which never launches an activity; Host.finish accepts null.
     */
    private ActivityController<CrossDJActivity> controller;
    /**
     * Taken from whichever context the test started, so queries go through the app's registered
     * providers.
     */
    private ContentResolver resolver;
    /**
     * Final and shared by all tests in this instance, so tearDown can always unregister it, even
     * when it was never registered.
     */
    private final DeckEvents deckEvents = new DeckEvents();

    /** Listens to deck A in the engine as the app's views do (the deck loads on a background thread). */
    public static class DeckEvents {
        /**
         * Volatile because the engine calls back from the deck's loading thread while the test
         * thread reads it; -1 marks that no cue has been reported.
         */
        volatile double cuePos = -1;
        /**
         * Synchronized for the same cross-thread writes; its order is the order of the engine's
         * callbacks, which the restore test asserts.
         */
        final List<String> seen = Collections.synchronizedList(new ArrayList<>());

        public void cuePos(double ms) {
            cuePos = ms;
        }

        /**
         * Only the first two floats are read: the hot cue index and its position in ms, as the
         * test's "locator 1 at 3000" shows.
         */
        public void locator(float[] state, int size) {
            seen.add("locator " + (int) state[0] + " at " + (int) state[1]);
        }

        /**
         * Only loop[2], the length, is recorded; the size argument is ignored.
         */
        public void loop(float[] loop, int size) {
            seen.add("loop length " + (int) loop[2]);
        }
    }

    @After
    public void tearDown() {
        // The engine wrapper is static and outlives the test, so a listener left registered would
        // keep receiving events in later tests.
        CrossDJApplication.cross.unRegisterListener(CBTarget.PLAYER_A, deckEvents);
        Host.finish(controller);
    }

    /**
     * A null projection returns every column, including joined ones. The cursor is closed by
     * try-with-resources even when an assertion fails mid-loop.
     */
    private List<ContentValues> rows(Uri uri, String sortOrder) {
        List<ContentValues> rows = new ArrayList<>();
        try (Cursor c = resolver.query(uri, null, null, null, sortOrder)) {
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                // Copies the current row into a fresh ContentValues, so the list stays valid after
                // the cursor closes.
                DatabaseUtils.cursorRowToContentValues(c, row);
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Sorted by title so the assertions do not depend on insertion or sync order.
     */
    private List<String> collectionTitles() {
        List<String> titles = new ArrayList<>();
        for (ContentValues row : rows(Collection.CONTENT_URI, "title"))
            titles.add(row.getAsString("title") + " by " + row.getAsString("artist"));
        return titles;
    }

    /** Starts the main screen with these tracks in the Music folder, once the collection holds them. */
    private void launchWith(File... tracks) {
        // launchMain resets statics, mounts storage and resumes CrossDJActivity; the collection
        // sync starts from there.
        controller = Host.launchMain();
        resolver = controller.get().getContentResolver();
        // Waits for an exact count because the sync runs in the background. An extra or missing
        // file in the Music folder stalls this until the ten-second timeout.
        Host.waitFor(() -> rows(Collection.CONTENT_URI, null).size() == tracks.length);
    }

    private File wav(String name, double bpm, String title) throws Exception {
        // Twelve seconds of clicks with the first beat at 250 ms. The INAM and IART tags are where
        // the collection's title and artist come from, hence "by DJ Test" in every row.
        return Host.writeWav(new File(Host.musicDir(), name + ".wav"), 12, bpm, 250, "INAM", title, "IART", "DJ Test");
    }

    private View deckA(int id) {
        // Deck A's controls live under playerarea1; ids repeat in both decks, so the lookup is
        // scoped.
        return controller.get().findViewById(R.id.playerarea1).findViewById(id);
    }

    /** Picks the collection row with this title for deck A, as the collection browser answers the deck. */
    private ContentValues load(String title) {
        // The last matching row wins; with no match row stays null and the next line throws.
        ContentValues row = null;
        for (ContentValues r : rows(Collection.CONTENT_URI, null))
            if (r.getAsString("title").equals(title))
                row = r;
        // Sends the row's _id as reference_id, which the history later reports back as the played
        // track's _id. Host.load blocks until deck A's state flag reaches 2.
        Host.load(controller.get(), 0, Host.track(new File(row.getAsString("_data")), row.getAsString("track_id"), title,
                row.getAsString("artist"), row.getAsLong("duration")).putExtra("reference_id", row.getAsLong("_id")));
        return row;
    }

    @Test
    public void theCollectionFollowsTheMusicFolder() throws Exception {
        File one = wav("one", 120, "One");
        File two = wav("two", 120, "Two");
        launchWith(one, two);
        assertEquals(Arrays.asList("One by DJ Test", "Two by DJ Test"), collectionTitles());
        ContentValues first = rows(Collection.CONTENT_URI, "title").get(0);
        assertEquals(one.getAbsolutePath(), first.getAsString("_data"));
        // 12 seconds × 1000 = 12000 ms, taken from the WAV's length.
        assertEquals(12000, (long) first.getAsLong("duration"));
        ContentValues bpm = new ContentValues();
        bpm.put("bpm", 120);
        // Sets a BPM through the provider so the next step can check that it survives a resync.
        resolver.update(ContentUris.withAppendedId(Collection.CONTENT_URI, first.getAsLong("_id")), bpm, null, null);

        // The library changes while the app is in the background; the app catches up when it comes back.
        controller.pause().stop();
        assertTrue(two.delete());
        // Same path, new title: an edit of an existing file rather than a new track.
        Host.writeWav(one, 12, 120, 250, "INAM", "One (edit)", "IART", "DJ Test");
        // Notifies the media library URI the app watches, as the platform would after a scan.
        resolver.notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
        controller.restart().start().resume();
        Host.waitFor(() -> collectionTitles().equals(Arrays.asList("One (edit) by DJ Test")));
        ContentValues edited = rows(Collection.CONTENT_URI, null).get(0);
        // The same _id, with the BPM kept below, shows the sync updates the row in place rather
        // than deleting and reinserting it.
        assertEquals(first.getAsLong("_id"), edited.getAsLong("_id"));
        assertEquals(120, (int) edited.getAsInteger("bpm"));
    }

    @Test
    public void theProviderGivesNewRowsTheirIdAndASessionItsTracks() {
        // No activity here: only the app and its providers are needed, so the controller stays
        // null.
        resolver = Host.start().getContentResolver();
        ContentValues track = new ContentValues();
        track.put("title", "One");
        track.put("track_id", 7);
        Uri trackUri = resolver.insert(Collection.CONTENT_URI, track);
        long trackRow = ContentUris.parseId(trackUri);
        // Removing the trailing "/<id>" must give back the table URI, so returned URIs are the
        // table URI plus the new row id.
        assertEquals(Collection.CONTENT_URI, Uri.parse(trackUri.toString().replaceAll("/\\d+$", "")));
        assertEquals("One", rows(trackUri, null).get(0).getAsString("title"));
        ContentValues mix = new ContentValues();
        mix.put("title", "My mix");
        long mixRow = ContentUris.parseId(resolver.insert(MyMixes.CONTENT_URI, mix));

        // Two sessions, so the query below can be checked to keep tracks of one session apart from
        // the other.
        long[] sessions = new long[2];
        for (int i = 0; i < 2; i++) {
            ContentValues session = new ContentValues();
            session.put(History.Columns.CREATION_TIME, "1");
            sessions[i] = ContentUris.parseId(resolver.insert(History.CONTENT_URI, session));
        }
        // Each entry is {session, referenced row, table}: session 0 plays the mix and then the
        // track, and session 1 plays the track once.
        Object[][] played = {{sessions[0], mixRow, MyMixes.CONTENT_URI}, {sessions[1], trackRow, Collection.CONTENT_URI},
                {sessions[0], trackRow, Collection.CONTENT_URI}};
        for (Object[] p : played) {
            ContentValues values = new ContentValues();
            values.put(HistoryTracks.Columns.REF_ID, (Long) p[1]);
            // The table URI is part of the session tracks URI and becomes the ref_table of the
            // inserted row.
            Uri tracksUri = HistoryTracks.getContentUri((Long) p[0], p[2].toString());
            Uri uri = resolver.insert(tracksUri, values);
            // Inserts answer with the same pattern: the URI they were given plus the new id.
            assertEquals(tracksUri, Uri.parse(uri.toString().replaceAll("/\\d+$", "")));
        }

        // A session's tracks come in play order, joined with their rows; one table's alone on its own URI.
        List<ContentValues> tracks = rows(HistoryTracks.getContentUri(sessions[0]), null);
        assertEquals(2, tracks.size());
        // track_number counts plays within the session, 1 then 2, in insert order.
        assertEquals("1 My mix myMixes", tracks.get(0).getAsString("track_number") + " "
                + tracks.get(0).getAsString("title") + " " + tracks.get(0).getAsString("ref_table"));
        assertEquals("2 One collection", tracks.get(1).getAsString("track_number") + " "
                + tracks.get(1).getAsString("title") + " " + tracks.get(1).getAsString("ref_table"));
        // With the table URI added, only entries from that table are returned.
        List<ContentValues> fromCollection = rows(HistoryTracks.getContentUri(sessions[0], Collection.CONTENT_URI.toString()), null);
        assertEquals(1, fromCollection.size());
        // The _id returned is the joined collection row's id, not the history entry's id.
        assertEquals(trackRow, (long) fromCollection.get(0).getAsLong("_id"));
    }

    @Test
    public void playingATrackRecordsItsStartAndItsEndInTodaysSession() throws Exception {
        launchWith(wav("one", 120, "One"), wav("two", 100, "Two"));
        // Captured before play so start_time and the session name can be bounded from below.
        long before = System.currentTimeMillis();
        ContentValues one = load("One");
        // Pressing play is what records the track; loading alone did not create a session.
        Host.press(deckA(R.id.playBtn));
        List<ContentValues> sessions = rows(History.CONTENT_URI, null);
        assertEquals(1, sessions.size());
        // The session is named by the day's date in the long DateFormat of the default locale.
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(before), sessions.get(0).getAsString("name"));
        Uri sessionTracks = HistoryTracks.getContentUri(sessions.get(0).getAsLong("_id"));
        ContentValues played = rows(sessionTracks, null).get(0);
        assertEquals(one.getAsLong("_id"), played.getAsLong("_id"));
        assertTrue(played.getAsLong("start_time") >= before);
        // No end time while the track is still the one loaded.
        assertNull(played.get("end_time"));

        load("Two");
        // Loading another track onto the deck closes the open entry by setting end_time.
        Long end = rows(sessionTracks, null).get(0).getAsLong("end_time");
        assertTrue(end != null && end >= played.getAsLong("start_time"));
        // Still one entry: Two was loaded but never played, so it was not recorded.
        assertEquals(1, rows(sessionTracks, null).size());
    }

    @Test
    public void aTracksBpmCueHotCueAndLoopComeBackWhenItIsLoadedAgain() throws Exception {
        launchWith(wav("one", 120, "One"), wav("two", 100, "Two"));
        load("One");
        CrossInstanceAbstraction cross = CrossDJApplication.cross;
        // Seek to 2000 ms, then pressing cue sets the cue point there.
        cross.setPlayerParameter(0, PlayerParameter.SEEK_TO, 2000);
        Host.press(deckA(R.id.cueBtn));
        cross.setPlayerParameter(0, PlayerParameter.SEEK_TO, 3000);
        // Touching hot cue 1 down and up with no cue set stores one at the current 3000 ms.
        cross.locatorAction(0, 1, LocatorAction.TOUCHED_DOWN);
        cross.locatorAction(0, 1, LocatorAction.TOUCHED_UP);
        // Loop length 3; the listener below expects it to come back as "loop length 3".
        cross.setPlayerParameter(0, PlayerParameter.LOOP_LENGTH, 3);
        // Loading Two onto the deck is what stores One's cue, hot cue and loop state.
        load("Two");

        // Registered only now, so the events recorded are those from reloading One, not from
        // setting the state.
        cross.registerListener(CBTarget.PLAYER_A, "cue_pos", "", "cuePos", "(D)V", deckEvents);
        cross.registerListener(CBTarget.PLAYER_A, "locator_state", "", "locator", "([FI)V", deckEvents);
        cross.registerListener(CBTarget.PLAYER_A, "loop", "", "loop", "([FI)V", deckEvents);
        load("One");
        // The cue restored to 2000 ms, within 1 ms.
        assertEquals(2000, deckEvents.cuePos, 1);
        // Exact order: a first loop length report, then the stored length of 3, then the hot cue
        // at 3000 ms.
        assertEquals(Arrays.asList("loop length 7", "loop length 3", "locator 1 at 3000"), deckEvents.seen);
        // BPMs come from each file's click tempo (120 and 100), detected by analysis and saved in
        // the collection.
        for (ContentValues row : rows(Collection.CONTENT_URI, null))
            assertEquals(row.get("title").equals("One") ? 120 : 100, (int) row.getAsInteger("bpm"));
    }
}
