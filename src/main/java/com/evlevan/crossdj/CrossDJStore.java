package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.adapters.InAppArrayAdapter;
import com.evlevan.crossdj.objects.InAppDesc;

import java.util.List;

/**
 * The in-app store: lists the billing manager's items with their price or owned badge. A tap on
 * an item not owned starts its purchase.
 */
public class CrossDJStore extends Activity implements InAppBillingManager.InAppBillingListener,
        AdapterView.OnItemClickListener {

    private InAppArrayAdapter mAdapter;

    /**
     * Queries the items and their prices off the UI thread, then shows them.
     */
    private class LoadInAppTask extends AsyncTask<Void, Void, List<InAppDesc>> {
        @Override
        protected List<InAppDesc> doInBackground(Void... params) {
            return CrossDJApplication.iabManager.getInAppDetailsSync();
        }

        @Override
        protected void onPostExecute(List<InAppDesc> inApps) {
            mAdapter.clear();
            mAdapter.addAll(inApps);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crossdj_store);

        findViewById(R.id.crossDJStoreCloseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mAdapter = new InAppArrayAdapter(this);
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);

        // Registered before the loading task walks the listeners, and kept while stopped, so a
        // purchase result (delivered before onResume) reaches the list.
        CrossDJApplication.iabManager.registerInAppBillingListener(this);
        new LoadInAppTask().execute();
    }

    @Override
    protected void onDestroy() {
        CrossDJApplication.iabManager.unRegisterInAppBillingListener(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!CrossDJApplication.iabManager.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        InAppDesc inAppDesc = mAdapter.getItem(position);
        if (inAppDesc != null && !inAppDesc.isOwnedByUser()) {
            CrossDJApplication.iabManager.buyInapp(inAppDesc.getSku(), this);
        }
    }

    /**
     * The list holds the manager's own items, so redrawing it shows the new state. It may be
     * called from the loading thread.
     */
    @Override
    public void onSuccessTransaction(String productId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Sets an item's background picture on its row.
     */
    public void loadImage(int drawableRes, View row) {
        row.setBackgroundResource(drawableRes);
    }
}
