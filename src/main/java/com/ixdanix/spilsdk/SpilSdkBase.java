/*
 * Base of a process-wide singleton that records analytics events for the app and relays server
 * responses to listeners and to the game engine side. Each event goes through trackEvent, which
 * waits for a device uid, adds device and session fields, and hands the event to DataSenderJob
 * with a 10-second fallback to a queued send. Activity lifecycle calls open and close sessions and
 * drive a 60-second heartbeat. Purchase events are held per SKU until an IabHelper inventory query
 * supplies price and currency. The constructor must run first, because the static context it
 * stores is read by almost every method.
 */
package com.ixdanix.spilsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.github.airk.trigger.Trigger;
import com.ixdanix.spilsdk.IAP.IabHelper;
import com.ixdanix.spilsdk.IAP.IabResult;
import com.ixdanix.spilsdk.IAP.Inventory;
import com.ixdanix.spilsdk.IAP.SkuDetails;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.events.EventActionListener;
import com.ixdanix.spilsdk.events.HeartbeatEvent;
import com.ixdanix.spilsdk.events.response.ResponseEvent;
import com.ixdanix.spilsdk.pushnotifications.NotificationManager;
import com.ixdanix.spilsdk.sender.DataSenderJob;
import com.ixdanix.spilsdk.social.SpilSocialActivity;
import com.ixdanix.spilsdk.utils.gcm.GCMUtils;
import com.ixdanix.spilsdk.utils.gcm.RegisterDevice;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;
import com.ixdanix.spilsdk.utils.session.DeviceUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public abstract class SpilSdkBase {

	/**
	 * Static and shared by every instance; set in the constructor, cleared by resetContext, and
	 * dereferenced without null checks throughout.
	 */
	private static Context context;
	/**
	 * Created lazily by either getInstance overload; after the first call the argument passed in
	 * is ignored until resetContext clears it.
	 */
	private static SpilSdk mInstance = null;
	private Trigger trigger;

	/**
	 * Maps a SKU to the parameter maps of purchases still waiting for price data; guarded by
	 * synchronizing on the map itself.
	 */
	public static HashMap<String, List<HashMap<String, String>>> queuedIAPPurchasedSkus = new HashMap<String, List<HashMap<String, String>>>();

	private final String TAG = "SpilSDK";
	public EventActionListener globalEventActionListener;
	/**
	 * Insertion-ordered, so when trackEvent's response callback trims it, iteration starts with
	 * the oldest listeners.
	 */
	public LinkedHashMap<String, EventActionListener> actionListenerList = new LinkedHashMap<String, EventActionListener>();
	private Runnable runnable;
	/**
	 * Static guard that pairs each sessionStart with a single sessionStop, even if resume or pause
	 * is reported twice.
	 */
	public static boolean started = false;
	private static boolean isAppRunning;
	private Handler handler;
	public static boolean writeExternalPermissionAsked = false;

	/**
	 * Each entry is {Event, EventActionListener}, held while no device uid exists; replayed by
	 * processQueuedEvents.
	 */
	private List<Object[]> queuedEvents = new ArrayList<Object[]>();

	/**
	 * Loaded in onCreate; while it is null or empty, trackSpecialEvent sends purchase events
	 * straight away without a price lookup.
	 */
	String googleIAPKey = null;

	public static IabHelper mHelper;

	public SpilSdkBase(Context context) {
		LoggingUtil.v("Called SpilSdkBase.Constructor(Context context)");
		DeviceUtil.startSession(context);
		SpilSdkBase.context = context;
		// Bound to the main looper, so the heartbeat runnable always runs on the UI thread.
		handler = new Handler(Looper.getMainLooper());
		trigger = Trigger.getInstance(context);
	}

	public static SpilSdk getInstance(Activity activity) {

		if (mInstance == null) {
			mInstance = new SpilSdk(activity);
		}
		return mInstance;

	}

	public static SpilSdk getInstance(Context context) {

		if (mInstance == null) {
			mInstance = new SpilSdk(context);
		}
		return mInstance;
	}

	/**
	 * After this call the next getInstance builds a new instance; the static context stays null
	 * until that constructor runs.
	 */
	public static void resetContext() {
		LoggingUtil.v("Called SpilSdkBase.resetContext()");
		mInstance = null;
		context = null;
	}

	public abstract String getAllPackages();

	public abstract String getPackage(String pPackageName);

	/**
	 * Returns promotion for current location.
	 * 
	 * @param pLocation
	 * @return
	 */
	public abstract String getPromotion(String pLocation);

	/**
	 * The listener that can be set to receive event status. Set this listener to
	 * track whether the event is successful or not.
	 */
	public void setOnEventReceived(EventActionListener evl) {
		LoggingUtil.v("Called SpilSdkBase.setOnEventReceived(EventActionListener evl)");
		this.globalEventActionListener = evl;
	}

	public void trackEvent(final Event event) {
		LoggingUtil.v("Called SpilSdkBase.trackEvent(final Event event)");
		trackEvent(event, null);

	}

	public void processQueuedEvents() {
		LoggingUtil.v("Called SpilSdkBase.processQueuedEvents()");
		// The list is copied and cleared before replaying, because trackEvent adds an event back
		// to queuedEvents if the uid is still missing, and it must not land in the list being
		// iterated.
		List<Object[]> pending = new ArrayList<Object[]>(queuedEvents);
		queuedEvents.clear();
		for (Object[] o : pending) {
			trackEvent((Event) o[0], (EventActionListener) o[1]);
		}

	}

	/**
	 * Sends the event with device and session data added. Events are held back
	 * until a device uid is available.
	 * 
	 * @param event
	 * @param actionListener
	 */
	public void trackEvent(final Event event, final EventActionListener actionListener) {
		LoggingUtil.v("Called SpilSdkBase.trackEvent(final Event event, final EventActionListener actionListener)");
		String pUUID = RegisterDevice.getSharedUID(context);
		// Without a uid the event is only parked, and neither listener is called; it waits for the
		// next processQueuedEvents call.
		if (pUUID == null) {
			queuedEvents.add(new Object[] { event, actionListener });
		}

		else {
			try {
				LoggingUtil.i("track_event " + event.getName());

				event.addData("uid", RegisterDevice.getSharedUID(context));
				event.addData("gcmId", GCMUtils.getGCMID(context));
				event.addData("locale", context.getResources().getConfiguration().locale.getLanguage());
				try {
					// If the package lookup fails, the stack trace is printed and the event goes
					// out without appVersion.
					event.addData("appVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				event.addData("apiVersion", "2.0.1");
				event.addData("os", "Android");
				event.addData("osVersion", android.os.Build.VERSION.RELEASE);
				event.addData("deviceModel", Build.MANUFACTURER + " " + Build.MODEL);
				event.addData("packageName", context.getPackageName());
				Calendar cal = Calendar.getInstance(TimeZone.getDefault());
				// The zone and daylight offsets are in milliseconds and summed before conversion
				// to minutes; for example UTC+1 in summer gives (3600000 + 3600000) / 60000 =
				// "120".
				String tzOffset = "" + (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / (60 * 1000);
				event.addData("timezoneOffset", tzOffset);
				event.addData("tto", DeviceUtil.getTotalTimeOpen(context));
				event.addData("sessionId", DeviceUtil.getSessionId(context));
				final Handler handlerEvent = new Handler(Looper.getMainLooper());
				// without a response within 10 seconds the event is re-added as queued
				final Runnable r = new Runnable() {
					public void run() {
						try {

							// Cancels the scheduled send under the event id, so that the event is
							// scheduled only once, as a queued job, rather than twice.
							trigger.cancel(event.getEventId());
							// Heartbeats are not re-queued and no listener hears of them; a late
							// heartbeat is simply abandoned.
							if ((!(event instanceof HeartbeatEvent))) {
								event.setQueued(true);
								DataSenderJob.addJob(trigger, event, null);
								ResponseEvent responseEvent = new ResponseEvent();
								responseEvent.setName(event.getName());
								responseEvent.setType("queued");
								if (actionListener != null) {
									actionListener.onResponse(responseEvent);
								}
								if (globalEventActionListener != null) {
									globalEventActionListener.onResponse(responseEvent);
								}
							} else {
								LoggingUtil.i("eventCanceled");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				};
				handlerEvent.postDelayed(r, 10000);
				// This listener runs whenever the sender reports a response; it registers the
				// caller's listener under a fresh id and then cancels the pending 10-second
				// fallback.
				DataSenderJob.addJob(trigger, event, new EventActionListener() {
					public void onResponse(com.ixdanix.spilsdk.events.response.ResponseEvent responseEvent) {
						String listenerId = UUID.randomUUID().toString();
						// Trimming starts once the map holds more than 100 entries and removes 50;
						// for example 101 entries drop to 51, and the put below makes 52.
						if (actionListenerList.size() > 100) {
							// drop the oldest listeners
							int n = 50;
							int c = 0;
							for (Iterator<String> i = actionListenerList.keySet().iterator(); i.hasNext();) {
								if (c == n) {
									break;
								}
								c++;
								i.next();
								i.remove();
							}
						}
						// A null actionListener is still stored, so processResponseEvent always
						// finds an entry under listenerId.
						actionListenerList.put(listenerId, actionListener);
						processResponseEvent(responseEvent, listenerId);
						// Without this, the fallback would fire later and send the
						// already-answered event a second time as queued.
						handlerEvent.removeCallbacks(r);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public abstract void processResponseEvent(ResponseEvent responseEvent, String string);

	public void onCreate() {
		LoggingUtil.v("Called SpilSdkBase.onCreate()");
		requestConfig();
		// The config request is started before the key lookup below, but getConfigValue is read at
		// once, so it sees whatever config is already available.
		RegisterDevice.reportAppStatus(context);

		// get iap key
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Activity.MODE_PRIVATE);
		// The stored key takes precedence, and config is consulted only when it is missing or
		// empty.
		this.googleIAPKey = prefs.getString("googleIAPKey", null);

		if (this.googleIAPKey == null || this.googleIAPKey.length() == 0) {
			this.googleIAPKey = getConfigValue("googleIAPKey");
		}

		if (this.googleIAPKey != null && this.googleIAPKey.length() > 0) {
			// Persisting the key lets later launches set up billing even before a fresh config is
			// available.
			prefs.edit().putString("googleIAPKey", this.googleIAPKey).apply();

			// mHelper is static and replaced on every onCreate that finds a key; the one replaced
			// is unbound first. Purchase queries in trackSpecialEvent are skipped while it is null.
			if (mHelper != null) {
				mHelper.disposeWhenFinished();
			}
			mHelper = new IabHelper(context, this.googleIAPKey);
			// Setup finishes asynchronously; only the result is logged, and mHelper is assigned
			// even if setup fails.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						LoggingUtil.d("SpilSDK-IAP: Problem setting up In-app Billing: " + result);
					} else {
						LoggingUtil.d("SpilSDK-IAP: In-app Billing is fully set up!");
					}
				}
			});
		} else {
			LoggingUtil.e("Could not initialise Google in-app purchases library. " + "If you're using Google in-app purchases please make sure that there is a "
					+ "defaultGameConfig.json file present and that it contains a key and value " + "for \"googleIAPKey\". In Unity defaultGameConfig.json should " + "be placed in the StreamingAssets directory.");
		}

	}

	public abstract void requestConfig();

	public abstract void requestPackages();

	public abstract String getConfigValue(String key);

	public abstract String getConfigAll();

	public void onStart() {
		LoggingUtil.v("Called SpilSdkBase.onStart()");
	}

	public void onResume() {
		LoggingUtil.v("Called SpilSdkBase.onResume()");
		reportActivityStart();

	}

	public void onPause() {
		LoggingUtil.v("Called SpilSdkBase.onPause()");
		reportActivityStop();

	}

	public void onDestroy() {
		LoggingUtil.v("Called SpilSdkBase.onDestroy()");
		if (mHelper != null) {
			mHelper.disposeWhenFinished();
		}
	}

	public void onBackPressed() {
		LoggingUtil.v("Called SpilSdkBase.onBackPressed()");
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		LoggingUtil.v("Called SpilSdkBase.onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)");
		// Any result for the write-external-storage permission replays the queued events, whether
		// or not it was granted.
		for (int i = 0; i < permissions.length; ++i) {
			if (permissions[i].equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
				writeExternalPermissionAsked = true;
				processQueuedEvents();
			}
		}
	}

	public void reportActivityStart() {
		LoggingUtil.v("Called SpilSdkBase.reportActivityStart()");
		// Static, so isAppRunning reports the state of the last activity to resume or pause.
		isAppRunning = true;
		DeviceUtil.startSession(context);
		advertisementInit();

		// A new session is opened on every resume, but sessionStart and the heartbeat begin only
		// when no session is marked started.
		if (!started) {
			started = true;
			Event event = new Event();
			event.setName("sessionStart");
			trackEvent(event, null);
			startHeartbeatSession();
		}

	}

	public void reportActivityStop() {
		LoggingUtil.v("Called SpilSdkBase.reportActivityStop()");
		isAppRunning = false;
		// Checking started keeps a pause without a matching resume from sending a stray
		// sessionStop.
		if (started) {
			started = false;
			Event event = new Event();
			event.setName("sessionStop");
			trackEvent(event, null);
			DeviceUtil.stopSession(context);
			stopHeartbeatSession();
		}
	}

	protected abstract void advertisementInit();

	private void startHeartbeatSession() {
		LoggingUtil.v("Called SpilSdkBase.startHeartbeatSession()");

		runnable = new Runnable() {
			public void run() {
				final HeartbeatEvent event = new HeartbeatEvent();
				event.setName("heartBeat");
				trackEvent(event, null);
				// The runnable posts itself again, so heartbeats repeat every 60 seconds until
				// stopHeartbeatSession removes it.
				handler.postDelayed(this, 60 * 1000);
			}
		};

		handler.postDelayed(runnable, 60 * 1000);

	}

	private void stopHeartbeatSession() {
		LoggingUtil.v("Called SpilSdkBase.stopHeartbeatSession()");
		// Removes only the most recent runnable, which is enough because startHeartbeatSession
		// runs only while started is false.
		handler.removeCallbacks(runnable);
	}

	/**
	 * Sends a Special events (also called player data) to the backend.
	 * 
	 * @param eventName
	 *            the name of the event
	 * @param data
	 *            the parameters for the event
	 */
	public void trackSpecialEvent(String eventName, final HashMap<String, String> data) {
		LoggingUtil.v("Called SpilSdkBase.trackSpecialEvent(String eventName, HashMap<String, String> parameters)");
		// Custom data is copied into the event first, but on the purchase path this event is
		// dropped; the callback below rebuilds events from the stored data.
		LoggingUtil.d("trackSpecialEvent: " + eventName + " Data: " + data);
		Event event = new Event();

		event.setName(eventName);

		// add custom event parameters
		if ((data != null) && (!data.isEmpty())) {
			Iterator it = data.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry) it.next();
				event.addCustomData((String) pairs.getKey(), (String) pairs.getValue());
			}
		}
		boolean delegated = false;
		// The match ignores case and surrounding spaces, so " IAPPurchased " also takes the
		// price-lookup path.
		if (eventName.toLowerCase().trim().equals("iappurchased")) {
			if (this.googleIAPKey != null && this.googleIAPKey.length() > 0) {
				String SKU = data.get("skuId");
				LoggingUtil.d("iappurchased detected, retrieving price and currency for SKU \"" + SKU + "\"");
				// Without a skuId, delegated stays false and the event is sent at once without
				// price data.
				if (SKU != null) {
					delegated = true;
					// Purchases are grouped per SKU so that one inventory query can flush every
					// pending purchase of that SKU. The list is read and put back under the lock
					// used on removal.
					synchronized (queuedIAPPurchasedSkus) {
						List<HashMap<String, String>> queuedEvents = queuedIAPPurchasedSkus.get(SKU);
						if (queuedEvents == null) {
							queuedEvents = new ArrayList<HashMap<String, String>>();
						}

						queuedEvents.add(data);
						queuedIAPPurchasedSkus.put(SKU, queuedEvents);
					}

					// query the product details (price, currency) for the SKU
					final IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
						public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
							// On failure the stored purchases stay in the map; a later successful
							// query that returns the same SKU sends them.
							if (result.isFailure()) {
								LoggingUtil.d("SpilSDK-IAPFragment: queryAvailableProducts onQueryInventoryFinished FAILED");
							} else {
								LoggingUtil.d("SpilSDK-IAPFragment: queryAvailableProducts onQueryInventoryFinished SUCCESS");
								for (SkuDetails sku : inventory.getAllProducts()) {
									List<HashMap<String, String>> queuedIAPPurchasedEvents;
									synchronized (queuedIAPPurchasedSkus) {
										// Removing under the lock hands each stored purchase to
										// exactly one callback, even if several queries for one
										// SKU finish.
										queuedIAPPurchasedEvents = queuedIAPPurchasedSkus.remove(sku.getSku());
									}

									if (queuedIAPPurchasedEvents != null && queuedIAPPurchasedEvents.size() > 0) {
										for (HashMap<String, String> paramsQueued : queuedIAPPurchasedEvents) {
											Event event = new Event();
											event.setName("iapPurchased");

											// add custom event parameters
											if ((paramsQueued != null) && (!paramsQueued.isEmpty())) {
												Iterator it = paramsQueued.entrySet().iterator();
												while (it.hasNext()) {
													Map.Entry pairs = (Map.Entry) it.next();
													event.addCustomData((String) pairs.getKey(), (String) pairs.getValue());
												}
											}
											// The formatted price keeps only digits, dots and
											// commas; for example "$4.99" becomes "4.99", while a
											// null or empty price passes through unchanged.
											String localPrice = sku.getPrice();
											if (localPrice != null && localPrice.length() > 0) {
												String newLocalPrice = "";
												for (char c : localPrice.toCharArray()) {
													if (Character.isDigit(c) || c == '.' || c == ',') {
														newLocalPrice += c;
													}
												}
												localPrice = newLocalPrice;
											}
											event.addCustomData("localPrice", localPrice);
											event.addCustomData("localCurrency", sku.getPriceCurrencyCode());
											// Goes through trackEvent, so the rebuilt event also
											// waits for a device uid if none exists yet.
											trackEvent(event, new EventActionListener() {
												public void onResponse(ResponseEvent responseEvent) {
													processResponseEvent(responseEvent, null);
													sendDataToUnity(responseEvent.toJSONString());

												}
											});
										}
									}
								}
							}
						}
					};

					// When mHelper is null, no query runs and the purchase waits in
					// queuedIAPPurchasedSkus.
					if (mHelper != null && mQueryFinishedListener != null) {
						final List additionalSkuList = new ArrayList();
						additionalSkuList.add(SKU);
						((Activity) context).runOnUiThread(new Thread(new Runnable() {
							public void run() {
								try {
									// If another async billing operation is in progress, the
									// exception is only logged and the stored purchases remain
									// queued.
									mHelper.queryInventoryAsync(true, additionalSkuList, null, mQueryFinishedListener);
								} catch (IabHelper.IabAsyncInProgressException e) {
									LoggingUtil.d("SpilSDK IAP: Error: " + e.toString());
								}
							}
						}));
					}

				}

			}
		}

		// Reached for every event name except a purchase that was handed to the price lookup.
		if (!delegated) {
			trackEvent(event, new EventActionListener() {
				public void onResponse(ResponseEvent responseEvent) {
					processResponseEvent(responseEvent, null);
					sendDataToUnity(responseEvent.toJSONString());

				}
			});
		}
	}

	public abstract void sendDataToUnity(String string);

	/**
	 * Updates Game Data into one event.
	 * 
	 * @param data
	 */
	public void updateGamedData(HashMap<String, String> data) {
		LoggingUtil.v("Called SpilSdkBase.updateGamedData(HashMap<String, String> values)");
		if (data != null) {
			Event event = new Event();
			event.setName("playerDataStatus");
			Iterator it = data.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry) it.next();
				// Values go in with addData, the method trackEvent uses for device fields, rather
				// than addCustomData.
				event.addData((String) pairs.getKey(), (String) pairs.getValue());
			}

			// send event
			trackEvent(event, null);
		}
	}

	/**
	 * Sign up for receiving push notifications and enable them.
	 * 
	 * @param projectID
	 */
	public void registerDevice(String projectID) {
		LoggingUtil.v("Called SpilSdkBase.registerDevice(String projectID)");
		// Notifications are enabled before registration is requested, with the original context
		// rather than the application context.
		NotificationManager.enableNotifications(context);
		/** Call gcm register **/
		RegisterDevice.register(context, projectID);
	}

	/**
	 * Enable receiving notifications.
	 */
	public void enableNotifications() {
		LoggingUtil.v("Called SpilSdkBase.enableNotifications()");
		NotificationManager.enableNotifications(context.getApplicationContext());
	}

	/**
	 * Disable receiving notifications.
	 */
	public void disableNotifications() {
		LoggingUtil.v("Called SpilSdkBase.disableNotifications()");
		NotificationManager.disableNotifications(context.getApplicationContext());
	}

	public void sendNotificationEvent(String uniqueNotificationID, String eventName) {
		LoggingUtil.v("Called SpilSdkBase.sendNotificationEvent(String uniqueNotificationID, String name)");
		Event event = new Event();

		event.setName(eventName);
		event.addCustomData("uniqueNotificationId", uniqueNotificationID);
		trackEvent(event, null);
	}

	public void interactWithSocialNetwork(String networkName, String action) {
		LoggingUtil.v("Called SpilSdkBase.interactWithSocialNetwork(String networkName, String action)");
		LoggingUtil.d("Social network: " + networkName + " Action: " + action);
		Intent socialIntent = new Intent(context.getApplicationContext(), SpilSocialActivity.class);
		socialIntent.putExtra("networkName", networkName);
		socialIntent.putExtra("action", action);
		// The application context has no activity task of its own, so starting an activity from it
		// needs FLAG_ACTIVITY_NEW_TASK.
		socialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.getApplicationContext().startActivity(socialIntent);
	}

	public void getPersonInfo() {
		LoggingUtil.v("Called SpilSdkBase.getPersonInfo()");

	}

	public boolean isAppRunning() {
		LoggingUtil.v("Called SpilSdkBase.isAppRunning()");
		return isAppRunning;
	}

	public String getSpilUID() {
		LoggingUtil.v("Called SpilSdkBase.getSpilUID()");
		// Returns null until a uid has been stored; trackEvent uses the same check to decide
		// whether to queue.
		return RegisterDevice.getSharedUID(context);
	}

	public void clearLog() {
		LoggingUtil.v("Called SpilSdkBase.clearLog()");
		LoggingUtil.clearLog();
	}

	public String getLog() {
		LoggingUtil.v("Called SpilSdkBase.getLog()");
		return LoggingUtil.getLog();
	}

}
