/*
 * Starts GameApp inside libGDX's headless backend and gives tests ways to drive it from the JUnit
 * thread. start installs a proxy GL20, a fixed-size MockGraphics and a MockInput that keeps the
 * input processor the app sets, then blocks until create and the first resize have run. onApp
 * posts work to the app's loop and waits for its result, and waitFor, actor, click and tap are all
 * built on it. shows and stage read the stored input processor to tell which stage is on top. The
 * static initialiser points user.home at a new temporary directory, and saveCookies writes
 * preferences there before start.
 */
package io.quatafen.app.game;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.pay.PurchaseSystem;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.Layout;

import io.quatafen.app.platform.PlatformBridge;
import io.quatafen.stubs.StubPurchaseManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/**
 * Runs GameApp as the desktop launcher joins it, in libGDX's headless backend. The renderer is a
 * GL20 stand-in; the screen is 1280x720; input goes to the stage the app hands it. One app per
 * JVM (views keep GameApp.getApp() in static fields), and each JVM gets fresh preferences.
 */
public final class HeadlessGame {
    /**
     * Passed to the app's first resize and returned by the mock graphics, so layouts and screen
     * coordinates use the same size.
     */
    public static final int WIDTH = 1280, HEIGHT = 720;

    /**
     * Public and static so tests and helpers can reach the single app started in this JVM.
     */
    public static GameApp app;
    /**
     * Kept for postRunnable, which onApp uses to run code on the app's loop.
     */
    private static HeadlessApplication gdx;
    /**
     * Written whenever the app sets an input processor; stage() and shows() read it to find the
     * top stage.
     */
    private static InputProcessor inputProcessor;

    static {
        try {
            // Runs once per JVM when the class loads. Every preference written or read afterwards
            // lives in a new empty directory, so a run never sees another run's cookies.
            System.setProperty("user.home", Files.createTempDirectory("home").toString());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private HeadlessGame() {
    }

    /**
     * A bridge like the desktop one, for the given country.
     */
    public static PlatformBridge bridge(String country) {
        final PlatformBridge bridge = new PlatformBridge();
        // The provider always returns a list holding just the given country, such as "US" or "DE".
        bridge.setUserCountryIsoCodesProvider(() -> Collections.singletonList(country));
        return bridge;
    }

    /**
     * A bridge like the desktop one whose ads count the interstitials shown.
     */
    public static PlatformBridge bridge(String country, AtomicInteger interstitials) {
        final PlatformBridge bridge = bridge(country);
        // initialize ignores the consent flag; only interstitials are counted.
        bridge.setAppodealBridge(new PlatformBridge.AppodealBridge() {
            @Override
            public void initialize(String appKey, boolean consent) {
            }

            @Override
            public void showInterstitial() {
                interstitials.incrementAndGet();
            }
        });
        return bridge;
    }

    public static GameApp start(PlatformBridge bridge) {
        // The purchase manager is installed before GameApp is built, so the app finds the stub
        // manager when it looks one up.
        PurchaseSystem.setManager(new StubPurchaseManager());
        app = new GameApp(bridge);
        // Completed on the backend's thread when create finishes, so start can block until the app
        // is ready.
        final CompletableFuture<Void> created = new CompletableFuture<>();
        gdx = new HeadlessApplication(new ApplicationListener() {
            @Override
            public void create() {
                // The GL globals are replaced inside create because the headless backend sets its
                // own during start-up.
                Gdx.gl = Gdx.gl20 = gl();
                Gdx.graphics = new MockGraphics() {
                    @Override
                    public int getWidth() {
                        return WIDTH;
                    }

                    @Override
                    public int getHeight() {
                        return HEIGHT;
                    }
                };
                // Keeping the processor lets tests send touches straight to the stage the app made
                // current.
                Gdx.input = new MockInput() {
                    @Override
                    public void setInputProcessor(InputProcessor processor) {
                        inputProcessor = processor;
                    }

                    @Override
                    public InputProcessor getInputProcessor() {
                        return inputProcessor;
                    }
                };
                try {
                    app.create();
                    // The app gets the fixed size right after create, so views lay out before the
                    // first render.
                    app.resize(WIDTH, HEIGHT);
                    created.complete(null);
                } catch (Throwable e) {
                    created.completeExceptionally(e);
                }
            }

            @Override
            public void resize(int width, int height) {
            }

            @Override
            public void render() {
                app.render();
            }

            @Override
            public void pause() {
            }

            @Override
            public void resume() {
            }

            @Override
            public void dispose() {
            }
        }, new HeadlessApplicationConfiguration());
        // Blocks the test thread; a failure in create comes back as a CompletionException.
        created.join();
        return app;
    }

    /**
     * Answers 1 or true to everything and writes 1 into an IntBuffer argument, so shader compile
     * and link checks pass.
     */
    private static GL20 gl() {
        // Every GL call goes through this handler, whatever the method.
        return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class}, (proxy, method, args) -> {
            if (args != null) {
                for (Object arg : args) {
                    if (arg instanceof IntBuffer) {
                        ((IntBuffer) arg).put(((IntBuffer) arg).position(), 1);
                    }
                }
            }
            final Class<?> type = method.getReturnType();
            // Ints, booleans and floats answer 1 or true; strings are empty; every other return
            // type, void included, gets null.
            if (type == int.class) return 1;
            if (type == boolean.class) return true;
            if (type == float.class) return 1f;
            if (type == String.class) return "";
            return null;
        });
    }

