/*
 * Static bridge between native code and a single store backend. init keeps the activity and picks
 * the backend from the package prefix. Lifecycle, purchase and restore calls are then forwarded to
 * that backend. Backend results come back through purchaseResponse and restoreResponse, which turn
 * each state into one native callback. init must run before requestProductInfo, requestPurchase or
 * restorePurchases, because those dereference store without a check. destroy clears all shared
 * static fields so init can run again; the class also holds URL-query, manifest-metadata and
 * intent helpers.
 */
package com.fentario.store;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.lang.reflect.Method;

public class NativeInterface
{
	public static Activity activity = null;
	public static IStore store = null;
	public static String storeName;
	/**
	 * Looked up by reflection in init; while it is null, buyPageIntentResponse falls back to
	 * PendingIntent.send.
	 */
	private static Method startIntentSender = null;
	/**
	 * Parameter types of Activity.startIntentSender(IntentSender, Intent, int, int, int), matching
	 * the five-element argument array built in buyPageIntentResponse.
	 */
	private static final Class[] START_INTENT_SENDER_SIG = new Class[] {
	    IntentSender.class, Intent.class, int.class, int.class,
	    int.class
	};

	public static void init(Activity activity, String packagePrefix)
	{
		// Only the first init takes effect; a later call keeps the existing backend and activity
		// until destroy sets store back to null.
		if (store != null)
		{
			Log.w("store", "[store] Unable to create Store Manager, '" + storeName + "' already exists.");
			return;
		}

		// Must be set before either backend is constructed, because both constructors read
		// NativeInterface.activity.
		NativeInterface.activity = activity;

		try
		{
			// A failed lookup is only logged, which leaves the field null so the PendingIntent
			// path is used instead.
			startIntentSender = NativeInterface.activity.getClass().getMethod("startIntentSender", START_INTENT_SENDER_SIG);

		}
		catch (SecurityException e)
		{
			Log.w("store", "[store] SecurityException occured on getting method startIntentSender.");
		}
		catch (NoSuchMethodException e)
		{
			Log.w("store", "[store] NoSuchMethodException occured on getting method startIntentSender.");
		}

		// Create Store Manager
		Log.i("store", "[store] Creating store for prefix: " + packagePrefix);
		storeName = "";
		// Any prefix containing ".amzn", e.g. "com.game.amzn", selects the Amazon backend; every
		// other prefix gets the Google Play backend.
		if (packagePrefix.contains(".amzn"))
		{
			storeName = StoreAmazon.NAME;
			store = new StoreAmazon();
		}
		else
		{
			storeName = StoreGooglePlay.NAME;
			store = new StoreGooglePlay();
		}
		Log.i("store", "[store] Created store: "+ storeName);
	}

	public static void destroy() {
		// Does nothing when no backend exists; otherwise the backend releases its own resources
		// before the shared fields are cleared.
		if (store != null) {
			store.destroy();
			activity = null;
			store = null;
			startIntentSender = null;
			storeName = "";
		}
	}

	public static void onStart()
	{
		if (store != null)
			store.onStart();
	}

	public static void onResume()
	{
		if (store != null)
			store.onResume();
	}

	/* Native functions */
	public native static String getEan();

	public native static void onPurchaseComplete(String productId);
	public native static void onPurchaseCanceled(String productId);
	public native static void onPurchaseFailed(String productId, String error);
	public native static void onPurchaseRefunded(String productId);
	public native static void onRestoreComplete();
	public native static void onRestoreCanceled();
	public native static void onRestoreFailed(String error);
	public native static void onTransactionComplete();

	public static void checkBillingSupportedResponse(boolean support, String message)
	{
		Log.i("store", "[store] Store supported: " + (support ? "yes; " : "no; ") + message);
	}

	public static boolean requestProductInfo(String productId)
	{
		return NativeInterface.store.requestProductInfo(productId);
	}

	public static boolean requestPurchase(String productId)
	{
		return NativeInterface.store.requestPurchase(productId);
	}

	public static boolean restorePurchases()
	{
		return NativeInterface.store.restorePurchases();
	}

	public static void buyPageIntentResponse(PendingIntent purchaseIntent, Intent intent) {
		// Uses the reflected startIntentSender with zero flag masks, flag values and extra flags;
		// both paths only log errors, so the caller gets no signal that the screen failed to open.
		if (startIntentSender != null) {
			try {
				Object[] startIntentSenderArgs = new Object[5];
				startIntentSenderArgs[0] = purchaseIntent.getIntentSender();
				startIntentSenderArgs[1] = intent;
				startIntentSenderArgs[2] = 0;
				startIntentSenderArgs[3] = 0;
				startIntentSenderArgs[4] = 0;
				startIntentSender.invoke(NativeInterface.activity, startIntentSenderArgs);
			} catch (Exception e) {
				Log.e("store", "[store] Error starting activity.", e);
				return;
			}
		} else {
			try {
				purchaseIntent.send(NativeInterface.activity, 0, intent);
			} catch (PendingIntent.CanceledException e) {
				Log.e("store", "[store] Error starting activity.", e);
				return;
			}
		}
	}

	public static void purchaseResponse(Constants.PurchaseState state, String productId) {
		// The empty message is used only by the FAILED case.
		purchaseResponse(state, productId, "");
	}

