// Stand-in for com.google.android.gms.common.api.GoogleApiClient: there are no Play services under Robolectric, so connect() finds nothing to connect to and the client stays disconnected.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
    private boolean connected;

    GoogleApiClient() {
    }

    /** No Play services app is present to bind to. */
    public void connect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
