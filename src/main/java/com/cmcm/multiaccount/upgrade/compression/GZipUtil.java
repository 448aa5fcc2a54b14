/*
 * Compresses and decompresses byte ranges with the JDK gzip streams, and builds file-to-file
 * versions on top of them. The file methods read the source through a buffer sized from
 * InputStream.available() and pass each buffer they read to the byte-array methods. As a result, a
 * compressed file is a sequence of independent gzip members, one per read, and decompression
 * treats each read buffer as one complete gzip stream. Missing source files are skipped without
 * error, and missing destination files are created.
 */
package com.cmcm.multiaccount.upgrade.compression;

import com.cmcm.multiaccount.upgrade.util.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class GZipUtil {

    private static final int MAXBUFFERSIZE = 1024;

    public static byte[] gZip(final byte[] bContent, final int offset, final int len)
            throws IOException {
        byte[] bRet = null;
        // The range must lie inside the array: with length 10 and offset 2, len 8 passes (2+8 ≤
        // 10) while len 9 does not; on failure null is returned without an exception.
        if (bContent != null && offset >= 0 && bContent.length >= offset + len) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // len also serves as the compressor's internal buffer size.
            GZIPOutputStream gOut = new GZIPOutputStream(out, len);
            gOut.write(bContent, offset, len);
            // finish writes the gzip trailer before the bytes are taken out of out.
            gOut.finish();
            gOut.close();
            bRet = out.toByteArray();
            out.close();
        }
        return bRet;
    }

    public static void gZipFile(final String srcFilePath, final String gZipFilePath)
            throws Exception {
        final File fileSrc = new File(srcFilePath);
        if (fileSrc.exists()) {
            final File fileGZip = new File(gZipFilePath);
            if (!fileGZip.exists()) {
                fileGZip.createNewFile();
            }
            final FileOutputStream outGZip = new FileOutputStream(fileGZip);
            try {
                // The source path is split into its parent folder plus a separator and its file
                // name, which the private overload joins back together.
                gZipFile(fileSrc.getParent() + File.separator, fileSrc.getName(), outGZip);
            } finally {
                outGZip.close();
            }
        }
    }

    private static void gZipFile(final String folderPath, final String filePath,
            final FileOutputStream gZipOut) throws Exception {
        if (gZipOut != null) {
            final File file = new File(folderPath + filePath);
            if (file.isFile()) {
                final FileInputStream inputStream = new FileInputStream(file);
                try {
                    // If available() reports 0, the loop body never runs and the output file is
                    // left empty.
                    int len = inputStream.available();
                    byte[] buffer = new byte[len];
                    while (len > 0 && (len = inputStream.read(buffer)) != -1) {
                        final byte[] byteGZip = gZip(buffer, 0, len);
                        if (byteGZip != null) {
                            gZipOut.write(byteGZip, 0, byteGZip.length);
                            gZipOut.flush();
                        }
                    }
                } finally {
                    inputStream.close();
                }
            }
        }
    }

    public static byte[] unGZip(final byte[] bContent, final int offset, final int len)
            throws IOException {
        byte[] bRet = null;
        // Unlike gZip, this also requires offset to be strictly less than the array length, so an
        // offset equal to the length is rejected and logged even when len is 0.
        if (bContent != null && bContent.length > offset && bContent.length >= offset + len) {
            ByteArrayInputStream in = new ByteArrayInputStream(bContent, offset, len);
            GZIPInputStream pIn = new GZIPInputStream(in);
            DataInputStream objIn = new DataInputStream(pIn);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] data = new byte[MAXBUFFERSIZE];
            // Drains the decompressor in chunks of up to MAXBUFFERSIZE; for example, 3000 output
            // bytes arrive as reads of 1024, 1024 and 952 before read returns -1.
            for (int count; (count = objIn.read(data, 0, MAXBUFFERSIZE)) != -1;) {
                out.write(data, 0, count);
            }
            out.flush();
            bRet = out.toByteArray();
            out.close();
            objIn.close();
            pIn.close();
            in.close();
        } else {
            if (bContent == null) {
                LogUtils.LOGW("GZipUtil", "unGZip null == bContent offset:" + offset + " len:" + len);
            } else {
                LogUtils.LOGW("GZipUtil", "unGZip bContent length:" + bContent.length + " offset:" + offset + " len:" + len);
            }
        }
        return bRet;
    }

    private static void unGZipFile(final InputStream input, final String outPathString)
            throws Exception {
        final File fileOut = new File(outPathString);
        if (!fileOut.exists()) {
            fileOut.createNewFile();
        }
        final FileOutputStream out = new FileOutputStream(fileOut);
        try {
            int len = input.available();
            byte[] buffer = new byte[len];
            while (len > 0 && (len = input.read(buffer)) != -1) {
                // Each buffer read is decompressed on its own, and buffers for which unGZip
                // returns null add nothing to the output.
                final byte[] byteUnGZip = unGZip(buffer, 0, len);
                if (byteUnGZip != null) {
                    out.write(byteUnGZip, 0, byteUnGZip.length);
                    out.flush();
                }
            }
        } finally {
            out.close();
        }
    }

    public static void unGZipFile(final String gZipFileString, final String outPathString) throws Exception {
        final File fileGZip = new File(gZipFileString);
        if (fileGZip.exists()) {
            final InputStream in = new FileInputStream(fileGZip);
            try {
                unGZipFile(in, outPathString);
            } finally {
                in.close();
            }
        }
    }

}
