package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google sign-in: no service is asked. An activity result signs in with the id token
 * in its {@link #EXTRA_TOKEN} extra; silent sign-in finds no account; sign-out always succeeds.
 * Results are delivered at once, on the caller's thread.
 */
public class GoogleSignInApi {

    /** Action of the sign-in intent. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.STAND_IN_SIGN_IN";
    /** String extra of the result intent: the id token of the signed-in account. */
    public static final String EXTRA_TOKEN = "com.google.android.gms.auth.api.signin.EXTRA_ID_TOKEN";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
        if (token == null) {
            return new GoogleSignInResult(null, new Status(false));
        }
        return new GoogleSignInResult(new GoogleSignInAccount(token), new Status(true));
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        return new OptionalPendingResult<>(new GoogleSignInResult(null, new Status(false)));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(new Status(true));
    }
}
