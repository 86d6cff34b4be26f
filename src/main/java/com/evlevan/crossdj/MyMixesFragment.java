/*
 * Lists the user's saved mixes from the MyMixes provider, newest first, and lets the user preview
 * one, change its cover picture or send it to a deck. onCreateView builds the views and adapter
 * and restarts the loader; onLoadFinished swaps the cursor into the adapter and switches between
 * the list and the empty-state view. The adapter reports play and cover taps back through
 * OnActionItemListener. Preview runs on one MediaPlayer, with a Handler loop that moves the seek
 * bar every UPDATE_FREQUENCY ms until stopPlay cancels it. Cover changes span a round trip through
 * another activity: currentMixId is stored first and used when onActivityResult writes the new
 * cover_art path.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.adapters.MyMixesAdapter;
import com.evlevan.crossdj.utils.CrossUtils;

import java.io.File;
import java.io.IOException;

public class MyMixesFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AbsListView.OnScrollListener, CrossFragmentInterface, MyMixesAdapter.OnActionItemListener {
    /**
     * Also serves as the loader id, through loaderId below.
     */
    public static final int MY_MIXES_PAGE_ID = 8;
    /**
     * Milliseconds between seek bar refreshes while a preview plays.
     */
    private static final int UPDATE_FREQUENCY = 500;
    /**
     * The three request codes are matched in onActivityResult to decide how the picture path is
     * read from the result.
     */
    public static final int RESULT_LOAD_IMAGE = 1;
    public static final int RESULT_LOAD_CROP_IMAGE = 2;
    public static final int RESULT_LOAD_PICTURE = 3;
    private int loaderId = MY_MIXES_PAGE_ID;
    private MediaPlayer player = new MediaPlayer();
    private TextView selectedMix;
    private final String title = "My Mixes";
    /**
     * Integer.MIN_VALUE means there is no list position to restore; onLoadFinished scrolls only
     * when the value is 0 or more.
     */
    private int firstPosition = Integer.MIN_VALUE;
    private View mMyMixBottomLayout;
    private SeekBar mediaSeekBar;
    private MyMixesAdapter mAdapter;
    /**
     * Set by onCoverChooserClick and read in onActivityResult as the row to update, so it must
     * outlive the picker activity's round trip.
     */
    private long currentMixId;
    /**
     * Uri returned by the picker launcher; only the camera case, RESULT_LOAD_PICTURE, reads it.
     */
    private Uri currentMixCoverUri;
    // Kept while it waits for a camera shot, so that it is not collected.
    private FileObserver coverObserver;

    /**
     * Created on the thread that builds the fragment, so the runnables it posts run there, both
     * the seek bar loop and the file observer's refresh.
     */
    private final Handler handler = new Handler();
    /**
     * Each run calls updatePosition, which posts this runnable again, so the loop continues until
     * stopPlay removes it.
     */
    private final Runnable updatePositionRunnable = new Runnable() {
        @Override
        public void run() {
            updatePosition();
        }
    };

    /**
     * The player is reset and loaded only when the label's text differs from the given file path;
     * otherwise the source already prepared is started again. prepare() is synchronous, and the
     * seek bar's maximum becomes the duration in ms, e.g. 185000 for a 3:05 mix.
     */
    private void startPlay(String titleMix, String file) {
        if (!selectedMix.getText().toString().equals(file)) {
            stopPlay();
            selectedMix.setText(titleMix);
            try {
                player.setDataSource(file);
                player.prepare();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // The mix file is gone or unreadable: nothing previews.
                Toast.makeText(getActivity(), "Cannot play this mix", Toast.LENGTH_SHORT).show();
                mAdapter.setMixIdPreviewing(-1);
                mMyMixBottomLayout.setVisibility(View.GONE);
                return;
            }
            mediaSeekBar.setMax(player.getDuration());
        }
        // On completion the row highlight is cleared, the player is rewound and reset through
        // stopPlay, and the bar is zeroed, so the next tap loads the file again.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mAdapter.setMixIdPreviewing(-1);
                mAdapter.notifyDataSetChanged();
                player.seekTo(0);
                stopPlay();
                mediaSeekBar.setProgress(0);
            }
        });
        player.start();
        // Starts the position loop right away rather than waiting UPDATE_FREQUENCY for the first
        // update.
        updatePosition();
    }

    @Override
    public void onPause() {
        // stopPlay runs before release because it calls methods on the player; player is left null
        // so onResume knows to build a new one.
        stopPlay();
        player.release();
        player = null;
        super.onPause();
        // The image loader is told to drop its work while the fragment is not in front; onResume
        // turns this off again.
        mAdapter.getImageLoader().setPauseWork(false);
        mAdapter.getImageLoader().setExitTasksEarly(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        mAdapter.getImageLoader().setExitTasksEarly(false);
        if (player == null) {
            player = new MediaPlayer();
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        // The null check matters because onPause has normally already released and cleared the
        // player.
        if (player != null) {
            if (player.isPlaying())
                player.pause();
            player.release();
            player = null;
        }
        super.onStop();
    }

    /**
     * Expects a non-null player. reset() puts the player back into its idle state, so
     * setDataSource may be called again; removing the callbacks ends the seek bar loop.
     */
    private void stopPlay() {
        if (player.isPlaying()) {
            player.pause();
            player.stop();
        }
        player.reset();
        mediaSeekBar.setProgress(0);
        handler.removeCallbacks(updatePositionRunnable);
    }

    private void updatePosition() {
        // Removing first keeps at most one pending update, even when called while the loop is
        // already scheduled, as startPlay does.
        handler.removeCallbacks(updatePositionRunnable);
        mediaSeekBar.setProgress(player.getCurrentPosition());
        handler.postDelayed(updatePositionRunnable, UPDATE_FREQUENCY);
    }

    @Override
    public void setArguments(Bundle dataToSave) {
        if (dataToSave != null && dataToSave.containsKey("cursorPosition")) {
            firstPosition = dataToSave.getInt("cursorPosition");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Bundle.getInt gives 0 for a missing key, so any arguments without cursorPosition restore
        // position 0.
        if (getArguments() != null) {
            firstPosition = getArguments().getInt("cursorPosition");
        }

        View myMixesView = inflater.inflate(R.layout.my_mixes_fragment, null);
        myMixesView.setTag(title);

        mMyMixBottomLayout = myMixesView.findViewById(R.id.myMixBottomLayout);

        selectedMix = (TextView) myMixesView.findViewById(R.id.selectedMix);
        mediaSeekBar = (SeekBar) myMixesView.findViewById(R.id.myMixSeekBar);
        mediaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && player != null) {
                    player.seekTo(progress);
                }
            }
        });

        // The adapter starts with no cursor; onLoadFinished supplies it.
        mAdapter = new MyMixesAdapter(getActivity(), null, 0/* flag*/);
        setListAdapter(mAdapter);
        mAdapter.setOnCoverChooserListener(this);
        // restartLoader discards any previous loader with this id, so the query runs again each
        // time the view is created.
        getLoaderManager().restartLoader(loaderId, null, this);

        return myMixesView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Null projection and selection: all columns of all rows, ordered by _ID descending so the
        // newest mix is first.
        return new CursorLoader(getActivity(),
                CrossMediaStore.MyMixes.CONTENT_URI, null, null, null, MediaStore.Audio.Media._ID + " DESC");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title is set only when hosted by CollectionActivity; other hosts get no title call.
        if (getActivity() instanceof CollectionActivity) {
            ((CollectionActivity) getActivity()).setTitlesFromFragment("My Mixes", null, this);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor is treated as no mixes: the adapter is emptied and the empty-state view
        // shown.
        if (data == null) {
            mAdapter.changeCursor(null);
            displayCurrentMixView(false);
        } else {
            // A saved position is applied once and then cleared, so later reloads, e.g. after a
            // cover update, do not jump back. For cursorPosition 12 the list selects row 12 on the
            // first load only.
            if (firstPosition >= 0) {
                if (getView() != null)
                    setSelection(firstPosition);
                firstPosition = Integer.MIN_VALUE;
            } else {
                data.moveToFirst();
            }
            mAdapter.changeCursor(data);
            // displayCurrentMixView uses getView(), so it needs the fragment's view to exist when
            // results arrive.
            displayCurrentMixView(data.getCount() > 0);
        }
    }

    private void displayCurrentMixView(boolean mixesHaveBeenFound) {
        View infoRecord = getView().findViewById(R.id.infoRecord);
        if (mixesHaveBeenFound) {
            getListView().setVisibility(View.VISIBLE);
            infoRecord.setVisibility(View.GONE);
        } else {
            getListView().setVisibility(View.GONE);
            // With no rows the preview bar is hidden as well, so it is not left showing over the
            // empty-state view.
            mMyMixBottomLayout.setVisibility(View.GONE);
            infoRecord.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter lets go of the old cursor before the loader closes it.
        mAdapter.changeCursor(null);

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        onLongPlayClick(id, v, position);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Image loading pauses only during a fling and resumes in every other scroll state.
        if (scrollState == SCROLL_STATE_FLING) {
            mAdapter.getImageLoader().setPauseWork(true);
        } else {
            mAdapter.getImageLoader().setPauseWork(false);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onCoverChooserClick(long mixId) {
        // Recorded before the picker starts, because the result returns later to onActivityResult
        // with no mix id.
        currentMixId = mixId;
        currentMixCoverUri = CrossUtils.launchImagePickIntent(getActivity(), mixId, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Cancelled or failed results change nothing.
        if (resultCode == Activity.RESULT_OK) {
            String picturePath = null;

            switch (requestCode) {
                // Gallery pick: the content Uri is turned into a file path through the DATA column
                // of the images provider.
                case RESULT_LOAD_IMAGE:
                        Uri selectedImageUri = data.getData();
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        // Get the cursor
                        Cursor cursor = getActivity().getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
                        // Move to first row
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                        picturePath = cursor.getString(columnIndex);
                        cursor.close();
                    break;
                case RESULT_LOAD_CROP_IMAGE:
                    // Crop result: the Uri comes from the Intent's data, or from the "output"
                    // extra when that is null; with neither, a toast is shown and no row is
                    // updated.
                    Bundle extras = data.getExtras();
                    selectedImageUri = data.getData();

                    if (selectedImageUri == null && extras != null) {
                        selectedImageUri = (Uri) extras.get("output");
                    }

                    if (selectedImageUri == null) {
                        Toast.makeText(getActivity(), "Cannot load picture ", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    picturePath = selectedImageUri.getPath();
                    break;
                case RESULT_LOAD_PICTURE:
                    // A camera shot may not be on disk yet. The observer of its folder refreshes
                    // the list, on the UI thread, once the picture is written and then stops watching.
                    picturePath = currentMixCoverUri.getPath();

                    final File pictureFile = new File(picturePath);

                    if (!pictureFile.exists()) {
                        // CLOSE_WRITE on the parent folder fires when a writer closes a file
                        // there; the path passed to onEvent is the file name relative to that
                        // folder.
                        coverObserver = new FileObserver(pictureFile.getParent(), FileObserver.CLOSE_WRITE) {
                            @Override
                            public void onEvent(int event, String path) {
                                // Writes to other files in the same folder are ignored.
                                if (!pictureFile.getName().equals(path))
                                    return;
                                // FileObserver calls onEvent on its own thread, so the adapter
                                // refresh is posted to the handler instead of being run here.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mAdapter.notifyDataSetChanged();
                                    }
                                });
                                this.stopWatching();
                            }
                        };
                        coverObserver.startWatching();
                    }

                    break;
            }
            // All three cases end here: cover_art of the row whose _ID equals currentMixId is set
            // to picturePath. In the camera case the path is written before the file may exist.
            ContentValues newImagePath = new ContentValues();

            newImagePath.put("cover_art", picturePath);
            getActivity().getContentResolver().update(CrossMediaStore.MyMixes.CONTENT_URI, newImagePath, BaseColumns._ID + " = " + currentMixId, null);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPlayClick(long mixId, View v, int position) {
        Cursor c = mAdapter.getCursor();

        c.moveToPosition(position);
        String currentFile = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
        String title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
        boolean playSelected;
        View playButtonClicked = v.findViewById(R.id.playMixButton);

        if (playButtonClicked != null) {

            playSelected = playButtonClicked.isSelected();

            mMyMixBottomLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), (playSelected) ? R.anim.fade_out : R.anim.fade_in));

            mMyMixBottomLayout.setVisibility((playSelected) ? View.GONE : View.VISIBLE);

            if (playSelected) {
                stopPlay();
                mAdapter.setMixIdPreviewing(-1);
                mAdapter.notifyDataSetChanged();
                return;
            }
        }

        // The preview id is set before startPlay because startPlay sets it back to -1 when the
        // file cannot be opened.
        mAdapter.setMixIdPreviewing(mixId);
        startPlay(title, currentFile);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLongPlayClick(final long mixId, final View v, final int position) {
        if (getActivity() instanceof CollectionActivity) {
            loadMix(mixId, v, position);
        } else {
            AlertDialog.Builder playChoiceDialog = new AlertDialog.Builder(getActivity());
            playChoiceDialog.setTitle("Load the Mix");
            playChoiceDialog.setItems(new String[]{"Play in Deck A", "Play in Deck B"},
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position
                            // of the selected item

                            loadMixInDeck(mixId, v, position, which);

                        }
                    });
            playChoiceDialog.show();
        }
    }

    /**
     * Stops the preview, then finds the mix file in the system audio library by its path to get
     * id, title, artist and duration for CollectionActivity.loadTrack. When the path matches no
     * row, nothing is loaded. The positional reads 0 to 3 follow the projection's order.
     */
    private void loadMix(long mixId, View v, int position) {
        stopPlay();

        Cursor c = mAdapter.getCursor();
        if (c != null && c.moveToPosition(position)) {

            String currentFile = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
            String coverPath = c.getString(c.getColumnIndex("cover_art"));

            String selection = MediaStore.Audio.Media.DATA + " = ?";
            Cursor track = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    , new String[]{
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DURATION
            }, selection,
                    new String[]{currentFile}, null);

            if (track != null) {
                if (!track.moveToFirst()) {
                    track.close();
                } else {
                    long songId = track.getLong(0);
                    String songTitle = track.getString(1);
                    String songArtist = track.getString(2);
                    long dur = track.getLong(3);
                    track.close();
                    ((CollectionActivity) getActivity()).loadTrack(currentFile, songId, dur, songTitle, songArtist, coverPath, null, mixId, CrossMediaStore.MyMixes.CONTENT_URI.toString());
                }
            }

        }
    }

    /**
     * Loads into a deck chosen by playerIdx in a MyMixesActivity host, passing the track's fields
     * as Intent extras. The audio library is searched by file path with all columns; no match
     * means nothing happens.
     */
    private void loadMixInDeck(long mixId, View v, int position, int playerIdx) {
        stopPlay();

        Cursor c = mAdapter.getCursor();
        if (c != null && c.moveToPosition(position)) {

            String currentFile = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
            String coverPath = c.getString(c.getColumnIndex("cover_art"));

            String selection = MediaStore.Audio.Media.DATA + " = ?";
            Cursor track = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null, selection, new String[]{currentFile}, null);
            if (track != null) {
                if (!track.moveToFirst()) {
                    track.close();
                } else {
                    String trackIdStr = track.getString(track.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                    // The deck's track id is stored in CollectionActivity's static field before
                    // the duration check below runs.
                    if (playerIdx == 0)
                        CollectionActivity.trackLoadedPlayerAStr = trackIdStr;
                    else
                        CollectionActivity.trackLoadedPlayerBStr = trackIdStr;
                    long dur = track.getLong(track.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                    // A duration of 0 or less stops the load with a message dialog; the cursor is
                    // closed first because of the early return.
                    if (dur <= 0L) {
                        track.close();
                        new AlertDialog.Builder(getActivity())
                                .setMessage("Invalid track (the duration is 0)")
                                .setPositiveButton("Ok", null)
                                .show();
                        return;
                    }
                    // Duration is read a second time, as text, because the Intent carries it as a
                    // String extra.
                    String durStr = track.getString(track.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                    String songTitle = track.getString(track.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                    String songArtist = track.getString(track.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                    // The mix's cover path is sent in the "album" extra.
                    String album = coverPath;
                    Intent data = new Intent();
                    data.putExtra("trackPath", currentFile);
                    data.putExtra("reference_id", mixId);
                    data.putExtra("trackUniqueId", trackIdStr);
                    data.putExtra("tableUri", CrossMediaStore.MyMixes.CONTENT_URI.toString());
                    data.putExtra("duration", durStr);
                    data.putExtra("title", songTitle);
                    data.putExtra("artist", songArtist);
                    data.putExtra("album", album);
                    track.close();
                    ((MyMixesActivity) getActivity()).loadTrackInDeck(data, playerIdx);
                }
            }
        }
    }

    @Override
    public boolean performBackOperation() {
        // Returning false leaves the back press for the host to handle.
        return false;
    }

    @Override
    public int getFirstVisibleIndex() {
        // Returns 0 when the view has not been created or is already gone.
        int result = 0;
        if (getView() != null && getListView() != null) {
            result = getListView().getFirstVisiblePosition();
        }
        return result;
    }

    @Override
    public void performNavigation(int navValue) {

    }

    @Override
    public void performLoadInDeck(int playerIdx) {

    }

    @Override
    public void performSelection(int value) {
    }
}
