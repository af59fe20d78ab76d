/*
 * Checks that ImageLoadCallback only fills a view whose tag still names the callback's path, and
 * that the Glide instance for the application reports PREFER_ARGB_8888 as its decode format.
 */
package com.Pelnerex.WallShelves.NextDesignGeneration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/** Image loading: the callback's guard against recycled views, and Glide's configuration. */
@RunWith(RobolectricTestRunner.class)
public class LoadingTest {
    @Test
    public void callbackSetsTheImageOnlyOnAViewStillWaitingForItsPath() {
        final BitmapDrawable drawable = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        final ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.setTag("b.jpg"); // rebound to another photo meanwhile
        // The view now waits for b.jpg, so the callback for a.jpg leaves both the image and the
        // tag untouched.
        new ImageLoadCallback(view, "a.jpg").onImageLoaded(drawable);
        assertNull(view.getDrawable());
        assertEquals("b.jpg", view.getTag());
        // The matching callback sets the image and clears the tag, marking the view loaded.
        new ImageLoadCallback(view, "b.jpg").onImageLoaded(drawable);
        assertSame(drawable, view.getDrawable());
        assertNull(view.getTag());
    }

    @Test
    public void glideRunsTheAppsModule() throws Exception {
        // getDecodeFormat is reached by reflection, with access forced, since it is not part of
        // Glide's public calls.
        final Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
