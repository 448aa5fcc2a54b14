package com.cmcm.support;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends report files with a plain POST each: the URL gets prodid and chid, and the body is the
 * public data followed by the file's record line, as one form-encoded query string. A file is
 * deleted once the server answers 200.
 */
public class Uploader {

    public static void log(String msg) {
        if (ReportFiles.debug)
            Log.d("KSupport", msg);
    }

    /**
     * The time in ms that starts a report file's name (see ReportClient), or 0 when there is none.
     */
    public static long parseTimestamp(String name) {
        int end = name.indexOf('_');
        try {
            return Long.parseLong((end < 0) ? name : name.substring(0, end));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns the number of files sent, or -1 when there is no URL or a file could not be sent;
     * the files not sent stay for the next batch. The keys and the storage path are not used by
     * this plain upload.
     */
    public int upload(String url, File[] files, String secretKey, String publicData, int productId,
                      String storagePath, int channelId, String key) {
        if (url == null || url.length() == 0)
            return -1;
        String target = url + (url.contains("?") ? "&" : "?")
                + "prodid=" + productId + "&chid=" + channelId;
        int sent = 0;
        for (File file : files) {
            if (!file.isFile())
                continue;
            HttpURLConnection conn = null;
            try {
                byte[] body = (publicData + "&" + readRecord(file)).getBytes("utf-8");
                conn = (HttpURLConnection) new URL(target).openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
                int code = conn.getResponseCode();
                if (code != 200) {
                    log("upload of " + file.getName() + " answered " + code);
                    return -1;
                }
            } catch (IOException e) {
                log("upload of " + file.getName() + " failed: " + e);
                return -1;
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
            file.delete();
            sent++;
        }
        return sent;
    }

    private static String readRecord(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                data.write(buf, 0, n);
            }
            return data.toString("utf-8");
        } finally {
            in.close();
        }
    }
}
