/*
 * Robolectric tests of the settings screen as a child of the main activity, covering the choices
 * the main screen applies when settings returns and the USB MIDI controller it connects. The main
 * activity starts settings for a result; assertSettingsRequested captures that request and builds
 * the settings activity from it, choose() clicks values in preference rows, and returnToMain
 * delivers the result back and idles the main looper so the main screen acts on it. The fields
 * main, settings and request carry this state between helpers. engine holds the real engine while
 * recordEngineCalls puts a logging proxy in its place, and tearDown puts it back. The USB tests
 * register a device with the shadow UsbManager and answer the app's permission request the way the
 * system would.
 */
package com.evlevan.crossdj;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.os.Process;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evlevan.crossdj.CrossInstanceAbstraction.PlayerParameter;
import com.evlevan.crossdj.widgets.CrossSlider;
import com.lordelia.djvirtual.R;
import com.noisepages.nettoyeur.usb.UsbDeviceWithInfo;
import com.noisepages.nettoyeur.usb.midi.UsbMidiDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 9: the settings screen, the choices the main screen applies, and the USB MIDI controller.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w640dp-h360dp-land")
public class SettingsTest {
    private ActivityController<CrossDJActivity> main;
    private ActivityController<SettingsActivity> settings;
    /**
     * Captured by assertSettingsRequested; returnToMain needs its intent to route the result back
     * to the same request.
     */
    private ShadowActivity.IntentForResult request;
    /**
     * Non-null only after recordEngineCalls swapped in the proxy.
     */
    private CrossInstanceAbstraction engine;

    @After
    public void tearDown() {
        // Restores the real engine before the activities finish.
        if (engine != null) CrossDJApplication.cross = engine;
        Host.finish(settings);
        Host.finish(main);
    }

    @Test
    public void opensFromTheMenuAndTheMorePanelAndShowsTheTutorialOnReturn() {
        // Both the menu item and the More panel's button must request settings; on return the
        // tutorial view is shown.
        CrossDJActivity a = launch();
        shadowOf(a).clickMenuItem(R.id.menu_settings);
        assertSettingsRequested(a);
        a.findViewById(R.id.toggleMoreButton).performClick();
        a.findViewById(R.id.settingsButton).performClick();
        SettingsActivity s = assertSettingsRequested(a);
        s.onBackPressed();
        returnToMain(s);
        assertEquals(View.VISIBLE, CrossDJActivity.tutoView.getVisibility());
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h600dp-land")
    public void mainScreenAppliesTheChoicesOnReturn() throws Exception {
        CrossDJActivity a = launch();
        loadDeckA(a);
        // The 20000 ms track minus this 1250 ms seek leaves 18750 ms, more than the 10000 warning
        // time chosen below.
        CrossDJApplication.cross.setPlayerParameter(0, PlayerParameter.SEEK_TO, 1250);
        CrossDJApplication.cross.setPlayerParameter(0, PlayerParameter.PITCH_VALUE, 0.516);
        View playerA = a.findViewById(R.id.playerarea1);
        CrossSlider pitch = playerA.findViewById(R.id.pitchSlider);
        // With the default range the pitch sits at 600, 100 steps above the 500 centre that the
        // later 700 check implies.
        assertEquals(600, pitch.getProgress(), 1);
        int blinking = BlinkingCentral.blinkingCentral.clientList.size();
        // Installed before settings opens, so the calls made on return are recorded.
        List<String> calls = recordEngineCalls();

        SettingsActivity s = openSettings(a);
        choose(s, "pitch_slider_range", 8);
        choose(s, "eq_preset", 1);
        choose(s, "sync_mode", 8);
        choose(s, "warning_time", 10000);
        s.onBackPressed();
        returnToMain(s);

        // Same pitch, half the range: twice as far from the centre.
        assertEquals(700, pitch.getProgress(), 1);
        // The proxy logs the method name plus Arrays.toString of its arguments, so the preset
        // arrives as the double 1.0.
        assertTrue(calls.toString(), calls.contains("setMixerParameter[EQ_PRESET, 1.0]"));
        assertTrue(calls.toString(), calls.contains("setSyncMode[8]"));
        // 18.75 s left: the end warning of deck A stops blinking.
        assertEquals(blinking - 1, BlinkingCentral.blinkingCentral.clientList.size());
    }

    @Test
    public void connectingWithNoControllerSaysNoneWasDetected() {
        CrossDJActivity a = launch();
        connectController(a);
        // Polls until a dialog is showing with a message.
        Host.waitFor(() -> dialogMessage() != null);
        assertEquals("No device detected.", dialogMessage());
    }

    @Test
    public void aControllerOpensOnceAllowedAndTalksWithTheEngine() throws Exception {
        CrossDJActivity a = launch();
        loadDeckA(a);
        // The device must be registered before connecting so the search finds it.
        UsbDevice device = addController(a);
        connectController(a);
        // The app has asked for USB permission and shows no dialog while waiting for the answer.
        Host.waitFor(() -> permissionRequest(a) != null);
        assertNull(dialogMessage());

        grantPermission(a, device);
        // Only after permission is granted does the connection open and report success with the
        // device's names.
        assertEquals("Connection to EvleVan U-MIX CONTROL succeed !", dialogMessage());
        View play = a.findViewById(R.id.playerarea1).findViewById(R.id.playBtn);
        assertFalse(play.isSelected());

        // Note 11 on channel 1: play/pause of deck A.
        assertTrue(UsbMidiDevice.sendFromDevice(device, new byte[]{(byte) 0x90, 11, 127}));
        // Idling delivers the MIDI message on the main thread, which toggles deck A's play button.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(play.isSelected());
    }

    @Test
    public void aChoiceNotBoughtOffersThePurchaseAndStaysUnchanged() {
        CrossDJActivity a = launch();
        SettingsActivity s = openSettings(a);
        // An unbought choice shows only its purchase button; after clicking it the row still holds
        // that one button, the stored value stays 0 and the crossfader stays visible.
        ViewGroup choices = row(s, "audio_mix_mode").findViewById(R.id.choiceWidgetLayout);
        assertEquals(1, choices.getChildCount());
        choices.findViewWithTag("AudioInApp").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        choices = row(s, "audio_mix_mode").findViewById(R.id.choiceWidgetLayout);
        assertEquals(1, choices.getChildCount());
        assertNotNull(choices.findViewWithTag("AudioInApp"));
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(s).getInt("audio_mix_mode", 0));
        assertEquals(View.VISIBLE, a.findViewById(R.id.crossFaderLayout).getVisibility());
    }

