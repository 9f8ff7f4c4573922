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

    /** Receives the failure. */
    public interface ErrorCallback {
        void onError(Exception e);
    }

    /** Turns the resolved value into the next step's value, or into a promise of it. */
    public interface ThenFunction<A, R> {
        R apply(A value) throws Exception;
    }

    private enum State {PENDING, RESOLVED, REJECTED}

    private State state = State.PENDING;
    private T value;
    private final List<ThenCallback<? super T>> thenCallbacks = new ArrayList<>();
    private E error;
    private final List<ErrorCallback> errorCallbacks = new ArrayList<>();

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
        runThen(callback, resolvedValue);
        return this;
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
            callbacks = new ArrayList<>(thenCallbacks);
            thenCallbacks.clear();
        }
        for (ThenCallback<? super T> callback : callbacks) {
            runThen(callback, value);
        }
    }

    /** Settles the promise as failed; pending then-callbacks are dropped. */
    public void reject(E error) {
        List<ErrorCallback> callbacks;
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
        Log.w(TAG, "promise rejected", error);
        for (ErrorCallback callback : callbacks) {
            callback.onError(error);
        }
    }

    /** Runs the callback with the failure once the promise is rejected; a resolved promise never runs it. */
    public OPPromise<T, E> error(ErrorCallback callback) {
        synchronized (this) {
            if (state == State.PENDING) {
                errorCallbacks.add(callback);
                return this;
            }
            if (state == State.RESOLVED) {
                return this;
            }
        }
        callback.onError(error);
        return this;
    }

    /**
     * The next step: a promise of what the function makes of the value (when it returns a promise,
     * of that promise's value). A failure here or in the function rejects the next step.
     */
    @SuppressWarnings("unchecked")
    public <R> OPPromise<R, E> thenReturn(final ThenFunction<? super T, ? extends R> function) {
        final OPPromise<R, E> next = new OPPromise<>();
        then(value -> {
            try {
                Object result = function.apply(value);
                if (result instanceof OPPromise) {
                    ((OPPromise<R, E>) result).then(next::resolve).error(e -> next.reject((E) e));
                } else {
                    next.resolve((R) result);
                }
            } catch (Exception e) {
                next.reject((E) e);
            }
        });
        error(e -> next.reject((E) e));
        return next;
    }

    private void runThen(ThenCallback<? super T> callback, T resolvedValue) {
        try {
            callback.accept(resolvedValue);
        } catch (Exception e) {
            Log.e(TAG, "then callback failed", e);
        }
    }
}
