package com.ixdanix.spilsdk.events.response;

/**
 * A response carrying the game's packages; its data holds the "packages" and "promotions" arrays.
 */
public class PackageResponseEvent extends ResponseEvent {

    /**
     * The packages and promotions as the JSON string PackageUtil stores.
     */
    public String getPackageJSON() {
        // The whole data object is stored, not only the packages array.
        return data.toString();
    }
}
