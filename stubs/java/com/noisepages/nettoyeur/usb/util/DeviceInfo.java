/* Stand-in for the USB MIDI library's readable device description (vendor and product). */
package com.noisepages.nettoyeur.usb.util;

public class DeviceInfo {

    private final String vendor;
    private final String product;

    public DeviceInfo(String vendor, String product) {
        this.vendor = vendor;
        this.product = product;
    }

    @Override
    public String toString() {
        return vendor + " " + product;
    }
}
