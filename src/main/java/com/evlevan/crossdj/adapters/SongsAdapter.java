/*
 * Binds a track cursor to rows that show the cover, artist-album line, title, duration and
 * optional BPM. Text colours and a lock overlay come from shared static state in
 * CollectionActivity and from the purchase state. indexSectionsForColumn starts a background task
 * that turns the sorted column's values into section names and start rows. When the task finishes,
 * it publishes mSectionMap and sections, which the SectionIndexer methods read for fast scrolling.
 * Starting a new indexing cancels the previous task and clears the sections until the new result
 * arrives.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.ImageCache;
import com.evlevan.crossdj.utils.ImageResizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SongsAdapter extends CursorAdapter implements SectionIndexer{


    public interface IndexerListener {
        public void onIndexerCompleted();
    }

	public static class ViewHolder {
		public TextView title;
		public TextView duration;
		public TextView name;
		public TextView bpm;
		public ImageView cover;
        public View lockedTrack;
		protected ViewHolder(){}
	}
	
	protected LayoutInflater inflater=null;
	
	int mImageSize;
	ImageResizer mImageLoader;
	
	/**
	 * Maps each section name to the row where it starts. The map's iteration order is the section
	 * order. It is null while an indexing is running or when the last result was empty.
	 */
	private Map<String, Integer> mSectionMap;
	private String[] sections;
	
	public SongsAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mImageSize = context.getResources().getDimensionPixelSize(R.dimen.cover_size);
		mImageLoader = new ImageResizer(context, mImageSize);
		// Rows show this placeholder until their album art has loaded.
		mImageLoader.setLoadingImage(R.drawable.artwork_default);

		// Image cache only when the context is a FragmentActivity
		if (context instanceof FragmentActivity) {
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(context, "thumbs");
			cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory
			mImageLoader.addImageCache(((FragmentActivity) context).getSupportFragmentManager(), cacheParams);
		}
	}
	private IndexerConstructer currentIndexConstructer = null;

	/**
	 * Clears the current sections at once, so getPositionForSection returns 0 until the new task
	 * finishes. rows must be the values of the sorted column in cursor order, because the stored
	 * positions are indexes into this list.
	 */
	public void indexSectionsForColumn (String column, boolean isAscendant, ArrayList<String> rows){

        mSectionMap = null;
        sections = null;
        if(currentIndexConstructer != null)
            currentIndexConstructer.cancel(true);

        currentIndexConstructer = new IndexerConstructer(column, isAscendant);
        currentIndexConstructer.execute(rows);
	}
	
	private class IndexerConstructer extends AsyncTask<ArrayList<String>, Void, Map<String, Integer>>{
		boolean isAscendant = false;
		String sortedColumnName;
		public IndexerConstructer (String sortedColumnName, boolean isAscendant){
			this.isAscendant = isAscendant;
			this.sortedColumnName = sortedColumnName;
		}
		@Override
		protected synchronized Map<String, Integer> doInBackground(ArrayList<String>... params) {
			ArrayList<String> rows = params[0];
			Map<String, Integer> sectionMap;
			if (rows == null) return null;
				
			// For BPM and duration, the TreeMap orders the section names with the alphanumeric
			// comparator, reversed for descending sorts. Any other column replaces it with a
			// LinkedHashMap so letters keep the order in which they first appear.
			if (isAscendant)
				sectionMap = new TreeMap<String, Integer>(CollectionUtils.alphaNumericComparator);
			else 
				sectionMap = new TreeMap<String, Integer>(Collections.reverseOrder(CollectionUtils.alphaNumericComparator));
			if (sortedColumnName.equals("bpm")){
				constructBPMIndexer(rows, sectionMap);									
			}
			else if (sortedColumnName.equals("duration")){
				constructDurationIndexer(rows, sectionMap);
			}
			else {
				sectionMap = new LinkedHashMap<String, Integer>();
				constructAlphabetIndexer(rows, sectionMap);
			}
						
			return sectionMap;
		}
		
		@Override
		protected void onPostExecute(Map<String, Integer> result) {
			// A null or empty result leaves both fields null, as indexSectionsForColumn left them,
			// so the indexer keeps reporting no sections.
			if(result != null && !result.isEmpty()){
				mSectionMap = result;
				sections = mSectionMap.keySet().toArray(new String[mSectionMap.keySet().size()]);
			}
		}
		
		private void constructAlphabetIndexer(ArrayList<String> rows,
				Map<String, Integer> sectionMap) {
			final Pattern regexp = Pattern.compile("[a-zA-Z]");
			for (int i=0; i < rows.size() && !isCancelled(); i++){
				String rowValue = rows.get(i);
				if (rowValue != null && !rowValue.isEmpty()){
					// Only the first character counts. Values starting with "b" and "B" share
					// section "B", and null or empty values get no section.
					String s = rowValue.substring(0, 1).toUpperCase(Locale.ENGLISH);
					Matcher match = regexp.matcher(s);
					if  (match.matches()){// character is a letter							    
						if (!sectionMap.containsKey(s)){
							sectionMap.put(s, i);
						}
					}
					else{ // other character, only one section is needed
						// Digits, symbols and non-ASCII letters all share one "#" section, placed
						// at the first such row.
						if (!sectionMap.containsKey("#")){
							sectionMap.put("#", i);
						}
					}
				}
			}
		}
		
		// Sections are BPM steps of 10; missing values go to " N/A"
		private void constructBPMIndexer(ArrayList<String> rows,
				Map<String, Integer> sectionMap){
			int minBPM;
			// Ascending starts from 0. Descending starts at -1 so the first real value sets the
			// top step.
			if (isAscendant){
				minBPM = 0;
			}else{
				minBPM = -1;
			}
			int position = -1;
			for (String bpmStr : rows) {
                position++;
                if (isCancelled()) break;
				if (bpmStr != null && !bpmStr.trim().isEmpty()){
					// Fractions are truncated: "127.9" counts as 127. A value that is not a number
					// makes parseDouble throw, which ends the task.
					int bpm = (int) Double.parseDouble(bpmStr);
					if (isAscendant){
						// The key rises until bpm is at most key+10. For rows "85","92","120" this
						// gives sections "80" at 0, "90" at 1 and "110" at 2. An exact 90 stays in
						// "80".
						while (bpm > minBPM + 10){
							minBPM+=10;
						}
						if (!sectionMap.containsKey(minBPM+"")){
							sectionMap.put(minBPM+"", position);
						}
				    }
					else {
						// For example, with rows "128","121","95" the first value sets the step to
						// 120. "121" joins it, and "95" lowers it to 90, so the sections are "120"
						// at 0 and "90" at 2.
						if (minBPM < 0)
							minBPM = (bpm / 10)*10;
						while (bpm < minBPM){
							minBPM-=10;
						}
						if (!sectionMap.containsKey(minBPM+"")){
							sectionMap.put(minBPM+"", position);
						}
					}
				}
				else{
					// Only the first blank or missing BPM row becomes the start of " N/A". The
					// TreeMap comparator decides where that section sorts.
					if (!sectionMap.containsKey(" N/A")){
						sectionMap.put(" N/A", position);
					}
				}
			}
			
		}
		
		// Sections are whole minutes of the duration in ms
		private void constructDurationIndexer(ArrayList<String> rows,
				Map<String, Integer> sectionMap){
			int minDuration;
			if (isAscendant){
				minDuration = 0;
			}else{
				minDuration = -1;
			}
			int position = -1;
			for (String durationStr : rows) {
                position++;
                if (isCancelled()) break;
				if (durationStr != null){
					// Durations must be whole-number strings of milliseconds. Any other text makes
					// parseInt throw.
					int duration = Integer.parseInt(durationStr);
					if (isAscendant){
						// The step rises until the duration is at most step+60000. For 210000 ms
						// this stops at 180000, so the row goes under "3 min".
						while (duration > minDuration + 60000){
							minDuration+=60000;
						}
						int minutes = minDuration/60000;
						if (!sectionMap.containsKey(minutes+" min")){
							sectionMap.put(minutes+" min", position);
						}
				    }
					else {
						// The first value sets the step to its whole minutes, for example 250000
						// ms to 240000 ("4 min"). Later shorter tracks step it down a minute at a
						// time.
						if (minDuration < 0)
							minDuration = (duration / 60000)*60000;
						while (duration < minDuration){
							minDuration-=60000;
						}
						int minutes = minDuration/60000;
						if (!sectionMap.containsKey(minutes+" min")){
							sectionMap.put(minutes+" min", position);
						}
					}
				}
			}
			
		}
	}
	
	@Override
	public boolean isEnabled(int position) {
		boolean result;
		// When tracks are locked, only tracks in the played set can be clicked. If the cursor
		// cannot reach the row, the base rule applies.
		if (!CollectionActivity.tracksLocked){
			result = super.isEnabled(position);
		}
		else{
			Cursor c = getCursor();
			if(c != null && c.moveToPosition(position)){
				long trackId = c.getLong(c.getColumnIndexOrThrow("track_id"));
				result = CollectionActivity.trackPlayed.contains(String.valueOf(trackId));
			}
			else result = super.isEnabled(position);
		}
		return result;
	}
	
	@Override
	public boolean areAllItemsEnabled() {		
		// Tells the list whether each row must be checked through isEnabled, which depends on
		// whether the unlimited tracks pack has been bought.
		return InAppBillingManager.isPackPurchased("unlimited_tracks");
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		// Rows from newView start without a tag, so the holder is created on the first bind and
		// reused afterwards.
		checkViewHolderExistence(view);
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		resetViewHolder(viewHolder);
		
		// The upper line shows "artist-album" and the larger line shows the track title.
		viewHolder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("artist"))+"-"+cursor.getString(cursor.getColumnIndexOrThrow("album")));
		viewHolder.name.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        long trackId = cursor.getLong(cursor.getColumnIndexOrThrow("track_id"));


		// Called before the lock check, because computeTextColor can also change the lock overlay
		// when tracks are locked.
		computeTextColor(viewHolder, String.valueOf(trackId));
        if (!InAppBillingManager.isPackPurchased("unlimited_tracks")
                    && CollectionActivity.tracksLocked){
            computeLockedView(viewHolder, trackId);
        }
        else {
            if(viewHolder.lockedTrack != null)
                viewHolder.lockedTrack.setVisibility(View.GONE);
        }
		String albumIdStr = cursor.getString( cursor.getColumnIndexOrThrow("album_id") );
		
		mImageLoader.loadImage(albumIdStr, viewHolder.cover);
		long duration = cursor.getLong(cursor.getColumnIndexOrThrow("duration"));
		viewHolder.duration.setText(CollectionUtils.convertTimeToPresentableString(duration, true));

		// Not every cursor has a bpm column. Without one, the bpm text stays cleared by
		// resetViewHolder.
		final int bpmColumnIndex = cursor.getColumnIndex("bpm"); 
		if (bpmColumnIndex != -1){
			final String bpmStr = cursor.getString(bpmColumnIndex);
			// A single space is treated as a missing BPM, like null or empty.
			if(bpmStr != null && !bpmStr.isEmpty() && !bpmStr.equals(" ")){	
				viewHolder.bpm.setText(bpmStr);
			}else{
				viewHolder.bpm.setText("");
			}
		}
	}
    /**
     * The overlay hides once the track has been played, and shows otherwise. Layouts without a
     * lockedTrack view are skipped.
     */
    protected void computeLockedView(ViewHolder viewHolder, long trackId) {
        if(viewHolder.lockedTrack != null){
            if(CollectionActivity.trackPlayed.contains(String.valueOf(trackId))){
                viewHolder.lockedTrack.setVisibility(View.GONE);
            }
            else
                viewHolder.lockedTrack.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Checks in a fixed order: the automix track, then the track on player A, then player B, then
	 * played tracks, then all others. A track that matches several of these gets the colour of the
	 * first match.
	 */
	protected void computeTextColor(ViewHolder viewHolder, String trackIdStr) {
		if(trackIdStr != null){
			// Highlight the track playing in automix or loaded in a player
			if(trackIdStr.equals(CollectionActivity.trackAutomixPlayingStr)){
				viewHolder.name.setTextColor(0xFFA4C739);
                viewHolder.title.setTextColor(0xFFFFFFFF);
			}
			else if(trackIdStr.equals(CollectionActivity.trackLoadedPlayerAStr)){
				viewHolder.name.setTextColor(CrossUtils.getPlayerColor(0));
                viewHolder.title.setTextColor(0xFFFFFFFF);
			}
			else if(trackIdStr.equals(CollectionActivity.trackLoadedPlayerBStr)){
				viewHolder.name.setTextColor(CrossUtils.getPlayerColor(1));
                viewHolder.title.setTextColor(0xFFFFFFFF);
			}
			else if(CollectionActivity.trackPlayed.contains(trackIdStr)){
                // Played tracks are greyed only when the unlimited pack has been bought. Otherwise
                // they keep whatever colour the recycled view last had.
                if(InAppBillingManager.isPackPurchased("unlimited_tracks")) {
				    viewHolder.name.setTextColor(0xFF888888);
                    viewHolder.title.setTextColor(0xFF888888);
                }
                if(viewHolder.lockedTrack != null){
                    if(CollectionActivity.tracksLocked)
                        viewHolder.lockedTrack.setVisibility(View.GONE);
                }
			}
			else {
				viewHolder.name.setTextColor(0xFFFFFFFF);
                viewHolder.title.setTextColor(0xFFFFFFFF);
                if(viewHolder.lockedTrack != null){
                    if(CollectionActivity.tracksLocked)
                        viewHolder.lockedTrack.setVisibility(View.VISIBLE);
                }
			}
		}
	}
    protected void checkViewHolderExistence(View view) {

		if (view.getTag() == null){
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.title = (TextView)view.findViewById(R.id.title);
			viewHolder.name = (TextView)view.findViewById(R.id.displayname);
			viewHolder.duration =(TextView)view.findViewById(R.id.duration);
			viewHolder.bpm = (TextView)view.findViewById(R.id.rightBlock);
			viewHolder.cover = (ImageView) view.findViewById(R.id.cover);
            viewHolder.lockedTrack = view.findViewById(R.id.lockedTrack);
            // Turns off the view's skip-drawing flag so that any custom drawing on the overlay
            // runs.
            if(viewHolder.lockedTrack != null)
                viewHolder.lockedTrack.setWillNotDraw(false);
			view.setTag(viewHolder);
		}
	}

	private void resetViewHolder(ViewHolder viewHolder) {
		viewHolder.title.setText("");
		viewHolder.name.setText("");
		viewHolder.duration.setText("");
		viewHolder.bpm.setText("");
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated without a parent, so the row is not attached here and its root layout
		// parameters from the XML are not applied.
		return inflater.inflate(R.layout.listitem_with_cover, null);
	}

	public ImageResizer getImageLoader() {
		return mImageLoader;
	}
	/**
	 * Changes the loader's target size only when it differs, so repeated calls with the same size
	 * do not reconfigure it.
	 */
	public void setFinalCoverSize(int coverSize) {
		if(coverSize != mImageSize) {
			mImageLoader.setImageSize(coverSize);
			mImageSize = coverSize;
		}
	}
	
	/**
	 * Synchronised together with getCursor on the adapter instance, so reading the cursor and
	 * swapping it cannot interleave.
	 */
	@Override
	public synchronized void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
	}
	
	@Override 
	public synchronized Cursor getCursor() {
		return super.getCursor();
	}


	@Override
	public Object[] getSections() {
		return sections;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		if(sections == null || mSectionMap == null)
			return 0;
		// An index past the last section returns getCount(), meaning the end of the list.
		if (sectionIndex >= 0 && sectionIndex < sections.length)
			return mSectionMap.get(sections[sectionIndex]);
		else
			return getCount();
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns the index of the last section whose start row is at or before the position. For
		// starts {A:0, B:5, C:12}, position 7 gives 1. A position before the first start gives -1.
		if (mSectionMap !=null){
			int indexSection = 0;
			for (Map.Entry<String, Integer> entry : mSectionMap.entrySet()) {
			    if (entry.getValue() > position){
			    	indexSection--;
				    return indexSection;
				}
			    indexSection++;
			}
			indexSection--;
			return indexSection;
		}
		else return 0;
	}
	
}
