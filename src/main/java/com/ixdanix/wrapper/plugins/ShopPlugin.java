/*
 * Bridges JavaScript "shop" calls to an in-app billing helper and reports outcomes through
 * callbacks and "updatedTransactions" events. The call method checks parameters and dispatches to
 * query, purchase or consume. Each of these first goes through requestHelper, which builds the
 * helper from a stored or configured billing key and runs setup, and then calls the helper on the
 * UI thread. A map of owned purchases keyed by SKU is rebuilt by each query, added to by purchases
 * and drained by consumes, and consume only works for SKUs in that map. Activity results must be
 * forwarded to the helper for the purchase flow to finish.
 */
package com.ixdanix.wrapper.plugins;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixdanix.spilsdk.IAP.IabHelper;
import com.ixdanix.spilsdk.IAP.IabResult;
import com.ixdanix.spilsdk.IAP.Inventory;
import com.ixdanix.spilsdk.IAP.Purchase;
import com.ixdanix.spilsdk.IAP.SkuDetails;
import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.wrapper.core.JSWrapper;
import com.ixdanix.wrapper.core.WrapperCallback;
import com.ixdanix.wrapper.core.WrapperPlugin;
import com.ixdanix.wrapper.core.WrapperResult;
import com.ixdanix.wrapper.errors.WrapperBasicError;
import com.ixdanix.wrapper.errors.WrapperMethodNotFoundError;
import com.ixdanix.wrapper.errors.WrapperParameterError;
import com.ixdanix.wrapper.util.Serializer;
import com.ixdanix.wrapper.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopPlugin extends WrapperPlugin {

	private static final String LOG_TAG = "ShopPlugin";
	/**
	 * Request code passed to the purchase flow; the matching activity result reaches the helper
	 * through onActivityResult.
	 */
	private static final int REQUESTCODE_PURCHASE = 10001;

    /**
     * Holds at most one purchase per SKU, so a second purchase of the same SKU leaves the first
     * entry in place; consumeItem can only act on SKUs present here.
     */
    private Map<String, Purchase> ownedPurchases = new HashMap<String, Purchase>();
	/**
	 * Starts with whatever helper the SDK already holds; if that is null, requestHelper creates
	 * one on first use and stores it here.
	 */
	private IabHelper helper = SpilSdk.mHelper;

	@Override
	public String getName() {
		return "shop";
	}

	@Override
	public void call(String method, Map<String, Object> parameters, WrapperCallback resultCallback) {
		// Check for the different methods
		if(method.equals("query")) {
			// Query parameters
			IAPProducts products = Serializer.fromJson(parameters, IAPProducts.class);
			// Serializer returns null when the parameters do not map onto IAPProducts, which is
			// reported as a parameter error rather than an empty query.
			if(products == null) {
				resultCallback.onError(new WrapperParameterError(
						this.getName(), method, parameters));
			} else {
				// Query the inventory for these products
				queryInventory(products.products, resultCallback);
			}
		} else if(method.equals("purchase")) {
			// Buy a product
			String productId = (String) StringUtil.getPropertyFrom(parameters, "productId");
			if(productId == null) {
				resultCallback.onError(new WrapperParameterError(
						this.getName(), method, parameters));
			} else {
				// Buy the requested product
				purchaseItem(productId, resultCallback);
			}
		} else if(method.equals("consume")) {
			// Consume an Item
			String productId = (String) StringUtil.getPropertyFrom(parameters, "productId");
			if(productId == null) {
				resultCallback.onError(new WrapperParameterError(
						this.getName(), method, parameters));
			} else {
				// Consume the requested product
				consumeItem(productId, resultCallback);
			}			
		} else if (method.equals("setBillingKey")) {
			String billingKey = (String) StringUtil.getPropertyFrom(parameters, "billingKey");
			if (billingKey == null) {
				resultCallback.onError(new WrapperParameterError(
						this.getName(), method, parameters));
			} else {
				// The key is only read when requestHelper builds a new helper, so setting it once
				// a helper exists would have no effect; that case is rejected instead.
				if (this.helper == null) {
					Context context = JSWrapper.getInstance().getActivity();
		            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), android.content.Context.MODE_PRIVATE);
					// Saved under the same preference name and file that requestHelper reads
					// first, so this key takes priority over the SDK config value.
					settings.edit().putString("googleIAPKey", billingKey).apply();
					resultCallback.onSuccess(null);
				} else {
					resultCallback.onError(new WrapperBasicError(
                            com.ixdanix.wrapper.errors.Error.SHOP_INIT_FAILED, "Shop already initialized"));
				}
			}
		} else {
			// Any method name other than the four handled above ends here.
			resultCallback.onError(new WrapperMethodNotFoundError(method));
		}
	}

	// ------------------------------------------------------------------------
	// JS Events
	// ------------------------------------------------------------------------
	private void updatedTransaction(PurchaseWrapper transaction) {
		// Wraps a single transaction in a list so the JavaScript side always receives an array of
		// transactions.
		PurchaseWrapperList list = new PurchaseWrapperList(transaction);
		updatedTransaction(list);
	}
	
	private void updatedTransaction(PurchaseWrapperList transactions) {
		JSWrapper.getInstance().fireEvent("updatedTransactions", transactions);
	}
	
	// -------------------------------------------------------------------------
	// Methods
	// -------------------------------------------------------------------------
	private void queryInventory(final List<String> products, final WrapperCallback resultCallback) {
		requestHelper(new HelperCallback() {
			@Override
			void onSuccess(final IabHelper helper) {
				// Every helper call in this class runs on the UI thread through runOnUiThread,
				// including the start of the purchase flow below.
				JSWrapper.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							helper.queryInventoryAsync(true, products, null, new IabHelper.QueryInventoryFinishedListener() {
								@Override
								public void onQueryInventoryFinished(IabResult result, Inventory inv) {
									if (result.isFailure()) {
                                        resultCallback.onError(new WrapperBasicError(
                                                com.ixdanix.wrapper.errors.Error.SHOP_QUERY_ERROR, result.getMessage()));
									} else {
										// The map is cleared before it is refilled, so it reflects
										// only this query's inventory; a SKU listed twice keeps
										// the last purchase.
										ownedPurchases.clear();
										for(Purchase p :  inv.getAllPurchases()) {
											ownedPurchases.put(p.getSku(), p);
										}
										// The caller gets product details first; owned purchases
										// follow separately as one event, so code listening for
										// updatedTransactions also sees purchases made earlier
										// that were never consumed.
										resultCallback.onSuccess(new InventoryResult(inv));
										
										// Also check and fire events for skipped transactions
										List<Purchase> purchases = inv.getAllPurchases();
										// With no owned purchases no event is fired at all, not
										// even an empty list.
										if (purchases.size() > 0) {
											PurchaseWrapperList wrap = new PurchaseWrapperList();
											for (Purchase p : purchases) {
												PurchaseWrapper w = new PurchaseWrapper(p, TransactionState.Purchased);
												wrap.add(w);
											}
											updatedTransaction(wrap);
										}
									}
								}
							});
						} catch (IabHelper.IabAsyncInProgressException e) {
                            // Thrown when the helper already has an asynchronous operation
                            // running; the caller must retry after it finishes.
                            resultCallback.onError(new WrapperBasicError(
                                    com.ixdanix.wrapper.errors.Error.SHOP_ALREADY_IN_PROGRESS));
						}
					}
				});
			}
			
			@Override
			void onError(com.ixdanix.wrapper.errors.Error error) {
                // Passes the setup error through unchanged, whereas purchaseItem and consumeItem
                // report SHOP_INIT_FAILED for any setup error.
                resultCallback.onError(new WrapperBasicError(error));
			}
		});

	}
	
	// Handles purchase of an item
	private void purchaseItem(final String productId, final WrapperCallback resultCallback) {
		// Start purchase flow
		requestHelper(new HelperCallback() {
			@Override
			void onSuccess(final IabHelper helper) {
				JSWrapper.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
						    helper.launchPurchaseFlow(
									JSWrapper.getInstance().getActivity(), 
									productId, 
									REQUESTCODE_PURCHASE, 
                                    new IabHelper.OnIabPurchaseFinishedListener() {
                                        @Override
                                        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                                            // The failure check runs first, so purchase is only
                                            // read when the result succeeded; a purchase state of
                                            // 0 is treated as completed.
                                            if (!result.isFailure() && purchase.getPurchaseState() == 0) {
                                                // Callback for when a purchase is finished
                                                if (!ownedPurchases.containsKey(purchase.getSku())) {
                                                    ownedPurchases.put(purchase.getSku(), purchase);
                                                } else {
                                                    // The earlier purchase object stays in the map, so a
                                                    // later consume uses that one.
                                                    Log.w(LOG_TAG, "Got the same product id twice without consuming first");
                                                }
                                                PurchaseWrapper wrapper = new PurchaseWrapper(purchase, TransactionState.Purchased);
                                                updatedTransaction(wrapper);
                                            } else if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED
                                                    || result.getResponse() == -1005) {
                                                // Cancelled
                                                PurchaseWrapper wrapper = new PurchaseWrapper(purchase, TransactionState.Cancelled);
                                                // On cancel or failure the purchase may be null and
                                                // the wrapper's fields stay empty, so the requested
                                                // id is set explicitly.
                                                wrapper.productId = productId;
                                                updatedTransaction(wrapper);
                                            } else {
                                                // Failed
                                                PurchaseWrapper wrapper = new PurchaseWrapper(purchase, TransactionState.Failed);
                                                wrapper.productId = productId;
                                                updatedTransaction(wrapper);
                                            }
                                            // Reports success whatever the outcome; the real
                                            // result (Purchased, Cancelled or Failed) reaches
                                            // JavaScript only through the event fired above.
                                            resultCallback.onSuccess(null);
                                        }
                                    });
						} catch (IabHelper.IabAsyncInProgressException e) {
                            resultCallback.onError(new WrapperBasicError(
                                    com.ixdanix.wrapper.errors.Error.SHOP_ALREADY_IN_PROGRESS));
						}
					}
				});
			}
			
			@Override
			void onError(com.ixdanix.wrapper.errors.Error error) {
                resultCallback.onError(new WrapperBasicError(
                        com.ixdanix.wrapper.errors.Error.SHOP_INIT_FAILED));
			}
		});
	}
	
	private void consumeItem(final String productId, final WrapperCallback resultCallback) {
		// Only SKUs recorded by a query or purchase in this instance can be consumed, so after a
		// restart a query must run first.
		if (!ownedPurchases.containsKey(productId)) {
            resultCallback.onError(new WrapperBasicError(
                    com.ixdanix.wrapper.errors.Error.SHOP_CONSUME_ERROR, "Product with id " + productId + " not in inventory"));
		} else {
			final Purchase ownedPurchase = ownedPurchases.get(productId);
			requestHelper(new HelperCallback() {
				@Override
				void onSuccess(final IabHelper helper) {
					JSWrapper.getInstance().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								helper.consumeAsync(ownedPurchase, new IabHelper.OnConsumeFinishedListener() {
									@Override
									public void onConsumeFinished(Purchase purchase, IabResult result) {
										if (result.isFailure() || purchase.getPurchaseState() != 0) {
                                            resultCallback.onError(new WrapperBasicError(
                                                    com.ixdanix.wrapper.errors.Error.SHOP_CONSUME_ERROR, result.getMessage()));
										} else {
											// Removing the entry lets the same SKU be bought again
											// without the duplicate warning in purchaseItem.
											ownedPurchases.remove(productId);
											resultCallback.onSuccess(new PurchaseWrapper(purchase, TransactionState.Purchased));
										}
									}
								});
							} catch (IabHelper.IabAsyncInProgressException e) {
                                resultCallback.onError(new WrapperBasicError(
                                        com.ixdanix.wrapper.errors.Error.SHOP_ALREADY_IN_PROGRESS));
							}
							
						}
					});
				}

				@Override
				void onError(com.ixdanix.wrapper.errors.Error error) {
                    resultCallback.onError(new WrapperBasicError(
                            com.ixdanix.wrapper.errors.Error.SHOP_INIT_FAILED));
				}
			});
		}
	}
	
	/**
	 * Synchronized so concurrent requests do not start setup on the same helper at once; each call
	 * invokes exactly one of the callback's methods.
	 */
	private synchronized void initializeHelper(final IabHelper helper, final HelperCallback callback) {
		try {
			helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
                        // The error is passed to the callback before logging; the callback decides
                        // what the JavaScript caller sees.
                        callback.onError(com.ixdanix.wrapper.errors.Error.SHOP_INIT_FAILED);
						Log.d(LOG_TAG, "SpilSDK-IAP: Problem setting up In-app Billing: " + result);
					} else {
						// In this branch the callback runs from the setup listener; in the catch
						// branch below it runs directly on the calling thread.
						callback.onSuccess(helper);
						Log.d(LOG_TAG, "SpilSDK-IAP: In-app Billing is fully set up!");
					}
				}
			});
		} catch (IllegalStateException e) {
			// Already initialized -> reuse
			callback.onSuccess(helper);
		}
	}

	// ------------------------------------------------------------------------
	// Android Activity/Helper Functions
	// ------------------------------------------------------------------------
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Parent handling runs first, then the helper gets every result and is left to pick out
		// REQUESTCODE_PURCHASE itself.
		super.onActivityResult(requestCode, resultCode, data);
		
		if (helper != null) {
			helper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (helper != null) {
			// Called only when a helper exists; a shop never used in this session has nothing to
			// dispose.
			helper.disposeWhenFinished();
		}
	}

	private void requestHelper(HelperCallback callback) {
		// The lookup and construction happen only once, because the new helper is stored in the
		// field and later calls skip straight to setup.
		if (helper == null) {
			// Helper needs to be initialized
			Context context = JSWrapper.getInstance().getActivity();
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), android.content.Context.MODE_PRIVATE);
			// Key lookup order is the stored preference first, then the SDK config value
			// "googleIAPKey"; an empty string counts as missing in both places.
			String gameKey = settings.getString("googleIAPKey", null);

			if (gameKey == null || gameKey.length() == 0) {
				gameKey = SpilSdk.getInstance(context).getConfigValue("googleIAPKey");
            }

            if ((gameKey != null) && (gameKey.length() > 0)) {
                // Writing the found key back means later launches read it from preferences even if
                // the config value changes.
                settings.edit().putString("googleIAPKey", gameKey).apply();
                helper = new IabHelper(context, gameKey);
                initializeHelper(helper, callback);
            } else {
                callback.onError(com.ixdanix.wrapper.errors.Error.SHOP_INIT_FAILED);
                Log.e(LOG_TAG, "Could not initialise Google in-app purchases library. If you're using Google in-app purchases please make sure that there is a defaultGameConfig.json file present and that it contains a key and value for \"googleIAPKey\". In Unity defaultGameConfig.json should be placed in the StreamingAssets directory.");
            }
		} else {
			// A helper that already exists still goes through initializeHelper, which either
			// finishes setup or reuses it via the IllegalStateException path.
			initializeHelper(helper, callback);
		}
	}

	// ----------------------------------------------------------------------------
	// Helper Classes
	// ----------------------------------------------------------------------------
	private abstract static class HelperCallback {
		/**
		 * Implementations must not assume a thread: onSuccess may run from the setup listener or
		 * directly from initializeHelper.
		 */
		abstract void onSuccess(IabHelper helper);
		abstract void onError(com.ixdanix.wrapper.errors.Error error);
	}

	
	// ----------------------------------------------------------------------------
	// Result object wrappers
	// ----------------------------------------------------------------------------
	
	// Product information wrapper
	private static class ProductWrapper {
		public ProductWrapper(SkuDetails details) {
			productId = details.getSku();
			title = details.getTitle();
			// Drops one trailing parenthesised suffix from the title, e.g. "Gold Pack (My Game)"
			// becomes "Gold Pack"; titles without such a suffix are unchanged.
			title = title.replaceAll("\\s\\(.+\\)$", "");
			description = details.getDescription();
			price = details.getPrice();
			currency = details.getPriceCurrencyCode();
			// Micros are millionths of the currency unit, e.g. 1990000 micros gives an amount of
			// 1.99.
			amount = ((double)details.getPriceAmountMicros()) / 1000000;
		}

		// Fields are public to support JSON serialization
		public String productId;
		public String title;
		public String description;
		public String price;
		public String currency;
		public double amount;
	}
	
	// Inventory information wrapper
	private static class InventoryResult implements WrapperResult {
		/**
		 * Filled once in the constructor from every product the inventory returned; getData
		 * exposes this whole object for serialization.
		 */
		List<ProductWrapper> products = new ArrayList<ProductWrapper>();
		
		public InventoryResult(Inventory inv) {
			for (SkuDetails details : inv.getAllProducts()) {
				ProductWrapper wrapper = new ProductWrapper(details);
				products.add(wrapper);
			}
		}

		@Override
		public Object getData() {
			return this;
		}
	}
	
	// Purchase information wrapper
	private static enum TransactionState {
		/**
		 * The numeric code, not the enum name, is what PurchaseWrapper sends to JavaScript in its
		 * state field.
		 */
		Purchased (260),
		Cancelled (261),
		Failed (262);
		
		private int code;
		private TransactionState(int code) {
			this.code = code;
		}
	}
	private static class PurchaseWrapper implements WrapperResult {
		// Public fields needed for correct JSON serialization
		public String productId;
		public long purchaseTime;
		public String itemType;
		public String orderId;
		public String token;
		
		/**
		 * Holds the TransactionState code, set even when no purchase object was available.
		 */
		public int state;
		
		public PurchaseWrapper(Purchase p, TransactionState s) {
			// A null purchase leaves every purchase field at its default, so cancelled or failed
			// results carry only the state and any productId set afterwards.
			if (p != null) {
				this.productId = p.getSku();
				this.purchaseTime = p.getPurchaseTime();
				this.itemType = p.getItemType();
				this.orderId = p.getOrderId();
				this.token = p.getToken();
			}
			this.state = s.code;
		}
		
		@Override
		public Object getData() {
			return this;
		}
	}
	
	// Wrapper for multiple transactions fired together
	private static class PurchaseWrapperList implements WrapperResult {
		private List<PurchaseWrapper> transactions;
		public PurchaseWrapperList() {
			transactions = new ArrayList<PurchaseWrapper>();
		}
		public PurchaseWrapperList(PurchaseWrapper transaction) {
			this();
			this.transactions.add(transaction);
		}
		
		public void add(PurchaseWrapper transaction) {
			this.transactions.add(transaction);
		}
		
		@Override
		public Object getData() {
			// Returns the bare list rather than this object, so the event payload is serialized as
			// an array of transactions.
			return this.transactions;
		}
	}
	
	// ----------------------------------------------------------------------------
	// JSON objects
	// ----------------------------------------------------------------------------
	private static class IAPProducts {
		/**
		 * Matches the expected parameters for the query method: an object with a "products" array
		 * of SKU strings.
		 */
		public List<String> products;
	}

}
