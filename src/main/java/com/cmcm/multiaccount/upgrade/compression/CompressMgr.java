/*
 * Thin static wrappers over GZipUtil that turn its IOException into a null result, so callers test
 * for null instead of catching; decompression also logs the output size or the error message.
 */
package com.cmcm.multiaccount.upgrade.compression;

import com.cmcm.multiaccount.upgrade.util.LogUtils;

import java.io.IOException;

public final class CompressMgr {
    
    public static byte[] CompressStream(final byte[] bContent, final int offset, final int len) {
        byte[] bRet = null;
        try {
            // A failed compression is dropped without a log, and null also comes back when
            // GZipUtil rejects the bounds.
            bRet = GZipUtil.gZip(bContent, offset, len);
        } catch (final IOException ex) {
            
        }
        return bRet;
    }

    public static byte[] UnCompressStream(final byte[] bContent, final int offset, final int len) {
        byte[] bRet = null;
        try {
            bRet = GZipUtil.unGZip(bContent, offset, len);
            if (bRet != null) {
                LogUtils.LOGW("CompressMgr", "gzip UnCompressStream ret:" + bRet.length);
            }
        } catch (IOException ex) {
            LogUtils.LOGW("CompressMgr", "gzip UnCompressStream ioException!" + ex.getMessage());
        }
        return bRet;
    }
}
