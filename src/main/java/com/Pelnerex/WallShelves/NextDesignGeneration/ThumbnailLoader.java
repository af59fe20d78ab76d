/*
 * Keeps one loader for the process, built on the application context. loadDrawable first checks
 * the LruCache. On a miss it queues the decode on a single background thread, so decodes run one
 * at a time in request order, then posts the result to the main thread, where it is cached and
 * handed to the callback. An asset that fails to open or decode is neither cached nor reported.
 */
package com.Pelnerex.WallShelves.NextDesignGeneration;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes images from the assets off the main thread and keeps them in a memory cache.
 */
public final class ThumbnailLoader {
    private static ThumbnailLoader instance;

    private final Context context;
    private final Resources resources;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final LruCache<String, BitmapDrawable> cache;

    private ThumbnailLoader(Context context) {
        this.context = context;
        this.resources = context.getResources();
        // an eighth of the heap, counted in bytes
        this.cache = new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                // Counts bytes to match the cache limit; a 96x96 bitmap at 4 bytes per pixel
                // counts 36,864.
                return value.getBitmap().getByteCount();
            }
        };
    }

    public static synchronized ThumbnailLoader getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, not the caller's, so the long-lived instance does
            // not hold an activity.
            instance = new ThumbnailLoader(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the image at once when it is cached; else returns null, decodes the asset in the
     * background, caches it and hands it to the callback on the main thread.
     */
    public BitmapDrawable loadDrawable(final String assetPath, final ImageLoadCallback callback) {
        final BitmapDrawable cached = cache.get(assetPath);
        if (cached != null) {
            return cached;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(assetPath);
                if (bitmap == null) {
                    return;
                }
                final BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cached before the callback runs, so any loadDrawable call for this path
                        // afterwards gets it at once.
                        cache.put(assetPath, drawable);
                        if (callback != null) {
                            callback.onImageLoaded(drawable);
                        }
                    }
                });
            }
        });
        // Null tells the caller the image is pending and will arrive through the callback, if at
        // all.
        return null;
    }

    private Bitmap decode(String assetPath) {
        try (InputStream stream = context.getAssets().open(assetPath)) {
            return BitmapFactory.decodeStream(stream);
        } catch (IOException ex) {
            return null;
        }
    }
}
