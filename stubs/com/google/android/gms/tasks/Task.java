// Stand-in for Play services' Task (com.google.android.gms.tasks, served only as an AAR): a task
// that is already finished, with its result or its failure.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public final class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public TResult getResult() {
        if (exception != null) throw new IllegalStateException(exception);
        return result;
    }

    public Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener) {
        executor.execute(() -> listener.onComplete(this));
        return this;
    }
}
