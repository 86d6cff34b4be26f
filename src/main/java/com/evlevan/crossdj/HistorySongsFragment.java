/*
 * Shows the tracks of one history entry as a list and loads a tapped or deck-selected track into
 * the player. setArguments turns a "history_id" into the content URI that the loader started in
 * constructListView queries. Each finished cursor is swapped into the adapter, and the hosting
 * CollectionActivity gets a subtitle with the track count. On a click, the row's table tag decides
 * which table is queried for the track's id before the activity is asked to load it. Image loading
 * is paused during flings and told to exit early while the fragment is paused.
 */
package com.evlevan.crossdj;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.adapters.HistorySongsAdapter;
import com.evlevan.crossdj.loaders.HistoryLoader;

public class HistorySongsFragment extends AbstractSongsFragment<Cursor,HistorySongsAdapter> implements AbsListView.OnScrollListener {

	/**
	 * Stays null until setArguments receives a history id; onCreateLoader and getCurrentListUri
	 * hand it on unchanged.
	 */
	Uri uriToLoad;
	/**
	 * Holds -1 until a "history_id" argument arrives.
	 */
	long historyId=-1;

	@Override
	public void setArguments(Bundle args) {
		// A Bundle without "history_id" leaves the previous id and URI in place.
		if (args != null && args.containsKey("history_id")){

			historyId = args.getLong("history_id");
			uriToLoad = CrossMediaStore.HistoryTracks.getContentUri(historyId);
			
		}
	}

	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The loader id is ignored because this fragment runs a single loader.
		return new HistoryLoader(getActivity(), uriToLoad);
	}

	@Override
	protected void changeData(Cursor data) {
		mAdapter.changeCursor(data);
	}

	@Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    	super.onLoadFinished(loader, data);
    	// Only a CollectionActivity has a title bar to update, so other hosts get the data without
    	// a subtitle.
    	if(getActivity() instanceof CollectionActivity){
			int numberOfTracks = data.getCount();
			// Example: 1 row gives "1 track" and 3 rows give "3 tracks"; with mSubtitle "Party"
			// the first becomes "Party - 1 track", and with an empty subtitle no separator is
			// added.
			String numberTracksString = numberOfTracks + " track"+(numberOfTracks!=1?"s":"");
			String subtitlePrefix =  mSubtitle.isEmpty()?mSubtitle:mSubtitle+" - ";
			((CollectionActivity)getActivity()).setTitlesFromFragment(mTitle, subtitlePrefix+numberTracksString,this);
		}
	}

	@Override
    public void onLoaderReset(Loader<Cursor> loader) {        
		// Drops the adapter's reference to the cursor the loader is about to invalidate.
		mAdapter.changeCursor(null);
    }
    
	@Override
	public boolean performBackOperation() {
		// Returns false outside a CollectionActivity so the caller can handle back itself;
		// otherwise it goes back to the history list.
		boolean result = false;
		if(getActivity() instanceof CollectionActivity){
			((CollectionActivity)getActivity()).startFragment(new HistoryFragment());
			result = true;
		}
		
		return result;
	}
	
	@Override
	public int getFirstVisibleIndex() {
		return 0;
	}

	@Override
	protected Uri getCurrentListUri() {
		return uriToLoad;
	}
	@Override
	protected View createMainView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.simple_list_fragment, null);
	}
	@Override
	protected void constructListView(View view, LayoutInflater inflater) {

		// History lists offer no analysis, sort or search menus.
		setHasAnalysisOptions(false);
		setHasSortOrderOptions(false);
		setHasSearchOptions(false);

		// restartLoader runs the query again each time the list view is built instead of reusing
		// an earlier cursor.
		getLoaderManager().restartLoader(7, null, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	    // Created without a cursor; onLoadFinished supplies one once the query completes.
	    mAdapter = new HistorySongsAdapter(getActivity(), null, 0);
	    setListAdapter(mAdapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// The clicked position travels in dataToSave into loadTrack.
		saveCursorPositionAndData(position);
		
		// The adapter tags each row with its source table: "collection", "myMixes" or
		// "collectionCloud"; any other tag loads nothing.
		String tableRef = (String) v.getTag(R.id.table_ref_id);
		
		fillTrackInfoAndLoadTrack(tableRef, position, id);
	}
	
	private void saveCursorPositionAndData(int position) {
		if (dataToSave == null)
			dataToSave = new Bundle();
		dataToSave.putInt("cursorPosition", position);
		
	}



	private void fillTrackInfoAndLoadTrack(String tableRef, int cursorPosition, long refId) {

        Cursor c = mAdapter.getCursor();
        // An empty cursor or a position out of range makes moveToPosition fail, and the click does
        // nothing.
        if (c != null && c.moveToPosition(cursorPosition)) {
        	
        	String title = c.getString(HistorySongsAdapter.TITLE_COL_INDEX);
        	String artist = c.getString(HistorySongsAdapter.ARTIST_COL_INDEX);
        	String track_path = c.getString(HistorySongsAdapter.TRACK_PATH_COL_INDEX);
        	String coverArtPath = c.getString(HistorySongsAdapter.COVER_ART_COL_INDEX);
        	long length = 0;
        	String duration = c.getString(HistorySongsAdapter.DURATION_COL_INDEX);
        	// Only an all-digit duration is parsed: "215000" gives 215000, while null or "3:35"
        	// leaves length at 0. The cloud branch passes the raw string instead.
        	if(duration != null && duration.matches("\\d+")){
        		length = Long.parseLong(duration);
        	}

            Cursor trackIdCursor;
            Uri queryUri;
            long track_id;
            String track_unique_id;
        	
        	// Collection rows: refId is the row _id, and its track_id column is the id handed to
        	// the player.
        	if("collection".equals(tableRef)){

            	queryUri = CrossMediaStore.Collection.CONTENT_URI;
            	trackIdCursor = getActivity().getContentResolver().query(queryUri, new String[]{"track_id"}, 
            			"_id =?", new String[]{String.valueOf(refId)}, null);

            	if (trackIdCursor != null) {
            		if(trackIdCursor.moveToFirst()){   
            			track_id = trackIdCursor.getLong(0);
            			// Each branch closes the lookup cursor before calling the activity, and
            			// also when no row matched.
            			trackIdCursor.close();
               
            			((CollectionActivity)getActivity()).loadTrack(track_path, 
            					track_id,
            					length, 
            					title, 
            					artist, 
            					coverArtPath,
            					dataToSave,
            					refId,
            					CrossMediaStore.Collection.CONTENT_URI.toString());
            		}else{
            			trackIdCursor.close();
            			}
            	}
        	}else if("myMixes".equals(tableRef)){

            	// Mix rows: the platform media store row whose _data file path equals track_path
            	// supplies the id.
            	queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            	trackIdCursor = getActivity().getContentResolver().query(queryUri, new String[]{"_id"}, 
            			"_data =?", new String[]{track_path}, null);

            	if (trackIdCursor != null) {
            		if(trackIdCursor.moveToFirst()){   
            			track_id = trackIdCursor.getLong(0);
            			trackIdCursor.close();
               
            			((CollectionActivity)getActivity()).loadTrack(track_path, 
            					track_id,
            					length, 
            					title, 
            					artist, 
            					coverArtPath,
            					dataToSave,
            					refId,
            					CrossMediaStore.MyMixes.CONTENT_URI.toString());
            		}else{
            			trackIdCursor.close();
            			}
            	}
	        } else if("collectionCloud".equals(tableRef)){
	        	
	        	// Cloud rows: the string track_code_id identifies the track for the remote loader
	        	// instead of a numeric id.
	        	queryUri = CrossMediaStore.CollectionCloud.CONTENT_URI;
	        	trackIdCursor = getActivity().getContentResolver().query(queryUri, new String[]{"track_code_id"}, 
	        			"_id =?", new String[]{String.valueOf(refId)}, null);
	        	
	        	if (trackIdCursor != null) {
	        		if(trackIdCursor.moveToFirst()){   
	        			track_unique_id = trackIdCursor.getString(0);
	        			trackIdCursor.close();

	        			( (CollectionActivity)getActivity() ).loadTrackFromRemoteMedia(track_path, 
	        					track_unique_id, 
	        					duration,
	        					title,
	        					artist,
	        					coverArtPath,
	        					RemoteMediaServices.RemoteServices.SOUNDCLOUD,
								dataToSave);
	        		}else{
	        			trackIdCursor.close();
	        			}
	        	}
	        	
	        	
	        }
        	
        }

	}
	
	


	
	@Override
	public void onPause() {
		super.onPause();

		// Clears any fling pause so pending image work is not left blocked, then tells it to stop
		// early while the fragment is hidden.
		mAdapter.getImageLoader().setPauseWork(false);
		mAdapter.getImageLoader().setExitTasksEarly(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		mAdapter.getImageLoader().setExitTasksEarly(false);

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Image work waits during a fling and resumes for touch scrolling or idle.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			mAdapter.getImageLoader().setPauseWork(true);
		} else {
			mAdapter.getImageLoader().setPauseWork(false);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void performLoadInDeck(int deckNo) {
		// Needs a visible list and a CollectionActivity, since the click path casts to it.
		if(!mListShown)return;
		if(getView() == null)return;

		if(!(getActivity() instanceof CollectionActivity))return;
		ListView lv = getListView();
		if(lv != null && lv.getVisibility()==ListView.VISIBLE ){
			
			// The selected position is -1 when nothing is selected, e.g. in touch mode, so only a
			// real selection is loaded through the click path.
			int cPosition = lv.getSelectedItemPosition();
			if(cPosition >=0 && mAdapter.getCount() > 0)
				onListItemClick(getListView(), lv.getSelectedView(), cPosition, lv.getSelectedItemId());
		}
	}



	@Override
	public void performSelection(int value) {
		if(getView() == null)return;
		// A negative value means back; other values are ignored here.
		if (value < 0) {
			performBackOperation();
		}
	}
}
