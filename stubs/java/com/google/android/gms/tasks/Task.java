// Stand-in for com.google.android.gms.tasks.Task (Play services tasks): an already finished task that holds its result or its failure.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** Success listeners run only for a task that succeeded. */
    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (exception == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    @Override
    public String toString() {
        return exception == null ? "Task{result=" + result + "}" : "Task{failed: " + exception.getMessage() + "}";
    }
}
