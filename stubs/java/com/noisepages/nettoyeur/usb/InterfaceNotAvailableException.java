/* Stand-in for the USB MIDI library's exception thrown when the USB interface could not be claimed. */
package com.noisepages.nettoyeur.usb;

public class InterfaceNotAvailableException extends UsbException {

    public InterfaceNotAvailableException() {
        super("Interface not available");
    }
}
