package com.noisepages.nettoyeur.usb;

/** Stand-in for the USB MIDI library's exception thrown when the USB device could not be opened. */
public class ConnectionFailedException extends UsbException {

    public ConnectionFailedException() {
        super("Connection failed");
    }
}
