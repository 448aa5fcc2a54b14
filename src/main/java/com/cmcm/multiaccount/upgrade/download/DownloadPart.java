package com.cmcm.multiaccount.upgrade.download;

/**
 * The byte range one DownloadThread fetches: from mStartPos, mContentLen bytes.
 */
public class DownloadPart {
    public long mStartPos;
    public long mContentLen;
}
