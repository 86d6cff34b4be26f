/*
 * Robolectric tests that drive deck A's sampler through the main activity's views, checking both
 * the on-screen pads and the preset JSON that the samples manager keeps per bank. Each test
 * launches the main screen through Host and opens the sampler with the deck's switch button. Most
 * tests then unlock it with own() and act through clicks, touches and dialogs. Sample loads go
 * through AsyncTask's serial executor, so settle() has to follow any step that queues loads before
 * pads are read. The controller field is shared with tearDown, and every pad or bank helper reads
 * the sampler field that open() last set.
 */
package com.evlevan.crossdj;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.evlevan.crossdj.CrossInstanceAbstraction.CBTarget;
import com.evlevan.crossdj.Host.Spy;
import com.evlevan.crossdj.audio.SamplesManager;
import com.evlevan.crossdj.utils.iabTools.IabHelper;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.PadButton;
import com.evlevan.crossdj.widgets.SamplerView;
import com.lordelia.djvirtual.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import static com.evlevan.crossdj.Host.idle;
import static com.evlevan.crossdj.Host.press;
import static com.evlevan.crossdj.Host.touch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Deck A's sampler on the main screen, with the built-in bank "Basics" (kick, snare, hihat, and a
 * looping bass on pads 0 to 3).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w640dp-h360dp-land")
public class SamplerTest {
    /**
     * Replaced when a test relaunches the main screen, so tearDown finishes the activity that is
     * current at the end.
     */
    private ActivityController<CrossDJActivity> controller;
    /**
     * Set by open(); pad(), bank(), own() and bankList() all read it, so they are valid only after
     * open().
     */
    private SamplerView sampler;

    @After
    public void tearDown() {
        Host.finish(controller);
    }

    /**
     * Looks the sampler up inside the given deck's own view tree, so deck A (playerarea1) and deck
     * B (playerarea2) each yield their own sampler; Host.idle(1000) lets the panel switch run
     * before the lookup.
     */
    private SamplerView open(int deckId) {
        View deck = controller.get().findViewById(deckId);
        deck.findViewById(R.id.btn_switch_sampler).performClick();
        idle(1000);
        return sampler = deck.findViewById(R.id.samplerView);
    }

    private void launchAndOpen() {
        controller = Host.launchMain();
        open(R.id.playerarea1);
    }

    /**
     * The store owns "sampler"; the Buy button finds it so.
     */
    private void own() {
        // Marking the item owned before the Buy click lets the purchase flow find it already owned
        // instead of starting a purchase; settle() then waits for the bank loads that unlocking
        // queues.
        IabHelper.ownedForTests.add("sampler");
        sampler.findViewById(R.id.buySamplerInAppBtn).performClick();
        settle();
    }

    /**
     * Waits for the sample loads queued so far.
     */
    private static void settle() {
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so this task runs only
        // after every load queued before it; the latch reaching zero proves those loads finished,
        // and Host.waitFor keeps checking until then.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        Host.waitFor(() -> done.getCount() == 0);
    }

    private PadButton pad(int i) {
        // Pads are the grid's children in index order, so pad(0) is the first preset entry and
        // pad(4) the first pad that Basics leaves empty.
        return (PadButton) ((ViewGroup) sampler.findViewById(R.id.samplerGridPad)).getChildAt(i);
    }

    private static void tapAt(View v, float fx, float fy) {
        // fx and fy are fractions of the view; scaling by size minus one keeps 1 on the last
        // pixel, e.g. width 100 with fx 1 gives x 99 and fx 0.5 gives 49.5. In edit mode the
        // corners and the middle pick different actions, as editsPads shows.
        touch(v, MotionEvent.ACTION_DOWN, fx * (v.getWidth() - 1), fy * (v.getHeight() - 1));
        touch(v, MotionEvent.ACTION_UP, fx * (v.getWidth() - 1), fy * (v.getHeight() - 1));
    }

    private String bank() {
        // The current bank name is whatever the combo button displays.
        return ((CrossButton) sampler.findViewById(R.id.samplerComboBox)).getTextToDisplay();
    }

    private static SamplesManager manager() {
        // The application's engine is cast to the native interface to reach its SamplesManager,
        // which lets the tests read and write presets directly.
        return ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager();
    }

    private static JSONArray samples(String bank) throws Exception {
        // Each entry is a [file name, looping] pair for the pad at that index, or null for an
        // empty pad, as the assertions below read it.
        return manager().readPresetFile(bank).getJSONArray("samples");
    }

    private ListView bankList() {
        // Clicking the combo shows the bank list; below its header rows come the bank names, the
        // built-in bank first.
        sampler.findViewById(R.id.samplerComboBox).performClick();
        return sampler.findViewById(R.id.sampleBankList);
    }

    /**
     * Types the name in the open name dialog and presses OK.
     */
    private static void answerName(String name) {
        // Relies on the name dialog being the newest AlertDialog; its field and OK button reuse
        // the playlist name dialog's ids.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.playlistNameField)).setText(name);
        dialog.findViewById(R.id.buttonOkCreatePlaylist).performClick();
    }

