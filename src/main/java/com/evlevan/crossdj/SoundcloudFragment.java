/*
 * Submitting a query starts a SearchTask, which fetches the search URL built by the remote media
 * services, parses the body as a JSON array and fills the adapter with its objects. One Bundle,
 * dataToSave, carries the page's state: the last query and the position of the tapped track. It
 * arrives through setArguments or the saved state, goes along with each track load, and is written
 * back in onSaveInstanceState. A new query or the view's destruction cancels the earlier task. The
 * controller callbacks move the list's selection and load the selected row through the same path
 * as a tap.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.ImageResizer;
import com.evlevan.crossdj.widgets.CustomSelectorListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The Cloud page: searches the cloud service's tracks by text and lists them; a tap, or the
 * engine's load_in_deck, loads the track's stream into the deck.
 */
public class SoundcloudFragment extends Fragment implements CrossFragmentInterface, SearchView.OnQueryTextListener,
        AdapterView.OnItemClickListener {

    private static final String TITLE = "Cloud";

    /**
     * Never null, because setArguments ignores a null bundle and onCreateView replaces it only
     * with a non-null one.
     */
    private Bundle dataToSave = new Bundle();
    private ListView resultList;
    private TextView descView;
    private CloudTracksAdapter mAdapter;
    private SearchTask searchTask = null;

    @Override
    public void setArguments(Bundle args) {
        if (args != null)
            dataToSave = args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A saved state, when there is one, takes precedence over the bundle from setArguments.
        if (savedInstanceState != null && savedInstanceState.getBundle(CollectionActivity.FRAGMENT_STATE_KEY) != null)
            dataToSave = savedInstanceState.getBundle(CollectionActivity.FRAGMENT_STATE_KEY);

        View view = inflater.inflate(R.layout.soundcloud_fragment, null);
        view.setTag(TITLE);
        descView = (TextView) view.findViewById(R.id.soundcloudDescView);
        mAdapter = new CloudTracksAdapter(getActivity());
        resultList = (ListView) view.findViewById(R.id.soundcloudListResult);
        resultList.setAdapter(mAdapter);
        // descView is the list's empty view, so its text shows only while there are no rows; the
        // task sets it to the no-connection or the no-tracks message.
        resultList.setEmptyView(descView);
        resultList.setOnItemClickListener(this);

        SearchView searchView = (SearchView) view.findViewById(R.id.soundcloudSearchView);
        searchView.setOnQueryTextListener(this);
        // Reopened after a load, the page shows the same search again.
        String lastSearch = dataToSave.getString("querySearch");
        // setQuery with submit true calls onQueryTextSubmit, so this starts a fresh search instead
        // of restoring old rows.
        if (lastSearch != null)
            searchView.setQuery(lastSearch, true);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() instanceof CollectionActivity)
            ((CollectionActivity) getActivity()).setTitlesFromFragment(TITLE, null, this);
    }

    @Override
    public void onDestroyView() {
        if (searchTask != null)
            searchTask.cancel(true);
        super.onDestroyView();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The query is stored before the search starts, so it is kept even when the search fails.
        dataToSave.putString("querySearch", query);
        // The earlier task is cancelled so that its late results cannot replace those of this
        // query; a cancelled AsyncTask skips onPostExecute.
        if (searchTask != null)
            searchTask.cancel(true);
        searchTask = new SearchTask();
        searchTask.execute(CrossDJApplication.remoteMediaServices.getSearchUrl(RemoteMediaServices.RemoteServices.SOUNDCLOUD, query));
        // Returning false lets SearchView also do its own handling of the submit.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing starts nothing; searches run only on submit.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Loading goes through CollectionActivity; in any other host a tap does nothing.
        if (!(getActivity() instanceof CollectionActivity))
            return;
        JSONObject track = mAdapter.getItem(position);
        // The position is saved so that onPostExecute selects this row again when the page comes
        // back with the same search. The load gets the track's id prefixed with "soundcloud:", and
        // a missing duration is passed as "0".
        dataToSave.putInt(CollectionActivity.POSITION_KEY, position);
        ((CollectionActivity) getActivity()).loadTrackFromRemoteMedia(track.optString("download_id"),
                "soundcloud:" + track.optString("id"), String.valueOf(track.optLong("duration")), track.optString("title"),
                track.optString("artist"), track.optString("cover"), RemoteMediaServices.RemoteServices.SOUNDCLOUD, dataToSave);
    }

    /**
     * Asks the service for the tracks matching the text (an URL), off the UI thread.
     */
    private class SearchTask extends AsyncTask<String, Void, JSONArray> {

        @Override
        protected JSONArray doInBackground(String... urls) {
            try {
                // An HTTP error status makes getInputStream throw, so it ends like a lost
                // connection: the task returns null and the no-connection message shows.
                HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                try {
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the stream, which stops the loop.
                    for (int n; (n = in.read(buffer)) > 0; )
                        body.write(buffer, 0, n);
                    in.close();
                    // The body is decoded as UTF-8 in one piece, so multi-byte characters split
                    // across buffer reads stay intact.
                    return new JSONArray(body.toString("UTF-8"));
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                return null;
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONArray tracks) {
            // Once the view is gone, the results are dropped.
            if (getView() == null)
                return;
            // Rows of the previous search are cleared first, also when this search failed.
            mAdapter.clear();
            if (tracks == null) {
                descView.setText(R.string.no_internet_connect_and_try_again);
                return;
            }
            descView.setText("No tracks found");
            for (int i = 0; i < tracks.length(); i++)
                mAdapter.add(tracks.optJSONObject(i));
            // The saved position is applied once and then removed, so later searches do not jump
            // to it.
            if (dataToSave.containsKey(CollectionActivity.POSITION_KEY)) {
                resultList.setSelection(dataToSave.getInt(CollectionActivity.POSITION_KEY));
                dataToSave.remove(CollectionActivity.POSITION_KEY);
            }
        }
    }

    /**
     * Found tracks in song rows: title, artist, duration and cover.
     */
    private static class CloudTracksAdapter extends ArrayAdapter<JSONObject> {

        private final ImageResizer imageLoader;

        CloudTracksAdapter(Context context) {
            // Resource id 0 is passed because getView inflates its own row layout.
            super(context, 0);
            imageLoader = new ImageResizer(context, context.getResources().getDimensionPixelSize(R.dimen.cover_size));
            imageLoader.setLoadingImage(R.drawable.artwork_default);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused; every field, the cover included, is set again below, so
            // nothing from the row's earlier track remains.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.listitem_with_cover, parent, false);
            JSONObject track = getItem(position);
            ((TextView) row.findViewById(R.id.displayname)).setText(track.optString("title"));
            ((TextView) row.findViewById(R.id.title)).setText(track.optString("artist"));
            ((TextView) row.findViewById(R.id.duration)).setText(
                    CollectionUtils.convertTimeToPresentableString(track.optLong("duration"), true));
            imageLoader.loadImage(track.optString("cover"), (ImageView) row.findViewById(R.id.cover));
            return row;
        }
    }

    @Override
    public void performNavigation(int value) {
        // Only the sign of value counts: positive moves the selection one way, negative the other,
        // and 0 does nothing. Lists that are not a CustomSelectorListView ignore it.
        if (value != 0 && resultList instanceof CustomSelectorListView)
            ((CustomSelectorListView) resultList).moveControlledSelection(value > 0);
    }

    @Override
    public void performLoadInDeck(int deck) {
        // The deck argument is not used; when no row is selected (position below 0), nothing
        // loads.
        if (getView() != null && resultList.getSelectedItemPosition() >= 0)
            onItemClick(resultList, resultList.getSelectedView(), resultList.getSelectedItemPosition(), resultList.getSelectedItemId());
    }

    @Override
    public void performSelection(int value) {
        // The page has no nested level to enter or leave.
    }

    @Override
    public boolean performBackOperation() {
        // Returns false: this page takes no back step of its own.
        return false;
    }

    @Override
    public int getFirstVisibleIndex() {
        // Returns 0 before the view is created.
        return resultList != null ? resultList.getFirstVisiblePosition() : 0;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key that onCreateView reads back.
        outState.putBundle(CollectionActivity.FRAGMENT_STATE_KEY, dataToSave);
    }
}
