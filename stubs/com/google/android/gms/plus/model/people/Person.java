// Stand-in for Google Play services' Google+ API (com.google.android.gms.plus.model.people): a person's profile.
package com.google.android.gms.plus.model.people;

import android.os.Bundle;

/**
 * A profile read from the account's profile bundle (keys as in GoogleSignInAccount).
 */
public class Person {

    private final Bundle profile;

    public Person(Bundle profile) {
        this.profile = profile;
    }

    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public String getDisplayName() {
        return profile.getString("displayName");
    }

    public Image getImage() {
        return new Image(profile.getString("photoUrl"));
    }

    public String getUrl() {
        return profile.getString("profileUrl");
    }

    /** 0 male, 1 female, 2 other, -1 when not given. */
    public int getGender() {
        return profile.getInt("gender", -1);
    }

    public String getBirthday() {
        return profile.getString("birthday");
    }

    public String getCurrentLocation() {
        return profile.getString("currentLocation");
    }

    public String getLanguage() {
        return profile.getString("language");
    }
}
