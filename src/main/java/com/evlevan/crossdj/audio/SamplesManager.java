/*
 * Keeps sample banks on disk and in step with the audio engine. Each bank is a folder under
 * samplesDir holding sample files and a presets.json. That file has an "owned" flag, an optional
 * "bankIndex", a "samples" array of [fileName, looped, ...] slots indexed by pad, and a "colors"
 * array of per-pad color arrays. Pad color, delete, rename and copy edits first go through
 * checkAndChangeBank, which turns an owned bank into a new non-owned copy, so callers must keep
 * the bank name those edits return. Changes are reported to the registered SamplesManagerListener
 * set, and pad playback settings go through CrossDJApplication.cross. Recording needs
 * initializeRecordProcess before startRecord, then stopRecord to store the take, and
 * releaseRecordProcess to free the recorder.
 */
package com.evlevan.crossdj.audio;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaRecorder;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossInstanceAbstraction;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.MemoryUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SamplesManager {
    /**
     * Values passed as bankChangeType to onSampleBankChanged: BANK_ADDED after createBank or when
     * an owned bank is copied, BANK_REMOVED after deleteBank removes a folder.
     */
    public static final int BANK_ADDED = 0;
    public static final int BANK_REMOVED = 1;

    /**
     * Callbacks invoked directly, on the caller's thread, by the methods that change banks or
     * pads.
     */
    public interface SamplesManagerListener {
        void onSampleBankChanged(String bankName, int bankChangeType);

        /**
         * bLooping carries the loop flag stored for the pad; stopRecord always reports false for a
         * new recording.
         */
        void onSampleBankPadChanged(String bankName, int padIndex,
                                    String sampleName, boolean bLooping);

        /**
         * Sent by deleteSample only when the sample file existed and was deleted.
         */
        void onSampleBankPadRemoved(String bankName, int padIndex);

        /**
         * Sent by renameBank after the folder rename succeeded; presets.json itself is not
         * rewritten.
         */
        void onSampleBankRenamed(String oldBankName, String newBankName);
    }

    /**
     * A HashSet, so registering the same listener twice keeps one entry and callbacks run in no
     * defined order; changing the set while a notification loop iterates it throws
     * ConcurrentModificationException.
     */
    private Set<SamplesManagerListener> samplesManagerListeners = new HashSet<SamplesManagerListener>();

    /**
     * Null until initializeRecordProcess and again after releaseRecordProcess; the record methods
     * only log a warning when it is null.
     */
    private MediaRecorder sampleRecorder = null;
    /**
     * Root folder whose subfolders are the banks.
     */
    private File samplesDir = null;
    /**
     * Sampling rate for recordings; the constructor always replaces the 44100 default.
     */
    private int sampleRate = 44100;


    /**
     * Keeps the path and rate only; the folder is neither checked nor created here.
     */
    public SamplesManager(String _samplesDir, int _sampleRate) {
        samplesDir = new File(_samplesDir);
        sampleRate = _sampleRate;
    }

    public void registerListener(SamplesManagerListener listener) {
        samplesManagerListeners.add(listener);
    }

    public void unregisterListener(SamplesManagerListener listener) {
        samplesManagerListeners.remove(listener);
    }

    /**
     * Builds (bankName, owned) pairs for each subfolder with a readable presets.json containing
     * "owned", placed by "bankIndex" where present. Placeholder pairs pre-fill the list so a
     * stored index has room to land, and they are stripped afterwards. Example with folders A
     * (bankIndex 1) and B (no index): [d,d] becomes [d,A,d]. B's default index is the size 3, so B
     * is appended, giving [d,A,d,B], which leaves [A,B].
     */
    public List<Pair<String, Boolean>> getBankList() {
        String[] bankFolders = samplesDir.list();
        List<Pair<String, Boolean>> bankList;
        // A missing samplesDir makes list() return null; report no banks instead.
        if (bankFolders == null) {
            bankList = new ArrayList<>();
            return bankList;
        }

        JSONObject jsonPreset;
        bankList = new ArrayList<>(bankFolders.length);
        // Pair.equals compares both fields, so this (null, false) entry never equals a real bank
        // pair, and remove(dummy) strips only placeholders.
        Pair<String, Boolean> dummy = new Pair<>(null, false);
        int i;

        //fill bank list with dummy entries for later correct sorting (no folder name is null)
        for (i = 0; i < bankFolders.length; i++) {
            bankList.add(dummy);
        }
        for (i = 0; i < bankFolders.length; i++) {
            jsonPreset = readPresetFile(bankFolders[i]);
            // Folders without presets.json, or with invalid JSON there, are left out of the list.
            if (jsonPreset == null)
                continue;

            boolean isOwned;
            // Defaulting to the current size sends an index-less bank to the append branch below.
            int indexBank = bankList.size();

            try {
                isOwned = jsonPreset.getBoolean("owned");
                if (jsonPreset.has("bankIndex")) {
                    indexBank = jsonPreset.getInt("bankIndex");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A preset lacking "owned", or with an unreadable bankIndex, drops the bank from
                // the list entirely.
                continue;
            }

            Pair<String, Boolean> bankInfo = new Pair<>(bankFolders[i], isOwned);
            // Negative or out-of-range indices append instead of letting add(int, E) throw.
            if (indexBank >= 0 && indexBank < bankList.size()) {
                bankList.add(indexBank, bankInfo);
            } else {
                bankList.add(bankInfo);
            }
        }
        //remove all remaining dummy entries before returning bankList
        while (bankList.remove(dummy)) {
        }
        return bankList;
    }


    //delete unwanted bank
    public void deleteBank(String Bank, boolean owned) {
        // Deletion happens only when the stored "owned" flag differs from the owned argument. An
        // unreadable flag falls through to deletion, while a missing or invalid preset keeps the
        // bank.
        JSONObject jsonPreset = readPresetFile(Bank);
        if (jsonPreset == null)
            return;

        try {
            if (jsonPreset.getBoolean("owned") == owned)
                return;
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        File Sample, sampleBank = new File(samplesDir, Bank);
        // listFiles returns null when the bank path is not a folder; then nothing is deleted or
        // reported.
        File[] sampleFiles = sampleBank.listFiles();
        if (sampleFiles != null) {
            int sampleIdx = 0;
            for (sampleIdx = 0; sampleIdx < sampleFiles.length; sampleIdx++) {
                Sample = sampleFiles[sampleIdx];
                //delete all elements in the folder
                Sample.delete();
            }

            // File.delete on a folder succeeds only once it is empty, so any entry that could not
            // be removed keeps the bank and suppresses BANK_REMOVED.
            if (sampleBank.delete()) {
                for (SamplesManagerListener listener : samplesManagerListeners) {
                    listener.onSampleBankChanged(Bank, BANK_REMOVED);
                }
            }
        }
    }

    //return the list of samples from a bank
    public List<Pair<String, Boolean>> getSampleList(String Bank) {
        // Returns one (fileName, looped) pair per slot of "samples", keeping positions aligned
        // with pad indices. A (null, false) placeholder stands for a null slot, a slot with no
        // readable name, or a name whose file is absent from the bank folder. Example:
        // [["a.wav",true],null] with a.wav present gives [(a.wav,true),(null,false)]. A missing
        // preset or "samples" key yields an empty list.
        File sampleBank = new File(samplesDir, Bank);
        Pair<String, Boolean> dummy = new Pair<String, Boolean>(null, false);
        JSONObject jsonPreset;
        JSONArray jsonSamplesArray = null;
        JSONArray jsonSample;
        List<Pair<String, Boolean>> samplesDesc = new ArrayList<Pair<String, Boolean>>();
        int iterSample;

        jsonPreset = readPresetFile(Bank);

        if (jsonPreset != null) {
            try {
                jsonSamplesArray = jsonPreset.getJSONArray("samples");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jsonSamplesArray != null) {
                String sampleName = null;
                boolean isLooped;
                for (iterSample = 0; iterSample < jsonSamplesArray.length(); iterSample++) {
                    sampleName = null;
                    isLooped = false;
                    try {
                        if (jsonSamplesArray.isNull(iterSample)) {
                            samplesDesc.add(dummy);
                            continue;
                        }
                        jsonSample = jsonSamplesArray.getJSONArray(iterSample);
                        if (jsonSample != null) {
                            // JSONArray.isNull is also true for an index past the end, so a short
                            // slot such as ["a.wav"] reads as not looped.
                            if (!jsonSample.isNull(0))
                                sampleName = jsonSample.getString(0);

                            if (!jsonSample.isNull(1))
                                isLooped = jsonSample.getBoolean(1);

                            if (!jsonSample.isNull(2)) {
                                jsonSample.getDouble(2);
                            }
                        } else {
                            samplesDesc.add(dummy);
                            continue;
                        }
                    } catch (JSONException e) {
                        // A malformed slot keeps what was read before the failure: a slot whose
                        // loop flag is not boolean still lists its name, unlooped.
                        e.printStackTrace();
                    }
                    if (sampleName != null && new File(sampleBank, sampleName).exists()) {
                        samplesDesc.add(new Pair<>(sampleName, isLooped));
                    } else {
                        samplesDesc.add(dummy);
                    }
                }
            }
        }
        return samplesDesc;
    }

    /**
     * Parses <samplesDir>/<Bank>/presets.json, returning null when the file is absent, unreadable
     * or not a JSON object. The whole file is taken in one read sized by available(). Each call
     * returns a freshly parsed object, so callers may mutate it freely.
     */
    public JSONObject readPresetFile(String Bank) {
        JSONObject jsonPreset = null;
        File sampleBank = new File(samplesDir, Bank);
        File jsonPresetFile = new File(sampleBank, "presets.json");
        if (!jsonPresetFile.exists()) {
            return null;
        }
        try {
            FileInputStream fin = new FileInputStream(jsonPresetFile);

            //read the available bytes and store them in a string
            int size = fin.available();
            byte[] buffer = new byte[size];
            fin.read(buffer);
            fin.close();

            String jsonPresetString = new String(buffer, "UTF-8");
            jsonPreset = new JSONObject(jsonPresetString);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return jsonPreset;
    }

    /**
     * Same parsing as readPresetFile but for the copy bundled in the APK assets at
     * <samplePath>/<Bank>/presets.json; null on a missing asset or bad JSON.
     */
    public JSONObject readPresetFileFromAssets(AssetManager assetManager, String samplePath, String Bank) {
        JSONObject jsonPreset = null;
        InputStream inputJsonPresetFile = null;

        try {
            inputJsonPresetFile = assetManager.open(samplePath + "/" + Bank + "/presets.json");
            //read the available bytes and store them in a string
            int size = inputJsonPresetFile.available();
            byte[] buffer = new byte[size];
            inputJsonPresetFile.read(buffer);
            inputJsonPresetFile.close();

            String jsonPresetString = new String(buffer, "UTF-8");
            jsonPreset = new JSONObject(jsonPresetString);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonPreset;
    }

    /**
     * Overwrites or creates the bank's presets.json with the serialized preset, returning true
     * only when the bytes were written and the stream closed. The bank folder must already exist;
     * otherwise createNewFile throws and false is returned.
     */
    public boolean writePresetFile(String Bank, JSONObject jsonPreset) {
        File sampleBank = new File(samplesDir, Bank);
        File jsonPresetFile = new File(sampleBank, "presets.json");
        boolean written = false;

        try {
            if (jsonPresetFile.exists() || jsonPresetFile.createNewFile()) {
                FileOutputStream fos = new FileOutputStream(jsonPresetFile);
                String jsonPresetString = jsonPreset.toString(0);
                byte[] writeBuffer = jsonPresetString.getBytes();
                fos.write(writeBuffer);
                fos.close();
                written = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return written;
    }

    /**
     * Builds a pads-by-colors matrix from "colors", sized by the number of pad entries and the
     * length of the first entry. Example: [[1,2],[3,4],null] gives {{1,2},{3,4},{0,0}}, since a
     * null pad keeps Java's zero defaults. A null first entry, a shorter later entry, or a missing
     * key makes the whole result null. Longer entries are truncated to the first entry's length.
     */
    public int[][] retrieveBankColors(String Bank) {
        int[][] padColors = null;
        JSONObject jsonPreset = readPresetFile(Bank);
        JSONArray jsonPadColorsArray;

        if (jsonPreset == null)
            return null;

        try {
            jsonPadColorsArray = jsonPreset.getJSONArray("colors");
            int padIndex = 0;

            int colorByPadCount = jsonPadColorsArray.length();

            if (colorByPadCount <= 0) {
                return null;
            }
            int colorPairCount = jsonPadColorsArray.getJSONArray(0).length();

            if (colorPairCount <= 0) {
                return null;
            }

            padColors = new int[colorByPadCount][colorPairCount];

            for (padIndex = 0; padIndex < colorByPadCount; padIndex++) {
                for (int colorIndex = 0; colorIndex < colorPairCount; colorIndex++) {
                    if (!jsonPadColorsArray.isNull(padIndex)) {
                        padColors[padIndex][colorIndex] = jsonPadColorsArray.getJSONArray(padIndex).getInt(colorIndex);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return padColors;
    }

    /**
     * Resolves the sample file inside the bank folder and passes its absolute path, with the
     * sampler and pad, to CrossUtils.LoadAudioAsyncTask; the load itself is left to that task.
     */
    public void loadSample(String Bank, String Sample, int samplerIdx, int padIdx) {
        File sampleBank = new File(samplesDir, Bank);
        File sampleFile = new File(sampleBank, Sample);
        CrossUtils.LoadAudioAsyncTask loadAsyncTask =
                new CrossUtils.LoadAudioAsyncTask(sampleFile.getAbsolutePath(),
                        samplerIdx, padIdx);
        loadAsyncTask.launch();
    }


    /**
     * getSampleIndex maps the (sampler, pad) pair to the engine's player slot, and LOOP_MODE
     * becomes 1 for looping, 0 otherwise. Only the engine changes; writeAndSetLoop also stores the
     * flag in the preset.
     */
    public void setLoopSample(int samplerIdx, int padIdx, boolean bLooping) {
        CrossDJApplication.cross.setPlayerParameter(
                CrossDJApplication.cross.getSampleIndex(samplerIdx, padIdx),
                CrossInstanceAbstraction.PlayerParameter.LOOP_MODE, bLooping ? 1 : 0);
    }

    /**
     * Clears the pad's player by assigning an empty track with zero values; the result is whatever
     * setPlayerTrack reports.
     */
    public boolean unloadSample(int samplerIdx, int padIdx) {
        return CrossDJApplication.cross.setPlayerTrack(
                CrossDJApplication.cross.getSampleIndex(samplerIdx, padIdx),
                "", "", 0, 0);
    }

    /**
     * Must run before startRecord, which otherwise logs a warning and returns false.
     */
    public void initializeRecordProcess() {
        sampleRecorder = new MediaRecorder();
    }

    /**
     * Repeated calls do nothing once the field is null.
     */
    public void releaseRecordProcess() {
        if (sampleRecorder != null) {
            sampleRecorder.release();
            sampleRecorder = null;
        }
    }

    //start recording sampling
    public boolean startRecord(String Bank, final int padIdx, final Context context) {
        // Records with AAC. MediaRecorder throws IllegalStateException, a RuntimeException, when
        // configured in the wrong state. Any RuntimeException from configuring discards the
        // recorder and builds a fresh one, so the next attempt starts from the initial state, and
        // this call returns false.
        boolean bStartOk = false;
        int encoder = MediaRecorder.AudioEncoder.AAC;
        try {
            bStartOk = startRecord(Bank, padIdx, context, encoder);
        } catch (RuntimeException exception) {
            sampleRecorder.release();
            sampleRecorder = null;
            initializeRecordProcess();
        }

        return bStartOk;
    }

    /**
     * Records microphone audio for the pad into <bank>/Voice_<padIdx>.mp4. MediaRecorder needs
     * this order: source, then output format, then encoder and its parameters, then output file,
     * then prepare and start. Returns true only once start succeeded; recording continues until
     * stopRecord or the 15-second cap.
     */
    public boolean startRecord(String Bank, final int padIdx, final Context context, int audioEncoder) {
        boolean bStartOk = false;
        if (sampleRecorder == null) {
            Log.w("Sample Recorder", "initalize Record has not been called!");
        } else {
            final File Sample = new File(samplesDir + "/" + Bank,
                    "Voice_" + padIdx + ".mp4");

            sampleRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            sampleRecorder
                    .setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            sampleRecorder.setAudioEncoder(audioEncoder);
            sampleRecorder.setAudioEncodingBitRate(256000);
            sampleRecorder.setAudioSamplingRate(sampleRate);
            // When 15000 ms is reached the recorder stops on its own and reports
            // MAX_DURATION_REACHED, which the info listener turns into a toast.
            sampleRecorder.setMaxDuration(15000);
            sampleRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {

                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        Toast.makeText(context, "Recording duration is limited to 15 seconds", Toast.LENGTH_SHORT).show();

                    } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN) {
                        Toast.makeText(context, "An error occurs while recording", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            sampleRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    Toast.makeText(context, "An error occurs while recording", Toast.LENGTH_SHORT).show();
                }
            });
            sampleRecorder.setOutputFile(Sample.getAbsolutePath());
            try {
                sampleRecorder.prepare();
                sampleRecorder.start();
                bStartOk = true;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bStartOk;
    }

    //stops recording sample
    public String stopRecord(String bankName, int padIndex) {
        // Stops the take and stores it in the preset as [Voice_<padIndex>.mp4, false] at slot
        // padIndex. Returns the file name on success. Returns "" when stop fails, since
        // MediaRecorder.stop throws RuntimeException when no valid audio was captured, as after a
        // very short take. Returns null when the recorder is missing or the preset cannot be read,
        // updated or written. Every path past the null check resets the recorder, so startRecord
        // can reuse it.
        String recordName = null;
        if (sampleRecorder == null) {
            Log.w("Sample Recorder",
                    "There was an error during Sample Recording process");
        } else {
            try {
                // Recording continues during this sleep, so the take gains about half a second
                // after the stop request.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                sampleRecorder.stop();
            } catch (RuntimeException exception) {
                sampleRecorder.reset();
                return "";
            } catch (Exception exception) {
                exception.printStackTrace();
                sampleRecorder.reset();
                return null;
            }
            sampleRecorder.reset();
            JSONArray jsonSamples;
            recordName = "Voice_" + padIndex + ".mp4";
            JSONObject jsonPreset = readPresetFile(bankName);

            if (jsonPreset == null) {
                return null;
            }

            jsonSamples = null;
            try {
                jsonSamples = jsonPreset.getJSONArray("samples");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A preset without a "samples" array gets a new one.
            if (jsonSamples == null)
                jsonSamples = new JSONArray();

            try {
                JSONArray jsonSampleDesc = new JSONArray();
                jsonSampleDesc.put(0, recordName);
                jsonSampleDesc.put(1, false);
                // JSONArray.put past the end pads the gap with nulls: with two slots and padIndex
                // 4, slots 2 and 3 become null.
                jsonSamples.put(padIndex, jsonSampleDesc);
                jsonPreset.put("samples", jsonSamples);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            if (!writePresetFile(bankName, jsonPreset)) {
                return null;
            }

            for (SamplesManagerListener listener : samplesManagerListeners) {
                listener.onSampleBankPadChanged(bankName, padIndex, recordName, false);
            }
        }
        return recordName;
    }

    /**
     * Returns the bank an edit should write to. A non-owned or missing bank is edited in place and
     * its own name comes back. An owned bank is duplicated under a name from
     * CrossUtils.generateNonExistentFilename. Slots past the layout's pad count (4, or 6 when
     * CrossDJActivity.isLayoutTablet) are nulled and referenced sample files copied. The preset is
     * marked not owned, loses bankIndex so getBankList appends the copy, and is saved there. The
     * passed jsonPreset is mutated, so callers keep editing it and must save it under the returned
     * name.
     */
    private String checkAndChangeBank(JSONObject jsonPreset, String bankName) throws JSONException, IOException {
        JSONArray jsonSamplesArray;
        File bankFile = new File(samplesDir, bankName);

        // Create a copy of preset and samples when modifying locked preset
        if (!bankFile.exists() || !jsonPreset.getBoolean("owned"))
            return bankName;

        String bankCopyName = CrossUtils.generateNonExistentFilename(samplesDir, bankName, null, -1);
        // A null name keeps editing the original, owned bank.
        if (bankCopyName == null) {
            Log.w("SamplesManager", "Cannot create a new bank");
            return bankName;
        }

        File bankFileCopy = new File(samplesDir, bankCopyName);
        bankFileCopy.mkdir();

        String sampleName;
        jsonSamplesArray = jsonPreset.getJSONArray("samples");
        int padCount = 4;
        if (CrossDJActivity.isLayoutTablet) {
            padCount = 6;
        }
        if ((jsonSamplesArray.length() > padCount)) {
            //clear the samples beyond the pad count of the layout
            for (int i = padCount; i < jsonSamplesArray.length(); i++) {
                jsonSamplesArray.put(i, null);
            }
        }
        // A referenced file absent from the original bank throws FileNotFoundException out to the
        // caller, with the copy folder already created.
        for (int i = 0; i < jsonSamplesArray.length(); i++) {
            if (!jsonSamplesArray.isNull(i)) {
                JSONArray jsonSampleDesc = jsonSamplesArray.getJSONArray(i);
                if (jsonSampleDesc.isNull(0))
                    continue;
                sampleName = jsonSampleDesc.getString(0);
                if ((sampleName == null) || sampleName.isEmpty())
                    continue;
                File copyFile = new File(bankFileCopy, sampleName);
                // Several slots may name the same file; it is copied only once.
                if (!copyFile.exists()) {
                    InputStream in = new FileInputStream(new File(bankFile, sampleName));
                    FileOutputStream out = new FileOutputStream(copyFile);
                    MemoryUtils.copyFile(in, out);
                }
            }
        }

        jsonPreset.put("owned", false);
        jsonPreset.remove("bankIndex");

        writePresetFile(bankCopyName, jsonPreset);
        for (SamplesManagerListener listener : samplesManagerListeners) {
            listener.onSampleBankChanged(bankCopyName, BANK_ADDED);
        }
        return bankCopyName;
    }

    //change color of inputed pad
    public String changePadColors(String bankName, int padIndex, int[] padColors) {
        // Stores padColors as the array at slot padIndex of "colors" and returns the bank actually
        // written, a new copy when the bank was owned. Fewer than two colors, or no preset,
        // changes nothing. Because bankName is reassigned before "colors" is read, a preset
        // lacking "colors" still returns the copy's name, with that copy saved but without the new
        // colors.
        JSONObject jsonPreset = readPresetFile(bankName);
        JSONArray jsonColorsArray;
        JSONArray jsonColorDescArray;

        if (jsonPreset == null || padColors.length < 2)
            return bankName;

        try {
            bankName = checkAndChangeBank(jsonPreset, bankName);
            jsonColorsArray = jsonPreset.getJSONArray("colors");
            jsonColorDescArray = new JSONArray();
            for (int padColor : padColors) {
                jsonColorDescArray.put(padColor);
            }
            jsonColorsArray.put(padIndex, jsonColorDescArray);
            writePresetFile(bankName, jsonPreset);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bankName;
    }


    /**
     * Clears slot padIndex in "samples", saves the preset, then deletes the sample file, all in
     * the bank from checkAndChangeBank; for an owned bank that is the copy, so the original file
     * survives. A null or non-array slot throws before the slot is cleared, and the current bank
     * name is returned. onSampleBankPadRemoved fires only if the file existed and was deleted.
     */
    public String deleteSample(int samplerIdx, int padIndex, String bankName) {
        JSONObject jsonPreset;
        JSONArray jsonSamplesArray;

        File sampleFile, newBankFile, bankFile = new File(samplesDir, bankName);


        if (!bankFile.exists())
            return bankName;

        jsonPreset = readPresetFile(bankName);
        if (jsonPreset == null)
            return bankName;

        try {
            bankName = checkAndChangeBank(jsonPreset, bankName);

            newBankFile = new File(samplesDir, bankName);

            if (!newBankFile.exists())
                return bankName;

            jsonPreset.put("owned", false);
            jsonSamplesArray = jsonPreset.getJSONArray("samples");

            String sampleName = jsonSamplesArray.getJSONArray(padIndex).getString(0);


            sampleFile = new File(newBankFile, sampleName);

            // The slot is saved as null before the file goes, so a failed delete still leaves the
            // pad empty in the preset.
            jsonSamplesArray.put(padIndex, null);

            writePresetFile(bankName, jsonPreset);

            if (sampleFile.exists()) {
                if (sampleFile.delete()) {
                    for (SamplesManagerListener listener : samplesManagerListeners) {
                        listener.onSampleBankPadRemoved(bankName, padIndex);
                    }
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bankName;
    }

    //create a new bank folder with an empty preset
    public boolean createBank(String bankName) {
        JSONObject newJsonPreset;
        JSONArray jsonSamplesArray;
        // Returns false with no changes when a folder of that name exists; otherwise writes owned
        // false with empty samples and colors and reports BANK_ADDED.
        File newBankFile = new File(samplesDir, bankName);

        if (!newBankFile.exists()) {

            newBankFile.mkdir();
            newJsonPreset = new JSONObject();

            try {
                newJsonPreset.put("owned", false);
                // One empty JSONArray instance serves both keys; it is serialized at once, so they
                // become separate arrays when the preset is read back.
                jsonSamplesArray = new JSONArray();
                newJsonPreset.put("samples", jsonSamplesArray);
                newJsonPreset.put("colors", jsonSamplesArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            writePresetFile(bankName, newJsonPreset);
            for (SamplesManagerListener listener : samplesManagerListeners) {
                listener.onSampleBankChanged(bankName, BANK_ADDED);
            }
            return true;
        } else
            return false;
    }

    /**
     * Renames the bank folder, failing when the target name exists or File.renameTo fails.
     * Listeners get both names only on success. presets.json moves unchanged, so a stored
     * bankIndex keeps the bank's position.
     */
    public boolean renameBank(String bankName, String newBankName) {
        File bankFile = new File(samplesDir, bankName);
        File newBankFile = new File(samplesDir, newBankName);
        if (newBankFile.exists()) {
            return false;
        } else {
            if (bankFile.renameTo(new File(samplesDir, newBankName))) {
                for (SamplesManagerListener listener : samplesManagerListeners) {
                    listener.onSampleBankRenamed(bankName, newBankName);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the loop flag in the engine first, then stores it in slot padIndex as [name, bLoop],
     * keeping any existing name and writing [null, bLoop] for an empty slot. The preset is
     * rewritten in place. If the preset or its "samples" array is missing, only the engine
     * changes.
     */
    public void writeAndSetLoop(String bankName, int samplerIdx, int padIndex, boolean bLoop) {
        setLoopSample(samplerIdx, padIndex, bLoop);
        JSONObject jsonPreset = readPresetFile(bankName);
        if (jsonPreset != null) {
            try {
                JSONArray jsonSamples = jsonPreset.getJSONArray("samples");
                JSONArray jsonSampleDesc = new JSONArray();
                String sampleName = null;
                if (!jsonSamples.isNull(padIndex)) {
                    jsonSampleDesc = jsonSamples.getJSONArray(padIndex);
                    if (!jsonSampleDesc.isNull(0)) {
                        sampleName = jsonSampleDesc.getString(0);
                    }

                }
                // Index 0 gets back its own name, or null for a new slot; index 1 takes the loop
                // flag, and any later elements stay as they were.
                jsonSampleDesc.put(0, sampleName);
                jsonSampleDesc.put(1, bLoop);
                jsonSamples.put(padIndex, jsonSampleDesc);
                writePresetFile(bankName, jsonPreset);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Renames the pad's sample file to newPadName plus the old extension, so "kick.wav" with
     * "snare" becomes "snare.wav". Returns (bank written, success): false only when that name
     * already exists in the original bank; other early exits return (original bank, true). A name
     * with no dot, or whose only dot comes first, is left alone. The preset update and
     * onSampleBankPadChanged follow only a successful renameTo.
     */
    public Pair<String, Boolean> renamePad(String bankName, String newPadName, int padIndex) {
        JSONObject jsonPreset;
        JSONArray jsonSamplesArray;
        JSONArray jsonSampleDesc;

        File padFile, newBankFile, bankFile = new File(samplesDir, bankName);

        Pair<String, Boolean> ret = new Pair<String, Boolean>(bankName, true);
        String extension, padName, newFilePadName;
        jsonPreset = readPresetFile(bankName);

        if (jsonPreset == null)
            return ret;


        try {
            jsonSamplesArray = jsonPreset.getJSONArray("samples");
            if (jsonSamplesArray == null)
                return ret;

            jsonSampleDesc = jsonSamplesArray.getJSONArray(padIndex);
            padName = jsonSampleDesc.getString(0);
            // getBoolean throws when the loop flag is absent, ending the rename with the initial
            // result.
            boolean isLooped = jsonSampleDesc.getBoolean(1);
            if (padName == null)
                return ret;

            padFile = new File(bankFile, padName);
            int indexOfDot = padName.lastIndexOf(".");
            if (indexOfDot <= 0)
                return ret;

            extension = padName.substring(indexOfDot);
            newFilePadName = newPadName + extension;

            // Checked against the original bank before any copy is made, so a name clash creates
            // no copy.
            if ((new File(bankFile, newFilePadName)).exists()) {
                return new Pair<String, Boolean>(bankName, false);
            }

            bankName = checkAndChangeBank(jsonPreset, bankName);
            if (bankName == null)
                return ret;

            ret = new Pair<String, Boolean>(bankName, true);

            jsonPreset.put("owned", false);

            newBankFile = new File(samplesDir, bankName);
            padFile = new File(newBankFile, padName);

            if (padFile.renameTo(new File(newBankFile, newFilePadName))) {
                jsonSampleDesc.put(0, newFilePadName);
                jsonSamplesArray.put(padIndex, jsonSampleDesc);
                writePresetFile(bankName, jsonPreset);
                for (SamplesManagerListener listener : samplesManagerListeners) {
                    listener.onSampleBankPadChanged(bankName, padIndex, newFilePadName, isLooped);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Copies the sample in slot fromPadIndex of fromBankName into a new file of toBankName, or of
     * its copy when owned. Slot toPadIndex then points there with the same loop flag, the engine's
     * loop mode is set and listeners are notified. Returns {bank written, new file name}. Returns
     * null when a bank, preset, slot or source file is missing, no new name comes back, or an I/O
     * or JSON error occurs. Each preset is parsed separately, so a copy within one bank uses two
     * objects and saves only the target.
     */
    public String[] copySample(int fromPadIndex, String fromBankName, int toSamplerIndex,
                               int toPadIndex, String toBankName) {
        try {
            File[] bankFiles = new File[2];
            bankFiles[0] = new File(samplesDir, fromBankName);
            bankFiles[1] = new File(samplesDir, toBankName);
            if (!bankFiles[0].exists() || !bankFiles[1].exists()) {
                return null;
            }

            JSONObject[] jsonPresets = new JSONObject[2];
            jsonPresets[1] = readPresetFile(toBankName);

            jsonPresets[0] = readPresetFile(fromBankName);
            if (jsonPresets[0] == null || jsonPresets[1] == null) {
                return null;
            }

            toBankName = checkAndChangeBank(jsonPresets[1], toBankName);
            File newBankFile = new File(samplesDir, toBankName);
            if (!newBankFile.exists()) {
                return null;
            }

            int fromIndex = 0;
            int toIndex = 1;

            jsonPresets[toIndex].put("owned", false);

            JSONArray jsonSamplesArray = jsonPresets[fromIndex].getJSONArray("samples");

            if (jsonSamplesArray.isNull(fromPadIndex)) {
                return null;
            }

            JSONArray jsonSampleDesc = jsonSamplesArray.getJSONArray(fromPadIndex);
            String sampleName = jsonSampleDesc.getString(0);
            boolean isLooped = false;
            if (!jsonSampleDesc.isNull(1)) {
                isLooped = jsonSampleDesc.getBoolean(1);
            }

            File writeSample, readSample = new File(bankFiles[fromIndex], sampleName);
            if (!readSample.exists()) {
                return null;
            }

            int nameLength = 6;

            // Split at the last dot: "kick.wav" gives "kick" and ".wav", from which
            // CrossUtils.generateNonExistentFilename builds the new name; the existence check
            // below refuses to overwrite a file.
            String namePrefix = sampleName.substring(0, sampleName.lastIndexOf("."));
            String nameSuffix = sampleName.substring(sampleName.lastIndexOf("."));

            String newSampleName =
                    CrossUtils.generateNonExistentFilename(newBankFile, namePrefix, nameSuffix, nameLength);

            if (newSampleName == null) {
                Log.w("SamplesManager", "Cannot create a new sample");
                return null;
            }

            writeSample = new File(newBankFile, newSampleName);
            if (writeSample.exists()) {
                return null;
            }
            InputStream in = new FileInputStream(readSample);
            OutputStream out = new FileOutputStream(writeSample);
            MemoryUtils.copyFile(in, out);

            String newFileName = writeSample.getName();

            jsonSamplesArray = jsonPresets[toIndex].getJSONArray("samples");
            // The target slot is replaced wholesale, dropping any extra elements of its previous
            // entry; JSONArray.put pads with nulls when toPadIndex lies past the end.
            jsonSampleDesc = new JSONArray();
            jsonSampleDesc.put(0, newFileName);
            jsonSampleDesc.put(1, isLooped);
            jsonSamplesArray.put(toPadIndex, jsonSampleDesc);
            jsonPresets[toIndex].put("samples", jsonSamplesArray);

            writePresetFile(toBankName, jsonPresets[toIndex]);
            String[] ret = {toBankName, newFileName};

            // Only the loop mode is pushed to the engine here; this method does not load the
            // copied audio.
            CrossDJApplication.cross.setPlayerParameter(
                    CrossDJApplication.cross.getSampleIndex(toSamplerIndex, toPadIndex),
                    CrossInstanceAbstraction.PlayerParameter.LOOP_MODE, isLooped ? 1 : 0);

            for (SamplesManagerListener listener : samplesManagerListeners) {
                listener.onSampleBankPadChanged(
                        toBankName, toPadIndex, newFileName, isLooped);
            }

            return ret;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Installs banks bundled under the "samples" asset folder. A bank missing on disk gets a new
     * folder and all its asset files. An existing one is refreshed only when its bundled
     * presets.json has "shouldUpdate" true; false or missing skips it. A refresh copies every
     * asset file, presets.json included, over the files on disk. Returns false at the first folder
     * that cannot be created or bundled preset that cannot be read, and true once every bank is
     * handled.
     */
    public boolean updateSamplesFromApk(Context context) {

        String samplesPath = "samples";
        AssetManager am = context.getAssets();

        // With owned false, deleteBank removes the Drum&Bass folder only when its preset is marked
        // owned or its flag cannot be read.
        deleteBank("Drum&Bass", false);

        try {
            String[] sbanksInApk = am.list(samplesPath);
            for (String sbName : sbanksInApk) {
                boolean shouldUpdate = false;
                InputStream in = null;
                FileOutputStream out = null;

                File sbDir = new File(samplesDir, sbName);
                if (!sbDir.exists()) {
                    boolean sbDirCreated = sbDir.mkdir();
                    if (!sbDirCreated) {
                        Log.e("CrossDJ SoundBank Dir", "Directory not created");
                        return false;
                    }
                } else {
                    JSONObject jsonPreset = readPresetFileFromAssets(am, samplesPath, sbName);
                    if (jsonPreset == null) {
                        Log.e("CrossDJ SoundBank", "Presets File does not exist");
                        return false;
                    }

                    try {
                        shouldUpdate = jsonPreset.getBoolean("shouldUpdate");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (!shouldUpdate)
                        continue;

                }

                String sbPath = new String(samplesPath + '/' + sbName);

                // am.list gives the file names inside this bank's asset folder; each is copied to
                // the bank folder under the same name.
                String[] samplesInSBank = am.list(sbPath);
                for (String sampleName : samplesInSBank) {
                    File destSample = new File(sbDir, sampleName);
                    in = am.open(new File(sbPath, sampleName).getPath());
                    out = new FileOutputStream(destSample);
                    MemoryUtils.copyFile(in, out);
                }

            }
            return true;
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        }
    }
}
