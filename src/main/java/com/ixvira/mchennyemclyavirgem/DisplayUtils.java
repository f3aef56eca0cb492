package com.ixvira.mchennyemclyavirgem;

import android.content.Context;

/**
 * What ColumnGridLayoutManager needs to know about the display.
 */
class DisplayUtils {
    /** Whether the smallest screen width is 600dp or more. */
    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The screen width in pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
