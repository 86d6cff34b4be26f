/*
 * Draws one sampler pad as a stateful drawable: a rounded rectangle filled with a radial gradient
 * between two colours, a top-down shadow over it while pressed, a blurred outline while playing,
 * and small icons on top. onBoundsChange places the icons and builds the gradient shaders, so it
 * must run before draw gives correct output. draw then only chooses which layers to paint, using
 * boolean flags set by the owning view through the setters. The pressed flag comes from the view's
 * drawable state through onStateChange, and setColors rebuilds the fill shader and border colour
 * when bounds already exist.
 */
package com.evlevan.crossdj.widgets;

import android.content.res.Resources;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.StateSet;

import com.lordelia.djvirtual.R;

public class SamplerPadDrawable extends Drawable {

	/**
	 * State spec matched against the view's drawable state; a match means the pad is pressed.
	 */
	private static final int[] pressedStateSet = {android.R.attr.state_pressed};

	private Paint colorBgPainter = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	/**
	 * Paint for the pressed overlay; its vertical gradient fades from translucent grey at the top
	 * to fully transparent at the bottom.
	 */
	private Paint shadowPressedBgPainter = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	/**
	 * Border stroke, drawn only while playing; it has no anti-alias flag and is softened by a
	 * one-dp blur mask instead.
	 */
	private Paint borderBgPainter = new Paint();
	/**
	 * Pad shape in local coordinates, inset by one dp on every side.
	 */
	RectF roundedRect = new RectF();
	Drawable loopDrawableOn;
	Drawable loopDrawableOff;
	Drawable copyDrawable;
	Drawable deleteDrawable;
	Drawable realPadBackground;
	Drawable recordModeDrawableOn;
	Drawable recordModeDrawableOff;
	Drawable colourChooserDrawable;
	/**
	 * Corner radii, both 6 dp; for example, density 2.0 gives 12 px corners and a 4 px border
	 * stroke.
	 */
	float radiusX;
	float radiusY;
	boolean isPressed = false;
	private boolean isInEditMode = false;
	private boolean isDrawingActiveLoop = false;
	private boolean isInRecordMode = false;
	private boolean isInDraggableMode = false;
	private boolean isPlaying = false;
	/**
	 * Gap in pixels between the pad edges and each edge icon.
	 */
	private int paddingEditPicto = 0;
	private float dp;
	/**
	 * The gradient runs from startColor at the centre to endColor at the radius; the constructor
	 * sets defaults and setColors replaces them.
	 */
	int startColor;
	int endColor;