	public static void purchaseResponse(Constants.PurchaseState state, String productId, String message)
	{
		// Maps each purchase state to one native callback; for a new purchase the backends send
		// COMPLETE right after PURCHASED as a separate transaction-finished signal.
		switch(state)
		{
		case COMPLETE:
			onTransactionComplete();
			break;
		case PURCHASED:
			onPurchaseComplete(productId);
			break;
		case CANCELED:
			onPurchaseCanceled(productId);
			break;
		case REFUNDED:
			onPurchaseRefunded(productId);
			break;
		case FAILED:
			onPurchaseFailed(productId, message);
			break;
		}
	}

	public static void restoreResponse(Constants.RestoreState state) {
		restoreResponse(state, "");
	}

	public static void restoreResponse(Constants.RestoreState state, String message) {
		// ABORTED maps to the canceled callback, and only ERROR passes the message on.
		switch(state)
		{
		case COMPLETE:
			onRestoreComplete();
			break;
		case ABORTED:
			onRestoreCanceled();
			break;
		case ERROR:
			onRestoreFailed(message);
			break;
		}
	}

	// Returns the decoded value of a query parameter in a URL, or null
	public static String getQueryParameter(String str, String param) {
		String strToUse = null;
		// Only the text after the first '?' is searched; a string without '?' returns null.
		int indexQueryMarker = str.indexOf('?');
		if (indexQueryMarker != -1) {
			strToUse = str.substring(indexQueryMarker+1);
		} else {
			return strToUse;
		}

		int startSearchIndex = 0;
		// The name is compared in its URL-encoded form, as Uri.encode produces it with its default
		// allowed characters.
		String encodedParam = Uri.encode(param, null);
		int encodedPLen = encodedParam.length();
		boolean isParamFound = false;

		// A hit counts only if it is followed by '=' and either starts the query or follows '&'.
		// For example, searching "b" in "a=1&ba=2&b=3" first hits index 4 inside "ba", which is
		// followed by 'a', so the search resumes at 6 and matches at index 9.
		while ((startSearchIndex <= (strToUse.length() - (encodedPLen + 1)))
				&& (isParamFound == false)) {
			int startIndex = strToUse.indexOf(encodedParam, startSearchIndex);
			if (startIndex != -1) { // encoded param found
				int afterParamIndex = startIndex + encodedPLen;
				// check for whether string next to params is "="
				if (afterParamIndex < strToUse.length()
						&& strToUse.charAt(afterParamIndex) == '=') {
					// check if previous char is & if not startIndex is not 0
					if (startIndex == 0
							|| strToUse.charAt(startIndex - 1) == '&') {
						startSearchIndex = startIndex;
						isParamFound = true;
						break;
					}
				}
				startSearchIndex = afterParamIndex + 1;
				continue;
			} else {
				startSearchIndex = strToUse.length();
				break;
			}
		}

		if (isParamFound) {
			// The value runs from just past '=' to the next '&' or the end, then is URL-decoded;
			// in the example above it runs from 11 to 12, giving "3".
			int valStartIndex = startSearchIndex + encodedPLen + 1;
			int valEndIndex = strToUse.indexOf('&', valStartIndex);
			if(valEndIndex == -1)
				valEndIndex = strToUse.length();
			strToUse = strToUse.substring(valStartIndex, valEndIndex);
			return Uri.decode(strToUse);
		} else {
			return null;
		}
	}

	/**
	 * Reads a <meta-data> entry from the component named by the activity's launch intent, not from
	 * the application. It returns the value's toString, or null after logging when the metadata,
	 * the key or the component is missing.
	 */
	public static String getMetaDataString(String key) {
		try {

			ActivityInfo activityInfo;
			activityInfo = NativeInterface.activity.getPackageManager().getActivityInfo(
					NativeInterface.activity.getIntent().getComponent(),	//intent, with the component name
					PackageManager.GET_META_DATA);	//metadata

			if (activityInfo.metaData != null) {

				Object metaVal;
				if ((metaVal = activityInfo.metaData.get(key)) != null) {
					return metaVal.toString();
				} else {
					Log.e("store", "[store] Could not find key: " + key);
				}
			} else {
				Log.e("store", "[store] Could not find metadata for key: " + key);
			}

		} catch (PackageManager.NameNotFoundException e1) {
			Log.e("store", "[store] NameNotFoundException for: " + key);
		}
		return null;
	}

	// Uses the shop action with the EAN as extra when an EAN is available
	public static boolean startIntentForUrl(String url) {
		Uri uri = Uri.parse(url);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		String eanStr = NativeInterface.getEan();
		if (eanStr != null && !eanStr.isEmpty()) {
			// The URL is dropped: only its host survives, inside the action name, and the getEan
			// value is passed as an extra.
			i.setAction("com.bn.sdk.shop." + uri.getHost());
			i.setData(null);
			i.putExtra("product_details_ean", eanStr);
		}
		activity.startActivity(i);
		// Returns true whenever startActivity returns.
		return true;
	}

	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false when no backend exists; otherwise the backend decides whether it consumed
		// the result.
		if (store != null)
			return store.onActivityResult(requestCode, resultCode, data);
		return false;
	}

}
