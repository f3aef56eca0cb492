package com.ixvira.mchennyemclyavirgem;

import java.io.Serializable;

/**
 * One cached url: where its file is, how big it is, and how far its download got. The flag is set
 * while the downloaded file is present.
 */
public class CacheItem implements Serializable {

    public enum CacheStatus { QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    CacheStatus status;
    String path = "";
    int size;
    boolean flag;

    static CacheItem empty() {
        return new CacheItem();
    }
}
