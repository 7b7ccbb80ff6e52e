/*
 * Builds the game for the Android activity. A Google sign-in resolver is bound to the activity
 * first. A PlatformBridge then receives the Android Appodeal, Firebase and Google auth bridges,
 * plus a provider that reads the country codes of the device's configured locales each time it is
 * asked. The purchase system gets StubPurchaseManager before GameApp is made. initialize then
 * hands the game to the libGDX Android backend, which calls create later, once GL is up.
 */
package io.quatafen.app;

import android.os.Bundle;
import android.os.LocaleList;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.pay.PurchaseSystem;

import io.quatafen.app.game.GameApp;
import io.quatafen.app.platform.PlatformBridge;
import io.quatafen.stubs.StubPurchaseManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Android start: Appodeal, Firebase and Google sign-in behind the bridge, and the country codes of
 * the device locales (any one in the EEA puts the player there).
 */
public class AndroidLauncher extends AndroidApplication {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init registers the activity-result listener, so it must run before any sign-in.
        final AndroidGoogleAuthResolver googleAuthResolver = new AndroidGoogleAuthResolver();
        googleAuthResolver.init(this);

        final PlatformBridge platformBridge = new PlatformBridge();
        platformBridge.setAppodealBridge(new AndroidAppodealBridge());
        platformBridge.setFirebaseBridge(new AndroidFirebaseBridge());
        platformBridge.setGoogleAuthResolver(googleAuthResolver);
        // The locales are read on every call rather than once, so a language change in the system
        // settings shows up in the next EEA check. A locale without a country adds an entry that
        // matches no EEA code.
        platformBridge.setUserCountryIsoCodesProvider(() -> {
            final LocaleList locales = getResources().getConfiguration().getLocales();
            final List<String> countryCodes = new ArrayList<>();
            for (int i = 0; i < locales.size(); i++) {
                countryCodes.add(locales.get(i).getCountry());
            }
            return countryCodes;
        });
        PurchaseSystem.setManager(new StubPurchaseManager());

        initialize(new GameApp(platformBridge), new AndroidApplicationConfiguration());
    }
}
