/*
 * Keeps one shared, reusable byte buffer behind a lazily created singleton, starting at 4096
 * bytes. read fills it from an input stream, and callers then take the bytes from getStream.
 * Because read may swap in a larger buffer, getStream should be called after read.
 */
package com.cmcm.multiaccount.upgrade.util;

import java.io.IOException;
import java.io.InputStream;

public class StreamMgr {
    private final static int CAPACITY = 512;
    private final static int DEFAULT_CAPACITY = 4096;
    private static StreamMgr instance = null;

    private byte[] stream = null;

    private StreamMgr() {
        this.stream = new byte[DEFAULT_CAPACITY];
    }

    public static synchronized StreamMgr getInstance() {
        if (instance == null) {
            instance = new StreamMgr();
        }
        return instance;
    }

    public byte[] getStream() {
        return stream;
    }

    public byte[] allocationByte(byte[] oldBuffer) {
        // Copies into a new array 512 bytes longer; the stored buffer is not replaced.
        byte[] newBuffer = new byte[ oldBuffer.length + CAPACITY ];
        System.arraycopy(oldBuffer, 0, newBuffer, 0, oldBuffer.length);
        return newBuffer;
    }

    /**
     * 扩容字节数组，增加capacity个字节
     */
    public byte[] allocationByte(byte[] oldBuffer, int capacity) {
        byte[] newBuffer = new byte[ oldBuffer.length + capacity ];
        System.arraycopy(oldBuffer, 0, newBuffer, 0, oldBuffer.length);
        return newBuffer;
    }

    /**
     * 读取流文件到字节数组
     * @return 实际字节数组大小
     * @throws IOException
     */
    public int read(InputStream inputStream) throws IOException {
        //得到文件大小
        int realLen = inputStream.available();
        // The size comes from available(); when that reports 0 or less, read returns -1 without
        // reading.
        if (realLen > 0) {
            if (stream.length < realLen) {
                //说明有余数，已经补1了
                int len = realLen / CAPACITY + 1;
                // The new size rounds up to a multiple of 512: 1000 bytes gives 1000/512+1 = 2
                // blocks, or 1024; exactly 1024 gives 3 minus 1, still 1024.
                if (realLen % CAPACITY == 0) {
                    len -= 1;
                }
                stream = new byte[len * CAPACITY];
            }
            int off = 0;
            // Loops because one read may return fewer bytes; end of stream stops early, and the
            // count actually read is returned.
            while (off < realLen) {
                int n = inputStream.read(stream, off, realLen - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
            realLen = off;
        } else {
            realLen = -1;
        }
        return realLen;
    }
}
