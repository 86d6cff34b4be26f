package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.evlevan.crossdj.utils.CrossUtils;

/**
 * Top bar of a deck: a line in the deck colour along its bottom edge. It always has a background,
 * dark grey unless the layout sets one, since PlayerFragment fades it.
 */
public class TopBarRelativeLayout extends RelativeLayout {

    private final Paint linePaint = new Paint();

    public TopBarRelativeLayout(Context context) {
        this(context, null);
    }

    public TopBarRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TopBarRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (getBackground() == null)
            setBackground(new ColorDrawable(0xFF2D2F32));
        linePaint.setColor(CrossUtils.getPlayerColor(10));
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        setWillNotDraw(false);
    }

    public void setPlayerIdx(int playerIdx) {
        linePaint.setColor(CrossUtils.getPlayerColor(playerIdx));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() - linePaint.getStrokeWidth() / 2;
        canvas.drawLine(0, y, getWidth(), y, linePaint);
    }
}
