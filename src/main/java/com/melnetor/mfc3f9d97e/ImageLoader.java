/*
 * Loads images from URLs into ImageViews using five worker threads and an in-memory cache.
 * DisplayImage records the URL each view last asked for, then either shows a cached bitmap at once
 * or queues a download and shows a placeholder. The worker fetches and caches the bitmap, then
 * posts a displayer to the handler. The displayer sets the image only if the view still wants that
 * URL, then calls the loaded listener.
 */
package com.melnetor.mfc3f9d97e;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    MemoryCache memoryCache = new MemoryCache();
    /**
     * Weak keys let views be collected while a download is pending. The map is written on the
     * caller's thread and read by the workers, hence the synchronized wrapper.
     */
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so displayers run there;
     * build this loader on the UI thread.
     */
    Handler handler = new Handler();
    ExecutorService executorService;
    private OnImageLoadedListener onImageLoadedListener;


    public ImageLoader() {
        this.executorService = Executors.newFixedThreadPool(5);
    }

    public void setOnImageLoadedListener(OnImageLoadedListener onImageLoadedListener) {
        this.onImageLoadedListener = onImageLoadedListener;
    }

    /**
     * A stub_id of 0 means no placeholder is shown while the download runs.
     */
    public void DisplayImage(String url, ImageView imageView, int stub_id) {
        this.imageViews.put(imageView, url);
        Bitmap bitmap = this.memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            this.queuePhoto(url, imageView, stub_id);
            if (stub_id != 0) {
                imageView.setImageResource(stub_id);
            }
        }
    }

    private void queuePhoto(String url, ImageView imageView, int stub_id) {
        PhotoToLoad p = new PhotoToLoad(url, imageView, stub_id);
        this.executorService.submit(new PhotosLoader(p));
    }

    /**
     * Checks the cache again since another task may have fetched the same URL meanwhile. Any
     * IOException gives null, and BitmapFactory returns null for data it cannot decode.
     */
    private Bitmap getBitmap(String url) {

        Bitmap bitmap = this.memoryCache.get(url);
        if (bitmap != null) {
            return bitmap;
        }

        HttpURLConnection conn = null;
        try {
            URL imageUrl = new URL(url);
            conn = (HttpURLConnection) imageUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream inputStream = conn.getInputStream();
            return BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }

    }

    /**
     * True when the view now maps to a different URL or none at all. For example, a list row
     * reused for URL B while A is downloading drops A's result.
     */
    boolean imageViewReused(PhotoToLoad photoToLoad) {
        String tag = this.imageViews.get(photoToLoad.imageView);
        return (tag == null || !tag.equals(photoToLoad.url));
    }

    public void clearCache() {
        this.memoryCache.clear();
    }

    public interface OnImageLoadedListener {
        void onImageLoaded();
    }

    private class PhotoToLoad {
        public String url;
        public ImageView imageView;
        public int stub_id;

        public PhotoToLoad(String url, ImageView imageView, int stub_id) {
            this.url = url;
            this.imageView = imageView;
            this.stub_id = stub_id;
        }
    }

    class PhotosLoader implements Runnable {
        PhotoToLoad photoToLoad;

        PhotosLoader(PhotoToLoad photoToLoad) {
            this.photoToLoad = photoToLoad;
        }

        @Override
        public void run() {

            try {
                if (imageViewReused(this.photoToLoad))
                    return;

                Bitmap bitmap = getBitmap(this.photoToLoad.url);
                memoryCache.put(this.photoToLoad.url, bitmap);

                // Checked again because the view may have been given a new URL during the
                // download.
                if (imageViewReused(this.photoToLoad))
                    return;

                BitmapDisplayer bitmapDisplayer = new BitmapDisplayer(bitmap, this.photoToLoad);
                handler.post(bitmapDisplayer);

            } catch (Throwable th) {
                th.printStackTrace();
            }

        }
    }

    class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        PhotoToLoad photoToLoad;

        public BitmapDisplayer(Bitmap bitmap, PhotoToLoad photoToLoad) {
            this.bitmap = bitmap;
            this.photoToLoad = photoToLoad;
        }

        @Override
        public void run() {
            // Third check on the handler thread, because the view can be reassigned between the
            // post and this run.
            if (imageViewReused(photoToLoad))
                return;
            if (this.bitmap != null) {
                this.photoToLoad.imageView.setImageBitmap(this.bitmap);

            } else {
                // A failed download falls back to the placeholder resource.
                this.photoToLoad.imageView.setImageResource(this.photoToLoad.stub_id);
            }

            // Fires after both a success and a fallback.
            if (onImageLoadedListener != null) {
                onImageLoadedListener.onImageLoaded();
            }
        }
    }


}
