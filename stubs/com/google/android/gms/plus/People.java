// Stand-in for Google Play services' Google+ API (com.google.android.gms.plus): loads people's profiles; only the signed-in account's is known.
package com.google.android.gms.plus;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.List;

public final class People {

    People() {
    }

    public static final class LoadPeopleResult {
        private final PersonBuffer people;

        LoadPeopleResult(List<Person> people) {
            this.people = new PersonBuffer(people);
        }

        /** The people found, in the order asked for. */
        public PersonBuffer getPersonBuffer() {
            return people;
        }
    }

    /** Loads the profiles of the given ids; the signed-in account's id is the one known. */
    public PendingResult<LoadPeopleResult> load(GoogleApiClient client, String... personIds) {
        PendingResult<LoadPeopleResult> pending = new PendingResult<>();
        GoogleSignInAccount account = GoogleSignInApi.getSignedInAccount(client.getContext());
        List<Person> people = new ArrayList<>();
        for (String id : personIds) {
            if (account != null && id != null && id.equals(account.getId())) {
                people.add(new Person(account.getProfile()));
            }
        }
        pending.setResult(new LoadPeopleResult(people));
        return pending;
    }
}
