/*
 * Extends CrossButton with a hot cue number read from XML and a remove flag. setState marks the
 * button selected. setRemoveState rebuilds the drawable state, adding REMOVE_STATE, and calls
 * refreshDefaultBackground; makeOnPaint then returns the remove colour while the flag is set.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.lordelia.djvirtual.R;

/**
 * Hot cue button: lit (selected) while its locator is set. In remove state (kill button on) it
 * carries the state_remove drawable state and a set locator shows the remove colour.
 */
public class LocatorButton extends CrossButton {

    /**
     * The single extra state that onCreateDrawableState merges in while removeState is true.
     */
    private static final int[] REMOVE_STATE = {R.attr.state_remove};

    private int locatorNum;
    private boolean removeState;

    public LocatorButton(Context context) {
        this(context, null);
    }

    public LocatorButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocatorButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LocatorButton, defStyle, 0);
        locatorNum = a.getInt(R.styleable.LocatorButton_locatorNum, 0);
        removeState = a.getBoolean(R.styleable.LocatorButton_state_remove, false);
        a.recycle();
        // The remove flag can come from XML, so the drawable state is rebuilt once the field holds
        // the value read here.
        refreshDrawableState();
    }

    public int getLocatorNum() {
        return locatorNum;
    }

    public void setRemoveState(boolean remove) {
        removeState = remove;
        refreshDrawableState();
        refreshDefaultBackground();
    }

    /**
     * True when the locator is set.
     */
    public void setState(boolean set) {
        setSelected(set);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot for REMOVE_STATE, since mergeDrawableStates writes into that
        // free space in the array.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        return removeState ? mergeDrawableStates(state, REMOVE_STATE) : state;
    }

    @Override
    protected Paint makeOnPaint(int w, int h) {
        // Outside remove state CrossButton's own paint is kept. In remove state a fixed-colour
        // anti-aliased paint is returned, and w and h are not used.
        if (!removeState)
            return super.makeOnPaint(w, h);
        Paint on = new Paint(Paint.ANTI_ALIAS_FLAG);
        on.setColor(getResources().getColor(R.color.btn_remove_loc_color));
        return on;
    }
}
