/*
 * Process-wide helper that loads, saves and deletes IDBModel records through streams and paths
 * from StreamFactory, choosing what to do by the model's InputType. get marks the model with the
 * requested type and resets it before reading, so a model that loads nothing stays at its
 * defaults. set writes only models whose stored type is file-backed. Database-typed records are
 * accepted by every method but nothing is read, written or deleted for them, yet set and del still
 * return true.
 */
package com.cmcm.multiaccount.upgrade.model;

import com.cmcm.multiaccount.upgrade.model.IDBModel.InputType;
import com.cmcm.multiaccount.upgrade.util.LogUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Db {
    private static Db db = null;

    private Db() {

    }

    public static synchronized Db getDB() {
        if (db == null) {
            db = new Db();
        }

        return db;
    }

    public boolean get(IDBModel par, InputType type) throws IOException {
        boolean result = false;
        // An unknown type returns false and leaves the model unchanged.
        if (InputType.Input_Unknown != type) {
            par.setInputType(type);
            par.reset();

            // Resource and file types both read through StreamFactory; a null stream gives false.
            if (InputType.Input_From_Database != type) {
                InputStream fin = StreamFactory.getInputStream(par);
                if (fin != null) {
                    DataInputStream in = new DataInputStream(fin);
                    try {
                        par.ReadDataFromStream(in);
                    } finally {
                        // Both streams are closed even if reading throws, and the exception goes
                        // on to the caller.
                        fin.close();
                        in.close();
                    }
                    // True means a stream was opened and read, not that any field was found.
                    result = true;
                }
            }
        }

        return result;
    }

    public boolean set(IDBModel par) throws IOException {
        boolean result = false;
        InputType type = par.getInputType();
        // Resource-backed models are never written, so only file and database types get past this
        // check.
        if (InputType.Input_Unknown != type
                && InputType.Input_From_Resource != type) {

            if (InputType.Input_From_File == type) {
                OutputStream fout = StreamFactory.getOutputStream(par);
                // If no output stream is available, the method returns false.
                if (fout == null)
                    return result;
                DataOutputStream out = new DataOutputStream(fout);
                try {
                    par.WriteDataToStream(out);

                    out.flush();
                } finally {
                    out.close();
                    fout.close();
                }
            }
            // The database type reaches this point without writing anything and still returns
            // true.
            result = true;
        }

        return result;
    }

    public boolean del(IDBModel par, InputType type)
            throws FileNotFoundException {
        boolean result = false;
        if (InputType.Input_Unknown != type) {
            if (InputType.Input_From_Database != type) {
                String filepath = StreamFactory.getFilePath(par);
                // A null or empty path returns false, while a file that does not exist still
                // returns true.
                if (filepath == null || filepath.length() <= 0) {
                    return result;
                }
                File file = new File(filepath);
                if (file != null && file.exists()) {

                    LogUtils.LOGW("model", "model del file :" + file.getName() + " path:" + file.getPath());
                    file.delete();
                }
            }
            result = true;

        }

        return result;
    }
}
