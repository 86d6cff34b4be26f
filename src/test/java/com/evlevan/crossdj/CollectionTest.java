/*
 * Drives the collection screen under Robolectric against the real main screen, checking browsing,
 * search, analysis, playlists, the cloud and history pages, folders, mixes, MIDI commands and the
 * free-track limit. launch writes tagged WAV files through Host, starts the main screen and waits
 * until the collection provider holds one row per file. open presses a deck's collection button
 * and builds the collection screen from the intent the main screen started, and deliver hands that
 * screen's result back in Android's order. The fields main, coll, ca and started tie these steps
 * together, and tearDown reads coll to decide what is still open. Every other helper reads the
 * page the pager currently shows.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;

import cloudservice.CloudService;
import com.evlevan.crossdj.adapters.SongsAdapter;
import com.evlevan.crossdj.objects.FileDesc;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.widgets.CrossButton;
import com.lordelia.djvirtual.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The collection screen, opened from a deck of the main screen, its result handed back to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w640dp-h360dp-land")
public class CollectionTest {
    /** Click tracks: file, title, artist, album, genre, seconds, bpm. */
    private static final Object[] SONGS = {"1", "Beta", "Cid", "Xi", "Pop", 8, 120, "2", "Alpha", "Ann", "Zeta", "Rock", 10, 100,
            "3", "Gamma", "Bob", "Yota", "Pop", 6, 90};
    /**
     * Lives for the whole test; tearDown finishes it last, after any open collection screen.
     */
    private ActivityController<CrossDJActivity> main;
    /**
     * Non-null only between build and deliver, which nulls it once the screen is destroyed, so
     * tearDown can tell whether a collection screen is still open.
     */
    private ActivityController<CollectionActivity> coll;
    private CollectionActivity ca;
    /**
     * The intent the collection screen was built from; deliver passes it back to receiveResult as
     * the request being answered.
     */
    private Intent started;

    @After
    public void tearDown() {
        // A test that ends with the collection still open finishes it and resumes the main screen,
        // which build paused, before the main screen itself is finished.
        if (coll != null) {
            Host.finish(coll);
            main.resume();
        }
        Host.finish(main);
        // Runs after every test, though only the cloud test starts the service.
        CloudService.stop();
    }

    /**
     * The tracks come as a flat array of seven values per track, so the loop steps by 7: SONGS
     * holds 21 values and writes 1.wav, 2.wav and 3.wav. Values 5 and 6 become the length in
     * seconds and the BPM, and the text values go in as RIFF INFO tags: INAM title, IART artist,
     * IPRD album, IGNR genre.
     */
    private void launch(Object... tracks) throws Exception {
        Host.start();
        for (int i = 0; i < tracks.length; i += 7)
            Host.writeWav(new File(Host.musicDir(), tracks[i] + ".wav"), ((Number) tracks[i + 5]).doubleValue(),
                    ((Number) tracks[i + 6]).doubleValue(), 250, "INAM", (String) tracks[i + 1], "IART", (String) tracks[i + 2],
                    "IPRD", (String) tracks[i + 3], "IGNR", (String) tracks[i + 4]);
        main = Host.launchMain();
        // With no tracks, as in the empty-library test, this waits for a count of 0.
        Host.waitFor(() -> count(CrossMediaStore.Collection.CONTENT_URI, null) == tracks.length / 7);
    }

    /**
     * A null where counts every row; the cursor is closed before the count is returned.
     */
    private int count(Uri uri, String where, String... args) {
        Cursor c = main.get().getContentResolver().query(uri, null, where, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Deck 0 maps to playerarea1 and any other number maps to playerarea2.
     */
    private View deckView(int deck, int id) {
        return main.get().findViewById(deck == 0 ? R.id.playerarea1 : R.id.playerarea2).findViewById(id);
    }

    /** Touches the deck's collection button and opens the collection screen the main screen started. */
    private void open(int deck) {
        Host.press(deckView(deck, R.id.collectionBtn));
        // getNextStartedActivity takes the intent the button press started, so each open reads a
        // fresh one.
        build(shadowOf(main.get()).getNextStartedActivity());
    }

    /**
     * The main screen is paused before the collection screen is set up, as Android pauses it while
     * another screen comes to the front; setup takes the new screen through create, start and
     * resume.
     */
    private void build(Intent intent) {
        started = intent;
        main.pause();
        coll = Robolectric.buildActivity(CollectionActivity.class, intent).setup();
        ca = coll.get();
        Host.waitFor(() -> true);
    }

    /**
     * Hands the finished collection screen's result back to the main screen in Android's order (the collection
     * pauses, the main screen gets the result and resumes, then the collection goes), and checks the deck's load.
     */
    private void deliver(int deck, String title) {
        // A screen that has not finished has no result to hand back, so the assertion stops the
        // test here.
        assertTrue(ca.isFinishing());
        coll.pause();
        shadowOf(main.get()).receiveResult(started, shadowOf(ca).getResultCode(), shadowOf(ca).getResultIntent());
        main.resume();
        // A null title skips the load check, as after a cancel; otherwise the deck's state flag
        // must reach 2 before its title is compared.
        if (title != null) {
            Host.waitFor(() -> CrossDJApplication.deckStateFlags[deck] == 2);
            assertEquals(title, ((TextView) deckView(deck, R.id.songTitle)).getText().toString());
        }
        // The collection screen is stopped and destroyed only after the main screen has resumed;
        // clearing coll keeps tearDown from finishing it a second time.
        coll.stop().destroy();
        coll = null;
        Host.waitFor(() -> true);
    }

    /**
     * The header's first child holds one view per tab, so page is a zero-based index: tab(4)
     * clicks the fifth tab, which the first test finds titled Albums.
     */
    private void tab(int page) {
        ((ViewGroup) ((ViewGroup) ca.findViewById(R.id.pager_header)).getChildAt(0)).getChildAt(page).performClick();
        Host.waitFor(() -> true);
    }

    private void back() {
        ca.onBackPressed();
        Host.waitFor(() -> true);
    }

    /**
     * Pager pages off screen stay added but lose their user-visible hint. The last fragment that
     * has both wins, and the result is null when none qualifies.
     */
    private Fragment page() {
        Fragment f = null;
        for (Fragment g : ca.getSupportFragmentManager().getFragments())
            if (g.getUserVisibleHint() && g.isAdded()) f = g;
        return f;
    }

    /**
     * Searches only the visible page's view tree, so the same id on another page is never matched.
     */
    private <T extends View> T find(int id) {
        return page().getView().findViewById(id);
    }

    private ListView list() {
        return find(android.R.id.list);
    }

    /** The page's list once its loader has delivered. */
    private ListView loaded() {
        // The list container turns visible once the page's loader has delivered, so the list read
        // afterwards holds data.
        Host.waitFor(() -> find(R.id.listContainer).getVisibility() == View.VISIBLE);
        return list();
    }

    /**
     * Reads one column from every remaining row, then closes the cursor, which cannot be read
     * again afterwards.
     */
    private static List<String> column(Cursor c, int index) {
        List<String> values = new ArrayList<>();
        while (c.moveToNext())
            values.add(c.getString(index));
        c.close();
        return values;
    }

    /**
     * Header rows are not cursors and are skipped, so the values hold songs only. Reading right
     * after getItemAtPosition matters, because the adapter may hand back one cursor that it moves
     * to each position.
     */
    private static List<String> column(ListView lv, String name) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++)
            if (lv.getItemAtPosition(i) instanceof Cursor) {
                Cursor c = (Cursor) lv.getItemAtPosition(i);
                values.add(c.getString(c.getColumnIndexOrThrow(name)));
            }
        return values;
    }

    private static View row(ListView lv, int position) {
        // Children are indexed from the first visible row: position 3 with first visible position
        // 1 is child 2, and the wait requires more than 2 children.
        Host.waitFor(() -> lv.getChildCount() > position - lv.getFirstVisiblePosition());
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    /** A tap on the row, as AbsListView performs it. */
    private static void tap(ListView lv, int position) {
        // Passes the row's view and id the way AbsListView does, so listeners that read the view
        // or the id get real values.
        lv.performItemClick(row(lv, position), position, lv.getItemIdAtPosition(position));
        Host.waitFor(() -> true);
    }

    /** Long-presses the row and picks the context menu's items by their titles. */
    private static void contextMenu(ListView lv, int position, String... items) {
        row(lv, position).performLongClick();
        // a rebind while the menu shows leaves the adapter's cursor on another row
        lv.getItemAtPosition(lv.getCount() - 1);
        for (String item : items) {
            Host.waitFor(() -> true);
            // Each title is looked up in the newest dialog, so a second title is picked from the
            // submenu the first pick opened: "Add to playlist" then "Warm up". A title no item
            // carries runs i past the end and fails the test.
            AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
            int i = 0;
            while (!item.equals(((MenuItem) menu.getListView().getItemAtPosition(i)).getTitle().toString())) i++;
            shadowOf(menu).clickOnItem(i);
        }
        Host.waitFor(() -> true);
    }

    private static View popup(int id) {
        // Popups such as the sort choice live in their own windows, so every root view registered
        // with the window manager is searched; the first match wins and null means none is shown.
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        for (String name : wm.getViewRootNames())
            if (wm.getRootView(name).findViewById(id) != null) return wm.getRootView(name).findViewById(id);
        return null;
    }

    private static void midi(int control, int value) {
        // 0xB0 is the MIDI control-change status on channel 1, followed by the controller number
        // and its value.
        CrossDJApplication.cross.midiMessageReceived(3, new byte[]{(byte) 0xB0, (byte) control, (byte) value});
        Host.waitFor(() -> true);
    }

    /** True while the collection's analysis thread waits for the engine's result on a track. */
    private static boolean analysisWaitsForTheEngine() {
        // The analysis thread is found by its class being nested in AbstractSongsFragment, which
        // its name's "$" suffix shows, and it counts only while in the WAITING state.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getName().startsWith(AbstractSongsFragment.class.getName() + "$") && t.getState() == Thread.State.WAITING)
                return true;
        return false;
    }

    /** Colours the tab strip paints its rectangles with. */
    private List<Integer> stripColours() {
        // The header is drawn onto a Canvas with no bitmap whose drawRect records each paint
        // colour and draws nothing; other draw calls add no colour.
        List<Integer> colours = new ArrayList<>();
        ca.findViewById(R.id.pager_header).draw(new Canvas() {
            @Override
            public void drawRect(float l, float t, float r, float b, Paint paint) {
                colours.add(paint.getColor());
            }
        });
        return colours;
    }

    @Test
    public void opensFromEitherDeckInItsColourAtTheLastPage() throws Exception {
        launch(SONGS);
        open(0);
        // The tab strip takes deck 0's colour. Back then cancels, and the screen reopened from
        // deck 1 starts on the Albums page with deck 1's colour and none of deck 0's.
        assertTrue(stripColours().contains(CrossUtils.getPlayerColor(0)));
        tab(4);
        assertEquals("Albums", ca.getTitle().toString());
        back();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ca).getResultCode());
        deliver(0, null);
        open(1);
        assertTrue(page() instanceof AlbumsFragment);
        List<Integer> colours = stripColours();
        assertTrue(colours.contains(CrossUtils.getPlayerColor(1)));
        assertFalse(colours.contains(CrossUtils.getPlayerColor(0)));
    }

    @Test
    public void searchesAnalysesSortsAndLoadsSongs() throws Exception {
        List<Object> songs = new ArrayList<>(Arrays.asList(SONGS));
        // A fourth track, Zulu, lasts 1200 seconds. It is the track whose analysis gets cancelled,
        // and no text value carries an "a", so the "a" searches leave it out.
        songs.addAll(Arrays.asList("4", "Zulu", "Zed", "Void", "Pop", 1200, 130));
        launch(songs.toArray());
        open(0);
        tab(2);
        // search: a text some song holds lists it, another lists none
        SearchView search = find(R.id.songsSearch);
        search.setQuery("gam", false);
        // Only Gamma contains "gam" in any of its columns.
        assertEquals(Arrays.asList("Gamma"), column(loaded(), "title"));
        search.setQuery("nothing", false);
        Host.waitFor(() -> column(list(), "title").isEmpty());
        // the analysis of the listed tracks shows its progress and stores their BPM
        search.setQuery("a", false);
        loaded();
        // a deck's analysis runs meanwhile: each track waits for it, then shows its number
        CrossDJApplication.deckStateFlags[0] = 1;
        find(R.id.buttonAnalysis).performClick();
        Dialog analysis = ShadowDialog.getLatestDialog();
        Host.waitFor(() -> !analysis.isShowing());
        CrossDJApplication.deckStateFlags[0] = 0;
        assertEquals("Total Progress : \n3/3 tracks", ((TextView) analysis.findViewById(R.id.analysisTrackCount)).getText().toString());
        assertEquals(3, ((ProgressBar) analysis.findViewById(R.id.analysisGlobalProgressBar)).getProgress());
        // Sorted by title the stored BPMs round to Alpha 100, Beta 120, Gamma 90, and Zulu, not
        // yet analysed, is null.
        assertEquals(Arrays.asList("100", "120", "90", null), column(ca.getContentResolver().query(
                CrossMediaStore.Collection.CONTENT_URI, new String[]{"round(bpm)"}, null, null, "title"), 0));
        // cancelled while the engine analyses the listed track, the analysis stores no BPM
        search.setQuery("zulu", false);
        loaded();
        find(R.id.buttonAnalysis).performClick();
        Dialog cancelled = ShadowDialog.getLatestDialog();
        ProgressBar global = cancelled.findViewById(R.id.analysisGlobalProgressBar);
        // Polls for up to 10 seconds until the analysis thread waits on the engine, so the cancel
        // lands mid-analysis; on a timeout the cancel comes anyway.
        for (long end = System.currentTimeMillis() + 10000; !analysisWaitsForTheEngine() && System.currentTimeMillis() < end; )
            Thread.sleep(1);
        cancelled.findViewById(R.id.buttonCancelAnalysis).performClick();
        // The single listed track counts as 1 of progress, yet Zulu stays the only row with a null
        // BPM.
        Host.waitFor(() -> global.getProgress() == 1);
        assertFalse(cancelled.isShowing());
        assertEquals(1, count(CrossMediaStore.Collection.CONTENT_URI, "bpm IS NULL"));
        search.setQuery("a", false);
        // the analysis button keeps its padding through size changes
        View analyse = find(R.id.buttonAnalysis);
        int padding = analyse.getPaddingLeft();
        // Growing the button by 10 pixels and shrinking it back takes it through two size changes.
        analyse.layout(0, 0, analyse.getWidth(), analyse.getHeight() + 10);
        analyse.layout(0, 0, analyse.getWidth(), analyse.getHeight() - 10);
        assertEquals(padding, analyse.getPaddingLeft());
        // sorted by bpm, a track whose bpm is an empty string goes to the N/A section
        ContentValues noBpm = new ContentValues();
        // An empty string, not null, so Gamma's bpm is blank but present.
        noBpm.put("bpm", "");
        ca.getContentResolver().update(CrossMediaStore.Collection.CONTENT_URI, noBpm, "title = 'Gamma'", null);
        find(R.id.sortByColumnButton).performClick();
        Host.waitFor(() -> true);
        // The sort popup's window is placed at x = 0.
        assertEquals(0, ((WindowManager.LayoutParams) popup(R.id.sortChoice).getRootView().getLayoutParams()).x);
        // Row 3 of the sort choice sorts by BPM.
        tap((ListView) popup(R.id.sortChoice), 3);
        SongsAdapter byBpm = (SongsAdapter) ((HeaderViewListAdapter) loaded().getAdapter()).getWrappedAdapter();
        Host.waitFor(() -> byBpm.getSections() != null);
        // The section name keeps its leading space.
        assertTrue(Arrays.asList(byBpm.getSections()).contains(" N/A"));
        // sorted by play order, the order the tracks came into the collection, both ways
        List<String> added = column(ca.getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI,
                new String[]{"title"}, "title != 'Zulu'", null, "_id"), 0);
        find(R.id.sortByColumnButton).performClick();
        Host.waitFor(() -> true);
        // Row 5 of the sort choice sorts by play order.
        tap((ListView) popup(R.id.sortChoice), 5);
        assertEquals(added, column(loaded(), "title"));
        find(R.id.sortByOrderButton).performClick();
        // The order button flips the direction, so the expected list is reversed to match.
        Collections.reverse(added);
        assertEquals(added, column(loaded(), "title"));
        // a tap loads the song into the deck, and automix goes on from its row
        tap(list(), 1);
        assertEquals(0, AutomixController.getInstance().getAutomixPositionStart());
        deliver(0, added.get(0));
        // the deck's analysis leaves the collection's BPM alone
        assertEquals(1, count(CrossMediaStore.Collection.CONTENT_URI, "bpm IS NULL"));
    }

    @Test
    public void editsPlaylistsFromTheSongsContextMenu() throws Exception {
        launch(SONGS);
        open(0);
        tab(2);
        // Row 0 is the header, so row 2 is Beta and row 1 is Alpha: the playlist is created
        // holding Beta, then Alpha is added.
        contextMenu(loaded(), 2, "Add to playlist", "Create a new playlist");
        Dialog name = ShadowDialog.getLatestDialog();
        ((TextView) name.findViewById(R.id.playlistNameField)).setText("Warm up");
        name.findViewById(R.id.buttonOkCreatePlaylist).performClick();
        contextMenu(loaded(), 1, "Add to playlist", "Warm up");
        tab(1);
        tap(loaded(), 0);
        assertTrue(page() instanceof PlaylistSongsFragment);
        assertEquals(Arrays.asList("Alpha", "Beta"), column(loaded(), "title"));
        // Row 1 of the playlist is Alpha, leaving only Beta.
        contextMenu(list(), 1, "Remove from playlist");
        assertEquals(Arrays.asList("Beta"), column(loaded(), "title"));
        // Back from a playlist's songs returns to the playlists page instead of finishing the
        // screen.
        back();
        assertTrue(page() instanceof PlaylistsFragment);
        assertFalse(ca.isFinishing());
    }

    @Test
    public void browsesArtistsAlbumsAndGenresAndBack() throws Exception {
        launch(SONGS);
        // Cid also sings on Ann's album Zeta
        Host.writeWav(new File(Host.musicDir(), "4.wav"), 5, 110, 250, "INAM", "Delta", "IART", "Cid", "IPRD", "Zeta", "IGNR", "Rock");
        open(0);
        tab(3);
        assertEquals(Arrays.asList("Ann", "Bob", "Cid"), column(loaded(), "artist"));
        tap(list(), 0);
        assertEquals("Ann", ca.getTitle().toString());
        assertEquals(Arrays.asList("Zeta"), column(loaded(), "album"));
        tap(list(), 0);
        assertEquals("Zeta", ca.getTitle().toString());
        assertEquals(Arrays.asList("Alpha"), column(loaded(), "title"));
        back();
        assertEquals(Arrays.asList("Zeta"), column(loaded(), "album"));
        back();
        assertEquals(Arrays.asList("Ann", "Bob", "Cid"), column(loaded(), "artist"));
        tab(4);
        // Albums list without a header row, so row 0 here is Xi, whose only song is Beta.
        assertEquals(Arrays.asList("Xi", "Yota", "Zeta"), column(loaded(), "album"));
        tap(list(), 0);
        assertEquals(Arrays.asList("Beta"), column(loaded(), "title"));
        back();
        assertTrue(page() instanceof AlbumsFragment);
        tab(5);
        assertEquals(Arrays.asList("Pop", "Rock"), column(loaded(), "name"));
        tap(list(), 0);
        assertEquals("Pop", ca.getTitle().toString());
        // Pop holds Beta and Gamma; Delta is Rock.
        assertEquals(Arrays.asList("Beta", "Gamma"), column(loaded(), "title"));
        back();
        assertEquals(Arrays.asList("Pop", "Rock"), column(loaded(), "name"));
        // A second back from the genres page has no deeper level to leave and finishes the screen.
        back();
        assertTrue(ca.isFinishing());
    }

    @Test
    public void loadsCloudTracksAndReplaysThemFromHistory() throws Exception {
        launch(SONGS);
        File cloud = main.get().getExternalFilesDir("Cloud");
        // Cloud files have no tags; the artist Nova and the title Skyline are checked below
        // against the stored cloud row.
        Host.writeWav(new File(cloud, "Nova - Skyline.wav"), 7, 110, 250);
        Host.writeWav(new File(cloud, "Nova - Horizon.wav"), 9, 95, 250);
        int port;
        // Binding to port 0 picks a free port, which is closed again before the service starts on
        // it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        CloudService.start(cloud, port);
        PreferenceManager.getDefaultSharedPreferences(main.get()).edit().putString(RemoteMediaServices.SERVICE_URL_KEY,
                "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port).commit();
        // a song played in deck A
        open(0);
        tab(2);
        // Row 1 of the songs page is Alpha.
        tap(loaded(), 1);
        deliver(0, "Alpha");
        Host.press(deckView(0, R.id.playBtn));
        // the Cloud page's search lists the service's tracks; a tap loads one in deck B, which plays it
        open(1);
        tab(0);
        ((SearchView) find(R.id.soundcloudSearchView)).setQuery("sky", true);
        ListView found = find(R.id.soundcloudListResult);
        Host.waitFor(() -> found.getCount() > 0);
        // Only Skyline matches "sky"; Horizon does not.
        assertEquals(1, found.getCount());
        tap(found, 0);
        deliver(1, "Skyline");
        // the deck reads the served file: its duration and BPM
        assertEquals(7000, ((SeekBar) deckView(1, R.id.stripSearch)).getMax());
        assertEquals(110, Double.parseDouble(((CrossButton) deckView(1, R.id.syncBtn)).getTextToDisplay()), 0.5);
        assertEquals(1, count(CrossMediaStore.CollectionCloud.CONTENT_URI, "title = ? AND artist = ? AND duration = ?",
                "Skyline", "Nova", "7000"));
        Host.press(deckView(1, R.id.playBtn));
        // the history session holds both, and each reloads from it
        open(0);
        // Tab 7 is the history page; the session's row 1 is the cloud track, labelled SoundCloud,
        // and row 0 is Alpha.
        tab(7);
        tap(loaded(), 0);
        ListView tracks = loaded();
        assertEquals("SoundCloud", ((TextView) row(tracks, 1).findViewById(R.id.textFromWhere)).getText().toString());
        tap(tracks, 1);
        deliver(0, "Skyline");
        open(1);
        // Reopened from deck 1 the screen starts on the history page, so the first tap opens the
        // session and the second loads its row 0, Alpha.
        tap(loaded(), 0);
        tap(loaded(), 0);
        deliver(1, "Alpha");
    }

    @Test
    public void listsHistorySessionsOfAnyLength() throws Exception {
        launch(SONGS);
        // a recorded session with no track, then one with a track whose duration is an empty string
        ContentValues values = new ContentValues();
        // The first session carries record_id 4 and no tracks; the second, without record_id, gets
        // the Wave entry with an empty-string duration through the HistoryTracks URI built from
        // its id.
        values.put("creation_time", "1");
        values.put("record_id", 4);
        insert(CrossMediaStore.History.CONTENT_URI, values);
        values.remove("record_id");
        long radio = insert(CrossMediaStore.History.CONTENT_URI, values);
        ContentValues wave = new ContentValues();
        wave.put("title", "Wave");
        wave.put("track_id", 77);
        wave.put("duration", "");
        values.clear();
        values.put("ref_id", insert(CrossMediaStore.Collection.CONTENT_URI, wave));
        insert(CrossMediaStore.HistoryTracks.getContentUri(radio, CrossMediaStore.Collection.CONTENT_URI.toString()), values);
        open(0);
        tab(7);
        ListView sessions = loaded();
        // the recorded session's row, rebound to the other, no longer sits right of the record icon
        View recycled = sessions.getAdapter().getView(1, null, sessions);
        sessions.getAdapter().getView(0, recycled, sessions);
        assertEquals(0, ((RelativeLayout.LayoutParams) recycled.findViewById(R.id.firstTextView).getLayoutParams())
                .getRules()[RelativeLayout.RIGHT_OF]);
        // The recorded session has no tracks, so the action bar reads "0 tracks".
        tap(sessions, 1);
        loaded();
        assertEquals("0 tracks", ca.getActionBar().getSubtitle().toString());
        back();
        // Row 0 is the session holding Wave, whose empty duration gives the duration-0 refusal.
        tap(loaded(), 0);
        tap(loaded(), 0);
        assertEquals("Invalid track (the duration is 0)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private long insert(Uri uri, ContentValues values) {
        // The new row's id is parsed from the URI the insert returns.
        return ContentUris.parseId(main.get().getContentResolver().insert(uri, values));
    }

    /** The folder browser's row of this file name. */
    private int file(String name) {
        // Scans from row 0 until the file name matches; a name not listed runs past the end and
        // fails.
        int i = 0;
        while (!name.equals(((FileDesc) list().getItemAtPosition(i)).getFileName())) i++;
        return i;
    }

    private void tapFile(String name) {
        tap(list(), file(name));
    }

    @Test
    public void loadsFilesFromTheFolders() throws Exception {
        // as on a phone, the music folder is in the storage's root
        launch(SONGS);
        // The set file has no tags, so the deck later shows its file name, Intro.wav.
        Host.writeWav(new File(Environment.getExternalStorageDirectory(), "Sets/Intro.wav"), 5, 100, 250);
        new File(Host.musicDir(), "Old").mkdir();
        try (FileOutputStream out = new FileOutputStream(new File(Host.musicDir(), "cover.jpg"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // 2.wav gets a modification time two seconds ahead of the other files.
        new File(Host.musicDir(), "2.wav").setLastModified(System.currentTimeMillis() + 2000);
        open(0);
        tab(6);
        tapFile("Sets");
        tapFile("Intro.wav");
        deliver(0, "Intro.wav");
        open(1);
        // Reopened from deck 1, the browser is still in the Sets folder, and back then climbs to
        // the storage root, where Music sits.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Sets").getAbsolutePath(),
                ((TextView) find(R.id.pathView)).getText().toString());
        back();
        tapFile("Music");
        // a row bound to a folder before or after its track's cover came shows the cover when bound to the track again
        ListView files = list();
        int track = file("2.wav"), folder = file("Old");
        // On pass 0 the row is rebound to the folder only after its cover has loaded, on pass 1 at
        // once; in both passes a fresh view waits for the cover before the row is bound to the
        // track again.
        for (int late = 0; late < 2; late++) {
            View row = files.getAdapter().getView(track, null, files);
            if (late == 0)
                Host.waitFor(() -> !"".equals(row.findViewById(R.id.cover).getTag()));
            files.getAdapter().getView(folder, row, files);
            View other = files.getAdapter().getView(track, null, files);
            Host.waitFor(() -> !"".equals(other.findViewById(R.id.cover).getTag()));
            files.getAdapter().getView(track, row, files);
            assertTrue(((ImageView) row.findViewById(R.id.cover)).getDrawable() instanceof TransitionDrawable);
        }
        tapFile("1.wav");
        deliver(1, "Beta");
    }

    @Test
    public void previewsCoversAndLoadsMyMixes() throws Exception {
        // One 20-second track; the MyMixes row points at its file with a duration of 20000 ms.
        launch("Mix 1", "Friday mix", "DJ", "Mixes", "Mix", 20, 124);
        String path = new File(Host.musicDir(), "Mix 1.wav").getAbsolutePath();
        ContentValues mix = new ContentValues();
        mix.put("title", "Friday mix");
        mix.put("_data", path);
        mix.put("duration", 20000);
        main.get().getContentResolver().insert(CrossMediaStore.MyMixes.CONTENT_URI, mix);
        // The media player shadow reports 20000 ms for the file with a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(20000, 0));
        open(0);
        tab(8);
        ListView mixes = list();
        assertEquals("Friday mix", ((TextView) row(mixes, 0).findViewById(R.id.mixTitle)).getText().toString());
        assertEquals(View.GONE, find(R.id.infoRecord).getVisibility());
        // the play button previews the mix with the seek bar, a second press stops it
        SeekBar seek = find(R.id.myMixSeekBar);
        row(mixes, 0).findViewById(R.id.playMixButton).performClick();
        // Advancing the main looper by 1200 ms lets the preview play for over a second, so the
        // seek bar has passed 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(View.VISIBLE, find(R.id.myMixBottomLayout).getVisibility());
        assertEquals("Friday mix", ((TextView) find(R.id.selectedMix)).getText().toString());
        assertEquals(20000, seek.getMax());
        assertTrue(seek.getProgress() >= 1000);
        assertTrue(row(mixes, 0).findViewById(R.id.playMixButton).isSelected());
        row(mixes, 0).findViewById(R.id.playMixButton).performClick();
        Host.waitFor(() -> true);
        assertEquals(View.GONE, find(R.id.myMixBottomLayout).getVisibility());
        assertEquals(0, seek.getProgress());
        assertFalse(row(mixes, 0).findViewById(R.id.playMixButton).isSelected());
        // a preview played to its end leaves the player ready for the next one
        ShadowMediaPlayer player = shadowOf((MediaPlayer) ReflectionHelpers.getField(page(), "player"));
        // With ASSERT, any call the player is not in a state to take fails the test, which shows
        // whether the end of a preview leaves the player reusable.
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        row(mixes, 0).findViewById(R.id.playMixButton).performClick();
        // 21000 ms runs past the mix's 20000 ms end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(21000));
        assertFalse(row(mixes, 0).findViewById(R.id.playMixButton).isSelected());
        assertEquals(0, seek.getProgress());
        // a cropper that answers with no picture changes nothing
        row(mixes, 0).findViewById(R.id.mixCover).performClick();
        // Item 1 of the cover dialog starts the picture request; an OK result with no data gives
        // the toast.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(ca).receiveResult(shadowOf(ca).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        assertEquals("Cannot load picture ", ShadowToast.getTextOfLatestToast());
        // a tap on the cover takes a picked image
        row(mixes, 0).findViewById(R.id.mixCover).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        File cover = new File(main.get().getExternalFilesDir("Pictures"), "friday.png");
        try (FileOutputStream out = new FileOutputStream(cover)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picked file's path is stored as the mix's cover_art.
        shadowOf(ca).receiveResult(shadowOf(ca).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cover)));
        assertEquals(Arrays.asList(cover.getAbsolutePath()), column(ca.getContentResolver().query(
                CrossMediaStore.MyMixes.CONTENT_URI, new String[]{"cover_art"}, null, null, null), 0));
        // a mix the player cannot read previews nothing
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("unreadable"));
        row(mixes, 0).findViewById(R.id.playMixButton).performClick();
        assertEquals("Cannot play this mix", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, find(R.id.myMixBottomLayout).getVisibility());
        assertFalse(row(mixes, 0).findViewById(R.id.playMixButton).isSelected());
        // a tap loads the mix into the deck
        tap(mixes, 0);
        deliver(0, "Friday mix");
    }

    @Test
    public void followsTheEnginesMidiCollectionCommands() throws Exception {
        launch(SONGS);
        // browse on the main screen opens the collection
        midi(16, 1);
        build(shadowOf(main.get()).getNextStartedActivity());
        CrossViewPager pager = ca.findViewById(R.id.listFrame);
        // change_tab: 1..63 step right, 64..127 step left
        for (int value : new int[]{1, 1, 127, 3, 1, 1})
            midi(19, value);
        assertEquals(4, pager.getCurrentItem());
        // enter_back enters the album that browse selected, and leaves it
        loaded();
        midi(16, 1);
        // Browse selects the first album, Xi, so enter lists Beta.
        midi(18, 1);
        assertEquals(Arrays.asList("Beta"), column(loaded(), "title"));
        midi(18, 127);
        assertTrue(page() instanceof AlbumsFragment);
        // Two steps left take the pager from page 4 to page 2.
        midi(19, 126);
        midi(19, 126);
        assertEquals(2, pager.getCurrentItem());
        // browse moves the selection over the banner and the songs; load_in_deck loads the selected one in the deck it names
        ListView songs = loaded();
        // Three steps down and one up end on position 1, Alpha; load_in_deck's value 1 names deck
        // 1.
        for (int value : new int[]{1, 1, 1, 127})
            midi(16, value);
        assertEquals(1, songs.getSelectedItemPosition());
        midi(17, 1);
        deliver(1, "Alpha");
    }

    @Test
    public void locksNewTracksPastTheFreeNumber() throws Exception {
        launch(SONGS);
        // eight tracks were chosen in earlier sessions
        PreferenceManager.getDefaultSharedPreferences(main.get()).edit().putStringSet(CollectionActivity.LIMITED_TRACKS_KEY,
                new LinkedHashSet<>(Arrays.asList("901", "902", "903", "904", "905", "906", "907", "908"))).commit();
        String[] banners = {"You still have 2 songs to choose. Get in-app to mix with all your songs.",
                "You still have 1 song to choose. Get in-app to mix with all your songs."};
        for (int deck = 0; deck < 2; deck++) {
            open(deck);
            tab(2);
            assertEquals(banners[deck], ((TextView) find(R.id.limitedTracksTextView)).getText().toString());
            tap(loaded(), 1 + deck);
            deliver(deck, deck == 0 ? "Alpha" : "Beta");
        }
        open(0);
        ListView songs = loaded();
        assertEquals("You cannot choose new songs. Get in-app to mix with all songs.",
                ((TextView) find(R.id.limitedTracksTextView)).getText().toString());
        // Alpha, row 1, was chosen and stays unlocked; Gamma, row 3, was not and is shown locked
        // and disabled.
        assertEquals(View.GONE, songs.getAdapter().getView(1, null, songs).findViewById(R.id.lockedTrack).getVisibility());
        assertEquals(View.VISIBLE, songs.getAdapter().getView(3, null, songs).findViewById(R.id.lockedTrack).getVisibility());
        assertFalse(songs.getAdapter().isEnabled(3));
        // the buy button's purchase ends unpaid: the lock stays
        find(R.id.limitedTracksButton).performClick();
        Host.waitFor(() -> true);
        assertFalse(InAppBillingManager.isPackPurchased("unlimited_tracks"));
        // a new track is refused, a played one still loads
        for (int i = 0; i < 4; i++)
            midi(16, 1);
        midi(17, 0);
        assertEquals("You cannot load a new track.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(ca.isFinishing());
        tap(songs, 2);
        deliver(0, "Beta");
        // The eight earlier picks plus Alpha and Beta make 10; loading Beta again adds none.
        assertEquals(10, CollectionActivity.trackPlayed.size());
    }

    @Test
    public void refusesATrackOfDurationZero() throws Exception {
        // A track of 0 seconds at 0 BPM, refused when tapped.
        launch("1", "Silence", "Nobody", "Empty", "Pop", 0, 0);
        open(0);
        tab(2);
        tap(loaded(), 1);
        assertEquals("Invalid track (the duration is 0)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(ca.isFinishing());
        assertEquals("", ((TextView) deckView(0, R.id.songTitle)).getText().toString());
    }

    @Test
    public void showsTheEmptyTextForAnEmptyLibrary() throws Exception {
        // No tracks at all, so launch waits for a count of 0 and the songs page shows its empty
        // text.
        launch();
        open(0);
        tab(2);
        loaded();
        assertEquals("Use USB wire to copy music \n from your computer to your device.",
                ((TextView) find(android.R.id.empty)).getText().toString());
        assertEquals(View.VISIBLE, find(android.R.id.empty).getVisibility());
    }
}
