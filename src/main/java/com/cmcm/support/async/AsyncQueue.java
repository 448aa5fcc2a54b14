package com.cmcm.support.async;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A bounded queue drained in order by one worker thread that hands each item to the consumer.
 * add never blocks: an item that finds the queue full is dropped.
 */
public class AsyncQueue<T> {

    public interface Consumer<T> {
        void consume(T item);
    }

    public static class Builder<T> {
        private int capacity = Integer.MAX_VALUE;
        private Consumer<T> consumer = null;

        public Builder<T> setCapacity(int capacity) {
            this.capacity = capacity;
            return this;
        }

        public Builder<T> setConsumer(Consumer<T> consumer) {
            this.consumer = consumer;
            return this;
        }

        public AsyncQueue<T> build() {
            return new AsyncQueue<T>(capacity, consumer);
        }
    }

    private final BlockingQueue<T> items;

    private AsyncQueue(int capacity, final Consumer<T> consumer) {
        items = new LinkedBlockingQueue<T>(capacity);
        Thread worker = new Thread("AsyncQueue") {
            @Override
            public void run() {
                try {
                    while (true) {
                        consumer.consume(items.take());
                    }
                } catch (InterruptedException e) {
                    // the worker ends
                }
            }
        };
        worker.setDaemon(true);
        worker.start();
    }

    public void add(T item) {
        items.offer(item);
    }
}
