/*
 * Connects the app to its native audio engine, which is loaded from two native libraries when the
 * class is first used. init reads the device's output rate and buffer size, prepares the analysis,
 * mappings, cache, samples and record folders on external storage, and starts the native engine
 * with them. It then builds the Java-side helpers: the MIDI manager, a recorder and the samples
 * manager. Most player, mixer, effect, analysis and listener calls go straight to native methods.
 * Two stored preferences decide the OpenSL mode and the recorder format, and the same recorder
 * choice is passed to the native engine and used for the Java recorder.
 */
package com.evlevan.crossdj;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.evlevan.crossdj.audio.AbstractRecorder;
import com.evlevan.crossdj.audio.MIDIManager;
import com.evlevan.crossdj.audio.OggRecorder;
import com.evlevan.crossdj.audio.Recorder;
import com.evlevan.crossdj.audio.SamplesManager;
import com.evlevan.crossdj.utils.MemoryUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CrossNativeInterface implements CrossInstanceAbstraction {
	static {
		System.loadLibrary("juce_native");
		System.loadLibrary("cross_native");
	}
	
	/**
	 * Set by createNewRecorder; stays null if init fails or has not run.
	 */
	public AbstractRecorder recorder= null;
	/**
	 * Defaults kept when the device reports no usable output size or rate; init resets both before
	 * probing.
	 */
	int bufferSize = 1024;
	int sampleRate = 44100;
	
	public SamplesManager samplesManager = null;
    public MIDIManager midiManager = null;

	
	/**
	 * Returns null when storage is not mounted or the app has no external files dir, showing a
	 * toast in both cases. Returns an empty string when the folder cannot be created, and the
	 * absolute path otherwise. init aborts only on null.
	 */
	private static String getAnalysisDir(Context context){
		String analysisPath = null;
		if(!isExternalStorageWritable()){
			Toast.makeText(context, "The external memory storage is not mounted. You may have to disable USB Memory Storage", Toast.LENGTH_LONG).show();
		} else {
			File fileDir = context.getExternalFilesDir(null);
            if (fileDir == null) {
                Toast.makeText(context, "The external memory storage is not mounted. You may have to disable USB Memory Storage", Toast.LENGTH_LONG).show();
            } else {
                File dir = new File(fileDir, "Analysis");
                if (!dir.exists() && !dir.mkdirs()) {
                    Log.e("CrossDJ Analysis Dir", "Directory not created");
                    analysisPath = "";
                } else analysisPath = dir.getAbsolutePath();
            }
		}
		return analysisPath;
	}
	/**
	 * Returns null when storage is not writable and an empty string when the folder cannot be
	 * created. An existing folder has its direct children deleted each time this runs.
	 */
	private static String getMmapAudioCacheDir(Context context){
		String cachePath = null;
		if(isExternalStorageWritable()){
	        File dir = new File(context.getExternalFilesDir(null), "MmapAudioCache");
	        if (!dir.exists()) {
	            if (!dir.mkdirs()) {
	                Log.e("CrossDJ Analysis Dir", "Directory not created");
	                return "";
	            }
	        } else if (dir.isDirectory() ) { // if reopen app, purge cache dir
	            String[] children = dir.list();
	            for (int i = 0; i < children.length; i++) {
	                new File(dir, children[i]).delete();
	            }
	        }
	        cachePath = dir.getAbsolutePath();
		}
		return cachePath;
	}
	/**
	 * Uses the shared public Music folder rather than the app's own files dir, so recordings sit
	 * outside the app's private storage. Returns null when storage is not writable and an empty
	 * string when creation fails.
	 */
	private static String getRecordDir(Context context){
		String recordPath = null;
		if(!isExternalStorageWritable()){
			recordPath = null;
		} else {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "CrossDJRecords");
            if (!dir.exists() && !dir.mkdirs()) {
                Log.e("CrossDJ Record Dir", "Directory not created");
                recordPath = "";
            } else {
                recordPath = dir.getAbsolutePath();
            }
		}
		return recordPath;
	}
    /**
     * Shared helper for app-private subfolders: null means storage is not writable, an empty
     * string means mkdirs failed, and anything else is the absolute path.
     */
    private static String getDirExternal(Context context,String dirName){
        String dirPath = null;
        if(isExternalStorageWritable()){
            File dir = new File(context.getExternalFilesDir(null), dirName);
            if (!dir.exists() && !dir.mkdirs()) {
                Log.e("CrossDJ Dir "+dirName, "Directory not created");
                dirPath = "";
            } else {
                dirPath = dir.getAbsolutePath();
            }
        }
        return dirPath;
    }
    private static String getSamplesDir(Context context){
        return getDirExternal(context,"Samples");
	}

	private static String getMappingsDir(Context context){
		return getDirExternal(context, "Mappings");
	}
    /**
     * Copies the bundled upload/defaultArtwork.png asset into the external upload folder on first
     * use and reuses that copy afterwards. The path is returned even when the copy throws, so the
     * file may be missing.
     */
    public static String getDefaultArtworkUploadFile(Context context){
        String filename = "defaultArtwork.png";
        AssetManager am = context.getAssets();
        File fileInTmp = new File(getDirExternal(context,"upload"),filename);
        if(fileInTmp.exists()){
            return fileInTmp.getPath();
        } else {
            try {
                InputStream in = am.open("upload/" + filename);
                FileOutputStream out = new FileOutputStream(fileInTmp);
                MemoryUtils.copyFile(in, out);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return fileInTmp.getPath();
        }
    }
	/* Checks if external storage is available for read and write */
	public static boolean isExternalStorageWritable(){
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public boolean init(Context context) {
		// Reset on every call so an earlier device probe does not leak into this one.
		bufferSize = 1024;
		sampleRate = 44100;
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

	    // Native output rate and frames-per-buffer properties only exist from API 17. A null or
	    // non-numeric value leaves the default in place, e.g. "48000" sets sampleRate to 48000
	    // while null keeps 44100.
	    if (currentapiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){
	        String sampleRateStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);  
	        String framesPerBufferStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
			try {
	            if (sampleRateStr != null)
	                sampleRate = Integer.parseInt(sampleRateStr);
			} catch (NumberFormatException e){}
			try {
	            if (framesPerBufferStr != null)
	                bufferSize = Integer.parseInt(framesPerBufferStr);
			} catch (NumberFormatException e){}
	    } 
		String analysisPath = getAnalysisDir(context);
        
		// A null path means external storage is unusable, so the engine is not started. An empty
		// path, from a failed mkdirs, still goes ahead.
		if(analysisPath == null) 
			return false;

		// Must be evaluated only once per launch, because it stores the new version code; a second
		// call would return false.
		boolean isNewVersionCode = newVersionCode(context);
		String mappingsDir = getMappingsDir(context);
        midiManager = new MIDIManager(mappingsDir, isNewVersionCode, context);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		int openslMode = getOpenSLMode(pref);
		// The recorder format given to the native engine comes from the same useOggEncoder test as
		// createNewRecorder, so both sides agree. A stored mode of 0 selects no OpenSL, and any
		// other value enables it.
		boolean ret = initialize(bufferSize, sampleRate, analysisPath,mappingsDir, getMmapAudioCacheDir(context), useOggEncoder(pref), openslMode!=0);
		// The recorder and samples manager are only created after the native engine accepts the
		// configuration; on failure both stay null.
		if(ret){
	        createNewRecorder(context);
	        
	        samplesManager = new SamplesManager(getSamplesDir(context),sampleRate);
			// Samples bundled in the package are refreshed only on the first run after an install
			// or upgrade.
			if(isNewVersionCode){
				samplesManager.updateSamplesFromApk(context);
			}
		}
		return ret;
	}

	@Override
	public void exit(){
        midiManager.exit();
        shutdown();
	}
	/**
	 * Reads the stored mode, where -1 means unset. When unset it defaults to 0, or 1 for a few
	 * hard-coded device and manufacturer matches; since && binds tighter than ||, these form two
	 * separate pairs. The result is saved, so later launches reuse it even if the matching rules
	 * change.
	 */
	private int getOpenSLMode(SharedPreferences pref){
        int openslmode = pref.getInt("open_sl_mode", -1);
		if( openslmode == -1){
			openslmode = 0;

			if ( (Build.DEVICE.contains("klte") || Build.DEVICE.contains("millet")) && Build.MANUFACTURER.contains("samsung") ||
				 (Build.DEVICE.contains("D6503") && Build.MANUFACTURER.contains("Sony")) ) {
				openslmode = 1;
			}
			pref.edit().putInt("open_sl_mode", openslmode).commit();
		}
		return openslmode;
	}
	/**
	 * Compares the installed version code with the stored one, which defaults to 0. A fresh
	 * install with code 12 gives 12 > 0, so it stores 12 and returns true. A repeat launch, a
	 * downgrade, or a failed package lookup (code 0) returns false.
	 */
	private boolean newVersionCode(Context context){
		boolean isNewVersion = false;
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int previousVersionCode = prefs.getInt("appVersionCode", 0);
		if(versionCode > previousVersionCode){
		  SharedPreferences.Editor editor = prefs.edit();
		  editor.putInt("appVersionCode", versionCode);
		  editor.commit();
		  isNewVersion=true;  
		} 
		return isNewVersion;
	}
	private void ClearContent(File fileOrDirectory, boolean removeDirItSelf) {
	    if (fileOrDirectory.isDirectory()) {
	        for (File child : fileOrDirectory.listFiles()){
	            ClearContent(child, true);
	        }
	    }
	    if(removeDirItSelf)
	    	fileOrDirectory.delete();
	}
    /**
     * Below API 18 Ogg is forced whatever the preference says; otherwise a rec_type of 1 selects
     * Ogg and any other value selects the other recorder.
     */
    private boolean useOggEncoder(SharedPreferences pref) {
        int recorderType = pref.getInt("rec_type" ,0);
        return Build.VERSION.SDK_INT <  Build.VERSION_CODES.JELLY_BEAN_MR2 || recorderType == 1;
    }
	/**
	 * create the new recorder
	 * @param context from which we access record directory and preferences
	 */
	public void createNewRecorder(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Both recorders are stereo (2 channels) at the rate chosen in init. The record folder may
		// be null or empty when external storage is unusable.
		if(useOggEncoder(pref))
			recorder = new OggRecorder(context,getRecordDir(context),sampleRate, 2);
		else
			recorder= new Recorder(context,getRecordDir(context),sampleRate,2);
	}
	
    public void chooseMidiDevice() {
        midiManager.chooseMidiDevice();
    }
	
	/**
	 * Player samples are interleaved after two reserved slots: player 0 takes the even indexes
	 * from 2 and player 1 the odd ones from 3. For example, player 1, sample 3 gives 1 + 6 + 2 =
	 * 9. This layout only holds for player indexes 0 and 1.
	 */
	@Override
	public final int getSampleIndex(int playerIndex, int sampleIndex){
		return playerIndex + (sampleIndex << 1) + 2;
	}

	@Override
	public AbstractRecorder getRecorder() {
		return recorder;
	}
	public SamplesManager getSamplesManager(){
		return samplesManager;
	}
	//Native functions
	
	public native boolean initialize(int bufferSize, int sampleRate,String analysisDir,String mappingsDir,String mmapAudioCacheDir, boolean useOggRecorder, boolean useOpenSL);
	
	@Override
	public native boolean setPlayerTrack(int playerIndex,String trackPath,
			String trackId, int cachingMode, long maxCachingBytes);
	
	//players & locator actions
	
	@Override
	public native void setPlayerParameter(int playerIndex, PlayerParameter playerParam, double value);
	
	@Override
	public native boolean setCueState(int playerIndex,CueState cueState);
	
	@Override
	public native void locatorAction(int playerIndex, int locatorIndex, LocatorAction locatorAction);
	
	@Override
	public native void syncPlayer(int playerIndex);
	
	@Override
	public native void setPlayerState(int playerIndex, PlayerState playerState);
	
	@Override
	public native void setAutoGain(boolean autogain);
	
	//mixer param command
	
	@Override
	public native void setMixerParameter(MixerParameter mixerParam, double value);
	/**
	 * set db params of a player
	 */
	public native void setDbParams(int player,double[] dbParams);

    public native boolean shutdown();
	
	//recorder
	
	private native void createNewRecorder(boolean useOggRecorder);

	//fxs
	
	@Override
	public native void activateFx(int playerIndex, boolean activate);
	
	@Override
	public native void selectFx(int playerIndex, int fxIndex);
	
	@Override
	public native void setFxParam(int playerIndex,double x, double y);

	//analysis
	/**
	 * get a peak array image of the track
	 */
	public native byte[] getAnalysedPeakArray(int arrayIndex);
	public native byte[] getPlayerPeakArray(int player, int arrayIndex);
	/**
	 * get the bpm for the beatgrid
	 */
	public native float getAnalysedBpm();
	public native float getPlayerBpm(int player);
	/**
	 * get downbeat for current file 
	 */
	public native double getAnalysedDownBeat();
	public native double getPlayerDownBeat(int player);
	/**
	 * cancel analysis of player
	 */
	public native void cancelAnalysis(int player);		
	@Override
	/**
	 * Start the analysis of a track
	 */
	public native void analyseTrack(String filePath,String trackId);
	public native void removeAnalysis(String filePath);
	//listenable
	public native void getListenableParamNumber(CBTarget listenerTarget);
	
	public native String getListenableParam(CBTarget listenerTarget, int listenerIndex);

	public native boolean hasNeon();

	
	@Override
	public native boolean registerListener(CBTarget listenerTarget, String path, String classPath, String method, String jniSignature, Object listener);

	@Override
	public native boolean unRegisterListener(CBTarget listenerTarget, Object listener);

	@Override
	public native String[] getFxList();

	@Override
	public native String getLoadingErrorText(int playerIndex);

	@Override
	public native boolean midiDeviceDetected(String deviceName);

	@Override
	public native boolean midiMessageReceived(int nBytes, byte[] message);

	@Override
	public int[] getInfo() {
		return new int[]{sampleRate,bufferSize,hasNeon()?1:0};
	}

	@Override
	public native long getTotalMemoryUsedForCaching();

    @Override
    public native void setSnapAndQuantize(boolean snapAndQuantize);

    @Override
    public native void setSamplerQuantize(int QuantizeValue);

    @Override
    public native void setMasterDownBeat(int playerIndex);

	@Override
	public native void setAnalyseKey(boolean useKeyAnalysis);

	@Override
	public native void setSyncMode(int syncMode);

    @Override
    public native void setMasterLimiter(boolean on_off);
}
