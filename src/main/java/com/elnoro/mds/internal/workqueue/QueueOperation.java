/*
 * Runs one unit of work-queue work as a Runnable whose lifecycle is an atomic state machine, so it
 * can finish inside protectedRun or later from another thread. run moves a waiting operation to
 * busy, may schedule a timeout cancel on the main looper, then calls protectedRun. onCompleted,
 * onError and cancel move it toward finished. Whichever path reaches FINISHED calls onStop, which
 * releases the semaphore given to setQueueBlockingSemaphore and clears pending timeout callbacks.
 */
package com.elnoro.mds.internal.workqueue;

import android.os.Handler;
import android.os.Looper;
import android.os.OperationCanceledException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public abstract class QueueOperation<T> implements Runnable {

    /**
     * Zero disables the timeout, because run only schedules one when timeout is positive.
     */
    private static final long DEFAULT_TIMEOUT_MS = 0;

    /**
     * Atomic so that getAndSet in releaseQueue gives back the permit at most once for each
     * semaphore set.
     */
    private AtomicReference<Semaphore> queueBlockingSemaphore = new AtomicReference<>();

    public static final int STATE_WAITING = 0;
    public static final int STATE_RUNNING_BUSY = 1;
    public static final int STATE_RUNNING = 2; // onError or onCompleted not called yet
    public static final int STATE_STOP_PENDING = 3; // onError or onCompleted called
    public static final int STATE_FINISHED = 4;
    
    private AtomicInteger state = new AtomicInteger(STATE_WAITING);

    private long timeout = DEFAULT_TIMEOUT_MS;

    private Handler timeoutHandler;

    private Object tag;

    @Override
    public final void run() {
        // Not waiting anymore (e.g. already finished): only release the queue
        if (!state.compareAndSet(STATE_WAITING, STATE_RUNNING_BUSY)) {
            // An operation completed or cancelled before it ran never reaches onStop, so this is
            // where its queue permit is returned.
            releaseQueue();
            return;
        }

        // The timeout goes through cancel and so follows the same transitions as onError; onStop
        // removes it if work ends first.
        if (timeout > 0) {
            timeoutHandler = new Handler(Looper.getMainLooper());

            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancel(new TimeoutException("Queue operation timed out"));
                }
            }, timeout);
        }

        try {
            protectedRun();
        }
        catch (Throwable t) {
            // While still busy this only marks stop pending, deferring onStop to the end of run.
            onError(t);
        }

        // Still busy? Change to running. Stop pending? Change to finished and stop
        if (!state.compareAndSet(STATE_RUNNING_BUSY, STATE_RUNNING)) {
            // Example: protectedRun calls onCompleted synchronously, so state goes BUSY to
            // STOP_PENDING, then here to FINISHED, and onStop runs after protectedRun returns.
            if (state.compareAndSet(STATE_STOP_PENDING, STATE_FINISHED)) {
                onStop();
            }
        }
    }

    public int getState() {
        return state.get();
    }

    public void cancel() {
        cancel(new OperationCanceledException("Queue operation cancelled"));
    }

    /**
     * Cancelling is reported as an error, so it does nothing once the operation is stop pending or
     * finished.
     */
    public void cancel(Throwable t) {
        onError(t);
    }

    /**
     * Returning without calling onCompleted or onError leaves the operation RUNNING until one of
     * them is called.
     */
    protected void protectedRun() throws Throwable { }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setQueueBlockingSemaphore(@NonNull Semaphore semaphore) {
        queueBlockingSemaphore.set(semaphore);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * Called before run, this sets FINISHED without onStop, and run later only releases the queue.
     */
    protected void onCompleted(@Nullable T result) {
        // Still busy? Mark stop pending. Running? Change to finished and stop
        if (!state.compareAndSet(STATE_RUNNING_BUSY, STATE_STOP_PENDING)) {
            if (state.compareAndSet(STATE_RUNNING, STATE_FINISHED)) {
                onStop();
            }
            else {
                // was waiting? change to finished. Otherwise nothing.
                state.compareAndSet(STATE_WAITING, STATE_FINISHED);
            }
        }
    }

    protected void onCompleted() {
        onCompleted(null);
    }

    /**
     * The throwable is not used here.
     */
    protected void onError(@Nullable Throwable throwable) {
        if (!state.compareAndSet(STATE_RUNNING_BUSY, STATE_STOP_PENDING)) {
            if (state.compareAndSet(STATE_RUNNING, STATE_FINISHED)) {
                onStop();
            }
            else {
                // was waiting? change to finished. Otherwise nothing.
                state.compareAndSet(STATE_WAITING, STATE_FINISHED);
            }
        }
    }

    /**
     * An override that skips this body leaves the queue blocked and the timeout able to fire.
     */
    protected void onStop() {
        releaseQueue();

        Handler timeoutHandler = this.timeoutHandler;
        if (timeoutHandler != null) timeoutHandler.removeCallbacksAndMessages(null);
    }

    protected void releaseQueue() {
        Semaphore semaphore = queueBlockingSemaphore.getAndSet(null);
        if (semaphore != null) {
            semaphore.release();
        }
    }
}
