/*
 * Binds to Google Play's billing service, starts purchases and lists owned items, handing each
 * outcome to a listener as an IabResult. startSetup must run first: mService is set only by its
 * connection callback, and the other billing calls go through it. A purchase flow stores its
 * request code and listener, and handleActivityResult later matches the activity result against
 * them, clearing the listener so a result is delivered once. Each purchase, from the flow or from
 * the inventory query, passes verifyPurchase against the public key before a Purchase is built
 * from its JSON. dispose unbinds and drops the service and pending listener.
 */
package com.fentario.store.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (version 3) for in-app items, and checks each
 * purchase's signature with the app's public RSA key.
 */
public class IabHelper
{
	// Google Play's response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * startSetup also reports this code when no package answers the bind intent.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// The helper's own failures
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * Negative, unlike Google Play's codes above, so IabResult can hold both kinds in one field.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	/**
	 * Given by the purchase flow and by queryPurchases when verifyPurchase rejects an item; the
	 * tests see it as response -1003.
	 */
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	/**
	 * Reported when the purchase activity ends with a non-OK result code while Google Play's own
	 * code in the data was OK.
	 */
	public static final int IABHELPER_USER_CANCELLED = -1005;

	/**
	 * Billing API version sent with every service call; setup asks the service whether it supports
	 * this version for in-app items.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Bundle and intent keys of the billing API; wherever RESPONSE_CODE is read, a missing value
	 * counts as OK.
	 */
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * Present in a getPurchases bundle when more owned items remain; queryPurchases loops until it
	 * is null or empty.
	 */
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	Context mContext;
	String mSignatureBase64;
	/**
	 * Gates logDebug only; verifyPurchase logs its errors regardless.
	 */
	boolean mDebugLog = false;
	/**
	 * Set in onServiceConnected and cleared on disconnect and in dispose; every billing call goes
	 * through it.
	 */
	IInAppBillingService mService;
	/**
	 * Kept so dispose unbinds the same connection that startSetup bound.
	 */
	ServiceConnection mServiceConn;