	public SamplerPadDrawable(Resources res) {
		loopDrawableOn = res.getDrawable(R.drawable.picto_pad_loop_on);
		loopDrawableOff = res.getDrawable(R.drawable.picto_pad_loop_off);
		copyDrawable = res.getDrawable(R.drawable.picto_pad_copy);
		deleteDrawable = res.getDrawable(R.drawable.picto_pad_delete);
		realPadBackground = res.getDrawable(R.drawable.btn_sampler_pad);
		recordModeDrawableOn = res.getDrawable(R.drawable.picto_pad_micro_off);
		recordModeDrawableOff = res.getDrawable(R.drawable.picto_pad_micro_on);
		colourChooserDrawable = res.getDrawable(R.drawable.picto_pad_colour_chooser);
		paddingEditPicto = res.getDimensionPixelSize(R.dimen.padding_picto_pad);
		dp = res.getDisplayMetrics().density;
		radiusX = radiusY = 6 * dp;
		borderBgPainter.setStrokeWidth(2 * dp);
		borderBgPainter.setMaskFilter(new BlurMaskFilter(dp, BlurMaskFilter.Blur.NORMAL));
		borderBgPainter.setStyle(Paint.Style.STROKE);
		startColor = 0xFF5EDAFE;
		endColor = 0xFF3EAAE0;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		// Loop icons sit bottom-left, and both share one rectangle sized from the off icon so that
		// they swap in place.
		int intrinsicWidth = loopDrawableOff.getIntrinsicWidth();
		int intrinsicHeight = loopDrawableOff.getIntrinsicHeight();
		loopDrawableOff.setBounds(paddingEditPicto,
				bounds.bottom - intrinsicHeight - paddingEditPicto,
				paddingEditPicto + intrinsicWidth,
				bounds.bottom - paddingEditPicto);
		loopDrawableOn.setBounds(paddingEditPicto,
				bounds.bottom - intrinsicHeight - paddingEditPicto,
				paddingEditPicto + intrinsicWidth,
				bounds.bottom - paddingEditPicto);
		// Copy sits top-left, delete top-right and colour chooser bottom-right, each offset by the
		// padding from its two nearest edges; e.g. right 200, icon width 40, padding 8 gives the
		// delete icon left 152, right 192.
		intrinsicWidth = copyDrawable.getIntrinsicWidth();
		intrinsicHeight = copyDrawable.getIntrinsicHeight();
		copyDrawable.setBounds(paddingEditPicto ,
				paddingEditPicto,
				paddingEditPicto + intrinsicWidth,
				paddingEditPicto + intrinsicHeight );

		intrinsicWidth = deleteDrawable.getIntrinsicWidth();
		intrinsicHeight = deleteDrawable.getIntrinsicHeight();
		deleteDrawable.setBounds(bounds.right - intrinsicWidth - paddingEditPicto,
				paddingEditPicto,
				bounds.right - paddingEditPicto,
				paddingEditPicto + intrinsicHeight);

		intrinsicWidth = colourChooserDrawable.getIntrinsicWidth();
		intrinsicHeight = colourChooserDrawable.getIntrinsicHeight();
		colourChooserDrawable.setBounds(bounds.right - intrinsicWidth - paddingEditPicto,
				bounds.bottom - intrinsicHeight - paddingEditPicto,
				bounds.right - paddingEditPicto,
				bounds.bottom - paddingEditPicto);

		// Both record icons are centred using the on icon's size; halving truncates, so an odd
		// width of 41 spans centerX-20 to centerX+20, which is 40 px.
		intrinsicWidth = recordModeDrawableOn.getIntrinsicWidth();
		intrinsicHeight = recordModeDrawableOn.getIntrinsicHeight();
		recordModeDrawableOff.setBounds(bounds.centerX()-intrinsicWidth/2,
				bounds.centerY()-intrinsicHeight/2,
				bounds.centerX() + intrinsicWidth/2,
				bounds.centerY() + intrinsicHeight/2);
		recordModeDrawableOn.setBounds(bounds.centerX()-intrinsicWidth/2,
				bounds.centerY()-intrinsicHeight/2,
				bounds.centerX() + intrinsicWidth/2,
				bounds.centerY() + intrinsicHeight/2);

		// Radial gradient centred on the pad with radius exactCenterX; CLAMP paints endColor
		// beyond that radius.
		colorBgPainter.setShader(new RadialGradient(bounds.exactCenterX(), bounds.exactCenterY(),
				bounds.exactCenterX(),
				startColor, endColor, Shader.TileMode.CLAMP));

		// Shadow goes from 0x44 alpha at y 0 to zero alpha at bounds.bottom.
		shadowPressedBgPainter.setShader(new LinearGradient(bounds.exactCenterX(), 0, bounds.exactCenterX(), bounds.bottom,
				0x44333333, 0x00333333, Shader.TileMode.CLAMP));

		roundedRect.set(dp, dp, bounds.width() - dp, bounds.height() - dp);

		// The border uses the gradient's centre colour.
		borderBgPainter.setColor(startColor);
	}

