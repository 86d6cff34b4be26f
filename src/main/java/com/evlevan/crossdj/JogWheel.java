/*
 * A square, touch-driven jog wheel for one of two decks: it draws a static gradient disc with a
 * rotating overlay, and turns gestures into player parameter changes. A press on the outer ring
 * scratches, sending JOG_START, then angle deltas at 8 ms per degree as JOG_MOVE, then JOG_END on
 * release. A press on the inner circle enters Edit mode, which becomes Pitch once the finger
 * passes above the top border, or Bend once it passes the left or right border. The engine calls
 * positionListener and pitchListener back to set the disc angle and pitch text. Pitch drags share
 * lastProgress (0..1000) with pitchListener under the view's lock, and a 33 ms timer scales pitch
 * steps by recent drag speed. onSizeChanged must run before touches and drawing mean anything,
 * because it computes every radius and border.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.utils.CrossUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The view listens to preferences only to track the pitch_bend range, and uses its gesture
 * detector only so that a double tap on the inner circle can reset pitch.
 */
public class JogWheel extends View implements SharedPreferences.OnSharedPreferenceChangeListener, GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
    /**
     * Static background disc; stays null until the view first gets a non-zero size.
     */
    private Bitmap topImg;
    /**
     * Overlay drawn rotated by absoluteDiscRotation; rebuilt when Pitch mode starts and ends,
     * because its marker sector is drawn only outside Pitch mode.
     */
    private Bitmap rotatingImg;
    /**
     * Side length of both square bitmaps, the smaller of the view's width and height.
     */
    private int size;
    /**
     * 0 selects PLAYER_A callbacks and any other value PLAYER_B; setPlayerIdx talks to the engine
     * and preferences only for 0 or 1.
     */
    private int PlayerIdx = 0;
    /**
     * Window coordinates of the wheel bitmap, handed to the tutorial view on each layout.
     */
    Rect vinylZone;

    /**
     * 360 degrees at 8 ms each gives 2880 ms, which matches the revolution constant below.
     */
    private final double JOG_WHEEL_MS_PER_DEGREE = 8.0;
    /**
     * One full disc turn equals 2880 ms of playback, so a position of 1440 ms shows the disc
     * rotated 180 degrees.
     */
    private final double JOG_WHEEL_MS_PER_FULL_REVOLUTION = 2880.0;
    /**
     * Centre in bitmap coordinates; add xOffset and yOffset to get view coordinates.
     */
    private final PointF wheelCenter = new PointF();
    private float absoluteDiscRotation = 0;
    private Matrix matrix = new Matrix();
    /**
     * While true, engine position callbacks are ignored and scratch moves rotate the disc locally
     * instead; every release or cancel resets it to false.
     */
    private boolean mutePositionListener = false;
    /**
     * Offsets that centre the square bitmaps inside the view when the view is not square.
     */
    private int xOffset = 0;
    private int yOffset = 0;
    private PointF touchPosition = new PointF();
    /**
     * View-space centre of the translucent knob that follows the finger in Pitch mode.
     */
    private PointF pitchCirclePosition = new PointF();
    /**
     * These three borders are in view coordinates and sit inside the inner circle; crossing one
     * while in Edit mode picks Pitch or Bend.
     */
    private float insideCircleBorderLeft = 0f;
    private float insideCircleBorderRight = 0f;
    private float insideCircleBorderUp = 0f;
    private int sizeArrow = 10;
    private int marginArrow = 5;
    private Path mArrowsBendPath = new Path();
    private Path mArrowPitchPath = new Path();
    private Path mVinylPath = new Path();
    /**
     * Inner circle radius, size / 4.4, set by createRotatingImage; it is 1 until the view is
     * sized.
     */
    private float radiusCircleWithin = 1f;
    /**
     * Outer disc radius, half the size minus a 2 dp border, set by createBackgroundImage.
     */
    private float radiusCircle = 1f;
    private String pitchValueStr = "0.0%";
    /**
     * Pitch slider position clamped to 0..1000, with 500 as the middle. Both touch handling and
     * pitchListener write it, so every write holds the view's lock.
     */
    private float lastProgress = 500f;
    /**
     * Largest bend as a fraction: a pitch_bend setting of 4 gives 0.04.
     */
    private double bendMaxValue = 0;
    private Timer accelerationTimer;
    /**
     * Degrees dragged in Pitch mode since the last acceleration tick; the timer task reads it and
     * resets it.
     */
    private float accelerationAccu = 0;
    /**
     * Multiplier on pitch steps, recomputed by the timer task every 33 ms; 1 means no
     * acceleration.
     */
    private float accelerationCoeff = 1f;
    /**
     * Radius of the Pitch knob, half the inner circle radius.
     */
    private float radiusPitchCircle;
    private JOG_MODE currentJogMode = JOG_MODE.None;
    Paint jogPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint arrowPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint maskPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    TextPaint pitchPainter = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A set, so adding the same listener twice notifies it once.
     */
    Set<JogScratchListener> jogScratchListeners = new HashSet<>();
    /**
     * Shown in the centre instead of the pitch text while the deck state flag is 0.
     */
    private BitmapDrawable dotsDrawable;
    /**
     * Last touch angle in degrees, 0..360, used to turn each move into a delta.
     */
    private double lastRotation;
    private View.OnTouchListener touchListenner = new View.OnTouchListener() {

        // Set when Pitch mode rebuilds the overlay without its marker, so the release can rebuild
        // it again with the marker.
        private boolean needToRecreateImage = false;

        /**
         * @param lastX x coordinate of the touch position
         * @param lastY y coordinate of the touch position
         * @return The angle of the touch position relative to center
         */
        private double getCurrentAngle(float lastX, float lastY) {
            double newAngle = 0;

            // Y is flipped, so angles grow counter-clockwise as in standard maths: a point up and
            // to the right of centre has both deltas positive.
            double deltaY = JogWheel.this.wheelCenter.y + yOffset - lastY;
            double deltaX = lastX - (JogWheel.this.wheelCenter.x + xOffset);

            // handles the vertical axis (90 / 270 degrees)
            if (deltaX == 0) {
                // At the exact centre both deltas are 0 and the angle stays 0.
                if (deltaY < 0) newAngle = 270;
                else if (deltaY > 0) newAngle = 90;
            } else // than everywhere else
            {
                // atan only covers -90..90 degrees; the quadrant fix below maps the result into
                // 0..360. For deltaX -1, deltaY 1: -45 + 180 gives 135. For deltaX 1, deltaY -1:
                // -45 + 360 gives 315.
                newAngle = Math.toDegrees(Math.atan(deltaY / deltaX));
            }
            // handles 0/180/360
            if (deltaX < 0) {
                newAngle += 180;
            } else if (deltaY < 0 && deltaX > 0) {
                newAngle += 360;
            }
            return newAngle;
        }

        @Override
        public boolean onTouch(View myView, MotionEvent event) {
            int action = event.getAction();
            touchPosition.x = event.getX();
            touchPosition.y = event.getY();

            // With deck state flag 0, no engine call is made and the gesture detector is skipped;
            // only a press inside the outer disc notifies listeners that scratching started.
            if (CrossDJApplication.deckStateFlags[PlayerIdx] == 0) {
                float xSide = touchPosition.x - wheelCenter.x - xOffset;
                float ySide = touchPosition.y - wheelCenter.y - yOffset;
                if (event.getAction() == MotionEvent.ACTION_DOWN && xSide * xSide + ySide * ySide <= radiusCircle * radiusCircle) {
                    callJogScratchListeners(true);
                }
            } else {
                // The detector sees each event first; it consumes events only for a double tap
                // inside the inner circle, and then none of the handling below runs.
                if (!mDetector.onTouchEvent(event)) {
                    if (action == MotionEvent.ACTION_MOVE) {
                        switch (currentJogMode) {
                            case Scratch: {
                                double newRotation = getCurrentAngle(touchPosition.x, touchPosition.y);

                                // A jump over 200 degrees means the finger crossed the 0/360 line.
                                // From 350 to 5: new becomes 365, giving a delta of +15. From 5 to
                                // 350: last becomes 365, giving a delta of -15.
                                if (Math.abs(newRotation - lastRotation) > 200) {
                                    if (newRotation < lastRotation) {
                                        newRotation += 360;
                                    } else {
                                        lastRotation += 360;
                                    }
                                }

                                double rotationDelta = newRotation - lastRotation;
                                lastRotation = newRotation;

                                // Undoes the 360 that may have been added above, so the next delta
                                // starts from 0..360.
                                while (lastRotation > 360) {
                                    lastRotation -= 360;
                                }

                                if (mutePositionListener) {
                                    // Subtracted because the drawn rotation turns clockwise on
                                    // screen, while the touch angle grows counter-clockwise.
                                    absoluteDiscRotation -= rotationDelta;
                                    invalidate();
                                }
                                // Clockwise finger motion yields a positive move: turning 10
                                // degrees clockwise gives a rotationDelta of -10 and sends +80 ms.
                                CrossDJApplication.cross.setPlayerParameter(PlayerIdx,
                                    CrossInstanceAbstraction.PlayerParameter.JOG_MOVE,
                                    (-rotationDelta) * JOG_WHEEL_MS_PER_DEGREE);
                            }
                            break;
                            case Edit: {
                                // The top border is tested first, so a drag that leaves the centre
                                // diagonally upward picks Pitch over Bend.
                                if (touchPosition.y < insideCircleBorderUp) {
                                    currentJogMode = JOG_MODE.Pitch;
                                    // The overlay is rebuilt after the mode is already Pitch, so
                                    // it leaves out the marker sector.
                                    rotatingImg = createRotatingImage();
                                    needToRecreateImage = true;

                                    accelerationTimer = new Timer();
                                    // The acceleration task first runs after 33 ms and then every
                                    // 33 ms until release.
                                    accelerationTimer.schedule(new AccelerationPitchTimerTask(), 33, 33);

                                    invalidate();
                                    break;
                                }
                                if (touchPosition.x < insideCircleBorderLeft || touchPosition.x > insideCircleBorderRight) {
                                    currentJogMode = JOG_MODE.Bend;
                                }
                            }
                            break;
                            case Pitch: {
                                final double newRotation = getCurrentAngle(touchPosition.x, touchPosition.y);
                                // The knob rides on the mid-radius between the inner circle and
                                // the outer edge, at the finger's angle; y is negated because
                                // screen y grows downward.
                                float radiusMaxCircle = size >> 1;
                                float radiusMinCircle = radiusCircleWithin;

                                pitchCirclePosition.x = (float) ((radiusMaxCircle - (radiusMaxCircle - radiusMinCircle) / 2) * Math.cos(Math.toRadians(newRotation)) + wheelCenter.x + xOffset);
                                pitchCirclePosition.y = (float) (-(radiusMaxCircle - (radiusMaxCircle - radiusMinCircle) / 2) * Math.sin(Math.toRadians(newRotation)) + wheelCenter.y + yOffset);

                                boolean isDecreased;

                                if (newRotation < lastRotation) {
                                    isDecreased = true;
                                } else {
                                    isDecreased = false;
                                }

                                double incDecAngleValue;
                                incDecAngleValue = Math.abs(newRotation - lastRotation);
                                // This takes the shorter way round the circle, in the other
                                // direction. A step still above 90 degrees is treated as a jump
                                // and adds nothing.
                                if (incDecAngleValue > 180) {
                                    incDecAngleValue = 360 - incDecAngleValue;
                                    isDecreased = !isDecreased;
                                }

                                if (incDecAngleValue > 90) {
                                    incDecAngleValue = 0;
                                }
                                // The raw step is accumulated before scaling, so the timer
                                // measures drag speed in real degrees.
                                accelerationAccu += incDecAngleValue;

                                // With a coefficient of 1, a 5 degree step moves 0.02 of the
                                // 1000-unit slider. After a tick where 15 degrees were dragged
                                // (coefficient 1 + 1.4 × 15 = 22), the same step moves 0.44.
                                incDecAngleValue *= 0.004 * accelerationCoeff;

                                // Counter-clockwise motion raises lastProgress and clockwise
                                // lowers it; the result is clamped to 0..1000.
                                synchronized (JogWheel.this) {
                                    if (isDecreased) {
                                        lastProgress -= incDecAngleValue;
                                    } else {
                                        lastProgress += incDecAngleValue;
                                    }
                                    lastRotation = newRotation;
                                    if (lastProgress < 0) {
                                        lastProgress = 0;
                                    } else if (lastProgress > 1000) {
                                        lastProgress = 1000f;
                                    }
                                }
                                // Sent as a 0..1 fraction, so 500 becomes 0.5.
                                float progress = lastProgress / 1000f;

                                CrossDJApplication.cross.setPlayerParameter(PlayerIdx,
                                    CrossInstanceAbstraction.PlayerParameter.PITCH_VALUE,
                                    progress);
                                invalidate();
                            }
                            break;
                            case Bend: {
                                // Only horizontal distance from the centre counts, capped at the
                                // outer radius.
                                double relativePosValue = touchPosition.x - xOffset - wheelCenter.x;
                                double absRelativePosValue = Math.min(Math.abs(relativePosValue), radiusCircle);
                                // Inside the inner radius the bend is 0, which gives a dead zone
                                // around the centre.
                                if (absRelativePosValue <= radiusCircleWithin) {
                                    CrossDJApplication.cross.setPlayerParameter(PlayerIdx,
                                        CrossInstanceAbstraction.PlayerParameter.BEND,
                                        0);
                                    break;
                                }

                                // Linear from inner to outer radius. With an inner radius of 100,
                                // outer 228, maximum 0.04 and a distance of 164, the bend is 0.04
                                // × 64 / 128 = 0.02; a touch left of centre gives -0.02.
                                double absBendValue = bendMaxValue * (absRelativePosValue - radiusCircleWithin) / (radiusCircle - radiusCircleWithin);

                                CrossDJApplication.cross.setPlayerParameter(PlayerIdx,
                                    CrossInstanceAbstraction.PlayerParameter.BEND,
                                    Math.signum(relativePosValue) * absBendValue);
                            }
                            break;
                        }
                    }

                    // Each mode ends its own action; Edit and None send nothing. The mode always
                    // returns to None.
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {

                        switch (currentJogMode) {
                            case Scratch:
                                CrossDJApplication.cross.setPlayerParameter(PlayerIdx,
                                    CrossInstanceAbstraction.PlayerParameter.JOG_END,
                                    0);
                                callJogScratchListeners(false);
                                break;
                            case Pitch:
                                accelerationTimer.cancel();
                                break;
                            case Bend:
                                CrossDJApplication.cross.setPlayerParameter(PlayerIdx,
                                    CrossInstanceAbstraction.PlayerParameter.BEND,
                                    0);
                                break;
                        }
                        mutePositionListener = false;
                        currentJogMode = JOG_MODE.None;
                        // The mode is None by now, so the rebuilt overlay gets its marker back.
                        if (needToRecreateImage) {
                            rotatingImg = createRotatingImage();
                            needToRecreateImage = false;
                        }
                        invalidate();
                    }
                    // A press in the inner circle enters Edit; a press on the ring starts Scratch
                    // from the current angle; a press outside the disc leaves the mode at None, so
                    // later moves do nothing.
                    if (action == MotionEvent.ACTION_DOWN) {
                        float xSide = touchPosition.x - wheelCenter.x - xOffset;
                        float ySide = touchPosition.y - wheelCenter.y - yOffset;
                        if (xSide * xSide + ySide * ySide <= radiusCircleWithin * radiusCircleWithin) {
                            currentJogMode = JOG_MODE.Edit;
                            invalidate();
                        } else if (xSide * xSide + ySide * ySide <= radiusCircle * radiusCircle) {
                            currentJogMode = JOG_MODE.Scratch;
                            lastRotation = getCurrentAngle(touchPosition.x, touchPosition.y);
                            CrossDJApplication.cross.setPlayerParameter(PlayerIdx,
                                CrossInstanceAbstraction.PlayerParameter.JOG_START,
                                0);
                            callJogScratchListeners(true);
                        }
                    }
                }
            }
            return true;
        }

    };
    private GestureDetectorCompat mDetector;

    public void addJogScratchListener(JogScratchListener jogScratchListener) {
        jogScratchListeners.add(jogScratchListener);
    }

    private static enum JOG_MODE {None, Scratch, Edit, Pitch, Bend}

    public interface JogScratchListener {
        void onJogScratchEvent(boolean hasStartedScratch, int playerIdx);
    }

    /**
     * Undoes everything registered for this view: scratch listeners, the preference listener and
     * the engine callbacks.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        jogScratchListeners.clear();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        unRegisterNativeListeners();

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The callback target follows PlayerIdx at call time, so register and unregister must see
        // the same index.
        registerNativeListeners();
    }

    protected void unRegisterNativeListeners() {
        CrossInstanceAbstraction.CBTarget target = PlayerIdx == 0 ? CrossInstanceAbstraction.CBTarget.PLAYER_A : CrossInstanceAbstraction.CBTarget.PLAYER_B;
        CrossDJApplication.cross.unRegisterListener(target, this);
    }

    protected void registerNativeListeners() {
        CrossInstanceAbstraction.CBTarget target;
        if (PlayerIdx == 0) {
            target = CrossInstanceAbstraction.CBTarget.PLAYER_A;
        } else {
            target = CrossInstanceAbstraction.CBTarget.PLAYER_B;
        }
        // Registers by method name, with a descriptor for a method that takes one double and
        // returns void, which matches positionListener and pitchListener below.
        CrossDJApplication.cross.registerListener(target, "position", "JogWheel", "positionListener", "(D)V", this);
        CrossDJApplication.cross.registerListener(target, "pitch", "JogWheel", "pitchListener", "(D)V", this);
    }

    private void callJogScratchListeners(boolean hasStartedScratch) {
        for (JogScratchListener listener : jogScratchListeners) {
            listener.onJogScratchEvent(hasStartedScratch, PlayerIdx);
        }
    }

    public JogWheel(Context context) {
        this(context, null);
    }

    public int getPlayerIdx() {
        return PlayerIdx;
    }

    /**
     * The engine and preference setup runs only for index 0 or 1 outside the layout editor. The
     * pitch text colour is set for any index.
     */
    public void setPlayerIdx(int playerIdx) {

        PlayerIdx = playerIdx;

        if (!isInEditMode() && PlayerIdx >= 0 && PlayerIdx <= 1) {
            CrossDJApplication.cross.setPlayerParameter(PlayerIdx, CrossInstanceAbstraction.PlayerParameter.PITCH_RANGE, 1d);

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
            // Default of 4 percent, giving a bend of 0.04.
            final int pitchBendSetting = sharedPrefs.getInt("pitch_bend", 4);
            bendMaxValue = pitchBendSetting / 100d;
        }
        pitchPainter.setColor(CrossUtils.getPlayerColor(playerIdx));

    }

    public JogWheel(Context context, AttributeSet attrs) {
        super(context, attrs);

        vinylZone = new Rect();

        setOnTouchListener(touchListenner);

        // Dark grey at alpha 191, about 75 percent opaque, used for the inner circle and the Pitch
        // knob.
        maskPainter.setColor(Color.rgb(30, 30, 30));
        maskPainter.setAlpha(191);
        maskPainter.setStyle(Paint.Style.FILL);
        maskPainter.setAntiAlias(true);

        arrowPainter.setColor(0xffffffff);

        if (!isInEditMode()) {

            // Long press is turned off, so holding a finger still never fires a gesture.
            mDetector = new GestureDetectorCompat(context, this);
            mDetector.setOnDoubleTapListener(this);
            mDetector.setIsLongpressEnabled(false);
        }

        dotsDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.dots_evlevan);
    }

    /**
     * Always measures square, using the smaller given size whatever the spec mode.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int sz = Math.min(widthSize, heightSize);
        setMeasuredDimension(sz, sz);
    }

    /**
     * Order matters: createBackgroundImage sets radiusCircle and createRotatingImage sets
     * radiusCircleWithin, and every border, arrow and dot bound below reads these radii.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            size = Math.min(w, h);
            final float d = getContext().getResources().getDisplayMetrics().density;
            topImg = createBackgroundImage();
            rotatingImg = createRotatingImage();

            xOffset = (w - topImg.getWidth()) / 2;
            yOffset = (h - topImg.getHeight()) / 2;

            wheelCenter.set(rotatingImg.getWidth() / 2, rotatingImg.getHeight() / 2);

            radiusPitchCircle = radiusCircleWithin / 2f;

            // Integer division: a size of 500 gives a 41 px text size.
            pitchPainter.setTextSize(size / 12);
            pitchPainter.setTextAlign(Paint.Align.CENTER);
            pitchPainter.setLinearText(true);

            // Arrow size and margin are given in dp and scaled here by screen density.
            int sizeArrowDensity = (int) (sizeArrow * d);
            int marginArrowDensity = (int) (marginArrow * d);

            insideCircleBorderLeft = xOffset + wheelCenter.x - radiusCircleWithin + marginArrowDensity;
            insideCircleBorderRight = xOffset + wheelCenter.x + radiusCircleWithin - marginArrowDensity;
            insideCircleBorderUp = yOffset + wheelCenter.y - radiusCircleWithin + marginArrowDensity;

            // The dots box is 0.8 of the inner radius wide and one inner radius tall, centred on
            // the wheel.
            int dotsLeft = (int) (xOffset + wheelCenter.x - radiusCircleWithin / 2.5f);
            int dotsRight = (int) (xOffset + wheelCenter.x + radiusCircleWithin / 2.5f);
            int dotsTop = (int) (yOffset + wheelCenter.y - radiusCircleWithin / 2f);
            int dotsBottom = (int) (yOffset + wheelCenter.y + radiusCircleWithin / 2f);

            dotsDrawable.setBounds(dotsLeft, dotsTop, dotsRight, dotsBottom);

            mArrowsBendPath.reset();
            mArrowPitchPath.reset();

            arrowPainter.setStyle(Paint.Style.STROKE);
            arrowPainter.setStrokeWidth(2f * d);

            // An upward chevron at the top border, marking the Pitch drag direction.
            mArrowPitchPath.moveTo(xOffset + wheelCenter.x - sizeArrowDensity, insideCircleBorderUp + sizeArrowDensity);
            mArrowPitchPath.lineTo(xOffset + wheelCenter.x, insideCircleBorderUp);
            mArrowPitchPath.lineTo(xOffset + wheelCenter.x + sizeArrowDensity, insideCircleBorderUp + sizeArrowDensity);

            // A short horizontal stroke at the left border (minus), and at the right border a
            // horizontal plus a vertical stroke (plus).
            mArrowsBendPath.moveTo(insideCircleBorderLeft, yOffset + wheelCenter.y);
            mArrowsBendPath.lineTo(insideCircleBorderLeft + sizeArrowDensity, yOffset + wheelCenter.y);

            mArrowsBendPath.moveTo(insideCircleBorderRight - sizeArrowDensity, yOffset + wheelCenter.y);
            mArrowsBendPath.lineTo(insideCircleBorderRight, yOffset + wheelCenter.y);

            mArrowsBendPath.moveTo(insideCircleBorderRight - sizeArrowDensity / 2, yOffset + wheelCenter.y - sizeArrowDensity / 2);
            mArrowsBendPath.lineTo(insideCircleBorderRight - sizeArrowDensity / 2, yOffset + wheelCenter.y + sizeArrowDensity / 2);
        }
    }

    /**
     * Publishes the wheel's window-space rectangle to the tutorial view for this deck.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // At zero size onSizeChanged made no wheel bitmap.
        if (topImg == null)
            return;

        int[] point = new int[2];
        getLocationInWindow(point);
        vinylZone.set(
            point[0] + xOffset,
            point[1] + yOffset,
            topImg.getWidth() + point[0] + xOffset,
            topImg.getHeight() + point[1] + yOffset
        );

        if (PlayerIdx == 0) {
            CrossDJActivity.tutoView.setVinylZonePlayerA(vinylZone);
        } else {
            CrossDJActivity.tutoView.setVinylZonePlayerB(vinylZone);
        }
    }

    /**
     * Drawn in layers: background, rotated overlay, mode hints, then either dots or the pitch
     * text.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (topImg != null) {
            canvas.drawBitmap(topImg, xOffset, yOffset, null);
        }

        final float d = getContext().getResources().getDisplayMetrics().density;

        Paint.FontMetricsInt metrics = pitchPainter.getFontMetricsInt();

        if (rotatingImg != null) {
            canvas.save();
            canvas.translate(xOffset, yOffset);
            // Rotation is about the bitmap centre, because the canvas is already translated by the
            // offsets.
            matrix.setRotate(absoluteDiscRotation, wheelCenter.x, wheelCenter.y);
            canvas.drawBitmap(rotatingImg, matrix, null);
            canvas.restore();
        }

        if (currentJogMode == JOG_MODE.Edit) {
            canvas.drawPath(mArrowPitchPath, arrowPainter);
            canvas.drawPath(mArrowsBendPath, arrowPainter);
        }
        if (currentJogMode == JOG_MODE.Bend) {
            canvas.drawPath(mArrowsBendPath, arrowPainter);
            // The mode label sits 8 dp above the centre line, and the pitch value sits just below
            // it.
            canvas.drawText("BEND", wheelCenter.x + xOffset, wheelCenter.y + yOffset - 8 * d - metrics.bottom, pitchPainter);
        }
        if (currentJogMode == JOG_MODE.Pitch) {
            canvas.drawCircle(pitchCirclePosition.x, pitchCirclePosition.y, radiusPitchCircle, maskPainter);
            canvas.drawText("TEMPO", wheelCenter.x + xOffset, wheelCenter.y + yOffset - 8 * d - metrics.bottom, pitchPainter);
        }
        // Deck state flag 0 shows dots instead of the pitch value.
        if (CrossDJApplication.deckStateFlags[PlayerIdx] == 0) {
            dotsDrawable.draw(canvas);
        } else {
            canvas.drawText(pitchValueStr, wheelCenter.x + xOffset, wheelCenter.y + yOffset + metrics.bottom, pitchPainter);
        }
    }

    /**
     * Besides returning the bitmap, this sets radiusCircle, which touch handling relies on.
     */
    public Bitmap createBackgroundImage() {

        final Bitmap jogBmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final float dp = getResources().getDisplayMetrics().density;
        final float borderWidth = 2f * dp;
        final int centerCircle = size / 2;
        radiusCircle = centerCircle - borderWidth;
        final Canvas jogCanvas = new Canvas(jogBmp);

        jogPainter.setShader(new RadialGradient(centerCircle, centerCircle, radiusCircle, CrossUtils.getEndButtonColorSelected(PlayerIdx), CrossUtils.getStartButtonColorSelected(PlayerIdx), Shader.TileMode.REPEAT));
        jogPainter.setStyle(Paint.Style.FILL);

        mVinylPath.reset();
        mVinylPath.moveTo(centerCircle, centerCircle);
        mVinylPath.addCircle(centerCircle, centerCircle, radiusCircle, Path.Direction.CW);
        mVinylPath.close();

        jogCanvas.drawPath(mVinylPath, jogPainter);

        final Paint linePaint = new Paint();
        linePaint.setColor(CrossUtils.getPlayerColor(PlayerIdx));
        linePaint.setAlpha((int) (0.3f * 255));
        linePaint.setStrokeWidth(2f);
        linePaint.setStrokeMiter(2.0f);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setAntiAlias(true);

        // Spokes every 1.875 degrees, 192 in all, drawn from the centre to the rim in the player
        // colour at 30 percent alpha.
        for (float angle = 0; angle < 360; angle += 1.875) {
            float angleRadian = (float) Math.toRadians(angle);
            float endPointX = (float) (centerCircle + radiusCircle * Math.cos(angleRadian));
            float endPointY = (float) (centerCircle - radiusCircle * Math.sin(angleRadian));
            jogCanvas.drawLine(centerCircle, centerCircle, endPointX, endPointY, linePaint);
        }
        Paint jogBorderPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
        jogBorderPainter.setColor(0xff000000);
        jogBorderPainter.setStyle(Paint.Style.STROKE);
        jogBorderPainter.setStrokeWidth(borderWidth);
        jogCanvas.drawPath(mVinylPath, jogBorderPainter);

        return jogBmp;
    }

    /**
     * Besides returning the bitmap, this sets radiusCircleWithin, which borders and touch zones
     * rely on.
     */
    public Bitmap createRotatingImage() {
        final Bitmap rotatingJogBmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        radiusCircleWithin = size / 4.4f;
        int centerCircle = size / 2;
        final float dp = getResources().getDisplayMetrics().density;
        final float borderWidth = 2f * dp;
        final Canvas rotatingJogCanvas = new Canvas(rotatingJogBmp);

        Path circlePath = new Path();
        circlePath.moveTo(centerCircle, centerCircle);
        circlePath.addCircle(centerCircle, centerCircle, radiusCircleWithin, Path.Direction.CW);
        circlePath.close();

        rotatingJogCanvas.drawPath(circlePath, maskPainter);

        // Outside Pitch mode a 16 degree sector from -8 to +8 degrees, pointing to the right, is
        // drawn as the rotation marker.
        if (currentJogMode != JOG_MODE.Pitch) {
            // Replace the pixels of the arc sector with the mask colour
            maskPainter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

            RectF arcRect = new RectF(borderWidth, borderWidth, size - borderWidth, size - borderWidth);
            // SRC replaces the sector's pixels, including the overlap with the inner circle, with
            // the mask colour instead of blending over them.
            rotatingJogCanvas.drawArc(arcRect, -8f, 16f, true, maskPainter);
        }

        // Reset so that later uses of maskPainter, such as the Pitch knob, blend normally.
        maskPainter.setXfermode(null);

        return rotatingJogBmp;
    }

    /**
     * Engine callback: the position modulo 2880 ms maps to degrees, so 4000 ms gives 1120 ms and a
     * rotation of 140 degrees.
     */
    public void positionListener(double positionMs) {
        if (!mutePositionListener) {
            absoluteDiscRotation = (float) ((positionMs % JOG_WHEEL_MS_PER_FULL_REVOLUTION) * 360 / JOG_WHEEL_MS_PER_FULL_REVOLUTION);
            invalidate();
        }
    }

    /**
     * Engine callback: a pitch of 1.0 sets lastProgress to 500 and shows "0.0 %"; a pitch of 1.08
     * sets 460 and shows "8.0 %".
     */
    public void pitchListener(double pitchValue) {
        float relativeProgress = (float) (2 - pitchValue) / 2f;
        synchronized (this) {
            lastProgress = 1000 * relativeProgress;
        }
        double finalPitch = (pitchValue - 1) * 100;

        DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
        // The English locale keeps a dot as the decimal separator whatever the device locale is.
        df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.ENGLISH));
        df.applyPattern("#0.0");

        pitchValueStr = df.format(finalPitch) + " %";
        // postInvalidate rather than invalidate, so the redraw request is valid from any thread.
        postInvalidate();
    }

    /**
     * Keeps the bend range current while the view is registered; other keys are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("pitch_bend")) {
            final int pitchBendSetting = sharedPreferences.getInt(key, 4);
            bendMaxValue = pitchBendSetting / 100d;
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    /**
     * Called for each event of the second tap. The position comes from touchPosition, which
     * onTouch sets before passing the event to the detector.
     */
    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        boolean doubleTapOnWheel = false;
        float xSide = touchPosition.x - wheelCenter.x - xOffset;
        float ySide = touchPosition.y - wheelCenter.y - yOffset;
        if (xSide * xSide + ySide * ySide <= radiusCircleWithin * radiusCircleWithin) {
            // 0.5 is the slider midpoint, the same value a lastProgress of 500 sends.
            CrossDJApplication.cross.setPlayerParameter(PlayerIdx,
                    CrossInstanceAbstraction.PlayerParameter.PITCH_VALUE,
                    0.5d);
            doubleTapOnWheel = true;
        }

        // Returning true makes onTouch skip its own handling, so a double tap on the centre does
        // not enter Edit mode.
        return doubleTapOnWheel;
    }

    /**
     * The gesture callbacks that return false leave every ordinary event to onTouch.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Every 33 ms this turns the degrees dragged since the last tick into a step multiplier: 0
     * degrees gives 1, 15 degrees gives 1 + 1.4 × 15 = 22, and 50 degrees gives 1 + 2 × 50 = 101.
     */
    private class AccelerationPitchTimerTask extends TimerTask {
        @Override
        public void run() {
            float coeff = 2.0f;
            if (accelerationAccu < 10) {
                coeff = 1.2f;
            } else if (accelerationAccu < 20) {
                coeff = 1.4f;
            } else if (accelerationAccu < 40) {
                coeff = 1.6f;
            }
            accelerationCoeff = 1f + (coeff * accelerationAccu);
            accelerationAccu = 0;
        }
    }
}
