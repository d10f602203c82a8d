package com.ixdanix.spilsdk.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

public class SpilSocialActivity extends FragmentActivity implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code that matches the sign-in result in onActivityResult; other results are ignored.
     */
    private static final int RC_SIGN_IN = 9001;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Kept so anonymous callbacks can reach the activity, where "this" would refer to the callback
     * itself.
     */
    final Activity activity = this;
    /**
     * Profile data is only loaded after a sign-in this activity itself started; the silent sign-in
     * in onStart leaves it false on sign-out or when no action is given.
     */
    private boolean requestInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoggingUtil.v("Called SpilSocialActivity.onCreate(Bundle savedInstanceState)");
        RelativeLayout layout = new RelativeLayout(this);
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.setPadding(0, 0, 0, 0);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 0);

        // Configure sign-in to request the user's Google Account
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope("https://www.googleapis.com/auth/plus.me"), new Scope("https://www.googleapis.com/auth/plus.login"))
                .build();

        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and sends connection errors to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(Plus.API)
                .build();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            final String network = extras.getString("networkName", null);
            final String action = extras.getString("action", null);
            // Both the network name and the action are matched without regard to case or
            // surrounding whitespace; any other value leaves the activity open doing nothing.
            if (network != null && network.toLowerCase().trim().equals("googleplus")) {
                if (action != null) {
                    if (action.toLowerCase().trim().equals("signin")) {
                        requestInfo = true;
                        signInWithGPlus();
                    } else if (action.toLowerCase().trim().equals("signout")) {
                        Handler handlerEvent = new Handler(Looper.getMainLooper());
                        // The one-second delay gives the auto-managed client time to connect;
                        // signOutFromGPlus waits on while it is still disconnected.
                        handlerEvent.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                requestInfo = false;
                                signOutFromGPlus();
                            }
                        }, 1000);
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LoggingUtil.v("Called SpilSocialActivity.onStart()");
        // Runs on every start, so a cached result can reach handleSignInResults before or
        // alongside the explicit sign-in intent.
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
        if (opr.isDone()) {
            // If the user's cached credentials are valid, the OptionalPendingResult will be "done"
            // and the GoogleSignInResult will be available instantly.
            LoggingUtil.d("GoogleSignIn: Got cached sign-in");
            GoogleSignInResult result = opr.get();
            handleSignInResults(result);
        } else {
            // If the user has not previously signed in on this device or the sign-in has expired,
            // this asynchronous branch will attempt to sign in the user silently.  Cross-device
            // single sign-on will occur in this branch.
            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(@NonNull GoogleSignInResult googleSignInResult) {
                    handleSignInResults(googleSignInResult);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LoggingUtil.v("Called SpilSocialActivity.onActivityResult(int requestCode, int resultCode, Intent data)");
        if (requestCode == RC_SIGN_IN) {
            // A cancelled or failed sign-in closes the activity at once, since nothing else would
            // finish it.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess())
                handleSignInResults(result);
            else
                closeActivity();
        }
    }

    /**
     * This method is reading the Auth data for GPlus sign in and, when info was requested,
     * loads the account information of the signed in user.
     */
    private void handleSignInResults(GoogleSignInResult result) {
        LoggingUtil.v("Called SpilSocialActivity.handleSignInResults(GoogleSignInResult result)");
        LoggingUtil.d("GoogleSignIn: handleSignInResult:" + result.isSuccess());
        LoggingUtil.d("GoogleSignIn: requestInfo:" + requestInfo);
        // A successful silent sign-in without requestInfo only logs and leaves the activity open.
        if (result.isSuccess() && requestInfo) {
            GoogleSignInAccount acct = result.getSignInAccount();
            Toast.makeText(activity, "User is connected!", Toast.LENGTH_LONG).show();
            if (acct != null)
                getGoogleAccountInfo(acct.getId());
        }
    }

    /**
     * This method is used for signIn via Google Plus. That is being executed in onCreate().
     */
    private void signInWithGPlus() {
        LoggingUtil.v("Called SpilSocialActivity.signInWithGPlus()");
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * This method is for Sign Out. After the signOut is done, we revoke the account access for this app
     * and close the activity.
     */
    private void signOutFromGPlus() {
        LoggingUtil.v("Called SpilSocialActivity.signOutFromGPlus()");
        // While the client is not connected yet, sign-out is tried again a second later; a client
        // that can't connect finishes the activity through onConnectionFailed.
        if (mGoogleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    // Access is revoked only after signOut has completed, and the activity closes
                    // once revocation reports back, whatever its status.
                    Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {
                            Toast.makeText(activity, "User is disconnected!", Toast.LENGTH_LONG).show();
                            closeActivity();
                        }
                    });
                }
            });
        } else if (!isFinishing()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    signOutFromGPlus();
                }
            }, 1000);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        LoggingUtil.v("Called SpilSocialActivity.onConnectionFailed(@NonNull ConnectionResult connectionResult)");
        LoggingUtil.d("GoogleSignIn: onConnectionFailed:" + connectionResult);
        Toast.makeText(activity, "Could not connect!", Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * This methods gets the Account information by the account id. It is retrieved only from GPlus.
     * The person model object for the account is parsed to a custom object, which is then passed
     * on to saveAccountInfo.
     */
    private void getGoogleAccountInfo(String accountId) {
        LoggingUtil.v("Called SpilSocialActivity.getGoogleAccountInfo(String id)");
        Plus.PeopleApi.load(mGoogleApiClient, new String[]{accountId}).setResultCallback(new ResultCallback<People.LoadPeopleResult>() {
            @Override
            public void onResult(@NonNull People.LoadPeopleResult loadPeopleResult) {
                // Exactly one id was requested; a failed load or one that found nobody only closes
                // the activity.
                PersonBuffer personBuffer = loadPeopleResult.getPersonBuffer();
                if (personBuffer == null || personBuffer.getCount() == 0) {
                    if (personBuffer != null) {
                        personBuffer.release();
                    }
                    closeActivity();
                    return;
                }
                com.google.android.gms.plus.model.people.Person person = personBuffer.get(0);
                String personName = person.getDisplayName();
                String personPhotoUrl = person.getImage().getUrl();
                String personGooglePlusProfile = person.getUrl();
                String email = Plus.AccountApi.getAccountName(mGoogleApiClient);
                int gender = person.getGender();
                String birthday = person.getBirthday();
                LoggingUtil.e("GoogleSignIn: Name: " + personName + ", plusProfile: "
                        + personGooglePlusProfile + ", email: " + email + ", Image: "
                        + personPhotoUrl + " , Gender: " + gender + " Age: " + birthday);

                Person personToSave = new Person();
                personToSave.setName(person.getDisplayName());
                personToSave.setEmail(Plus.AccountApi.getAccountName(mGoogleApiClient));
                personToSave.setBirthday(person.getBirthday());

                int genderNr = person.getGender();
                // Gender codes 0, 1 and 2 map to male, female and other; any other value leaves
                // gender unset.
                switch (genderNr) {
                    case 0:
                        personToSave.setGender("male");
                        break;
                    case 1:
                        personToSave.setGender("female");
                        break;
                    case 2:
                        personToSave.setGender("other");
                        break;
                }
                personToSave.setCurrentLocation(person.getCurrentLocation());
                personToSave.setLanguage(person.getLanguage());
                personBuffer.release();

                // The activity is closed only after the profile has been handed over, which ends a
                // sign-in flow.
                saveAccountInfo(personToSave, activity.getApplicationContext());
                closeActivity();
            }
        });
    }

    /**
     * Placeholder for storing the Person object; it currently does not persist anything.
     */
    private void saveAccountInfo(Person person, Context context) {
        LoggingUtil.v("Called SpilSocialActivity.saveAccountInfo(com.ixdanix.spilsdk.social.Person person, Context context)");
    }

    private void deleteAccountInfo(Context context) {
        LoggingUtil.v("Called SpilSocialActivity.deleteAccountInfo(Context context)");
    }

    /**
     * This method is only closing the activity that we are using for the Google Plus sign in and sign out.
     */
    private void closeActivity() {
        LoggingUtil.v("Called SpilSocialActivity.closeActivity()");
        finish();
    }
}
