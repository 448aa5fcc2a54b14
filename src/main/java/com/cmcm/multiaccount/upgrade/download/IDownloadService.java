package com.cmcm.multiaccount.upgrade.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;

/**
 * DownloadService's interface, written by hand in the form an AIDL interface takes. Its Stub is a
 * local binder: DownloadService runs in the app's own process and the callbacks it receives are
 * plain objects, so asInterface hands back the service's Stub itself.
 */
public interface IDownloadService extends IInterface {

    abstract class Stub extends Binder implements IDownloadService {
        private static final String DESCRIPTOR = "com.cmcm.multiaccount.upgrade.download.IDownloadService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** Null for a null binder or one from another process. */
        public static IDownloadService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return (local instanceof IDownloadService) ? (IDownloadService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    boolean addDownloadBean(DownloadBean bean) throws RemoteException;

    void addDownloadBeanImpl(long taskId) throws RemoteException;

    boolean deleteTaskById(long taskId) throws RemoteException;

    boolean deleteTaskByList(List list) throws RemoteException;

    boolean pauseTaskById(long taskId) throws RemoteException;

    boolean continueTaskById(long taskId) throws RemoteException;

    boolean pauseOrContinueTask(long taskId) throws RemoteException;

    DownloadBean getUtilsDownloadBean(long taskId) throws RemoteException;

    void removeDownloadTaskListener(long taskId, IDownloadCallback callback) throws RemoteException;

    long addDownloadTaskListener(long taskId, IDownloadCallback callback) throws RemoteException;

    Map getDownloadConcurrentHashMap() throws RemoteException;

    List getCompleteIdsByPkgName(String pkgName) throws RemoteException;

    List getDownloadCompleteList() throws RemoteException;

    List getDownloadingTaskSortByTime() throws RemoteException;

    List getInstalledTaskList() throws RemoteException;

    void removeDownloadCompleteItem(long taskId) throws RemoteException;

    void addInstalledPackage(String packageName) throws RemoteException;
}
