package com.google.android.gms.common.api;

/** Stand-in for a play-services API key, typed by its options. */
public final class Api<O> {
}
