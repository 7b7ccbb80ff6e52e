/*
 * Robolectric shadow for libGDX's AndroidGraphics, a class outside the Android SDK; named in the
 * test @Config. checkGL20 always answers true, so the launcher's initialize passes the GLES 2.0
 * check.
 */
package io.quatafen.app;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The renderer's stand-in under Robolectric: the device answers that it has GLES 2.0. No GL frame
 * is drawn, so GameApp.create never runs there.
 */
@Implements(className = "com.badlogic.gdx.backends.android.AndroidGraphics", isInAndroidSdk = false)
public class ShadowAndroidGraphics {

    @Implementation
    protected boolean checkGL20() {
        return true;
    }
}
