// Stand-in for Google Play services (com.google.android.gms.common.api): the client connection to Play services.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;
import java.util.Map;

/**
 * Connection to Play services for the APIs added. With enableAutoManage it connects when the
 * activity starts and disconnects when it stops; a failed connection goes to the listener.
 */
public class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult connectionResult);
    }

    private final Context context;
    private final Map<Api<?>, Object> apis;
    private volatile boolean connected;

    private GoogleApiClient(Context context, Map<Api<?>, Object> apis) {
        this.context = context;
        this.apis = apis;
    }

    public boolean isConnected() {
        return connected;
    }

    /** The context the client was built with (used by the stand-in services). */
    public Context getContext() {
        return context;
    }

    /** The options given with addApi for that API, or null. */
    @SuppressWarnings("unchecked")
    public <O> O getApiOptions(Api<O> api) {
        return (O) apis.get(api);
    }

    /**
     * This method is package-private here, so callers can't connect by hand, whereas connect() is
     * public in Play services; success rests only on the availability stub, which reports success
     * for any non-null context.
     */
    void connect(OnConnectionFailedListener listener) {
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (code == ConnectionResult.SUCCESS) {
            connected = true;
        } else if (listener != null) {
            listener.onConnectionFailed(new ConnectionResult(code));
        }
    }

    void disconnect() {
        connected = false;
    }

    public static final class Builder {
        private final Context context;
        private final Map<Api<?>, Object> apis = new HashMap<>();
        private FragmentActivity managingActivity;
        private OnConnectionFailedListener failedListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            this.managingActivity = activity;
            this.failedListener = listener;
            return this;
        }

        public Builder addApi(Api<?> api) {
            apis.put(api, null);
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apis.put(api, options);
            return this;
        }

        /**
         * GoogleApiClient is abstract in Play services, but this build hooks the activity's
         * lifecycle callbacks directly; without enableAutoManage the client stays disconnected,
         * since connect can't be called from outside this package.
         */
        public GoogleApiClient build() {
            final GoogleApiClient client = new GoogleApiClient(context, apis);
            if (managingActivity != null) {
                final OnConnectionFailedListener listener = failedListener;
                final Handler handler = new Handler(Looper.getMainLooper());
                managingActivity.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityStarted(Activity activity) {
                        // Connecting takes a moment, as with the real service.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                client.connect(listener);
                            }
                        });
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        client.disconnect();
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        client.disconnect();
                        activity.unregisterActivityLifecycleCallbacks(this);
                    }

                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    }
                });
            }
            return client;
        }
    }
}
