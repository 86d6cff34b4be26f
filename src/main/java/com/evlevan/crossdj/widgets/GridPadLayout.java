/*
 * Lays out its children as a grid of equal cells filled row by row, sized from the row count,
 * column count, spacing and padding read in the constructor. It also routes each child's click,
 * touch and drag events to one listener, together with the child's index. onFinishInflate fills an
 * empty grid with pads, so setOnPadEventListener must be called after inflation to reach them.
 * onMeasure and onLayout share cellWidth and cellHeight, so the measured child sizes and the
 * placed bounds come from the same arithmetic.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lordelia.djvirtual.R;

/**
 * Grid of equal pads, row by row: child i sits at row i / columnCount, column i % columnCount.
 * When the layout gives no children, it creates rowCount x columnCount PadButtons in padStyle.
 * The pad listener gets each pad's clicks, touches and drag events with the pad index.
 */
public class GridPadLayout extends ViewGroup {

    /**
     * Each callback gets the pad view and its current position among the children; the touch and
     * drag return values go back to the view as its handled result.
     */
    public interface OnPadEventListener {
        void onPadClick(View v, int padIdx);

        boolean onPadTouch(View v, int padIdx, MotionEvent event);

        boolean onPadDragEvent(View v, int padIdx, DragEvent event);
    }

    /**
     * Final fields, set once in the constructor, so the grid shape cannot change after inflation.
     */
    private final int rowCount, columnCount, horizontalSpacing, verticalSpacing, padStyle;
    private OnPadEventListener padListener;

    public GridPadLayout(Context context) {
        this(context, null);
    }

    public GridPadLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridPadLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GridPadLayout, defStyle, 0);
        // Clamped to at least 1 so the divisions in cellWidth, cellHeight and onLayout never
        // divide by zero; a value of 0 or -2 in XML becomes 1.
        rowCount = Math.max(1, a.getInt(R.styleable.GridPadLayout_android_rowCount, 3));
        columnCount = Math.max(1, a.getInt(R.styleable.GridPadLayout_android_columnCount, 3));
        horizontalSpacing = a.getDimensionPixelSize(R.styleable.GridPadLayout_android_horizontalSpacing, 0);
        verticalSpacing = a.getDimensionPixelSize(R.styleable.GridPadLayout_android_verticalSpacing, 0);
        padStyle = a.getResourceId(R.styleable.GridPadLayout_padStyle, 0);
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Pads declared in the layout are kept as they are; only an empty grid gets generated
        // pads, rowCount x columnCount of them (9 with the defaults).
        if (getChildCount() == 0)
            createPads();
    }

    private void createPads() {
        for (int i = 0; i < rowCount * columnCount; i++)
            addView(new PadButton(getContext(), null, 0, padStyle));
    }

    public void setOnPadEventListener(OnPadEventListener listener) {
        padListener = listener;
        // Binds only the children present now; children added later get no listeners.
        for (int i = 0; i < getChildCount(); i++) {
            View pad = getChildAt(i);
            // A null listener clears all three view listeners. Otherwise each wrapper reads
            // padListener when the event arrives and calls indexOfChild, so the index follows the
            // child's current position rather than i.
            pad.setOnClickListener(listener == null ? null : new OnClickListener() {
                @Override
                public void onClick(View v) {
                    padListener.onPadClick(v, indexOfChild(v));
                }
            });
            pad.setOnTouchListener(listener == null ? null : new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return padListener.onPadTouch(v, indexOfChild(v), event);
                }
            });
            pad.setOnDragListener(listener == null ? null : new OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {
                    return padListener.onPadDragEvent(v, indexOfChild(v), event);
                }
            });
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wanted size assumes 64 dp per cell, and resolveSize then applies the parent's spec:
        // with 3 columns, no padding, 4 px spacing and density 2 the wanted width is 3*128 + 2*4 =
        // 392 px, cut down under AT_MOST.
        int defaultPad = (int) (64 * getResources().getDisplayMetrics().density);
        int width = resolveSize(getPaddingLeft() + getPaddingRight() + columnCount * defaultPad
                + (columnCount - 1) * horizontalSpacing, widthMeasureSpec);
        int height = resolveSize(getPaddingTop() + getPaddingBottom() + rowCount * defaultPad
                + (rowCount - 1) * verticalSpacing, heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Clamped at 0 because padding plus spacing can exceed the given size, and a negative size
        // cannot go into an EXACTLY spec.
        int cellWidth = Math.max(0, cellWidth(width)), cellHeight = Math.max(0, cellHeight(height));
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
        }
    }

    private int cellWidth(int width) {
        // Integer division can leave up to columnCount-1 pixels unused at the right: width 100, no
        // padding or spacing and 3 columns give 33 px cells with 1 px spare.
        return (width - getPaddingLeft() - getPaddingRight() - (columnCount - 1) * horizontalSpacing) / columnCount;
    }

    private int cellHeight(int height) {
        return (height - getPaddingTop() - getPaddingBottom() - (rowCount - 1) * verticalSpacing) / rowCount;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cellWidth = cellWidth(r - l), cellHeight = cellHeight(b - t);
        for (int i = 0; i < getChildCount(); i++) {
            // Child i goes to column i % columnCount and row i / columnCount, so with 3 columns
            // child 4 sits at column 1, row 1. Children beyond rowCount*columnCount are placed in
            // rows below the measured height.
            int left = getPaddingLeft() + (i % columnCount) * (cellWidth + horizontalSpacing);
            int top = getPaddingTop() + (i / columnCount) * (cellHeight + verticalSpacing);
            getChildAt(i).layout(left, top, left + cellWidth, top + cellHeight);
        }
    }
}
