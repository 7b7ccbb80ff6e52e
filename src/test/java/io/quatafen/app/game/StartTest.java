/*
 * Starts the app with no server, so loading ends on the gateway-down scene, and retries once while
 * the gateway is still down. It then starts StubServer and retries into the main menu, with the
 * assets cached on disk.
 */
package io.quatafen.app.game;

import io.quatafen.stubs.StubServer;

import org.junit.Test;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import static io.quatafen.app.game.HeadlessGame.click;
import static io.quatafen.app.game.HeadlessGame.onApp;
import static io.quatafen.app.game.HeadlessGame.shows;
import static io.quatafen.app.game.HeadlessGame.waitFor;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StartTest {

    @Test
    public void loadsFromTheGatewayAndRetriesWhenItIsDown() throws Exception {
        final GameApp app = HeadlessGame.start(HeadlessGame.bridge("US"));
        assertTrue(onApp(() -> shows(app.scenesManager.LOADING)));
        waitFor("the gateway error", () -> shows(app.scenesManager.ERROR_GATEWAY_DOWN), 20000);

        // A retry while the gateway is still down fails again, and tells its listeners on the app's thread.
        final Thread appThread = onApp(Thread::currentThread);
        final AtomicReference<Thread> listenerThread = new AtomicReference<>();
        // Added on the app's thread; compareAndSet keeps only the first caller's thread, so a
        // later call can't overwrite it.
        onApp(() -> app.assetsJsonManager.addUpdateListener(() -> listenerThread.compareAndSet(null, Thread.currentThread())));
        click("continue-button");
        waitFor("the failed retry", () -> listenerThread.get() != null, 20000);
        // The failed retry's listener call is expected on the same thread that onApp runs on.
        assertSame(appThread, listenerThread.get());
        waitFor("the gateway error again", () -> shows(app.scenesManager.ERROR_GATEWAY_DOWN), 20000);

        final StubServer server = StubServer.start();
        try {
            click("continue-button");
            waitFor("the main menu", () -> shows(app.scenesManager.MAIN_MENU), 20000);
            assertTrue(app.assetsJsonManager.isLoaded());
            // One cached file per texture in the assets JSON, found in the assets directory under
            // the working directory.
            final File[] cached = new File("assets").listFiles();
            assertTrue(cached != null && cached.length == app.assetsJsonManager.getAssetsJson().textureDict.size());
        } finally {
            server.stop();
        }
    }
}
