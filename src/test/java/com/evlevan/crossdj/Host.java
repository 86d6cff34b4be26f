package com.evlevan.crossdj;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.evlevan.crossdj.objects.InAppDesc;
import com.evlevan.crossdj.stubs.MediaStoreProvider;
import com.evlevan.crossdj.utils.iabTools.IabHelper;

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
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: puts the Robolectric host in the state a phone would be in, and writes audio files.
 * Tests run with @LazyApplication(ON), so the app starts on the first use of its context, after
 * start() has mounted external storage.
 */
public final class Host {

    private Host() {
    }

    /**
     * Mounts external storage, starts the app and registers the media library stand-in.
     */
    public static Application start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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

    public static void finish(ActivityController<? extends android.app.Activity> controller) {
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
        CrossDJActivity.isLayoutTablet = false;
        CrossDJActivity.notificationText = null;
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