    private void createBank(String name) {
        ((HeaderViewListAdapter) bankList().getAdapter()).getView(0, null, null).performClick();
        answerName(name);
    }

    @Test
    public void lockedSamplerShowsItsBankAndOffersTheUnpaidPurchase() {
        launchAndOpen();
        View locked = sampler.findViewById(R.id.samplerNotPurchasedLayout);
        assertEquals(View.VISIBLE, locked.getVisibility());
        assertEquals("Basics", bank());
        assertEquals("kick", pad(0).getText().toString());
        assertEquals("bass", pad(3).getText().toString());
        // Without the item in the owned set the purchase never completes, so the lock stays and a
        // pad press plays nothing.
        sampler.findViewById(R.id.buySamplerInAppBtn).performClick();
        settle();
        assertEquals(View.VISIBLE, locked.getVisibility());
        press(pad(0));
        assertFalse(pad(0).isPlaying());
    }

    @Test
    public void boughtSamplerTriggersPadsAndStopsALoopingOne() {
        launchAndOpen();
        own();
        assertEquals(View.GONE, sampler.findViewById(R.id.samplerNotPurchasedLayout).getVisibility());
        press(pad(0));
        assertTrue(pad(0).isPlaying());
        // Pad 3 holds the looping sample; a second press stops it while the one-shot kick on pad 0
        // keeps playing.
        press(pad(3));
        assertTrue(pad(3).isPlaying() && pad(3).isLooping());
        press(pad(3));
        assertFalse(pad(3).isPlaying());
        assertTrue(pad(0).isPlaying());
    }

    @Test
    public void chosenBankIsRememberedPerDeck() {
        launchAndOpen();
        own();
        // Created through the manager so only the choosing happens in the UI.
        manager().createBank("Mine");
        ListView list = bankList();
        assertEquals(View.VISIBLE, list.getVisibility());
        // After the header rows, index 0 is Basics and the new bank follows it, e.g. one header
        // row puts Mine at position 2.
        int mine = list.getHeaderViewsCount() + 1;
        assertEquals("Mine", list.getItemAtPosition(mine));
        list.performItemClick(null, mine, mine);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("Mine", bank());
        assertTrue(pad(0).isEmpty());

        // Relaunching shows the choice was stored per deck: deck A restores Mine while deck B,
        // never changed, keeps Basics.
        Host.finish(controller);
        controller = Host.launchMain();
        open(R.id.playerarea1);
        assertEquals("Mine", bank());
        open(R.id.playerarea2);
        assertEquals("Basics", bank());
    }

    @Test
    public void createsABank() throws Exception {
        launchAndOpen();
        own();
        createBank("Mine");
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ListView list = sampler.findViewById(R.id.sampleBankList);
        // A bank added through the dialog is appended after the existing ones and starts with no
        // samples.
        assertEquals("Mine", list.getItemAtPosition(list.getCount() - 1));
        assertEquals(0, samples("Mine").length());
        // A rename the folder refuses reports failure; a bank named "dummy" stays listed.
        assertFalse(manager().renameBank("Mine", "Rock/Pop"));
        manager().createBank("dummy");
        // The new bank appears in the manager's list as a name paired with false.
        assertTrue(manager().getBankList().contains(new Pair<>("dummy", false)));
    }

