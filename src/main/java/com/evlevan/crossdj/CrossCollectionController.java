package com.evlevan.crossdj;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.evlevan.crossdj.CrossInstanceAbstraction.LocatorAction;
import com.evlevan.crossdj.CrossInstanceAbstraction.PlayerParameter;
import com.evlevan.crossdj.CrossMediaStore.Collection;
import com.evlevan.crossdj.CrossMediaStore.CollectionCloud;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Keeps what a deck learns about its track in the track's row: the BPM, and in cue_loops (JSON)
 * the cue point, the last loop [startMs, endMs, lengthId, active], the loop mode and the locators
 * by number. Cloud tracks are found by track_code_id, every other track (mixes included) by the
 * library id in the collection's track_id. The engine calls the listeners below.
 */
public class CrossCollectionController {

    private static final String CUE = "cue";
    private static final String LOOP = "loop";
    private static final String LOOP_MODE = "loop_mode";
    private static final String LOCATORS = "locators";

    private final int deck;
    private final ContentResolver contentResolver;
    private String trackId;
    private Uri rowTable;
    /**
     * The track's stored values, null until loadCueLoops gave them to the engine: changes the
     * engine reports before that (while it loads the track) are not recorded.
     */
    private JSONObject cueLoops;

    public CrossCollectionController(int deck, ContentResolver contentResolver) {
        this.deck = deck;
        this.contentResolver = contentResolver;
    }

    public synchronized void setCurrentTrackIdAndTable(String trackId, Uri table) {
        this.trackId = trackId;
        rowTable = CollectionCloud.CONTENT_URI.equals(table) ? CollectionCloud.CONTENT_URI : Collection.CONTENT_URI;
        cueLoops = null;
    }

    public synchronized void saveBpm(float bpm) {
        ContentValues values = new ContentValues();
        values.put(Collection.MediaColumns.BPM, bpm);
        updateRow(values);
    }

    /**
     * Hands the stored cue, loop length and locators to the engine. A locator is set where it was
     * by seeking there, touching it, then seeking back to the start. The loop mode is not handed
     * back: the deck's loop view sets it from its own state.
     */
    public synchronized void loadCueLoops() {
        if (trackId == null)
            return;
        JSONObject stored = new JSONObject();
        Cursor c = contentResolver.query(rowTable, new String[]{Collection.MediaColumns.CUE_LOOPS}, selection(),
                new String[]{trackId}, null);
        if (c != null) {
            try {
                if (c.moveToFirst() && c.getString(0) != null)
                    stored = new JSONObject(c.getString(0));
            } catch (JSONException e) {
                Log.w("CrossCollectionController", "Unreadable cue_loops for track " + trackId);
            }
            c.close();
        }
        CrossInstanceAbstraction cross = CrossDJApplication.cross;
        if (stored.has(CUE))
            cross.setPlayerParameter(deck, PlayerParameter.AUTOCUE_POS_MS, stored.optDouble(CUE));
        JSONArray loop = stored.optJSONArray(LOOP);
        if (loop != null)
            cross.setPlayerParameter(deck, PlayerParameter.LOOP_LENGTH, loop.optInt(2));
        JSONObject locators = stored.optJSONObject(LOCATORS);
        if (locators != null && locators.length() > 0) {
            Iterator<String> numbers = locators.keys();
            while (numbers.hasNext()) {
                String number = numbers.next();
                cross.setPlayerParameter(deck, PlayerParameter.SEEK_TO, locators.optDouble(number));
                cross.locatorAction(deck, Integer.parseInt(number), LocatorAction.TOUCHED_DOWN);
                cross.locatorAction(deck, Integer.parseInt(number), LocatorAction.TOUCHED_UP);
            }
            cross.setPlayerParameter(deck, PlayerParameter.SEEK_TO, 0);
        }
        cueLoops = stored;
    }

    public synchronized void cuePosListener(double cuePosMs) {
        store(CUE, cuePosMs);
    }

    public synchronized void loopListener(float[] loopParams, int size) {
        if (size >= 4)
            store(LOOP, new JSONArray(Arrays.asList(loopParams[0], loopParams[1], loopParams[2], loopParams[3])));
    }

    public synchronized void loopModeListener(int loopMode) {
        store(LOOP_MODE, loopMode);
    }

    /**
     * [locator number, position in ms]; a negative position removes the locator.
     */
    public synchronized void locatorStateListener(float[] locatorState, int size) {
        if (cueLoops == null || size < 2)
            return;
        JSONObject locators = cueLoops.optJSONObject(LOCATORS);
        if (locators == null)
            locators = new JSONObject();
        String number = String.valueOf((int) locatorState[0]);
        if (locatorState[1] < 0)
            locators.remove(number);
        else
            put(locators, number, locatorState[1]);
        store(LOCATORS, locators);
    }

    private void store(String key, Object value) {
        if (cueLoops == null || !put(cueLoops, key, value))
            return;
        ContentValues values = new ContentValues();
        values.put(Collection.MediaColumns.CUE_LOOPS, cueLoops.toString());
        updateRow(values);
    }

    private static boolean put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private void updateRow(ContentValues values) {
        if (trackId != null)
            contentResolver.update(rowTable, values, selection(), new String[]{trackId});
    }

    private String selection() {
        return (rowTable == CollectionCloud.CONTENT_URI ? CollectionCloud.MediaColumns.TRACK_CODE_ID
                : Collection.MediaColumns.TRACK_ID) + " = ?";
    }
}
