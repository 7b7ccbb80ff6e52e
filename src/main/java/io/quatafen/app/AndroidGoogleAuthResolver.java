/*
 * Wraps Google Sign-In for an Android libGDX app behind the GoogleAuthResolver interface. init
 * builds the sign-in client and registers an activity-result listener, so it must run before
 * signIn or signOut. Every outcome passes through updateState: the interactive intent result, the
 * silent sign-in callback and sign-out. updateState posts a task to the Scheduler that sets the
 * signed-in flag and token and then runs each registered listener. isSignedIn and getToken
 * therefore change only after that scheduled task has run.
 */
package io.quatafen.app;

import android.content.Intent;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;

import io.quatafen.app.platform.GoogleAuthResolver;
import io.quatafen.app.utils.Scheduler;

import java.util.ArrayList;
import java.util.List;

public class AndroidGoogleAuthResolver implements GoogleAuthResolver {

    /**
     * Request code that ties the sign-in activity result back to this resolver; the listener in
     * init ignores results with other codes.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final String CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";

    private List<Runnable> onSignChangeListenerArray = new ArrayList<>();

    private AndroidApplication app;
    private GoogleApiClient googleApiClient;

    private boolean isSignedIn = false;
    private String token = null;

    public void init(final AndroidApplication app) {
        this.app = app;

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(CLIENT_ID)
                .requestEmail()
                .build();

        googleApiClient = new GoogleApiClient.Builder(this.app.getContext())
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // Any failure while decoding the result is reported as signed out, so the listeners are
        // still notified.
        app.addAndroidEventListener((requestCode, resultCode, data) -> {
            if (requestCode == RC_SIGN_IN) {
                try {
                    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                    handleGoogleSignInResult(result);
                } catch (Throwable e) {
                    e.printStackTrace(System.err);
                    updateState(false, null);
                }
            }
        });
    }

    /**
     * The fields change and the listeners run inside the scheduled task, not on the calling
     * thread.
     */
    private void updateState(final boolean signedIn, final String aToken) {

        Scheduler.post(new Scheduler.Task() {
            @Override
            public void run() {
                isSignedIn = signedIn;
                token = aToken;

                System.err.println("Notify: " + isSignedIn + " : " + token);
                for (Runnable runnable : onSignChangeListenerArray) {
                    runnable.run();
                }
            }
        });
    }


    private void handleGoogleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct != null) {
                try {
                    // The finally block posts the signed-in state even if connect throws; the
                    // exception still propagates afterwards.
                    googleApiClient.connect();
                } finally {
                    updateState(true, acct.getIdToken());
                }
                return;
            }
        }
        updateState(false, null);
    }

    @Override
    public void addOnSignChangeListener(Runnable runnable) {
        onSignChangeListenerArray.add(runnable);
    }

    @Override
    public void signIn(boolean silently) {
        // Silent mode delivers its result through the same handler. The interactive result arrives
        // later through the activity-result listener registered in init.
        if (silently) {
            OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
            opr.setResultCallback(result -> handleGoogleSignInResult(result));
            return;
        }
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        app.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void signOut() {
        try {
            Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(status -> updateState(false, null));
        } catch (Throwable e) {
            e.printStackTrace(System.err);
            updateState(false, null);
        }
    }

    @Override
    public boolean isSignedIn() {
        return isSignedIn;
    }

    @Override
    public String getToken() {
        return token;
    }
}
