package com.evlevan.crossdj;

/**
 * A view whose named parameters can be read and followed.
 */
public interface MV_View {

    /**
     * Told when a followed parameter changes.
     */
    interface Listener {
        void parameterChanged(String param, float value);
    }

    /**
     * Follows one parameter; false when the view refuses the listener.
     */
    boolean addListener(Listener listener, String param);

    boolean removeListener();

    float getParameter(String param);
}
