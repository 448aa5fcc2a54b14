package com.cmcm.multiaccount.upgrade.util;

import android.text.TextUtils;

import com.cmcm.support.util.Md5Utils;

import java.io.File;
import java.io.IOException;

public class MD5 {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex of the bytes, with separator between each two digits.
     */
    public static String toHexAscii(byte[] bytes, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(HEX[(bytes[i] >> 4) & 0xf]).append(HEX[bytes[i] & 0xf]);
        }
        return sb.toString();
    }

    /**
     * True when the file's MD5 equals md5, case ignored. An empty md5, a null file or a read
     * error gives false.
     */
    public static boolean checkMD5(String md5, File file) {
        if (TextUtils.isEmpty(md5) || file == null) {
            return false;
        }
        try {
            return md5.equalsIgnoreCase(Md5Utils.getFileMd5(file));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
