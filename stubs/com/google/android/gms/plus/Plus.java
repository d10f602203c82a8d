// Stand-in for Google Play services' Google+ API (com.google.android.gms.plus): profiles of the signed-in account.
package com.google.android.gms.plus;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {

    public static final Api<Void> API = new Api<>();

    public static final People PeopleApi = new People();

    public static final Account AccountApi = new Account();

    private Plus() {
    }

    public static final class Account {
        private Account() {
        }

        /** The e-mail address of the account signed in, or null when none is. */
        public String getAccountName(GoogleApiClient client) {
            GoogleSignInAccount account = GoogleSignInApi.getSignedInAccount(client.getContext());
            return account == null ? null : account.getEmail();
        }
    }
}
