/*
 * Sends screen views and events to Google Analytics through the wrapper's call interface. An
 * "init" call only records the tracker id, and getTracker creates the Tracker lazily on first use.
 * "trackScreen" and "trackEvent" are rejected with GA_NOT_INITIALIZED until init has stored a
 * tracker id. Missing parameters produce a parameter error, and unknown method names produce a
 * method-not-found error.
 */
package com.ixdanix.wrapper.plugins;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixdanix.wrapper.core.JSWrapper;
import com.ixdanix.wrapper.core.WrapperCallback;
import com.ixdanix.wrapper.core.WrapperPlugin;
import com.ixdanix.wrapper.errors.Error;
import com.ixdanix.wrapper.errors.WrapperBasicError;
import com.ixdanix.wrapper.errors.WrapperMethodNotFoundError;
import com.ixdanix.wrapper.errors.WrapperParameterError;
import com.ixdanix.wrapper.util.Serializer;
import com.ixdanix.wrapper.util.StringUtil;

import java.util.Map;

public class GoogleAnalyticsPlugin extends WrapperPlugin {
	public static final String NAME = "ga";
	/**
	 * Set by init. The tracking branches of call check this field, not tracker, to decide whether
	 * the plugin is initialized.
	 */
	private String trackerName;
	private Tracker tracker;

	/**
	 * Synchronized so that concurrent first uses build a single Tracker. Once created, that
	 * Tracker is kept even if a later init changes trackerName.
	 */
	synchronized private Tracker getTracker() {
		if (tracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(JSWrapper.getInstance().getContext());
			tracker = analytics.newTracker(trackerName);
		}
		return tracker;
	}

	public void initializeGoogleAnalytics(String trackerName) {
		this.trackerName = trackerName;
	}

	private void trackScreen(String screenName) {
		// Both calls go through getTracker, so the screen name is set on the same cached tracker
		// that then sends the hit.
		getTracker().setScreenName(screenName);
		getTracker().send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Target shape for Serializer.fromJson in the trackEvent branch. The three fields map onto the
	 * category, action and label of the event hit.
	 */
	private class TrackingEvent {
		public String category;
		public String action;
		public String label;
	}

	private void trackEvent(TrackingEvent event) {
		getTracker().send(new HitBuilders.EventBuilder().setCategory(event.category)
				.setAction(event.action)
				.setLabel(event.label)
				.build());
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public void call(String method, Map<String, Object> parameters, WrapperCallback resultCallback) {
		if (method.equals("init")) {
			String trackerId = StringUtil.getPropertyFrom(parameters, "trackerId");
			if (trackerId != null) {
				initializeGoogleAnalytics(trackerId);
				resultCallback.onSuccess(null);
			} else {
				resultCallback.onError(new WrapperParameterError(getName(), method, parameters));
			}
		} else if (method.equals("trackScreen")) {
			if (trackerName != null) {
				String screenName = StringUtil.getPropertyFrom(parameters, "screenName");
				if (screenName != null) {
					trackScreen(screenName);
					resultCallback.onSuccess(null);
				} else {
					resultCallback.onError(new WrapperParameterError(getName(), method, parameters));
				}
			} else {
				resultCallback.onError(new WrapperBasicError(Error.GA_NOT_INITIALIZED));
			}
		} else if (method.equals("trackEvent")) {
			if (trackerName != null) {
				TrackingEvent ev = Serializer.fromJson(parameters, TrackingEvent.class);
				if (ev != null) {
					trackEvent(ev);
					resultCallback.onSuccess(null);
				} else {
					resultCallback.onError(new WrapperParameterError(getName(), method, parameters));
				}
			} else {
				resultCallback.onError(new WrapperBasicError(Error.GA_NOT_INITIALIZED));
			}
		} else {
			resultCallback.onError(new WrapperMethodNotFoundError(method));
		}

	}
}
