/*
 * Connects the Firebase bridge on Android. initialize and setUserId are both queued on the UI
 * thread, and setUserId uses the analytics field that initialize fills. initialize must therefore
 * be called first, or the field is still null when the queued setUserId runs. crash calls
 * Crashlytics directly on the calling thread.
 */
package io.quatafen.app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.quatafen.app.platform.PlatformBridge;

public class AndroidFirebaseBridge implements PlatformBridge.FirebaseBridge {

    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public void initialize() {
        ((AndroidApplication) Gdx.app).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                firebaseAnalytics = FirebaseAnalytics.getInstance((AndroidApplication) Gdx.app);

            }
        });

    }

    @Override
    public void setUserId(final String userId) {
        ((AndroidApplication) Gdx.app).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                firebaseAnalytics.setUserId(userId);
            }
        });
    }

    @Override
    public void crash() {
        Crashlytics.getInstance().crash();
    }
}
