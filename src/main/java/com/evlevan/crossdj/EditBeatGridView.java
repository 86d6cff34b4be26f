/*
 * Provides a panel of beat-grid editing buttons for one player deck and sends each press to the
 * shared native audio instance. setPlayerIdx must be called after the child buttons exist, because
 * it looks them up and attaches the listeners. Pressing a move or stretch button sends one step at
 * once and starts a self-reposting task that repeats the step faster while the press lasts.
 * Releasing or cancelling clears the shared pressed flag, drops pending repeats and sends an
 * end-of-editing signal. The double and half BPM buttons send a single change with no repeat.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.lordelia.djvirtual.R;

public class EditBeatGridView extends RelativeLayout implements View.OnTouchListener {

    Handler mainHandler = new Handler();
    /**
     * Shared by every button, so a second finger on another button is ignored until the first is
     * released.
     */
    private boolean isButtonPressed = false;
    private int mPlayerIdx;


	public EditBeatGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EditBeatGridView(Context context) {
		this(context, null);
	}

	public EditBeatGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void setPlayerIdx(int playerIdx) {
        mPlayerIdx = playerIdx;

		View setDownBeatBtn = findViewById(R.id.setDownBeatBtn);
		setDownBeatBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CrossDJApplication.cross.setMasterDownBeat(mPlayerIdx);
			}
		});

		View shiftRightBeatBtn = findViewById(R.id.shiftRightBeatgridBtn);
		shiftRightBeatBtn.setOnTouchListener(this);
		View shiftLeftBeatBtn = findViewById(R.id.shiftLeftBeatgridBtn);
		shiftLeftBeatBtn.setOnTouchListener(this);
		View narrowBeatBtn = findViewById(R.id.narrowBeatgridBtn);
		narrowBeatBtn.setOnTouchListener(this);
		View enlargeBeatBtn = findViewById(R.id.enlargeBeatgridBtn);
		enlargeBeatBtn.setOnTouchListener(this);
		View doubleBpmBtn = findViewById(R.id.doubleBpmBtn);
		doubleBpmBtn.setOnTouchListener(this);
		View halfBpmBtn = findViewById(R.id.halfBpmBtn);
		halfBpmBtn.setOnTouchListener(this);

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// One touch listener serves all the buttons, so the flag decides which press drives
			// the repeats.
			if (!isButtonPressed) {
				isButtonPressed = true;
				v.setSelected(true);
				switch (v.getId()) {
					case R.id.shiftRightBeatgridBtn:
						CrossDJApplication.cross.setPlayerParameter(mPlayerIdx, CrossInstanceAbstraction.PlayerParameter.MOVE_BEAT_GRID, 5);
						// Creating the runnable is enough to schedule it, because its constructor
						// posts itself.
						new IncreaseRatioRunnable(5,1,5,150,false);
						break;
					case R.id.shiftLeftBeatgridBtn:
						CrossDJApplication.cross.setPlayerParameter(mPlayerIdx, CrossInstanceAbstraction.PlayerParameter.MOVE_BEAT_GRID, -5);
						new IncreaseRatioRunnable(-5,1,-5,150,false);

						break;
					case R.id.doubleBpmBtn:
						CrossDJApplication.cross.setPlayerParameter(mPlayerIdx, CrossInstanceAbstraction.PlayerParameter.STRETCH_BEAT_GRID_FACTOR, 2.00);
						break;
					case R.id.narrowBeatgridBtn:
						CrossDJApplication.cross.setPlayerParameter(mPlayerIdx, CrossInstanceAbstraction.PlayerParameter.STRETCH_BEAT_GRID, 0.02);
						new IncreaseRatioRunnable(0.02,1.1,0.5,300,true);

						break;
					case R.id.enlargeBeatgridBtn:
						CrossDJApplication.cross.setPlayerParameter(mPlayerIdx, CrossInstanceAbstraction.PlayerParameter.STRETCH_BEAT_GRID, -0.02);
						new IncreaseRatioRunnable(-0.02,1.1,-0.5,300,true);

						break;
					case R.id.halfBpmBtn:
						CrossDJApplication.cross.setPlayerParameter(mPlayerIdx, CrossInstanceAbstraction.PlayerParameter.STRETCH_BEAT_GRID_FACTOR, 0.50);
						break;
				}
			}
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			isButtonPressed = false;
			v.setSelected(false);
			// A repeat still pending would run on with the next press.
			mainHandler.removeCallbacksAndMessages(null);
			CrossDJApplication.cross.setPlayerParameter(mPlayerIdx, CrossInstanceAbstraction.PlayerParameter.END_EDITING_BEAT_GRID, -1);
		}
		// Consuming every event keeps these buttons from also receiving clicks.
		return true;
	}

	/**
	 * Repeats one move or stretch step for as long as isButtonPressed holds. Each tick multiplies
	 * the step by the ratio, capped at the maximum magnitude, and shortens the delay to 80% until
	 * it drops to 50 ms or below. A move step stays at 5 while the delay goes 150, 120, 96, 76,
	 * 60, 48 ms. A stretch step becomes 0.022 on the first tick and reaches the 0.5 cap after
	 * about 34 ticks.
	 */
	private class IncreaseRatioRunnable implements Runnable {
		private final double mRatio;
		private long mDelayMs;
		private final double mMaxIncrement;
		private double mIncrement;
		private final boolean mIsStretch;


		public IncreaseRatioRunnable(double baseIncrement, double ratio, double maxIncrement, long delayMs, boolean isStretch) {
			this.mIncrement = baseIncrement;
			this.mRatio = ratio;
			this.mMaxIncrement = maxIncrement;
			this.mDelayMs = delayMs;
			this.mIsStretch = isStretch;
			mainHandler.postDelayed(this, mDelayMs);
		}

		@Override
		public void run() {
			// Once the press ends, the task neither sends nor reposts, which ends the chain.
			if (isButtonPressed) {
				mIncrement *= mRatio;
				if (Math.abs(mIncrement) >= Math.abs(mMaxIncrement)) {
					mIncrement = mMaxIncrement;
				}
				CrossDJApplication.cross.setPlayerParameter(mPlayerIdx,
						mIsStretch ? CrossInstanceAbstraction.PlayerParameter.STRETCH_BEAT_GRID : CrossInstanceAbstraction.PlayerParameter.MOVE_BEAT_GRID, mIncrement);
				if (mDelayMs > 50) {
					mDelayMs = (mDelayMs * 8) / 10;
				}
				mainHandler.postDelayed(this, mDelayMs);
			}
		}
	}
}
