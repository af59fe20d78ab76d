package com.Pelnerex.WallShelves.NextDesignGeneration;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The viewers' pager; the viewers clear touchTarget when another page is selected.
 */
public class PhotoViewPager extends ViewPager {
    public View touchTarget;

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
