/*
 * Lists the current folder of the external storage in two passes over its sorted entries: first
 * the visible sub-folders, each with counts of its own visible sub-folders and audio files, then
 * the audio files, each replaced by its Collection row when one exists for that exact path.
 * showFolder is the one path that rebuilds the list, and it also writes the folder into
 * dataToSave. dataToSave is the Bundle taken from the arguments or the saved state; it is handed
 * to the activity with each loaded track and saved with the fragment, so the folder and the tapped
 * position come back. Taps and the controller's navigation, selection and load calls all end in
 * onListItemClick or performBackOperation.
 */
package com.evlevan.crossdj;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.adapters.FileAdapter;
import com.evlevan.crossdj.objects.FileDesc;
import com.evlevan.crossdj.widgets.CustomSelectorListView;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Browses the folders of the external storage: sub-folders first, then the audio files. A tap on a
 * folder opens it, a tap on an audio file loads it, with its collection data when it has a row in
 * the collection. Back goes up to the storage's root.
 */
public class FileExplorerFragment extends ListFragment implements CrossFragmentInterface {

    private static final String FOLDER_KEY = "folderPath";
    /**
     * Matched against the whole lower-cased name, so "Song.MP3" counts and "song.mp3.bak" does
     * not.
     */
    private static final String AUDIO_FILE = ".*\\.(mp3|wav|ogg|flac|m4a|aac)";
    private static final String TITLE = "Folders";

    /**
     * Starts empty, so a fragment created without arguments or saved state opens the storage root.
     */
    private Bundle dataToSave = new Bundle();
    private File rootFolder;
    private File currentFolder = null;
    private FileAdapter mAdapter;
    private TextView pathView;

    @Override
    public void setArguments(Bundle args) {
        // A null Bundle is ignored and the current one is kept, so dataToSave is never null.
        if (args != null)
            dataToSave = args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved state replaces the arguments, since it holds the folder shown last.
        if (savedInstanceState != null && savedInstanceState.getBundle(CollectionActivity.FRAGMENT_STATE_KEY) != null)
            dataToSave = savedInstanceState.getBundle(CollectionActivity.FRAGMENT_STATE_KEY);

        View view = inflater.inflate(R.layout.file_explorer_fragment, null);
        view.setTag(TITLE);
        pathView = (TextView) view.findViewById(R.id.pathView);
        mAdapter = new FileAdapter(getActivity());
        setListAdapter(mAdapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootFolder = Environment.getExternalStorageDirectory();
        String savedFolder = dataToSave.getString(FOLDER_KEY);
        // A saved folder that is gone or is no longer a directory falls back to the root; pathView
        // and mAdapter already exist because onCreateView runs first.
        showFolder(savedFolder != null && new File(savedFolder).isDirectory() ? new File(savedFolder) : rootFolder);
        // The position is applied once and then dropped, so a later re-creation of the view does
        // not jump back to it.
        if (dataToSave.containsKey(CollectionActivity.POSITION_KEY)) {
            setSelection(dataToSave.getInt(CollectionActivity.POSITION_KEY));
            dataToSave.remove(CollectionActivity.POSITION_KEY);
        }
        if (getActivity() instanceof CollectionActivity)
            ((CollectionActivity) getActivity()).setTitlesFromFragment(TITLE, null, this);
    }

    private void showFolder(File folder) {
        currentFolder = folder;
        dataToSave.putString(FOLDER_KEY, folder.getAbsolutePath());
        pathView.setText(folder.getAbsolutePath());
        // The list is cleared before listing, so an unreadable folder shows empty under its path.
        mAdapter.clear();

        // listFiles returns null when the folder cannot be listed.
        File[] files = folder.listFiles();
        if (files == null)
            return;
        // The entries all share this folder, so sorting their paths puts them in name order.
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory() && !file.isHidden()) {
                int numFolders = 0, numFiles = 0;
                File[] children = file.listFiles();
                // An unreadable sub-folder counts as empty instead of failing.
                for (File child : children == null ? new File[0] : children) {
                    if (child.isDirectory() && !child.isHidden())
                        numFolders++;
                    else if (isAudioFile(child))
                        numFiles++;
                }
                mAdapter.add(new FileDesc(file, numFolders, numFiles));
            }
        }

