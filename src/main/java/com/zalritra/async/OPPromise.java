package com.zalritra.async;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * A small promise: a value of type T that arrives later, or a failure of type E. Whoever
 * produces the value calls resolve or reject once; then-callbacks run on the thread that
 * resolves, or at once on the caller's thread if the promise is already resolved.
 */
public class OPPromise<T, E extends Exception> {

    private static final String TAG = "OPPromise";

    /** Receives the resolved value. */
    public interface ThenCallback<A> {
        void accept(A value) throws Exception;
    }

    /** Turns the resolved value into the value of the next promise. */
    public interface ThenFunction<A, B> {
        B apply(A value) throws Exception;
    }

    /** Receives the failure. */
    public interface ErrorCallback<B extends Exception> {
        void accept(B error);
    }

    private enum State {PENDING, RESOLVED, REJECTED}

    /**
     * Leaves PENDING once and never changes again; every read and write is under the lock.
     */
    private State state = State.PENDING;
    private T value;
    /**
     * Filled only while pending; emptied when the promise settles either way.
     */
    private final List<ThenCallback<? super T>> thenCallbacks = new ArrayList<>();
    private E error;
    private final List<ErrorCallback<? super E>> errorCallbacks = new ArrayList<>();

    /**
     * Runs the callback with the value once the promise is resolved; a rejected promise never
     * runs it. An exception thrown by the callback is logged and does not reach the caller.
     */
    public OPPromise<T, E> then(ThenCallback<? super T> callback) {
        T resolvedValue;
        synchronized (this) {
            if (state == State.PENDING) {
                thenCallbacks.add(callback);
                return this;
            }
            if (state == State.REJECTED) {
                return this;
            }
            resolvedValue = value;
        }
        // Runs outside the lock, so other threads are not held up while user code runs.
        runThen(callback, resolvedValue);
        return this;
    }

    /**
     * A promise of what the function makes of this promise's value (when it returns a promise,
     * of that promise's value); it fails when this promise, the function or its promise fails.
     */
    @SuppressWarnings("unchecked")
    public <R> OPPromise<R, E> thenReturn(ThenFunction<? super T, ? extends R> function) {
        OPPromise<R, E> next = new OPPromise<>();
        then(value -> {
            try {
                Object result = function.apply(value);
                // A returned promise is chained, so next settles with that promise's own outcome.
                if (result instanceof OPPromise) {
                    ((OPPromise<R, E>) result).then(next::resolve).error(next::reject);
                } else {
                    next.resolve((R) result);
                }
            } catch (Exception e) {
                // The cast is unchecked: next is rejected with whatever the function threw.
                next.reject((E) e);
            }
        });
        // Only one path fires, since then-callbacks never run on a rejected promise.
        error(next::reject);
        return next;
    }

    /** Settles the promise with a value; only the first resolve or reject counts. */
    public void resolve(T value) {
        List<ThenCallback<? super T>> callbacks;
        synchronized (this) {
            if (state != State.PENDING) {
                return;
            }
            this.value = value;
            this.state = State.RESOLVED;
            // Copied under the lock and run outside it; a later then sees RESOLVED and runs at
            // once.
            callbacks = new ArrayList<>(thenCallbacks);
            thenCallbacks.clear();
        }
        for (ThenCallback<? super T> callback : callbacks) {
            runThen(callback, value);
        }
    }

    /** Settles the promise as failed; pending then-callbacks are dropped. */
    public void reject(E error) {
        List<ErrorCallback<? super E>> callbacks;
        synchronized (this) {
            if (state != State.PENDING) {
                return;
            }
            this.state = State.REJECTED;
            this.error = error;
            thenCallbacks.clear();
            callbacks = new ArrayList<>(errorCallbacks);
            errorCallbacks.clear();
        }
        // Every rejection is logged once, even when nobody listens.
        Log.w(TAG, "promise rejected", error);
        for (ErrorCallback<? super E> callback : callbacks) {
            // Error callbacks are not wrapped: an exception from one skips the rest and reaches
            // the caller of reject.
            callback.accept(error);
        }
    }

    /** Runs the callback with the failure once the promise is rejected (at once if it is already). */
    public OPPromise<T, E> error(ErrorCallback<? super E> callback) {
        // On a resolved promise the callback is never run.
        synchronized (this) {
            if (state == State.PENDING) {
                errorCallbacks.add(callback);
                return this;
            }
            if (state != State.REJECTED) {
                return this;
            }
        }
        // error is fixed once state is REJECTED, so reading it after the lock is consistent.
        callback.accept(error);
        return this;
    }

    private void runThen(ThenCallback<? super T> callback, T resolvedValue) {
        try {
            callback.accept(resolvedValue);
        } catch (Exception e) {
            Log.e(TAG, "then callback failed", e);
        }
    }
}