	// The purchase flow waiting for its activity result
	int mRequestCode;
	/**
	 * Non-null only between a started purchase flow and its handled result; handleActivityResult
	 * reads null as nothing pending.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener
	{
		public void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener
	{
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	/**
	 * The key is stored undecoded; verifyPurchase decodes it on each call, so a malformed key
	 * shows up only as a failed verification.
	 */
	public IabHelper(Context ctx, String base64PublicKey)
	{
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	/**
	 * Answers at once when no service handles the Play billing intent; otherwise binds and answers
	 * from the connection callback, so the listener runs after this method returns.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Pins the intent to the Play package so only its service is queried and bound.
		serviceIntent.setPackage("com.android.vending");
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty())
		{
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}

		mServiceConn = new ServiceConnection()
		{
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				logDebug("Billing service disconnected.");
				// Billing calls made after a disconnect find no service; nothing here binds again.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				logDebug("Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(service);
				try
				{
					// 0 means this package can use the v3 API for in-app items; any other code
					// goes to the listener unchanged.
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing v3 support."));
				}
				catch (RemoteException e)
				{
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
				}
			}
		};
		// BIND_AUTO_CREATE starts the service if needed; the setup listener is called once
		// onServiceConnected runs.
		mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unbinds only if startSetup got as far as binding; afterwards a pending purchase result is
	 * ignored because the listener is gone.
	 */
	public void dispose()
	{
		logDebug("Disposing.");
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Asks the service for a buy intent and starts it for a result on act; the outcome arrives
	 * later through handleActivityResult with the same requestCode, and extraData goes to
	 * getBuyIntent unchanged.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		try
		{
			logDebug("Constructing buy intent for " + sku);
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			// A bundle without RESPONSE_CODE counts as OK.
			int response = buyIntentBundle.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}

			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Stored before the intent starts; if starting fails, the SendIntentException branch
			// clears the listener so a later result with this code is not taken for this flow.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch (SendIntentException e)
		{
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		}
		catch (RemoteException e)
		{
			// RemoteException comes from getBuyIntent, before any state was stored, so nothing
			// needs clearing.
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Handles the result of the purchase flow's activity. Returns false when the result is not the
	 * purchase flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Another request code, or no flow pending, leaves the result to the caller's other
		// handlers; for example a stored code 10 with an incoming 11 returns false.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;

		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any listener call so each flow is answered once, even if the listener
		// starts a new flow.
		mPurchaseListener = null;
		if (data == null)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}

		// Google Play's code in the data is checked before the activity's result code, so a
		// failure it reports is not shown as a cancel.
		int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		if (response != BILLING_RESPONSE_RESULT_OK)
		{
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
			return true;
		}
		// Reached only when the data's code was OK; RESULT_CANCELED then becomes
		// IABHELPER_USER_CANCELLED.
		if (resultCode != Activity.RESULT_OK)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled."), null);
			return true;
		}

		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		// The signature is checked before any JSON parsing; missing purchase data makes
		// verifyPurchase throw inside its try and return false.
		if (!verifyPurchase(purchaseData, dataSignature))
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
			return true;
		}
		try
		{
			// Purchase reads only productId from the JSON; if it is missing, JSONException turns
			// the outcome into IABHELPER_BAD_RESPONSE.
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseData));
		}
		catch (JSONException e)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
		}
		return true;
	}

	/**
	 * Lists the owned in-app items on a worker thread and answers on the calling (UI) thread.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
	{
		// Created on the calling thread, which therefore needs a Looper; the listener is later run
		// on that thread.
		final Handler handler = new Handler();
		new Thread(new Runnable()
		{
			public void run()
			{
				// The listener gets this inventory even on failure, holding whatever items were
				// added before the failing page or item.
				final Inventory inv = new Inventory();
				IabResult queryResult;
				try
				{
					// The blocking service calls run here, off the calling thread.
					int response = queryPurchases(inv);
					queryResult = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
				}
				catch (RemoteException e)
				{
					queryResult = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				}
				catch (JSONException e)
				{
					queryResult = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				// Copied into a final local so the posted Runnable can capture it.
				final IabResult result = queryResult;
				handler.post(new Runnable()
				{
					public void run()
					{
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Pages through getPurchases with the continuation token, verifying and adding each item.
	 * Returns the first non-OK code, or IABHELPER_VERIFICATION_FAILED at the first bad signature,
	 * leaving items already added in inv. Example: a page of 2 items with a token, then a page of
	 * 1 without one, gives three purchases and OK.
	 */
	int queryPurchases(Inventory inv) throws RemoteException, JSONException
	{
		// null asks for the first page.
		String continueToken = null;
		do
		{
			Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = ownedItems.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			if (response != BILLING_RESPONSE_RESULT_OK)
				return response;

			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// The two lists are read in parallel: the signature at index i belongs to the data at
			// index i.
			for (int i = 0; i < purchaseDataList.size(); ++i)
			{
				if (!verifyPurchase(purchaseDataList.get(i), signatureList.get(i)))
					return IABHELPER_VERIFICATION_FAILED;
				inv.mPurchases.add(new Purchase(purchaseDataList.get(i)));
			}
			// A null or empty token ends the loop.
			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
		}
		while (!TextUtils.isEmpty(continueToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	// Checks the SHA1withRSA signature of the purchase data with the app's base64 X.509 public key
	boolean verifyPurchase(String signedData, String signature)
	{
		// Any failure, whether a bad key, a null argument, bad base64 or a mismatched signature,
		// is logged and gives false rather than throwing.
		try
		{
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The key is decoded and parsed again on every call.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			Log.e("IabHelper", "Purchase signature verification failed: " + e);
			return false;
		}
	}

	void logDebug(String msg)
	{
		if (mDebugLog)
			Log.d("IabHelper", msg);
	}
}
