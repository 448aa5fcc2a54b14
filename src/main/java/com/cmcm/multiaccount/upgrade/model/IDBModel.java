/*
 * Base for records that Db streams in and out: subclasses supply the binary layout and a reset to
 * defaults, and the base holds the record kind and its source. A new model starts as
 * Input_Unknown, which Db treats as nothing to load, save or delete until a type is set.
 */
package com.cmcm.multiaccount.upgrade.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class IDBModel {

    public abstract void ReadDataFromStream(DataInputStream in) throws IOException;

    public abstract void WriteDataToStream(DataOutputStream out) throws IOException;

    public abstract void reset();

    private InputType mInputType;
    protected ModelType mModelType;

    public IDBModel() {
        mInputType = InputType.Input_Unknown;
    }

    public ModelType getModelType() {
        return mModelType;
    }

    public void setInputType(InputType type) {
        mInputType = type;
    }

    public InputType getInputType() {
        return mInputType;
    }

    public enum ModelType {
        Model_AppCache,
        Model_DownloadApk,
        Model_PushServiceID,
        Model_UpgradeApk,
        Model_AppReport,
        Model_PushRecord,
        Model_AppMD5,
        Model_AppAction,
        Model_AppRunStat,
        Model_SmsFunUse,
        Model_PushMessageID
    }

    public enum InputType {
        Input_Unknown,
        Input_From_Resource,
        Input_From_File,
        Input_From_Database
    }
}
