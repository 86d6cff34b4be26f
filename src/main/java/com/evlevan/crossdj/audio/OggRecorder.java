package com.evlevan.crossdj.audio;

import android.content.Context;

/**
 * Records the mix through the engine's Ogg encoder.
 */
public class OggRecorder extends AbstractRecorder {

    public OggRecorder(Context context, String recordDir, int sampleRate, int channels) {
        super(context, recordDir, sampleRate, channels);
    }

    @Override
    protected boolean useOggEncoder() {
        return true;
    }
}
