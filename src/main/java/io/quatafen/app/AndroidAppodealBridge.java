/*
 * Connects the platform ad bridge to the Appodeal SDK on Android. Both methods cast the libGDX
 * application to AndroidApplication and queue their work on the Android UI thread, so a call from
 * the game thread returns at once and the SDK work runs later. showInterstitial shows an ad only
 * when the SDK reports an interstitial as loaded, and otherwise does nothing.
 */
package io.quatafen.app;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.utils.Log;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;

import io.quatafen.app.platform.PlatformBridge;

public class AndroidAppodealBridge implements PlatformBridge.AppodealBridge {

    @Override
    public void initialize(String appodealAppKey, boolean consent) {

        ((AndroidApplication) Gdx.app).runOnUiThread(() -> {
            System.err.println("APDL ####   init");
            Appodeal.setLogLevel(Log.LogLevel.verbose);
            Appodeal.setChildDirectedTreatment(true);
            Appodeal.disableLocationPermissionCheck();
            // Only the interstitial ad type is requested, which is the same type showInterstitial
            // checks with isLoaded.
            Appodeal.initialize((AndroidApplication) Gdx.app, appodealAppKey, Appodeal.INTERSTITIAL, consent);
        });
    }

    @Override
    public void showInterstitial() {
        ((AndroidApplication) Gdx.app).runOnUiThread(() -> {
            System.err.println("APDL ####   show I");
            if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
                System.err.println("APDL ####   show I in");
                Appodeal.show((AndroidApplication) Gdx.app, Appodeal.INTERSTITIAL);
            }
        });
    }
}
