/* Stand-in for the USB MIDI library's exception thrown when the USB device is not open. */
package com.noisepages.nettoyeur.usb;

public class DeviceNotConnectedException extends UsbException {

    public DeviceNotConnectedException() {
        super("Device not connected");
    }
}
