/*
 * Stand-in for the USB MIDI library's raw byte receiver (the published library is not served by
 * any registry). Receives raw MIDI bytes, optionally grouped in blocks.
 */
package com.noisepages.nettoyeur.common;

public interface RawByteReceiver {

    void onBytesReceived(int nBytes, byte[] buffer);

    /** Returns true if the receiver wants the following bytes grouped until endBlock. */
    boolean beginBlock();

    void endBlock();
}
