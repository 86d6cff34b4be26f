/*
 * Turns a list of FileDesc entries into list rows: a directory row shows its folder and audio-file
 * counts, and an audio row shows title, artist and album, duration, BPM and a cover art loaded off
 * the UI thread. getView reuses each row's ViewHolder and clears it through resetViewHolder before
 * filling one branch or the other. computeTextColor then tints audio rows by comparing the track
 * id with the static playing, loaded and played state in CollectionActivity. Cover loading shares
 * two pieces of state: the isScrolling flag, set from outside through setScrolling, and the cover
 * ImageView's tag, which holds a cover id only once that cover has actually been drawn.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.objects.FileDesc;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.CrossUtils;

public class FileAdapter extends ArrayAdapter<FileDesc> {

    protected static class ViewHolder {
        public TextView name;
        public TextView title;
        public TextView duration;
        public TextView bpm;
        public ImageView cover;
    }

    private final Bitmap folderBmp;
    /**
     * Two copies of the music-file picture are the start layers of every cover fade, so a row
     * shows the placeholder until the real art replaces the second layer.
     */
    private final Drawable[] defaultLayers;
    private final Drawable musicFileDrawable;
    /**
     * While true, getView sets up the placeholder but starts no cover load; rows bound meanwhile
     * keep the "" tag and so request their cover on a later bind.
     */
    private boolean isScrolling = false;

    public FileAdapter(Context context) {
        super(context, 0);
        folderBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.picto_folder);
        musicFileDrawable = context.getResources().getDrawable(R.drawable.picto_music_file);
        defaultLayers = new Drawable[2];
        defaultLayers[0] = musicFileDrawable;
        defaultLayers[1] = musicFileDrawable;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // A recycled view without a tag carries no holder, so a fresh row is inflated instead of
        // casting a missing tag.
        if (convertView == null || convertView.getTag() == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_with_cover, parent, false);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.title);
            viewHolder.name = (TextView) convertView.findViewById(R.id.displayname);
            viewHolder.duration = (TextView) convertView.findViewById(R.id.duration);
            viewHolder.bpm = (TextView) convertView.findViewById(R.id.rightBlock);

            viewHolder.cover = (ImageView) convertView.findViewById(R.id.cover);
            convertView.setTag(viewHolder);
        }

        final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        // Recycled rows keep the previous item's text and colors, and the folder branch sets
        // neither duration nor BPM, so everything is cleared first.
        resetViewHolder(viewHolder);

        final FileDesc fileDesc = getItem(position);
        if (fileDesc.isFileDirectory()) {
            viewHolder.name.setText(fileDesc.getFileName());
            viewHolder.cover.setImageBitmap(folderBmp);
            // The "" tag never equals a Long cover id, so an audio item later bound to this row
            // always starts a fresh cover load.
            viewHolder.cover.setTag("");

            String folderDesc;
            // Zero, one and many each get their own wording; for example, two folders and one file
            // read "2 folders , 1 audio file".
            switch (fileDesc.getNumFolders()){
                case 0:
                    folderDesc = "No folder , ";
                    break;
                case 1:
                    folderDesc = "1 folder , ";
                    break;
                default:
                    folderDesc = fileDesc.getNumFolders() + " folders , ";
            }
            String audioFileDesc;
            switch (fileDesc.getNumFiles()){
                case 0:
                    audioFileDesc = "No audio file";
                    break;
                case 1:
                    audioFileDesc = "1 audio file";
                    break;
                default:
                    audioFileDesc = fileDesc.getNumFiles() + " audio files";
            }

            viewHolder.title.setText(folderDesc + audioFileDesc);
        } else {

            final Long coverId = fileDesc.getCoverId();
            // A Long tag equal to the id means this exact cover is already shown and nothing is
            // reloaded; a null id or any other tag restarts from the placeholder.
            if (coverId == null || !coverId.equals(viewHolder.cover.getTag())){
                final TransitionDrawable fadedCover = new TransitionDrawable(defaultLayers);
                // Giving layer 1 the id 1 lets onPostExecute swap just that layer, and
                // startTransition(400) then fades from layer 0's placeholder to the art over 400
                // ms.
                fadedCover.setId(1, 1);
                viewHolder.cover.setImageDrawable(fadedCover);
                viewHolder.cover.setTag("");
                AsyncTask<Long, Void, Drawable> coverLoader = new AsyncTask<Long, Void, Drawable>() {

                    Context mContext;
                    int supposedHeight;
                    int supposedWidth;

                    @Override
                    protected void onPreExecute() {
                        mContext = getContext();
                        // Read on the UI thread before the background step runs; a view not yet
                        // laid out reports 0 for both.
                        supposedHeight = viewHolder.cover.getHeight();
                        supposedWidth = viewHolder.cover.getWidth();
                    }

                    @Override
                    protected Drawable doInBackground(Long... params) {
                        Drawable result = null;
                        // A null or negative id, or no context, cancels the task, and a cancelled
                        // AsyncTask calls onCancelled instead of onPostExecute, so the placeholder
                        // stays.
                        if (params[0]!=null && params[0] >= 0l && mContext!=null) {
                            final Bitmap bmp = CollectionUtils.getAlbumArt(params[0], mContext, supposedWidth, supposedHeight);
                            if (bmp!=null) {
                                result = new BitmapDrawable(mContext.getResources(), bmp);
                            }
                        } else this.cancel(false);
                        return result;
                    }

                    @Override
                    protected synchronized void onPostExecute(Drawable result) {
                        // No drawable leaves the placeholder and the "" tag, so the next bind
                        // tries again; a row bound to other content since keeps its own.
                        if (result != null && viewHolder.cover.getDrawable() == fadedCover) {
                            fadedCover.setDrawableByLayerId(1, result);
                            fadedCover.startTransition(400);
                            viewHolder.cover.setTag(coverId);
                        }
                    }
                };

                // The task runs on AsyncTask's default executor; while scrolling it is built but
                // never started.
                if (!isScrolling) {
                    coverLoader.execute(coverId);
                }
            }

            // String.valueOf lets the id be compared with the String track ids kept by
            // CollectionActivity.
            computeTextColor(viewHolder, String.valueOf(fileDesc.getTrackId()));

            viewHolder.name.setText(fileDesc.getAudioTitle());
            viewHolder.title.setText(fileDesc.getArtistStr() + " - " + fileDesc.getAlbumStr());
            viewHolder.duration.setText(CollectionUtils.convertTimeToPresentableString(fileDesc.getDuration(), true));
            String bpm = fileDesc.getBpm();
            // A null, empty or single-space BPM all display " N/A".
            if (bpm != null && !bpm.isEmpty() && !bpm.equals(" ")) {
                viewHolder.bpm.setText(bpm);
            } else {
                viewHolder.bpm.setText(" N/A");
            }
        }
        return convertView;
    }

    /**
     * Checks run in priority order: the automix track, then the track loaded on player A, then
     * player B, then any already played track, and the first match wins. A played track is greyed
     * only when the "unlimited_tracks" pack is purchased; otherwise it keeps the colors set by
     * resetViewHolder, the same ones the last branch sets.
     */
    protected void computeTextColor(ViewHolder viewHolder, String trackId) {
        if (trackId != null) {
            if (trackId.equals(CollectionActivity.trackAutomixPlayingStr)) {
                viewHolder.name.setTextColor(0xffa4c739);
                viewHolder.title.setTextColor(0xffffffff);
            } else if (trackId.equals(CollectionActivity.trackLoadedPlayerAStr)) {
                viewHolder.name.setTextColor(CrossUtils.getPlayerColor(0));
                viewHolder.title.setTextColor(0xffffffff);
            } else if (trackId.equals(CollectionActivity.trackLoadedPlayerBStr)) {
                viewHolder.name.setTextColor(CrossUtils.getPlayerColor(1));
                viewHolder.title.setTextColor(0xffffffff);
            } else if (CollectionActivity.trackPlayed.contains(trackId)) {
                if (InAppBillingManager.isPackPurchased("unlimited_tracks")){
                    viewHolder.name.setTextColor(0xff888888);
                    viewHolder.title.setTextColor(0xff888888);
                }
            }else {
                viewHolder.name.setTextColor(0xffffffff);
                viewHolder.title.setTextColor(0xffffffff);
            }
        }
    }

    /**
     * Turning scrolling off starts no loads by itself; covers load on the next getView of each
     * row.
     */
    public void setScrolling(boolean isScrolling) {
        this.isScrolling = isScrolling;
    }

    private void resetViewHolder(ViewHolder viewHolder) {
        viewHolder.title.setText("");
        viewHolder.name.setTextColor(0xffffffff);
        viewHolder.title.setTextColor(0xffffffff);
        viewHolder.name.setText("");
        viewHolder.duration.setText("");
        viewHolder.bpm.setText("");
    }

    /**
     * Walks every item and counts those that are not directories, so each call is one full pass
     * and an empty list gives 0.
     */
    public int getNumAudioFiles() {
        int result = 0;
        final int countItem = getCount();
        for (int i=0; i<countItem; i++) {
            FileDesc f = getItem(i);
            if (!f.isFileDirectory()) result++;
        }
        return result;
    }


}
