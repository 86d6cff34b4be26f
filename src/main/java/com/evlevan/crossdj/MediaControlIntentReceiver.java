/*
 * Maps media key presses to the player. Play-pause and the headset hook always toggle, while play
 * and pause toggle only when the state differs, so repeated play or pause presses have no effect.
 */
package com.evlevan.crossdj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Receives the headset and lock screen media buttons and plays or pauses the deck that
 * CrossDJActivity's RemoteControlClientManager points it at.
 */
public class MediaControlIntentReceiver extends BroadcastReceiver {

    /**
     * Static, so every receiver instance reads the same player; null means there is no deck to
     * drive.
     */
    public static PlayerFragment playerFragment = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Read once, so the null check and the calls below use the same player even if the field
        // changes meanwhile.
        PlayerFragment player = playerFragment;
        // Only key-down acts, so one press, which sends a down and then an up, toggles only once.
        if (event == null || player == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                player.togglePlayPause();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (!player.isPlaying()) {
                    player.togglePlayPause();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (player.isPlaying()) {
                    player.togglePlayPause();
                }
                break;
        }
    }
}
