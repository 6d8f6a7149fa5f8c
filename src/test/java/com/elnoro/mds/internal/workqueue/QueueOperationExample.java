/*
 * Runs three operations one after another on a single worker thread and prints how each one ended.
 * They share a one-permit semaphore that the loop must take before it hands off each operation, so
 * the next one starts only after the previous one gives the permit back. One operation completes
 * inside protectedRun, one completes from another thread, and one never completes and ends through
 * its 500 ms timeout.
 */
package com.elnoro.mds.internal.workqueue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QueueOperationExample {

    /** Prints its tag, its result or error, and its final state when it stops. */
    private abstract static class Printed extends QueueOperation<String> {
        /**
         * Holds the result or the throwable from the last completion callback, so that onStop can
         * print it.
         */
        private Object end;

        Printed(String tag) {
            setTag(tag);
        }

        @Override
        protected void onCompleted(String result) {
            end = result;
            super.onCompleted(result);
        }

        @Override
        protected void onError(Throwable throwable) {
            end = throwable;
            super.onError(throwable);
        }

        @Override
        protected void onStop() {
            System.out.println(getTag() + ": " + end + ", state " + getState());
            super.onStop();
        }
    }

    @Test
    public void runThreeOperations() throws InterruptedException {
        Printed inside = new Printed("inside") {
            @Override
            protected void protectedRun() {
                onCompleted("done in protectedRun");
            }
        };
        Printed later = new Printed("later") {
            @Override
            protected void protectedRun() {
                new Thread(() -> onCompleted("done on another thread")).start();
            }
        };
        Printed timed = new Printed("timed") { };
        timed.setTimeout(500);

        // A single permit lets only one operation hold the queue at a time; the loop blocks in
        // acquire until the running operation ends.
        Semaphore semaphore = new Semaphore(1);
        ExecutorService worker = Executors.newSingleThreadExecutor();
        for (QueueOperation<String> operation : List.of(inside, later, timed)) {
            semaphore.acquire();
            operation.setQueueBlockingSemaphore(semaphore);
            worker.execute(operation);
        }
        worker.shutdown();
        // Returns once every run has returned, but "timed" is still running at that point, waiting
        // for its timeout on the main looper.
        worker.awaitTermination(1, TimeUnit.MINUTES);
        // Robolectric's main looper keeps its own clock: move it past the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(timed.getTimeout()));
        // Blocks until "timed" times out and returns the permit, so the test does not end while an
        // operation is still running.
        semaphore.acquire();
    }
}
