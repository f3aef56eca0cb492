package com.ixvira.mchennyemclyavirgem;

import android.content.Context;

/**
 * SKELETON: to be filled in (screens issue).
 */
class DisplayUtils {
    static boolean isTablet(Context context) { return false; }
    static int getScreenWidth(Context context) { return 0; }
}
