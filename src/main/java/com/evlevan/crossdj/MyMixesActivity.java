package com.evlevan.crossdj;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lordelia.djvirtual.R;

/**
 * Shows the recorded mixes outside the collection. A mix chosen for a deck is loaded in the main
 * screen, which this screen then returns to.
 */
public class MyMixesActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_activity);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentToDisplay, new MyMixesFragment()).commit();
        }
    }

    /**
     * Called by MyMixesFragment with the mix's track extras, as the collection returns a track.
     */
    public void loadTrackInDeck(Intent data, int playerIdx) {
        CrossDJActivity mainActivity = (CrossDJActivity) CrossDJApplication.mainActivity;
        if (mainActivity != null) {
            mainActivity.loadTrackInDeck(data, playerIdx);
        }
        finish();
    }
}
