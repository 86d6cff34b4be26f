/*
 * Stand-in for the USB MIDI library's system message decoder. It takes the bytes of MIDI system
 * messages (status 0xF0 to 0xFF and their data bytes) and passes each complete message to its
 * receiver; channel messages are left to the caller.
 */
package com.noisepages.nettoyeur.midi.util;

import java.io.ByteArrayOutputStream;

public class SystemMessageDecoder {

    private final SystemMessageReceiver receiver;
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();
    // Data bytes still expected by the pending system common message; -1 while inside a sysex.
    private int missing = 0;

    public SystemMessageDecoder(SystemMessageReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * @return true if the byte belongs to a system message and was taken, false for channel
     * messages and their data bytes.
     */
    public boolean decodeByte(byte b) {
        int v = b & 0xff;
        if (v >= 0xf8) {
            // Real-time bytes may come anywhere, even inside a sysex, and stand alone.
            receiver.onSystemMessage(new byte[]{b});
            return true;
        }
        if (v < 0x80) {
            if (missing == 0)
                return false;
            message.write(b);
            if (missing > 0 && --missing == 0)
                flush();
            return true;
        }
        if (v == 0xf7 && missing == -1) {
            message.write(b);
            flush();
            return true;
        }
        // Any other status byte ends a pending message.
        missing = 0;
        message.reset();
        if (v < 0xf0)
            return false;
        message.write(b);
        switch (v) {
            case 0xf0:
                missing = -1;
                break;
            case 0xf1:
            case 0xf3:
                missing = 1;
                break;
            case 0xf2:
                missing = 2;
                break;
            default:
                // 0xF6, a stray 0xF7 and the undefined 0xF4/0xF5 stand alone.
                flush();
        }
        return true;
    }

    private void flush() {
        byte[] bytes = message.toByteArray();
        message.reset();
        missing = 0;
        receiver.onSystemMessage(bytes);
    }
}
