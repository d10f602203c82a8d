// Stand-in for the Facebook SDK (sign-in): told when the current access token changes.
package com.facebook;

public abstract class AccessTokenTracker {

    /** Starts tracking at once. */
    public AccessTokenTracker() {
        startTracking();
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
        synchronized (AccessToken.class) {
            if (!AccessToken.trackers.contains(this)) {
                AccessToken.trackers.add(this);
            }
        }
    }
}
