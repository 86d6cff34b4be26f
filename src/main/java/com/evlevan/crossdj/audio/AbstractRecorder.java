package com.evlevan.crossdj.audio;

import android.content.ContentValues;
import android.content.Context;

import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.utils.CrossUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the master mix into a file of the record folder. The engine writes the audio and reports
 * the RECORDER "state" (1 recording, 0 stopped); the subclass chooses the file's format. When a
 * recording stops, the mix is added to the myMixes table.
 */
public abstract class AbstractRecorder {
    private final Context context;
    private final String recordDir;
    private final int sampleRate;
    private final int channels;
    private boolean recordDisabled = false;
    private File recordFile = null;

    public AbstractRecorder(Context context, String recordDir, int sampleRate, int channels) {
        this.context = context.getApplicationContext();
        this.recordDir = recordDir;
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    /**
     * True for an Ogg file, false for a WAV file.
     */
    protected abstract boolean useOggEncoder();

    /**
     * Starts a new mix file. Refused while recording is disabled, while already recording, or
     * without a record folder.
     */
    public boolean startRecord() {
        if (recordDisabled || recordFile != null || recordDir == null || recordDir.isEmpty())
            return false;
        String title = "Mix " + new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.US).format(new Date());
        boolean ogg = useOggEncoder();
        // A take in the same second as an earlier one gets its own file.
        String name = CrossUtils.generateNonExistentFilename(new File(recordDir), title, ogg ? ".ogg" : ".wav", -1);
        File file = new File(recordDir, name);
        if (!startEngineRecord(file.getAbsolutePath(), sampleRate, channels, ogg))
            return false;
        recordFile = file;
        return true;
    }

    /**
     * Ends the mix and adds it to the myMixes table, unless nothing was recorded.
     */
    public void stopRecord() {
        if (recordFile == null)
            return;
        long durationMs = stopEngineRecord();
        File file = recordFile;
        recordFile = null;
        if (durationMs <= 0 || !file.exists())
            return;
        ContentValues values = new ContentValues();
        String name = file.getName();
        values.put(CrossMediaStore.MyMixes.MediaColumns.TITLE, name.substring(0, name.lastIndexOf('.')));
        values.put(CrossMediaStore.MyMixes.MediaColumns.DATA, file.getAbsolutePath());
        values.put(CrossMediaStore.MyMixes.MediaColumns.DURATION, durationMs);
        context.getContentResolver().insert(CrossMediaStore.MyMixes.CONTENT_URI, values);
    }

    public boolean isRecording() {
        return recordFile != null;
    }

    /**
     * Split mode (external mixer) gives no master mix to record: disabling stops a running record.
     */
    public void disableRecord(boolean disable) {
        recordDisabled = disable;
        if (disable)
            stopRecord();
    }

    private native boolean startEngineRecord(String path, int sampleRate, int channels, boolean ogg);

    private native long stopEngineRecord();
}
