/*
 * Connects the Facebook SDK to the wrapper's call interface for login and access tokens. onCreate
 * initializes the SDK and starts a tracker that fires "facebookTokenChanged" through JSWrapper
 * with the new token or null. It also registers one login callback on a CallbackManager. A "login"
 * call stores its callback in deferredWrapperCallback and starts the SDK login. The result returns
 * through onActivityResult into the CallbackManager, whose handler answers and clears the stored
 * callback. onCreate must therefore run before onActivityResult or call.
 */
package com.ixdanix.wrapper.plugins;

import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.ixdanix.wrapper.core.JSWrapper;
import com.ixdanix.wrapper.core.WrapperCallback;
import com.ixdanix.wrapper.core.WrapperPlugin;
import com.ixdanix.wrapper.core.WrapperSimpleResult;
import com.ixdanix.wrapper.errors.Error;
import com.ixdanix.wrapper.errors.WrapperBasicError;
import com.ixdanix.wrapper.errors.WrapperMethodNotFoundError;
import com.ixdanix.wrapper.errors.WrapperParameterError;
import com.ixdanix.wrapper.util.Serializer;

import java.util.List;
import java.util.Map;

public class FacebookPlugin extends WrapperPlugin {

	/**
	 * Created in onCreate, and onActivityResult dereferences it without a null check.
	 */
	private CallbackManager callbackManager;
	/**
	 * Holds the caller of the pending login, or null when none is pending. Each login outcome
	 * answers it once and resets it to null, so a later outcome cannot reach the same caller
	 * twice.
	 */
	private WrapperCallback deferredWrapperCallback;

	private static final String LOG_TAG = "FacebookPlugin";

	@Override
	public void onCreate() {
		super.onCreate();

		FacebookSdk.sdkInitialize(JSWrapper.getInstance().getActivity().getApplicationContext());

		AccessTokenTracker accessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
				Log.d(LOG_TAG, "Received new access token");
				// A missing current token, as after logout, is still announced, with the token
				// value set to null.
				JSWrapper.getInstance().fireEvent("facebookTokenChanged", new WrapperSimpleResult("token", currentAccessToken != null ? currentAccessToken.getToken() : null));
			}
		};

		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				Log.d(LOG_TAG, "Facebook login successful");
				if (deferredWrapperCallback != null) {
					deferredWrapperCallback.onSuccess(null);
					deferredWrapperCallback = null;
				} else {
					Log.wtf(LOG_TAG, "Received facebook login success without having a callback to send it to!");
				}
			}

			@Override
			public void onCancel() {
				Log.d(LOG_TAG, "Facebook login cancelled");
				if (deferredWrapperCallback != null) {
					deferredWrapperCallback.onError(new WrapperBasicError(Error.FACEBOOK_LOGIN_CANCELLED));
					deferredWrapperCallback = null;
				} else {
					Log.wtf(LOG_TAG, "Received facebook login cancelled without having a callback to send it to!");
				}
			}

			@Override
			public void onError(FacebookException error) {
				Log.d(LOG_TAG, "Facebook login error: "+error.getMessage());
				if (deferredWrapperCallback != null) {
					deferredWrapperCallback.onError(new WrapperBasicError(Error.FACEBOOK_LOGIN_FAILED, error.getMessage()));
					deferredWrapperCallback = null;
				} else {
					Log.wtf(LOG_TAG, "Received facebook login error without having a callback to send it to!");
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Login results arrive as an activity result. Without forwarding them here, the registered
		// FacebookCallback never runs and the deferred caller is never answered.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public String getName() {
		return "facebook";
	}

	private class LoginParameters {
		public List<String> permissions;
	}

	@Override
	public void call(String method, Map<String, Object> parameters, WrapperCallback resultCallback) {
		if (method.equals("getToken")) {
			AccessToken currentToken = AccessToken.getCurrentAccessToken();
			if (currentToken != null) {
				resultCallback.onSuccess(new WrapperSimpleResult("token", currentToken.getToken()));
			} else {
				// When no token is current, the call fails with a null error object instead of
				// succeeding with a null token.
				resultCallback.onError(null);
			}
		} else if (method.equals("login")) {
			// Both the deserialized object and its permissions list must be non-null. Otherwise
			// the call fails with a parameter error and no login starts.
			LoginParameters permissionList = Serializer.fromJson(parameters, LoginParameters.class);
			if (permissionList != null && permissionList.permissions != null) {
				// Only one login can be pending at a time; a second login call answers the earlier
				// caller as cancelled before taking its place.
				if (deferredWrapperCallback != null) {
					deferredWrapperCallback.onError(new WrapperBasicError(Error.FACEBOOK_LOGIN_CANCELLED));
				}
				deferredWrapperCallback = resultCallback;
				LoginManager.getInstance().logInWithReadPermissions(JSWrapper.getInstance().getActivity(), permissionList.permissions);
			} else {
				resultCallback.onError(new WrapperParameterError(getName(), method, parameters));
			}
		} else {
			resultCallback.onError(new WrapperMethodNotFoundError(method));
		}
	}
}
