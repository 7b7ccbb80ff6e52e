/*
 * Declares Google sign-in, sign-out, state, token and change-listener operations.
 */
package io.quatafen.app;

public interface GoogleAuthResolver {

    void signIn(boolean silently);

    void signOut();

    boolean isSignedIn();

    String getToken();

    void addOnSignChangeListener(Runnable onSignChange);
}
