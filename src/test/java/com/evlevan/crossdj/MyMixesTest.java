/*
 * Tests mix recording from the more panel and the screens that list, load and describe recorded
 * mixes. Each test launches the main activity, follows the intents it starts by building the
 * target activities from those intents, and keeps every controller in a list that tearDown
 * finishes in reverse. A mix comes either from a live recording or from a WAV file in the
 * CrossDJRecords folder with a matching row inserted into the myMixes provider. Tests wait for the
 * expected row count before touching the list's rows.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 7: recording a mix from the more panel, the My Mixes screen and the mix details screen.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w640dp-h360dp-land")
public class MyMixesTest {
    /**
     * Holds every controller a test starts, in order. Finishing them in reverse closes later
     * screens before the main screen they were opened from.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private CrossDJActivity main;

    @After
    public void tearDown() {
        for (int i = controllers.size() - 1; i >= 0; i--)
            Host.finish(controllers.get(i));
    }

    private void launchMain() {
        ActivityController<CrossDJActivity> c = Host.launchMain();
        controllers.add(c);
        main = c.get();
    }

    /** A control of the more panel, opened as the user opens it. */
    private <T extends View> T more(int id) {
        View toggle = main.findViewById(R.id.toggleMoreButton);
        // Clicks the toggle only when the panel is closed, so repeated calls keep it open.
        if (!toggle.isSelected())
            toggle.performClick();
        return main.findViewById(R.id.moreContainer).findViewById(id);
    }

    /** Starts the activity that the main screen (or another screen) last asked for. */
    private <T extends Activity> T follow(Activity from, Class<T> type) {
        // Fails unless the last started intent targets the given class. The activity is then built
        // from that same intent, so it sees its extras, and is registered for tearDown.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(type, started).setup();
        controllers.add(c);
        return c.get();
    }

    private MyMixesActivity openMyMixes(int rows) {
        more(R.id.myMixesButton).performClick();
        MyMixesActivity mixes = follow(main, MyMixesActivity.class);
        // Waits until the list shows the expected number of rows.
        Host.waitFor(() -> ((ListView) mixes.findViewById(android.R.id.list)).getCount() == rows);
        return mixes;
    }

    private View row(MyMixesActivity mixes, int position) {
        return Host.row(mixes.findViewById(android.R.id.list), position);
    }

    /** A mix in the record folder and its row in the myMixes table, as a recording leaves them. */
    private void addMix(String title, double seconds, boolean keepFile) throws Exception {
        File file = new File(new File(Host.musicDir(), "CrossDJRecords"), title + ".wav");
        Host.writeWav(file, seconds, 0, 0);
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("_data", file.getAbsolutePath());
        // The duration is stored in milliseconds: 6 s becomes 6000, and 0 s becomes 0.
        values.put("duration", (long) (seconds * 1000));
        values.put("comments", "Warm-up set");
        main.getContentResolver().insert(CrossMediaStore.MyMixes.CONTENT_URI, values);
        // Deleting the file leaves a row whose _data path points at nothing.
        if (!keepFile)
            assertTrue(file.delete());
    }

    private void chooseDeck(MyMixesActivity mixes, int deck) {
        ListView list = mixes.findViewById(android.R.id.list);
        // Clicking row 0 brings up the deck choice. clickOnItem picks item index deck (0 for deck
        // A, 1 for B), and idling the main looper runs the work the choice posts.
        list.performItemClick(row(mixes, 0), 0, list.getItemIdAtPosition(0));
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(deck);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordsAMixAndListsItWithItsDuration() throws Exception {
        launchMain();
        // the take's name is taken already (this second's and the next's): it gets a file of its own
        File records = new File(Host.musicDir(), "CrossDJRecords");
        SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.US);
        long now = new Date().getTime();
        for (int s = 0; s < 2; s++)
            Host.writeWav(new File(records, "Mix " + stamp.format(new Date(now + 1000 * s)) + ".wav"), 3, 0, 0);
        View record = more(R.id.recordButton);
        record.performClick();
        assertTrue(record.isSelected());
        assertEquals(R.drawable.btn_switch_more_bg_record, moreButtonBackground());
        Thread.sleep(1100); // the engine stand-in records wall-clock time
        record.performClick();
        assertFalse(record.isSelected());
        assertEquals(R.drawable.btn_switch_more_bg, moreButtonBackground());
        // The two files made beforehand plus the new take.
        assertEquals(3, records.list().length);

        View row = row(openMyMixes(1), 0);
        assertTrue(((TextView) row.findViewById(R.id.mixTitle)).getText().toString().startsWith("Mix "));
        // After about 1.1 s of recording, the listed duration reads 0:01 or 0:02.
        assertTrue(((TextView) row.findViewById(R.id.mixDuration)).getText().toString().matches("0:0[12]"));
    }

    private int moreButtonBackground() {
        // The resource id the toggle's background drawable was created from, which tells the
        // record background from the plain one.
        return shadowOf(main.findViewById(R.id.toggleMoreButton).getBackground()).getCreatedFromResId();
    }

    @Test
    public void loadsAMixIntoDeckB() throws Exception {
        launchMain();
        addMix("Friday Mix", 6, true);
        MyMixesActivity mixes = openMyMixes(1);
        chooseDeck(mixes, 1);
        // Deck B reaches flag 2 while deck A stays at 0, and the My Mixes screen finishes once the
        // mix is loaded.
        Host.waitFor(() -> CrossDJApplication.deckStateFlags[1] == 2);
        View deckB = main.findViewById(R.id.playerarea2);
        assertEquals("Friday Mix", ((TextView) deckB.findViewById(R.id.songTitle)).getText().toString());
        assertEquals(0, CrossDJApplication.deckStateFlags[0]);
        assertTrue(mixes.isFinishing());
    }

    @Test
    public void opensAMixsDetails() throws Exception {
        launchMain();
        addMix("Sunday Mix", 2, true);
        MyMixesActivity mixes = openMyMixes(1);
        row(mixes, 0).findViewById(R.id.editMixButton).performClick();
        MixActivity details = follow(mixes, MixActivity.class);
        TextView name = details.findViewById(R.id.mixName);
        assertEquals("Sunday Mix", name.getText().toString());
        assertEquals("Warm-up set", ((TextView) details.findViewById(R.id.mixComments)).getText().toString());
        // The name field stays disabled until the edit action is clicked.
        assertFalse(name.isEnabled());
        details.findViewById(R.id.mixActionEdit).performClick();
        assertTrue(name.isEnabled());
    }

    @Test
    public void splitModeDisablesRecording() throws Exception {
        launchMain();
        View record = more(R.id.recordButton);
        record.performClick();
        assertTrue(record.isSelected());
        Thread.sleep(1100);
        // Committing audio_mix_mode 2 while recording is enough to end the take, with no idle
        // needed.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("audio_mix_mode", 2).commit();
        // Going to split mode ends the running record, which is kept as a mix.
        assertFalse(record.isSelected());
        assertFalse(CrossDJApplication.cross.getRecorder().isRecording());
        record.performClick();
        assertFalse(record.isSelected());
        assertEquals("The mix cannot be recorded now.", ShadowToast.getTextOfLatestToast());
        // The ended take is listed as the single row.
        openMyMixes(1);
    }

    @Test
    public void refusesAMixWithoutFileOrDuration() throws Exception {
        launchMain();
        addMix("Lost Mix", 3, false);
        MyMixesActivity mixes = openMyMixes(1);
        chooseDeck(mixes, 1);
        // The mix's file is gone, so deck B stays empty with no title and the My Mixes screen
        // stays open.
        assertEquals(0, CrossDJApplication.deckStateFlags[1]);
        assertEquals("", ((TextView) main.findViewById(R.id.playerarea2).findViewById(R.id.songTitle)).getText().toString());
        assertFalse(mixes.isFinishing());

        addMix("Empty Mix", 0, true); // newest first: row 0
        Host.waitFor(() -> ((ListView) mixes.findViewById(android.R.id.list)).getCount() == 2);
        // Row 0 is the newest mix, the empty one, and item 0 loads it into deck A.
        chooseDeck(mixes, 0);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid track (the duration is 0)", shadowOf(refused).getMessage().toString());
        assertEquals(0, CrossDJApplication.deckStateFlags[0]);
        assertFalse(mixes.isFinishing());
    }
}