    /**
     * Runs on the app's thread and waits for the answer.
     */
    public static <T> T onApp(Callable<T> callable) {
        final CompletableFuture<T> result = new CompletableFuture<>();
        // The runnable waits in the backend's queue and runs on the app's loop thread.
        gdx.postRunnable(() -> {
            try {
                result.complete(callable.call());
            } catch (Throwable e) {
                // Assertion errors thrown by the callable are caught as Throwables, so they come
                // back to the caller too.
                result.completeExceptionally(e);
            }
        });
        try {
            // Waits up to thirty seconds. A failure or timeout becomes an AssertionError that
            // wraps the cause, so the test fails rather than hangs.
            return result.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void onApp(Runnable runnable) {
        onApp(() -> {
            runnable.run();
            return null;
        });
    }

    public static void waitFor(String what, Callable<Boolean> condition, long timeoutMs) {
        final long end = System.currentTimeMillis() + timeoutMs;
        // Polls every 50 ms, and each check runs on the app thread. With a timeout of zero or less
        // the condition is never checked and the call fails at once.
        while (System.currentTimeMillis() < end) {
            if (onApp(condition)) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * The stage that has input: the top scene's active view.
     */
    public static Stage stage() {
        // Assumes the app's input processor is a Stage; anything else fails the cast.
        return (Stage) inputProcessor;
    }

    public static boolean shows(io.quatafen.app.game.controllers.BaseViewController controller) {
        // Compares identity, so the controller counts as shown only if its active view's stage is
        // the one receiving input.
        return inputProcessor == controller.getActiveView().getStage();
    }

    public static <T extends Actor> T actor(String name) {
        return onApp(() -> {
            // Top-level layouts are validated first, so sizes and positions are current before the
            // lookup and any tap on the result.
            for (Actor child : stage().getRoot().getChildren()) {
                if (child instanceof Layout) {
                    ((Layout) child).validate();
                }
            }
            // findActor searches the whole tree by name; a missing name fails the test with the
            // name in the message.
            final T actor = stage().getRoot().findActor(name);
            assertNotNull("no actor " + name + " on the top stage", actor);
            return actor;
        });
    }

    /**
     * A tap in the middle of the named actor, through the top stage.
     */
    public static void click(String name) {
        tap(actor(name));
    }

    /**
     * A tap in the middle of the actor, through its stage.
     */
    public static void tap(Actor actor) {
        onApp(() -> {
            final Stage stage = actor.getStage();
            // The centre in the actor's own coordinates is mapped to the stage and then to screen
            // coordinates, which is what touchDown expects.
            final Vector2 point = stage.stageToScreenCoordinates(
                    actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2)));
            // Down and up at the same point with pointer 0 and button 0, with no frame in between,
            // count as one click.
            stage.touchDown((int) point.x, (int) point.y, 0, 0);
            stage.touchUp((int) point.x, (int) point.y, 0, 0);
        });
    }

    /**
     * Cookies saved before the app starts, as a previous run would leave them.
     */
    public static void saveCookies(String... keysAndValues) {
        final Properties properties = new Properties();
        // Arguments come in key, value pairs; an odd count throws when it reaches the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        // libGDX's headless preferences named io.quatafen.app are read from this file, under the
        // temporary user.home, as XML properties.
        final File file = new File(System.getProperty("user.home"), ".prefs/io.quatafen.app");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.storeToXML(out, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
