/*
 * Cache record that stores a tag, a last-modified string, a compression flag and a data block in a
 * length-prefixed binary layout for Db. Each string is written as an int byte count followed by
 * its UTF-8 bytes, then one flag byte, then an int length and the raw data. ReadDataFromStream
 * reads the fields back in the same order. Before each field it checks the count of bytes that
 * remain, and it stops quietly at the first field that does not fit, so later fields keep their
 * reset values. The url lives only in memory and is never streamed.
 */
package com.cmcm.multiaccount.upgrade.model;

import com.cmcm.multiaccount.upgrade.compression.CompressMgr;
import com.cmcm.multiaccount.upgrade.util.DecodeHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AppCacheModel extends IDBModel {
    private String url = "";
    private String tag = "";
    private String lastModified = "";
    private boolean isNeedUnCompress = false;
    /**
     * Held as given. When isNeedUnCompress is set, reading replaces it with the uncompressed
     * bytes, so getData returns the uncompressed form.
     */
    private byte[] data = null;

    public AppCacheModel() {
        mModelType = ModelType.Model_AppCache;
    }

    @Override
    public void ReadDataFromStream(DataInputStream in) throws IOException {
        // Every bounds check below compares against this one up-front count.
        int totalLen = in.available();
        if (totalLen <= 0) {
            return;
        }

        int readLen = 0;

        if (totalLen >= 4) {
            int len = in.readInt();
            readLen += 4;
            // A negative length, or one longer than the rest of the stream, ends reading with
            // every field at its default. For example, with 10 bytes available a length of 7 stops
            // because 7 + 4 > 10.
            if (len < 0 || totalLen < (len + 4)) {
                return;
            }
            if (len > 0) {
                byte[] bytes = new byte[len];
                in.read(bytes);
                readLen += len;
                DecodeHelper decode = new DecodeHelper(bytes);
                tag = decode.decodeStr(len);
            }
        } else {
            return;
        }

        if (totalLen >= readLen + 4) {
            int len = in.readInt();
            readLen += 4;
            if (len < 0 || totalLen < (readLen + len)) {
                return;
            }
            if (len > 0) {
                byte[] bytes = new byte[len];
                in.read(bytes);
                readLen += len;
                DecodeHelper decode = new DecodeHelper(bytes);
                lastModified = decode.decodeStr(len);
            }
        } else {
            return;
        }

        if (totalLen >= readLen + 1) {
            byte flag = in.readByte();
            readLen += 1;
            // Any nonzero byte means compressed, which matches the 1 written by WriteDataToStream.
            if (flag == 0) {
                isNeedUnCompress = false;
            } else {
                isNeedUnCompress = true;
            }
        } else {
            return;
        }

        if (totalLen >= readLen + 4) {
            int len = in.readInt();
            readLen += 4;
            // A zero or too-large data length leaves data null. Data is the last field, so nothing
            // else is skipped.
            if (len > 0 && totalLen >= (readLen + len)) {
                data = new byte[len];
                in.read(data);
                readLen += len;

                if (isNeedUnCompress) {
                    data = CompressMgr.UnCompressStream(data, 0, data.length);
                }
            }
        }
    }

    @Override
    public void WriteDataToStream(DataOutputStream out) throws IOException {
        // Field order must match ReadDataFromStream: tag, lastModified, flag, then data.
        byte[] strByteArray = tag.getBytes("UTF-8");
        out.writeInt(strByteArray.length);
        out.write(strByteArray);

        strByteArray = lastModified.getBytes("UTF-8");
        out.writeInt(strByteArray.length);
        out.write(strByteArray);


        if (isNeedUnCompress) {
            out.writeByte(1);
        } else {
            out.writeByte(0);
        }

        if (data == null) {
            // A null block is written as length 0, and reading leaves that as null.
            out.writeInt(0);
        } else {
            out.writeInt(data.length);
            out.write(data);
        }
    }


    @Override
    public void reset() {
        // url is kept across reset, while every field the stream carries goes back to its default.
        tag = "";
        lastModified = "";
        isNeedUnCompress = false;
        data = null;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        // Null is ignored, so url is never null; the setters for tag and lastModified follow the
        // same rule.
        if (url != null) {
            this.url = url;
        }
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        if (tag != null) {
            this.tag = tag;
        }
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModifed) {
        if (lastModifed != null) {
            this.lastModified = lastModifed;
        }
    }

    public void setIsNeedUnCompress(boolean isNeedUnCompress) {
        this.isNeedUnCompress = isNeedUnCompress;
    }

    public boolean getIsNeedUnCompress() {
        return isNeedUnCompress;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
