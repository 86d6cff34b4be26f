/*
 * Defines what the app asks of its audio engine: deck, mixer, effects, sampler, recorder, analysis
 * and MIDI calls, with the enums naming their targets and parameters. Callers address decks by
 * index 0 and 1 and register callbacks by target, property path, class, method name and JNI
 * signature, as AutomixEngine does for deck positions.
 */
package com.evlevan.crossdj;

import android.content.Context;

import com.evlevan.crossdj.audio.AbstractRecorder;

/**
 * What the app asks of its audio engine. CrossNativeInterface implements it over the native
 * libraries; the app reaches it through CrossDJApplication.cross.
 */
public interface CrossInstanceAbstraction {

	/**
	 * Targets of the engine's callbacks (registerListener). The native side receives the objects.
	 */
	enum CBTarget {
		/**
		 * PLAYER_A and PLAYER_B are the targets AutomixEngine uses for the position callbacks of
		 * decks 0 and 1.
		 */
		PLAYER_A, PLAYER_B, ANALYSER, ANALYSER_PLAYER_A, ANALYSER_PLAYER_B, SAMPLER_A, SAMPLER_B,
		MIXER, FX_A, FX_B, RECORDER, MIDI, COLLECTION_COMMAND
	}

	enum PlayerState {
		PLAY, PAUSE, STOP
	}

	enum PlayerParameter {
		SEEK_TO, AUTOCUE_POS_MS, PITCH_MODE, PITCH_VALUE, PITCH_RANGE, BEND, JOG_START, JOG_MOVE, JOG_END,
		LOOP, LOOP_LENGTH, LOOP_MODE, MOVE_BEAT_GRID, STRETCH_BEAT_GRID, STRETCH_BEAT_GRID_FACTOR,
		END_EDITING_BEAT_GRID
	}

	enum CueState {
		ON, OFF
	}

	enum MixerParameter {
		MASTER_VOL, CROSS_FADER, VOLUME_A, VOLUME_B, EQ_BASS_A, EQ_BASS_B, EQ_MID_A, EQ_MID_B,
		EQ_TREBBLE_A, EQ_TREBBLE_B, MONITOR_A, MONITOR_B, MIX_MODE, INVERT_SPLIT_MONO, EQ_PRESET,
		SAMPLER_GAIN_A, SAMPLER_GAIN_B
	}

	enum LocatorAction {
		TOUCHED_DOWN, TOUCHED_UP, REMOVE
	}

	/**
	 * Auto loop lengths, shortest first: the ordinal is what the engine receives.
	 */
	enum AutoLoopLengthId {
		/**
		 * The ordinal goes to the engine, so singleBeat is 5 and beat4 is 7; reordering these
		 * changes what the engine receives.
		 */
		thirtySecondthBeat, sixteenthBeat, eighthBeat, quarterBeat, halfBeat, singleBeat, beat2, beat4,
		beat8, beat16, beat32
	}

	boolean init(Context context);

	void exit();

	int getSampleIndex(int playerIndex, int sampleIndex);

	AbstractRecorder getRecorder();

	boolean setPlayerTrack(int playerIndex, String trackPath, String trackId, int cachingMode, long maxCachingBytes);

	/**
	 * Every parameter travels as a double: callers pass SEEK_TO and AUTOCUE_POS_MS in ms and
	 * LOOP_LENGTH as an int.
	 */
	void setPlayerParameter(int playerIndex, PlayerParameter playerParam, double value);

	boolean setCueState(int playerIndex, CueState cueState);

	void locatorAction(int playerIndex, int locatorIndex, LocatorAction locatorAction);

	void syncPlayer(int playerIndex);

	void setPlayerState(int playerIndex, PlayerState playerState);

	void setAutoGain(boolean autogain);

	/**
	 * AutomixEngine sends CROSS_FADER values from 0 (deck 0) to 1 (deck 1).
	 */
	void setMixerParameter(MixerParameter mixerParam, double value);

	void activateFx(int playerIndex, boolean activate);

	void selectFx(int playerIndex, int fxIndex);

	void setFxParam(int playerIndex, double x, double y);

	byte[] getAnalysedPeakArray(int arrayIndex);

	byte[] getPlayerPeakArray(int playerIndex, int arrayIndex);

	float getAnalysedBpm();

	float getPlayerBpm(int playerIndex);

	double getAnalysedDownBeat();

	double getPlayerDownBeat(int playerIndex);

	void cancelAnalysis(int playerIndex);

	void analyseTrack(String filePath, String trackId);

	/**
	 * jniSignature describes the listener method, e.g. "(D)V" for one taking a double and
	 * returning nothing.
	 */
	boolean registerListener(CBTarget listenerTarget, String path, String classPath, String method, String jniSignature, Object listener);

	boolean unRegisterListener(CBTarget listenerTarget, Object listener);

	String[] getFxList();

	String getLoadingErrorText(int playerIndex);

	boolean midiDeviceDetected(String deviceName);

	boolean midiMessageReceived(int nBytes, byte[] message);

	int[] getInfo();

	long getTotalMemoryUsedForCaching();

	void setSnapAndQuantize(boolean snapAndQuantize);

	void setSamplerQuantize(int quantizeValue);

	void setMasterDownBeat(int playerIndex);

	void setAnalyseKey(boolean useKeyAnalysis);

	void setSyncMode(int syncMode);

	void setMasterLimiter(boolean on);
}
