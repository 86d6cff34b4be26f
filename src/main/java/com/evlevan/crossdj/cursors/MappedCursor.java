package com.evlevan.crossdj.cursors;

import android.database.AbstractCursor;
import android.database.Cursor;

/**
 * Shows the rows of a cursor in another order, or some twice: row i of this cursor is row rows[i]
 * of the wrapped one. Each row also carries the id of its playlist member.
 */
public class MappedCursor extends AbstractCursor {

    private final Cursor cursor;
    private final int[] rows;
    private final long[] playlistMemberIds;

    public MappedCursor(Cursor cursor, int[] rows, long[] playlistMemberIds) {
        this.cursor = cursor;
        this.rows = rows;
        this.playlistMemberIds = playlistMemberIds;
    }

    /**
     * Id of the playlist member (not the track) at the current row.
     */
    public long getPlaylistMemberId() {
        return playlistMemberIds[getPosition()];
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        return cursor.moveToPosition(rows[newPosition]);
    }

    @Override
    public int getCount() {
        return rows.length;
    }

    @Override
    public String[] getColumnNames() {
        return cursor.getColumnNames();
    }

    @Override
    public String getString(int column) {
        return cursor.getString(column);
    }

    @Override
    public short getShort(int column) {
        return cursor.getShort(column);
    }

    @Override
    public int getInt(int column) {
        return cursor.getInt(column);
    }

    @Override
    public long getLong(int column) {
        return cursor.getLong(column);
    }

    @Override
    public float getFloat(int column) {
        return cursor.getFloat(column);
    }

    @Override
    public double getDouble(int column) {
        return cursor.getDouble(column);
    }

    @Override
    public int getType(int column) {
        return cursor.getType(column);
    }

    @Override
    public boolean isNull(int column) {
        return cursor.isNull(column);
    }

    @Override
    public void close() {
        super.close();
        cursor.close();
    }
}
