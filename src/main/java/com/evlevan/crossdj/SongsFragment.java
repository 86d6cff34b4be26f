/*
 * Lists songs from the media store and lets the user play them or add them to playlists. The
 * source is the whole collection, one album (through a selection clause), or a genre or playlist
 * members URI, and it is fixed by the arguments given in setArguments before constructListView
 * starts the loader. onCreateLoader builds the sort order and a search filter into the query, and
 * onLoadFinished updates titles, the sort buttons and the section index. A picked row goes through
 * preloadTrack, which passes the current list to AutomixController and the track to
 * CollectionActivity. A banner shows how many free tracks remain until the unlimited pack is
 * bought, and a purchase triggers a reload that removes it.
 */
package com.evlevan.crossdj;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.support.v4.content.Loader;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.adapters.SongsAdapter;
import com.evlevan.crossdj.cursors.MappedCursor;
import com.evlevan.crossdj.loaders.GenreSongsLoader;
import com.evlevan.crossdj.loaders.IndexedCursorLoader;
import com.evlevan.crossdj.loaders.PlaylistSongsLoader;
import com.evlevan.crossdj.utils.CollectionUtils;

import java.text.Normalizer;

/**
 * Implements three listeners: scroll events pause image loading during flings, CollectionActivity
 * registers it as its history listener, and the billing manager reports purchases.
 */
