/*
 * Checks the launch path and Up navigation end to end under Robolectric. The first test expects
 * the launched activity to show the four gallery titles in MainActivity's order, and a tap on row
 * 1 to start Gallery205903. The Up test presses the toolbar's navigation button on a gallery and
 * on a viewer, and expects AndromoActivity's Up handling to start MainActivity with CLEAR_TOP and
 * finish the current screen. The last test pins which activities NavigationHelper lets reach a
 * parent.
 */
package com.Pelnerex.WallShelves.NextDesignGeneration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home, which the manifest launches, and Up back to it. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test
    public void launcherListsTheGalleriesAndOpensTheOneTapped() throws Exception {
        final Activity home = StartApp.launch();
        final ListView list = home.findViewById(R.id.gallery_list);
        final int[] titles = {R.string.Gallery205902_activity_title, R.string.Gallery205903_activity_title,
                R.string.Gallery205907_activity_title, R.string.Gallery205922_activity_title};
        // Every row must be laid out, so the child count equals the number of galleries.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(home.getString(titles[i]), ((TextView) list.getChildAt(i)).getText().toString());
        }
        shadowOf(list).performItemClick(1);
        assertEquals(Gallery205903.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upFromAGalleryAndAViewerReachesTheHome() {
        assertUpReachesHome(Robolectric.buildActivity(Gallery205903.class).setup().get());
        assertUpReachesHome(Robolectric.buildActivity(Gallery205922_Content.class).setup().get());
    }

    private static void assertUpReachesHome(AppCompatActivity activity) {
        final Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ImageButton up = null;
        // The Up arrow is the toolbar child that is an ImageButton; if none exists, up stays null
        // and the click below throws.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                up = (ImageButton) toolbar.getChildAt(i);
            }
        }
        up.performClick();
        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // AndromoActivity finishes the screen after starting its parent.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyActivitiesBelowTheHomeReachAParent() {
        final AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
        // The home gets false, so its toolbar shows no Up arrow, while a gallery's first parent
        // class name resolves to a reachable activity.
        assertFalse(helper.isParentReachable(Robolectric.buildActivity(MainActivity.class).setup().get(), "material"));
        assertTrue(helper.isParentReachable(Robolectric.buildActivity(Gallery205907.class).setup().get(), "material"));
        final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(home.getSupportActionBar() != null
                && (home.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }
}
