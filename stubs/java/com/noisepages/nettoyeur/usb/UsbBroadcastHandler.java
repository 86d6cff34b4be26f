/*
 * Stand-in for the USB MIDI library's handler of USB broadcasts: the answer to a permission
 * request and the detaching of a device (see UsbDeviceWithInfo.installBroadcastHandler).
 */
package com.noisepages.nettoyeur.usb;

import android.hardware.usb.UsbDevice;

public interface UsbBroadcastHandler {

    void onPermissionGranted(UsbDevice device);

    void onPermissionDenied(UsbDevice device);

    void onDeviceDetached(UsbDevice device);
}
