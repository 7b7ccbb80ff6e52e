package io.quatafen.stubs;

import io.quatafen.app.DesktopLauncher;

/**
 * Starts the stand-in servers, then the desktop game, in one JVM (the README's run command).
 */
public class PlayWithStubs {

    public static void main(String[] args) throws Exception {
        StubServer.start();
        DesktopLauncher.main(args);
        System.exit(0);
    }
}
