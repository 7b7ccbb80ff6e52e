package io.quatafen.app;

/**
 * Platform hook for Google sign-in state, token and change callbacks.
 */
public interface GoogleAuthResolver {

    void signIn(boolean fetch);

    void signOut();

    boolean isSignedIn();

    String getToken();

    void addOnSignChangeListener(Runnable onSignChange);
}
