package de.tomgrill.gdxfacebook.core;

/** Stand-in for a gdx-facebook access token. */
public class GDXFacebookAccessToken {

    private final String token;

    public GDXFacebookAccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
