/*
 * Pairs a per-instance LruCache with a static two-thread pool. On a cache miss a worker decodes a
 * downsampled bitmap, stores it and sends the caller's Handler an empty message; the handler then
 * needs loadDrawable(path) to fetch the bitmap, because ImageCallBack is invoked only on a cache
 * hit.
 */
package com.norlenia.ubackup.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.LruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片缩略图加载：后台解码并缓存，完成后向调用方的 Handler 发消息，由其从缓存取图
 */
public class ImageLoader {

    /**
     * Static, so every ImageLoader shares these two threads; further tasks queue while both are
     * busy.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    /**
     * Capacity is one sixteenth of the heap limit in bytes, which matches sizeOf's byte counts;
     * e.g. a 256 MB heap allows 16 MB of thumbnails.
     */
    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(
            (int) (Runtime.getRuntime().maxMemory() / 16)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public interface ImageCallBack {
        void imageLoaded(Bitmap bitmap);
    }

    /**
     * 已缓存时直接回调并返回该图；否则返回 null，后台解码出约 width x height 的缩略图后发送 handler 空消息
     */
    public Bitmap loadDrawable(final String path, final int width, final int height,
                               ImageCallBack callBack, final Handler handler) {
        Bitmap bitmap = mCache.get(path);
        if (bitmap != null) {
            callBack.imageLoaded(bitmap);
            return bitmap;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap thumb = decode(path, width, height);
                // A bitmap that fails to decode is not cached, so the next request tries again;
                // the handler is notified either way.
                if (thumb != null) {
                    mCache.put(path, thumb);
                }
                handler.sendEmptyMessage(0);
            }
        });
        return null;
    }

    /**
     * 缓存中的图，没有时返回 null
     */
    public Bitmap loadDrawable(String path) {
        return mCache.get(path);
    }

    private static Bitmap decode(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Doubles the sample size while halving once more still covers the target: a 4000x3000
        // image for 500x500 goes 1, 2, 4 and decodes at 1000x750, since 3000/8 = 375 is below 500.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
