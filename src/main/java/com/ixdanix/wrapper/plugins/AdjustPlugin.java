/*
 * Bridges string-named calls to the Adjust SDK. call answers "init" by starting Adjust with an app
 * token in the production environment, and "trackEvent" by deserializing the parameters into
 * TrackingData and passing it to trackEvent. Every path ends with exactly one onSuccess or onError
 * on the supplied callback, and any other method name yields a method-not-found error. trackEvent
 * first checks that Adjust is enabled, so init is expected to run before any tracking.
 */
package com.ixdanix.wrapper.plugins;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.ixdanix.wrapper.core.JSWrapper;
import com.ixdanix.wrapper.core.WrapperCallback;
import com.ixdanix.wrapper.core.WrapperPlugin;
import com.ixdanix.wrapper.errors.Error;
import com.ixdanix.wrapper.errors.WrapperBasicError;
import com.ixdanix.wrapper.errors.WrapperMethodNotFoundError;
import com.ixdanix.wrapper.errors.WrapperParameterError;
import com.ixdanix.wrapper.util.Serializer;
import com.ixdanix.wrapper.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class AdjustPlugin extends WrapperPlugin {

	public static final String NAME = "adjust";

	/**
	 * Target shape for Serializer.fromJson. The two maps become callback and partner parameters,
	 * and revenue may be absent.
	 */
	private class TrackingData {
		public String						event;
		public HashMap<String, String>		callback;
		public HashMap<String, String>		partner;
		public Revenue						revenue;
	}

	private static class Revenue {
		public double			amount;
		public String			currency;
	}

	/**
	 * The environment string is fixed here, so callers can supply only the app token.
	 */
	public void initializeAdjust(String appToken) {
		String environment = "production";

		AdjustConfig config = new AdjustConfig(JSWrapper.getInstance().getContext(), appToken, environment);
		Adjust.onCreate(config);
	}

	private void trackEvent(TrackingData data, WrapperCallback resultCallback) {
		if (!Adjust.getDefaultInstance().isEnabled()) {
			resultCallback.onError(new WrapperBasicError(Error.ADJUST_NOT_INITIALIZED, ""));
			return;
		}

		// Only tokens of exactly six characters are accepted. A null token or, for example, a
		// five-character token is reported as malformed before any event is built.
		if (data.event == null || data.event.length() != 6) {
			resultCallback.onError(new WrapperBasicError(Error.ADJUST_TOKEN_MALFORMED, "Invalid event token " + data.event));
			return;
		}

		AdjustEvent ev = new AdjustEvent(data.event);

		if (data.callback != null) {
			for (String k: data.callback.keySet()) {
				ev.addCallbackParameter(k, data.callback.get(k));
			}
		}

		if (data.partner != null) {
			for (String k: data.partner.keySet()) {
				ev.addPartnerParameter(k, data.partner.get(k));
			}
		}

		// Revenue is attached only when a currency is given and the amount is positive. An amount
		// of 0 or -1.5 leaves the event without revenue, and the call still reports success.
		if (data.revenue != null && data.revenue.currency != null && data.revenue.amount > 0)
			ev.setRevenue(data.revenue.amount, data.revenue.currency);

		Adjust.trackEvent(ev);
		resultCallback.onSuccess(null);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public void call(String method, Map<String, Object> parameters, WrapperCallback resultCallback) {
		if (method.equals("init")) {
			String appToken = StringUtil.getPropertyFrom(parameters, "appToken");
			if (appToken != null) {
				initializeAdjust(appToken);
				resultCallback.onSuccess(null);
			} else {
				resultCallback.onError(new WrapperParameterError(getName(), method, parameters));
			}
		} else if (method.equals("trackEvent")) {
			TrackingData data = Serializer.fromJson(parameters, TrackingData.class);
			if (data == null) {
				resultCallback.onError(new WrapperParameterError(getName(), method, parameters));
			} else {
				trackEvent(data, resultCallback);
			}
		} else {
			resultCallback.onError(new WrapperMethodNotFoundError(method));
		}
	}
}
