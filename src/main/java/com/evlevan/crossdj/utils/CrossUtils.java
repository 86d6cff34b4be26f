package com.evlevan.crossdj.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.webkit.URLUtil;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.MyMixesFragment;

import java.io.File;

/**
 * Colours of the decks and pads, and small helpers shared by the screens.
 */
public class CrossUtils {

    // Deck A is orange, deck B blue; any other index (10) is the neutral colour.
    private static final int[] PLAYER_COLORS = {0xFFFF8A00, 0xFF00A2FF, 0xFFE5E5E5};
    private static final int[] PLAYER_DARK_COLORS = {0xFF7A3A00, 0xFF004A80, 0xFF4A4D54};
    // Same values as the int-arrays orangeColors and blueColors.
    private static final int[] PAD_BRIGHT_COLORS = {0xFFFFB347, 0xFF66CCFF, 0xFF8A8D94};
    private static final int[] PAD_DARK_COLORS = {0xFFB35A00, 0xFF005A99, 0xFF3A3C40};
    private static final int[] PAD_OFF_COLORS = {0xFF3A2A1A, 0xFF1A2A3A, 0xFF2D2F32};

    private static int colorIndex(int playerIdx) {
        return (playerIdx == 0 || playerIdx == 1) ? playerIdx : 2;
    }

    public static int getPlayerColor(int playerIdx) {
        return PLAYER_COLORS[colorIndex(playerIdx)];
    }

    /**
     * Centre colour of a selected deck's radial gradient.
     */
    public static int getEndButtonColorSelected(int playerIdx) {
        return PLAYER_COLORS[colorIndex(playerIdx)];
    }

    /**
     * Edge colour of a selected deck's radial gradient.
     */
    public static int getStartButtonColorSelected(int playerIdx) {
        return PLAYER_DARK_COLORS[colorIndex(playerIdx)];
    }

    public static int getPadBrightGradientColor(int playerIdx) {
        return PAD_BRIGHT_COLORS[colorIndex(playerIdx)];
    }

    public static int getPadDarkGradientColor(int playerIdx) {
        return PAD_DARK_COLORS[colorIndex(playerIdx)];
    }

    public static int getPadColorOff(int playerIdx) {
        return PAD_OFF_COLORS[colorIndex(playerIdx)];
    }

    public static Drawable getDefaultCover(Context context) {
        return context.getResources().getDrawable(R.drawable.artwork_default);
    }

    public static boolean isRemoteTrack(String path) {
        return URLUtil.isNetworkUrl(path);
    }

    /**
     * A name not yet used in dir: prefix (cut to length characters when length > 0) and suffix,
     * then with " 1", " 2"... before the suffix. Null when none is free.
     */
    public static String generateNonExistentFilename(File dir, String prefix, String suffix, int length) {
        if (length > 0 && prefix.length() > length) {
            prefix = prefix.substring(0, length);
        }
        if (suffix == null) {
            suffix = "";
        }
        String name = prefix + suffix;
        for (int i = 1; i < 1000; i++) {
            if (!new File(dir, name).exists()) {
                return name;
            }
            name = prefix + " " + i + suffix;
        }
        return null;
    }

