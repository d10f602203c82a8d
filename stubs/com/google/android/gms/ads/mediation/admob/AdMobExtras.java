// Stand-in for Google Mobile Ads (DFP, ad service): extra key/value pairs sent with an ad request.
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

public final class AdMobExtras {

    public AdMobExtras(Bundle extras) {
    }
}