	@Override
	public void draw(Canvas canvas) {
		// Layers paint in this order: fill, pressed shadow, playing border, icons, so each later
		// layer covers the earlier ones.
		canvas.drawRoundRect(roundedRect, radiusX, radiusY, colorBgPainter);

		if (isPressed) {
			canvas.drawRoundRect(roundedRect, radiusX, radiusY, shadowPressedBgPainter);
		}

		if(isPlaying){
			canvas.drawRoundRect(roundedRect, radiusX, radiusY, borderBgPainter);
		}

		// The active loop icon shows in any mode; in edit mode it replaces the inactive loop icon,
		// so the two never overlap.
		if(isDrawingActiveLoop) {
			loopDrawableOn.draw(canvas);
		}

		if(isInEditMode) {
			if(!isDrawingActiveLoop) {
				loopDrawableOff.draw(canvas);
			}
			copyDrawable.draw(canvas);
			deleteDrawable.draw(canvas);
			colourChooserDrawable.draw(canvas);
		}


		// In record mode the pressed state picks which microphone icon is drawn.
		if(isInRecordMode){
			if(isPressed)
				recordModeDrawableOn.draw(canvas);
			else
				recordModeDrawableOff.draw(canvas);

		}
	}

	@Override
	protected boolean onStateChange(int[] state) {

		// Matches whenever the state contains state_pressed; any other state set clears the flag.
		if(StateSet.stateSetMatches(pressedStateSet, state)){
			isPressed = true;
		}
		else {
			isPressed = false;
		}

		// Redraws only once bounds exist, and reports a change on every call.
		if(!getBounds().isEmpty()) {
			invalidateSelf();
		}
		return true;
	}

	public void setColors(int[] colors){

		// With fewer than two entries the colours stay unchanged; any entries past the second are
		// ignored.
		if(colors.length < 2){
			return;
		}

		startColor = colors[0];
		endColor = colors[1];

		Rect rect = getBounds();
		// With empty bounds only the colours are stored, and onBoundsChange builds the shader from
		// them later.
		if(!rect.isEmpty()) {
			colorBgPainter.setShader(new RadialGradient(rect.exactCenterX(), rect.exactCenterY(),
					rect.exactCenterX(),
					startColor, endColor, Shader.TileMode.CLAMP));
			borderBgPainter.setColor(startColor);
		}

		invalidateSelf();
	}

	/**
	 * Returning true makes the host view pass its state changes to onStateChange.
	 */
	@Override
	public boolean isStateful() {
		return true;
	}

	@Override
	public void setAlpha(int alpha) {

	}

	@Override
	public void setColorFilter(ColorFilter cf) {

	}

	/**
	 * The rounded corners leave pixels unpainted, so the drawable does not report itself as
	 * opaque.
	 */
	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	/**
	 * This setter and the ones below store the value only when it differs; only some of them
	 * request a redraw.
	 */
	public void setEditMode(boolean isInEditMode) {
		if(this.isInEditMode != isInEditMode) {
			this.isInEditMode = isInEditMode;
			invalidateSelf();
		}
	}

	public void setRecordMode(boolean isInRecordMode) {
		if(this.isInRecordMode != isInRecordMode) {
			this.isInRecordMode = isInRecordMode;
			invalidateSelf();
		}
	}


	/**
	 * Stores the flag without invalidating; the border appears or disappears at the next draw.
	 */
	public void setPlayingState(boolean isPlaying){
		if(this.isPlaying != isPlaying) {
			this.isPlaying = isPlaying;
		}
	}

	public void setDragEventMode(boolean isInDraggableMode){
		if(this.isInDraggableMode != isInDraggableMode){
			this.isInDraggableMode = isInDraggableMode;
			// The LIGHTEN filter brightens the fill toward startColor as it is at the time of this
			// call; a later setColors does not change the filter.
			if(isInDraggableMode)
				colorBgPainter.setColorFilter(new PorterDuffColorFilter(startColor, PorterDuff.Mode.LIGHTEN));
			else
				colorBgPainter.setColorFilter(null);

			invalidateSelf();
		}
	}

	/**
	 * Like setPlayingState, this stores the flag without requesting a redraw.
	 */
	public void setShouldDrawActiveLoop(boolean isDrawingActiveLoop){
		if(this.isDrawingActiveLoop != isDrawingActiveLoop) {
			this.isDrawingActiveLoop = isDrawingActiveLoop;
		}
	}
}
