// Stand-in for the Fyber SDK (ad service): why a request could not be made.
package com.fyber.requesters;

public enum RequestError {
    SDK_NOT_STARTED("The Fyber SDK has not been started");

    private final String description;

    RequestError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
