/** Stand-in for play-services-tasks, whose served versions fail at run time on basement 8.4.0: only the members this app calls. */
package com.google.android.gms.tasks;

/** A task that has already completed, with or without an exception; listeners are called at once. */
public class Task<TResult> {

    private final Exception mException;

    /** A completed task: successful when exception is null, failed otherwise. */
    public Task(Exception exception) {
        mException = exception;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }

    public boolean isSuccessful() {
        return mException == null;
    }

    public Exception getException() {
        return mException;
    }
}
