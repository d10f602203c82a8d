// Stand-in for the Facebook SDK's login (com.facebook.login): starts the login screen and reads its answer.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The login screen (FacebookLoginActivity) is started for a result; its answer, handed to the
 * registered CallbackManager, logs in (a new current token), cancels or fails.
 */
public class LoginManager {

    /** Request code of the login screen. */
    public static final int LOGIN_REQUEST_CODE = 0xFB0;

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.reader = new CallbackManager.ResultReader() {
            @Override
            public void read(int requestCode, int resultCode, Intent data) {
                if (requestCode != LOGIN_REQUEST_CODE) {
                    return;
                }
                String error = data == null ? null : data.getStringExtra(FacebookLoginActivity.EXTRA_ERROR);
                String token = data == null ? null : data.getStringExtra(FacebookLoginActivity.EXTRA_TOKEN);
                if (error != null) {
                    callback.onError(new FacebookException(error));
                } else if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                } else if (token == null) {
                    callback.onError(new FacebookException("The login screen gave no access token"));
                } else {
                    List<String> granted = data.getStringArrayListExtra(FacebookLoginActivity.EXTRA_PERMISSIONS);
                    AccessToken accessToken = new AccessToken(token,
                            data.getStringExtra(FacebookLoginActivity.EXTRA_USER_ID),
                            granted == null ? new ArrayList<String>() : granted);
                    AccessToken.setCurrentAccessToken(accessToken);
                    // The LoginResult passed here is empty, whereas the SDK's carries the new
                    // access token and the granted and declined permissions, so callers read the
                    // token through AccessToken.getCurrentAccessToken.
                    callback.onSuccess(new LoginResult());
                }
            }
        };
    }

    /**
     * This starts the stub's own FacebookLoginActivity, not the SDK's FacebookActivity or the
     * installed Facebook app.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, FacebookLoginActivity.class)
                .putStringArrayListExtra(FacebookLoginActivity.EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }
}
