package com.evlevan.crossdj;

import com.evlevan.crossdj.widgets.Vumeter;

/**
 * Feeds the level meters from the engine's MIXER "vu_meters" callback: meter 0 is the master,
 * 1 deck A and 2 deck B.
 */
public class VolumesListenerFactory {

    private final Vumeter[] vumeters = new Vumeter[3];

    public void setVumeter(int idx, Vumeter vumeter) {
        vumeters[idx] = vumeter;
    }

    /**
     * Called from native code: volumes[i], from 0 to 1, is meter i's level.
     */
    public void volumesListener(float[] volumes, int size) {
        for (int i = 0; i < Math.min(size, vumeters.length); i++) {
            Vumeter vumeter = vumeters[i];
            if (vumeter != null) {
                vumeter.setVolume(volumes[i]);
            }
        }
    }
}
