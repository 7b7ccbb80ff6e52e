package com.appodeal.ads.utils;

/** Stand-in for the Appodeal log settings. */
public class Log {

    /**
     * Only verbose exists here; the SDK's enum has other levels too.
     */
    public enum LogLevel {
        verbose
    }
}