    @Test
    public void refusesABankOrAPadNameThatExists() throws Exception {
        launchAndOpen();
        own();
        // A name that already exists is refused with a message, and the list keeps only its single
        // bank.
        createBank("Basics");
        assertEquals("This Bank already exists.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(1, manager().getBankList().size());

        // In edit mode a tap in a pad's middle opens the rename dialog; answering with another
        // pad's name shows an error while the rename dialog stays open, and neither the label nor
        // the stored file name changes.
        sampler.findViewById(R.id.editSampleBtn).performClick();
        tapAt(pad(0), 0.5f, 0.5f);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        answerName("snare");
        assertEquals("A pad has already this name.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(rename.isShowing());
        assertEquals("kick", pad(0).getText().toString());
        assertEquals("kick.wav", samples("Basics").getJSONArray(0).getString(0));
    }

    @Test
    public void loadsABankWithASampleWithoutExtensionAndOneColourPerPad() throws Exception {
        launchAndOpen();
        manager().createBank("Mine");
        // samplesDir is private, so it is read by reflection; each bank is a folder under it, and
        // the empty file "clap" has no extension.
        File dir = new File((File) ReflectionHelpers.getField(manager(), "samplesDir"), "Mine");
        new File(dir, "clap").createNewFile();
        JSONObject preset = manager().readPresetFile("Mine");
        // Pad 0 is pointed at that file, non-looping, with one colour entry for the single pad.
        manager().writePresetFile("Mine", preset.put("samples", new JSONArray("[[\"clap\", false]]"))
                .put("colors", new JSONArray("[[-16777216]]")));
        ListView list = bankList();
        int mine = list.getHeaderViewsCount() + 1;
        list.performItemClick(null, mine, mine);
        // With no extension to strip, the label is the bare file name.
        assertEquals("clap", pad(0).getText().toString());
    }

    @Test
    public void aReattachedSamplerKeepsOneAddRowAndItsBankSymbol() {
        launchAndOpen();
        View combo = sampler.findViewById(R.id.samplerComboBox);
        int padding = combo.getPaddingRight();
        ViewGroup parent = (ViewGroup) sampler.getParent();
        // Detaching and reattaching runs the sampler's attach path again; it must not add a second
        // header row or change the combo's right padding, which leaves room for its bank symbol.
        parent.removeView(sampler);
        parent.addView(sampler);
        idle(100);
        assertEquals(1, ((ListView) sampler.findViewById(R.id.sampleBankList)).getHeaderViewsCount());
        assertEquals(padding, combo.getPaddingRight());
    }

    @Test
    public void noRecordingWithoutAMicrophone() {
        launchAndOpen();
        // With no microphone feature set on the package manager, the record button is hidden.
        assertEquals(View.GONE, sampler.findViewById(R.id.recordSampleBtn).getVisibility());
    }

    @Test
    public void recordsAnEmptyPadFromTheMicrophone() throws Exception {
        // The activity is built by hand because the microphone feature must be set before the
        // activity is set up.
        Application app = Host.start();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        controller = Robolectric.buildActivity(CrossDJActivity.class).setup();
        open(R.id.playerarea1);
        own();
        View record = sampler.findViewById(R.id.recordSampleBtn);
        assertEquals(View.VISIBLE, record.getVisibility());
        record.performClick();
        // With recording on, pressing empty pad 4 records into it; the sample is named after the
        // pad index and saved as an .mp4 entry at index 4 of Basics.
        press(pad(4));
        assertEquals("Voice_4", pad(4).getText().toString());
        assertFalse(pad(4).isEmpty());
        assertEquals("Voice_4.mp4", samples("Basics").getJSONArray(4).getString(0));
    }

    @Test
    public void editsPads() throws Exception {
        launchAndOpen();
        own();
        sampler.findViewById(R.id.editSampleBtn).performClick();

        // Colour, bottom right: the locked bank is edited in a copy.
        tapAt(pad(2), 1, 1);
        // Choosing green edits a copy named "Basics 1" and makes it the current bank, leaving
        // Basics unchanged.
        ShadowDialog.getLatestDialog().findViewById(R.id.colorChooserGreen).performClick();
        assertEquals("Basics 1", bank());
        int green = sampler.getResources().getIntArray(R.array.greenColors)[0];
        // The pad background's startColor, read reflectively, and the first element of the pad's
        // "colors" entry both equal the first value of greenColors.
        assertEquals(green, (int) ReflectionHelpers.getField(pad(2).getBackground(), "startColor"));
        assertEquals(green, manager().readPresetFile("Basics 1").getJSONArray("colors").getJSONArray(2).getInt(0));

        // Copy, dragged from the top left onto an empty pad.
        tapAt(pad(0), 0, 0);
        // Tapping the top-left corner starts a drag; its last clip data is dropped on pad 4, which
        // gets the copy named with a " 1" suffix and the same extension.
        DragEvent drop = DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setClipData(ShadowWindowManagerGlobal.getLastDragClipData()).build();
        pad(4).dispatchDragEvent(drop);
        assertEquals("kick 1", pad(4).getText().toString());
        assertEquals("kick 1.wav", samples("Basics 1").getJSONArray(4).getString(0));

        // Loop, bottom left.
        tapAt(pad(0), 0, 1);
        // Looping is toggled on screen and saved as the entry's second element.
        assertTrue(pad(0).isLooping());
        assertTrue(samples("Basics 1").getJSONArray(0).getBoolean(1));

        // Delete, top right.
        tapAt(pad(1), 1, 0);
        // Deleting empties the pad and stores null at its index.
        assertTrue(pad(1).isEmpty());
        assertTrue(samples("Basics 1").isNull(1));

        // Rename, middle row.
        tapAt(pad(0), 0.5f, 0.5f);
        // Renaming also renames the stored file, keeping .wav; Basics stays first in the list with
        // its original kick.
        answerName("boom");
        assertEquals("boom", pad(0).getText().toString());
        assertEquals("boom.wav", samples("Basics 1").getJSONArray(0).getString(0));
        assertEquals("Basics", manager().getBankList().get(0).first);
        assertEquals("kick.wav", samples("Basics").getJSONArray(0).getString(0));
    }

    @Test
    public void volumeSliderSetsTheSamplerGain() {
        launchAndOpen();
        own();
        // The spy catches mixer calls to samplerA_gain taking one double and returning void,
        // keeping the last value passed.
        Spy gain = Spy.on(CBTarget.MIXER, "samplerA_gain", "(D)V");
        View slider = sampler.findViewById(R.id.samplerVolumeSlider);
        // The slider runs bottom to top: a tap at the bottom gives gain 0 and one at mid-height
        // about 0.5.
        tapAt(slider, 0.5f, 1);
        assertEquals(0, gain.value, 0.01);
        tapAt(slider, 0.5f, 0.5f);
        assertEquals(0.5, gain.value, 0.1);
    }
}
