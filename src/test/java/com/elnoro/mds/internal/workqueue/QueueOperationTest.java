/*
 * Tests how a QueueOperation moves through its states and how it hands back its queue-blocking
 * semaphore. Each check reads getState together with the semaphore's permit count, so a missed
 * release or a double release shows up. The cases cover completing inside run and later, a thrown
 * exception, cancelling before and during run, and timeouts that fire on the main looper, driven
 * by Robolectric's clock.
 */
package com.elnoro.mds.internal.workqueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.elnoro.mds.internal.workqueue.QueueOperation.*;

import android.os.Looper;
import android.os.OperationCanceledException;

import java.time.Duration;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QueueOperationTest {

    private static class Op extends QueueOperation<String> {
        final Semaphore semaphore = new Semaphore(1);
        Runnable body = () -> { };
        boolean ran;
        Throwable error;

        Op() {
            // Taking the only permit mimics the queue acquiring it before it runs the operation. A
            // count of 0 then means the permit is still held, 1 means it was released once, and 2
            // would mean it was released twice.
            semaphore.acquireUninterruptibly();
            setQueueBlockingSemaphore(semaphore);
        }

        @Override
        protected void protectedRun() {
            ran = true;
            // Each test sets body to inject its own behaviour; ran records whether protectedRun
            // was reached at all.
            body.run();
        }

        @Override
        protected void onError(Throwable throwable) {
            error = throwable;
            super.onError(throwable);
        }

        void assertState(int state, int permits) {
            assertEquals(state, getState());
            assertEquals(permits, semaphore.availablePermits());
        }
    }

    @Test
    public void completedInsideRunReleasesOnlyAfterRunReturns() {
        Op op = new Op();
        op.body = () -> {
            op.onCompleted("done");
            // Inside run, completing only marks a stop as pending and keeps the permit; the
            // release waits until run returns.
            op.assertState(STATE_STOP_PENDING, 0);
        };
        op.run();
        assertNull(op.error); // a failed check in protectedRun would be caught as an error
        op.assertState(STATE_FINISHED, 1);
    }

    @Test
    public void completedLaterWithoutTimeoutReleasesOnce() throws InterruptedException {
        Op op = new Op();
        op.run();
        // With no timeout set, an hour of looper time leaves the operation running and still
        // holding the permit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        op.assertState(STATE_RUNNING, 0);
        Thread worker = new Thread(() -> op.onCompleted("later"));
        worker.start();
        worker.join();
        op.assertState(STATE_FINISHED, 1);
        // Late calls after the operation has finished are ignored: the state and the single permit
        // stay the same.
        op.onCompleted("again");
        op.onError(new RuntimeException());
        op.assertState(STATE_FINISHED, 1);
    }

    @Test
    public void thrownExceptionEndsAsError() {
        Op op = new Op();
        RuntimeException failure = new RuntimeException();
        op.body = () -> {
            throw failure;
        };
        op.run();
        assertSame(failure, op.error);
        op.assertState(STATE_FINISHED, 1);
    }

    @Test
    public void cancelEndsRunningAndWaitingOperations() {
        Op running = new Op();
        running.run();
        IllegalStateException reason = new IllegalStateException();
        running.cancel(reason);
        assertSame(reason, running.error);
        running.assertState(STATE_FINISHED, 1);

        Op waiting = new Op();
        // Cancelling before run reports OperationCanceledException but keeps the permit (count 0).
        // The later run skips protectedRun and only then releases the permit.
        waiting.cancel();
        assertTrue(waiting.error instanceof OperationCanceledException);
        waiting.assertState(STATE_FINISHED, 0);
        waiting.run();
        assertFalse(waiting.ran);
        waiting.assertState(STATE_FINISHED, 1);
    }

    @Test
    public void timeoutCancelsOnMainLooperUnlessCompletedFirst() {
        Op late = new Op();
        late.setTimeout(100);
        late.run();
        // 99 ms is one short of the 100 ms timeout, so the operation is still running; the next 1
        // ms reaches the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        late.assertState(STATE_RUNNING, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(late.error instanceof TimeoutException);
        late.assertState(STATE_FINISHED, 1);

        Op early = new Op();
        early.setTimeout(100);
        early.run();
        early.onCompleted("early");
        // Because the operation completed first, the pending timeout adds no error when it comes
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertNull(early.error);
        early.assertState(STATE_FINISHED, 1);
    }
}
