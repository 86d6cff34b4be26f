/*
 * Stand-in for the USB MIDI library's background lookup of readable device names. The names come
 * from the devices' own manufacturer and product strings; there is no network lookup.
 */
package com.noisepages.nettoyeur.usb.util;

import android.os.AsyncTask;

import com.noisepages.nettoyeur.usb.UsbDeviceWithInfo;

public abstract class AsyncDeviceInfoLookup extends AsyncTask<UsbDeviceWithInfo, Void, Void> {

    @Override
    protected Void doInBackground(UsbDeviceWithInfo... devices) {
        for (UsbDeviceWithInfo device : devices) {
            device.retrieveDeviceInfo();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        onLookupComplete();
    }

    /** Called on the main thread once every device has its info. */
    protected abstract void onLookupComplete();
}
