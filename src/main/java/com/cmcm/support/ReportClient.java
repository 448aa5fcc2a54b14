package com.cmcm.support;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes each record to its own file in the directory of its priority, named
 * <time in ms>_<sequence>, and owns the BatchReporter that uploads those files. Each file holds
 * one line: table=<table>&<record>.
 */
public class ReportClient {
    private Context context = null;
    private ReportControl control = null;
    private Config config = new Config();
    private BatchReporter batchReporter = new BatchReporter();
    private int sequence = 0;

    public boolean initialize(SupportContext supportContext) {
        context = supportContext.getContext();
        ReportFiles.debug = supportContext.isDebugMode();
        control = new ReportControl(context);
        return batchReporter.initialize(this, context, control, supportContext.getPublicData(),
                new BatchState(context));
    }

    /**
     * Returns false when the file cannot be written. Each write that succeeds asks the batch
     * reporter whether a batch is due.
     */
    public boolean write(String data, String table) {
        File dir = ReportFiles.getDir(context, control.getPriority(table), config.getDirName());
        if (dir == null)
            return false;
        File file = new File(dir, System.currentTimeMillis() + "_" + (++sequence));
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(("table=" + table + "&" + data).getBytes("utf-8"));
        } catch (IOException e) {
            Uploader.log("write failed: " + e);
            file.delete();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        Uploader.log("record written: " + file.getAbsolutePath());
        batchReporter.tryReport();
        return true;
    }

    public Config getConfig() {
        return config;
    }

    public boolean isEnabled() {
        return context != null;
    }

    /**
     * Stays false: the test-mode address in BatchReporter is never contacted.
     */
    public boolean isTestMode() {
        return false;
    }

    /**
     * No key: see ReportControl.getSecretKey.
     */
    public String getKey() {
        return null;
    }

    public static class Config {
        public String getStorageName() {
            return "statistics";
        }

        public String getDirName() {
            return "statistics";
        }

        public long getWifiIntervalMs() {
            return 30 * 60 * 1000L;
        }

        public long getMobileIntervalMs() {
            return 2 * 60 * 60 * 1000L;
        }

        /**
         * A priority directory holding this many files is trimmed by getTrimCount files before
         * a batch.
         */
        public int getBatchSize() {
            return 100;
        }

        public int getTrimCount() {
            return 20;
        }
    }
}
