/*
 * Builds its own rounded, state-driven background and draws a text line over the ImageView
 * content. Whenever the size, player index, pad flag or default flag changes,
 * refreshDefaultBackground rebuilds a StateListDrawable for the current size. That drawable shows
 * the lit paint when the button is selected or pressed and the off paint otherwise. The text size
 * comes from the inner height and is shrunk to fit the inner width, and onDraw centres the text in
 * the colour for the current drawable state. Blinking works by adding the selected state in
 * onCreateDrawableState, so the background and text switch exactly as they do for a real
 * selection.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.BlinkingCentral;
import com.evlevan.crossdj.utils.CrossUtils;

/**
 * Button with its own rounded background (player colour when selected or pressed), an image drawn
 * as by ImageView and a centred text. While registered with BlinkingCentral it blinks by showing
 * the selected look. A background set from outside (XML or code) replaces the default one.
 */
public class CrossButton extends ImageView implements BlinkingCentral.BlinkingClient {

    /**
     * Called on each size change: before the button adapts its text to the new size, then after.
     */
    public interface OnButtonSizeChangedListener {
        void onButtonSizeWillChange(int w, int h, int oldw, int oldh);

        void onButtonSizeHasChanged(int w, int h, int oldw, int oldh);
    }

    /**
     * One array serves three uses: the default text colours, the lit background state and the
     * state merged in while blinking.
     */
    private static final int[] SELECTED_STATE = {android.R.attr.state_selected};

    private final Paint textPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColorStateList textColors;
    private String textToDisplay;
    /**
     * Fraction of the inner height used as text size; with the default 0.4, an inner height of 50
     * px gives 20 px text.
     */
    private float textRatio;
    /**
     * Insets shrink both the background rectangle and the text area, on top of the padding.
     */
    private int insetLeft, insetTop, insetRight, insetBottom;
    private float radius;
    private boolean isPad;
    /**
     * True only while the button paints its own background; any background set from outside clears
     * it.
     */
    private boolean isDefaultButton;
    /**
     * Set only around this class's own setBackground call, so the setBackgroundDrawable override
     * can tell that call from outside ones.
     */
    private boolean settingDefaultBackground;
    private boolean blinkOn;
    /**
     * Any value other than 0 or 1 maps to the neutral colours in CrossUtils, so 10 starts the
     * button neutral.
     */
    private int playerIdx = 10;
    private OnButtonSizeChangedListener sizeListener;

    public CrossButton(Context context) {
        this(context, null);
    }

