package de.tomgrill.gdxfacebook.core;

import com.badlogic.gdx.utils.Array;

/**
 * Stand-in for the gdx-facebook session: always loaded, signs in at once with a fixed token and
 * stays signed in until signOut.
 */
public class GDXFacebook {

    public static final String TOKEN = "desktop-stand-in-token";

    private volatile GDXFacebookAccessToken accessToken;

    public boolean isLoaded() {
        return true;
    }

    public boolean isSignedIn() {
        return accessToken != null;
    }

    public GDXFacebookAccessToken getAccessToken() {
        return accessToken;
    }

    public void signIn(SignInMode mode, Array<String> permissions, GDXFacebookCallback<SignInResult> callback) {
        accessToken = new GDXFacebookAccessToken(TOKEN);
        callback.onSuccess(new SignInResult(accessToken));
    }

    public void signOut(boolean keepSessionData) {
        accessToken = null;
    }
}
