// Stand-in for Google Play services' GoogleApiClient. Its host, the Play services app, is not
// here: the stand-in itself is the host, so connect() reports a connection at once, and the
// location APIs built on it (LocationServices, ActivityRecognition) work through the platform.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<Api<?>> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api<?> api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, apis, connectionCallbacks, failedListeners);
        }
    }

    private final Context context;
    private final List<Api<?>> apis;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private boolean connected;

    private GoogleApiClient(Context context, List<Api<?>> apis, List<ConnectionCallbacks> connectionCallbacks,
                            List<OnConnectionFailedListener> failedListeners) {
        this.context = context;
        this.apis = new ArrayList<>(apis);
        this.connectionCallbacks = new ArrayList<>(connectionCallbacks);
        this.failedListeners = new ArrayList<>(failedListeners);
    }

    public Context getContext() {
        return context;
    }

    /**
     * The services live in this process, so the connection is made at once and every registered
     * ConnectionCallbacks hears onConnected before this returns. A second call while connected
     * does nothing.
     */
    public void connect() {
        if (connected) {
            return;
        }
        connected = true;
        for (ConnectionCallbacks callbacks : new ArrayList<>(connectionCallbacks)) {
            callbacks.onConnected(null);
        }
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return false;
    }
}
