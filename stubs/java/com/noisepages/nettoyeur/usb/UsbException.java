/* Stand-in for the USB MIDI library's base USB exception. */
package com.noisepages.nettoyeur.usb;

import java.io.IOException;

public class UsbException extends IOException {

    public UsbException(String message) {
        super(message);
    }
}
