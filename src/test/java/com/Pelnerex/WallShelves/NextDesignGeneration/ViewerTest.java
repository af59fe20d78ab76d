/*
 * Parameterized Robolectric tests for the photo viewer screens, each run driving one activity
 * named Gallery<id>_Content in this package, opened on entry 1 through the index_position extra.
 * Expected titles, captions and asset paths come from GalleryTest helpers keyed by the same id.
 * The shown page is found through the fragment manager, and the tests check paging, the hidden
 * caption panel and black window background, the toolbar and long-press share paths, and caption
 * visibility across recreation.
 */
package com.Pelnerex.WallShelves.NextDesignGeneration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collection;

/** The four photo viewers, each opened on photo 1. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ViewerTest {
    /**
     * The run's id fills {0}, so each run is labeled with the exact activity class it builds.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Gallery{0}_Content")
    public static Collection<Object[]> galleries() {
        return GalleryTest.galleries();
    }

    /**
     * Key of the gallery under test, used both to build the activity class name and to look up its
     * arrays and asset paths.
     */
    private final String id;

    public ViewerTest(String id) {
        this.id = id;
    }

    /**
     * setup() carries the activity through create, start, postCreate, resume and visible, so the
     * pager, its pages and the toolbar menu exist before any assertion.
     */
    private ActivityController<? extends AppCompatActivity> controller() throws Exception {
        final Class<? extends AppCompatActivity> viewer = Class.forName(
                getClass().getPackage().getName() + ".Gallery" + id + "_Content").asSubclass(AppCompatActivity.class);
        // Opening on entry 1 rather than 0 lets the tests compare against array index 1 and then
        // page forward to 2.
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), viewer).putExtra("index_position", 1);
        return Robolectric.buildActivity(viewer, intent).setup();
    }

    private String[] array(String name) {
        return GalleryTest.array(id, name);
    }

    /** The page the pager shows. */
    private static View currentPage(AppCompatActivity viewer) {
        // Neighbouring pages kept alive by the pager are in this list too, so the user-visible
        // hint is what singles out the page on screen.
        for (Fragment fragment : viewer.getSupportFragmentManager().getFragments()) {
            if (fragment.getUserVisibleHint()) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page shown");
    }

    @Test
    public void showsThePhotoWithHiddenCaptionsAndPagesOn() throws Exception {
        final AppCompatActivity viewer = controller().get();
        final PhotoViewPager pager = viewer.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        View page = currentPage(viewer);
        assertEquals(array("photo_titles")[1], ((TextView) page.findViewById(R.id.photo_title)).getText().toString());
        assertEquals(array("photo_captions")[1], ((TextView) page.findViewById(R.id.photo_caption)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.caption_panel).getVisibility());
        final ImageView photo = page.findViewById(R.id.photo);
        // The photo loads asynchronously; reading the drawable before it finishes would not yet
        // give the loaded bitmap.
        GalleryTest.idleUntilLoaded(photo);
        assertEquals(320, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, viewer.findViewById(R.id.contentAdLayout).getVisibility());
        // the pinned detail style puts the photos on black
        final TypedArray background = viewer.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        // 0xFF000000 is fully opaque black.
        assertEquals(0xFF000000, ((ColorDrawable) background.getDrawable(0)).getColor());
        background.recycle();

        // A touch target left over from the previous page must be dropped when the pager moves,
        // which setting it by hand and paging to 2 checks.
        pager.touchTarget = photo;
        pager.setCurrentItem(2);
        assertNull(pager.touchTarget);
        page = currentPage(viewer);
        assertEquals(array("photo_titles")[2], ((TextView) page.findViewById(R.id.photo_title)).getText().toString());
    }

    @Test
    public void shareActionSharesTheCurrentPhotoButNoEmptyEntry() throws Exception {
        final AppCompatActivity viewer = controller().get();
        final Menu menu = ((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.share));
        assertNull(menu.findItem(R.id.captions));
        assertNull(menu.findItem(R.id.set_as_wallpaper));
        menu.performIdentifierAction(R.id.share, 0);
        GalleryTest.assertShares(viewer, GalleryTest.assetPath(id, 1));

        // Once entry 1 has no photo, the share action must start no activity at all.
        GalleryTest.emptyPhotoEntry(viewer, id, 1);
        menu.performIdentifierAction(R.id.share, 0);
        assertNull(shadowOf(viewer).getNextStartedActivity());
    }

    @Test
    public void longPressOnThePhotoSharesIt() throws Exception {
        final AppCompatActivity viewer = controller().get();
        assertTrue(currentPage(viewer).findViewById(R.id.photo).performLongClick());
        // The long-press menu is a list dialog with exactly one item, share; clicking it must send
        // the same asset as the toolbar action.
        final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, menu.getListView().getCount());
        shadowOf(menu.getListView()).performItemClick(0);
        GalleryTest.assertShares(viewer, GalleryTest.assetPath(id, 1));
    }

    @Test
    public void captionStateSurvivesRecreation() throws Exception {
        final ActivityController<? extends AppCompatActivity> controller = controller();
        // Recreating before any toggle checks that the default hidden state is restored, then the
        // captions item shows the panel and a second recreation must keep it visible.
        controller.recreate();
        assertEquals(View.GONE, currentPage(controller.get()).findViewById(R.id.caption_panel).getVisibility());
        shadowOf(controller.get()).clickMenuItem(R.id.captions);
        assertEquals(View.VISIBLE, currentPage(controller.get()).findViewById(R.id.caption_panel).getVisibility());
        controller.recreate();
        assertEquals(View.VISIBLE, currentPage(controller.get()).findViewById(R.id.caption_panel).getVisibility());
    }
}
