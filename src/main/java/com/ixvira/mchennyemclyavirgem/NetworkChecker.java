package com.ixvira.mchennyemclyavirgem;

/**
 * SKELETON: to be filled in (cache issue).
 */
class NetworkChecker {
    static boolean isAvailable() { return false; }
}
