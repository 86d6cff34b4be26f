package com.evlevan.crossdj;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.evlevan.crossdj.CrossInstanceAbstraction.CBTarget;
import com.evlevan.crossdj.objects.InAppDesc;
import com.evlevan.crossdj.stubs.MediaStoreProvider;
import com.evlevan.crossdj.utils.iabTools.IabHelper;
import com.noisepages.nettoyeur.usb.UsbDeviceWithInfo;
import com.lordelia.djvirtual.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: puts the Robolectric host in the state a phone would be in, writes audio files, and
 * holds what several tests share (touches, deck loads, an engine listener). The tests run
 * with @LazyApplication(ON), so the app starts on the first use of its context, after start()
 * has mounted external storage.
 */
public final class Host {

    private Host() {
    }

    /**
     * Mounts external storage with the Music folder in its root, starts the app and registers the
     * media library stand-in.
     */
    public static Application start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(musicDir().getParentFile().toPath());
        freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        return app;
    }

    /**
     * Starts the app and launches the main screen, resumed. Tests end with finish(controller).
     */
    public static ActivityController<CrossDJActivity> launchMain() {
        start();
        return Robolectric.buildActivity(CrossDJActivity.class).setup();
    }

    /** Destroys the activity (nothing for null). */
    public static void finish(ActivityController<? extends Activity> controller) {
        if (controller == null)
            return;
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric keeps the app's static state from one test to the next in the same JVM, where a
     * phone starts each process fresh: this gives the statics their start values.
     */
    private static void freshProcess() {
        IabHelper.ownedForTests.clear();
        for (InAppDesc item : InAppBillingManager.inAppInformation.values())
            item.setOwnedByUser(false);
        CrossDJApplication.deckStateFlags[0] = CrossDJApplication.deckStateFlags[1] = 0;
        CollectionActivity.trackAutomixPlayingStr = CollectionActivity.trackLoadedPlayerAStr = CollectionActivity.trackLoadedPlayerBStr = null;
        CollectionActivity.trackPlayed.clear();
        CollectionActivity.tracksLocked = false;
        ReflectionHelpers.setStaticField(CollectionActivity.class, "firstTimeLaunch", true);
        AutomixController.getInstance().updatePlayerIndex(0);
        AutomixController.getInstance().trackCount = 0;
        CrossDJActivity.isLayoutTablet = false;
        CrossDJActivity.notificationText = null;
        ReflectionHelpers.setStaticField(UsbDeviceWithInfo.class, "broadcastReceiver", null);
    }

    /** The collection screen's answer for a track of the collection table. */
    public static Intent track(File file, String trackId, String title, String artist, long durationMs) {
        return new Intent().putExtra("trackUniqueId", trackId).putExtra("trackPath", file.getAbsolutePath())
                .putExtra("tableUri", CrossMediaStore.Collection.CONTENT_URI.toString())
                .putExtra("duration", String.valueOf(durationMs)).putExtra("title", title).putExtra("artist", artist);
    }

    /** Touches the deck's collection button and answers the collection screen it starts with the track. */
    public static void pick(Activity main, int deck, Intent track) {
        press(main.findViewById(deck == 0 ? R.id.playerarea1 : R.id.playerarea2).findViewById(R.id.collectionBtn));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CollectionActivity.class.getName(), started.getComponent().getClassName());
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, track);
    }

    /** Picks the track for the deck and waits for the deck's analysis. */
    public static void load(Activity main, int deck, Intent track) {
        pick(main, deck, track);
        waitFor(() -> CrossDJApplication.deckStateFlags[deck] == 2);
    }

    public static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger down and up at (5, 5) of the view. */
    public static void press(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 5, 5);
        touch(v, MotionEvent.ACTION_UP, 5, 5);
    }

    /** Runs the main looper for ms milliseconds of its clock. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lays the list out and returns its row at the position. */
    public static View row(ListView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Keeps what the engine last reported on one path. */
    public static class Spy {
        volatile double value = Double.NaN;
        float[] values;

        void f(float[] v, int n) {
            values = Arrays.copyOf(v, n);
        }

        void i(int v) {
            value = v;
        }

        void d(double v) {
            value = v;
        }

        /** Listens on the path with the signature "(D)V", "(I)V" or "([FI)V". */
        static Spy on(CBTarget target, String path, String sig) {
            Spy spy = new Spy();
            String method = sig.equals("(D)V") ? "d" : sig.equals("(I)V") ? "i" : "f";
            assertTrue(CrossDJApplication.cross.registerListener(target, path, "Spy", method, sig, spy));
            return spy;
        }
    }

    public static File musicDir() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        dir.mkdirs();
        return dir;
    }

    /**
     * A 16-bit mono WAV of clicks at the given tempo (a 10 ms tone burst on each beat, the first at
     * firstBeatMs), with RIFF INFO tags given as pairs such as "INAM", "Title", "IART", "Artist".
     */
    public static File writeWav(File file, double seconds, double bpm, double firstBeatMs, String... info) throws IOException {
        int rate = 8000;
        short[] samples = new short[(int) (seconds * rate)];
        for (double beat = firstBeatMs; bpm > 0 && beat < seconds * 1000; beat += 60000 / bpm) {
            int start = (int) (beat * rate / 1000);
            for (int i = 0; i < rate / 100 && start + i < samples.length; i++)
                samples[start + i] = (short) (20000 * Math.sin(2 * Math.PI * 1000 * i / rate));
        }
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < info.length; i += 2) {
            byte[] v = (info[i + 1] + "\0").getBytes(StandardCharsets.UTF_8);
            list.write(info[i].getBytes(StandardCharsets.US_ASCII));
            list.write(le(v.length));
            list.write(v);
            if ((v.length & 1) == 1) list.write(0);
        }
        ByteBuffer body = ByteBuffer.allocate(12 + 24 + (info.length > 0 ? 12 + list.size() : 0) + 8 + samples.length * 2)
                .order(ByteOrder.LITTLE_ENDIAN);
        body.put("RIFF".getBytes()).putInt(body.capacity() - 8).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        if (info.length > 0)
            body.put("LIST".getBytes()).putInt(list.size() + 4).put("INFO".getBytes()).put(list.toByteArray());
        body.put("data".getBytes()).putInt(samples.length * 2);
        for (short s : samples)
            body.putShort(s);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(body.array());
        }
        return file;
    }

    private static byte[] le(int v) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    /**
     * Runs the main looper until the condition holds, letting background threads (async tasks,
     * the engine's analysis) work; fails after ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("condition not met in time");
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
