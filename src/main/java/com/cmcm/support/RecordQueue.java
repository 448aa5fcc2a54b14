/*
 * Buffers records in an AsyncQueue of up to 10000 entries, and its consumer writes each record
 * through a ReportClient it creates. enqueue only adds to the queue. initialize must succeed
 * before enqueue is called, because the queue is built only after the client initializes.
 */
package com.cmcm.support;

import com.cmcm.support.async.AsyncQueue;

public class RecordQueue {
    private AsyncQueue<QueuedRecord> queue = null;
    private ReportClient writer = null;

    public boolean initialize(SupportContext supportContext) {
        writer = new ReportClient();
        boolean opened = false;
        if (writer != null) {
            if (writer.initialize(supportContext)) {
                opened = true;
                queue = new AsyncQueue.Builder<QueuedRecord>().setCapacity(10000)
                        .setConsumer(new AsyncQueue.Consumer<QueuedRecord>() {
                            @Override
                            public void consume(QueuedRecord recordTask) {
                                writeRecord(recordTask);
                            }
                        }).build();
            }
        }
        return opened;
    }

    public void enqueue(String data, String tableName) {
        QueuedRecord task = new QueuedRecord(data, tableName);
        // Until initialize has returned true, queue is still null here.
        queue.add(task);
    }

    private boolean writeRecord(QueuedRecord r) {
        // The consumer discards this result, so a failed write is not retried.
        return writer.write(r.data, r.tableName);
    }

    public static class QueuedRecord {

        public String data = null;
        public String tableName = null;

        public QueuedRecord(String data, String tableName) {
            this.data = data;
            this.tableName = tableName;
        }
    }
}