public class SongsFragment extends AbstractSongsFragment<Cursor, SongsAdapter>
		implements AbsListView.OnScrollListener, CollectionActivity.HistoryListener, InAppBillingManager.InAppBillingListener {

	/**
	 * Default loader id; setArguments replaces it when the bundle holds "loader_info_key".
	 */
	public static final int SONGS_PAGE_ID = 2;
	protected View songsBar;
	/**
	 * Base selection for album mode, stored with a leading space; null means no base clause, so
	 * the search clause opens with " (" instead of " AND (".
	 */
	protected String tracksSelection = null;
	/**
	 * Genre or playlist members URI to query; null means the whole collection.
	 */
	protected Uri specificUri = null;
	/**
	 * Album clause, or the clause a genre or playlist loader reports when sorting by bpm; when it
	 * is set, automix runs over the collection URI with this clause instead of specificUri.
	 */
	private String finalWhereClause = null;
	protected String numberTracksString = "";
	protected TextView limitedTracksTextView=null;
	private View limitedTracksBanner = null;
	/**
	 * When false, constructListView adds no limited-tracks banner.
	 */
	protected boolean mConstructBanner = true;
	// The cursor row of the list row the context menu was opened on.
	private int contextMenuPosition;

	public SongsFragment() {
		loaderId = SONGS_PAGE_ID;
	}

	/**
	 * Only one source key takes effect, checked in the order album, genre, playlist. Example:
	 * tracks_from_albums = 42 gives finalWhereClause "album_id = 42" and tracksSelection "
	 * album_id = 42". The whole bundle is kept in dataToSave for back navigation and for restoring
	 * the list position.
	 */
	@Override
	public void setArguments(Bundle infos) {
		if (infos != null) {
			if (infos.containsKey("tracks_from_albums")) {
				finalWhereClause = AudioColumns.ALBUM_ID + " = " + infos.getLong("tracks_from_albums");
				tracksSelection = " " + finalWhereClause;
			} else if (infos.containsKey("tracks_by_genre")) {
				long genreId = infos.getLong("tracks_by_genre");
				specificUri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
			} else if (infos.containsKey("tracks_within_playlist")) {
				long playlistId = infos.getLong("tracks_within_playlist");
				specificUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
			}
			if (infos.containsKey("titleName"))
				mTitle = infos.getString("titleName");
			if (infos.containsKey("subtitleName"))
				mSubtitle = infos.getString("subtitleName");
			if (infos.containsKey("loader_info_key")) {
				loaderId = infos.getInt("loader_info_key");
			}
			dataToSave = infos;
		}
	}

	@Override
	public void onTrackLoaded() {
		updateLimitedTracksText();
	}

	@Override
	public void onResume() {
        // Re-enables image tasks that onPause told to exit early.
        super.onResume();
		if (getActivity() instanceof CollectionActivity)
			((CollectionActivity) getActivity()).setHistoryListener(this);

        mAdapter.getImageLoader().setExitTasksEarly(false);
	}

	@Override
	public void onPause() {
		super.onPause();

        // Clears any fling pause so queued work is not left paused, then makes pending tasks exit
        // early.
        mAdapter.getImageLoader().setPauseWork(false);
        mAdapter.getImageLoader().setExitTasksEarly(true);
	}

	/**
	 * Remaining count is the free allowance minus tracks played. Example: allowance 10 with 3
	 * played shows "7 songs", and with 9 played shows "1 song". A negative result is logged and
	 * then takes the else branch like any non-zero value.
	 */
	protected void updateLimitedTracksText(){
		if(limitedTracksTextView!=null){
			int numberOfTracksPlayed=CollectionActivity.trackPlayed.size();
			int numberOfTracksAvailable = CollectionUtils.numberOfFreeTracksAvailable - numberOfTracksPlayed;
			if(numberOfTracksAvailable<0)
				Log.e("CrossDJFree", "Users did play " + numberOfTracksPlayed + " tracks on " + CollectionUtils.numberOfFreeTracksAvailable + " limited tracks !");
			if(numberOfTracksAvailable == 0){
				limitedTracksTextView.setText("You cannot choose new songs. Get in-app to mix with all songs.");
			}else{
					limitedTracksTextView.setText(Html.fromHtml("You still have <font color='#DCF545'>" + numberOfTracksAvailable
							+ "</font>" + " song" + ((numberOfTracksAvailable == 1) ? " ":"s ") + "to choose. Get in-app to mix with all your songs."));
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registration made in constructListView.
		CrossDJApplication.iabManager.unRegisterInAppBillingListener(this);
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The banner header shifts list positions by one, so the header count is subtracted to get
        // the cursor row read later in onContextItemSelected.
        contextMenuPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position - getListView().getHeaderViewsCount();
        // Item ids: 0 plays the song, 1 is the playlist submenu, 3 creates a playlist, and 2 is
        // used for every existing playlist, told apart by the id in its Intent extra.
        menu.add(Menu.NONE, 0, Menu.NONE, "Play the song");
        SubMenu playlistMenu = menu.addSubMenu(Menu.NONE, 1, Menu.NONE, "Add to playlist");
		playlistMenu.add(Menu.NONE, 3, Menu.NONE, "Create a new playlist");
        // Queries all playlists every time the menu opens; the cursor is closed after the items
        // are built.
        Cursor playlistCursor = getActivity().getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null, null, null);
        if(playlistCursor != null){
            if (playlistCursor.getCount() > 0) {
                playlistCursor.moveToFirst();
                MenuItem playlistMenuItem;
                do {
                    String playlistName = playlistCursor.getString(playlistCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME));
                    playlistMenuItem = playlistMenu.add(Menu.NONE, 2, Menu.NONE, playlistName);
                    Intent playlistIntent = new Intent();
                    playlistIntent.putExtra("playlist_id", playlistCursor.getLong(playlistCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID)));
					playlistMenuItem.setIntent(playlistIntent);
				} while (playlistCursor.moveToNext());
			}
			playlistCursor.close();

		}

	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Moves the adapter cursor itself, so later reads by preloadTrack see this row.
        Cursor c = mAdapter.getCursor();
        // Read from the row the menu was opened on; a submenu's items carry no menuInfo.
        c.moveToPosition(contextMenuPosition);
        // Throws if the loaded cursor has no "track_id" column.
        long androidTrackId = c.getLong(c.getColumnIndexOrThrow("track_id"));
		switch (itemId) {
			case 0:
				String albumId = c.getString(c.getColumnIndex(AudioColumns.ALBUM_ID));
				preloadTrack(c.getPosition(), albumId);
				break;
			case 2:
				// -1 is the default when the extra is missing; any id that is not positive throws
				// instead of inserting.
				long playlistId = item.getIntent().getLongExtra("playlist_id", -1);
				if (playlistId > 0) {
					Uri playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
					// The new member goes at the end: a playlist with 5 members gets play_order 5.
					int positionTrackOrder = retrieveNumPlaylistTracks(playlistUri);
					insertSongToPlaylist(androidTrackId, positionTrackOrder, playlistUri);
					if (getActivity() instanceof CollectionActivity)
						((CollectionActivity) getActivity()).checkPlaylistUpdate(playlistUri);
				} else
					throw new IllegalArgumentException("No id found for playlist Selected");
				break;
			case 4:
				// Uses the member row id rather than the audio id, so it only works on a
				// MappedCursor showing a playlist.
				long playlistMemberId = ((MappedCursor) c).getPlaylistMemberId();
				removeSongFromPlaylist(playlistMemberId);
				break;
			// The dialog looks the playlist up by exact name when OK is pressed; the track id read
			// above is captured for that later click.
			case 3:
				final Dialog createPlaylistDialog = new Dialog(getActivity());
				createPlaylistDialog.setContentView(R.layout.dialog_with_edit_text);
				createPlaylistDialog.setTitle("Create New Playlist");
				final TextView playlistNameField = ((TextView) createPlaylistDialog.findViewById(R.id.playlistNameField));
				Button okCreatePlaylist = (Button) createPlaylistDialog.findViewById(R.id.buttonOkCreatePlaylist);
				okCreatePlaylist.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String playlistName = playlistNameField.getText().toString();
						ContentResolver currentContentResolver = getActivity().getContentResolver();
						Cursor tempCursor = currentContentResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null,
								MediaStore.Audio.PlaylistsColumns.NAME + " = ?", new String[]{playlistName}, null);
						Uri playlistUri;
						int playOrder = 0;
						// No playlist with that name: insert one, parse its id from the returned
						// URI's last path segment, and start play order at 0.
						if (tempCursor.getCount() <= 0) {
							ContentValues playlistValues = new ContentValues();
							playlistValues.put(MediaStore.Audio.Playlists.NAME, playlistName);
							playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(
									currentContentResolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistValues).getLastPathSegment()));
						} else {
							tempCursor.moveToFirst();
							long playlistId = tempCursor.getLong(tempCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID));
							playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
							// An existing playlist gets the song appended after its current
							// members.
							playOrder = retrieveNumPlaylistTracks(playlistUri);
						}
						tempCursor.close();
						insertSongToPlaylist(androidTrackId, playOrder, playlistUri);
						createPlaylistDialog.dismiss();
						if (specificUri != null) {
							if (specificUri.equals(playlistUri)) {
								SongsFragment.this.getLoaderManager().restartLoader(loaderId, null, SongsFragment.this);
							}
						}
						if (getActivity() instanceof CollectionActivity)
							((CollectionActivity) getActivity()).checkPlaylistUpdate(playlistUri);
					}
				});
				Button cancelCreatePlaylist = (Button) createPlaylistDialog.findViewById(R.id.buttonCancelCreatePlaylist);
				cancelCreatePlaylist.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						createPlaylistDialog.cancel();
					}
				});
				createPlaylistDialog.show();
				break;
		}
		// Every item is reported as handled, so the event is not passed on.
		return true;
	}

	public void restartLoader() {
		getLoaderManager().restartLoader(loaderId, null, this);
	}

	/**
	 * Deletes by the members table _ID on specificUri, then reloads so the removed row disappears.
	 */
	protected void removeSongFromPlaylist(long playlistMemberId) {
		getActivity().getContentResolver().delete(specificUri,
				MediaStore.Audio.Playlists.Members._ID + " = " + playlistMemberId, null);
		getLoaderManager().restartLoader(loaderId, null, this);
	}

	/**
	 * Writes an audio_id/play_order member row and reloads only when the target playlist is the
	 * list being shown.
	 */
	protected void insertSongToPlaylist(long songId, int positionTrackOrder, Uri playlistUri) {
		ContentValues newValues = new ContentValues();
		newValues.put("audio_id", songId);
		newValues.put("play_order", positionTrackOrder);
		getActivity().getContentResolver().insert(playlistUri, newValues);
		if (specificUri != null) {
			if (specificUri.equals(playlistUri)) {
				getLoaderManager().restartLoader(loaderId, null, this);
			}
		}
	}

	/**
	 * Member count, used as the next play order; 0 when the query returns null.
	 */
	protected int retrieveNumPlaylistTracks(Uri playlistUri) {
		int positionTrackOrder;
		Cursor playlistSongsCursor = getActivity().getContentResolver().query(playlistUri, null, null, null, null);
		if (playlistSongsCursor == null)
			positionTrackOrder = 0;
		else {
			positionTrackOrder = playlistSongsCursor.getCount();
            playlistSongsCursor.close();
		}
		return positionTrackOrder;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Set here, once the list view exists, so fling state can pause image loading.
		getListView().setOnScrollListener(this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		super.onCreateLoader(id, args);

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Saved sort defaults to index 0 ascending. Example: index 1 with "DESC" gives
		// sortColumns[1] + " COLLATE NOCASE DESC".
		currentSortColumnIndex = sharedPrefs.getInt("sort_column_index", 0);
		currentSortOrientationOrder = sharedPrefs.getString("sort_orientation_order", "ASC");

		orderBy = sortColumns[currentSortColumnIndex] + " COLLATE NOCASE " + currentSortOrientationOrder;

		Uri uriToLoad;
		if (specificUri == null) {
			uriToLoad = CrossMediaStore.Collection.CONTENT_URI;
		} else {
			uriToLoad = specificUri;
		}
		String finalFilter="";
		String[] filterArray=null;
		if (currentFilter != null) {
			// Title, album and artist are each matched twice, once with the NFD-decomposed text
			// and once as typed, so text stored in either form can match.
			String currentFilterAccentDecomposed = Normalizer.normalize(currentFilter, Normalizer.Form.NFD);
			finalFilter = (tracksSelection == null ? " (" : " AND (")
					+ MediaStore.Audio.Media.TITLE + " LIKE ? OR "
					+ MediaStore.Audio.Media.TITLE + " LIKE ? OR "
					+ AudioColumns.ALBUM + " LIKE ? OR "
					+ AudioColumns.ALBUM + " LIKE ? OR "
					+ AudioColumns.ARTIST + " LIKE ? OR "
					+ AudioColumns.ARTIST + " LIKE ?)";
			filterArray = new String[]{"%" + currentFilterAccentDecomposed + "%",
					"%" + currentFilter + "%", "%" + currentFilterAccentDecomposed + "%",
					"%" + currentFilter + "%", "%" + currentFilterAccentDecomposed + "%",
					"%" + currentFilter + "%"};
		}
		// The copy-music hint appears only for the whole, unfiltered collection; every narrowed
		// view says "No tracks found".
		if(currentFilter==null && specificUri == null && finalWhereClause == null){
			mEmptyTextView.setText("Use USB wire to copy music \n from your computer to your device.");
		}else{
			mEmptyTextView.setText("No tracks found");
		}
		// The genre loader id gets a GenreSongsLoader with no projection; every other id gets an
		// IndexedCursorLoader with the songs projection. With no album and no search, the
		// selection is an empty string.
		return id == GenresFragment.GENRE_SONGS_LOADER_ID ?
				new GenreSongsLoader(getActivity(), uriToLoad,null, tracksSelection == null ? finalFilter : tracksSelection + finalFilter,
						filterArray, orderBy)
				: new IndexedCursorLoader(getActivity(), uriToLoad, CollectionUtils.songsColumnsProjection,
				tracksSelection == null ? finalFilter : tracksSelection + finalFilter,
				filterArray, orderBy);
	}

	@Override
	protected void changeData(Cursor data) {
		mAdapter.changeCursor(data);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> currentLoader,
							   Cursor cursor) {
		super.onLoadFinished(currentLoader, cursor);
		// After a purchase the banner header is removed on the next load.
		if(InAppBillingManager.isPackPurchased("unlimited_tracks")){
			if(limitedTracksBanner!=null)
				getListView().removeHeaderView(limitedTracksBanner);
		}
		if (cursor != null) {
			if (dataToSave != null) {
				// The saved position is removed after use, so only the first load after a return
				// restores it and later reloads start at the top.
				if (dataToSave.containsKey("cursorPosition")) {
					int cursorPosition = dataToSave.getInt("cursorPosition");
					dataToSave.remove("cursorPosition");
					setSelection(cursorPosition);
				} else cursor.moveToFirst();
			} else cursor.moveToFirst();

			if(getActivity() instanceof CollectionActivity){
				int numberOfTracks = cursor.getCount();
				// Gives "1 track", "0 tracks" and "12 tracks".
				numberTracksString = ""+numberOfTracks+" track"+(numberOfTracks!=1?"s":"");
				((CollectionActivity)getActivity()).setTitlesFromFragment(mTitle,
						(mSubtitle.isEmpty()?mSubtitle:
								mSubtitle+" - ")+numberTracksString, this);
			}

			// Sorting by bpm takes the where clause built by genre or playlist loaders, which
			// makes preloadTrack automix over the collection with it; any other sort clears it for
			// those loaders, and the album clause is left alone.
			if(sortColumns[currentSortColumnIndex].equals("bpm")) {
				if (currentLoader instanceof GenreSongsLoader) {
					finalWhereClause = ((GenreSongsLoader) currentLoader).getFinalWhereClause();
				} else if (currentLoader instanceof PlaylistSongsLoader) {
					finalWhereClause = ((PlaylistSongsLoader) currentLoader).getFinalWhereClause();
				}
			} else{
				if(currentLoader instanceof GenreSongsLoader ||
						currentLoader instanceof PlaylistSongsLoader)
					finalWhereClause = null;
			}

			// The bar stays visible on an empty result while a search is active, so the search can
			// still be changed.
			if (cursor.getCount() == 0 && currentFilter == null) {
				songsBar.setVisibility(View.GONE);
			} else {
				songsBar.setVisibility(View.VISIBLE);
			}

			sortByColumnButton.setTextToDisplay(presentableSortColumnsNames[currentSortColumnIndex]);
			boolean isAscendant = currentSortOrientationOrder.equals("ASC");
			sortOrderButton.setSelected(isAscendant);

            // The section index is built from the row data the loader collected, keyed on the
            // current sort column and direction.
            if (isIndexerNeeded()) {
                mAdapter.indexSectionsForColumn(sortColumns[currentSortColumnIndex], isAscendant,
                        ((IndexedCursorLoader) currentLoader).getRows());
            } else {
                getListView().setFastScrollEnabled(false);
            }

		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		// Drops the cursor so the adapter keeps no reference after reset.
		mAdapter.changeCursor(null);
	}

	public Uri getSpecificUri() {
		return specificUri;
	}

	/**
	 * Registers for purchases, enables context menus and adds the banner unless the pack is bought
	 * or mConstructBanner is false. The adapter is created before the loader restarts, and
	 * songsBar stays hidden until the first load.
	 */
	@Override
	protected void constructListView(View view, LayoutInflater inflater) {
		setHasOptionsMenu(false);
		view.setTag(mTitle);

		CrossDJApplication.iabManager.registerInAppBillingListener(this);

		ListView list = (ListView) view.findViewById(android.R.id.list);
        list.setOnCreateContextMenuListener(this);


        if(!InAppBillingManager.isPackPurchased("unlimited_tracks") && mConstructBanner){
			limitedTracksBanner = inflater.inflate(R.layout.limited_tracks_banner_layout,null);
			if (limitedTracksBanner != null){
				list.addHeaderView(limitedTracksBanner);
				limitedTracksTextView=(TextView)limitedTracksBanner.findViewById(R.id.limitedTracksTextView);
				updateLimitedTracksText();
				View limitedTracksButton = limitedTracksBanner.findViewById(R.id.limitedTracksButton);
				if(limitedTracksButton!=null){
					limitedTracksButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
                            // Checks again before buying, since the purchase may have completed
                            // while the banner was still shown.
                            if(!InAppBillingManager.isPackPurchased("unlimited_tracks"))
                                CrossDJApplication.iabManager.buyInapp("unlimited_tracks",getActivity());
						}
					});
				}
			}
		}

		songsBar = view.findViewById(R.id.songsBar);
		songsBar.setVisibility(View.GONE);
		constructSongsAdapter();
		getLoaderManager().restartLoader(loaderId, null, this);
	}

	protected void constructSongsAdapter() {
		mAdapter = new SongsAdapter(getActivity(), null, 0);

		setListAdapter(mAdapter);
	}


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (getActivity() instanceof CollectionActivity) {
			Cursor cursor = mAdapter.getCursor();
			// A tap on the banner maps to row -1, moveToPosition fails, and the click is ignored.
			if (!cursor.moveToPosition(position - l.getHeaderViewsCount())) return;
			String album = cursor.getString(mAdapter.getCursor().getColumnIndex(AudioColumns.ALBUM_ID));

			preloadTrack(position, album);
		}
	}

	/**
	 * Reads the cursor's current row, so the caller must have moved it there. The given position
	 * is stored as "cursorPosition" so that returning here restores the list.
	 */
	protected void preloadTrack(int position, String album) {
		if (getActivity() != null) {
			Cursor c = mAdapter.getCursor();
			String currentFile = c.getString(c.getColumnIndex(AudioColumns.DATA));
			int columnAndroidTrackId = c.getColumnIndex("track_id");
            // Playlist member cursors have no "track_id" column, so the audio_id column is used.
            if(columnAndroidTrackId == -1){
                columnAndroidTrackId = c.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
            }
			long androidTrackId = c.getLong(columnAndroidTrackId);


			if (dataToSave == null) {
				dataToSave = new Bundle();
			}
			dataToSave.putInt("cursorPosition", position);

			AutomixController automix = AutomixController.getInstance();
			Uri uriToAutoMix;

			// The automix source follows the same rule as finalWhereClause: the collection URI
			// when there is no specific URI or a clause is set, otherwise the genre or playlist
			// URI.
			if (specificUri == null || finalWhereClause != null)
				uriToAutoMix = CrossMediaStore.Collection.CONTENT_URI;
			else
				uriToAutoMix = specificUri;

			String automixOrder = (sortColumns[currentSortColumnIndex] + " COLLATE NOCASE " + currentSortOrientationOrder);

			// The label is "all tracks", the activity title plus " (Album)", or the title plus "
			// (Playlist)" or " (Genre)", depending on whether the URI string contains the
			// playlists URI.
			String infoPlaylistDesc = "Automixing : ";
			if (specificUri == null && finalWhereClause == null)
				infoPlaylistDesc += "all tracks";
			else if (specificUri == null && finalWhereClause != null)
				infoPlaylistDesc += getActivity().getTitle() + " (Album)";
			else if (specificUri != null)
				infoPlaylistDesc += getActivity().getTitle() + (specificUri.toString()
						.contains(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI.toString())
						? " (Playlist)" : " (Genre)");

			// Automix receives the total row count and the cursor's own row, not the list position
			// that includes the header.
			automix.updatePlaylistInfo(uriToAutoMix, finalWhereClause,
					automixOrder, c.getCount(), c.getPosition(),
					infoPlaylistDesc);
			String title = c.getString(c.getColumnIndex(AudioColumns.TITLE));
			String artist = c.getString(c.getColumnIndex(AudioColumns.ARTIST));
			long duration = c.getLong(c.getColumnIndex(AudioColumns.DURATION));
			long refId = c.getLong(c.getColumnIndex(AudioColumns._ID));
			((CollectionActivity) getActivity()).loadTrack(currentFile, androidTrackId,
					duration, title, artist, album, dataToSave, refId, CrossMediaStore.Collection.CONTENT_URI.toString());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the search text and the argument bundle, including any saved cursor position.
		outState.putString("querySearch", currentFilter);
		outState.putBundle("fragmentState", dataToSave);
	}


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Image loading pauses only while flinging and resumes on touch scroll or idle.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            mAdapter.getImageLoader().setPauseWork(true);
        } else {
            mAdapter.getImageLoader().setPauseWork(false);
        }
    }

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Same text as the activity subtitle: "Rock" with 12 tracks gives "Rock - 12 tracks", and an
	 * empty subtitle gives "12 tracks".
	 */
	public String getSubtitle(){
		return (mSubtitle.isEmpty()?mSubtitle:
				mSubtitle+" - ")+numberTracksString;
	}

    /**
     * Tells if this fragment indexes its tracks by sections of the sort column
     * @return true if the list must be indexed
     */
    protected boolean isIndexerNeeded(){
        return true;
    }

	/**
	 * Opens the genres, history or albums fragment according to which key the arguments hold,
	 * passing their nested "fragmentState" bundle. Returns false when no key matches or the
	 * activity is not a CollectionActivity.
	 */
	@Override
	public boolean performBackOperation() {
		boolean operationDone = false;
		if (dataToSave != null) {
			Bundle fragmentState = dataToSave.getBundle("fragmentState");
			if (dataToSave.containsKey("tracks_by_genre")) {
				if (getActivity() instanceof CollectionActivity) {
					((CollectionActivity) getActivity()).startFragmentWithInfo(new GenresFragment(), fragmentState);
					operationDone = true;
				}
			} else if (dataToSave.containsKey("history_id")) {
				if (getActivity() instanceof CollectionActivity) {
					((CollectionActivity) getActivity()).startFragmentWithInfo(new HistoryFragment(), fragmentState);
					operationDone = true;
				}
			} else if (dataToSave.containsKey("tracks_from_albums")) {
				if (getActivity() instanceof CollectionActivity) {
					((CollectionActivity) getActivity()).startFragmentWithInfo(new AlbumsFragment(), fragmentState);
					operationDone = true;
				}
			}
		}
		return operationDone;
	}

	@Override
	public int getFirstVisibleIndex() {
		// Returns 0 before the view exists.
		if (getView() != null && getListView() != null)
			return getListView().getFirstVisiblePosition();
		return 0;
	}

	@Override
	public void onSuccessTransaction(String sku) {
		if("unlimited_tracks".equals(sku)){
			// The reload lets onLoadFinished remove the banner.
			getLoaderManager().restartLoader(loaderId, null, this);
		}
	}

	@Override
	public void performLoadInDeck(int value) {
		if (mListShown && getView() != null) {
			if (getActivity() instanceof CollectionActivity && getSelectedItemPosition() >= 0) {
				Cursor c = mAdapter.getCursor();
				if (!c.moveToPosition(getSelectedItemPosition() - getListView().getHeaderViewsCount())) return;
				String coverAlbum = c.getString(c.getColumnIndex(AudioColumns.ALBUM_ID));
				preloadTrack(getSelectedItemPosition(), coverAlbum);
			}

		}
	}

	@Override
	protected Uri getCurrentListUri() {
		return specificUri!=null?specificUri: CrossMediaStore.Collection.CONTENT_URI;
	}

	/**
	 * Genre and playlist lists return null so the provider's default order applies; other lists
	 * reuse the order built in the last onCreateLoader.
	 */
	@Override
	protected String getAnalysisSortOrder() {
		return specificUri!=null?null:orderBy;
	}

	/**
	 * Must build the same clause as onCreateLoader and stay in step with the six arguments from
	 * getAnalysisFilterArgs.
	 */
	@Override
	protected String getAnalysisFilter() {
		String tempFinalFilter ="";
		if (currentFilter != null)
			tempFinalFilter = (tracksSelection == null ? " (" : " AND (")
					+ MediaStore.Audio.Media.TITLE + " LIKE ? OR "
					+ MediaStore.Audio.Media.TITLE + " LIKE ? OR "
					+ AudioColumns.ALBUM + " LIKE ? OR "
					+ AudioColumns.ALBUM + " LIKE ? OR "
					+ AudioColumns.ARTIST + " LIKE ? OR "
					+ AudioColumns.ARTIST + " LIKE ?)";
		if (tracksSelection != null)
			tempFinalFilter = tracksSelection + tempFinalFilter;
		return tempFinalFilter;
	}

	@Override
	protected String[] getAnalysisFilterArgs() {
		String[] filterArray = null;
		if (currentFilter != null) {
			String currentFilterAccentDecomposed = Normalizer.normalize(currentFilter, Normalizer.Form.NFD);
			filterArray = new String[]{"%" + currentFilterAccentDecomposed + "%",
					"%" + currentFilter + "%", "%" + currentFilterAccentDecomposed + "%",
					"%" + currentFilter + "%", "%" + currentFilterAccentDecomposed + "%",
					"%" + currentFilter + "%"};
		}
		return filterArray;
	}

	@Override
	protected String[] getAnalysisProjection() {
		return new String[]{"title","track_id",	"_data", "duration"};
	}

	@Override
	protected View createMainView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.songs_fragment, null);
	}

	@Override
	protected String[] getSortColumns() {
		// "bpm" is a plain column name rather than a MediaStore constant, and onLoadFinished
		// checks for it to handle genre and playlist where clauses.
		return new String[]{
				MediaStore.Audio.Media.TITLE, AudioColumns.ARTIST,
				AudioColumns.ALBUM, "bpm",
				AudioColumns.DURATION,
				MediaStore.Audio.Playlists.Members.PLAY_ORDER};
	}

	@Override
	public void performSelection(int value) {
		// A negative value acts as back; other values are ignored.
		if (value < 0)
			performBackOperation();
	}


}
