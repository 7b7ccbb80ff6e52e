/*
 * Starts the game in a 1280×720 desktop window through the LWJGL3 backend. The PlatformBridge gets
 * only a country provider: a one-element list holding the JVM default locale's country. The
 * purchase system gets StubPurchaseManager. The Lwjgl3Application constructor runs the game loop
 * and returns only when the window closes.
 */
package io.quatafen.app;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.pay.PurchaseSystem;

import io.quatafen.app.game.GameApp;
import io.quatafen.app.platform.PlatformBridge;
import io.quatafen.stubs.StubPurchaseManager;

import java.util.Collections;
import java.util.Locale;

/**
 * Desktop start: the platform services stay DUMMY, but for the country code, which is the JVM's
 * default locale country (-Duser.country=DE puts the player in the EEA).
 */
public class DesktopLauncher {

    public static void main(String[] args) {
        final PlatformBridge platformBridge = new PlatformBridge();
        platformBridge.setUserCountryIsoCodesProvider(() -> Collections.singletonList(Locale.getDefault().getCountry()));
        PurchaseSystem.setManager(new StubPurchaseManager());

        final Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Quatafen");
        config.setWindowedMode(1280, 720);
        new Lwjgl3Application(new GameApp(platformBridge), config);
    }
}
