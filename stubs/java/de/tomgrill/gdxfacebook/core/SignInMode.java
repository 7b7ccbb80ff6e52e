package de.tomgrill.gdxfacebook.core;

/** Stand-in for the gdx-facebook permission kind. */
public enum SignInMode {
    READ,
    PUBLISH
}
