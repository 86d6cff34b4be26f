/*
 * A panel for one sampler deck that lists sample banks, puts the chosen bank's samples on a grid
 * of pads, and turns pad touches into play/stop, recording or editing depending on the current
 * mode. On attach it wires its child controls, registers native callbacks for play state, loop
 * mode and gain, and restores the saved bank or loads the first one. On detach it removes those
 * registrations. The SamplesManager from the application's native interface does the storage and
 * audio work. It calls back here when banks or pads change so the list and pads stay in step.
 * Several edit calls return a bank name, and the view reloads whenever that name differs from the
 * loaded bank. playerIdx is read at attach and defaultColors is set only by setPlayerIdx, so
 * setPlayerIdx has to run before the view is attached.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossInstanceAbstraction.CBTarget;
import com.evlevan.crossdj.CrossInstanceAbstraction.MixerParameter;
import com.evlevan.crossdj.CrossInstanceAbstraction.PlayerState;
import com.evlevan.crossdj.CrossNativeInterface;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.adapters.SampleBankAdapter;
import com.evlevan.crossdj.audio.SamplesManager;

import java.util.List;

public class SamplerView extends RelativeLayout implements AdapterView.OnItemClickListener,
		InAppBillingManager.InAppBillingListener, SamplesManager.SamplesManagerListener,
		GridPadLayout.OnPadEventListener {

	/**
	 * Deck index. 0 selects deck A's callback target and gain parameter, and any other value
	 * selects deck B. It also forms the preference key "samplerBank" + playerIdx.
	 */
	private int playerIdx;

	/**
	 * Record mode and edit mode are kept exclusive only by the toolbar button handlers in
	 * initControls. Neither setter clears the other mode.
	 */
	private boolean isInRecordMode;
	/**
	 * Palette for pads that have no stored colors in the bank. It is orange unless playerIdx is 1,
	 * and it stays null until setPlayerIdx runs.
	 */
	private int[] defaultColors;

	private boolean isInEditMode = false;

	/**
	 * Each child is a PadButton, and a child's index is the pad index passed to SamplesManager and
	 * the native engine.
	 */
	private GridPadLayout mPadLayout = null;

	/**
	 * Name of the bank shown on the pads. It stays null until the first loadBank that gets past
	 * its early returns, and it is the target bank for recording, edits, copies and renames.
	 */
	private String currentBankLoaded = null;
	/**
	 * Only loadFirstBank sets this, so a later attach does not replace the bank that is already on
	 * the pads.
	 */
	private boolean bankLoaded = false;
	private ListView mBankList = null;

	private SampleBankAdapter bankAdapter = null;

	/**
	 * Also registered as the native listener for the deck's gain, so mixer-side gain changes reach
	 * the slider's progressListener.
	 */
	private CrossSlider gainSamplerSlider = null;

	/**
	 * The two shorter constructors delegate here, and nothing is set up until the view is
	 * attached.
	 */
	public SamplerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SamplerView(Context context) {
		this(context, null);
	}

	public SamplerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * initControls has to run before registerNativeListeners, because it assigns
	 * gainSamplerSlider, which is then passed as a listener. loadFirstBank needs the list that
	 * initControls fills.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		initControls();
		registerNativeListeners();

		if (CrossDJApplication.iabManager != null){
			CrossDJApplication.iabManager.registerInAppBillingListener(this);
		}
		
		if (!isBankLoaded())
			loadFirstBank();
	}

	/**
	 * Mirrors onAttachedToWindow: it drops the native callbacks, the SamplesManager listener added
	 * in initControls, and the billing listener.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		unregisterNativeListeners();
		SamplesManager sampleManager = ((CrossNativeInterface)CrossDJApplication.cross).getSamplesManager();
		if (sampleManager != null){
			sampleManager.unregisterListener(this);
		}
		if (CrossDJApplication.iabManager != null){
			CrossDJApplication.iabManager.unRegisterInAppBillingListener(this);
		}
	}

	/**
	 * Runs on every attach and builds a new adapter from the current bank list each time. Each
	 * early return on a missing view leaves every control after it unwired, so the layout has to
	 * provide the list, combo box, pad grid and both mode buttons for full behaviour.
	 */
	public void initControls() {

		mBankList = (ListView) findViewById(R.id.sampleBankList);
		if (mBankList == null)
			return;
		mBankList.setOnItemClickListener(this);

		SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross)
				.getSamplesManager();

		List<Pair<String, Boolean>> banks = samplesManager.getBankList();
		samplesManager.registerListener(this);

		bankAdapter = new SampleBankAdapter(getContext());
		bankAdapter.set(banks);

		// Creating "Add new Set..." block
		View addNewSet = ((LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.list_with_two_icons, null);
		// The "Add new Set..." header reuses the two-icon row layout. INVISIBLE hides the right
		// icon but keeps its space, so the text lines up with the bank rows.
		TextView itemName = (TextView) addNewSet.findViewById(R.id.itemName);
		itemName.setText("Add new Set...");
		ImageView left = (ImageView) addNewSet.findViewById(R.id.leftIcon);
		left.setImageResource(R.drawable.picto_new_bank);
		View rightIcon = addNewSet.findViewById(R.id.rightIcon);
		rightIcon.setVisibility(View.INVISIBLE);
		addNewSet.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getContext());

				// Create custom dialog view
				final View dialogView = ((LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.dialog_with_edit_text, null);
				builder.setView(dialogView);
				builder.setTitle("Create New Bank Set");
				final View okButton = dialogView
						.findViewById(R.id.buttonOkCreatePlaylist);
				View cancelButton = dialogView
						.findViewById(R.id.buttonCancelCreatePlaylist);
				final EditText editText = (EditText) dialogView
						.findViewById(R.id.playlistNameField);
				final AlertDialog dialog = builder.create();
				okButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// An empty name just closes the dialog. A name that createBank rejects
						// keeps the dialog open and shows a second alert on top of it.
						String name = editText.getText().toString();
						if (name != null && !name.isEmpty()) {
							SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross)
									.getSamplesManager();
							if (samplesManager.createBank(name))
								dialog.dismiss();
							else {
								AlertDialog.Builder alert = new AlertDialog.Builder(
										getContext());
								alert.setMessage("This Bank already exists.")
										.setNeutralButton(
												R.string.ok,
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
													}
												}).create().show();
							}
						} else
							dialog.dismiss();
					}
				});
				cancelButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
		// initControls runs on every attach; the list keeps its header row from the first one.
		if (mBankList.getHeaderViewsCount() == 0)
			mBankList.addHeaderView(addNewSet);
		// The header is added before setAdapter, which older ListView versions require.
		mBankList.setAdapter(bankAdapter);

		final CrossButton samplerComboBox = (CrossButton) findViewById(R.id.samplerComboBox);
		if (samplerComboBox == null)
			return;
		// Selected means the bank list is open, so each click flips the list between GONE and
		// VISIBLE and stores the new state in the button.
		samplerComboBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean show = v.isSelected();
				mBankList.setVisibility(show ? GONE : VISIBLE);
				v.setSelected(!show);
			}
		});
		samplerComboBox
				.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {

					@Override
					public void onButtonSizeWillChange(int w, int h, int oldw,
							int oldh) {
						// Setting the listener again on a later attach calls it at once with the
						// same size, which this already fitted.
						if (w == oldw && h == oldh)
							return;
						// Vertical space taken by insets and padding. Subtracting it from the
						// height leaves the height the right-hand symbol is scaled to fill.
						float insetOffset = samplerComboBox.getInsetTop()
								+ samplerComboBox.getInsetBottom()
								+ samplerComboBox.getPaddingTop()
								+ samplerComboBox.getPaddingBottom();

						float paddedHeight = h - insetOffset;
						Drawable rightSymbol = samplerComboBox.getDrawable();
						if (rightSymbol == null)
							return;

						// The symbol is scaled uniformly so its height fills the padded height.
						// For example, h=60 with 12 of insets and padding gives 48, and a 16x24
						// symbol gives scaleY=2 and drawableWidth=32.
						float scaleY = paddedHeight / rightSymbol
								.getIntrinsicHeight();
						float drawableWidth = scaleY
								* rightSymbol.getIntrinsicWidth();
						// getPaddingRight is an int, so /2 is integer division. With w=200,
						// paddingLeft=10 and paddingRight=10 this gives 200-10-5-32 = 153 as the
						// symbol's left edge.
						float translateDrawableX = w
								- samplerComboBox.getPaddingLeft()
								- samplerComboBox.getPaddingRight() / 2
								- drawableWidth;
						float translateDrawableY = samplerComboBox
								.getInsetTop();
						// Adds drawableWidth to the current right padding so the button's content
						// area ends before the symbol.
						samplerComboBox.setPadding(
								samplerComboBox.getPaddingLeft(),
								samplerComboBox.getPaddingTop(),
								(int) (samplerComboBox.getPaddingRight() + drawableWidth),
								samplerComboBox.getPaddingBottom());
						// The scale is set first and the translation is post-applied, so the
						// offsets are in view pixels and are not multiplied by scaleY.
						Matrix rightSymbolMatrix = new Matrix();
						rightSymbolMatrix.setScale(scaleY, scaleY);
						rightSymbolMatrix.postTranslate(translateDrawableX,
								translateDrawableY);
						samplerComboBox.setImageMatrix(rightSymbolMatrix);
					}

					@Override
					public void onButtonSizeHasChanged(int w, int h, int oldw,
							int oldh) {
						// Nothing to do here
					}
				});
		mPadLayout = (GridPadLayout) findViewById(R.id.samplerGridPad);
		if (mPadLayout == null)
			return;
		mPadLayout.setOnPadEventListener(this);

		final View editSamplerBtn = findViewById(R.id.editSampleBtn);
		final View recordSampleBtn = findViewById(R.id.recordSampleBtn);
		if (recordSampleBtn == null || editSamplerBtn == null)
			return;
		// Turning edit mode on also turns record mode and its button off. The adapter gets the new
		// edit state either way.
		editSamplerBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isSelected = !v.isSelected();
				setEditMode(isSelected);
				v.setSelected(isSelected);
				if (v.isSelected()) {
					recordSampleBtn.setSelected(false);
					setRecordMode(false);
				}
				if (bankAdapter != null) {
					bankAdapter.setEdited(isSelected);
				}
			}
		});

		// Without a microphone the record button is hidden and has no listener, so record mode can
		// then be entered only through setRecordMode.
		if (hasMicrophone()) {
			recordSampleBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					boolean isSelected = !v.isSelected();
					setRecordMode(isSelected);
					v.setSelected(isSelected);
					if (v.isSelected()) {
						editSamplerBtn.setSelected(false);
						setEditMode(false);
					}
				}
			});
		} else {
			recordSampleBtn.setVisibility(GONE);
		}

		gainSamplerSlider = (CrossSlider) findViewById(R.id.samplerVolumeSlider);
		gainSamplerSlider
				.setOnCrossSliderChangeListener(new CrossSlider.OnCrossSliderChangeListener() {

					@Override
					public void onSliderProgressWillChange(CrossSlider slider,
							int progress) {
						// Progress is divided by the slider's range, so with min 0 and max 100 a
						// progress of 50 sends 0.5 to the deck's gain parameter.
						MixerParameter mixerParam = (playerIdx == 0) ? MixerParameter.SAMPLER_GAIN_A
								: MixerParameter.SAMPLER_GAIN_B;
						double value = (double) progress
								/ (double) (slider.getMaxProgress() - slider
										.getMinProgress());
						CrossDJApplication.cross.setMixerParameter(mixerParam,
								value);
					}

				});

		// The purchase overlay covers the sampler while the "sampler" pack is not owned.
		// onSuccessTransaction hides it later.
		View layoutNotPurchased = findViewById(R.id.samplerNotPurchasedLayout);
		if (layoutNotPurchased != null) {
			if (InAppBillingManager.isPackPurchased("sampler")) {
				layoutNotPurchased.setVisibility(View.GONE);
			} else {
				layoutNotPurchased.setVisibility(View.VISIBLE);
			}

			View btnBuySampler = findViewById(R.id.buySamplerInAppBtn);
			// buyInapp needs an Activity, so the buy button is wired only when the view's context
			// is one.
			if (btnBuySampler != null && getContext() instanceof Activity) {
				btnBuySampler.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						CrossDJApplication.iabManager.buyInapp(
								"sampler",
								(Activity) SamplerView.this.getContext());
					}
				});
			}
		}
	}

	protected boolean hasMicrophone() {
		return getContext().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_MICROPHONE);
	}

	public boolean isBankLoaded() {
		return bankLoaded;
	}

	/**
	 * getCount includes the header row, so this can run when there are no banks. In that case
	 * reading the first bank row throws and the fallback name stays "". The saved preference wins
	 * over the first bank, and bankLoaded is set even if loadBank returns early.
	 */
	public void loadFirstBank() {
		if (mBankList != null && mBankList.getCount() > 0) {
			SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(getContext());
			// Get default bank name if exists, empty Bank otherwise
			String defaultbankName = "";
			try {
				defaultbankName = (String) mBankList
						.getItemAtPosition(mBankList.getHeaderViewsCount());
			} catch (IndexOutOfBoundsException e) {
				// nothing to do...
			}

			// getString returns the fallback when the key is missing. The null check covers a key
			// stored with a null value.
			String bankName = sharedPref.getString("samplerBank" + playerIdx,
					defaultbankName);
			if (bankName == null)
				bankName = defaultbankName;
			loadBank(bankName);
			bankLoaded = true;
		}
	}

	// Called when a bank is clicked on the list
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position counts the header row. Resolving it through parent.getItemAtPosition returns
		// the matching bank name.
		loadBank((String) parent.getItemAtPosition(position));
	}

	/**
	 * Hides the bank list, shows the bank name, then fills pad i from sample list entry i. Filled
	 * pads get their name and, only when the sampler pack is bought, their sample and loop flag in
	 * the engine. Every other pad is cleared and unloaded. An early return on a null name, missing
	 * combo box, missing pad grid or null sample list leaves currentBankLoaded and the saved
	 * preference unchanged.
	 */
	protected void loadBank(String bankName) {
		if (mBankList == null || bankName == null) {
			return;
		}
		mBankList.setVisibility(View.GONE);
		CrossButton samplerComboBox = (CrossButton) findViewById(R.id.samplerComboBox);
		if (samplerComboBox == null) {
			return;
		}
		samplerComboBox.setTextToDisplay(bankName);
		samplerComboBox.setSelected(false);

		SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross)
				.getSamplesManager();
		List<Pair<String, Boolean>> sampleList = samplesManager
				.getSampleList(bankName);
		if (sampleList == null || mPadLayout == null)
			return;

		int childCount = mPadLayout.getChildCount(), sampleListSize = sampleList
				.size();
		// May be null or shorter than the pad count. With 16 pads and 4 stored color sets, pads
		// 0–3 use the bank colors and pads 4–15 fall back to defaultColors.
		int[][] colors = samplesManager.retrieveBankColors(bankName);
		for (int i = 0; i < childCount; i++) {
			PadButton pad = (PadButton) mPadLayout.getChildAt(i);
			pad.resetPadState();
			Drawable background = pad.getBackground();
			if (background instanceof SamplerPadDrawable) {
				SamplerPadDrawable padBackground = (SamplerPadDrawable) background;
				if (colors != null && i < colors.length) {
					padBackground.setColors(colors[i]);
				} else {
					padBackground.setColors(defaultColors);
				}
			}

			// A pad counts as filled only when its entry exists and has a non-null name. Null
			// entries and pads past the end of the list take the empty branch.
			if (i < sampleListSize && sampleList.get(i) != null
					&& sampleList.get(i).first != null) {
				String sampleName = sampleList.get(i).first;
				// The pad shows the name up to its last dot, so "kick.wav" shows "kick"; a name
				// without a dot shows whole.
				pad.setText(sampleName.lastIndexOf(".") < 0 ? sampleName : sampleName.substring(0,
						sampleName.lastIndexOf(".")));
				pad.setEmpty(false);
				if (background instanceof SamplerPadDrawable) {
					SamplerPadDrawable padBackground = (SamplerPadDrawable) background;
					// A filled pad never shows the record highlight, and it shows the edit overlay
					// only while edit mode is on. This matches what setRecordMode and setEditMode
					// apply.
					padBackground.setRecordMode(false);
					padBackground.setEditMode(isInEditMode);
				}

				// Without the purchase, pads still show names and colors but no sample is loaded
				// into the engine, so touches have nothing to play.
				if (InAppBillingManager.isPackPurchased("sampler")) {
					samplesManager.loadSample(bankName, sampleName, playerIdx,
							i);
					// second in each pair is the bank's stored loop flag for that pad.
					samplesManager.setLoopSample(playerIdx, i,
							sampleList.get(i).second);
				}
			} else {
				pad.setText("");
				pad.setEmpty(true);
				if (background instanceof SamplerPadDrawable) {
					SamplerPadDrawable padBackground = (SamplerPadDrawable) background;
					padBackground.setEditMode(false);
					padBackground.setRecordMode(isInRecordMode);
				}
				// Every empty pad is unloaded, so an engine slot filled by the previously loaded
				// bank does not stay loaded.
				samplesManager.unloadSample(playerIdx, i);
			}
		}

		currentBankLoaded = bankName;
		// Persisting the name here is what lets loadFirstBank restore this bank on a later attach.
		saveBank(currentBankLoaded);
	}

	/**
	 * commit writes synchronously on the calling thread. The key is per deck, so each deck
	 * remembers its own bank.
	 */
	private void saveBank(String bankName) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("samplerBank" + playerIdx, bankName);
		editor.commit();
	}

	/**
	 * Sets the default palette. For deck 1 it uses the blue palette and mirrors the two volume
	 * icons to the right edge: addRule with 0 removes ALIGN_PARENT_LEFT, and swapping the margins
	 * keeps the same gap from the edge. If either icon is missing, the method returns before the
	 * tablet slider background is set. Native callbacks registered at attach keep the index they
	 * were registered with.
	 */
	public void setPlayerIdx(int playerIdx) {
		this.playerIdx = playerIdx;
		defaultColors = getResources().getIntArray(R.array.orangeColors);
		if (playerIdx == 1) {
			defaultColors = getResources().getIntArray(R.array.blueColors);
			View pictoFullSound = findViewById(R.id.pictoFullSound);
			View pictoNoSound = findViewById(R.id.pictoNoSound);
			if (pictoFullSound == null || pictoNoSound == null){
				return;
			}
			RelativeLayout.LayoutParams lp = (LayoutParams) pictoFullSound
					.getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.rightMargin = lp.leftMargin;
			lp.leftMargin = 0;
			lp = (LayoutParams) pictoNoSound.getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.rightMargin = lp.leftMargin;
			lp.leftMargin = 0;

			gainSamplerSlider = (CrossSlider) findViewById(R.id.samplerVolumeSlider);
			if (CrossDJActivity.isLayoutTablet && gainSamplerSlider != null) {
				gainSamplerSlider.setBackgroundResource(R.drawable.border_zone_right);
			}

		}
	}

	/**
	 * Pad input is handled entirely in onPadTouch, so clicks need no action.
	 */
	@Override
	public void onPadClick(View v, int padIdx) {
	}

	/**
	 * Asks SamplesManager to prepare or release recording, then highlights only the empty pads,
	 * because only empty pads can be recorded into. Without a pad grid the flag is not stored and
	 * nothing is started or released.
	 */
	public void setRecordMode(boolean shouldBeInRecordMode) {
		if (mPadLayout == null) {
			return;
		}
		isInRecordMode = shouldBeInRecordMode;

		SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross)
				.getSamplesManager();
		if (isInRecordMode) {
			samplesManager.initializeRecordProcess();
		} else {
			samplesManager.releaseRecordProcess();
		}

		final int padsCount = mPadLayout.getChildCount();
		for (int padIdx = 0; padIdx < padsCount; padIdx++) {
			final PadButton pad = (PadButton) mPadLayout.getChildAt(padIdx);
			if (pad.getBackground() instanceof SamplerPadDrawable
					&& pad.isEmpty()) {
				SamplerPadDrawable padDrawable = (SamplerPadDrawable) pad
						.getBackground();
				padDrawable.setRecordMode(isInRecordMode);
			}
		}
	}

	/**
	 * The flag is stored even when there is no pad grid, so a later loadBank still applies it.
	 * Only filled pads show the edit overlay.
	 */
	public void setEditMode(boolean shouldbeInEditMode) {
		isInEditMode = shouldbeInEditMode;
		if (mPadLayout == null)
			return;

		final int padsCount = mPadLayout.getChildCount();
		for (int padIdx = 0; padIdx < padsCount; padIdx++) {
			final PadButton pad = (PadButton) mPadLayout.getChildAt(padIdx);
			if (pad.getBackground() instanceof SamplerPadDrawable) {
				SamplerPadDrawable padDrawable = (SamplerPadDrawable) pad
						.getBackground();
				padDrawable.setEditMode(!pad.isEmpty() && isInEditMode);
			}
		}
	}

	/**
	 * On DOWN, record mode presses the pad and starts recording if it is empty, edit mode passes
	 * the touch to managePadEditing, and normal mode sends STOP or PLAY to the engine. DOWN always
	 * returns true so this pad keeps receiving the gesture. UP returns true only in record mode,
	 * and every other action returns false.
	 */
	@Override
	public boolean onPadTouch(View v, int padIdx, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (!(v instanceof PadButton)) {
				return true;
			}
			PadButton padBtn = (PadButton) v;
			if (isInRecordMode) {
				padBtn.setPressed(true);
				if (padBtn.isEmpty()) {
					SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross)
							.getSamplesManager();
					if (!samplesManager.startRecord(currentBankLoaded, padIdx,
							getContext()))
						Toast.makeText(getContext(),
								"Error : Cannot start record",
								Toast.LENGTH_SHORT).show();
				}
			} else if (isInEditMode) {
				managePadEditing(v, padIdx, event);
			} else {
				padBtn.setPressed(true);
				if (!padBtn.isEmpty()) {
					// Only a pad that is both playing and looping is stopped. A playing one-shot
					// pad gets PLAY again, and so does a looping pad that is idle.
					if (padBtn.isPlaying() && padBtn.isLooping()) {
						CrossDJApplication.cross.setPlayerState(
								CrossDJApplication.cross.getSampleIndex(
										playerIdx, padIdx),
								PlayerState.STOP);
					} else {
						CrossDJApplication.cross.setPlayerState(
								CrossDJApplication.cross.getSampleIndex(
										playerIdx, padIdx), PlayerState.PLAY);
					}
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
			v.setPressed(false);
			if (isInRecordMode) {
				if (((PadButton) v).isEmpty()) {
					SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross)
							.getSamplesManager();
					// A null result is a failure and an empty string means nothing was captured.
					// Any other result shows no message.
					String res = samplesManager.stopRecord(currentBankLoaded,
							padIdx);

					if (res == null) {
						Toast.makeText(getContext(),
								"There was a problem during record process",
								Toast.LENGTH_SHORT).show();
					} else if (res.isEmpty()) {
						Toast.makeText(
								getContext(),
								"No data recorded! Keep your finger on the pad while recording.",
								Toast.LENGTH_SHORT).show();
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Drop target for drags started from the top-left corner in managePadEditing. Only empty pads
	 * highlight and accept a drop, and the drop reads the source bank and pad from the Intent in
	 * the clip. Returning true for every action keeps this pad receiving later drag events.
	 */
	@Override
	public boolean onPadDragEvent(View v, int padIdx, DragEvent event) {
		switch (event.getAction()) {
		case DragEvent.ACTION_DRAG_ENTERED:
			if (v instanceof PadButton) {
				if (((PadButton) v).isEmpty()) {
					Drawable background = v.getBackground();
					if (background instanceof SamplerPadDrawable) {
						((SamplerPadDrawable) background)
								.setDragEventMode(true);
					}
				}
			}
			break;
		case DragEvent.ACTION_DRAG_EXITED:
			if (v instanceof PadButton) {
				if (((PadButton) v).isEmpty()) {
					Drawable background = v.getBackground();
					if (background instanceof SamplerPadDrawable) {
						((SamplerPadDrawable) background)
								.setDragEventMode(false);
					}
				}
			}
			break;
		case DragEvent.ACTION_DROP:
			if (v instanceof PadButton) {
				if (((PadButton) v).isEmpty()) {
					ClipData data = event.getClipData();
					Intent dataFromPad = data.getItemAt(0).getIntent();
					if (dataFromPad != null) {
						String bankName = dataFromPad.getStringExtra("bankName");
						// Integer.MIN_VALUE as the default makes a missing padIdx fail the check
						// below.
						int padIdxDragged = dataFromPad.getIntExtra("padIdx",
								Integer.MIN_VALUE);
						if (bankName != null && padIdxDragged >= 0) {
							SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross)
									.getSamplesManager();
							// The first element of the result is the bank that now holds the copy.
							// If it is not the loaded bank, that bank is loaded onto the pads.
							String[] bankAndSamples = samplesManager
									.copySample(padIdxDragged, bankName,
											playerIdx, padIdx, currentBankLoaded);
							if (bankAndSamples != null
									&& bankAndSamples.length >= 2) {
								if (!currentBankLoaded
										.equals(bankAndSamples[0]))
									loadBank(bankAndSamples[0]);
							}
							if (v instanceof PadButton) {
								Drawable background = v.getBackground();
								if (background instanceof SamplerPadDrawable) {
									((SamplerPadDrawable) background)
											.setDragEventMode(false);
								}
							}
						}
					}
				}
				break;
			}
		}
		return true;
	}

	/**
	 * The engine reaches these listeners by class path, method name and JNI signature. "([FI)V"
	 * matches playStateListener and loopListener(float[], int), and "(D)V" matches the slider's
	 * progressListener(double). Renaming those methods or changing their parameters would stop the
	 * callbacks without any compile error.
	 */
	private void registerNativeListeners() {
		CBTarget cbRegisterPlayer;
		if (playerIdx == 0) {
			cbRegisterPlayer = CBTarget.SAMPLER_A;
		} else {
			cbRegisterPlayer = CBTarget.SAMPLER_B;
		}
		CrossDJApplication.cross.registerListener(cbRegisterPlayer, "play_state",
				"widgets/SamplerView", "playStateListener", "([FI)V", this);
		CrossDJApplication.cross.registerListener(cbRegisterPlayer, "loop_mode",
				"widgets/SamplerView", "loopListener", "([FI)V", this);
		CrossDJApplication.cross.registerListener(CBTarget.MIXER,
				cbRegisterPlayer == CBTarget.SAMPLER_A ? "samplerA_gain"
						: "samplerB_gain", "widgets/CrossSlider",
				"progressListener", "(D)V", gainSamplerSlider);
	}

	/**
	 * Each target is unregistered with the same object it was registered with: this view for the
	 * deck, and the slider for the mixer.
	 */
	private void unregisterNativeListeners() {
		CBTarget cbUnregisterPlayer;
		if (playerIdx == 0) {
			cbUnregisterPlayer = CBTarget.SAMPLER_A;
		} else {
			cbUnregisterPlayer = CBTarget.SAMPLER_B;
		}
		CrossDJApplication.cross.unRegisterListener(cbUnregisterPlayer, this);
		CrossDJApplication.cross.unRegisterListener(CBTarget.MIXER,
				gainSamplerSlider);
	}

	/**
	 * parameters[0] holds the pad index as a float and parameters[1] holds the state, with 1 or
	 * more meaning playing. For example, {3, 1.0} marks pad 3 playing and {3, 0.0} marks it
	 * stopped. Calls with fewer than two values and indexes with no PadButton are ignored.
	 */
	public void playStateListener(float[] parameters, int size) {
		if (size < 2) {
			return;
		}
		int padIdx = (int) parameters[0];
		View pad = mPadLayout.getChildAt(padIdx);
		if (pad == null || !(pad instanceof PadButton)) {
			return;
		}
		((PadButton) pad).setPlaying(parameters[1] >= 1.f);
	}

	/**
	 * Same layout as playStateListener, but the second value sets the pad's looping flag.
	 */
	public void loopListener(float[] parameters, int size) {
		if (size < 2) {
			return;
		}
		int padIdx = (int) parameters[0];
		View pad = mPadLayout.getChildAt(padIdx);
		if (pad == null || !(pad instanceof PadButton)) {
			return;
		}
		((PadButton) pad).setLooping(parameters[1] >= 1.f);
	}

	/**
	 * Recolors the drawable at once, then stores the colors through SamplesManager. If a different
	 * bank name comes back, that bank is loaded, which repaints every pad from it.
	 */
	private void changeColors(PadButton v, int padIdx, int[] colors) {
		Drawable background = v.getBackground();
		if (v.getBackground() instanceof SamplerPadDrawable) {
			((SamplerPadDrawable) background).setColors(colors);
			SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross)
					.getSamplesManager();
			String bankReturned = samplesManager.changePadColors(
					currentBankLoaded, padIdx, colors);
			if (bankReturned != null && !bankReturned.equals(currentBankLoaded)) {
				loadBank(bankReturned);
			}
		}
	}

	/**
	 * Splits a filled pad into thirds by its size. Top-left starts a drag, bottom-left toggles
	 * looping, top-right deletes the sample, bottom-right opens the color chooser, and anywhere in
	 * the middle band opens rename. Top-middle and bottom-middle do nothing. On a 90x90 pad the
	 * edges are 30 and 60: (10,80) toggles looping, (45,50) renames and (45,10) does nothing.
	 * Touches exactly on an edge count toward the corner. Empty pads ignore the touch.
	 */
	protected void managePadEditing(final View v, final int padIdx,
			MotionEvent event) {
		int eventX = (int) event.getX();
		int eventY = (int) event.getY();
		if (!(v instanceof PadButton))
			return;
		if (!((PadButton) v).isEmpty()) {
			final PadButton padButton = (PadButton) v;
			final Rect padRect = new Rect();
			padButton.getHitRect(padRect);
			int padCornerLeft = (padRect.right - padRect.left) / 3;
			int padCornerTop = (padRect.bottom - padRect.top) / 3;
			int padCorderRight = 2 * padCornerLeft;
			int padCornerBottom = 2 * padCornerTop;
			if (eventX <= padCornerLeft && eventY <= padCornerTop) {
				// The Intent carries the bank and pad index that onPadDragEvent reads on the
				// target pad.
				Intent intent = new Intent();
				intent.putExtra("bankName", currentBankLoaded);
				intent.putExtra("padIdx", padIdx);
				ClipData dragData = ClipData.newIntent("", intent);
				DragShadowBuilder shadowBuilder = new DragShadowBuilder(
						padButton);
				padButton.startDrag(dragData, shadowBuilder, padButton, 0);
			} else if (eventX <= padCornerLeft && eventY >= padCornerBottom) {
				// The new loop state is the opposite of what the pad currently shows, and it is
				// written to the bank and set on the engine in one call.
				boolean loop = !padButton.isLooping();
				SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross)
						.getSamplesManager();
				samplesManager.writeAndSetLoop(currentBankLoaded, playerIdx,
						padIdx, loop);
			} else if (eventX >= padCorderRight && eventY <= padCornerTop) {
				SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross)
						.getSamplesManager();
				// Returns the bank that holds the result. A name different from the loaded bank
				// causes that bank to be loaded.
				String bankSample = samplesManager.deleteSample(playerIdx,
						padIdx, currentBankLoaded);
				if (bankSample != null
						&& !bankSample.equals(currentBankLoaded)) {
					loadBank(bankSample);
				}
			} else if (eventX >= padCorderRight && eventY >= padCornerBottom) {
				final Dialog dialog = new Dialog(getContext());
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (inflater != null) {
					final ViewGroup dialogView = (ViewGroup) inflater.inflate(
							R.layout.dialog_pad_color_chooser, null);
					if (dialogView != null) {
						final OnClickListener l = new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Every child of the chooser root gets this listener. Children
								// whose id is not listed fall back to the blue palette.
								int[] colors;
								switch (v.getId()) {
								case R.id.colorChooserOrange:
									colors = getResources().getIntArray(
											R.array.orangeColors);
									break;
								case R.id.colorChooserBlue:
									colors = getResources().getIntArray(
											R.array.blueColors);
									break;
								case R.id.colorChooserYellow:
									colors = getResources().getIntArray(
											R.array.yellowColors);
									break;
								case R.id.colorChooserRed:
									colors = getResources().getIntArray(
											R.array.redColors);
									break;
								case R.id.colorChooserPink:
									colors = getResources().getIntArray(
											R.array.pinkColors);
									break;
								case R.id.colorChooserIndigo:
									colors = getResources().getIntArray(
											R.array.indigoColors);
									break;
								case R.id.colorChooserGreen:
									colors = getResources().getIntArray(
											R.array.greenColors);
									break;
								default:
									colors = getResources().getIntArray(
											R.array.blueColors);
									break;
								}
								changeColors(padButton, padIdx, colors);
							}
						};
						// Buttons are found by position, so only direct children of the dialog's
						// root view get the listener.
						final int colorBtnCount = dialogView.getChildCount();
						for (int i = 0; i < colorBtnCount; i++) {
							View colorBtn = dialogView.getChildAt(i);
							colorBtn.setOnClickListener(l);
						}
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(dialogView);
						dialog.setCanceledOnTouchOutside(true);
						dialog.show();
					}
				}
			} else if (eventY > padCornerTop && eventY < padCornerBottom) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getContext());

				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (inflater != null) {
					// Create custom builderView
					View dialogView = inflater.inflate(
							R.layout.dialog_with_edit_text, null);
					builder.setTitle("Rename Pad");
					builder.setView(dialogView);
					final View okButton = dialogView
							.findViewById(R.id.buttonOkCreatePlaylist);
					View cancelButton = dialogView
							.findViewById(R.id.buttonCancelCreatePlaylist);
					final EditText editText = (EditText) dialogView
							.findViewById(R.id.playlistNameField);
					// The field is prefilled with the pad's current label, which is the sample
					// name up to its last dot.
					editText.setText(padButton.getText());
					final AlertDialog dialog = builder.create();
					okButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							String name = editText.getText().toString();
							if (name != null && !name.isEmpty()) {

								SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross)
										.getSamplesManager();
								Pair<String, Boolean> renamedPad = samplesManager
										.renamePad(currentBankLoaded, name,
												padIdx);

								// first is the bank holding the renamed pad and second reports
								// success. A false result means another pad already has that name,
								// and the rename dialog stays open behind the alert.
								if (renamedPad.second) {
									dialog.dismiss();
									if (!renamedPad.first
											.equals(currentBankLoaded)) {
										loadBank(renamedPad.first);
									}
								} else {
									AlertDialog.Builder alert = new AlertDialog.Builder(
											getContext());
									alert.setMessage(
											"A pad has already this name.")
											.setNeutralButton(
													R.string.ok,
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
														}
													}).create().show();
								}
							} else
								dialog.dismiss();
						}
					});
					cancelButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			}
		}
	}

	/**
	 * Keeps the bank list in step with SamplesManager. If the loaded bank is removed, the first
	 * remaining bank is loaded, or "" when only the header row is left.
	 */
	@Override
	public void onSampleBankChanged(String bankName, int action) {
		switch (action) {
		case SamplesManager.BANK_ADDED: {
			if (bankAdapter != null) {
				bankAdapter.add(new Pair<String, Boolean>(bankName, false));
			}
			break;
		}
		case SamplesManager.BANK_REMOVED: {
			if (bankAdapter != null) {
				bankAdapter.remove(bankName);
			}
			if (currentBankLoaded != null
					&& currentBankLoaded.equals(bankName) && mBankList != null) {
				if (mBankList.getCount() <= mBankList.getHeaderViewsCount()) {
					loadBank("");
				} else {
					String defaultBankName = (String) mBankList
							.getItemAtPosition(mBankList
									.getHeaderViewsCount());
					loadBank(defaultBankName);
				}
			}
			break;
		}
		}
	}

	/**
	 * Updates the list row. If the loaded bank was renamed, the in-memory name, the combo text and
	 * the saved preference follow it without reloading the pads. If the combo box is missing, the
	 * preference is not updated.
	 */
	@Override
	public void onSampleBankRenamed(String oldBankName, String newBankName) {
		if (bankAdapter != null) {
			bankAdapter.renameBank(oldBankName, newBankName);
		}

		if (currentBankLoaded != null && currentBankLoaded.equals(oldBankName)) {
			currentBankLoaded = newBankName;
			CrossButton samplerComboBox = (CrossButton) findViewById(R.id.samplerComboBox);
			if (samplerComboBox == null) {
				return;
			}

			samplerComboBox.setTextToDisplay(currentBankLoaded);
			saveBank(currentBankLoaded);
		}
	}

	/**
	 * After the sampler pack is bought, reloading the current bank gets past the purchase check in
	 * loadBank, so the pads' samples are now loaded into the engine.
	 */
	@Override
	public void onSuccessTransaction(String sku) {
		if ("sampler".equals(sku)) {
			loadBank(currentBankLoaded);

			View notPurchasedLayout = findViewById(R.id.samplerNotPurchasedLayout);
			if (notPurchasedLayout != null) {
				notPurchasedLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Applies a pad change only when it belongs to the loaded bank. The name needs a dot after its
	 * first character: "snare.wav" shows "snare" and loads the sample with the given loop flag,
	 * while "snare" or ".wav" leaves the pad as it was.
	 */
	@Override
	public void onSampleBankPadChanged(String bankName, int padIdx,
			String newPadName, boolean isLooping) {
		if (currentBankLoaded != null && currentBankLoaded.equals(bankName)
				&& mPadLayout != null) {
			View view = mPadLayout.getChildAt(padIdx);
			if (view != null && view instanceof PadButton) {
				PadButton pad = (PadButton) view;
				int lenghtSubstring = newPadName.lastIndexOf(".");
				if (lenghtSubstring > 0) {
					pad.setText(newPadName.substring(0, lenghtSubstring));
					SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross)
							.getSamplesManager();
					if (samplesManager != null) {
						pad.setEmpty(false);
						samplesManager.loadSample(currentBankLoaded,
								newPadName, playerIdx, padIdx);
						samplesManager.setLoopSample(playerIdx, padIdx,
								isLooping);
						Drawable background = pad.getBackground();
						if (background instanceof SamplerPadDrawable) {
							((SamplerPadDrawable) background)
									.setRecordMode(false);
							((SamplerPadDrawable) background)
									.setEditMode(isInEditMode);
						}
					}
				}
			}
		}
	}

	/**
	 * Clears one pad of the loaded bank the same way loadBank clears an empty pad: it unloads the
	 * slot, blanks the label, removes the edit overlay and lets the record highlight follow record
	 * mode.
	 */
	@Override
	public void onSampleBankPadRemoved(String bankName, int padIdx) {
		if (currentBankLoaded != null && currentBankLoaded.equals(bankName)
				&& mPadLayout != null) {
			SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross)
					.getSamplesManager();
			if (samplesManager != null) {
				samplesManager.unloadSample(playerIdx, padIdx);
				View view = mPadLayout.getChildAt(padIdx);
				if (view != null && view instanceof PadButton) {
					PadButton pad = (PadButton) view;
					pad.setText("");
					pad.setEmpty(true);
					Drawable background = pad.getBackground();
					if (background instanceof SamplerPadDrawable) {
						((SamplerPadDrawable) background).setEditMode(false);
						((SamplerPadDrawable) background)
								.setRecordMode(isInRecordMode);
					}

				}
			}
		}
	}
}
