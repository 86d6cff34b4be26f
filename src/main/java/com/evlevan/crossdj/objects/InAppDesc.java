package com.evlevan.crossdj.objects;

/**
 * An in-app item of the store: its sku, its texts and pictures, its price and whether the user owns it.
 */
public class InAppDesc {
    private final String sku;
    private final int titleResId, descResId, backgroundResId, logoResId;
    private String inAppPrice = null;
    private boolean ownedByUser = false;

    /**
     * @param logoResId 0 when the item has no logo
     * @param popupResId the item's upsell picture, which the popups take from their layouts
     */
    public InAppDesc(String sku, int titleResId, int descResId, int backgroundResId, int logoResId, int popupResId) {
        this.sku = sku;
        this.titleResId = titleResId;
        this.descResId = descResId;
        this.backgroundResId = backgroundResId;
        this.logoResId = logoResId;
    }

    public String getSku() {
        return sku;
    }

    public boolean isOwnedByUser() {
        return ownedByUser;
    }

    public void setOwnedByUser(boolean ownedByUser) {
        this.ownedByUser = ownedByUser;
    }

    public String getInAppPrice() {
        return inAppPrice;
    }

    public void setInAppPrice(String inAppPrice) {
        this.inAppPrice = inAppPrice;
    }

    public int getInAppTitleResourceId() {
        return titleResId;
    }

    public int getInAppDescResourceId() {
        return descResId;
    }

    public int getInAppBackgroundResourceId() {
        return backgroundResId;
    }

    public int getInAppLogoResourceId() {
        return logoResId;
    }
}
