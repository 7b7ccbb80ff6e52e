package de.tomgrill.gdxfacebook.core;

/** Stand-in for the gdx-facebook configuration: the stand-in needs no settings. */
public class GDXFacebookConfig {
}
