package com.evlevan.crossdj.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.evlevan.crossdj.CrossMediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * A CursorLoader that also reads the values of the sort column (the first word of the sort order),
 * one per row in cursor order, for the list's fast-scroll sections.
 */
public class IndexedCursorLoader extends CursorLoader {

    private ArrayList<String> rows = new ArrayList<String>();
    private String finalWhereClause = null;

    public IndexedCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = query();
        ArrayList<String> values = new ArrayList<String>();
        if (cursor != null && getSortOrder() != null) {
            int column = cursor.getColumnIndex(getSortOrder().split(" ")[0]);
            while (column >= 0 && cursor.moveToNext()) {
                values.add(cursor.getString(column));
            }
            cursor.moveToPosition(-1);
        }
        rows = values;
        return cursor;
    }

    protected Cursor query() {
        return super.loadInBackground();
    }

    public ArrayList<String> getRows() {
        return rows;
    }

    /**
     * The where clause on the collection table that selects the listed tracks, when a subclass
     * lists them from the members of a genre or playlist.
     */
    public String getFinalWhereClause() {
        return finalWhereClause;
    }

    /**
     * Queries the collection rows of these track ids, narrowed by this loader's selection.
     */
    protected Cursor queryCollectionTracks(List<Long> trackIds, String sortOrder) {
        finalWhereClause = "track_id IN (" + TextUtils.join(",", trackIds) + ")";
        String[] filterArgs = getSelectionArgs() == null ? new String[0] : getSelectionArgs();
        String[] args = new String[trackIds.size() + filterArgs.length];
        StringBuilder selection = new StringBuilder("track_id IN (");
        for (int i = 0; i < trackIds.size(); i++) {
            selection.append(i == 0 ? "?" : ",?");
            args[i] = String.valueOf(trackIds.get(i));
        }
        selection.append(")");
        System.arraycopy(filterArgs, 0, args, trackIds.size(), filterArgs.length);
        if (!TextUtils.isEmpty(getSelection())) {
            selection.append(" AND").append(getSelection());
        }
        Cursor cursor = getContext().getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI, getProjection(),
                selection.toString(), args, sortOrder);
        if (cursor != null) {
            cursor.getCount();
        }
        return cursor;
    }
}
