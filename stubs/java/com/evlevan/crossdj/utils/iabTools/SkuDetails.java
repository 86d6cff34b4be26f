/*
 * Stand-in for the Google Play in-app billing helper (SkuDetails): an item's listing in the store.
 */
package com.evlevan.crossdj.utils.iabTools;

public class SkuDetails {
    private final String price;

    SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
