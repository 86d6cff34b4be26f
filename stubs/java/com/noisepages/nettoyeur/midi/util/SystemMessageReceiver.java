/*
 * Stand-in for the USB MIDI library's receiver of MIDI system messages (system exclusive,
 * system common and real-time), as SystemMessageDecoder hands them over.
 */
package com.noisepages.nettoyeur.midi.util;

public interface SystemMessageReceiver {

    /** One complete system message, status byte first (sysex from 0xF0 to 0xF7). */
    void onSystemMessage(byte[] message);

    /** Drops every message. */
    class DummyReceiver implements SystemMessageReceiver {
        @Override
        public void onSystemMessage(byte[] message) {
        }
    }
}
