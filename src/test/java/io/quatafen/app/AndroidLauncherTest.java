/*
 * Drives the real AndroidLauncher under Robolectric, with a StubServer started for each test. Each
 * test resets the Appodeal and Firebase statics, builds the activity, takes the GameApp through
 * getApp, then does by hand the part of create its subject needs. Game-thread calls run on a
 * thread that is joined at once, and idling the main looper delivers what the bridges post to the
 * UI thread. runUntil takes the place of frames by advancing currTimeMs and running Scheduler
 * until a condition holds. After each test the scheduler is run once more and the server stops.
 */
package io.quatafen.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Looper;

import com.appodeal.ads.Appodeal;
import com.badlogic.gdx.Gdx;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.quatafen.app.game.AdsManager;
import io.quatafen.app.game.Cookies;
import io.quatafen.app.game.GameApp;
import io.quatafen.app.platform.PlatformBridge;
import io.quatafen.app.utils.Scheduler;
import io.quatafen.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Android start and the jobs of its bridges, on the launcher activity under Robolectric.
 * GameApp.create never runs here (no GL frame is drawn), so each test calls what create would
 * call for its piece and drives Scheduler.run itself. Tests share the sandbox, so the stand-ins'
 * static state is reset before each one. TLS stays the JVM's, as on desktop, for the stand-in
 * gateway (Conscrypt fails its handshake).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(instrumentedPackages = "com.badlogic.gdx.backends.android", shadows = ShadowAndroidGraphics.class)
public class AndroidLauncherTest {

    private StubServer server;
    private AndroidLauncher launcher;
    private GameApp app;

    @Before
    public void start() throws Exception {
        Appodeal.initialized = Appodeal.consent = Appodeal.loaded = false;
        Appodeal.activity = null;
        Appodeal.shows = 0;
        FirebaseAnalytics.getInstance(null).setUserId(null);
        StubServer.reset();
        server = StubServer.start();
        // setup drives the activity through create, start and resume, so onCreate has already
        // built the GameApp and getApp returns it.
        launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
        app = GameApp.getApp();
    }

    @After
    public void stop() throws InterruptedException {
        // One last pass of the scheduler, after a 20 ms pause, runs what the test left queued
        // before the server goes.
        runUntil(() -> true);
        server.stop();
    }

    @Test
    public void startJoinsTheAndroidBridges() throws Exception {
        // Read from src/main/AndroidManifest.xml (com/android/tools/test_config.properties names it).
        final PackageManager packageManager = launcher.getPackageManager();
        // The package's launch intent must resolve to AndroidLauncher.
        assertEquals(AndroidLauncher.class.getName(),
                packageManager.getLaunchIntentForPackage("io.quatafen").getComponent().getClassName());
        // The C2D_MESSAGE permission must be signature-protected.
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE,
                packageManager.getPermissionInfo(io.quatafen.Manifest.permission.C2D_MESSAGE, 0).protectionLevel);

