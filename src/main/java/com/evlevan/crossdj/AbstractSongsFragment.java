package com.evlevan.crossdj;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.widgets.ArrowDrawable;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.CustomSelectorListView;

/**
 * Handles the generic listing of songs stored into the DB thanks to the currently implemented {@link #changeData(D)} and {@link #constructListView(View, LayoutInflater)},
 * {@link #createMainView(LayoutInflater)}
 * Extending this class also enables you to add a search bar and a sort selector.
 *
 * @param <D> The data type that the loader ({@link android.support.v4.app.LoaderManager#initLoader(int, Bundle, LoaderManager.LoaderCallbacks)})
 *            has to pass to the listener.
 * @param <V> The ListAdapter class that will be used by the created {@link #constructListView(View, LayoutInflater)}
 */
public abstract class AbstractSongsFragment<D, V> extends ListFragment
		implements LoaderManager.LoaderCallbacks<D>, SearchView.OnQueryTextListener, CrossFragmentInterface {

	// Loading config
	// Id of the loader used by this fragment
	protected int loaderId = 0;

	// Display Interaction
	// UI Layout
	protected V mAdapter;

	// UI title attributes
	protected String mTitle = "Songs";
	protected String mSubtitle = "";
	// Bundle to keep/restore states and arguments
	protected Bundle dataToSave;
	// Sort window Attributes
	// Button that triggers the sort menu.
	protected CrossButton sortByColumnButton = null;
	// Button that modifies the sort orientation.
	protected CrossButton sortOrderButton = null;
	private PopupWindow sortOrderPopupWindow = null;
	// The differents columns available for sorting.
	protected String[] sortColumns = getSortColumns();
	// Index of the currently selected sort column.
	protected int currentSortColumnIndex = 0;
	/**
	 * This is a field initializer, so getSortColumns() runs during construction, before any
	 * subclass field is initialised; an override must not read its own fields. The array must hold
	 * at least one entry or index 0 throws here.
	 */
	protected String orderBy = sortColumns[currentSortColumnIndex];
	protected String currentSortOrientationOrder;
	// The corresponding column names presented to the user.
	protected String[] presentableSortColumnsNames = null;

	// Analysis and analysisDialog logic attributes
	// The background thread that will be dedicated to the song BPM analysis
	private Thread analysisThread = null;
	// The dialog to display all analysis infos
	private Dialog analysisDialog = null;
	// Handler passing back to the main thread in order to modify the loading popup UI
	protected Handler mainThreadHandler = new Handler();
	// Handles the cancellation of the analysis triggered by the user.
	private boolean canceledByUser = false;
	// Variable that handles the fact that the analysis hasn't completed it's track list,
	// used to know if we need to dismiss the analysis window or not.
	private volatile boolean analysisCanceled = false;
	// Needed when a BPM analysis is triggered while the backend is currently processing another
	// analysis.
	private String waitingTrackName = null;
	// The number in the run of the track that waits, shown with its name when it starts.
	private int waitingTrackIndex = 0;
	// The total number of song to analyze (used to display data to the user)
	private int totalSongsToAnalyze = 0;
	// the id of the track currently being analysed to store the BPM into the DB
	private long currentTrackAnalysed = -1L;

	// SearchView Attributes
	private SearchView mSearchView = null;
	// The string pattern to filter in the search functionality
	protected String currentFilter = null;

	// Loading UI parameters
	// UI components for loading
	protected ViewGroup mListContainer = null, mProgressContainer = null;
	protected TextView mEmptyTextView = null;
	// Control variables
	protected boolean mListShown = true, cursorIsLoading = false;

    // Ui Parameters
    boolean mHasAnalysisOptions = true;
    boolean mHasSortOrderOptions = true;
    boolean mHasSearchOptions = true;

	@Override
	public void onDestroyView() {
		// The containers are nulled so that setListShown() becomes a no-op until onCreateView()
		// finds them again. mListShown goes back to true, matching a freshly inflated layout.
		mListShown = true;
		mProgressContainer = null;
		mListContainer = null;
		super.onDestroyView();
	}

	protected void setHasAnalysisOptions(boolean hasAnalysisOptions) {
		this.mHasAnalysisOptions = hasAnalysisOptions;
	}

	protected void setHasSortOrderOptions(boolean hasSortOrderOptions) {
		this.mHasSortOrderOptions = hasSortOrderOptions;
	}

	protected void setHasSearchOptions(boolean hasSearchOptions) {
		this.mHasSearchOptions = hasSearchOptions;
	}


	@Override
	public void setListShown(boolean shown) {
		setListShown(shown, true);
	}

	@Override
	public void setListShownNoAnimation(boolean shown) {
		setListShown(shown, false);
	}

	/**
	 * Controls whether the list is being displayed. You can make it not
	 * displayed if you are waiting for the initial data to show in it. During
	 * this time an indeterminate progress indicator will be shown instead.
	 *
	 * @param shown    If true, the list view is shown; if false, the progress
	 *                 indicator. The initial value is true.
	 * @param animate  If true, an animation will be used to transition to the
	 *                 new state.
	 */
	private void setListShown(boolean shown, boolean animate) {
		// Does nothing before onCreateView() or after onDestroyView(), and also when the requested
		// state is already shown.
		if (mProgressContainer != null && mListContainer != null) {
			if (mListShown != shown) {
				mListShown = shown;
				if (shown) {
					if (animate) {
						mProgressContainer
								.startAnimation(AnimationUtils.loadAnimation(getActivity(),
										R.anim.fade_out));
						mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
								R.anim.fade_in));
					} else {
						mProgressContainer.clearAnimation();
						mListContainer.clearAnimation();
					}
					mProgressContainer.setVisibility(View.GONE);
					mListContainer.setVisibility(View.VISIBLE);
				} else {
					if (animate) {
						mProgressContainer
								.startAnimation(AnimationUtils.loadAnimation(getActivity(),
										R.anim.fade_in));
						mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
								R.anim.fade_out));
					} else {
						mProgressContainer.clearAnimation();
						mListContainer.clearAnimation();
					}
					mProgressContainer.setVisibility(View.VISIBLE);
					mListContainer.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (getActivity() instanceof CollectionActivity) {
			((CollectionActivity) getActivity()).setTitlesFromFragment(mTitle, mSubtitle, this);
		}
	}

	/**
	 * Does nothing: bundles passed here are dropped, including the state handed over in
	 * onCreateView.
	 */
	@Override
	public void setArguments(Bundle args) {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.ANALYSER, this);

		// Cancelling the dialog runs its dismiss listener, which asks the backend to cancel. The
		// listener's isAdded() check keeps it from restarting the loader during teardown.
		if (analysisDialog != null) {
			synchronized (analysisThread) {
				canceledByUser = true;
				analysisDialog.cancel();
			}
		}

	}

	/**
	 * On instantiation of the loader, sets the property {@link #cursorIsLoading} to true to be aware that it's
	 * currently loading and then updates the list view if shown.
	 *
	 * @param id   an Int containing the id of the loader to create
	 * @param args a Bundle containing the arguments to pass to this loader
	 * @return null to force every caller of this loader to implement it's own loading strategy with this
	 * and the corresponding loader actually implemented.
	 */
	@Override
	public Loader<D> onCreateLoader(int id, Bundle args) {
		// The loading flag makes checkAnalysisCanBeLaunched() refuse to start while a query runs.
		// Returning null means the actual loader has to come from the subclass.
		cursorIsLoading = true;
		setListShownNoAnimation(false);
		return null;
	}

	/**
	 * On finish of the loading operation, updates the view, restore the {@link #cursorIsLoading} flag value and
	 * eventually the list view's visibility, then calls the implementation of {@link #changeData(D)}.
	 *
	 * @param loader The loader that has finished its query.
	 * @param data   The subsequent data to use to feed the listview.
	 */
	@Override
	public void onLoadFinished(Loader<D> loader, D data) {
		// Cleared before the data arrives so the analysis button works again even when data is
		// null and changeData() is skipped.
		cursorIsLoading = false;
		setListShown(true);
		// Loading is finished => restore listview state
		if (data != null){
			changeData(data);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = createMainView(inflater);

		if (savedInstanceState != null) {
			dataToSave = savedInstanceState.getBundle("fragmentState");
			if (dataToSave != null) setArguments(dataToSave);
		}

		// Variables for loading MGMT
		mEmptyTextView = (TextView) view.findViewById(android.R.id.empty);
		mProgressContainer = (ViewGroup) view.findViewById(R.id.progressContainer);
		mListContainer = (ViewGroup) view.findViewById(R.id.listContainer);

		constructListView(view, inflater);
		// options to activate

		if(mHasSearchOptions)
			constructSearchOptions(view);

		if (mHasSortOrderOptions)
			constructSortOptions(view, inflater);

		if (mHasAnalysisOptions)
			constructAnalysisOptions(view);


		return view;
	}

	protected abstract View createMainView(LayoutInflater inflater);

	protected abstract void constructListView(View view, LayoutInflater inflater);

	// Construct Methods

	/**
	 * Constructs all views and process for handling the search of songs.
	 *
	 * @param mainView The view instantiated by inflating the layout containing the search bar.
	 */
	protected void constructSearchOptions(View mainView) {
		mSearchView = (SearchView) mainView.findViewById(R.id.songsSearch);
		mSearchView.setOnQueryTextListener(this);
	}

	private class SongsButtonClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.sortByColumnButton:

					// Guards against clicks when the layout has no sort controls;
					// sortOrderPopupWindow would be null in that case.
					if (!mHasSortOrderOptions) {
						Log.w("SongsFragment", "Cannot trigger a sort with a layout " +
								"without sort options.");
						break;
					}
					int[] location = new int[2];
					sortByColumnButton.getLocationOnScreen(location);

					sortOrderPopupWindow.showAsDropDown(sortByColumnButton, -location[0], 0);
					break;

				case R.id.sortByOrderButton:
					if (!mHasSortOrderOptions)	{
						Log.w("SongsFragment", "Cannot trigger a sort with a layout" +
								" without sort options.");
						break;
					}

					v.setSelected(!v.isSelected());
					boolean ascending = v.isSelected();
					String oldValue = currentSortOrientationOrder;
					currentSortOrientationOrder = ascending ? "ASC" : "DESC";
					// orderBy has the form "<column> <ASC|DESC>", so swapping the orientation word
					// keeps the column, e.g. "title ASC" becomes "title DESC". A selected button
					// means ASC, which matches the up arrow set in constructSortOptions.
					orderBy = orderBy.replace(oldValue, currentSortOrientationOrder);

					saveOrientationOrder(currentSortOrientationOrder);


					getLoaderManager().restartLoader(loaderId, null, AbstractSongsFragment.this);
					break;

				case R.id.buttonAnalysis:
					handleAnalysisButton();
					break;
			}
		}
	}

	// Gloabl Onclicklistener defined to handle all Songs-related buttons onclick actions (sort,
	// analysis)
	protected SongsButtonClick onSongsButtonClickListener = new SongsButtonClick();

	/**
	 * Initializes all the attributes and layout necessary for the sort menu.
	 *
	 * @param inflater The inflater used for inflating the popup Menu (if available).
	 */
	protected void constructSortOptions(View view, LayoutInflater inflater) {

		sortByColumnButton = (CrossButton) view.findViewById(R.id.sortByColumnButton);
		sortByColumnButton.setTextColor(Color.WHITE);
		sortByColumnButton.setOnClickListener(onSongsButtonClickListener);

		sortOrderButton = (CrossButton) view.findViewById(R.id.sortByOrderButton);
		sortOrderButton.setOnClickListener(onSongsButtonClickListener);

        sortOrderButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                float dp = getResources().getDisplayMetrics().density;

                float mainSkipPixels = 16 * dp; // the size , in pixels of the skip Region in the arrow drawable
                float arrowWidth = 24 * dp; // the offset in pixels for computing the width of the arrow drawable
                float arrowHeight = 12 * dp; // the offset in pixels for computing the height of the arrow drawable

                float paddedHeight = h - mainSkipPixels; // the target height of the bounding rect of the arrow

                // creating the bounding rect of the arrow
                Rect arrowRect = new Rect((int) (w - arrowWidth) / 2, (int) (paddedHeight - arrowHeight) / 2,
                        (int) (w + arrowWidth) / 2, (int) (paddedHeight + arrowHeight) / 2);

                ArrowDrawable arrowUp = new ArrowDrawable(arrowRect, Color.WHITE, ArrowDrawable.Orientation.top);
                ArrowDrawable arrowDown = new ArrowDrawable(arrowRect, Color.WHITE, ArrowDrawable.Orientation.bottom);

                StateListDrawable arrowSelector = new StateListDrawable();
                // The selected state shows the up arrow and the unselected state the down arrow,
                // mirroring ASC/DESC in the click handler.
                arrowSelector.addState(new int[] {android.R.attr.state_selected}, arrowUp);
                arrowSelector.addState(new int[] {-android.R.attr.state_selected}, arrowDown);

                sortOrderButton.setImageDrawable(arrowSelector);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

            }
        });

		initializeSortOrderMenu(inflater);
	}

	protected void initializeSortOrderMenu(LayoutInflater inflater) {
		presentableSortColumnsNames = getPresentableSortColumnsNames();

		RelativeLayout menuView;
        ListView sortChoice;
		try {

			menuView = (RelativeLayout)inflater.inflate(R.layout.menu_sort_view, null);
            sortChoice = (ListView) menuView.findViewById(R.id.sortChoice);
		} catch (Exception e) {
			e.printStackTrace();
			 // Fallback when inflation fails: a bare list with the same id, so the adapter and
			 // click listener below still attach.
			 menuView = new RelativeLayout(getActivity());
			 sortChoice = new ListView(getActivity());
			sortChoice.setId(R.id.sortChoice);
			menuView.addView(sortChoice);
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				R.layout.centered_list, R.id.itemName,
				presentableSortColumnsNames);

		sortChoice.setAdapter(adapter);

		// The popup is focusable, so it takes key and touch focus while open.
		sortOrderPopupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
		sortOrderPopupWindow.setTouchable(true);
		sortOrderPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_sort_bg));
		sortOrderPopupWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches outside the popup close it and are consumed. Any other touch goes on to
				// the list.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					sortOrderPopupWindow.dismiss();
					return true;
				}
				return false;
			}
		});



		sortChoice.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String sortCategory = (String) parent.getItemAtPosition(position);


				// The position in the presentable names list indexes sortColumns directly, so both
				// arrays must have the same order and length, e.g. position 0 gives "title DESC".
				orderBy = sortColumns[position] + " " + currentSortOrientationOrder; //change the orderby sort


				sortByColumnButton.setTextToDisplay(sortCategory);

				saveSortColumnIndex(position);

				getLoaderManager().restartLoader(loaderId, null, AbstractSongsFragment.this);

				sortOrderPopupWindow.dismiss();
			}
		});
	}

	// Sort Menu getter methods to implement to customize the menu.

	/**
	 * Creates an array of names that will be presented to the user when selecting the sort option.
	 *
	 * @return An array of the presentable names to display.
	 */
	protected String[] getPresentableSortColumnsNames() {
		return getResources().getStringArray(R.array.sortCategories);
	}

	/**
	 * @return The array of sort columns string to programatically use when sorting the query.
	 */
	protected String[] getSortColumns() {
		return new String[] {"title"};
	}

	// Sort Menu saving methods

	protected void saveSortColumnIndex(int sortColumnIndex) {
		SharedPreferences sortPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor prefEditor = sortPrefs.edit();
		prefEditor.putInt("sort_column_index", sortColumnIndex);
		// commit() writes synchronously on the calling thread; the value lives in the default
		// preferences under "sort_column_index".
		prefEditor.commit();
	}

	protected void saveOrientationOrder(String orientationOrder) {
		SharedPreferences sortPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor prefEditor = sortPrefs.edit();
		prefEditor.putString("sort_orientation_order", orientationOrder);
		// Stored under "sort_orientation_order" as the literal "ASC" or "DESC".
		prefEditor.commit();
	}

	/**
	 * Constructs all views and process for handling the BPM analysis.
	 *
	 * @param view The view instantiated by inflating the songs fragment layout (the root view of the Fragment).
	 */
	protected void constructAnalysisOptions(View view) {
		final CrossButton buttonAnalysis = (CrossButton) view.findViewById(R.id.buttonAnalysis);
		buttonAnalysis.setOnClickListener(onSongsButtonClickListener);
		// The layout's left padding, the base of the padding set on each size change.
		final int basePaddingLeft = buttonAnalysis.getPaddingLeft();
        buttonAnalysis.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {


            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                float drawableSizeRatio = 0.4f;
                Drawable source = buttonAnalysis.getDrawable();
                // source + matrix sizes
                float mainDrawableHeight = h * drawableSizeRatio;
                float scale = mainDrawableHeight / source.getIntrinsicHeight();
                float mainDrawableWidth = scale * source.getIntrinsicWidth();

                // paddings
                float translateDrawableX = -basePaddingLeft - mainDrawableWidth;
                int newPadding = (int) (basePaddingLeft * 2 + mainDrawableWidth);// leaves room for the drawable on the left

                buttonAnalysis.setPadding(newPadding, buttonAnalysis.getPaddingTop(),
                        buttonAnalysis.getPaddingRight(), buttonAnalysis.getPaddingBottom());

                Matrix rightSymbolMatrix = new Matrix();
                rightSymbolMatrix.setScale(scale, scale);
                rightSymbolMatrix.postTranslate(translateDrawableX, (h - mainDrawableHeight) / 2.0f);
                buttonAnalysis.setImageMatrix(rightSymbolMatrix);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

            }

        });
	}

	/**
	 * Default procedure for handling the press on the Analysis button. Don't launch the analysis if the
	 * cursor is not finished loading.
	 */
	protected void handleAnalysisButton() {
		generateAnalysisDialogAndThread();


	}

	/**
	 * <p>Creates the dialog to display all the relevent analysis information :</p>
	 * <ul>
	 * <li>Total progression like total number of songs analysed, current global progression</li>
	 * <li>Currently analysed track</li>
	 * <li>Current track analysis progression</li>
	 * <li>a cancel button.</li>
	 * </ul>
	 * <p>Prepare a thread to process the analysis asking the backend to analyse a track and
	 * submitting actions to the background. </p>
	 */
	protected final void generateAnalysisDialogAndThread() {

		if (checkAnalysisCanBeLaunched()) {
			analysisDialog = new Dialog(getActivity());
			analysisDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			analysisDialog.setContentView(R.layout.analysis_window);
			analysisDialog.setCanceledOnTouchOutside(false);
			final ProgressBar globalBar = (ProgressBar) analysisDialog.findViewById(R.id.analysisGlobalProgressBar);
			final TextView analysisTrackName = (TextView) analysisDialog.findViewById(R.id.analysisTrackName);
			final TextView analysisTrackCount = (TextView) analysisDialog.findViewById(R.id.analysisTrackCount);
			Button cancelAnalysis = (Button) analysisDialog.findViewById(R.id.buttonCancelAnalysis);
			cancelAnalysis.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (v.getId() == R.id.buttonCancelAnalysis) {
						synchronized (analysisThread) {
							canceledByUser = true;
							analysisDialog.cancel();
						}
					}
				}
			});
			// Creates the listener that will cancel the analysis. Also restart the loader to
			// restore the correct selection state of any potentially selected item that has been
			// assigned a BPM value.
			analysisDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// Every way the dialog closes lands here, so the flag is raised and the
					// backend cancel request is always sent. The loader is restarted only while
					// the fragment is still attached.
					canceledByUser = true;
					CrossDJApplication.cross.cancelAnalysis(2);
					if (isAdded()) {
						getLoaderManager().restartLoader(loaderId, null, AbstractSongsFragment.this);
					}
				}
			});

			// The lock used below is this Thread object itself, the same object analysisDone() and
			// the cancel paths synchronize on through analysisThread, so their notify() wakes the
			// wait() in run().
			analysisThread = new Thread() {


				@Override
				public void run() {
					// Both flags are reset at the start of each run, so a cancel from an earlier
					// run does not stop this one.
					analysisCanceled = false;
					canceledByUser = false;
					// creates the cursor to query the DB.
					Uri uriToLoad = getCurrentListUri();
					String[] analysisProjection = getAnalysisProjection();
					String analysisFilter = getAnalysisFilter();
					String[] analysisFilterArgs = getAnalysisFilterArgs();
					String analysisSortOrder = getAnalysisSortOrder();

					Cursor analysisCursor = getActivity().getContentResolver().query(
							uriToLoad, analysisProjection, analysisFilter, analysisFilterArgs, analysisSortOrder);

					// fetching track info from cursor.

					if (analysisCursor == null) {
						Log.w("Analysis Thread", "Cursor from DB is null");
					} else {
						if (analysisCursor.moveToFirst()) {
							// The count includes tracks skipped later for a zero duration; it only
							// sets the bar's max and the "i/total" text.
							totalSongsToAnalyze = analysisCursor.getCount();
							int progressStatus = 0;
							globalBar.setMax(totalSongsToAnalyze);
							int columnTitle = getTitleColumnIndex();
							int columnTrackID = getTrackIdColumnIndex();
							int columnData = getDataColumnIndex();
							int columnDuration = getDurationColumnIndex();
							do {
								// Tracks with a duration of zero or less are skipped without a
								// backend call or a progress step. totalSongsToAnalyze still
								// counts them, so the global bar can finish below its max.
								if (analysisCursor.getLong(columnDuration) > 0) {
									progressStatus++;

									String trackName = analysisCursor.getString(columnTitle);
									// Set before analyseTrack() so that analysisDone() writes the
									// BPM to this track's row ("track_id = <id>").
									currentTrackAnalysed = analysisCursor.getLong(columnTrackID);

									final String trackPath = analysisCursor.getString(columnData);
									final String trackIdAsString = String.valueOf(analysisCursor.getLong(columnTrackID));
									final int trackNumber = progressStatus;
									// Final data to pass back to the handler
									mainThreadHandler.post(new Runnable() {
										@Override
										public void run() {
											// When either of the first two deck flags is 1, the
											// track name is parked in waitingTrackName. The first
											// analysisProgression() callback then shows it and
											// clears it.
											if (CrossDJApplication.deckStateFlags[0] == 1 ||
													CrossDJApplication.deckStateFlags[1] == 1) {
												waitingTrackName = trackName;
												waitingTrackIndex = trackNumber;
												analysisTrackCount.setText("An analysis is currently running in a deck...We are waiting for its completion.");
												analysisTrackName.setText("Currently Analysing : wait");
											} else {
												waitingTrackName = null;
												analysisTrackName.setText("Currently Analysing : \n" + trackName);
												analysisTrackCount.setText("Total Progress : \n" + trackNumber + "/" + totalSongsToAnalyze + " tracks");
											}
										}
									});


									/*
									* If thread not interrupted : call the backend to handle it + set
									* the callbacks
									*
									* Then : update the progress on the global progress bar.
									* */
									synchronized (this) {
										// The cancel button and onDestroy set canceledByUser while
										// holding this same lock, so a cancel cannot slip in
										// between this check and starting the backend analysis.
										if (canceledByUser) break;

										// The backend calls back by method name and signature:
										// "(D)V" is analysisProgression(double) and "(I)V" is
										// analysisDone(int). Renaming either method or changing
										// its parameter type silently stops the callbacks.
										// Listeners are registered again for every track.
										CrossDJApplication.cross.registerListener(
												CrossInstanceAbstraction.CBTarget.ANALYSER, "position",
												"SongsFragment",
												"analysisProgression", "(D)V", AbstractSongsFragment.this);
										CrossDJApplication.cross.registerListener(
												CrossInstanceAbstraction.CBTarget.ANALYSER, "end",
												"SongsFragment",
												"analysisDone", "(I)V", AbstractSongsFragment.this);


										CrossDJApplication.cross.analyseTrack(trackPath, trackIdAsString);


										// Blocks until analysisDone() calls notify(). wait()
										// releases the lock, so analysisDone() can enter its
										// synchronized block meanwhile. A result of 2 never
										// notifies, so the thread stays here until another result
										// arrives.
										try {wait();} catch (InterruptedException e) {e.printStackTrace();}
									}

									// An interrupt stops the loop after the current track, without
									// a final progress update.
									if (isInterrupted())
										break;
									final int progress = progressStatus;
									mainThreadHandler.post(new Runnable() {
										@Override
										public void run() {
											globalBar.setProgress(progress);
										}
									});

								}
							} while (!canceledByUser && analysisCursor.moveToNext());
						}
						// Dropped with the run, so that a deck's analysis does not reach analysisDone.
						CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.ANALYSER, AbstractSongsFragment.this);
						analysisCursor.close();

						// Set when the last analysisDone() result was 0. In that case the dismiss
						// is left to the cancel path instead of being done here.
						if (!analysisCanceled) {
							analysisDialog.dismiss();
						}
					}
				}
			};
			analysisDialog.show();
			analysisThread.start();
		}
	}

	// data to query for launching the analysis of a track.

	protected String[] getAnalysisProjection() {

		return null;
	}

	protected String getAnalysisFilter() {
		return null;
	}

	protected String[] getAnalysisFilterArgs() {
		return null;
	}

	protected String getAnalysisSortOrder() {
		return null;
	}

	/**
	 * The default indexes 0 to 3 (title, id, data, duration) assume the column order of the
	 * analysis projection; an override of getAnalysisProjection() must keep them in step.
	 */
	protected int getTitleColumnIndex() {
		return 0;
	}

	protected int getTrackIdColumnIndex() {
		return 1;
	}

	protected int getDataColumnIndex() {
		return 2;
	}

	protected int getDurationColumnIndex() {
		return 3;
	}

	/**
	 * Callback method from backend to reflect the analysis progression of a single song. its called
	 * back directly from the backend and post a new runnable on the mainthread handler to update the
	 * UI.
	 *
	 * @param position double giving the current position in the song to analyze
	 */
	public void analysisProgression(final double position) {

		// The backend position is scaled by 100 and truncated, e.g. 0.375 becomes 37.
		final int pos = (int) (position * 100.0);
		final ProgressBar analysisProgressBar = (ProgressBar) analysisDialog
				.findViewById(R.id.analysisTrackProgressBar);
		// runs on UI thread
		mainThreadHandler.post(new Runnable() {

			@Override
			public void run() {
				analysisProgressBar.setProgress(pos);
				if (waitingTrackName != null) { // if the analysis was waiting for a previous
					// track, it resumes
					// checks for ui element in the dialog

					TextView analysisTrackName = (TextView) analysisDialog
							.findViewById(R.id.analysisTrackName);
					TextView analysisTrackCount = (TextView) analysisDialog
							.findViewById(R.id.analysisTrackCount);

					analysisTrackName.setText("Currently Analyzing : \n"
							+ waitingTrackName);
					analysisTrackCount.setText("Total Progress : \n" + waitingTrackIndex + "/"
							+ totalSongsToAnalyze + " tracks");
					waitingTrackName = null;
				}
			}
		});
	}


	/**
	 * Callback method from backend to reflect the analysis completion of a single song. If the
	 * analysis completes (1) or is canceled (0), stores the BPM when successful and notifies
	 * the analysis thread. A result of 2 is ignored.
	 *
	 * @param ok Direct return from the backend.
	 */
	public void analysisDone(int ok) {
		// Result codes: 1 means the track completed and its BPM is stored, 0 means it was
		// cancelled and the dialog is left for the dismiss listener. Both wake the analysis
		// thread. A result of 2 does nothing.
		if (ok != 2) {
			synchronized (analysisThread) {
				if (ok == 0) {
					analysisCanceled = true;

				} else if (ok == 1) {
					ContentValues values = new ContentValues();
					float currentBpm = CrossDJApplication.cross.getAnalysedBpm();
					ContentResolver contentResolver = getActivity().getContentResolver();

					values.put("bpm", currentBpm);

					// The update matches on currentTrackAnalysed, the id the analysis thread set
					// just before starting this track. A zero row count is only logged.
					int rowCount = contentResolver.update(CrossMediaStore.Collection.CONTENT_URI, values,
							"track_id = " + currentTrackAnalysed, null);
					if (rowCount <= 0) {
						Log.w("Analysis", "BPM not inserted for track Id : " + currentTrackAnalysed);
					}
				}
				analysisThread.notify();
			}
		}
	}

	// Search View Logic implementation
	@Override
	public boolean onQueryTextChange(String newText) {
		if (!mHasSearchOptions) {
			return false;
		}
		// Called when the action bar search text has changed.  Update
		// the search filter, and restart the loader to do a new query
		// with this filter.
		String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
		// Don't do anything if the filter hasn't actually changed.
		// Prevents restarting the loader when restoring state.
		if (currentFilter == null && newFilter == null || currentFilter == newFilter) {
			// No change: either both filters are absent or the filter is the same object, so the
			// loader is not restarted.
			return false;
		}
		currentFilter = newFilter;
		getLoaderManager().restartLoader(loaderId, null, AbstractSongsFragment.this);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		if (!mHasSearchOptions) {
			return false;
		}
		mSearchView.clearFocus();
		return true;
	}

	@Override
	public void performNavigation(int value) {
		// Ignored while the progress view is showing, before the view exists, or for a value of 0.
		// The sign picks the direction.
		if (mListShown && getView() != null && value != 0) {
			ListView lv = getListView();
			if (lv instanceof CustomSelectorListView) {
				((CustomSelectorListView) lv).moveControlledSelection(value > 0);
			}
		}
	}
	//utility methods
	protected abstract void changeData(D data);

	/**
	 * Gets the current uri to load to fill the listview.
	 * @return the raw uri to load for in the cursor.
	 */
	protected abstract Uri getCurrentListUri();

	protected boolean checkAnalysisCanBeLaunched() {
		// A fresh analysis is refused while a load is in progress.
		return !cursorIsLoading;
	}

}