        // The collection rows of this folder's files give their title, artist, cover and bpm.
        Map<String, FileDesc> knownFiles = new HashMap<String, FileDesc>();
        // The pattern also matches files in deeper folders, but only rows whose path equals an
        // audio file listed here are used below.
        Cursor c = getActivity().getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI, null,
                "_data LIKE ?", new String[]{folder.getAbsolutePath() + "/%"}, null);
        if (c != null) {
            while (c.moveToNext()) {
                File file = new File(c.getString(c.getColumnIndexOrThrow("_data")));
                knownFiles.put(file.getAbsolutePath(), new FileDesc(file, c.getLong(c.getColumnIndexOrThrow("track_id")),
                        c.getLong(c.getColumnIndexOrThrow("_id")), c.getString(c.getColumnIndexOrThrow("title")),
                        c.getString(c.getColumnIndexOrThrow("artist")), c.getString(c.getColumnIndexOrThrow("album")),
                        c.getLong(c.getColumnIndexOrThrow("duration")), c.getLong(c.getColumnIndexOrThrow("album_id")),
                        c.getString(c.getColumnIndexOrThrow("bpm"))));
            }
            c.close();
        }
        for (File file : files) {
            if (isAudioFile(file)) {
                FileDesc known = knownFiles.get(file.getAbsolutePath());
                // A file with no collection row gets -1 ids and its file name as the title.
                mAdapter.add(known != null ? known : new FileDesc(file, -1, -1, file.getName(), "", "", 0, null, null));
            }
        }
    }

    private static boolean isAudioFile(File file) {
        return file.isFile() && !file.isHidden() && file.getName().toLowerCase(Locale.ENGLISH).matches(AUDIO_FILE);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        FileDesc fileDesc = mAdapter.getItem(position);
        // A folder opens in place, and its position is not stored.
        if (fileDesc.isFileDirectory()) {
            showFolder(fileDesc.getFile());
        } else if (getActivity() instanceof CollectionActivity) {
            // The position is stored before the load, so the bundle the activity receives can
            // bring the list back to this row.
            dataToSave.putInt(CollectionActivity.POSITION_KEY, position);
            CollectionActivity activity = (CollectionActivity) getActivity();
            // A negative refId sends the file to loadTrackWithNoDb, without collection data.
            if (fileDesc.getRefId() >= 0)
                activity.loadTrackFileWithTrackId(fileDesc.getFile().getAbsolutePath(), fileDesc.getTrackId(), fileDesc.getRefId(), fileDesc, dataToSave);
            else
                activity.loadTrackWithNoDb(fileDesc.getFile(), dataToSave);
        }
    }

    private void openSelectedItem() {
        // Does nothing before the view exists or when no row is selected (position -1).
        if (getView() != null && getSelectedItemPosition() >= 0)
            onListItemClick(getListView(), getListView().getSelectedView(), getSelectedItemPosition(), getSelectedItemId());
    }

    @Override
    public void performNavigation(int value) {
        // Only the sign of value counts: positive passes true, negative passes false, and zero is
        // ignored.
        if (getView() != null && value != 0 && getListView() instanceof CustomSelectorListView)
            ((CustomSelectorListView) getListView()).moveControlledSelection(value > 0);
    }

    @Override
    public void performLoadInDeck(int deck) {
        // The deck number is not used; the selected row opens as a tap would, so a folder opens
        // and a file loads.
        openSelectedItem();
    }

    @Override
    public void performSelection(int value) {
        // A negative value goes up one folder, a positive value opens the selection, and zero does
        // nothing.
        if (value < 0)
            performBackOperation();
        else if (value > 0)
            openSelectedItem();
    }

    @Override
    public boolean performBackOperation() {
        // Returns false at the storage root or the top of the filesystem, so the caller handles
        // back itself. For example, a folder Music under the root goes back to the root, and the
        // next back returns false.
        if (currentFolder == null || currentFolder.equals(rootFolder) || currentFolder.getParentFile() == null)
            return false;
        showFolder(currentFolder.getParentFile());
        return true;
    }

    @Override
    public int getFirstVisibleIndex() {
        // Returns 0 before the view exists.
        return getView() != null ? getListView().getFirstVisiblePosition() : 0;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the shared bundle, so the folder and any pending position survive re-creation.
        outState.putBundle(CollectionActivity.FRAGMENT_STATE_KEY, dataToSave);
    }
}
