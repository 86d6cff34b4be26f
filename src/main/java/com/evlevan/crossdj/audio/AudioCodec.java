package com.evlevan.crossdj.audio;

import android.media.MediaMetadataRetriever;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Decoder settings chosen in the preferences, and the duration of audio files.
 */
public class AudioCodec {

    /**
     * Set from the "decoder_speed" preference.
     */
    public static boolean highSpeedDecoding = true;
    /**
     * Set from the "google_decoder" preference.
     */
    public static boolean shouldUseGoogleDecoder = false;

    /**
     * Duration of the file in ms, 0 when unknown. A WAV file is read from its RIFF header; other
     * formats come from the media metadata.
     */
    public static long getTrackSize(String path) {
        if (path == null) {
            return 0;
        }
        long wavDuration = getWavDuration(path);
        if (wavDuration >= 0) {
            return wavDuration;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * -1 when the file is not a readable RIFF/WAVE file.
     */
    private static long getWavDuration(String path) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(path));
            byte[] id = new byte[4];
            in.readFully(id);
            if (!"RIFF".equals(new String(id, "US-ASCII"))) {
                return -1;
            }
            readLE(in, 4);
            in.readFully(id);
            if (!"WAVE".equals(new String(id, "US-ASCII"))) {
                return -1;
            }
            long byteRate = 0;
            while (true) {
                in.readFully(id);
                long size = readLE(in, 4);
                String chunk = new String(id, "US-ASCII");
                if ("fmt ".equals(chunk)) {
                    readLE(in, 2); // format
                    readLE(in, 2); // channels
                    readLE(in, 4); // sample rate
                    byteRate = readLE(in, 4);
                    skip(in, size - 12 + (size & 1));
                } else if ("data".equals(chunk)) {
                    return byteRate > 0 ? size * 1000 / byteRate : 0;
                } else {
                    // Chunks are padded to an even size.
                    skip(in, size + (size & 1));
                }
            }
        } catch (IOException e) {
            return -1;
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException ignore) {
            }
        }
    }

    private static long readLE(DataInputStream in, int bytes) throws IOException {
        long value = 0;
        for (int i = 0; i < bytes; i++) {
            value |= (long) in.readUnsignedByte() << (8 * i);
        }
        return value;
    }

    private static void skip(DataInputStream in, long bytes) throws IOException {
        while (bytes > 0) {
            long skipped = in.skip(bytes);
            if (skipped <= 0) {
                in.readByte();
                skipped = 1;
            }
            bytes -= skipped;
        }
    }
}