    @Test
    public void ourAppsOpensTheStoreLink() {
        SettingsActivity s = openSettings(launch());
        // The button starts a market search view intent for the publisher.
        row(s, "fb_like").findViewWithTag("FBLikeBtn").performClick();
        Intent store = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://search?q=pub:Example+Studio", store.getDataString());
    }

    @Test
    public void aSettingTheEngineReadsAtStartRestartsTheApp() {
        CrossDJActivity a = launch();
        SettingsActivity s = openSettings(a);
        // The main screen restarts the app for this setting: the process is killed and the main
        // activity relaunched with CLEAR_TASK, and no tutorial is shown.
        choose(s, "open_sl_mode", 1);
        s.onBackPressed();
        returnToMain(s);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Intent relaunch = shadowOf(a).getNextStartedActivity();
        assertEquals(CrossDJActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNotEquals(View.VISIBLE, CrossDJActivity.tutoView.getVisibility());
    }

    private CrossDJActivity launch() {
        main = Host.launchMain();
        return main.get();
    }

    private SettingsActivity openSettings(CrossDJActivity a) {
        shadowOf(a).clickMenuItem(R.id.menu_settings);
        return assertSettingsRequested(a);
    }

    /** The main screen asked for the settings screen's result; starts it as Android would. */
    private SettingsActivity assertSettingsRequested(CrossDJActivity a) {
        // Checks the request targets SettingsActivity with the advanced-settings request code.
        request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(CrossDJActivity.ADVANCED_SETTINGS_REQUEST_CODE, request.requestCode);
        // Any earlier settings controller is finished first, since one test can open settings
        // twice.
        Host.finish(settings);
        // Built from the captured intent, as Android would start it.
        settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup();
        return settings.get();
    }

    private void returnToMain(SettingsActivity s) {
        // Settings must have finished itself; its result code and data are handed to the main
        // activity with the original request intent.
        assertTrue(s.isFinishing());
        shadowOf(main.get()).receiveResult(request.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The settings row of a preference, scrolled into view. */
    private static View row(SettingsActivity s, String key) {
        // Finds the preference's position in the adapter, scrolls half a list height toward it
        // until visible, idling after each scroll so the list lays out, then maps the position to
        // a child, since only visible rows have child views; a key not found fails with its name.
        ListView list = s.getListView();
        Preference p = s.findPreference(key);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getAdapter().getItem(i) == p) {
                while (i > list.getLastVisiblePosition() || i < list.getFirstVisiblePosition()) {
                    list.scrollListBy(i < list.getFirstVisiblePosition() ? -list.getHeight() / 2 : list.getHeight() / 2);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError(key);
    }

    private static void choose(SettingsActivity s, String key, int value) {
        // Choice buttons are tagged with their int value; a -2 default makes a missing stored
        // value fail the check.
        View choice = row(s, key).findViewById(R.id.choiceWidgetLayout).findViewWithTag(value);
        choice.performClick();
        assertTrue(key, choice.isSelected());
        assertEquals(value, PreferenceManager.getDefaultSharedPreferences(s).getInt(key, -2));
    }

    /** Deck A loads a 20 s click track at 120 BPM through its collection button. */
    private static void loadDeckA(CrossDJActivity a) throws Exception {
        File wav = Host.writeWav(new File(Host.musicDir(), "Settings - Beat.wav"), 20, 120, 250, "INAM", "Beat");
        // Host.track describes the same file with a 20000 ms duration.
        Host.load(a, 0, Host.track(wav, "1", "Beat", "", 20000));
    }

    /** Puts a recorder between the app and the engine: the calls whose effect stays in the engine. */
    private List<String> recordEngineCalls() {
        engine = CrossDJApplication.cross;
        List<String> calls = new ArrayList<>();
        // Every interface call is logged, then forwarded to the saved engine, and its result is
        // returned unchanged.
        CrossDJApplication.cross = (CrossInstanceAbstraction) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CrossInstanceAbstraction.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + Arrays.toString(args));
                    return method.invoke(engine, args);
                });
        return calls;
    }

    /** Settings' "Connect U-Mix" button; the main screen then asks for a device. */
    private void connectController(CrossDJActivity a) {
        SettingsActivity s = openSettings(a);
        // Clicking Connect and returning makes the main screen look for a device.
        row(s, "midi_control").findViewWithTag("MidiCtrlBtn").performClick();
        returnToMain(s);
    }

    /** A U-Mix Control (vendor 8204, product 13) with one MIDI streaming interface, one port each way. */
    private static UsbDevice addController(Context context) {
        // Interface class 1 with subclass 3 is USB audio MIDI streaming; endpoint 0x81 has the IN
        // direction bit and 0x01 is OUT, both bulk (type 2) with 64-byte packets.
        UsbInterface midi = new UsbInterface(0, 0, "MIDI", 1, 3, 0);
        midi.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "MIDI", 0, 50);
        configuration.setInterfaces(new Parcelable[]{midi});
        // Vendor 8204 and product 13 identify the controller; the serial reader stub answers "1".
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 8204, 13, 0, 0, 0, "EvleVan", "U-MIX",
                "1.0", new UsbConfiguration[]{configuration}, "1", false, false, true, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        // Registered without permission, so the app must request it.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
        return device;
    }

    /** The pending answer the app handed to UsbManager.requestPermission, or null. */
    private static PendingIntent permissionRequest(Context context) {
        Intent intent = new Intent(UsbDeviceWithInfo.ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        // FLAG_NO_CREATE returns the existing PendingIntent matching this action, package and
        // request code 0, or null if the app has not made one.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
    }

    /** The user allows the device: the system grants it and answers the request. */
    private static void grantPermission(Context context, UsbDevice device) throws Exception {
        ((UsbManager) context.getSystemService(Context.USB_SERVICE)).grantPermission(device);
        // The fill-in intent carries the device and a granted flag, as the system's answer does;
        // idling lets the app's receiver run.
        permissionRequest(context).send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog exists or the latest one is closed, so waitFor can poll on
        // it.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }
}
