/*
 * Carries the access token of one sign-in.
 */
package de.tomgrill.gdxfacebook.core;

/** Stand-in for a gdx-facebook sign-in answer. */
public class SignInResult {

    private final GDXFacebookAccessToken accessToken;

    public SignInResult(GDXFacebookAccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public GDXFacebookAccessToken getAccessToken() {
        return accessToken;
    }
}
