/*
 * Shows one mix's details taken from the launching intent: name, comments and a cover image loaded
 * from a file path. Name and comments start read-only; the action bar's Edit button enables them
 * and swaps itself for Save, and Save disables them again and brings Edit back. The player seek
 * bar gets a BarDrawable background of evenly spaced vertical bars, and its progress drawable is
 * removed.
 */
package com.evlevan.crossdj;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.lordelia.djvirtual.R;

public class MixActivity extends Activity implements View.OnClickListener {

	private EditText mixCommentsView;
	ImageView mixCoverView;
	EditText mixNameView;

	View mixActionEdit;
	View mixActionSave;
	View mixActionCancel;
	
	long mixId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_mixes_activity);

		ViewGroup actionbarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.mix_action_bar, null);

		ActionBar actionbar = getActionBar();
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setCustomView(actionbarLayout);

		mixActionEdit =  actionbarLayout.findViewById(R.id.mixActionEdit);
		mixActionEdit.setOnClickListener(this);
		mixActionSave = actionbarLayout.findViewById(R.id.mixActionSave);
		mixActionSave.setOnClickListener(this);

		Intent mixIntent = getIntent();
		// Stays -1 when the intent carries no mix id.
		mixId = mixIntent.getLongExtra("mix_id", -1);
		
		mixNameView = (EditText) findViewById(R.id.mixName);
		mixNameView.setText(mixIntent.getStringExtra("mix_name"));
		mixNameView.setEnabled(false);

		mixCommentsView = (EditText) findViewById(R.id.mixComments);
		mixCommentsView.setText(mixIntent.getStringExtra("mix_comments"));
		mixCommentsView.setEnabled(false);
		
		mixCoverView = (ImageView) findViewById(R.id.mixCover);
		
		Drawable cover = Drawable.createFromPath(mixIntent.getStringExtra("mix_cover"));

		// If the cover file can't be decoded, the layout's own image stays.
		if(cover != null)
			mixCoverView.setImageDrawable(cover);

		cover = new BarDrawable();
		SeekBar sb = (SeekBar) findViewById(R.id.mixPlayer);
		
		sb.setBackground(cover);
		// Removing the progress drawable leaves only the bars showing.
		sb.setProgressDrawable(null);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.mixActionEdit:
				mixNameView.setEnabled(true);
				mixCommentsView.setEnabled(true);
				mixActionEdit.setVisibility(View.GONE);
				mixActionSave.setVisibility(View.VISIBLE);
				break;
				
			case R.id.mixActionSave:
				mixNameView.setEnabled(false);
				mixCommentsView.setEnabled(false);
				mixActionSave.setVisibility(View.GONE);
				mixActionEdit.setVisibility(View.VISIBLE);
				break;

			default:
				break;
		}
	}

	MediaPlayer mPlayer;
	
/**
 * Drawable to draw rectangle in progression bar
 *
 */
	private class BarDrawable extends Drawable {

		float sizeRectangle 	= 1;
		int width 				= 0;
	
		float paddingLeft 		= 0;
		float paddingRight 		= 0;
		float paddingTop		= 0;
		float paddingBottom		= 0;
		
	    Paint mPainter;

		 public BarDrawable(){
			 super();

			 mPainter = new Paint();
			 mPainter.setColor(0xff3a3c41);
		}
		
	    @Override
	    protected void onBoundsChange(Rect bounds) {
	        super.onBoundsChange(bounds);

	        DisplayMetrics metrics = (getApplicationContext()).getResources().getDisplayMetrics();
	        float density = metrics.density;
	        sizeRectangle = 20*density;
	        
	        paddingLeft = 0*density;
	        paddingRight = 25*density;
	    	paddingTop = 5.0f*density;
	    	paddingBottom = 5.0f*density;

	         // Bars stop before the right padding: with density 2 and bounds 400 wide, the spacing
	         // is 40, the right padding 50 and width 350.
	         width = bounds.right - bounds.left - (int)paddingRight;
	    }
	    
	    /**
	     * Overide de la methode de dessin
	     */
		@Override
		public void draw(Canvas canvas) {
			
			// A bar's width in dp; the loop below uses the width field as its limit.
			float barWidth = 8f;
			
			//dessin du rectangle
			DisplayMetrics metrics = (getApplicationContext()).getResources().getDisplayMetrics();
	        float density = metrics.density;
	        float len = barWidth*density;
	        
			// Continuing that example: bars start at 0, 40, … 320, nine in all, each 16 px wide (8
			// dp × 2), inset 10 px from the top and bottom.
			for(float i = paddingLeft;i<this.width;i+=sizeRectangle)	{
				canvas.drawRect(i,paddingTop,i+len,getBounds().bottom - paddingBottom, mPainter);
			}
		}

		/**
		 * Alpha and colour filters have no effect; the bars always use the paint's fixed colour.
		 */
		@Override
		public void setAlpha(int alpha) {
			
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			
		}

		@Override
		public int getOpacity() {
			return PixelFormat.UNKNOWN;
		}
		
	
		
	}

}
