package com.zalritra.async;

/**
 * Makes promises that are settled at once: with a value, or with the outcome of a task run now.
 */
public class OPDeferred {

    /** Work that may fail. */
    public interface Task {
        void run() throws Exception;
    }

    /**
     * The promise is already resolved, so then-callbacks run at once on the caller's thread.
     */
    public static <T> OPPromise<T, Exception> when(T value) {
        OPPromise<T, Exception> promise = new OPPromise<>();
        promise.resolve(value);
        return promise;
    }

    /**
     * The task runs on the caller's thread before this returns; an exception it throws becomes the
     * rejection.
     */
    public static OPPromise<Void, Exception> when(Task task) {
        OPPromise<Void, Exception> promise = new OPPromise<>();
        try {
            task.run();
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject(e);
        }
        return promise;
    }
}
