package de.tomgrill.gdxfacebook.core;

/** Stand-in for the gdx-facebook entry point: gives the stand-in session. */
public class GDXFacebookSystem {

    public static GDXFacebook install(GDXFacebookConfig config) {
        return new GDXFacebook();
    }
}
