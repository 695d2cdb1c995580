/*
 * Subclasses supply load; execute starts threadCount threads that take items from one concurrent
 * queue until it is empty or the callback stops them, so each item is loaded by exactly one
 * thread. After each item a shared atomic counter rises and the callback gets the done and
 * remaining counts; results can also be gathered in a locked list, in order of completion. execute
 * blocks the calling thread until every worker ends.
 */
package de.mirorix.saveoffline;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Works through a queue of inputs with several threads and waits until all are done.
 */
public abstract class ParallelLoader<I, R> {

    /**
     * Follows the progress and may stop the work between two items.
     */
    public interface Callback<P> {
        void onProgress(P progress, int done, int todo);

        /**
         * Read before each item is taken, so an item already loading still finishes.
         */
        boolean isStopped();
    }

    private final int threadCount;
    private final Queue<I> queue;
    private final int total;
    private final AtomicInteger done = new AtomicInteger();
    private final List<R> results = new ArrayList<>();
    private boolean collectResults;
    private Callback<Void> callback;

    public ParallelLoader(int threadCount, Queue<I> inputs) {
        // Zero or a negative count still gives one thread.
        this.threadCount = Math.max(1, threadCount);
        // Works on a copy, so the caller's queue is not drained; total is fixed here.
        this.queue = new ConcurrentLinkedQueue<>(inputs);
        this.total = inputs.size();
    }

    protected abstract R load(I input);

    public void setCollectResults(boolean collectResults) {
        this.collectResults = collectResults;
    }

    public void setCallback(Callback<Void> callback) {
        this.callback = callback;
    }

    public Collection<R> getResults() {
        synchronized (results) {
            // Null when results are not collected; otherwise a copy taken under the lock.
            return collectResults ? new ArrayList<>(results) : null;
        }
    }

    public int getDoneCount() {
        return done.get();
    }

    /**
     * Runs until the queue is empty or the callback stops it.
     */
    public void execute() {
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < threadCount; i++) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    I input;
                    // isStopped is checked first, so a stopped loader takes no further item.
                    while (!isStopped() && (input = queue.poll()) != null) {
                        R result = load(input);
                        if (collectResults) {
                            synchronized (results) {
                                results.add(result);
                            }
                        }
                        // Example: with 10 inputs the third finished item gives onProgress(null,
                        // 3, 7); calls from different threads may arrive out of order.
                        int count = done.incrementAndGet();
                        if (callback != null) {
                            callback.onProgress(null, count, total - count);
                        }
                    }
                }
            });
            threads.add(thread);
            thread.start();
        }
        for (Thread thread : threads) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Clearing the queue makes the workers stop after their current item; the
                // interrupt flag is restored and execute returns without waiting for them.
                queue.clear();
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private boolean isStopped() {
        return callback != null && callback.isStopped();
    }
}
