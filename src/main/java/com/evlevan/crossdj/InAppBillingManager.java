/*
 * Keeps track of which in-app products the user owns and runs purchases through IabHelper. A
 * static, insertion-ordered table maps each SKU to an InAppDesc whose owned flag and price are
 * shared by every instance. The constructor assembles the billing public key and starts setup
 * asynchronously; on success, an inventory query feeds mGotInventoryListener. That listener and
 * getInAppDetailsSync settle the full-features SKU first, then retrieveUserInApp either marks
 * every SKU owned or checks each one, notifying registered listeners per owned SKU. Purchases
 * start in buyInapp and finish in mPurchaseFinishedListener, which only fires if the activity
 * routes its result through handleActivityResult; release disposes the helper.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.objects.InAppDesc;
import com.evlevan.crossdj.utils.iabTools.IabHelper;
import com.evlevan.crossdj.utils.iabTools.IabResult;
import com.evlevan.crossdj.utils.iabTools.Inventory;
import com.evlevan.crossdj.utils.iabTools.Purchase;
import com.evlevan.crossdj.utils.iabTools.SkuDetails;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InAppBillingManager {

	/**
	 * LinkedHashMap keeps insertion order, so lists built from it start with full features. The
	 * map is static and unsynchronized, so every manager instance reads and writes the same flags.
	 */
	public static final Map<String, InAppDesc> inAppInformation = new LinkedHashMap<String, InAppDesc>();

	static {
		// The SKU constants are compile-time constants, so using them here before their
		// declarations is valid Java.
		inAppInformation.put(InAppBillingManager.SKU_FULL_FEATURES, new InAppDesc(InAppBillingManager.SKU_FULL_FEATURES, R.string.store_inapp_all_features_title, R.string.store_inapp_all_features_desc, R.drawable.inapp_all_features, 0, R.drawable.popup_full_features));

		inAppInformation.put(InAppBillingManager.SKU_UNLIMITED_TRACKS, new InAppDesc(InAppBillingManager.SKU_UNLIMITED_TRACKS, R.string.store_inapp_collection_title, R.string.store_inapp_collection_desc, R.drawable.inapp_collection, R.drawable.picto_collection, R.drawable.popup_full_collection));

		inAppInformation.put(InAppBillingManager.SKU_SAMPLER, new InAppDesc(InAppBillingManager.SKU_SAMPLER, R.string.store_inapp_sampler_title, R.string.store_inapp_sampler_desc, R.drawable.inapp_sampler, R.drawable.picto_inapp_sampler, R.drawable.popup_sampler));

		inAppInformation.put(InAppBillingManager.SKU_RECORD, new InAppDesc(InAppBillingManager.SKU_RECORD, R.string.store_inapp_record_title, R.string.store_inapp_record_desc, R.drawable.inapp_record, R.drawable.picto_record, R.drawable.popup_record));

		inAppInformation.put(InAppBillingManager.SKU_FX_ESSENTIAL_PACK, new InAppDesc(InAppBillingManager.SKU_FX_ESSENTIAL_PACK, R.string.store_inapp_essential_fx_title, R.string.store_inapp_essential_fx_desc, R.drawable.inapp_essential_fx, R.drawable.picto_essential_fx, R.drawable.popup_essential_fx));

		inAppInformation.put(InAppBillingManager.SKU_FX_BEAT_PACK, new InAppDesc(InAppBillingManager.SKU_FX_BEAT_PACK, R.string.store_inapp_beat_fx_title, R.string.store_inapp_beat_fx_desc, R.drawable.inapp_beat_fx, R.drawable.picto_beats_fx, R.drawable.popup_beat_fx));

		inAppInformation.put(InAppBillingManager.SKU_FX_MORPH_PACK, new InAppDesc(InAppBillingManager.SKU_FX_MORPH_PACK, R.string.store_inapp_morph_fx_title, R.string.store_inapp_morph_fx_desc, R.drawable.inapp_morph_fx, R.drawable.picto_morph_fx, R.drawable.popup_morph_fx));

		inAppInformation.put(InAppBillingManager.SKU_AUTOMIX, new InAppDesc(InAppBillingManager.SKU_AUTOMIX, R.string.store_inapp_automix_title, R.string.store_inapp_automix_desc, R.drawable.inapp_automix, R.drawable.picto_automix, R.drawable.popup_automix));

		inAppInformation.put(InAppBillingManager.SKU_ADVANCED_AUDIO, new InAppDesc(InAppBillingManager.SKU_ADVANCED_AUDIO, R.string.store_inapp_advanced_audio_title, R.string.store_inapp_advanced_audio_desc, R.drawable.inapp_advanced_audio, R.drawable.picto_advanced_audio, R.drawable.popup_advanced_audio));

		inAppInformation.put(InAppBillingManager.SKU_KEY_LOCK, new InAppDesc(InAppBillingManager.SKU_KEY_LOCK, R.string.store_inapp_keylock_title, R.string.store_inapp_keylock_desc, R.drawable.inapp_key_lock, R.drawable.picto_inapp_keylock, R.drawable.popup_keylock));
	}

	// flag for acting as full_app flavor
	public static boolean FULL_APP = false; 

	// debug tag
	static final String TAG = "InAppBilling";

	// request code used in purchase
	static final int RC_REQUEST = 11111;

	// shared preference keys
	public static final String PREF_GIFT_VERSION = "gift_version";
	
	// in-app keys
	public static final String SKU_UNLIMITED_TRACKS = "unlimited_tracks";
	/**
	 * These ids are both the map keys and the product ids requested from the inventory and
	 * purchase flow.
	 */
	public static final String SKU_FULL_FEATURES = "full_features";
	public static final String SKU_RECORD = "unlimited_record";
	public static final String SKU_SAMPLER = "sampler";
	public static final String SKU_FX_BEAT_PACK = "fx_pack_beat";
	public static final String SKU_FX_MORPH_PACK = "fx_pack_morphing";
	public static final String SKU_FX_ESSENTIAL_PACK = "fx_pack_delayfilter";
	public static final String SKU_ADVANCED_AUDIO = "advanced_audio";
	public static final String SKU_KEY_LOCK = "key_lock";
	public static final String SKU_AUTOMIX = "automix";

	/**
	 * Used for shared preferences and toasts.
	 */
	private Context applicationContext;
	
	// pieces of the billing public key, assembled in the constructor
	private StringBuilder keyStart = new StringBuilder("QACOAAFEQAB0w9G");
	/**
	 * The constructor reverses keyStart and keyEnd in place, so each instance's builders are only
	 * usable for one assembly.
	 */
	private String keyMiddle = "PJCigQQn0puub0lhNnoMVyUj0S++";
	private StringBuilder keyEnd = new StringBuilder("gpAEQACKgCBIIMA8");

	// Does the billing service is support "inapp" and "subscription" requests
	public static boolean IS_SUPPORTED = true;

	/**
	 * A HashSet ignores duplicate registrations and iterates in no fixed order; changing it inside
	 * a callback loop would throw ConcurrentModificationException.
	 */
	Set<InAppBillingListener> inAppBillingListeners = new HashSet<InAppBillingListener>();

	/**
	 * Left false, so logDebug prints nothing.
	 */
	private boolean mDebugLog = false;

	// The helper object
	private IabHelper mHelper;

	/**
	 * Precondition: sku must be a key of inAppInformation unless FULL_APP is true; an unknown sku
	 * makes get return null and the call throws.
	 */
	public static boolean isPackPurchased(String sku) {
		return FULL_APP || inAppInformation.get(sku).isOwnedByUser();
	}

	/**
	 * Queries inventory and SKU details synchronously for every key. Any exception is printed and
	 * swallowed, so the returned list still holds whatever flags and prices were set before. The
	 * list is new, but its elements are the shared InAppDesc objects.
	 */
	public List<InAppDesc> getInAppDetailsSync() {
		try {
			List<String> sku = new ArrayList<String>(inAppInformation.keySet());
			Inventory inventory = mHelper.queryInventory(true, sku, null);

			Purchase full_purchase = inventory.getPurchase(SKU_FULL_FEATURES);
			InAppDesc fullInAppDesc = inAppInformation.get(SKU_FULL_FEATURES);
			fullInAppDesc.setOwnedByUser(full_purchase != null && verifyDeveloperPayload(full_purchase));
			logDebug(fullInAppDesc.getSku() + " is " + (fullInAppDesc.isOwnedByUser() ? "Purchased" : "NOT Purchased"));

			retrieveUserInApp(inventory, fullInAppDesc);
			

			// Prices are set only for SKUs the store returned details for; others keep their
			// previous price.
			for (Map.Entry<String, InAppDesc> entryInApp : inAppInformation.entrySet()) {
				SkuDetails skuDetail = inventory.getSkuDetails(entryInApp.getKey());
				if (skuDetail != null) {
					entryInApp.getValue().setInAppPrice(skuDetail.getPrice());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new LinkedList<InAppDesc>(inAppInformation.values());
	}

	/**
	 * Owning full features or having the gift flag marks all ten SKUs owned and notifies listeners
	 * for each; otherwise each SKU is owned only if the inventory holds a purchase for it.
	 */
	private void retrieveUserInApp(Inventory inventory, InAppDesc fullInAppDesc) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		boolean giftVersion = sharedPrefs.getBoolean(PREF_GIFT_VERSION, false);
		if (fullInAppDesc.isOwnedByUser()||giftVersion) {
				
			SharedPreferences.Editor edit = sharedPrefs.edit();
			// Both whole-app cases turn the "show_popup" preference off; commit writes
			// synchronously.
			edit.putBoolean("show_popup", false);
			edit.commit();
			
			for (Map.Entry<String, InAppDesc> entryInApp : inAppInformation.entrySet()) {
				InAppDesc inAppDesc = entryInApp.getValue();
				inAppDesc.setOwnedByUser(true);
				logDebug(inAppDesc.getSku() + " is " + (inAppDesc.isOwnedByUser() ? "Purchased" : "NOT Purchased"));
				for (InAppBillingListener listener : inAppBillingListeners) {
					listener.onSuccessTransaction(inAppDesc.getSku());
				}
			}
			
		} else {
			// Non-owned SKUs get their flag cleared without a listener call, so listeners only
			// hear about gains.
			for (Map.Entry<String, InAppDesc> entryInApp : inAppInformation.entrySet()) {
				Purchase purchase = inventory.getPurchase(entryInApp.getKey());
				InAppDesc inAppDesc = entryInApp.getValue();

				inAppDesc.setOwnedByUser(purchase != null && verifyDeveloperPayload(purchase));
				logDebug(inAppDesc.getSku() + " is " + (inAppDesc.isOwnedByUser() ? "Purchased" : "NOT Purchased"));

				if (inAppDesc.isOwnedByUser()) {
					for (InAppBillingListener listener : inAppBillingListeners) {
						listener.onSuccessTransaction(inAppDesc.getSku());
					}
				}
			}
		}
	}

	public InAppBillingManager(Context applicationContext) {
		
		this.applicationContext = applicationContext;
		// Assembly order matters: prefix, reversed keyStart, reversed keyEnd, then "IIB" inserted
		// after the first character, then the long literal, keyMiddle and the tail. Reordering any
		// step changes the key and signature checks fail.
		StringBuilder base64EncodedPublicKey = new StringBuilder();
		base64EncodedPublicKey.append("MIjANBgkqhki");
		base64EncodedPublicKey.append(keyStart.reverse().toString());
		base64EncodedPublicKey.append(keyEnd.reverse().toString());
		base64EncodedPublicKey.insert(1, "IIB");
		base64EncodedPublicKey.append("YXeoAaWxXYnmx3zcE8obrE3oVdXD/jIeG9HVHFdYHpfJlimuM9rEuYLqO7ejvytro+");
		base64EncodedPublicKey.append(keyMiddle);
		base64EncodedPublicKey.append("224fCZ1hgv+/YujYvFK3KdbfGzJnVMj367LH6KrTNS+CeJfhaHjnYJf2hlOvCy1ZVabVw3Pfsxfy1n0N5nuEQIjj0sp4Z9PL1F0YHDpr2OtTIQQFTsdb992vpO9eWHVdWTpihB8rq0qG7x9NogiAxngdHrsoKZcYNF6T31KkeVohLDbNYSWuiqvrkT4URrLUNbeVUA7G73BFBQfLEYvanBQXYyJ9Uvtxy4pnEuO0e8wNY/VQrvOO2QIDAQAB");

		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(applicationContext, base64EncodedPublicKey.toString());

		mHelper.enableDebugLogging(false);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		try {
			// The callback runs later; until then IS_SUPPORTED keeps its earlier value, true
			// unless a previous setup failed.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					logDebug("Setup finished.");

					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						if (!FULL_APP) {
							Log.w(TAG, "Problem setting up in-app billing: " + result);
						}
						// IS_SUPPORTED is static, so one failed setup makes buyInapp refuse
						// purchases until a later setup succeeds.
						IS_SUPPORTED = false;
						return;
					}

					IS_SUPPORTED = true;

					// IAB is fully set up. Now, let's get an inventory of stuff we own.
					logDebug("Setup successful. Querying inventory.");
					// Ownership flags are only filled in once this query reports back to
					// mGotInventoryListener.
					mHelper.queryInventoryAsync(false, mGotInventoryListener);
				}
			});
		} catch (Exception e) {
			// A synchronous throw from startSetup marks billing unsupported just as a failed
			// callback does.
			IS_SUPPORTED = false;
			if (!FULL_APP) {
				Log.w(TAG, "Problem setting up in-app billing");
			}
		}
	}

	/**
	 * Call once when done: the helper is disposed and set to null, so this manager cannot be used
	 * afterwards.
	 */
	public void release() {
		// very important:
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}

	void logDebug(String msg) {
		if (mDebugLog) {
			logDebug(msg);
		}
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			logDebug("Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				// On failure the ownership flags keep whatever values they had.
				complain("Failed to query inventory: " + result);
				return;
			}

			logDebug("Query inventory was successful.");

			// Full features must be settled before retrieveUserInApp, which reads its flag to
			// choose between granting everything and checking each SKU.
			Purchase full_purchase = inventory.getPurchase(SKU_FULL_FEATURES);
			InAppDesc fullInAppDesc = inAppInformation.get(SKU_FULL_FEATURES);
			fullInAppDesc.setOwnedByUser(full_purchase != null && verifyDeveloperPayload(full_purchase));

			retrieveUserInApp(inventory, fullInAppDesc);
		}
	};

	public void registerInAppBillingListener(InAppBillingListener listener) {
		// Listeners receive onSuccessTransaction for each SKU found owned or bought from then on.
		inAppBillingListeners.add(listener);
	}

	public void unRegisterInAppBillingListener(InAppBillingListener listener) {
		inAppBillingListeners.remove(listener);
	}

	boolean verifyDeveloperPayload(Purchase p) {
		// the developer payload is not checked; every purchase is accepted
		return true;
	}

	/**
	 * Buys a product inapp
	 * 
	 * @param productId
	 *            to buy
	 */
	public void buyInapp(String productId, Activity act) {
		// Missing arguments show a generic error toast instead of starting a flow.
		if (act == null || productId == null) {
			alert("There was an error during billing process");
		} else {

			if (!IS_SUPPORTED) {
				alert("Billing Service is not available.");
			} else {

				try {
					// With the gift flag no purchase starts; re-querying inventory makes listeners
					// hear that every SKU is owned.
					boolean giftVersion = PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean(PREF_GIFT_VERSION, false);
					if(giftVersion){
						alert("Your version is already complete, no need to purchase this in-app");
						mHelper.queryInventoryAsync(false, mGotInventoryListener);
						return;
					}else if (mHelper.checkInAppBought(act, SKU_FULL_FEATURES)) { // check first if the "full" pack is not already bought. If yes, just ignore.
						alert("Value pack is already purchased, no need to purchase this in-app");
						mHelper.queryInventoryAsync(false, mGotInventoryListener);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					// The outcome arrives through handleActivityResult with RC_REQUEST and then
					// mPurchaseFinishedListener.
					mHelper.launchPurchaseFlow(act, productId, RC_REQUEST, mPurchaseFinishedListener, null);
				} catch (Exception iabe) {
					iabe.printStackTrace();
					alert("There was an error during billing process");
				}

			}
		}

	}

	public interface InAppBillingListener {
		public abstract void onSuccessTransaction(String productId);
	}

	/**
	 * -1005, 0 and 1 end silently; 4 reports the item as unavailable; 7 says it is already bought;
	 * 3, 5, 6, 8 and any other code show the generic retry message.
	 */
	public void manageBillingResult(int responseCode) {
		switch (responseCode) {
		case -1005:
		case 0:
		case 1:
			break;
		case 3:
		case 5:
		case 6:
		case 8:
			alert("There was an error during purchase.\nPlease try again later");
			break;
		case 4:
			alert("There was an error during purchase.\nThe item is not available.");
			break;
		case 7:
			alert("You already have purchased this item.");
			// Re-querying inventory lets the flags and listeners catch up with the item the store
			// says is already owned.
			mHelper.queryInventoryAsync(false, mGotInventoryListener);
			break;
		default:
			alert("There was an error during purchase.\nPlease try again later");
			break;
		}

	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			logDebug("Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				manageBillingResult(result.getResponse());
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				alert("Error purchasing. Authenticity verification failed.");
				return;
			}

			// A success result with a null purchase is only logged; the user sees no toast.
			if (purchase != null) {
				// A SKU missing from the table gets an error toast rather than an ownership
				// change.
				InAppDesc inApp = inAppInformation.get(purchase.getSku());
				if (inApp != null) {
					logDebug("Purchase successful.");
					alert("Purchase successful");
					
					// Buying full features notifies listeners here once for that SKU and again in
					// the loop below for all ten, eleven callbacks in total.
					inApp.setOwnedByUser(true);
					for (InAppBillingListener listener : inAppBillingListeners) {
						listener.onSuccessTransaction(purchase.getSku());
					}
					
					if (SKU_FULL_FEATURES.equals(inApp.getSku())) {
						
						
						SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
						
						SharedPreferences.Editor edit = sharedPrefs.edit();
						edit.putBoolean("show_popup", false);
						edit.commit();
						
						for (Map.Entry<String, InAppDesc> entryInApp : inAppInformation.entrySet()) {
							InAppDesc inAppDesc = entryInApp.getValue();
							inAppDesc.setOwnedByUser(true);
							for (InAppBillingListener listener : inAppBillingListeners) {
								listener.onSuccessTransaction(inAppDesc.getSku());
							}
						}
					}
					
				} else {
					Log.e("InAppBilling", "Error while purchasing.");
					complain("There was an error during purchase.\nPlease try again later");
				}
			} else
				Log.e("InAppBilling", "Error while purchasing.");
		}
	};

	/**
	 * Call from the activity's onActivityResult; the return value tells whether the helper
	 * consumed the result.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		logDebug("onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Currently shows the same long toast as alert.
	 */
	void complain(String message) {
		alert(message);
	}

	/**
	 * Uses the application context, so the toast does not depend on a particular activity.
	 */
	void alert(String message) {
		Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show();
	}
}
