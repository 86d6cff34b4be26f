/* Stand-in for the USB MIDI library's exception thrown when the USB device could not be opened. */
package com.noisepages.nettoyeur.usb;

public class ConnectionFailedException extends UsbException {

    public ConnectionFailedException() {
        super("Connection failed");
    }
}
