package com.google.android.gms.common.api;

/** Stand-in for a play-services pending result that may be cached. */
public class OptionalPendingResult<R> extends PendingResult<R> {

    public OptionalPendingResult(R result) {
        super(result);
    }
}
