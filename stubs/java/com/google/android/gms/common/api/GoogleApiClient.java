/*
 * Builds a client that never connects: connect and addApi do nothing here.
 */
package com.google.android.gms.common.api;

import android.content.Context;

/** Stand-in for the play-services client: connects to nothing. */
public class GoogleApiClient {

    public void connect() {
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
