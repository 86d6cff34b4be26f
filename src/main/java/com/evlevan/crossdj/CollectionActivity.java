/*
 * Hosts the track browser that a player deck opens to choose a track: a nine-page pager of library
 * views whose pages an inner adapter builds on demand, plus load methods that pack the chosen
 * track into a result intent, save the page index and finish. Remote commands registered in
 * onResume reach the current page through browseCollection, changeTab, loadInDeck and selectItem.
 * Without the unlimited-tracks purchase, static state records the distinct tracks loaded, saves
 * them to preferences on pause, copies them into a device playlist, and locks new tracks once the
 * free count is reached. Leaving the activity may first wait for an interstitial ad to close.
 */
package com.evlevan.crossdj;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lordelia.djvirtual.R;
import com.flamingo.support.Flamingo;
import com.flamingo.support.OnInterstitialAdClose;
import com.evlevan.crossdj.audio.AudioCodec;
import com.evlevan.crossdj.objects.FileDesc;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.widgets.PagerSlidingTabStrip;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class CollectionActivity extends FragmentActivity implements OnInterstitialAdClose {

    public static final String LOADER_INFO_KEY = "loader_info_key";
    /**
     * Name of the device playlist that AddLimitedTrackToPlaylistTask looks up, recreates and fills
     * with the tracks loaded under the free limit.
     */
    public static final String PLAYLIST_LIMITED_TRACKS = "Selected Tracks";
    /**
     * Preferences key of the string set of loaded track ids; onCreate reads it and onPause writes
     * it.
     */
    public static final String LIMITED_TRACKS_KEY = "limited_tracks";
    /**
     * Key of the bundle holding a page's saved state; onCreate reads it from the launch intent,
     * and each result intent carries a bundle under the same key.
     */
    public static final String FRAGMENT_STATE_KEY = "fragmentState";
    public static final String POSITION_KEY = "cursorPosition";
    public static final String TITLE_KEY = "titleName";
    public static final String IMAGE_CACHE_DIR = "thumbs";
    public static final String SUBTITLE_KEY = "subtitleName";

    /**
     * Page count of the pager; getItem and getPageTitle handle positions 0 to 8, so this value and
     * those switches must change together.
     */
    public static final int PAGE_NUMBER = 9;

    /**
     * Request code that onActivityResult only logs, after the billing manager has declined the
     * result.
     */
    public static final int REMOTEMEDIA_AUTH_CODE = 1;

    /**
     * Static, so the purchase dialog shows at most once per process rather than on every
     * recreation of this activity.
     */
    private static boolean firstTimeLaunch = true;
    private static final String pageIndexSettings = "page_index";

    /**
     * Static id of the track last loaded into deck A; manageTrackLoaded sets it when playerIdx is
     * 0 and loadTrackWithNoDb clears it.
     */
    public static String trackLoadedPlayerAStr = null;
    /**
     * Deck B counterpart of the field above, set for any playerIdx other than 0.
     */
    public static String trackLoadedPlayerBStr = null;
    public static String trackAutomixPlayingStr = null;

    /**
     * Static, insertion-ordered set of distinct track ids loaded so far; its size against
     * CollectionUtils.numberOfFreeTracksAvailable decides tracksLocked, and a duplicate add leaves
     * it unchanged.
     */
    public static final Set<String> trackPlayed = new LinkedHashSet<String>();
    /**
     * True when a track not yet in trackPlayed may not be loaded; onResume recomputes it and
     * manageTrackIdControl can set it after a load.
     */
    public static boolean tracksLocked = false;
    private SharedPreferences sharedPrefs;

    private static final boolean useFfmpeg = false;

    /**
     * Deck the result is for: 0 is A, 1 is B, and -1 when the launch intent has no PlayerIdx
     * extra; loadInDeck can change it later.
     */
    private int playerIdx;
    private CollectionViewPagerAdapter pagerAdapter;
    private CrossViewPager collectionPager;

    /**
     * Receives onTrackLoaded from manageTrackHistory; null means nobody is told.
     */
    private HistoryListener mHistoryListener = null;

    // shows an interstitial ad before going back, as long as ads are left to show
    public void loadAd() {
        // With no ads left the back step runs at once; otherwise it waits for
        // onInterstitialAdClose, and onAdLoaded lowers CrossDJActivity.adShowCount, so each loaded
        // ad uses up one show.
        if (CrossDJActivity.adShowCount <= 0)
            performBackOperation();
        else {
            Flamingo.loadFacebookInterstitialAd(this, "YOUR_FACEBOOK_PLACEMENT_ID", this);
        }
    }

    //fullscreen ad has been close, we know it must be called because of back navigation
    @Override
    public void onInterstitialAdClose() {
        performBackOperation();
    }

    @Override
    public void onAdLoaded() {
        CrossDJActivity.adShowCount--;
    }

    /**
     * Callback fired only when a track id enters trackPlayed for the first time.
     */
    public interface HistoryListener {
        public void onTrackLoaded();
    }

    /**
     * Set the history listener
     *
     * @param historyListener listener notified when a new track is loaded
     */
    public void setHistoryListener(HistoryListener historyListener) {
        mHistoryListener = historyListener;
    }

    /**
     * Reloads the playlist-contents page when its playlist Uri equals specificUri; nothing happens
     * unless the pager's current page is index 2, and a page of another class is left alone.
     */
    public void checkPlaylistUpdate(Uri specificUri) {
        if (collectionPager.getCurrentItem() == 2) {
            //get the right fragment
            Fragment f = pagerAdapter.getItem(1); //fine if the playlist is not displayed

            if (f instanceof PlaylistSongsFragment) {
                Uri playlistUri = ((PlaylistSongsFragment) f).getSpecificUri();

                if (playlistUri != null && playlistUri.equals(specificUri)) {
                    ((PlaylistSongsFragment) f).restartLoader();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing manager gets the first look; only results it did not handle fall through to
        // the remote-media check and then to the default handling.
        if (!CrossDJApplication.iabManager.handleActivityResult(requestCode, resultCode, data)) {
            // result has not been handled by the in-app billing manager
            if (requestCode == REMOTEMEDIA_AUTH_CODE) {
                //uniquement du debug
                Log.d("remote-media", "REMOTEMEDIA_AUTH_CODE");
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            Log.d("cross", "onActivityResult handled by IABUtil.");
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Restores the loaded-track set, may show the purchase dialog, builds the pager on the saved
     * page and sets the deck icon and tab colour; the page listener then keeps the action bar
     * title in step with the page shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collection_layout);

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        //track is not purchased
        //get data
        if (!InAppBillingManager.isPackPurchased("unlimited_tracks")) {
            // Reloads the ids saved by onPause so the free-track count survives a restart; ids
            // already in the static set from earlier in this process are skipped by the set
            // itself.
            Set<String> limitedTracksSet = sharedPrefs.getStringSet(LIMITED_TRACKS_KEY, new LinkedHashSet<String>());

            if (!limitedTracksSet.isEmpty()) {
                for (String idStr : limitedTracksSet) {
                    trackPlayed.add(idStr);
                }
            }
        }

        checkForInAppPopup();

        collectionPager = (CrossViewPager) findViewById(R.id.listFrame);
        pagerAdapter = new CollectionViewPagerAdapter(getSupportFragmentManager());
        collectionPager.setAdapter(pagerAdapter);

        // get saved index
        int pageIndex = sharedPrefs.getInt(pageIndexSettings, 0);

        // Reopens the page saveState stored when the activity last finished, or page 0 when
        // nothing was stored.
        collectionPager.setCurrentItem(pageIndex);

        Bundle stateFragment = getIntent().getBundleExtra(FRAGMENT_STATE_KEY);

        // A state passed back by the caller is tied to the reopened page only, and getItem applies
        // it the first time it builds that page.
        if (stateFragment != null) {
            pagerAdapter.setRestoringInfos(stateFragment, pageIndex);
        }

        // Four density-independent pixels turned into real pixels for this screen, e.g. 8 px at a
        // density of 2.0.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        collectionPager.setPageMargin(pageMargin);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.pager_header);
        tabs.setViewPager(collectionPager);

        // Without the PlayerIdx extra this is -1, and the switch below then leaves the action bar
        // icon unchanged.
        playerIdx = getIntent().getIntExtra("PlayerIdx", -1);

        switch (playerIdx) {
            case 0:
                getActionBar().setIcon(R.drawable.icon_player_a);
                break;
            case 1:
                getActionBar().setIcon(R.drawable.icon_player_b);
                break;
        }

        // The tab indicator takes the colour of the deck this browser was opened for.
        tabs.setIndicatorColor(CrossUtils.getPlayerColor(playerIdx));
        tabs.setOnPageChangeListener(new CrossViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // getItem returns the cached fragment for this page, building it first if the page
                // was never requested.
                Fragment currentFragment = pagerAdapter.getItem(position);
                // The title comes from the tag on the fragment's root view. It is skipped when the
                // fragment's view is not created yet.
                if (currentFragment.getView() != null) {
                    Object tag = currentFragment.getView().getTag();
                    if (tag != null) {
                        setTitle(tag.toString());
                    } else {
                        setTitle("Collection");
                    }

                    String subtitle = null;

                    if (currentFragment instanceof SongsFragment) {
                        subtitle = ((SongsFragment) currentFragment).getSubtitle();
                    }

                    // A null subtitle clears the one left by the previous page.
                    getActionBar().setSubtitle(subtitle);
                }
            }
        });
    }

    /**
     * Shows the purchase dialog once per process when the unlimited-tracks pack is not bought and
     * the show_popup preference is still on; when the pack is bought or the popup is turned off,
     * firstTimeLaunch is just cleared.
     */
    private void checkForInAppPopup() {
        //if "show_popup" is set to false user does not want to see a popup on each app launch
        boolean showPopup = sharedPrefs.getBoolean("show_popup", true);

        //if package is not purchased & the user wants to see the popup.
        if (!InAppBillingManager.isPackPurchased("unlimited_tracks") && showPopup) {
            if (firstTimeLaunch) {
                AlertDialog.Builder bld = new AlertDialog.Builder(this);

                bld.setCustomTitle(null);
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                if (layoutInflater != null) {
                    // The dialog uses a custom layout whose own buy and cancel buttons dismiss it,
                    // instead of standard dialog buttons.
                    View v = layoutInflater.inflate(R.layout.dialog_buy_inapp, null);
                    ((TextView) v.findViewById(R.id.marketingInAppTextView)).setText(R.string.inapp_limited_tracks_comment);
                    ((TextView) v.findViewById(R.id.titleInAppTextView)).setText(R.string.inapp_limited_tracks_title);
                    final Button buyButton = (Button) v.findViewById(R.id.buttonBuyInapp);
                    Button cancelButton = (Button) v.findViewById(R.id.buttonCancelInapp);

                    bld.setView(v);

                    final AlertDialog dialog = bld.create();

                    buyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Starts the purchase flow with this activity; returning results pass
                            // through onActivityResult, where the billing manager gets the first
                            // look.
                            CrossDJApplication.iabManager.buyInapp("unlimited_tracks", CollectionActivity.this);

                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                    // Cleared only after the dialog is shown, so a launch where no inflater was
                    // available can still show it later.
                    firstTimeLaunch = false;
                }
            }
        } else {
            firstTimeLaunch = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the four registrations in onResume, so remote commands stop reaching this
        // activity while it is paused.
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.COLLECTION_COMMAND, this);

        // track is not purchased
        // store data in preferences
        if (!InAppBillingManager.isPackPurchased("unlimited_tracks") && trackPlayed.size() <= CollectionUtils.numberOfFreeTracksAvailable) {
            // The set is written only while the count is at or under the free limit, so the stored
            // list never grows past it; a separate copy of the static set is stored.
            Set<String> limitedTracksSet = new LinkedHashSet<String>(trackPlayed.size());

            for (String id : trackPlayed) {
                limitedTracksSet.add(id);
            }

            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putStringSet(LIMITED_TRACKS_KEY, limitedTracksSet);
            // commit writes synchronously, so the ids are saved before the activity can be killed
            // in the background.
            editor.commit();
        }
    }

    /**
     * Invoked through the browse registration with one int; the work is posted to the UI thread,
     * or run at once if already there, because the pager and fragments may only be touched there.
     * What the value means is left to the page's performNavigation.
     */
    public void browseCollection(final int value) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Fragment currentFragment = pagerAdapter.getItem(collectionPager.getCurrentItem());
                if (currentFragment instanceof CrossFragmentInterface) {
                    ((CrossFragmentInterface) currentFragment).performNavigation(value);
                }
            }
        });
    }

    /**
     * Only the sign of value matters: positive moves one page right, negative one page left, and
     * zero does nothing.
     */
    public void changeTab(final int value) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (value > 0)
                    collectionPager.pageRight();
                else if (value < 0)
                    collectionPager.pageLeft();
            }
        });
    }

    public void loadInDeck(final int value) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Stored before delegating so that the load methods, which put playerIdx in the
                // result and choose the deck slot in manageTrackLoaded, target the deck named by
                // the command.
                playerIdx = value;
                Fragment currentFragment = pagerAdapter.getItem(collectionPager.getCurrentItem());
                if (currentFragment instanceof CrossFragmentInterface) {
                    ((CrossFragmentInterface) currentFragment).performLoadInDeck(value);
                }
            }
        });
    }

    /**
     * Registered under the enter_back command; the current page decides what the value selects.
     */
    public void selectItem(final int value) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Fragment currentFragment = pagerAdapter.getItem(collectionPager.getCurrentItem());
                if (currentFragment instanceof CrossFragmentInterface) {
                    ((CrossFragmentInterface) currentFragment).performSelection(value);
                }
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each command string is bound to a method of this class by name and by the "(I)V"
        // signature, one int argument and no return value, so those four methods must keep their
        // names and parameter list to stay reachable.
        CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.COLLECTION_COMMAND, "browse", "CollectionActivity", "browseCollection", "(I)V", this);
        CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.COLLECTION_COMMAND, "load_in_deck", "CollectionActivity", "loadInDeck", "(I)V", this);
        CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.COLLECTION_COMMAND, "enter_back", "CollectionActivity", "selectItem", "(I)V", this);
        CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.COLLECTION_COMMAND, "change_tab", "CollectionActivity", "changeTab", "(I)V", this);

        //get the limitations
        if (!InAppBillingManager.isPackPurchased("unlimited_tracks")) {
            // Locked once the loaded count reaches the free limit; e.g. if the limit were 10, ten
            // stored ids lock loading, while each of those ten can still be reloaded through
            // manageTrackIdControl.
            if (trackPlayed.size() >= CollectionUtils.numberOfFreeTracksAvailable) {
                tracksLocked = true;
            } else {
                tracksLocked = false;
            }
        } else {
            //everything is unlocked
            tracksLocked = false;
        }

        // If the native library did not initialize, the app's launch intent is started again with
        // its task cleared and this activity finishes.
        if (!CrossDJApplication.nativeInitialized) {
            //the lib has failed to initialize. need to restart the app
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
        }

        CrossDJActivity.displayNotification(this);
    }


    /**
     * Returns a track chosen on a database-backed page. A duration of zero or less keeps the
     * activity open with an error dialog, and a track refused by manageTrackIdControl stops here;
     * otherwise AutomixController learns the deck, the fields go into a RESULT_OK intent, the page
     * index is saved and the activity finishes.
     */
    public void loadTrack(String file, long trackId, long duration, String title, String artist, String album, Bundle dataToSave, long refId, String tableUri) {
        if (duration <= 0) {
            new AlertDialog.Builder(this).setMessage("Invalid track (the duration is 0)").setPositiveButton("Ok", null).show();
        } else {
            if (manageTrackIdControl(String.valueOf(trackId))) {
                AutomixController.getInstance().updatePlayerIndex(playerIdx);
                Intent data = new Intent();
                data.putExtra("trackPath", file);
                data.putExtra("trackUniqueId", String.valueOf(trackId));
                data.putExtra("tableUri", tableUri);
                // Duration and id travel as strings, as in the other load methods.
                data.putExtra("duration", String.valueOf(duration));
                data.putExtra("title", title);
                data.putExtra("artist", artist);
                data.putExtra("playerIdx", playerIdx);
                data.putExtra("album", album);
                data.putExtra("reference_id", refId);
                data.putExtra(FRAGMENT_STATE_KEY, dataToSave);
                setResult(RESULT_OK, data);
                saveState();
                finish();
            }
        }
    }

    //Loads a track from the collection
    public void loadTrackFileWithTrackId(String file, long trackId, long refId, FileDesc fileSelected, Bundle dataToSave) {
        if (fileSelected.getDuration() <= 0) {
            new AlertDialog.Builder(this).setMessage("Invalid track (the duration is 0)").setPositiveButton("Ok", null).show();
        } else {
            if (manageTrackIdControl(String.valueOf(trackId))) {
                AutomixController.getInstance().updatePlayerIndex(playerIdx);
                //info to send
                String duration = "" + fileSelected.getDuration();
                String trackTitle = fileSelected.getAudioTitle();
                String artist = fileSelected.getArtistStr();
                String album = "" + fileSelected.getCoverId();

                Intent data = new Intent();
                data.putExtra("trackPath", file);
                data.putExtra("trackUniqueId", String.valueOf(trackId));
                data.putExtra("tableUri", CrossMediaStore.Collection.CONTENT_URI.toString());
                data.putExtra("duration", duration);
                data.putExtra("title", trackTitle);
                data.putExtra("artist", artist);
                data.putExtra("playerIdx", playerIdx);
                data.putExtra("reference_id", refId);
                data.putExtra("album", album);
                data.putExtra(FRAGMENT_STATE_KEY, dataToSave);
                setResult(RESULT_OK, data);
                saveState();
                finish();
            }
        }
    }

    //Loads a track from remote media library
    public void loadTrackFromRemoteMedia(String downloadID, String trackUniqueId, String duration, String trackTitle, String trackArtist, String coverPath, RemoteMediaServices.RemoteServices remoteService, Bundle dataToSave) {
        // Both ids must be non-null or nothing happens, and streams are refused while automix
        // runs. No free-track check applies on this path: only the deck's loaded id is recorded,
        // not the history.
        if (downloadID != null && trackUniqueId != null) {
            if (((CrossDJApplication) getApplication()).automixEngine.isAutomixStarted()) {
                CrossDJActivity.showMessage("Automix", "For the moment, automix is not supported with streaming.\n" + "Please deactivate Automix to load tracks from Soundcloud.", this);
            } else {
                String url = CrossDJApplication.remoteMediaServices.getUrl(remoteService, downloadID);
                String httpHeaders = CrossDJApplication.remoteMediaServices.getUrlHttpHeaders(remoteService);
                // Separator characters become dashes to form the cloud-table key, e.g.
                // "svc:12/ab@x" becomes "svc-12-ab-x".
                String analysisFormatedId = trackUniqueId.replace("@", "-").replace(":", "-").replace("\\", "-").replace("/", "-");

                Intent data = new Intent();
                data.putExtra("trackPath", url);
                data.putExtra("httpHeaders", httpHeaders);

                manageTrackLoaded(analysisFormatedId);

                long referenceId = -1;
                String titleFromDB = null;

                // Looks for an existing cloud-table row with this key so its _id can be sent as
                // reference_id.
                Cursor c = getContentResolver().query(CrossMediaStore.CollectionCloud.CONTENT_URI, new String[]{"_id", "title"}, "track_code_id=?", new String[]{analysisFormatedId}, null);

                if (c != null) {
                    if (c.moveToFirst()) {
                        referenceId = c.getLong(0);
                        titleFromDB = c.getString(1);
                    }
                    c.close();
                }

                // A missing row is inserted; an existing row is rewritten only when its stored
                // title differs from the given one, so an unchanged track costs no write.
                if (referenceId < 0) {
                    referenceId = insertRemoteMediaInDB(analysisFormatedId, trackTitle, trackArtist, String.valueOf(duration), coverPath, downloadID);
                } else if (titleFromDB == null || !titleFromDB.equals(trackTitle)) {
                    updateRemoteMediaInDB(referenceId, analysisFormatedId, trackTitle, trackArtist, String.valueOf(duration), coverPath, downloadID);
                }

                data.putExtra("trackUniqueId", analysisFormatedId);
                data.putExtra("reference_id", referenceId);
                data.putExtra("tableUri", CrossMediaStore.CollectionCloud.CONTENT_URI.toString());
                data.putExtra("duration", duration);
                data.putExtra("title", trackTitle);
                data.putExtra("playerIdx", playerIdx);
                data.putExtra("album", coverPath);
                data.putExtra("artist", trackArtist);
                data.putExtra(FRAGMENT_STATE_KEY, dataToSave);

                setResult(RESULT_OK, data);
                saveState();
                finish();
            }
        }
    }

    /**
     * Rewrites the descriptive columns of every row whose track_code_id matches; the key column
     * itself stays as it is.
     */
    private void updateRemoteMediaInDB(long referenceId, String currentTrackUniqueId, String title, String artist, String duration, String coverInfo, String downloadPath) {
        ContentValues cloudContents = new ContentValues();

        cloudContents.put("title", title);
        cloudContents.put("artist", artist);
        cloudContents.put("duration", duration);
        cloudContents.put("cover_art", coverInfo);
        cloudContents.put("_data", downloadPath);

        getContentResolver().update(CrossMediaStore.CollectionCloud.CONTENT_URI, cloudContents, "track_code_id=?", new String[]{currentTrackUniqueId});
    }

    /**
     * Returns the new row's id parsed from the last segment of the Uri the provider returns, e.g.
     * a Uri ending in /42 gives 42, or -1 when no Uri comes back or the segment is not all digits.
     */
    private long insertRemoteMediaInDB(String currentTrackUniqueId, String title, String artist, String duration, String coverInfo, String downloadPath) {
        long referenceId = -1;

        ContentValues cloudContents = new ContentValues();

        cloudContents.put("title", title);
        cloudContents.put("artist", artist);
        cloudContents.put("duration", duration);
        cloudContents.put("cover_art", coverInfo);
        cloudContents.put("track_code_id", currentTrackUniqueId);
        cloudContents.put("_data", downloadPath);

        //get the id of the inserted track in order to put it in the intent send back to the activity
        Uri insertedUri = getContentResolver().insert(CrossMediaStore.CollectionCloud.CONTENT_URI, cloudContents);

        if (insertedUri != null) {
            String referenceStr = insertedUri.getLastPathSegment();

            if (referenceStr != null && referenceStr.matches("\\d*")) {
                referenceId = Long.parseLong(insertedUri.getLastPathSegment());
            }
        }

        return referenceId;
    }

    public int getPlayerIdx() {
        return playerIdx;
    }

    /**
     * Decides whether a track may load. It is refused, with a dialog, only when the pack is not
     * bought, loading is locked and the id is not in trackPlayed; otherwise the id is recorded for
     * the deck and history. The lock test reads tracksLocked from before this call, so the track
     * that reaches the limit still loads and only later new tracks are refused.
     */
    protected boolean manageTrackIdControl(String trackIdStr) {
        boolean result = true;
        // if track is not purchased & tracks are lock
        // & the track has not been played yet
        if (!InAppBillingManager.isPackPurchased("unlimited_tracks") && tracksLocked && !trackPlayed.contains(trackIdStr)) {
            new AlertDialog.Builder(this).setMessage("You cannot load a new track.").setPositiveButton("Ok", null).show();
            result = false;
        } else {
            manageTrackLoaded(trackIdStr);
            manageTrackHistory(trackIdStr);

            if (!InAppBillingManager.isPackPurchased("unlimited_tracks") && trackPlayed.size() >= CollectionUtils.numberOfFreeTracksAvailable) {
                tracksLocked = true;
            }
        }

        return result;
    }

    /**
     * Records the id for deck A when playerIdx is 0 and for deck B for any other value, including
     * -1.
     */
    protected void manageTrackLoaded(String trackIdStr) {
        if (playerIdx == 0)
            trackLoadedPlayerAStr = trackIdStr;
        else
            trackLoadedPlayerBStr = trackIdStr;
    }

    /**
     * Set.add returns false for an id already present, so the listener and the playlist task run
     * only on a track's first load.
     */
    protected void manageTrackHistory(String trackIdStr) {
        // only tracks not played yet are added to the history
        if (trackPlayed.add(trackIdStr)) {
            if (mHistoryListener != null) {
                mHistoryListener.onTrackLoaded();
            }

            //track is not purchased
            if (!InAppBillingManager.isPackPurchased("unlimited_tracks")) {
                AddLimitedTrackToPlaylistTask task = new AddLimitedTrackToPlaylistTask();
                task.execute(trackIdStr);
            }
        }
    }

    /**
     * Appends one loaded track id to the device playlist named PLAYLIST_LIMITED_TRACKS, off the UI
     * thread; the ContentResolver is taken in onPreExecute on the UI thread and used in
     * doInBackground.
     */
    public class AddLimitedTrackToPlaylistTask extends AsyncTask<String, Void, Void> {

        ContentResolver contentResolver = null;
        ProgressDialog progress = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            contentResolver = getContentResolver();
        }

        @Override
        protected Void doInBackground(String... params) {
            long playlistId;
            Uri playlistLimitedTracksUri;

            if (params.length > 0 && contentResolver != null) {
                Cursor tempCursor = contentResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Playlists.NAME + " = ?", new String[]{CollectionActivity.PLAYLIST_LIMITED_TRACKS}, null);
                if (tempCursor != null) {

                    // A set of one or zero ids means this is the first recorded load, so any
                    // playlist of that name is deleted and a new one made, keeping the playlist in
                    // step with a fresh set.
                    if (trackPlayed.size() <= 1) {
                        if (tempCursor.moveToFirst()) {
                            contentResolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, MediaStore.Audio.Playlists.NAME + " = ?", new String[]{CollectionActivity.PLAYLIST_LIMITED_TRACKS});
                        }
                        playlistId = createLimitedTrackPlaylist();
                    } else {
                        // Otherwise the existing playlist is reused, or created again if it is
                        // missing.
                        if (!tempCursor.moveToFirst()) {
                            playlistId = createLimitedTrackPlaylist();
                        } else {
                            int playlistColumnIndex = tempCursor.getColumnIndex(MediaStore.Audio.Playlists._ID);

                            if (playlistColumnIndex < 0) {
                                return null;
                            }

                            playlistId = tempCursor.getLong(playlistColumnIndex);
                            if (playlistId <= 0) {
                                Log.e("CrossDJ Free", "Cannot have Limited Tracks Playlist ID");
                                return null;
                            }
                        }
                    }

                    tempCursor.close();

                    // createLimitedTrackPlaylist returns Integer.MIN_VALUE on failure, which this
                    // test turns into skipping the insert.
                    if (playlistId >= 0) {
                        playlistLimitedTracksUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

                        String trackIdStr = params[0];

                        // Finding out how many tracks there is
                        // in the current playlist, to set
                        // the play order accordingly.
                        Cursor numberTracksCursor = contentResolver.query(playlistLimitedTracksUri, new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null, null);
                        if (numberTracksCursor != null) {
                            // The member count becomes the new track's play order, so it is placed
                            // last; e.g. a playlist holding 3 members gives the new one play order
                            // 3.
                            int numTracks = numberTracksCursor.getCount();
                            numberTracksCursor.close();

                            // adding the selected songs into the playlist
                            ContentValues addTrackContent = new ContentValues();
                            addTrackContent.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, trackIdStr);
                            addTrackContent.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, numTracks);
                            contentResolver.insert(playlistLimitedTracksUri, addTrackContent);
                        }
                    }
                }
            }

            return null;
        }

        /**
         * Inserts an empty playlist with the limited-tracks name and returns its id from the last
         * segment of the returned Uri; Integer.MIN_VALUE when no Uri comes back or the segment is
         * not a number.
         */
        protected long createLimitedTrackPlaylist() {
            long playlistId = Integer.MIN_VALUE;
            ContentValues playlistValues = new ContentValues();
            playlistValues.put(MediaStore.Audio.Playlists.NAME, PLAYLIST_LIMITED_TRACKS);
            Uri playlistCreatedUri = contentResolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistValues);

            if (playlistCreatedUri != null) {
                try {
                    playlistId = Long.parseLong(playlistCreatedUri.getLastPathSegment());
                } catch (NumberFormatException nfe) {
                    return Integer.MIN_VALUE;
                }
            }

            return playlistId;
        }
    }

    /**
     * Loads a file straight from storage: the duration comes from AudioCodec.getTrackSize and the
     * id from CollectionUtils.computeFakeTrackId on the path. The deck's loaded id is cleared, and
     * the track does not pass through manageTrackIdControl, so it is neither counted nor checked
     * against the free limit.
     */
    public void loadTrackWithNoDb(File fileTrack, Bundle dataToSave) {
        long durationMs = AudioCodec.getTrackSize(fileTrack.getAbsolutePath());

        if (durationMs <= 0) {
            new AlertDialog.Builder(this).setMessage("Invalid track (the duration is 0)").setPositiveButton("Ok", null).show();
        } else {
            if (playerIdx == 0)
                trackLoadedPlayerAStr = null;
            else
                trackLoadedPlayerBStr = null;

            long trackId = CollectionUtils.computeFakeTrackId(fileTrack.getAbsolutePath());

            Intent data = new Intent();
            data.putExtra("trackPath", fileTrack.getAbsolutePath());
            data.putExtra("trackUniqueId", String.valueOf(trackId));
            data.putExtra("duration", "" + durationMs);
            data.putExtra("title", fileTrack.getName());
            data.putExtra("tableUri", CrossMediaStore.Collection.CONTENT_URI.toString());
            data.putExtra("playerIdx", playerIdx);
            data.putExtra(FRAGMENT_STATE_KEY, dataToSave);
            setResult(RESULT_OK, data);
            saveState();
            finish();
        }
    }

    //starts a new fragment in the current page of the pager
    public void startFragment(Fragment fragment) {
        startFragmentWithInfo(fragment, null);
    }

    /**
     * setFragment marks the old fragment for getItemPosition, and notifyDataSetChanged makes the
     * pager query it, drop it and show the new one in the same page.
     */
    public void startFragmentWithInfo(Fragment fragment, Bundle infos) {
        if (infos != null) {
            fragment.setArguments(infos);
        }
        //replace the fragment of the current page, then refresh the pager
        pagerAdapter.setFragment(fragment, collectionPager.getCurrentItem(), true);

        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        // Options menu items go to the current page's fragment first and fall back to
        // onOptionsItemSelected; context menu items go only to that fragment.
        int currentPagePosition = collectionPager.getCurrentItem();
        boolean result = false;

        switch (featureId) {
            case Window.FEATURE_OPTIONS_PANEL:
                result = pagerAdapter.getItem(currentPagePosition).onOptionsItemSelected(item);

                if (!result) {
                    result = onOptionsItemSelected(item);
                }

                break;
            case Window.FEATURE_CONTEXT_MENU:
                result = pagerAdapter.getItem(currentPagePosition).onContextItemSelected(item);
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Ignores calls from fragments on pages other than the current one, so a neighbouring page the
     * pager keeps alive cannot overwrite the title when it finishes loading.
     */
    public void setTitlesFromFragment(String title, String subtitle, Fragment fragment) {
        Fragment currentFragment = pagerAdapter.getItem(collectionPager.getCurrentItem());

        if (currentFragment == fragment) {
            setTitle(title);
            getActionBar().setSubtitle(subtitle);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The action bar's home button takes the same ad-then-back path as the back key.
            case android.R.id.home:
                loadAd();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The current page gets the first chance; only a false return saves the page index, sends its
     * first visible row back as a RESULT_CANCELED result and finishes. A page that is not a
     * CrossFragmentInterface finishes at once with no result set here.
     */
    public void performBackOperation() {
        Fragment currentFragment = pagerAdapter.getItem(collectionPager.getCurrentItem());
        if (currentFragment instanceof CrossFragmentInterface) {
            CrossFragmentInterface fi = ((CrossFragmentInterface) currentFragment);

            if (!fi.performBackOperation()) {
                saveState();
                keepLastCursorPosition(fi);
                finish();
            }
        } else {
            saveState();
            finish();
        }
    }

    /**
     * Stores only the current page index, which onCreate uses to reopen the same page.
     */
    private void saveState() {
        SharedPreferences.Editor editor = sharedPrefs.edit();

        //save Page index
        editor.putInt(pageIndexSettings, collectionPager.getCurrentItem());
        editor.commit();
    }

    /**
     * Puts the first visible row index under POSITION_KEY in a bundle stored under
     * FRAGMENT_STATE_KEY, the same key onCreate reads from its launch intent.
     */
    private void keepLastCursorPosition(CrossFragmentInterface fragment) {
        Bundle dataToSave = new Bundle();
        dataToSave.putInt(POSITION_KEY, fragment.getFirstVisibleIndex());

        Intent returnIntent = new Intent();
        returnIntent.putExtra(FRAGMENT_STATE_KEY, dataToSave);
        setResult(RESULT_CANCELED, returnIntent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The default back handling is not called; leaving always goes through loadAd and then
     * performBackOperation.
     */
    @Override
    public void onBackPressed() {
        loadAd();
    }

    /**
     * Keeps its own list of the nine page fragments, filled on demand by getItem and swapped by
     * setFragment, and saves or restores them through the FragmentManager.
     */
    private class CollectionViewPagerAdapter extends FragmentPagerAdapter {

        private ArrayList<Fragment> fragmentPages;

        /**
         * Saved state waiting for one page, with restoredPosition naming that page;
         * Integer.MIN_VALUE in restoredPosition means nothing is pending.
         */
        private Bundle fragmentState = new Bundle();
        /**
         * The fragment just replaced by setFragment, reported once as POSITION_NONE by
         * getItemPosition.
         */
        private Fragment fragmentToBeInvalidated = null;

        int restoredPosition = Integer.MIN_VALUE;

        public CollectionViewPagerAdapter(FragmentManager fm) {
            super(fm);

            // Filled with nulls so set(position) works for every page and getItem can spot pages
            // not built yet.
            fragmentPages = new ArrayList<Fragment>(PAGE_NUMBER);

            for (int i = 0; i < PAGE_NUMBER; ++i) {
                fragmentPages.add(null);
            }
        }

        @Override
        public int getCount() {
            return PAGE_NUMBER;
        }

        @Override
        public Fragment getItem(int position) {
            // A page is built only the first time; afterwards the cached fragment is returned.
            Fragment mFragment = fragmentPages.get(position);

            if (mFragment == null) {
                switch (position) {
                    case 3:
                        // When this is the page being restored, the saved keys pick how deep the
                        // view was: an album's tracks, an artist's albums, or the artist list.
                        // restoredPosition is then reset, so the state is used only once.
                        if (restoredPosition == position) {
                            if (fragmentState.containsKey("tracks_from_albums")) {
                                mFragment = new SongsFragment();
                            } else if (fragmentState.containsKey("albums_from_artist")) {
                                mFragment = new AlbumsFragment();
                            } else {
                                mFragment = new ArtistsFragment();
                            }

                            mFragment.setArguments(fragmentState);
                            restoredPosition = Integer.MIN_VALUE;
                        } else {
                            mFragment = new ArtistsFragment();
                        }

                        break;
                    case 4:
                        // Restores either one album's tracks or the album list.
                        if (restoredPosition == position) {
                            if (fragmentState.containsKey("tracks_from_albums")) {
                                mFragment = new SongsFragment();
                            } else {
                                mFragment = new AlbumsFragment();
                            }

                            mFragment.setArguments(fragmentState);
                            restoredPosition = Integer.MIN_VALUE;
                        } else {
                            mFragment = new AlbumsFragment();
                        }

                        break;
                    case 1:
                        // Restores either one playlist's tracks or the playlist list.
                        if (restoredPosition == position) {
                            if (fragmentState.containsKey("tracks_within_playlist")) {
                                mFragment = new PlaylistSongsFragment();
                            } else {
                                mFragment = new PlaylistsFragment();
                            }

                            mFragment.setArguments(fragmentState);
                            restoredPosition = Integer.MIN_VALUE;
                        } else {
                            mFragment = new PlaylistsFragment();
                        }
                        break;
                    case 5:
                        // Restores either one genre's tracks or the genre list.
                        if (restoredPosition == position) {
                            if (fragmentState.containsKey("tracks_by_genre")) {
                                mFragment = new SongsFragment();
                            } else {
                                mFragment = new GenresFragment();
                            }

                            mFragment.setArguments(fragmentState);
                            restoredPosition = Integer.MIN_VALUE;
                        } else {
                            mFragment = new GenresFragment();
                        }
                        break;
                    // Pages 0, 2, 6, 7 and 8 always build the same class; any pending state is
                    // only handed over as arguments.
                    case 0:
                        mFragment = new SoundcloudFragment();

                        if (restoredPosition == position) {
                            mFragment.setArguments(fragmentState);
                            restoredPosition = Integer.MIN_VALUE;
                        }
                        break;
                    case 2:
                        mFragment = new SongsFragment();

                        if (restoredPosition == position) {
                            mFragment.setArguments(fragmentState);
                            restoredPosition = Integer.MIN_VALUE;
                        }
                        break;
                    case 6:
                        mFragment = new FileExplorerFragment();

                        if (restoredPosition == position) {
                            mFragment.setArguments(fragmentState);
                            restoredPosition = Integer.MIN_VALUE;
                        }

                        break;
                    case 7:
                        mFragment = new HistoryFragment();

                        if (restoredPosition == position) {
                            mFragment.setArguments(fragmentState);
                            restoredPosition = Integer.MIN_VALUE;
                        }
                        break;
                    case 8:
                        mFragment = new MyMixesFragment();

                        if (restoredPosition == position) {
                            mFragment.setArguments(fragmentState);
                            restoredPosition = Integer.MIN_VALUE;
                        }
                        break;
                    default:
                        break;
                }

                fragmentPages.set(position, mFragment);
            }

            return mFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab labels in page order run Cloud, Playlists, Songs, Artists, Albums, Genres,
            // Folders, History, My Mixes, and must line up with the classes getItem builds for
            // each position.
            CharSequence sequence;

            switch (position) {
                case 7:
                    sequence = "History";
                    break;
                case 0:
                    sequence = "Cloud";
                    break;
                case 1:
                    sequence = "Playlists";
                    break;
                case 2:
                    sequence = "Songs";
                    break;
                case 3:
                    sequence = "Artists";
                    break;
                case 4:
                    sequence = "Albums";
                    break;
                case 5:
                    sequence = "Genres";
                    break;
                case 6:
                    sequence = "Folders";
                    break;
                case 8:
                    sequence = "My Mixes";
                    break;
                default:
                    sequence = super.getPageTitle(position);
            }

            return sequence;
        }

        @Override
        public int getItemPosition(Object object) {
            int result;

            // Clearing the field makes the answer one-shot: the replaced fragment is dropped, and
            // later queries get the base class answer, POSITION_UNCHANGED.
            if (object == fragmentToBeInvalidated) {
                fragmentToBeInvalidated = null;
                result = POSITION_NONE;
            } else {
                result = super.getItemPosition(object);
            }

            return result;
        }

        /**
         * Saves each built page fragment under "fragmentPage" plus its index through putFragment,
         * so restoreState can put each one back in its slot after recreation.
         */
        @Override
        public Parcelable saveState() {
            Bundle state = new Bundle();

            FragmentManager mFragmentManager = getSupportFragmentManager();
            for (int i = 0; i < fragmentPages.size(); ++i) {
                Fragment f = fragmentPages.get(i);

                if (f != null) {
                    String key = "fragmentPage" + i;
                    mFragmentManager.putFragment(state, key, f);
                }
            }

            return state;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            if (state != null) {
                Bundle restoringState = (Bundle) state;
                restoringState.setClassLoader(loader);

                FragmentManager mFragmentManager = getSupportFragmentManager();

                Iterable<String> keys = restoringState.keySet();

                for (String key : keys) {
                    if (key.startsWith("fragmentPage")) {
                        // The text after the twelve-character "fragmentPage" prefix is the page
                        // index, e.g. "fragmentPage4" gives 4.
                        int index = Integer.parseInt(key.substring(12));

                        Fragment f = mFragmentManager.getFragment(restoringState, key);
                        if (f != null) {
                            // Restored fragments start with their menus hidden; the pager shows
                            // the menu of the page it makes current.
                            f.setMenuVisibility(false);
                            fragmentPages.set(index, f);
                        }
                    }
                }
            }
        }

        /**
         * Hands a page's saved state to getItem, which uses it once when it first builds that
         * page.
         */
        public void setRestoringInfos(Bundle fragmentState, int position) {
            this.fragmentState = fragmentState;
            restoredPosition = position;
        }

        /**
         * Swaps the fragment of a page and, with doTransaction, adds the new one to the pager's
         * container and removes the old one in one transaction; the page must already hold a
         * fragment, since its tag is read. commitAllowingStateLoss lets the swap happen even after
         * state was saved, and executePendingTransactions applies it at once, before
         * notifyDataSetChanged runs.
         */
        public void setFragment(Fragment fragment, int position, boolean doTransaction) {
            fragmentToBeInvalidated = fragmentPages.get(position);
            fragmentPages.set(position, fragment);

            if (doTransaction) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // Taking over the old fragment's tag keeps the new one findable under the name the
                // pager gave this page.
                ft.add(R.id.listFrame, fragment, fragmentToBeInvalidated.getTag());
                ft.remove(fragmentToBeInvalidated);
                ft.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
            }
        }
    }
}
