package com.ixdanix.spilsdk.social;

/**
 * The profile of a signed-in user, filled by SpilSocialActivity from the social network's data.
 */
public class Person {
    /**
     * Every field stays null until its setter is called; no setter checks its value, so setGender
     * takes any string.
     */
    private String name;
    private String email;
    private String birthday;
    private String gender;
    private String currentLocation;
    private String language;

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    /**
     * "male", "female" or "other"; left null when the network gives no known gender.
     */
    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setCurrentLocation(String currentLocation) {
        this.currentLocation = currentLocation;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
