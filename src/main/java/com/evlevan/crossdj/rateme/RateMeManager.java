package com.evlevan.crossdj.rateme;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;

import com.lordelia.djvirtual.R;

/**
 * Asks for a rating in the store once the app has been opened a few times. "Later" asks again
 * after as many openings; "Rate now" and "Don't ask" end the prompts.
 */
public class RateMeManager {

    private static final String PREF_LAUNCHES = "rateme_launches";
    private static final String PREF_DONT_ASK = "rateme_dont_ask";
    private static final int LAUNCHES_BEFORE_ASKING = 5;

    private final Activity activity;

    public RateMeManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Counts this opening and shows the prompt when the count is reached.
     */
    public void run() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (prefs.getBoolean(PREF_DONT_ASK, false)) {
            return;
        }
        int launches = prefs.getInt(PREF_LAUNCHES, 0) + 1;
        prefs.edit().putInt(PREF_LAUNCHES, launches).apply();
        if (launches < LAUNCHES_BEFORE_ASKING) {
            return;
        }

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rate_me);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.ratenow:
                        prefs.edit().putBoolean(PREF_DONT_ASK, true).apply();
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException ignore) {
                        }
                        break;
                    case R.id.later:
                        prefs.edit().putInt(PREF_LAUNCHES, 0).apply();
                        break;
                    case R.id.dontask:
                        prefs.edit().putBoolean(PREF_DONT_ASK, true).apply();
                        break;
                }
                dialog.dismiss();
            }
        };
        dialog.findViewById(R.id.ratenow).setOnClickListener(listener);
        dialog.findViewById(R.id.later).setOnClickListener(listener);
        dialog.findViewById(R.id.dontask).setOnClickListener(listener);
        dialog.show();
    }
}