    /**
     * Asks where the mix cover comes from: the gallery, the gallery with cropping, or the camera.
     * The result comes back to the fragment with MyMixesFragment's request codes. Returns the file
     * that a cropped or taken picture is written to.
     */
    public static Uri launchImagePickIntent(Activity activity, long mixId, final Fragment fragment) {
        File dir = activity.getExternalFilesDir("Covers");
        if (dir == null) {
            dir = activity.getFilesDir();
        }
        dir.mkdirs();
        final Uri coverUri = Uri.fromFile(new File(dir, "mix_" + mixId + ".jpg"));
        String[] choices = {"Choose a picture", "Choose and crop a picture", "Take a picture"};
        new AlertDialog.Builder(activity).setTitle("Mix cover")
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        int requestCode;
                        if (which == 0) {
                            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            requestCode = MyMixesFragment.RESULT_LOAD_IMAGE;
                        } else if (which == 1) {
                            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                            intent.putExtra("crop", "true").putExtra("aspectX", 1).putExtra("aspectY", 1);
                            intent.putExtra("output", coverUri);
                            requestCode = MyMixesFragment.RESULT_LOAD_CROP_IMAGE;
                        } else {
                            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, coverUri);
                            requestCode = MyMixesFragment.RESULT_LOAD_PICTURE;
                        }
                        fragment.startActivityForResult(intent, requestCode);
                    }
                }).show();
        return coverUri;
    }

    /**
     * Loads a track into the engine in the background: a deck's track (the caching mode is chosen
     * here) or a sampler pad's sample. Subclasses hook the deck loads.
     */
    public static class LoadAudioAsyncTask extends AsyncTask<Void, Void, Boolean> {

        protected String errorTitle = null;
        protected String errorMessage = null;
        private final Activity activity;
        private final String trackPath;
        private final String trackUniqueId;
        private final int engineIdx;
        private final double durationMs;
        private final boolean isDeck;

        public LoadAudioAsyncTask(Activity activity, String trackPath, String trackUniqueId, int deck, double durationMs) {
            this.activity = activity;
            this.trackPath = trackPath;
            this.trackUniqueId = trackUniqueId;
            this.engineIdx = deck;
            this.durationMs = durationMs;
            this.isDeck = true;
        }

        public LoadAudioAsyncTask(String samplePath, int samplerIdx, int padIdx) {
            this.activity = null;
            this.trackPath = samplePath;
            this.trackUniqueId = "";
            this.engineIdx = CrossDJApplication.cross.getSampleIndex(samplerIdx, padIdx);
            this.durationMs = 0;
            this.isDeck = false;
        }

        public void launch() {
            execute();
        }

        /**
         * Runs on the UI thread before a deck load.
         */
        public void doSomeStuffBeforeLoadingTrack() {
        }

        /**
         * Runs on the UI thread after a deck load, before doGUIOnWrongResult.
         */
        public void doSomeStuffAfterLoadingTrack(boolean isTrackLoaded) {
        }

        /**
         * Shows errorTitle and errorMessage after a failed deck load.
         */
        protected void doGUIOnWrongResult() {
            if (activity != null) {
                CrossDJActivity.showMessage(errorTitle, errorMessage, activity);
            }
        }

        @Override
        protected void onPreExecute() {
            if (isDeck) {
                doSomeStuffBeforeLoadingTrack();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (!isDeck) {
                return CrossDJApplication.cross.setPlayerTrack(engineIdx, trackPath, "", 0, 0);
            }
            int cachingMode = 2;
            long maxSsdBytes = 0;
            if (isRemoteTrack(trackPath)) {
                maxSsdBytes = MemoryUtils.maxSizeAllowedForAudioCachingOnSSD(activity);
            } else {
                cachingMode = MemoryUtils.getCachingMode(activity, trackPath, durationMs);
                if (cachingMode < 0) {
                    errorTitle = "Invalid Track";
                    errorMessage = "The format is not supported on Android";
                    return false;
                }
            }
            if (!CrossDJApplication.cross.setPlayerTrack(engineIdx, trackPath, trackUniqueId, cachingMode, maxSsdBytes)) {
                errorTitle = "Track error";
                errorMessage = CrossDJApplication.cross.getLoadingErrorText(engineIdx);
                return false;
            }
            CrossDJApplication.setIdLoaded(engineIdx, trackUniqueId);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean loaded) {
            if (!isDeck) {
                if (!loaded) {
                    Log.w("LoadAudioAsyncTask", "Cannot load sample " + trackPath);
                }
                return;
            }
            doSomeStuffAfterLoadingTrack(loaded);
            if (!loaded) {
                doGUIOnWrongResult();
            }
        }
    }
}