        // Gdx.app being the activity shows that onCreate initialised the backend.
        assertSame(launcher, Gdx.app);
        assertSame(app, launcher.getApplicationListener());
        final PlatformBridge bridge = app.platformBridge;
        assertTrue(bridge.getAppodealBridge() instanceof AndroidAppodealBridge);
        assertTrue(bridge.getFirebaseBridge() instanceof AndroidFirebaseBridge);
        assertTrue(bridge.getGoogleAuthResolver() instanceof AndroidGoogleAuthResolver);
    }

    @Test
    public void adsGetTheConsentAndShowAnInterstitialOnceOneHasLoaded() throws Exception {
        // The call returns before Appodeal is initialised, because the bridge hands the work to
        // the UI thread; only idling the main looper runs it.
        onGameThread(() -> app.setConsentGiven(true, true));
        assertFalse(Appodeal.initialized);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Appodeal.initialized && Appodeal.consent);
        assertSame(launcher, Appodeal.activity);

        // A guest's sixth and seventh games (counts 5 and 6) both decide SHOW_ADS.
        app.setCookie(Cookies.GAMES_PLAYED_COUNTER, 5);
        for (boolean loaded : new boolean[]{false, true}) {
            // The state is SHOW_ADS on both passes. Only the loaded flag decides whether a show is
            // counted, so shows stay 0 on the first pass and reach 1 on the second.
            Appodeal.loaded = loaded;
            onGameThread(() -> {
                app.adsManager.onGameEnded();
                app.adsManager.showAds();
            });
            assertEquals(AdsManager.State.SHOW_ADS, app.adsManager.getState());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(loaded ? 1 : 0, Appodeal.shows);
        }
    }

    @Test
    public void analyticsGetTheUserIdAfterSignIn() throws Exception {
        // Initialised by hand, since create never runs under Robolectric.
        app.platformBridge.getFirebaseBridge().initialize();
        // As create() wires it.
        app.userManager.addUserChangedListener(
                () -> app.platformBridge.getFirebaseBridge().setUserId(app.userManager.getUserId()));
        app.userManager.initialize();
        signInWithGoogle("analytics");
        runUntil(() -> app.userManager.isSignedIn());
        // Idling lets any user id the bridge posts to the UI thread land before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The guest id must have been replaced by the signed-in user's.
        assertFalse("guest".equals(app.userManager.getUserId()));
        assertEquals(app.userManager.getUserId(), FirebaseAnalytics.getInstance(launcher).getUserId());
    }

    @Test
    public void googleSignInThroughTheGatewayAndOut() throws Exception {
        app.userManager.initialize();
        // Without a token the answer is a cancel, which leaves the user a guest. runUntil with an
        // always-true condition runs exactly one scheduler pass.
        signInWithGoogle(null);
        runUntil(() -> true);
        assertFalse(app.userManager.isSignedIn());

        signInWithGoogle("alice");
        runUntil(() -> app.userManager.isSignedIn());
        // For this server, the wuid is the token with a gg_ prefix and the username is "Google "
        // followed by the token.
        assertEquals("gg_alice", app.userManager.getWuid());
        assertEquals("Google alice", app.userManager.getUsername());

        app.userManager.logout();
        // Waits until the Google resolver itself reports the sign-out, then expects the guest wuid
        // back.
        runUntil(() -> !app.platformBridge.getGoogleAuthResolver().isSignedIn());
        assertFalse(app.userManager.isSignedIn());
        assertEquals("guest", app.userManager.getWuid());
    }

    /**
     * LoginView's Google button, then the sign-in activity's answer with that token (none if null).
     */
    private void signInWithGoogle(String token) {
        // loginGoogle(false) starts the sign-in activity for a result. The test reads that intent,
        // checks its action and request code 9001, and answers it.
        app.userManager.loginGoogle(false);
        final ShadowActivity.IntentForResult request = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, request.intent.getAction());
        assertEquals(9001, request.requestCode);
        final Intent result = new Intent();
        if (token != null) {
            result.putExtra(GoogleSignInApi.EXTRA_TOKEN, token);
        }
        // RESULT_OK carries the token as an extra; without a token the answer is RESULT_CANCELED
        // with an empty intent.
        shadowOf(launcher).receiveResult(request.intent,
                token != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
    }

    /**
     * Runs the app's tasks, as its frames would (the clock first), until the condition holds.
     */
    private void runUntil(BooleanSupplier condition) throws InterruptedException {
        // The 10 s limit is checked before each pass, so a condition that never holds fails with
        // "timed out" instead of hanging. The 20 ms sleep gives network threads time to answer.
        final long end = System.currentTimeMillis() + 10000;
        do {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Set from the wall clock so that tasks posted with a delay come due as real time
            // passes.
            app.currTimeMs = System.currentTimeMillis();
            Scheduler.run();
        } while (!condition.getAsBoolean());
    }

    /**
     * The game calls the bridges from its own thread, not the UI thread.
     */
    private static void onGameThread(Runnable runnable) throws InterruptedException {
        // join makes the call synchronous for the test, though UI-thread work it posted may still
        // wait for the looper.
        final Thread thread = new Thread(runnable);
        thread.start();
        thread.join();
    }
}
