// Stand-in for Google Play services sign-in (com.google.android.gms.auth.api.signin): the signed-in Google account.
package com.google.android.gms.auth.api.signin;

import android.os.Bundle;

/**
 * A signed-in account, as the sign-in screen gave it. Its profile bundle holds the strings "id",
 * "email", "displayName", "photoUrl", "profileUrl", "birthday", "currentLocation", "language"
 * and the int "gender" (0 male, 1 female, 2 other); the stand-in Plus API reads it too.
 */
public class GoogleSignInAccount {

    private final Bundle profile;

    public GoogleSignInAccount(Bundle profile) {
        this.profile = new Bundle(profile);
    }

    public String getId() {
        return profile.getString("id");
    }

    public String getEmail() {
        return profile.getString("email");
    }

    /** A copy of the account's profile (stand-in). */
    public Bundle getProfile() {
        return new Bundle(profile);
    }
}
