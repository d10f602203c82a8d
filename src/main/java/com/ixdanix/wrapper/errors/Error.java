/*
 * A fixed set of error codes with texts that are sent to the page, grouped in numeric ranges by
 * area: 1 and 2 for request handling, then blocks starting at 100, 151, 200, 250 and 300. Each
 * constant pairs a code with a readable text, and WrapperBasicError copies both into its JSON
 * fields alongside a free-form description.
 */
package com.ixdanix.wrapper.errors;

public class Error {
    private int code;
    private String error;

    /**
     * Code 1 is also reused for unknown modules and parameter mismatches; those errors tell
     * themselves apart only by their description.
     */
    public static final Error MALFORMED_REQUEST = new Error(1, "Malformed request");
    public static final Error COMMAND_NOT_FOUND = new Error(2, "Command does not exist");

    public static final Error FACEBOOK_LOGIN_FAILED = new Error(100, "Facebook login failed");
    public static final Error FACEBOOK_LOGIN_CANCELLED = new Error(101, "Facebook login cancelled");

    public static final Error GA_NOT_INITIALIZED = new Error(151, "Google Analytics not initialized");

    public static final Error SPIL_PROFILE_NOT_AVAILABLE = new Error(200, "Spil Profile not available");

    public static final Error SHOP_INIT_FAILED = new Error(250, "Shop was not initialized correctly");
    public static final Error SHOP_ALREADY_IN_PROGRESS = new Error(251, "A transaction is already in progress");
    public static final Error SHOP_QUERY_ERROR = new Error(252, "Error while querying the shop for items");
    public static final Error SHOP_CONSUME_ERROR = new Error(253, "Error while consuming an item");

    public static final Error ADJUST_NOT_INITIALIZED = new Error(300, "Adjust not initialized");
    public static final Error ADJUST_TOKEN_MALFORMED = new Error(301, "Adjust event token malformed");

    /**
     * The constructor is private, so the constants here are the only instances.
     */
    private Error(int code, String error) {
        this.code = code;
        this.error = error;
    }

    public int getCode() {
        return code;
    }

    public String getError() {
        return error;
    }
}
