package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Scrolling waveform of one deck around the play position (centre line): envelope and peak bars,
 * beat grid from the BPM and downbeat, cue, active loop and hot cues. The engine callbacks and
 * updateWaves may come from any thread; they only store values and post a redraw. Inverted, the
 * bars hang from the top edge.
 */
public class WaveFormView extends View {

    /**
     * Track time across the view at normal speed; the pitch scales it.
     */
    private static final double VISIBLE_MS = 8000;

    private final Paint peakPaint = new Paint();
    private final Paint envelopePaint = new Paint();
    private final Paint beatPaint = new Paint();
    private volatile byte[] peaks, envelope;
    private volatile float songDuration, bpm;
    private volatile double position, downBeat, pitch = 1;
    private volatile boolean inversion;
    private final TrackMarks marks;

    public WaveFormView(Context context) {
        this(context, null);
    }

    public WaveFormView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveFormView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setPeakColor(0xFFE5E5E5);
        beatPaint.setColor(0x99FFFFFF);
        marks = new TrackMarks(getResources().getDisplayMetrics().density);
    }

    public void setPeakColor(int color) {
        peakPaint.setColor(color);
        envelopePaint.setColor(color);
        envelopePaint.setAlpha(90);
        postInvalidate();
    }

    public void setInversion(boolean inversion) {
        this.inversion = inversion;
        postInvalidate();
    }

    public void generatePeakPoints(byte[] points) {
        peaks = points;
        postInvalidate();
    }

    public void generateEnveloppePoints(byte[] points) {
        envelope = points;
        postInvalidate();
    }

    public void setBpmAndDownBeat(float bpm, float downBeat) {
        this.bpm = bpm;
        this.downBeat = downBeat;
        postInvalidate();
    }

    public void setBpm(float bpm) {
        this.bpm = bpm;
        postInvalidate();
    }

    public void setMasterBeat(double downBeat) {
        this.downBeat = downBeat;
        postInvalidate();
    }

    public void setSongDuration(float durationMs) {
        songDuration = durationMs;
        postInvalidate();
    }

    /**
     * Clears everything of the previous track.
     */
    public void resetPeak() {
        peaks = null;
        envelope = null;
        bpm = 0;
        marks.cuePos = -1;
        marks.resetLocatorsAndLoop();
        postInvalidate();
    }

    public void updateWaves(double positionMs) {
        position = positionMs;
        postInvalidate();
    }

    // Native callbacks, registered by PlayerFragment.

    public void cuePosListener(double positionMs) {
        marks.cuePos = positionMs;
        postInvalidate();
    }

    /**
     * Speed factor, 1.0 at 0 %.
     */
    public void pitchListener(double value) {
        pitch = value > 0 ? value : 1;
        postInvalidate();
    }

    public void loopListener(float[] params, int size) {
        if (marks.setLoop(params, size))
            postInvalidate();
    }

    public void locatorListener(float[] params, int size) {
        if (marks.setLocator(params, size))
            postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w == 0)
            return;
        double msPerPx = VISIBLE_MS * pitch / w;
        double startMs = position - msPerPx * w / 2;
        drawPoints(canvas, envelope, envelopePaint, startMs, msPerPx, w, h);
        drawPoints(canvas, peaks, peakPaint, startMs, msPerPx, w, h);
        double beat = bpm > 0 ? 60000.0 / bpm : 0;
        if (beat >= 2 * msPerPx) {
            for (double ms = downBeat + Math.ceil((startMs - downBeat) / beat) * beat; ms < startMs + msPerPx * w; ms += beat) {
                float x = (float) ((ms - startMs) / msPerPx);
                canvas.drawLine(x, 0, x, h, beatPaint);
            }
        }
        marks.draw(canvas, 0, startMs, msPerPx, h);
        marks.line(canvas, w / 2f, h, null);
    }

    private void drawPoints(Canvas canvas, byte[] points, Paint paint, double startMs, double msPerPx, int w, int h) {
        if (points == null || points.length == 0)
            return;
        // The arrays span the whole track; 5 ms per point until the duration is known.
        double msPerPoint = songDuration > 0 ? songDuration / points.length : 5;
        for (int x = 0; x < w; x++) {
            int i = (int) Math.floor((startMs + x * msPerPx) / msPerPoint);
            if (i < 0 || i >= points.length)
                continue;
            float length = (points[i] & 0x7F) / 127f * h;
            if (inversion)
                canvas.drawLine(x, 0, x, length, paint);
            else
                canvas.drawLine(x, h, x, h - length, paint);
        }
    }
}
