package com.crashlytics.android;

/** Stand-in for Crashlytics: crash() throws, nothing is reported. */
public class Crashlytics {

    private static final Crashlytics INSTANCE = new Crashlytics();

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public void crash() {
        throw new RuntimeException("Crashlytics stand-in: forced crash");
    }
}