    public CrossButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrossButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float dp = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CrossButton, defStyle, 0);
        textColors = a.getColorStateList(R.styleable.CrossButton_android_textColor);
        textToDisplay = a.getString(R.styleable.CrossButton_text);
        textRatio = a.getFloat(R.styleable.CrossButton_textRatio, 0.4f);
        insetLeft = a.getDimensionPixelSize(R.styleable.CrossButton_insetLeft, 0);
        insetTop = a.getDimensionPixelSize(R.styleable.CrossButton_insetTop, 0);
        insetRight = a.getDimensionPixelSize(R.styleable.CrossButton_insetRight, 0);
        insetBottom = a.getDimensionPixelSize(R.styleable.CrossButton_insetBottom, 0);
        radius = a.getDimension(R.styleable.CrossButton_radius, 4 * dp);
        isPad = a.getBoolean(R.styleable.CrossButton_isPad, false);
        a.recycle();

        if (textColors == null) {
            // Dark text on the lit (player colour) background, white otherwise.
            textColors = new ColorStateList(new int[][]{SELECTED_STATE, {android.R.attr.state_pressed}, {}},
                    new int[]{0xFF000000, 0xFF000000, 0xFFFFFFFF});
        }
        // Provisional size, used until the first layout lets updateTextSize derive one from the
        // height.
        textPainter.setTextSize(14 * dp);
        textPainter.setTextAlign(Paint.Align.CENTER);
        // The super constructor has already applied any XML background, so null here means no
        // background came from outside.
        isDefaultButton = getBackground() == null;
        setClickable(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The default background is built first, so the listener can read or wrap it.
        refreshDefaultBackground();
        if (sizeListener != null)
            sizeListener.onButtonSizeWillChange(w, h, oldw, oldh);
        updateTextSize();
        if (sizeListener != null)
            sizeListener.onButtonSizeHasChanged(w, h, oldw, oldh);
    }

    /**
     * A listener set after the first layout is called at once with the current size.
     */
    public void setOnButtonSizeChangedListener(OnButtonSizeChangedListener listener) {
        sizeListener = listener;
        int w = getWidth(), h = getHeight();
        // Before the first layout the size is 0 and nothing is called here; onSizeChanged reports
        // the size later. The old size passed equals the new one.
        if (listener != null && w > 0 && h > 0) {
            listener.onButtonSizeWillChange(w, h, w, h);
            updateTextSize();
            listener.onButtonSizeHasChanged(w, h, w, h);
        }
    }

    protected void refreshDefaultBackground() {
        int w = getWidth(), h = getHeight();
        // With no size yet there is no rectangle to build; onSizeChanged calls this again once the
        // size is known.
        if (!isDefaultButton || w == 0 || h == 0)
            return;
        Path path = new Path();
        // For a 100 x 60 button with all insets 4, the rectangle is (4, 4, 96, 56).
        path.addRoundRect(new RectF(insetLeft, insetTop, w - insetRight, h - insetBottom), radius, radius, Path.Direction.CW);
        Paint off = new Paint(Paint.ANTI_ALIAS_FLAG);
        off.setColor(isPad ? CrossUtils.getPadColorOff(playerIdx) : getResources().getColor(R.color.default_btn_color));
        Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(getResources().getDisplayMetrics().density);
        border.setColor(0xFF4A4D54);
        // The fill and the border share one path. A single lit drawable serves both the selected
        // and the pressed states.
        DefaultButtonDrawable on = new DefaultButtonDrawable(path, path, makeOnPaint(w, h), border);
        StateListDrawable background = new StateListDrawable();
        // StateListDrawable takes the first matching entry, so the empty state set, which matches
        // everything, has to be added last.
        background.addState(SELECTED_STATE, on);
        background.addState(new int[]{android.R.attr.state_pressed}, on);
        background.addState(new int[]{}, new DefaultButtonDrawable(path, path, off, border));
        // Without this flag, the override below would clear isDefaultButton and later refreshes
        // would stop.
        settingDefaultBackground = true;
        setBackground(background);
        settingDefaultBackground = false;
    }

    /**
     * Paint of the lit button: the player colour, or a radial gradient for pads.
     */
    protected Paint makeOnPaint(int w, int h) {
        Paint on = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (isPad) {
            // The gradient is centred with a radius of half the larger side: for 80 x 60 the
            // centre is (40, 30) and the radius 40. It runs from bright at the centre to dark at
            // the edge and clamps beyond that.
            on.setShader(new RadialGradient(w / 2f, h / 2f, Math.max(w, h) / 2f,
                    CrossUtils.getPadBrightGradientColor(playerIdx), CrossUtils.getPadDarkGradientColor(playerIdx),
                    Shader.TileMode.CLAMP));
        } else {
            on.setColor(CrossUtils.getPlayerColor(playerIdx));
        }
        return on;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setBackgroundDrawable(Drawable background) {
        // setBackground and XML backgrounds arrive through this method too, so any of them turns
        // the default background off for good, until setIsDefaultButton(true).
        if (!settingDefaultBackground)
            isDefaultButton = false;
        super.setBackgroundDrawable(background);
    }

    private void updateTextSize() {
        int height = getHeight() - getPaddingTop() - getPaddingBottom() - insetTop - insetBottom;
        int width = getWidth() - getPaddingLeft() - getPaddingRight() - insetLeft - insetRight;
        if (height <= 0 || width <= 0)
            return;
        // Example: inner height 50 and ratio 0.4 give 20 px. If the text then measures 150 px in a
        // 100 px width, the size becomes 20 * 100 / 150, about 13.3 px.
        textPainter.setTextSize(height * textRatio);
        if (textToDisplay != null) {
            float textWidth = textPainter.measureText(textToDisplay);
            if (textWidth > width)
                textPainter.setTextSize(textPainter.getTextSize() * width / textWidth);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (textToDisplay == null || textToDisplay.isEmpty())
            return;
        int left = getPaddingLeft() + insetLeft, right = getWidth() - getPaddingRight() - insetRight;
        int top = getPaddingTop() + insetTop, bottom = getHeight() - getPaddingBottom() - insetBottom;
        // White is the fallback when no entry of the colour list matches the state.
        textPainter.setColor(textColors.getColorForState(getDrawableState(), 0xFFFFFFFF));
        // ascent is negative, so subtracting half of ascent plus descent puts the text's visual
        // middle on the vertical centre.
        float y = (top + bottom) / 2f - (textPainter.ascent() + textPainter.descent()) / 2f;
        canvas.drawText(textToDisplay, (left + right) / 2f, y, textPainter);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The text colour depends on the state but is not a drawable, so a redraw is forced.
        invalidate();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // The extra slot reserves room for the selected state that mergeDrawableStates may add.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        return blinkOn ? mergeDrawableStates(state, SELECTED_STATE) : state;
    }

    @Override
    public void doBlink(boolean newState) {
        blinkOn = newState;
        // refreshDrawableState rebuilds the state through onCreateDrawableState, so the background
        // and text colour follow blinkOn.
        refreshDrawableState();
    }

    @Override
    public void finishTransition() {
        // However the blink ends, the button goes back to its real selection look.
        blinkOn = false;
        refreshDrawableState();
    }

    /**
     * setSelected from any thread.
     */
    public void postSelected(final boolean selected) {
        // View state may only change on the main thread; from any other thread the change is
        // posted to run there later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setSelected(selected);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    setSelected(selected);
                }
            });
        }
    }

    /**
     * The matrix places the image, so the scale type becomes MATRIX.
     */
    @Override
    public void setImageMatrix(Matrix matrix) {
        setScaleType(ScaleType.MATRIX);
        super.setImageMatrix(matrix);
    }

    /**
     * 0 and 1 are the decks; 10 is the neutral colour.
     */
    public void setPlayerIdx(int playerIdx) {
        this.playerIdx = playerIdx;
        // Setters that touch the default background rebuild it at once; before the first layout
        // that rebuild does nothing.
        refreshDefaultBackground();
    }

    public void setIsPad(boolean isPad) {
        this.isPad = isPad;
        refreshDefaultBackground();
    }

    public void setIsDefaultButton(boolean isDefaultButton) {
        this.isDefaultButton = isDefaultButton;
        // Turning this back on replaces any outside background with the default one as soon as a
        // size is known.
        refreshDefaultBackground();
    }

    public void setTextToDisplay(String text) {
        textToDisplay = text;
        // Before layout updateTextSize returns early and keeps the old size; onSizeChanged fits
        // the text later.
        updateTextSize();
        invalidate();
    }

    public String getTextToDisplay() {
        return textToDisplay;
    }

    public void setTextColor(int color) {
        // One colour for every state, so the text no longer changes when the button lights up.
        textColors = ColorStateList.valueOf(color);
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        textPainter.setTypeface(typeface);
        updateTextSize();
        invalidate();
    }

    /**
     * This is the live painter: a text size set through it is overwritten at the next
     * updateTextSize.
     */
    public Paint getTextPainter() {
        return textPainter;
    }

    public int getInsetTop() {
        return insetTop;
    }

    public int getInsetBottom() {
        return insetBottom;
    }

    /**
     * Fills a path and strokes a border path; a null path or paint is skipped.
     */
    public class DefaultButtonDrawable extends Drawable {
        private final Path path, borderPath;
        private final Paint paint, borderPaint;

        public DefaultButtonDrawable(Path path, Path borderPath, Paint paint, Paint borderPaint) {
            this.path = path;
            this.borderPath = borderPath;
            this.paint = paint;
            this.borderPaint = borderPaint;
        }

        @Override
        public void draw(Canvas canvas) {
            if (path != null && paint != null)
                canvas.drawPath(path, paint);
            if (borderPath != null && borderPaint != null)
                canvas.drawPath(borderPath, borderPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha and colour filter reach only the fill paint; the border is drawn unchanged.
            if (paint != null)
                paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            if (paint != null)
                paint.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            // Rounded corners and insets leave parts of the bounds unpainted, so the drawable is
            // never opaque.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
