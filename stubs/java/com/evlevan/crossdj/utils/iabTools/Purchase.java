/*
 * Stand-in for the Google Play in-app billing helper (Purchase): an item the user owns.
 */
package com.evlevan.crossdj.utils.iabTools;

public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "Purchase: " + sku;
    }
}
