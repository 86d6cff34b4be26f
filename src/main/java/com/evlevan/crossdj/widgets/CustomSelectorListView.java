package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView with a selection moved from outside (MIDI browsing) that holds in touch mode too. The
 * controlled row is highlighted and answers getSelectedItemPosition, getSelectedView and
 * getSelectedItemId.
 */
public class CustomSelectorListView extends ListView {

    private final Paint highlightPaint = new Paint();
    private int controlledPosition = INVALID_POSITION;

    public CustomSelectorListView(Context context) {
        this(context, null);
    }

    public CustomSelectorListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public CustomSelectorListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        highlightPaint.setColor(0x55FFFFFF);
    }

    /**
     * One row down (forward) or up, stopping at the ends; the first move picks the first visible
     * row.
     */
    public void moveControlledSelection(boolean forward) {
        int count = getCount();
        if (count == 0)
            return;
        int position = controlledPosition == INVALID_POSITION ? getFirstVisiblePosition()
                : controlledPosition + (forward ? 1 : -1);
        controlledPosition = Math.max(0, Math.min(count - 1, position));
        if (controlledPosition < getFirstVisiblePosition() || controlledPosition > getLastVisiblePosition())
            setSelection(controlledPosition);
        invalidate();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        controlledPosition = INVALID_POSITION;
        super.setAdapter(adapter);
    }

    @Override
    public int getSelectedItemPosition() {
        return controlledPosition < getCount() && controlledPosition != INVALID_POSITION
                ? controlledPosition : super.getSelectedItemPosition();
    }

    @Override
    public View getSelectedView() {
        int position = getSelectedItemPosition();
        return position == controlledPosition ? getChildAt(position - getFirstVisiblePosition()) : super.getSelectedView();
    }

    @Override
    public long getSelectedItemId() {
        int position = getSelectedItemPosition();
        return position == controlledPosition ? getItemIdAtPosition(position) : super.getSelectedItemId();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View row = controlledPosition == INVALID_POSITION ? null : getChildAt(controlledPosition - getFirstVisiblePosition());
        if (row != null)
            canvas.drawRect(row.getLeft(), row.getTop(), row.getRight(), row.getBottom(), highlightPaint);
    }
}
