package com.evlevan.crossdj;

import android.app.Activity;
import android.app.Application;

/**
 * The app object: starts the audio engine and the billing manager when the process starts, and
 * holds what every screen shares.
 */
public class CrossDJApplication extends Application {

    public static CrossInstanceAbstraction cross = null;
    public static boolean nativeInitialized = false;
    public static InAppBillingManager iabManager = null;
    public static RemoteMediaServices remoteMediaServices = null;
    /**
     * The activity of the main screen while it exists.
     */
    public static Activity mainActivity = null;
    /**
     * Per deck: 0 empty or failed, 1 loading and analysing, 2 loaded and analysed.
     */
    public static int[] deckStateFlags = new int[2];
    /**
     * Per deck, the track id the engine last loaded, until a deck restoring its state takes it.
     */
    static final String[] idsLoaded = new String[2];

    public AutomixEngine automixEngine = null;

    @Override
    public void onCreate() {
        super.onCreate();
        cross = new CrossNativeInterface();
        nativeInitialized = cross.init(this);
        iabManager = new InAppBillingManager(this);
        remoteMediaServices = new RemoteMediaServices(this);
        automixEngine = new AutomixEngine();
    }

    public static void setIdLoaded(int deck, String trackId) {
        idsLoaded[deck] = trackId;
    }

    public static String consumeIdLoaded(int deck) {
        String trackId = idsLoaded[deck];
        idsLoaded[deck] = null;
        return trackId;
    }
}
