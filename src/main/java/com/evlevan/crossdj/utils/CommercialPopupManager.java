/*
 * Builds a fresh title-less dialog from the commercial_popup layout on each run() call, wires its
 * two buttons, then shows it. The stored activity both hosts the dialog and receives the purchase
 * flow or the store launch.
 */
package com.evlevan.crossdj.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossDJStore;
import com.evlevan.crossdj.InAppBillingManager;

/**
 * The upsell popup of the free app: it offers the pack of all features. Buy starts its purchase,
 * or opens the store when billing is not set up.
 */
public class CommercialPopupManager {

    private final Activity activity;

    public CommercialPopupManager(Activity activity) {
        this.activity = activity;
    }

    public void run() {
        final Dialog dialog = new Dialog(activity);
        // The no-title feature has to be requested before setContentView, or the window raises an
        // error.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.commercial_popup);
        dialog.findViewById(R.id.buyInAppBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first closes the popup whichever path follows, so it does not stay
                // over the purchase screen or the store.
                dialog.dismiss();
                if (CrossDJApplication.iabManager != null) {
                    CrossDJApplication.iabManager.buyInapp(InAppBillingManager.SKU_FULL_FEATURES, activity);
                } else {
                    activity.startActivity(new Intent(activity, CrossDJStore.class));
                }
            }
        });
        dialog.findViewById(R.id.closeCommercialPopupBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
