/*
 * Downloads one byte range of a task's file on its own thread and writes it into the task's shared
 * temporary file. run takes the task's file lock and opens a ranged HTTP connection through
 * openConnection. It then checks the status and content type and copies the body at the part's
 * start offset, updating the shared bean's progress as it goes. When the bean's downloaded size
 * reaches the total, the file is renamed and its MD5 checked before onFinished or onError is
 * reported on the task's listener. pauseTask may be called from another thread and is polled
 * between reads, and the part's advancing start position is where a later run resumes from.
 */
package com.cmcm.multiaccount.upgrade.download;

import static com.cmcm.multiaccount.upgrade.util.LogUtils.LOGD;

import android.content.Context;
import android.net.Uri;

import com.cmcm.multiaccount.upgrade.util.Commons;
import com.cmcm.multiaccount.upgrade.util.NetUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public class DownloadThread extends Thread {

    private static final String TAG = "DownloadThread";

    /**
     * Each read from the response stream fills at most this many bytes, 51200, before they are
     * written to the file.
     */
    private static final int BUFFER_SIZE = 50 * 1024;
    /**
     * Public so its owner can read progress. mStartPos is advanced by each written chunk, so after
     * a pause it holds the offset that the next request's Range header starts from.
     */
    public DownloadPart mPartInfo;

    private DownloadTask mTask;

    private Context mContext;

    /**
     * Volatile because pauseTask and resumeTask run on other threads while run polls the flag
     * between reads.
     */
    private volatile boolean mPause = false;

    private IDownloadThreadListener mDownloadThreadListener;

    /**
     * taskFinished is called at the end of run only when the download got past the connection
     * checks. Early returns skip it.
     */
    public interface IDownloadThreadListener {
        public void taskFinished(DownloadThread thread);
    }

    public DownloadThread(DownloadTask task, Context context,
            IDownloadThreadListener listener, DownloadPart partInfo) {
        mTask = task;
        mContext = context;
        mDownloadThreadListener = listener;
        mPartInfo = partInfo;
    }

    /**
     * Holds mTask.mFileLocker for the whole transfer, so threads of one task write to mRandomFile
     * one after another. Errors before the body is read return with onError and no taskFinished
     * call. Later errors go through the catch blocks, and the finally block closes the stream and
     * the file.
     */
    @Override
    public synchronized void run() {
        super.run();
        synchronized (mTask.mFileLocker) {
            LOGD(TAG, "utils download thread.run 0");
            // A pause requested before the lock was taken ends the thread without any listener
            // call.
            if (mPause) {
                LOGD(TAG, "utils download thread.run 0 1");
                return;
            }

            InputStream input = null;

            HttpURLConnection urlConn = null;

            try {
                urlConn = openConnection(mTask.mBean.mUrl);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs even when openConnection threw, because that exception is only printed. A
                // null connection is reported as error 1.
                if (null == urlConn) {
                    LOGD(TAG, "utils download thread.run 0  1");
                    mTask.mListener.onError(mTask.mBean, 1);
                    return;
                }
                int responseCode;
                try {
                    responseCode = urlConn.getResponseCode();
                } catch (IOException e1) {
                    LOGD(TAG, "utils download thread.run 0  2");
                    e1.printStackTrace();
                    urlConn.disconnect();
                    mTask.mListener.onError(mTask.mBean, 1);
                    return;
                }
                AsrFilter AsrFilter = new AsrFilter();
                // Any 2xx status, including 206 for a ranged reply, counts as success. A success
                // whose content type AsrFilter flags is refused with error 5, and any other status
                // gives error 1.
                if (String.valueOf(responseCode).startsWith("2")) {
                    if (AsrFilter.isAsrResponse(urlConn.getContentType())) {
                        LOGD(TAG, "utils download thread.run 0  4");
                        urlConn.disconnect();
                        mTask.mListener.onError(mTask.mBean, 5);
                        return;
                    }
                } else {
                    LOGD(TAG, "utils download thread.run 0  3");
                    urlConn.disconnect();
                    mTask.mListener.onError(mTask.mBean, 1);
                    return;
                }
            }
            try {
                LOGD(TAG, "utils download thread.run 1");
                long content_length = 0;
                // For a ranged reply such as "bytes 1000-1499/2000", the text after the slash,
                // 2000, is the whole file's length, whereas Content-Length would be only this
                // part's 500 bytes.
                String range = urlConn.getHeaderField("content-range");
                if (range != null) {
                    int start = range.indexOf("/");
                    if (start >= 0) {
                        content_length = Commons.parseLong(range.substring(start + 1, range.length()), urlConn.getContentLength());
                        LOGD(TAG, "1 content_length:" + content_length);
                    } else {
                        content_length = urlConn.getContentLength();
                        LOGD(TAG, "2 content_length:" + content_length);
                    }
                } else {
                    content_length = urlConn.getContentLength();
                }

                mTask.mBean.setDlState(3);
                // All parts share this bean, so the total is the full file size and mDownloadSize
                // sums the bytes from every part.
                mTask.mBean.mTotleSize = content_length;

                // Turns off connection reuse for HttpURLConnections opened after this point in the
                // process.
                System.setProperty("http.keepAlive", "false");

                // Created lazily and shared through the task. The finally block closes and clears
                // mRandomFile, so the next part's thread reopens it here.
                if (null == mTask.mDownloadTmpFile) {
                    mTask.mDownloadTmpFile = new File(mTask.mBean.getBakPath());
                }
                if (null == mTask.mRandomFile) {
                    // Mode rws writes each chunk and the file's metadata to storage synchronously.
                    mTask.mRandomFile = new RandomAccessFile(mTask.mDownloadTmpFile, "rws");
                }

                byte[] temp;
                int readLen = 0;
                input = urlConn.getInputStream();
                mTask.mBean.setDlState(3);
                mTask.mListener.onUpdateProcess(mTask.mBean);

                temp = new byte[BUFFER_SIZE];

                if (!mTask.mDownloadTmpFile.exists()) {
                    LOGD(TAG, "utils download thread.run 1  1");
                    mTask.mDownloadTmpFile.createNewFile();
                }

                // without a file to seek in, the transfer and its result handling are skipped
                boolean seekFailed = false;
                // Parts starting at zero are not seeked, so writing begins at the file pointer,
                // which is zero on a freshly opened file.
                if (mPartInfo.mStartPos > 0) {
                    LOGD(TAG, "utils download thread.run 1  2 " + mPartInfo.mStartPos);

                    if (null != mTask.mRandomFile) {
                        mTask.mRandomFile.seek(mPartInfo.mStartPos);
                        LOGD(TAG, "utils download thread.run 1  2  1");
                    } else {
                        LOGD(TAG, "utils download thread.run 1  2  0");
                        seekFailed = true;
                    }
                }
                if (!seekFailed) {
                    // Taken before the loop because mStartPos moves as chunks are written. For
                    // start 1000 and length 500 the part ends at 1500.
                    long partEnd = mPartInfo.mStartPos + mPartInfo.mContentLen;
                    while ((readLen = input.read(temp)) > 0) {
                        // The chunk just read is dropped on pause, before it is written or
                        // counted, so mStartPos stays the offset of the first byte not yet on
                        // disk.
                        if (mPause) {
                            LOGD(TAG, "utils download thread.run 1  3");
                            break;
                        }

                        if (null != mTask.mRandomFile) {
                            mTask.mRandomFile.write(temp, 0, readLen);
                        } else {
                            LOGD(TAG, "utils download thread.run 1  4");
                            break;
                        }

                        mPartInfo.mStartPos += readLen;

                        mTask.mBean.mDownloadSize += readLen;
                        mTask.mListener.onUpdateProcess(mTask.mBean);

                        // Stops once the bean's shared count reaches or passes the total, even if
                        // the server keeps sending.
                        if (mTask.mBean.mDownloadSize == mTask.mBean.mTotleSize) {
                            LOGD(TAG, "utils download thread.run 1  5");
                            break;

                        } else if (mTask.mBean.mDownloadSize > mTask.mBean.mTotleSize) {
                            LOGD(TAG, "utils download thread.run 1  6");
                            break;
                        }
                    }

                    LOGD(TAG, "utils download thread.run 2");

                    // Disconnected and cleared here so the finally block does not disconnect it
                    // again.
                    if (null != urlConn) {
                        LOGD(TAG, "utils download thread.run 3");
                        urlConn.disconnect();
                        urlConn = null;
                        LOGD(TAG, "utils download thread.run 3  1");
                    }

                    if (mTask.mBean.mDownloadSize == mTask.mBean.mTotleSize) {
                        LOGD(TAG, "utils download thread.run 3  2");
                        // The MD5 is checked on mBean.mPath after rename. A match reports
                        // onFinished, and a mismatch reports error 7.
                        mTask.rename();
                        boolean isCorrect = mTask.checkMd5(mTask.mBean.mPath);
                        if (isCorrect) {
                            LOGD(TAG, "utils download thread.run 3 3");
                            mTask.mListener.onFinished(mTask.mBean);
                        } else {
                            LOGD(TAG, "utils download thread.run 3  4");
                            mTask.mListener.onError(mTask.mBean, 7);
                        }
                    } else {
                        LOGD(TAG, "utils download thread.run 3  5");
                        // A paused transfer keeps its partial file and reports nothing, so it can
                        // be resumed. Any other transfer that ends before its part is complete
                        // deletes the file and reports error 6.
                        if (!mPause && mPartInfo.mStartPos < partEnd) {
                            LOGD(TAG, "utils download thread.run 3  6");
                            mTask.deleteFile();
                            mTask.mListener.onError(mTask.mBean, 6);
                        }
                    }
                }

            } catch (IOException e) {
                // I/O failures while reading or writing report error 3, and any other exception
                // reports error 1.
                e.printStackTrace();
                mTask.mListener.onError(mTask.mBean, 3);
            } catch (Exception e) {
                e.printStackTrace();
                mTask.mListener.onError(mTask.mBean, 1);
            } finally {
                LOGD(TAG, "utils download thread.run 3  7");
                if (null != urlConn) {
                    urlConn.disconnect();
                    urlConn = null;
                }

                try {
                    if (null != input) {
                        LOGD(TAG, "utils download thread.run 3  8");
                        input.close();
                        input = null;
                    }

                    // Clearing mTask.mRandomFile after close lets the next thread of the task open
                    // a fresh handle.
                    if (null != mTask.mRandomFile) {
                        LOGD(TAG, "utils download thread.run 3  9");
                        mTask.mRandomFile.close();
                        mTask.mRandomFile = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                LOGD(TAG, "utils download thread.run 4");
            }

            // Reached after every transfer that got past the connection checks, whether it
            // finished, paused or failed.
            mDownloadThreadListener.taskFinished(this);
            LOGD(TAG, "utils download thread.run 5");
        }
    }

    /**
     * Opens a connection for this part's byte range, routing through an HTTP proxy when the
     * network type is not 1 and isCWWAPConnect holds. For types other than 2, the proxy host falls
     * back from the context's setting to the default and then to the URL's own host. The port
     * falls back the same way, ending with uri.getPort, which is -1 when the URL names none. The
     * request is sent here, since getResponseCode is called to detect redirects.
     */
    private HttpURLConnection openConnection(String path) throws Exception {
        HttpURLConnection conn;
        URL url = new URL(path);
        int port = -1;
        if (NetUtils.getNetWorkType(mContext) != 1 && NetUtils.isCWWAPConnect(mContext)) {
            String hostname;
            Proxy proxy;
            if (NetUtils.getNetWorkType(mContext) == 2) {
                hostname = android.net.Proxy.getDefaultHost();
                port = android.net.Proxy.getDefaultPort();
            } else {
                hostname = android.net.Proxy.getHost(mContext);
                port = android.net.Proxy.getPort(mContext);
                if (hostname == null) {
                    hostname = android.net.Proxy.getDefaultHost();
                }
                Uri uri = Uri.parse(path);
                if (hostname == null) {
                    hostname = uri.getHost();
                }
                if (-1 == port) {
                    port = android.net.Proxy.getDefaultPort();
                }
                if (-1 == port) {
                    port = uri.getPort();
                }
            }
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(hostname, port));
            conn = (HttpURLConnection) url.openConnection(proxy);
            conn.setRequestProperty("User-Agent", "NetFox");
            conn.setConnectTimeout(60 * 1000);
            conn.setReadTimeout(60 * 1000);
            conn.setChunkedStreamingMode(40 * 1024);
        } else {
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(45 * 1000);
            conn.setReadTimeout(45 * 1000);
        }

        // Redirects are followed by hand below, so the Range header is sent again to the new
        // location.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("User-Agent", "cmcm");
        // For example, start 1000 and length 500 give "bytes=1000-1499".
        String range = "bytes=" + mPartInfo.mStartPos + "-" + (mPartInfo.mContentLen + mPartInfo.mStartPos - 1);
        conn.setRequestProperty("Range", range);
        conn.setDoInput(true);
        int responsecode = conn.getResponseCode();
        // For 301 or 302 the Location header is opened recursively with the same range, and the
        // last connection reached is returned.
        if (responsecode == HttpURLConnection.HTTP_MOVED_TEMP
                || responsecode == HttpURLConnection.HTTP_MOVED_PERM) {
            String location = conn.getHeaderField("location");
            LOGD(TAG, "302:" + location);
            conn.disconnect();
            conn = openConnection(location);
        }
        return conn;
    }

    /**
     * Only clears the flag. It does not start or rerun the thread.
     */
    public void resumeTask() {
        mPause = false;
        LOGD(TAG, "resumeTask:" + mPause);
    }

    /**
     * Takes effect at the next check in run, either before the lock is taken or after the next
     * read returns.
     */
    public void pauseTask() {
        mPause = true;
        LOGD(TAG, "pauseTask:" + mPause);
    }

}
