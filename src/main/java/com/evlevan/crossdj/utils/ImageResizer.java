package com.evlevan.crossdj.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.lordelia.djvirtual.R;

/**
 * Loads cover pictures into ImageViews in the background, scaled to the cover size. The data is an
 * album id (digits), a picture file path or an http(s) URL. The loading image shows until the cover
 * is there, and stays when there is none.
 */
public class ImageResizer {

    private final Context context;
    private int imageSize;
    private Bitmap loadingBitmap = null;
    private ImageCache imageCache = null;
    private volatile boolean exitTasksEarly = false;
    private boolean pauseWork = false;
    private final Object pauseWorkLock = new Object();

    public ImageResizer(Context context, int imageSize) {
        this.context = context.getApplicationContext();
        this.imageSize = imageSize;
    }

    public void setLoadingImage(int resId) {
        loadingBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /**
     * @param fragmentManager not used: the cache is kept by name for the whole process
     */
    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        imageCache = ImageCache.getInstance(cacheParams);
    }

    public void setImageSize(int imageSize) {
        this.imageSize = imageSize;
    }

    /**
     * While true, loads not started yet are dropped (e.g. while the page is hidden).
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        this.exitTasksEarly = exitTasksEarly;
        setPauseWork(false);
    }

    /**
     * While true, loads wait (e.g. during a fling).
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (pauseWorkLock) {
            this.pauseWork = pauseWork;
            if (!pauseWork) {
                pauseWorkLock.notifyAll();
            }
        }
    }

    public void loadImage(final String data, final ImageView imageView) {
        Bitmap cached = (data == null || imageCache == null) ? null : imageCache.getBitmap(data);
        // The view is tagged with the data it waits for, so a recycled row drops an older result.
        imageView.setTag(R.id.cover, data);
        imageView.setImageBitmap(cached != null ? cached : loadingBitmap);
        if (cached != null || data == null || data.isEmpty()) {
            return;
        }
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                synchronized (pauseWorkLock) {
                    while (pauseWork) {
                        try {
                            pauseWorkLock.wait();
                        } catch (InterruptedException e) {
                            return null;
                        }
                    }
                }
                Bitmap bitmap = exitTasksEarly ? null : decode(data);
                if (bitmap != null && imageCache != null) {
                    imageCache.addBitmap(data, bitmap);
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null && data.equals(imageView.getTag(R.id.cover))) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private Bitmap decode(String data) {
        if (data.matches("\\d+")) {
            return CollectionUtils.getAlbumArt(Long.valueOf(data), context, imageSize, imageSize);
        }
        return CollectionUtils.getArtworkFromUri(data, context, imageSize, imageSize);
    }
}
