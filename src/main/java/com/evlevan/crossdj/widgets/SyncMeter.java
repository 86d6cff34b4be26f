/*
 * Draws a circular meter for two progress values: a black disc, an outer arc in the first player's
 * colour and an inner arc in the second player's colour. Both arcs start near the top and sweep by
 * their progress value in degrees, and a centred wave icon is added when not in beat-matcher mode.
 * The view is forced square from its height, and onSizeChanged derives stroke widths, arc
 * rectangles and the icon's scale-and-translate matrix from that size and the beat-matcher flag,
 * then reports the size to an optional listener. The progress setters store values and invalidate,
 * but they are ignored while indeterminate.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.utils.CrossUtils;

public class SyncMeter extends View {

	/**
	 * Callback that receives the side length after each size change.
	 */
	public interface onSyncMeterSizeChangeListener {
		public void onSyncMeterSizeChanged(int newSize);
	}

	/**
	 * Centre coordinate and radius of the background disc.
	 */
	private int halfHeight;
	/**
	 * The outer ring is inset by this gap, and the inner ring by twice the gap plus one stroke
	 * width.
	 */
	private float marginBetweenCircle;

	private Paint mProgressPainter = new Paint();
    private Paint mSecondaryProgressPainter = new Paint();
    private Paint mBackgroundPainter = new Paint();
	/**
	 * Sweep angles in degrees; positive values sweep clockwise.
	 */
	private float mProgress = 0f;
	private float mSecondaryProgress = 0f;
	/**
	 * While true, both progress setters drop incoming values.
	 */
	private boolean mIndeterminate = false;

	private RectF circleBounds = new RectF();
	private RectF secondCircleBounds = new RectF();
	private onSyncMeterSizeChangeListener listener = null;

	/**
	 * Null until the first onSizeChanged; onDraw skips the concat in that case.
	 */
	private Matrix pictoMatrix;
	private Drawable pictoSyncMeter;
	/**
	 * Read in onSizeChanged for ring geometry and in onDraw to hide the icon.
	 */
	private boolean isBeatmatcherMode = false;


	public SyncMeter(Context context) {
		this(context, null);
	}

	public SyncMeter(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SyncMeter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setupPainters();

		pictoSyncMeter = getResources().getDrawable(R.drawable.picto_wave);
	}

	private void setupPainters() {

		//setup progress painter, coloured with the first player colour
		mProgressPainter.setColor(CrossUtils.getPlayerColor(0));
		mProgressPainter.setStyle(Paint.Style.STROKE);
		mProgressPainter.setAntiAlias(true);

		//setup secondary progress painter, coloured with the second player colour
		mSecondaryProgressPainter.setColor(CrossUtils.getPlayerColor(1));
		mSecondaryProgressPainter.setStyle(Paint.Style.STROKE);
		mSecondaryProgressPainter.setAntiAlias(true);

		//set progress bg color painter to opaque black
		mBackgroundPainter.setColor(0xFF000000);
		mBackgroundPainter.setStyle(Paint.Style.FILL);
		mBackgroundPainter.setAntiAlias(true);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Force a square shape based on the height
		super.onMeasure(heightMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Notification that the size of this view has changed. The view is always square,
	 * so only the height is used.
	 *
	 * @param w
	 * @param h
	 * @param oldw
	 * @param oldh
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, h, oldh, oldh);

		float dp = getContext().getResources().getDisplayMetrics().density;

		halfHeight = h >> 1;
		float strokeWidth;
		// Beat-matcher mode uses a thinner look: 1 dp strokes with 2 dp gaps instead of 2 dp
		// strokes with 3 dp gaps.
		if(!isBeatmatcherMode) {
			strokeWidth = 2 * dp;
			mProgressPainter.setStrokeWidth(strokeWidth);
			mSecondaryProgressPainter.setStrokeWidth(strokeWidth);
			marginBetweenCircle = 3 * dp;
		} else {
			strokeWidth = 1 * dp;
			mProgressPainter.setStrokeWidth(strokeWidth);
			mSecondaryProgressPainter.setStrokeWidth(strokeWidth);
			marginBetweenCircle = 2 * dp;
		}

		circleBounds.set(marginBetweenCircle,
				marginBetweenCircle,
				h - marginBetweenCircle,
				h - marginBetweenCircle);

		// Example with h 100 and dp 1 in normal mode: the outer ring spans 3 to 97 and the inner
		// ring 8 to 92.
		secondCircleBounds.set(marginBetweenCircle*2+strokeWidth,
				marginBetweenCircle*2+strokeWidth,
				h - (marginBetweenCircle*2+strokeWidth),
				h - (marginBetweenCircle*2+strokeWidth));

		// Space left inside the inner circle, capped at half the height
		float sizeBitmap = h - marginBetweenCircle * 6 - (strokeWidth * 4);
		// With h 100 the space is 100-18-8 = 74, which is capped to 50; with h 40 it is 14 and
		// stays.
		if (sizeBitmap >= h * 0.5f) {
			sizeBitmap = h * 0.5f;
		}
		int pictoHeight = pictoSyncMeter.getIntrinsicHeight();
		int pictoWidth = pictoSyncMeter.getIntrinsicWidth();
		// The icon is drawn at the origin, and the matrix does the scaling and placement.
		pictoSyncMeter.setBounds(new Rect(0, 0, pictoWidth, pictoHeight));
		pictoMatrix = new Matrix();

		float sX = sizeBitmap / pictoWidth;
		float sY = sizeBitmap / pictoHeight;
		// The smaller factor keeps the aspect ratio; a 100x50 icon in 50 px scales by 0.5 to
		// 50x25, giving dx 25 and dy 37.5 in a 100 px view.
		float scale = Math.min(sX, sY);
		float dx = (h - (scale * pictoWidth)) * 0.5f;
		float dy = (h - (scale * pictoHeight)) * 0.5f;

		// The size is at most h/2, so the offsets are non-negative and adding 0.5 before
		// truncating rounds them to whole pixels; 37.5 becomes 38.
		dx = (int) (dx + 0.5f);
		dy = (int) (dy + 0.5f);
		pictoMatrix.setScale(scale, scale);
		pictoMatrix.postTranslate(dx, dy);

		// The listener gets the height, which is also the width.
		if (listener != null)
			listener.onSyncMeterSizeChanged(h);
	}

	public void setOnSyncMeterSizeChangeListener(onSyncMeterSizeChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Only stores the flag; the ring geometry changes at the next onSizeChanged and the icon at
	 * the next draw.
	 */
	public void setSyncMeterForBeatMatcher(boolean isBeatmatcherMode) {
		this.isBeatmatcherMode = isBeatmatcherMode;
	}

    /**
     * Exact float comparison skips redraws when the value is unchanged; this is synchronized with
     * onDraw.
     */
    public synchronized void setProgress(float progress) {
        if (!mIndeterminate && mProgress != progress) {
            mProgress = progress;
			invalidate();
        }
    }

    public synchronized void setSecondaryProgress(float secondProgress) {
        if (!mIndeterminate && mSecondaryProgress != secondProgress) {
            mSecondaryProgress = secondProgress;
			invalidate();
        }
    }

	/**
	 * Does not redraw, and the stored progress values stay as they are.
	 */
	public void setIndeterminate(boolean indeterminate) {
		mIndeterminate = indeterminate;
	}

	public boolean isIndeterminate() {
		return mIndeterminate;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {

		// -90 degrees is the top of the circle; subtracting dp moves the start slightly
		// counter-clockwise, e.g. by 2 degrees at density 2.
		float dp = getContext().getResources().getDisplayMetrics().density;

		//drawing color bg circle
		canvas.drawCircle(
				halfHeight,
				halfHeight,
				halfHeight,
				mBackgroundPainter
		);

		// Draw the arcs according to progress
		canvas.drawArc(
				circleBounds,
				-90-dp,
				mProgress,
				false,
				mProgressPainter
				);
		canvas.drawArc(
				secondCircleBounds,
				-90-dp,
				mSecondaryProgress,
				false,
				mSecondaryProgressPainter
		);

		// save and restore keep the icon matrix from affecting later drawing on the canvas.
		if (!isBeatmatcherMode) {
			canvas.save();
			if (pictoMatrix != null)
				canvas.concat(pictoMatrix);
			pictoSyncMeter.draw(canvas);
			canvas.restore();
		}
	}


}
