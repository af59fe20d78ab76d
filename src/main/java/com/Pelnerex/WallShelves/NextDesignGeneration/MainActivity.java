/*
 * Builds the home list from two parallel arrays: GALLERY_TITLES gives each row's text and
 * GALLERIES the activity that row opens, so a tap at position n starts GALLERIES[n]. The base
 * onCreate runs first and, through the hooks below, sets home_main as the layout, installs its
 * toolbar and decides whether to show the Up button; only after that are the list and the title
 * filled in.
 */
package com.Pelnerex.WallShelves.NextDesignGeneration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's home (activity 000): lists the four galleries and opens the one tapped.
 */
public class MainActivity extends AndromoActivity {
    /**
     * Must keep the same order as GALLERY_TITLES and at least its length, since a row's position
     * indexes this array; for example, row 1 opens Gallery205903.
     */
    private static final Class<?>[] GALLERIES = {
            Gallery205902.class, Gallery205903.class, Gallery205907.class, Gallery205922.class};
    private static final int[] GALLERY_TITLES = {
            R.string.Gallery205902_activity_title, R.string.Gallery205903_activity_title,
            R.string.Gallery205907_activity_title, R.string.Gallery205922_activity_title};
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come first: it calls setContentView and sets the toolbar as action bar, which
        // findViewById and setToolbarTitle below need.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        final String[] titles = new String[GALLERY_TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(GALLERY_TITLES[i]);
        }
        final ListView list = (ListView) findViewById(R.id.gallery_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ActivityNavigator.start(MainActivity.this, new Intent(MainActivity.this, GALLERIES[position]));
            }
        });
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Only the first entry is read, by NavigationHelper and by the Up handling; HomeTest
        // expects it to give the home no reachable parent.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_main);
    }
}
