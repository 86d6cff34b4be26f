package com.evlevan.crossdj;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.lordelia.djvirtual.R;

/**
 * A browse page of the collection (artists, albums, genres, playlists, history sessions): one list
 * of rows from a content URI. A tap opens the next level in the same page, with the way back to
 * this list (its arguments and position) under "fragmentState".
 */
abstract class BrowseListFragment extends AbstractSongsFragment<Cursor, CursorAdapter> {

    private final String emptyText;

    protected BrowseListFragment(int pageLoaderId, String title, String emptyText) {
        loaderId = pageLoaderId;
        mTitle = title;
        this.emptyText = emptyText;
    }

    @Override
    public void setArguments(Bundle args) {
        if (args != null) {
            dataToSave = args;
            if (args.containsKey(CollectionActivity.TITLE_KEY))
                mTitle = args.getString(CollectionActivity.TITLE_KEY);
        }
    }

    protected abstract CursorAdapter createAdapter();

    protected abstract Loader<Cursor> createLoader();

    /**
     * Creates the next level for the row at the cursor, and puts its arguments in nextArgs.
     */
    protected abstract Fragment openItem(Cursor c, Bundle nextArgs);

    /**
     * @return the list this page came from, or null at the top of its page
     */
    protected Fragment getParentList() {
        return null;
    }

    @Override
    protected View createMainView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.simple_list_fragment, null);
        view.setTag(mTitle);
        return view;
    }

    @Override
    protected void constructListView(View view, LayoutInflater inflater) {
        setHasAnalysisOptions(false);
        setHasSortOrderOptions(false);
        setHasSearchOptions(false);
        mEmptyTextView.setText(emptyText);
        mAdapter = createAdapter();
        setListAdapter(mAdapter);
        getLoaderManager().restartLoader(loaderId, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        super.onCreateLoader(id, args);
        return createLoader();
    }

    @Override
    protected void changeData(Cursor data) {
        mAdapter.changeCursor(data);
        // The saved position is applied once.
        if (dataToSave != null && dataToSave.containsKey(CollectionActivity.POSITION_KEY)) {
            setSelection(dataToSave.getInt(CollectionActivity.POSITION_KEY));
            dataToSave.remove(CollectionActivity.POSITION_KEY);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.changeCursor(null);
    }

    @Override
    protected Uri getCurrentListUri() {
        // Browse pages offer no analysis.
        return null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Cursor c = mAdapter.getCursor();
        if (getActivity() instanceof CollectionActivity && c != null && c.moveToPosition(position)) {
            Bundle back = dataToSave == null ? new Bundle() : new Bundle(dataToSave);
            back.putInt(CollectionActivity.POSITION_KEY, position);
            Bundle nextArgs = new Bundle();
            nextArgs.putBundle(CollectionActivity.FRAGMENT_STATE_KEY, back);
            ((CollectionActivity) getActivity()).startFragmentWithInfo(openItem(c, nextArgs), nextArgs);
        }
    }

    @Override
    public boolean performBackOperation() {
        Fragment parent = getParentList();
        if (parent == null || !(getActivity() instanceof CollectionActivity))
            return false;
        ((CollectionActivity) getActivity()).startFragmentWithInfo(parent, dataToSave.getBundle(CollectionActivity.FRAGMENT_STATE_KEY));
        return true;
    }

    @Override
    public void performSelection(int value) {
        if (value < 0) {
            performBackOperation();
        } else if (value > 0 && getView() != null && getSelectedItemPosition() >= 0) {
            onListItemClick(getListView(), getListView().getSelectedView(), getSelectedItemPosition(), getSelectedItemId());
        }
    }

    @Override
    public void performLoadInDeck(int deck) {
        // A browse row is not a track: nothing to load.
    }

    @Override
    public int getFirstVisibleIndex() {
        return getView() != null ? getListView().getFirstVisiblePosition() : 0;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(CollectionActivity.FRAGMENT_STATE_KEY, dataToSave);
    }
}
