/*
 * Shows one deck's effects panel, made of an effect list, an XY pad and a hold toggle, and
 * connects it to the native audio engine through CrossDJApplication.cross. setPlayerIdx must run
 * first: it builds the effect list shared by all instances, creates the adapter, wires the touch
 * and click handlers and mirrors the layout for player 1. onAttachedToWindow then registers the
 * native callbacks and selects the current effect. The engine reports the chosen effect back
 * through selectedFxListener, which updates the label and the adapter on the UI thread. Saved
 * state keeps the hold flag and the selected list position.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.widgets.DynamicTutoView;
import com.evlevan.crossdj.widgets.FxControlBar;
import com.evlevan.crossdj.widgets.FxSurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FxView extends RelativeLayout implements DynamicTutoView.TutoForFxListener {
    /**
     * Deck index: 0 maps to the FX_A callback target, and any other value maps to FX_B.
     */
    int playerIdx = 0;
    /**
     * When true, lifting the finger leaves the effect running and the pad position in place.
     */
    boolean isHoldOn = false;
    private int selectedFxPosition;
    /**
     * True while a finger is on the pad, so the hold toggle does not stop an effect that is still
     * being touched.
     */
    boolean touched = false;
    private TextView toggleFxList;
    private ListView fxListView;
    private FxArrayAdapter mFxAdapter;

    /**
     * Static, so every FxView instance shares and re-sorts the same list. It is built once by
     * initFxList and reused while it is non-empty.
     */
    private static List<FxStruct> fxList = null;

    static final boolean IS_MORE_FX_IN_APP_PURCHASE = true;

    public FxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSaveEnabled(true);
    }

    public FxView(Context context) {
        this(context,null);
    }

    public FxView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    /**
     * Undoes the registrations made in onAttachedToWindow, so the engine and the billing manager
     * stop calling into a detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unRegisterNativeListeners();
        if (CrossDJApplication.iabManager!=null)
            CrossDJApplication.iabManager.unRegisterInAppBillingListener(mFxAdapter);
    }

    /**
     * Looks up the label again because a restore may have run before attach. It then tells the
     * engine which effect is at the adapter's current position, so the engine and the list agree.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        toggleFxList = (TextView) findViewById(R.id.toggleFxList);
        registerNativeListeners();
        // fxList must already be built by setPlayerIdx before the view is attached. The adapter
        // keeps the selected effect's position when a purchase sorts the list again.
        selectedFxPosition = mFxAdapter.currentPosition;
        CrossDJApplication.cross.selectFx(playerIdx, fxList.get(selectedFxPosition).mNativeFxIndex);
        if (CrossDJApplication.iabManager!=null)
            CrossDJApplication.iabManager.registerInAppBillingListener(mFxAdapter);
    }

    /**
     * Must compute the same target as registerNativeListeners, so playerIdx must not change
     * between attach and detach.
     */
    protected void unRegisterNativeListeners() {
        CrossInstanceAbstraction.CBTarget target = playerIdx == 0
                ? CrossInstanceAbstraction.CBTarget.FX_A
                : CrossInstanceAbstraction.CBTarget.FX_B;
        FxSurfaceView fxSurfaceView = (FxSurfaceView) findViewById(R.id.fxSurfaceView);
        CrossDJApplication.cross.unRegisterListener(target, fxSurfaceView);
        CrossDJApplication.cross.unRegisterListener(target, this);
    }

    /**
     * Each registration gives an engine key, the callback class path, the method name and its JNI
     * signature. For example, "([FI)V" means a float array and an int with a void return, and
     * "(I)V" means a single int.
     */
    protected void registerNativeListeners() {
        CrossInstanceAbstraction.CBTarget target = playerIdx == 0
                ? CrossInstanceAbstraction.CBTarget.FX_A
                : CrossInstanceAbstraction.CBTarget.FX_B;
        FxSurfaceView fxSurfaceView = (FxSurfaceView) findViewById(R.id.fxSurfaceView);
        CrossDJApplication.cross.registerListener(target, "xy", "widgets/FxSurfaceView", "positionListener", "([FI)V", fxSurfaceView);
        CrossDJApplication.cross.registerListener(target, "selected_fx", "FxView", "selectedFxListener", "(I)V", this);
        CrossDJApplication.cross.registerListener(target, "fx_enabled", "widgets/FxSurfaceView", "fxEnabledListener", "(I)V", fxSurfaceView);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        //begin boilerplate code that allows parent classes to save state
        Parcelable superState = super.onSaveInstanceState();

        FxSavedState ss = new FxSavedState(superState);
        //end

        ss.wasHoldOn = isHoldOn;
        // Takes the position from the adapter rather than selectedFxPosition, because the
        // adapter's value is the one corrected after a purchase re-sort.
        ss.selectedFx = mFxAdapter.currentPosition;

        return ss;
    }

    /**
     * Called by the engine for "selected_fx", possibly off the UI thread. It maps the native
     * effect index to its position in the sorted list and updates the label and the highlighted
     * row on the UI thread.
     */
    public void selectedFxListener(int selectedIdx) {
        for (int i = 0; i < fxList.size(); i++) {
            final FxStruct fxStruct = fxList.get(i);
            if (fxStruct.mNativeFxIndex == selectedIdx) {
                final String fxName = fxStruct.mFxName;
                // The runnable reads this field when it runs, not when it is posted.
                selectedFxPosition = i;
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toggleFxList.setText(fxName);
                        ((FxArrayAdapter) fxListView.getAdapter()).setCurrentPosition(selectedFxPosition);
                    }
                });
            }
        }

    }

    /**
     * Restores the hold flag and the selected position, then re-applies them to the hold button,
     * the label and the adapter when those views exist.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if(!(state instanceof FxSavedState)) {
            super.onRestoreInstanceState(state);
        }
        else {
            FxSavedState ss = (FxSavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());

            isHoldOn = ss.wasHoldOn;
            selectedFxPosition = ss.selectedFx;
            View toggleHoldOn = findViewById(R.id.toggleHoldOn);
            if (toggleHoldOn != null)
                toggleHoldOn.setSelected(isHoldOn);

            // This local ListView hides the static effect list of the same name; the row is
            // fetched through the ListView's adapter.
            ListView fxList = (ListView) findViewById(R.id.fxList);
            if (fxList != null) {
                FxStruct fxStruct = (FxStruct) fxList.getAdapter().getItem(selectedFxPosition);
                if (fxStruct != null) {
                    toggleFxList = (TextView) findViewById(R.id.toggleFxList);
                    if (toggleFxList != null)
                        toggleFxList.setText(fxStruct.mFxName);

                    ((FxArrayAdapter) fxList.getAdapter()).setCurrentPosition(selectedFxPosition);
                }
            }
        }
    }

    /**
     * Carries the hold flag and the selected list position across view recreation.
     */
    public static class FxSavedState extends BaseSavedState {
        boolean wasHoldOn;
        int selectedFx;

        public FxSavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Writes the hold flag as 1 or 0, then the position. The private Parcel constructor must
         * read them back in this same order.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.wasHoldOn ? 1 : 0);
            out.writeInt(this.selectedFx);
        }

        public static final Parcelable.Creator<FxSavedState>CREATOR = new Creator<FxSavedState>() {
            @Override
            public FxSavedState createFromParcel(Parcel source) {
                return new FxSavedState(source);
            }

            @Override
            public FxSavedState[] newArray(int size) {
                return new FxSavedState[size];
            }
        };

        private FxSavedState(Parcel in) {
            super(in);
            this.wasHoldOn = in.readInt()!=0;
            this.selectedFx = in.readInt();
        }

        }

    /**
     * Wires the whole panel for one deck and must be called before the view is attached. It
     * creates mFxAdapter, which onAttachedToWindow and onSaveInstanceState read.
     */
    public void setPlayerIdx(final int playerIdx) {
        this.playerIdx = playerIdx;

        final FxControlBar fxControlBar = (FxControlBar) findViewById(R.id.fxControlBar);
        fxControlBar.setPlayerIdx(playerIdx);
        final FxSurfaceView fxSurfaceView = (FxSurfaceView) findViewById(R.id.fxSurfaceView);
        fxSurfaceView.setPlayerIdx(playerIdx);
        fxSurfaceView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Always returns true, so the pad receives the whole gesture after the first down
                // event.
                switch (event.getAction()) {
                    // Falls through to ACTION_MOVE, so the first touch both starts the effect and
                    // sends its position.
                    case MotionEvent.ACTION_DOWN:
                        touched = true;
                        CrossDJApplication.cross.activateFx(playerIdx, true);
                    case MotionEvent.ACTION_MOVE:
                        // Converts the touch point to 0..1 with Y flipped, so the bottom edge is
                        // 0. On a 200x100 pad, a touch at (50, 25) gives propX 0.25 and propY
                        // 0.75.
                        double propX = event.getX() / v.getWidth();
                        double propY = 1.0 - (event.getY() / v.getHeight());
                        CrossDJApplication.cross.setFxParam(playerIdx, propX, propY);
                        break;
                    // On release or cancel, the effect stops and the pad resets only when hold is
                    // off. Otherwise the last parameters remain active.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        touched = false;
                        if (!isHoldOn) {
                            CrossDJApplication.cross.activateFx(playerIdx, false);
                            ((FxSurfaceView) v).resetCoordinates();
                        }
                        break;
                }
                return true;
            }
        });

        fxListView = (ListView) findViewById(R.id.fxList);

        // Only the first instance, or a call after the list was emptied, asks the engine for
        // effect names.
        if (fxList == null || fxList.isEmpty())
            initFxList();

        // Puts purchased effects first and orders each group by GUI index. See FxStruct.compareTo.
        Collections.sort(fxList);

        selectedFxPosition = 0;
        mFxAdapter = new FxArrayAdapter(getContext(), R.layout.fx_list, R.id.fxName, fxList, playerIdx) ;
        fxListView.setAdapter(mFxAdapter);

        final TextView toggleFxList = (TextView) findViewById(R.id.toggleFxList);
        toggleFxList.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label's selected state mirrors whether the list is open.
                // needToCallSpecificLayout relies on that to decide whether to click the label.
                if (fxListView.getVisibility() == VISIBLE) {
                    fxListView.setVisibility(GONE);
                    v.setSelected(false);
                } else {
                    fxListView.setVisibility(VISIBLE);
                    v.setSelected(true);
                }
            }
        });

        fxListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FxStruct fx = (FxStruct) parent.getItemAtPosition(position);
                // A locked effect starts the pack purchase when the context is an Activity. A
                // purchased effect is sent to the engine and closes the list. The label text
                // itself is updated later by selectedFxListener.
                if(!fx.isPurchased() ) {
                    if (getContext() instanceof Activity)
                        CrossDJApplication.iabManager.buyInapp(fx.mSkuFxPack, (Activity) getContext());
                }
                else {
                    CrossDJApplication.cross.selectFx(playerIdx, fx.mNativeFxIndex);
                    toggleFxList.setSelected(false);
                    parent.setVisibility(GONE);
                }
            }
        });

        final View toggleHoldOn = findViewById(R.id.toggleHoldOn);
        toggleHoldOn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isHoldOn = !isHoldOn;
                v.setSelected(isHoldOn);

                // Turning hold off stops the effect here only when no finger is on the pad. If a
                // finger is down, ACTION_UP stops it later.
                if (!isHoldOn && !touched) {

                    CrossDJApplication.cross.activateFx(playerIdx, false);
                    fxSurfaceView.resetCoordinates();
                }
            }
        });

        // Player 1 mirrors player 0's layout. addRule with 0 removes a rule, so each view swaps
        // its alignment from the parent's left to its right.
        if(playerIdx == 1) {
            float dp = getResources().getDisplayMetrics().density;
            if(CrossDJActivity.isLayoutTablet) {
                LayoutParams lp = (LayoutParams) fxControlBar.getLayoutParams();
                lp.addRule(ALIGN_PARENT_LEFT, 0);
                lp.addRule(ALIGN_PARENT_RIGHT);
                // Tablet margins are in dp scaled by screen density. At density 2.0, 96 dp becomes
                // 192 px.
                lp.leftMargin = (int) (96*dp);
                lp.rightMargin = (int) (48*dp);

                lp = (LayoutParams) toggleFxList.getLayoutParams();
                lp.addRule(ALIGN_PARENT_LEFT, 0);
                lp.addRule(ALIGN_PARENT_RIGHT);
                lp.addRule(RIGHT_OF, R.id.toggleHoldOn);

                lp = (LayoutParams) toggleHoldOn.getLayoutParams();
                lp.addRule(ALIGN_PARENT_RIGHT, 0);
                lp.addRule(ALIGN_PARENT_LEFT);

                lp = (LayoutParams) fxSurfaceView.getLayoutParams();
                lp.rightMargin = (int) (48*dp);
                lp.leftMargin = (int) (96*dp);
            }
            else {
                LayoutParams lp = (LayoutParams) fxControlBar.getLayoutParams();
                lp.addRule(ALIGN_PARENT_LEFT, 0);
                lp.addRule(ALIGN_PARENT_RIGHT);
                lp.leftMargin = (int) getResources().getDimension(R.dimen.switch_avoider);
                lp.rightMargin = (int) getResources().getDimension(R.dimen.zone_space);

                lp = (LayoutParams) toggleFxList.getLayoutParams();
                lp.addRule(ALIGN_PARENT_LEFT, 0);
                lp.addRule(ALIGN_PARENT_RIGHT);

                lp = (LayoutParams) toggleHoldOn.getLayoutParams();
                lp.addRule(RIGHT_OF, 0);
                lp.addRule(LEFT_OF, R.id.toggleFxList);

                View fxLayoutSurfaceView = findViewById(R.id.fxLayoutSurfaceView);
                lp = (LayoutParams) fxLayoutSurfaceView.getLayoutParams();
                lp.addRule(ALIGN_PARENT_LEFT, 0);
                lp.addRule(ALIGN_PARENT_RIGHT);

                lp = (LayoutParams) fxSurfaceView.getLayoutParams();
                lp.rightMargin = 0;
                lp.leftMargin = (int) getResources().getDimension(R.dimen.default_margin);
            }
        }

        // Only deck 0 reports its pad and buttons to the tutorial view, and only deck 0 receives
        // its layout requests.
        if(playerIdx == 0 ) {
            fxSurfaceView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int []point = new int[2];
                    v.getLocationInWindow(point);
                    // Reports the view's window rectangle. A view at window (10, 20) with left 0,
                    // right 100, top 0 and bottom 50 gives (10, 20, 110, 70).
                    CrossDJActivity.tutoView.setFxPadZone(point[0],point[1],point[0]+right-left,point[1]+bottom-top);
                }
            });
            toggleFxList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int []point = new int[2];
                    v.getLocationInWindow(point);
                    CrossDJActivity.tutoView.setSelectFxBtnZone(point[0],point[1],point[0]+right-left,point[1]+bottom-top);
                }
            });
            toggleHoldOn.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int []point = new int[2];
                    v.getLocationInWindow(point);
                    CrossDJActivity.tutoView.setFxHoldBtnZone(point[0],point[1],point[0]+right-left,point[1]+bottom-top);
                }
            });

            if (CrossDJActivity.tutoView != null)
                CrossDJActivity.tutoView.setTutoForFxListener(this);
        }
    }

    /**
     * Builds the shared list in engine order, so each entry's native index is its position in the
     * array from getFxList. The map gives each name its purchase pack (null means free) and its
     * display order. Every engine name must be one of the map's keys.
     */
    protected void initFxList() {
        final String[] fxs = CrossDJApplication.cross.getFxList();

        Map<String, FxInfos> fxMapPacks = new LinkedHashMap<>();

        fxList= new ArrayList<>(fxs.length);
        fxMapPacks.put("Low-Pass", new FxInfos(null,1));
        fxMapPacks.put("Bi-Filter", new FxInfos("fx_pack_delayfilter", 0));
        fxMapPacks.put("Hi-Pass", new FxInfos("fx_pack_delayfilter", 2));
        fxMapPacks.put("Delay", new FxInfos("fx_pack_delayfilter", 3));
        fxMapPacks.put("Echo", new FxInfos("fx_pack_delayfilter", 4));

        fxMapPacks.put("Brake", new FxInfos("fx_pack_beat", 5));
        fxMapPacks.put("Roll", new FxInfos("fx_pack_beat", 6));
        fxMapPacks.put("Chopper", new FxInfos("fx_pack_beat", 7));
        fxMapPacks.put("Cut", new FxInfos("fx_pack_beat", 8));

        fxMapPacks.put("Phaser", new FxInfos("fx_pack_morphing", 9));
        fxMapPacks.put("X-Phaser", new FxInfos("fx_pack_morphing", 10));
        fxMapPacks.put("Jet", new FxInfos("fx_pack_morphing", 11));
        fxMapPacks.put("Flanger", new FxInfos("fx_pack_morphing", 12));
        fxMapPacks.put("Crush", new FxInfos("fx_pack_morphing", 13));
        fxMapPacks.put("Bliss", new FxInfos("fx_pack_morphing", 14));

        for (int i = 0; i < fxs.length; i++) {

            FxInfos info = fxMapPacks.get(fxs[i]);
            fxList.add(new FxStruct(fxs[i], info.sku, i, info.guiFxIndex));
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Called by the tutorial to force a layout. Each toggle is clicked only when its selected
     * state differs from the request, so the normal click handlers open or close the list and
     * switch hold.
     */
    @Override
    public void needToCallSpecificLayout(boolean shouldSelectFx, boolean shouldShowHold) {

        View toggleFxList = findViewById(R.id.toggleFxList);
        View toggleHoldFx = findViewById(R.id.toggleHoldOn);
        FxSurfaceView fxPad = (FxSurfaceView) findViewById(R.id.fxSurfaceView);

        if(toggleFxList.isSelected() != shouldSelectFx ) {
            toggleFxList.performClick();
        }
        if(toggleHoldFx.isSelected() != shouldShowHold ) {
            toggleHoldFx.performClick();
        }
        fxPad.setFakePosition(shouldShowHold);
    }

    /**
     * Displays the shared effect list for one deck. It tracks the highlighted row and re-sorts the
     * list when a pack purchase succeeds.
     */
    static class FxArrayAdapter extends ArrayAdapter<FxStruct> implements InAppBillingManager.InAppBillingListener{
        int currentPosition = 0;
        FxStruct currentFx;
        int playerIdx;
        final ColorDrawable bgColor;

        FxArrayAdapter(Context context, int resouceID, int textviewID, List<FxStruct> objects, int playerIdx) {
            super(context, resouceID, textviewID, objects);
            this.playerIdx = playerIdx;
            bgColor = new ColorDrawable(CrossUtils.getPlayerColor(playerIdx));
        }

        /**
         * Also remembers the effect object, so its row can be found again after a re-sort moves
         * it.
         */
        public void setCurrentPosition(int currentPosition) {
            this.currentPosition = currentPosition;
            currentFx = getItem(currentPosition);
            notifyDataSetChanged();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        /**
         * Every row reports itself enabled, even when the row view is disabled, so taps on locked
         * effects still reach onItemClick and start a purchase.
         */
        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);

            // Caches the row's child views in the tag the first time a recycled view is seen.
            if (v.getTag() == null) {
                ViewHolder holder = new ViewHolder();
                holder.textView = (TextView) v.findViewById(R.id.fxName);
                holder.logoView = (ImageView) v.findViewById(R.id.fxInAppLogo);
                v.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) v.getTag();
            FxStruct fx = getItem(position);
            v.setEnabled(fx.isPurchased());

            // A new background is built on each bind. The player colour shows while the row is
            // selected or pressed, and the state with no conditions comes last as the transparent
            // default.
            StateListDrawable bg = new StateListDrawable();
            ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
            bg.addState(new int[]{android.R.attr.state_selected}, bgColor);
            bg.addState(new int[]{android.R.attr.state_pressed}, bgColor);
            bg.addState(new int[]{}, cd);
            v.setBackground(bg);

            if (fx.isPurchased()) {
                holder.textView.setTextColor(Color.WHITE);
                holder.logoView.setVisibility(View.GONE);
            } else {
                holder.textView.setTextColor(0xff666666);
                holder.logoView.setVisibility(View.VISIBLE);
                if("fx_pack_delayfilter".equals(fx.mSkuFxPack))
                    holder.logoView.setImageResource(R.drawable.picto_essential_fx);
                else if("fx_pack_beat".equals(fx.mSkuFxPack))
                    holder.logoView.setImageResource(R.drawable.picto_beats_fx);
                else if("fx_pack_morphing".equals(fx.mSkuFxPack))
                    holder.logoView.setImageResource(R.drawable.picto_morph_fx);
                else
                    holder.logoView.setImageDrawable(null);
            }

            // The current row's text is the player colour at rest and white when selected or
            // pressed. This replaces the plain colour set above.
            if (position == currentPosition) {
                ColorStateList textColors = new ColorStateList(
                        new int[][]{{android.R.attr.state_selected}, {android.R.attr.state_pressed}, {}},
                        new int[]{Color.WHITE, Color.WHITE, CrossUtils.getPlayerColor(playerIdx)}
                );
                holder.textView.setTextColor(textColors);
            }
            return v;
        }

        @Override
        public void onSuccessTransaction(String sku) {
            // After buying one of the three packs, the list is sorted again so the newly bought
            // effects move up; the current effect keeps its mark.
            if("fx_pack_beat".equals(sku) || "fx_pack_delayfilter".equals(sku) || "fx_pack_morphing".equals(sku)){
                // ArrayAdapter works on the list it was given, so sorting the static list reorders
                // the rows. getPosition then finds the same object in its new place.
                Collections.sort(fxList);
                // currentFx stays null until setCurrentPosition has run, and the old position is
                // kept in that case.
                if (currentFx != null)
                    currentPosition = getPosition(currentFx);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Holds a row's child views so getView avoids repeated lookups.
     */
    private static class ViewHolder {
        TextView textView;
        ImageView logoView;
    }

    /**
     * Purchase pack and display order for one effect name, used only while building the list.
     */
    private static class FxInfos {

        String sku;
        int guiFxIndex;

        FxInfos(String sku, int guiFxIndex) {
            this.sku = sku;
            this.guiFxIndex = guiFxIndex;
        }
    }

    /**
     * One effect: its name, its pack (null when free), its index in the engine and its position in
     * the display order.
     */
    private static class FxStruct implements Comparable<FxStruct> {
        String mFxName;
        String mSkuFxPack;
        int mNativeFxIndex;
        int mGuiFxIndex;

        public FxStruct(String fxName, String skuFxPack, int nativeFxIndex, int guiFxIndex) {
            mFxName = fxName;
            mSkuFxPack = skuFxPack;
            mNativeFxIndex = nativeFxIndex;
            mGuiFxIndex = guiFxIndex;
        }

        /**
         * Free effects, those with a null pack, always count as purchased. Other effects depend on
         * the billing manager.
         */
        public boolean isPurchased() {
            return mSkuFxPack == null || InAppBillingManager.isPackPurchased(mSkuFxPack);
        }

        @Override
        public String toString() {
            return mFxName;
        }

        @Override
        public int compareTo(FxStruct other) {
            if(this.isPurchased()) {
                if(!other.isPurchased()) { //I'm paid, other not
                    return -1; //I'm lower
                }
            } else if(other.isPurchased()){ //I'm not paid, other is paid
                return 1; //I'm higher
            }

            return this.mGuiFxIndex - other.mGuiFxIndex;
        }
    }

}
