package com.evlevan.crossdj;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Central class to manage blinking, it prevents from having to deal with more
 * than one Runnable.
 */

public class BlinkingCentral {
    /**
     * Half period in milliseconds: the state flips every 500 ms, so a full on/off cycle lasts one
     * second.
     */
    private static final int BLINK_HALF_PERIOD_MS = 500;
    Runnable scheduledRunnable = new Runnable() {
        @Override
        public void run() {
            updateBlink();
        }
    };
    /**
     * Bound to the main looper, whatever thread builds the instance; every blink runs on the UI
     * thread.
     */
    private Handler scheduledHandler = new Handler(Looper.getMainLooper());
    public static BlinkingCentral blinkingCentral = new BlinkingCentral();
    Set<BlinkingClient> clientList = Collections.synchronizedSet(new HashSet<BlinkingClient>());
    boolean onState = false;

    public BlinkingCentral() {
        // Blinking starts here and keeps running even with no clients.
        scheduledHandler.postDelayed(scheduledRunnable, BLINK_HALF_PERIOD_MS);
    }

    private void updateBlink() {
        // Clearing pending posts first keeps at most one scheduled run.
        scheduledHandler.removeCallbacks(scheduledRunnable);
        // inverse l'etat on/off
        onState = !onState;
        // prend la liste des clients et iter dessus
        for (BlinkingClient client : clientList) {
            // envoie l'etat en reference si on souhaite faire un fondu
            client.doBlink(onState);
        }
        scheduledHandler.postDelayed(scheduledRunnable, BLINK_HALF_PERIOD_MS);
    }

    public boolean registerClient(BlinkingClient blinkingClient) {
        // check de thread
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            Log.w("BlinkingCentral", "We're not in the main thread :" + Thread.currentThread().getName());
        }
        // The set holds each client once; adding it again returns false.
        return clientList.add(blinkingClient);
    }

    public boolean unRegisterClient(BlinkingClient blinkingClient) {
        boolean isMainThread = Looper.getMainLooper().getThread() == Thread.currentThread();
        // check de thread
        if (!isMainThread) {
            Log.w("BlinkingCentral", "We're not in the main thread :" + Thread.currentThread().getName());
        }
        // on reverse l'état blinkingstate AVANT d'enlever !
        onState = !onState;
        // garantit a l'objet d'avoir un retour visuel fixe et non au milieu de son onState/offState
        blinkingClient.finishTransition();
        return clientList.remove(blinkingClient);
    }

    public interface BlinkingClient {
        void doBlink(boolean newState);

        void finishTransition();
    }
}
