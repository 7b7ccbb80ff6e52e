package com.google.android.gms.common.api;

/** Stand-in for a play-services pending result: it is ready at once. */
public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /** Calls the callback at once, on the caller's thread. */
    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
