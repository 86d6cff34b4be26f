package com.evlevan.crossdj.audio;

import android.content.Context;

/**
 * Records the mix as uncompressed 16-bit PCM in a WAV file, which Android reads without a codec.
 */
public class Recorder extends AbstractRecorder {

    public Recorder(Context context, String recordDir, int sampleRate, int channels) {
        super(context, recordDir, sampleRate, channels);
    }

    @Override
    protected boolean useOggEncoder() {
        return false;
    }
}
