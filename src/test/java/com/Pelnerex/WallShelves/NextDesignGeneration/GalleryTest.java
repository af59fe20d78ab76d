/*
 * Runs each test once per gallery id, building Gallery<id> by name under Robolectric and reading
 * its resources by the Gallery<id>_<name> naming scheme. The helpers are static and
 * package-visible so other tests can reuse them: assetPath rebuilds the path a photo is shared
 * under, emptyPhotoEntry swaps in resources with one blanked photo entry, idleUntilLoaded waits
 * for an ImageView's background load, and assertShares checks the share chooser an activity
 * started. The tests cover the grid's thumbnails, a tap opening the viewer, the long-press share
 * menu, and the column count and cell size on two screen shapes.
 */
package com.Pelnerex.WallShelves.NextDesignGeneration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;

/** The four gallery index screens. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class GalleryTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "Gallery{0}")
    public static Collection<Object[]> galleries() {
        return Arrays.asList(new Object[][]{{"205902"}, {"205903"}, {"205907"}, {"205922"}});
    }

    private final String id;

    public GalleryTest(String id) {
        this.id = id;
    }

    /**
     * Each call builds a fresh activity through create, start and resume, so it picks up any
     * qualifiers set before it.
     */
    private Activity start() throws Exception {
        return Robolectric.buildActivity(
                Class.forName(getClass().getPackage().getName() + ".Gallery" + id).asSubclass(Activity.class))
                .setup().get();
    }

    /**
     * Resolves, for example, id 205907 with type string and name activity_title to
     * Gallery205907_activity_title; a missing resource yields id 0.
     */
    static int res(String id, String type, String name) {
        return RuntimeEnvironment.getApplication().getResources()
                .getIdentifier("Gallery" + id + "_" + name, type, RuntimeEnvironment.getApplication().getPackageName());
    }

    static String[] array(String id, String name) {
        return RuntimeEnvironment.getApplication().getResources().getStringArray(res(id, "array", name));
    }

    /** The asset path of a gallery's photo, as the screens share it. */
    static String assetPath(String id, int position) {
        // For id 205907 the result is Gallery205907/gallery_991027_811309_205907/ followed by that
        // gallery's photo_files entry at the position.
        return "Gallery" + id + "/gallery_991027_811309_" + id + "/" + array(id, "photo_files")[position];
    }

    /** Empties a photo entry as resources hand it on: equal to "" but not the literal "". */
    static void emptyPhotoEntry(Activity activity, String id, final int position) throws Exception {
        final int photoFiles = res(id, "array", "photo_files");
        final Resources base = activity.getResources();
        // Replaces the Resources object that AppCompatActivity keeps in this private field, so the
        // activity's later photo_files lookups see the blanked entry; other arrays pass through
        // unchanged.
        final Field field = AppCompatActivity.class.getDeclaredField("mResources");
        field.setAccessible(true);
        field.set(activity, new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int arrayId) {
                final String[] entries = super.getStringArray(arrayId);
                if (arrayId == photoFiles) {
                    entries[position] = new String("");
                }
                return entries;
            }
        });
    }

    static void idleUntilLoaded(ImageView view) throws InterruptedException {
        // Polls up to 250 times, 20 ms apart, for about five seconds, running posted main-thread
        // work each time so the loader's callback can set the image and clear the tag; on timeout
        // it just returns, and the caller's assertions fail.
        for (int i = 0; i < 250 && view.getTag() != null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void showsOneDecodedSquareThumbnailPerIndexFile() throws Exception {
        final Activity gallery = start();
        assertEquals(gallery.getString(res(id, "string", "activity_title")),
                ((android.support.v7.app.AppCompatActivity) gallery).getSupportActionBar().getTitle());
        final RecyclerView grid = gallery.findViewById(R.id.recycler);
        assertTrue(grid instanceof DetachingRecyclerView);
        // Expects one laid-out child per index file, that is, the whole grid on screen at once.
        assertEquals(array(id, "photo_index_files").length, grid.getChildCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            final ImageView thumbnail = grid.getChildAt(i).findViewById(R.id.thumbnail);
            idleUntilLoaded(thumbnail);
            assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);
            // The decoded bitmap is 96 pixels wide while the cell is sized separately; the cell
            // itself must be square.
            assertEquals(96, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
            assertEquals(thumbnail.getLayoutParams().width, thumbnail.getLayoutParams().height);
        }
        final View ads = gallery.findViewById(R.id.contentAdLayout);
        assertEquals(View.GONE, ads.getVisibility());
    }

    @Test
    public void tapOpensTheViewerAtThatPosition() throws Exception {
        final Activity gallery = start();
        final RecyclerView grid = gallery.findViewById(R.id.recycler);
        grid.getChildAt(2).performClick();
        final Intent started = shadowOf(gallery).getNextStartedActivity();
        // The viewer is the gallery's class with _Content appended, and it receives the tapped
        // position as index_position.
        assertEquals(gallery.getClass().getName() + "_Content", started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("index_position", -1));
    }

    @Test
    public void longPressShareSharesThatPhotoButNoEmptyEntry() throws Exception {
        final Activity gallery = start();
        final RecyclerView grid = gallery.findViewById(R.id.recycler);
        grid.getChildAt(1).performLongClick();
        final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The long-press menu holds a single entry, which the test treats as Share.
        assertEquals(1, menu.getListView().getCount());
        shadowOf(menu.getListView()).performItemClick(0);
        assertShares(gallery, assetPath(id, 1));

        // Once the entry at position 2 is blanked, choosing Share must start no activity at all.
        emptyPhotoEntry(gallery, id, 2);
        grid.getChildAt(2).performLongClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        assertNull(shadowOf(gallery).getNextStartedActivity());
    }

    static void assertShares(Activity activity, String assetPath) {
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.share_using), chooser.getStringExtra(Intent.EXTRA_TITLE));
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The stream is the provider URI for the asset path, the same form FileAssetProviderTest
        // opens.
        assertEquals(Uri.parse("content://com.Pelnerex.WallShelves.NextDesignGeneration.provider.FileAssetProvider/"
                + assetPath), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void gridSizeFollowsTheScreen() throws Exception {
        // 320x470 px: a third of the shorter side is 106, 320/106 rounds up to 4 columns of 80
        assertGrid(4, 80);
        // 470x320 px: 470/106 rounds up to 5 columns of 94
        RuntimeEnvironment.setQualifiers("+land");
        assertGrid(5, 94);
    }

    /**
     * Starts a new activity so the current qualifiers apply. The 4-pixel gap is the decoration's
     * 2-pixel right offset on the first cell plus its 2-pixel left offset on the second.
     */
    private void assertGrid(int columns, int size) throws Exception {
        final RecyclerView grid = start().findViewById(R.id.recycler);
        assertEquals(columns, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(size, grid.getChildAt(0).findViewById(R.id.thumbnail).getLayoutParams().width);
        // GridSpacingDecoration's 4 dp (4 px at this density) between neighbouring cells
        assertEquals(4, grid.getChildAt(1).getLeft() - grid.getChildAt(0).getRight());
    }
}
