package com.cmcm.multiaccount.upgrade.download;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Download events of one task, written by hand in the form an AIDL interface takes. The
 * callbacks live in the service's process, so no binder proxy is needed.
 */
public interface IDownloadCallback extends IInterface {
    void onStart(DownloadBean bean) throws RemoteException;

    void onRestoreDownload(DownloadBean bean) throws RemoteException;

    void onWait(DownloadBean bean) throws RemoteException;

    void onUpdate(DownloadBean bean) throws RemoteException;

    void onComplete(DownloadBean bean) throws RemoteException;

    void onFail(DownloadBean bean) throws RemoteException;

    void onResume(DownloadBean bean) throws RemoteException;

    void onStop(DownloadBean bean) throws RemoteException;

    void onCancel(DownloadBean bean) throws RemoteException;

    void onDestroy(DownloadBean bean) throws RemoteException;

    void onConnectionSuccess(DownloadBean bean) throws RemoteException;

    void onException(DownloadBean bean, int errorCode, ErrorDispatchResult result) throws RemoteException;

    /** Callbacks with the same id count as one. */
    long getId() throws RemoteException;
}
