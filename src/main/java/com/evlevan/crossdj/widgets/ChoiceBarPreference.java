/*
 * Shows an integer preference as a row of CrossButtons inside the bound row's choiceWidgetLayout,
 * one button per entry, and saves the integer of the tapped entry. The constructor pairs the
 * display texts with an integer array resource taken from styled attributes. onGetDefaultValue and
 * onSetInitialValue then settle currentValue from the XML default or the persisted int. Each bind,
 * and each setEnabled call after the first bind, rebuilds the buttons through bindButtons. There
 * the keys fb_like and midi_control get a single action button, and audio_mix_mode may show a
 * purchase or Force button instead of the choices.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.InAppBillingManager;

public class ChoiceBarPreference extends Preference {

    /**
     * Labels and their integer values, matched by index; the constructor rejects arrays of
     * different length.
     */
    private final CharSequence[] displayableChoices;
    private final int[] choiceValues;
    /**
     * Selected integer. It is set by onGetDefaultValue, onSetInitialValue and button clicks, and
     * compared with each button's tag to mark the selected one.
     */
    private int currentValue;
    /**
     * Row view from the latest bind. It is null until the first bind, which keeps setEnabled from
     * building buttons before there is a layout.
     */
    private View mView = null;

    private LinearLayout choicePreferenceLayout;

    public ChoiceBarPreference(Context context) {
        this(context, null);
    }

    public ChoiceBarPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.preferenceStyle);
    }

    public ChoiceBarPreference(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);

        // Index 0 of the styleable holds the display texts and index 1 the integer array resource;
        // -1 marks a missing reference.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChoiceBarPreference, defStyle, 0);
        displayableChoices = a.getTextArray(0);
        int ressourceId = a.getResourceId(1, -1);
        if (ressourceId == -1)
            throw new IllegalArgumentException("You forget to specify integer values to your entries !");

        choiceValues = context.getResources().getIntArray(ressourceId);

        if (displayableChoices.length != choiceValues.length)
            throw new IllegalArgumentException("Displayable entries and integer values have not the same size.");
        a.recycle();

        // currentValue holds Integer.MIN_VALUE here only if onGetDefaultValue stored it while
        // super(...) ran, meaning the XML default gave no integer; the first choice value then
        // becomes the default.
        if (currentValue == Integer.MIN_VALUE) {
            currentValue = choiceValues[0];
            setDefaultValue(currentValue);
        }
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Restoring reads the persisted int, falling back to the value already held; otherwise the
        // default returned by onGetDefaultValue is used and must be an Integer.
        currentValue = restorePersistedValue ?
                getPersistedInt(currentValue) : (Integer) defaultValue;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        currentValue = a.getInteger(index, Integer.MIN_VALUE);
        return currentValue;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The view is kept so setEnabled can rebuild the buttons later.
        mView = view;
        bindButtons();
    }

    @Override
    protected void onClick() {
        super.onClick();
    }

    /**
     * This runs on every bind and on every setEnabled call once a view exists. The layout is
     * cleared first, as a list may rebind a row or hand over another preference's row.
     */
    private void bindButtons() {
        choicePreferenceLayout = (LinearLayout) mView.findViewById(R.id.choiceWidgetLayout);
        choicePreferenceLayout.removeAllViews();

        //convert the CrossButton dimensions from dp to pixels
        float scale = getContext().getResources().getDisplayMetrics().density;
        // Buttons are 75 x 30 dp; with a density of 2.0 that gives 150 x 60 pixels.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (75 * scale), (int) (30 * scale));
        lp.gravity = Gravity.CENTER_VERTICAL;

        // getKey() must be non-null here, because equals is called on it.
        if (getKey().equals("fb_like")) {
            if (choicePreferenceLayout.findViewWithTag("FBLikeBtn") == null) {
                CrossButton fbButton = new CrossButton(getContext(), null, R.style.preferenceButton);

                fbButton.setPlayerIdx(10);
                fbButton.setTag("FBLikeBtn");
                fbButton.setTextToDisplay("Play");

                choicePreferenceLayout.addView(fbButton, lp);

                fbButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens a market search with a fixed query.
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://search?q=pub:Example+Studio")));
                    }
                });
            }
        } else if (getKey().equals("midi_control")) {
            if (choicePreferenceLayout.findViewWithTag("MidiCtrlBtn") == null) {
                CrossButton mcButton = new CrossButton(getContext(), null, R.style.preferenceButton);

                mcButton.setPlayerIdx(10);
                mcButton.setTag("MidiCtrlBtn");
                mcButton.setTextToDisplay("Connect U-Mix");

                choicePreferenceLayout.addView(mcButton, lp);

                mcButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only an Activity host can take the result: it is finished with RESULT_OK
                        // and a connectToMidiController extra for the activity that started it to
                        // read.
                        if (getContext() instanceof Activity) {
                            Intent data = new Intent();
                            data.putExtra("connectToMidiController", true);
                            ((Activity) getContext()).setResult(Activity.RESULT_OK, data);
                            ((Activity) getContext()).finish();
                        }
                    }
                });
            }

        } else {
            // Until the advanced_audio pack is bought, audio_mix_mode shows only the purchase
            // button and its summary is replaced; the return skips the choice buttons.
            if (getKey().equals("audio_mix_mode") && !InAppBillingManager.isPackPurchased("advanced_audio")) {
                if (choicePreferenceLayout.findViewWithTag("AudioInApp") == null) {
                    CrossButton inappButton = new CrossButton(getContext(), null, R.style.preferenceButton);

                    inappButton.setBackgroundResource(R.drawable.btn_android_green);
                    inappButton.setTag("AudioInApp");
                    inappButton.setTextToDisplay("Buy in-app");
                    choicePreferenceLayout.addView(inappButton, lp);

                    inappButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The purchase needs both the application-wide billing manager and an
                            // Activity host; otherwise the tap does nothing.
                            if (CrossDJApplication.iabManager != null &&
                                    getContext() instanceof Activity)
                                CrossDJApplication.iabManager.buyInapp("advanced_audio", (Activity) getContext());
                        }
                    });
                }

                setSummary(R.string.advanced_audio_in_app_summary);
                return;

            } else if (getKey().equals("audio_mix_mode") && !isEnabled()) {

                // A disabled audio_mix_mode shows only a Force button and no choices.
                if (choicePreferenceLayout.findViewWithTag("Force") == null) {

                    final CrossButton enableButton = new CrossButton(getContext(), null, R.style.preferenceButton);

                    enableButton.setPlayerIdx(10);
                    enableButton.setTag("Force");
                    enableButton.setTextToDisplay("Force");

                    choicePreferenceLayout.addView(enableButton, lp);

                    enableButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The button is removed, then setEnabled(true) runs the overridden
                            // setEnabled, which rebinds and shows the choice buttons.
                            choicePreferenceLayout.removeView(enableButton);
                            if (!isEnabled()) {
                                setEnabled(true);
                            }
                        }
                    });
                }
                return;
            }

            for (int i = 0; i < displayableChoices.length; i++) {
                CrossButton choiceButton = new CrossButton(getContext(), null, R.style.preferenceButton);

                choiceButton.setPlayerIdx(10);
                choiceButton.setTextToDisplay(displayableChoices[i].toString());

                // The value is stored as the button's tag as a boxed Integer, which the click
                // listener reads back.
                final int value = choiceValues[i];
                choiceButton.setTag(value);

                choicePreferenceLayout.addView(choiceButton, lp);

                choiceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int possibleValue = (Integer) v.getTag();
                        // Tapping the already selected button does nothing, and a change listener
                        // that returns false also leaves the value, the stored int and the
                        // selection untouched.
                        boolean shouldChange = possibleValue != currentValue;

                        if (shouldChange && callChangeListener(v.getTag())) {
                            currentValue = possibleValue;
                            persistInt(currentValue);

                            // Every child is deselected, then the tapped one is selected, so only
                            // that button shows as chosen.
                            for (int i = 0; i < choicePreferenceLayout.getChildCount(); i++) {
                                choicePreferenceLayout.getChildAt(i).setSelected(false);
                            }
                            v.setSelected(true);
                        }
                    }
                });

                // Marks the button that matches the stored value while the row is built; if no
                // value matches, no button is selected.
                if (value == currentValue) {
                    choiceButton.setSelected(true);
                }
            }
        }

    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        return super.onCreateView(parent);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Before the first bind there is no view to rebuild. After it, the buttons follow the
        // enabled state, for example audio_mix_mode switching between Force and the choices.
        if (mView != null) {
            bindButtons();
        }
    }
}
