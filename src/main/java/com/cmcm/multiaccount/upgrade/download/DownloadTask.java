/*
 * Downloads one file described by a DownloadBean and reports each stage to a DownloadTaskListener.
 * start runs a background thread that probes the URL with a last-byte range request and reads the
 * total size and an optional MD5 header. It then compares the temporary and final files on disk
 * against that size, and either finishes at once, resumes from a saved offset, or restarts from
 * zero. The transfer itself is handed to a DownloadThread, which calls back into this task. The
 * task keeps that thread in mThreads until taskFinished removes it, and pause, stopTask and resume
 * work through those threads and the bean's state.
 */
package com.cmcm.multiaccount.upgrade.download;

import android.content.Context;
import android.net.Uri;

import com.cmcm.multiaccount.upgrade.util.Commons;
import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.upgrade.util.MD5;
import com.cmcm.multiaccount.upgrade.util.NetUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DownloadTask implements DownloadThread.IDownloadThreadListener {

    private static final String TAG = "DownloadTask";
    public static final int MAX_RETRY_COUNT = 0 ;
    public DownloadBean mBean;
    private Context mContext;
    /**
     * Filled from the "MD5" response header on every start; null when the header is absent, which
     * makes checkMd5 report a match.
     */
    private String mMd5;
    public Object mFileLocker = new Object();
    /**
     * Threads started by reallyDownload; pause and stopTask walk this list, and taskFinished
     * removes each thread when it reports back.
     */
    private ArrayList<DownloadThread> mThreads = new ArrayList<DownloadThread>();
    /**
     * Partial data lives at the bean's bak path; rename moves it to mBean.mPath once its length
     * equals the total size.
     */
    public File mDownloadTmpFile;
    public RandomAccessFile mRandomFile;
    /**
     * reallyDownload starts a thread only while this is false.
     */
    public boolean mMulThread = false;
    public DownloadTaskListener mListener;
    public int mRetryCount =  0;
    public boolean mMd5Checked = false;

	public DownloadTask(DownloadBean bean , Context context) {
		this.mBean = bean ;
        this.mContext = context;
	}
	
	public void setListener(DownloadTaskListener listener){
		this.mListener = listener;
	}
	
	public boolean downloadNow(){
		return mBean.mDownloadNow;
	}
	
	/**
	 * Matches only when both arguments are non-null and equal the bean's URL and save path, so a
	 * null argument is never a match.
	 */
	public boolean isEqual(String url ,String path ){
		if(url != null && path != null && url.equals(mBean.mUrl) && path.equals(mBean.mPath) ){
			return true ;
		}
		return false ;
	}
    /**
     * Starts a single DownloadThread covering the whole remaining range, from mBean.mStartPos with
     * mBean.mTotleSize as its length; both are set by start before this runs.
     */
    private void reallyDownload() {
        if(!mMulThread){
            LogUtils.LOGD(TAG, "reallyDownload runable.run()") ;
            DownloadPart part = new DownloadPart();
            part.mStartPos = mBean.mStartPos;
            part.mContentLen = mBean.mTotleSize;
            LogUtils.LOGD(TAG, "reallyDownload runable.run()  2") ;

            // This task is passed twice, as the owning task and as the listener that receives
            // taskFinished.
            DownloadThread downloadThread = new DownloadThread(this, mContext,this ,part);
            downloadThread.setName(DownloadThread.class.getName());
            mThreads.add(downloadThread);
            LogUtils.LOGD(TAG, "reallyDownload runable.run()  3") ;

            downloadThread.start();
            LogUtils.LOGD(TAG, "reallyDownload runable.run()  4") ;
        }
    }

    /**
     * All network and file work runs on a new thread, so callers return at once and every listener
     * callback arrives off the caller's thread.
     */
    public void start(String source){
        LogUtils.LOGD("MainActivity", "[DownloadTask.start] source=" + source) ;
        Thread task = new Thread() {
            @Override
            public void run() {
                LogUtils.LOGD(TAG, "task.run 0") ;

                super.run();
                mListener.onStart(mBean);
                HttpURLConnection con = null;
                try{
                    LogUtils.LOGD(TAG, "task.run 1") ;
                    con = openConnection(mBean.mUrl);
                    LogUtils.LOGD(TAG, "task.run 2") ;

                }catch( Exception e ){
                    e.printStackTrace();
                }finally{
                    // Any exception from openConnection leaves con null, so this finally reports
                    // error 1 and ends the run.
                    if(con == null ){
                        mListener.onError(mBean , 1);
                        return ;
                    }
                }
                int responseCode = -1;
                try {
                    LogUtils.LOGD(TAG, "task.run 3") ;
                    responseCode = con.getResponseCode() ;
                } catch (IOException e) {
                    e.printStackTrace();
                    con.disconnect();
                    mListener.onError(mBean , 1);
                    return ;
                }catch(Exception e){
                    con.disconnect();
                    e.printStackTrace();
                    mListener.onError(mBean , 1);
                    return ;
                }
                LogUtils.LOGD(TAG, "task.run 4") ;
                AsrFilter filter = new AsrFilter();
                // Any status starting with "2" passes; for example, 206 continues while 304 is
                // reported as error 1.
                if(!String.valueOf(responseCode).startsWith("2")){
                    con.disconnect();
                    mListener.onError(mBean , 1);
                    return ;
                }else{
                    LogUtils.LOGD(TAG, "task.run 5") ;
                    // A 2xx reply whose content type AsrFilter flags is rejected with error 5
                    // before any file is touched.
                    if(filter.isAsrResponse(con.getContentType())){
                        LogUtils.LOGD(TAG, "task.run 5 0") ;
                        con.disconnect();
                        mListener.onError(mBean , 5);
                        return ;
                    }
                }
                LogUtils.LOGD(TAG, "task.run 6") ;
                try {
                    long content_length;
                    // With "bytes 999-999/1000" the text after the slash, "1000", is the total
                    // size; Commons.parseLong also receives Content-Length as its second argument.
                    String field = con.getHeaderField("content-range");
                    LogUtils.LOGD(TAG, "0 content_length:" + field);
                    if (field != null) {
                        int index = field.indexOf("/");
                        if (index >= 0) {
                            String temp = field.substring(index + 1, field.length());
                            content_length = Commons.parseLong(temp, con.getContentLength());
                            LogUtils.LOGD(TAG, "1 content_length:" + content_length);
                        } else {
                            content_length = con.getContentLength();
                            LogUtils.LOGD(TAG, "2 content_length:" + content_length);
                        }
                    } else {
                        content_length = con.getContentLength();
                        LogUtils.LOGD(TAG, "3 content_length:" + content_length);
                    }

                    mMd5 = con.getHeaderField("MD5");
                    LogUtils.LOGD(TAG, "MD5:" + mMd5);
                    mBean.mTotleSize = content_length;

                    // This sets a process-wide system property, so it also affects later
                    // HttpURLConnection use elsewhere in the process.
                    System.setProperty("http.keepAlive", "false");
                    mDownloadTmpFile = new File(mBean.getBakPath());
                    long fileReallyLen = mDownloadTmpFile.length();
                    // A temporary file already as long as the total is treated as complete: it is
                    // renamed into place and verified without downloading.
                    if(fileReallyLen == mBean.mTotleSize){
                        LogUtils.LOGD(TAG, "task.run 6  0");
                        rename() ;
                        mBean.mDownloadSize = mBean.mTotleSize ;
                        boolean md5Match = checkMd5(mBean.mPath);
                        if(md5Match){
                            mBean.setDlState(5);
                            mListener.onFinished(mBean);
                        }else{
                            mListener.onError(mBean , 7);
                        }
                    } else {
                        // deleteFile also removes the final file and the .cfg file and resets the
                        // offsets to zero.
                        if(fileReallyLen > mBean.mTotleSize){
                            deleteFile();
                        }
                        File file = new File(mBean.mPath);
                        long realLen = file.length();
                        // A final file of the full size from an earlier run is only verified, not
                        // downloaded again.
                        if(realLen == mBean.mTotleSize){
                            LogUtils.LOGD(TAG, "task.run 6  1");
                            mBean.mDownloadSize = mBean.mTotleSize;
                            boolean matchedMd5 = checkMd5(mBean.mPath);
                            if (matchedMd5) {
                                LogUtils.LOGD(TAG, "task.run 6  2");
                                mBean.setDlState(5);
                                mListener.onFinished(mBean);
                            } else {
                                LogUtils.LOGD(TAG, "task.run 6  3");
                                mListener.onError(mBean, 7);
                            }
                        } else {
                            LogUtils.LOGD(TAG, "task.run 6  4");
                            // Past this point the final file is stale, so it is removed before the
                            // transfer rebuilds it from the temporary file.
                            file.delete();
                            // A 200 reply means the server ignored the Range header, so saved
                            // progress cannot be trusted and the download restarts from zero.
                            if(responseCode == 200 ){
                                LogUtils.LOGD(TAG, "task.run 6  5");
                                mBean.mDownloadSize = 0 ;
                                mBean.mStartPos = 0;
                                mListener.onUpdateProcess(mBean);
                                deleteFile();
                            }else if(responseCode == 206){
                                LogUtils.LOGD(TAG, "task.run 6  6");
                                mBean.mDownloadSize = mBean.readDwonloadSize() ;
                                mBean.mStartPos = mBean.mDownloadSize ;
                                if(mBean.mDownloadSize > mBean.mTotleSize){
                                    LogUtils.LOGD(TAG, "task.run 6  7") ;
                                    deleteFile();
                                }
                                if( mBean.mDownloadSize != fileReallyLen){
                                    //重下
                                    LogUtils.LOGD(TAG, "task.run 6  8");
                                    deleteFile();
                                }
                                mListener.onRestoreDownload(mBean);
                            }
                            // The parent folders must exist before createNewFile, which otherwise
                            // throws and ends in error 3.
                            File parent = mDownloadTmpFile.getParentFile();
                            if (!parent.exists()) {
                                parent.mkdirs();
                            }

                            if (!mDownloadTmpFile.exists()) {
                                LogUtils.LOGD(TAG, "task.run 6  9");
                                mDownloadTmpFile.createNewFile();
                            }

                            // begin to call thread to do real download
                            if (con != null) {
                                con.disconnect();
                                con = null;
                            }
                            // When the listener returns true no transfer is started and nothing
                            // more is reported here.
                            boolean checkSdcard = mListener.onCheckSdcard(mBean);
                            if(checkSdcard){
                                LogUtils.LOGD(TAG, "task.run 6  10");
                            }else {
                                reallyDownload();
                            }
                        }
                    }
                    LogUtils.LOGD(TAG, "task.run 7");
                } catch (IOException e) {
                    e.printStackTrace();

                    mListener.onError(mBean, 3);
                } catch ( Exception e ) {
                    e.printStackTrace();
                    mListener.onError(mBean, 1);
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
                LogUtils.LOGD(TAG, "task.run 8") ;
            }
        };
        task.setName(DownloadTask.class.getName()) ;
        task.start();
    }

    /**
     * Returns false without restarting when the bean is in state 3, 12 or 1; otherwise it sets
     * state 1, notifies onResume then onWait, and calls start again, which probes the server anew.
     */
    public boolean resume(String source) {
        boolean ret = false;
        int state = this.mBean.getDlState();
        LogUtils.LOGD(TAG, "downloadtask resume:" + state);
        if (state == 3 || state == 12
                || state == 1) {
            ret = false;
        } else {
            mBean.setDlState(1);
            mListener.onResume(mBean);

            mListener.onWait(mBean);
            start(source + "&&[DownloadTask.resume]");
            ret = true;
        }
        return ret;
    }

    /**
     * Asks each running thread to pause but neither interrupts it nor clears mThreads; it sets
     * state 7 and always returns true.
     */
    public boolean pause() {
        LogUtils.LOGD(TAG, "downloadtask pause 1");
        int size = mThreads.size();
        for (int i = 0; i < size; i++) {
            DownloadThread td = mThreads.get(i);
            td.pauseTask();
        }
        LogUtils.LOGD(TAG, "downloadtask pause 2");

        mBean.setDlState(7);
        mListener.onPause(mBean);
        return true;
    }
    

    /**
     * Unlike pause, this also interrupts any thread still alive after pauseTask.
     */
    public void stopTask() {
    	if(mThreads != null){
    	    int size = mThreads.size();
            for (int i = 0; i <size; i++) {
            	DownloadThread td = mThreads.get(i);
            	if(td != null){
            		td.pauseTask();
            		if(td.isAlive()){
            			td.interrupt();
            		}
            	}
            }
    	}
    	
    	// A bean in state 5, the state set alongside onFinished, keeps it and gets no onStop call.
    	if(5 != mBean.getDlState()){
    		mBean.setDlState(7);
    		mListener.onStop(mBean);
    	}	
    }
    
    /**
     * Logs every response header value; the entry whose key is null carries the status line.
     */
    private void dumpHttpConnection(HttpURLConnection con) {
        Map<String, List<String>> map = con.getHeaderFields();
        Iterator<Map.Entry<String, List<String>>> it = map.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, List<String>> entry = it.next();
            String key = entry.getKey();
            List<String> list = entry.getValue();

            LogUtils.LOGD(TAG, "key : " + key);//key for null: first line for Http respone header
            int size = list.size();
            for (int i = 0; i < size; i++) {
                LogUtils.LOGD(TAG, key + " : " + list.get(i));
            }
        }
    }

    /**
     * Builds a request that fetches only the last byte, so the response reveals the total size and
     * whether ranges are supported without transferring the file.
     */
    private HttpURLConnection openConnection(String downloadUrl) throws Exception {
        HttpURLConnection con;
        URL url = new URL(downloadUrl);

        // A proxy is used only when the network type is not 1 and NetUtils reports a WAP-style
        // connection.
        if (NetUtils.getNetWorkType(mContext) != 1 && NetUtils.isCWWAPConnect(mContext)) {
            Proxy proxy;
            if (NetUtils.getNetWorkType(mContext) == 2) {
                String proxyHost = android.net.Proxy.getDefaultHost();
                int port = android.net.Proxy.getDefaultPort();

                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, port));
            } else {
                // Host falls back from the APN proxy to the default proxy to the URL's own host;
                // port falls back from the APN port to the default port to the URL's port.
                String proxyHost_apn = android.net.Proxy.getHost(mContext);
                int port = android.net.Proxy.getPort(mContext);

                if (proxyHost_apn == null) {
                    proxyHost_apn = android.net.Proxy.getDefaultHost();
                }

                Uri uri = Uri.parse(downloadUrl);

                if (proxyHost_apn == null) {
                    proxyHost_apn = uri.getHost();
                }

                if (-1 == port) {
                    port = android.net.Proxy.getDefaultPort();
                }
                if (-1 == port) {
                    port = uri.getPort();
                }

                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost_apn, port));
            }

            con = (HttpURLConnection)url.openConnection(proxy);
            // This agent is replaced by "NetFox" below, because setRequestProperty overwrites a
            // header of the same name.
            con.setRequestProperty("User-Agent", "cmcm");
            con.setConnectTimeout(60 * 1000);
            con.setReadTimeout(60 * 1000);
            con.setChunkedStreamingMode(40 * 1024);
        } else {
            con = (HttpURLConnection)url.openConnection();
            con.setConnectTimeout(45 * 1000);
            con.setReadTimeout(45 * 1000);
        }

        // Redirects are followed by hand below, so every hop gets the same timeouts, proxy choice
        // and Range header.
        con.setInstanceFollowRedirects(false);
        con.setRequestProperty("User-Agent", "NetFox");
        // A suffix range of one byte: a server that supports ranges answers 206 with a
        // Content-Range such as "bytes 999-999/1000".
        String range_first = "bytes=-1";
        con.setRequestProperty("Range", range_first);
        con.setDoInput(true);

        // This call sends the request, so the connection returned to start has already been
        // answered.
        int responseCode = con.getResponseCode();
        // Only 301 and 302 are followed, recursively through this method; any other status is
        // returned as is.
        if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
            String tmpUrl = con.getHeaderField("location");
            LogUtils.LOGD(TAG, "302:" + tmpUrl);
            con.disconnect();
            con = openConnection(tmpUrl);
        }

        return con;
    }

    /**
     * The old final file and its .cfg file are deleted first so the temporary file can be moved
     * into the final path.
     */
    public void rename() {
        File realFile = new File(mBean.mPath);
        realFile.delete();//下载覆盖

        File file = new File(mBean.mPath + ".cfg");
        file.delete();

        mDownloadTmpFile.renameTo(realFile);
    }

    /**
     * Reads the whole file through an MD5 digest and compares the lowercase hex result with the
     * server header.
     */
    public boolean checkMd5(String absolutePath) {
        boolean match;

        if (mMd5 == null) {
            // no MD5 from the server: nothing to check
            match = true;
        } else {
            String md5 = null;
            try {
                File f = new File(absolutePath);
                MessageDigest digester = MessageDigest.getInstance("MD5");

                // The file is read in 48 KiB chunks, so memory use does not grow with file size.
                byte[] bytes = new byte[48 * 1024];
                FileInputStream fis = new FileInputStream(f);
                try {
                    int byteCount = -1;
                    while ((byteCount = fis.read(bytes)) != -1) {
                        digester.update(bytes, 0, byteCount);
                    }
                } finally {
                    fis.close();
                }

                byte[] digest = digester.digest();
                md5 = MD5.toHexAscii(digest, "").toLowerCase();

                LogUtils.LOGD(TAG, "md5:" + md5);
            } catch (Exception e) {
                e.printStackTrace();
            }

            LogUtils.LOGD(TAG, "server md5:" + mMd5);
            LogUtils.LOGD(TAG, "dl file md5:" + md5);

            // The comparison is case-sensitive, so an uppercase server value never matches; a read
            // failure leaves md5 null, which also counts as a mismatch.
            match = mMd5.equals(md5);
        }

        return match;
    }

    @Override
    public void taskFinished(DownloadThread thread) {
        mThreads.remove(thread);
    }

    /**
     * Removes the temporary, .cfg and final files and resets both progress counters, so the next
     * transfer starts at byte 0.
     */
    public void deleteFile() {
        File file = new File(mBean.getBakPath());
        file.delete();
        file = new File(mBean.mPath + ".cfg");
        file.delete();
        file = new File(mBean.mPath);
        file.delete();
        mBean.mDownloadSize = 0 ;
        mBean.mStartPos = 0;
    }

    @Override
    public String toString(){
    	StringBuilder sb = new StringBuilder() ;
    	sb.append("[") ;
    	sb.append("url=" + mBean.mUrl).append(",") ;
    	sb.append("taskId=" + mBean.mTaskId).append(",") ;
    	sb.append("savePath=" + mBean.mPath);
    	sb.append("]") ;
    	return sb.toString() ;
    }

    /**
     * Callbacks from start, resume, pause and stopTask; start calls them on its background thread.
     */
    public interface DownloadTaskListener {
        void onStart(DownloadBean bean);
        void onError(DownloadBean bean, int errorCode);
        void onFinished(DownloadBean bean);
        void onWait(DownloadBean bean);
        void onResume(DownloadBean bean);
        void onPause(DownloadBean bean);
        void onStop(DownloadBean beans);
        void onUpdateProcess(DownloadBean bean);
        /**
         * A true result stops start from launching the transfer thread.
         */
        boolean onCheckSdcard(DownloadBean bean);
        void onRestoreDownload(DownloadBean bean);
    }
}
