package com.evlevan.crossdj.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * File copies and the engine's audio caching choices: a decoded track is kept in RAM when it fits,
 * else on the SSD (mmap cache) when it fits there, else decoded while playing.
 */
public class MemoryUtils {

    private static final int CACHING_STREAM = 0, CACHING_RAM = 1, CACHING_SSD = 2;
    /**
     * Decoded audio: 44.1 kHz, stereo, 16 bit.
     */
    private static final double DECODED_BYTES_PER_MS = 44.1 * 2 * 2;
    private static final String[] SUPPORTED_EXTENSIONS = {
            "wav", "mp3", "m4a", "aac", "mp4", "ogg", "flac", "aif", "aiff", "3gp"
    };

    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.flush();
    }

    /**
     * The engine caching mode for a local track; negative when its format is not supported.
     */
    public static int getCachingMode(Context context, String path, double durationMs) {
        if (!isSupportedFormat(path)) {
            return -1;
        }
        double decodedBytes = durationMs * DECODED_BYTES_PER_MS;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A quarter of the app's heap class is left to one deck's decoded track.
        long ramBudget = (am != null ? am.getMemoryClass() : 16) * 1024L * 1024L / 4;
        if (decodedBytes <= ramBudget) {
            return CACHING_RAM;
        }
        if (decodedBytes <= maxSizeAllowedForAudioCachingOnSSD(context)) {
            return CACHING_SSD;
        }
        return CACHING_STREAM;
    }

    /**
     * Half of the free space where the engine keeps its mmap cache.
     */
    public static long maxSizeAllowedForAudioCachingOnSSD(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getUsableSpace() / 2;
    }

    private static boolean isSupportedFormat(String path) {
        if (path == null) {
            return false;
        }
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return false;
        }
        String extension = path.substring(dot + 1).toLowerCase(Locale.US);
        for (String supported : SUPPORTED_EXTENSIONS) {
            if (supported.equals(extension)) {
                return true;
            }
        }
        return false;
    }
}
