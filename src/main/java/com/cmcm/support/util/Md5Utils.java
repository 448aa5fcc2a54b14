/*
 * Hashes a file's content with MD5, streaming it through a MessageDigest in 8 KB chunks, and
 * formats the 16-byte digest as hex.
 */
package com.cmcm.support.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    /**
     * The MD5 of the file's content as 32 lowercase hex digits.
     */
    public static String getFileMd5(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this path should not run; wrapping it keeps
            // IOException as the only checked exception.
            throw new IOException(e);
        }
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                digest.update(buf, 0, n);
            }
        } finally {
            in.close();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // The mask widens the signed byte to 0..255, so -1 prints as ff; %02x pads to two
            // digits, so 10 prints as 0a, giving 32 digits.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
