/*
 * Store backend built on IabHelper. The constructor finds the RSA key in the application metadata,
 * creates the helper and starts its asynchronous setup. The setup listener sets running. Purchases
 * and restores return false until setup has succeeded. Otherwise they post the helper call to the
 * UI thread and report results to NativeInterface from the helper's listeners. onActivityResult
 * passes activity results to the helper until destroy disposes of it.
 */
package com.fentario.store;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.fentario.store.util.IabHelper;
import com.fentario.store.util.IabResult;
import com.fentario.store.util.Inventory;
import com.fentario.store.util.Purchase;

import org.json.JSONObject;

public class StoreGooglePlay implements IStore
{
	public static final String NAME = "Google Play Store";
	
	static final int RC_REQUEST = 1337;
	protected IabHelper helper = null;
	/**
	 * Written only by the setup listener; it stays false until setup succeeds, and also after a
	 * failed setup.
	 */
	protected boolean running = false;
	
	public StoreGooglePlay() {
		
		// Remains empty when no key is found, and the helper is still created with that empty key.
		String key = "";
        // Find public key
		try {
			Bundle bundle;
			ApplicationInfo info = NativeInterface.activity.getPackageManager().getApplicationInfo(
					NativeInterface.activity.getPackageName(), PackageManager.GET_META_DATA);
			if ((bundle = info.metaData) != null) {
				Object metaVal;
				// A top-level RSA_KEY entry wins. Otherwise the key is read from a JSON string
				// stored under "<package>.STORE_CONFIG", e.g. {"RSA_KEY":"..."}.
				if ((metaVal = bundle.get("RSA_KEY")) != null) {
					key = metaVal.toString();
				} else {
					if ((metaVal = bundle.get(NativeInterface.activity.getPackageName() + ".STORE_CONFIG")) != null) {
						String value = new JSONObject(metaVal.toString()).getString("RSA_KEY");
						if (value != null) {
							key = value;
						}
					}
				}
			}
			if (key.equals(""))
			{
				Log.e(NAME, "No RSA key specified! Use a <meta-data> tag within <application> with 'RSA_KEY' as name.");
			}
	   	} catch (Throwable t) {
	   		// Any error, such as unparsable JSON or a JSON object without RSA_KEY, is only logged,
	   		// and construction continues with whatever key was found.
	   		Log.e(NAME, t.getMessage());
	        t.printStackTrace();
	    }
		// Create store helper
		helper = new IabHelper(NativeInterface.activity, key);
		helper.enableDebugLogging(true);
		
		// Start up store helper
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(IabResult result) {
				// A failed setup leaves running false for the lifetime of this instance.
				running = result.isSuccess();
				if (!result.isSuccess()) {
					Log.e(NAME, "Could not set up Store Manager: " + result);
				}
			}
		});
	}
	
	public void destroy() {
		// helper is set to null so that later onActivityResult calls return false.
		if (helper != null) {
			helper.dispose();
			helper = null;
		}
	}
	
	public void onStart() {

	}

	public void onResume() {

	}

	public boolean requestProductInfo(String productId) {
		return false;
	}

	public boolean requestPurchase(final String productId) {
		if (!running) {
			return false;
		}
		// Returning true means only that the flow was scheduled on the UI thread; the outcome
		// arrives later through the listener.
		NativeInterface.activity.runOnUiThread(new Runnable() {
			public void run() {
				helper.launchPurchaseFlow(NativeInterface.activity, productId, RC_REQUEST,
						new IabHelper.OnIabPurchaseFinishedListener() {

							@Override
							public void onIabPurchaseFinished(IabResult result,	Purchase info) {
								// Success reports the SKU from the returned purchase, while every
								// other case reports the requested productId; an item the user
								// already owns is reported exactly like a new purchase.
								switch (result.getResponse()) {
								case IabHelper.BILLING_RESPONSE_RESULT_OK:	// success code
									NativeInterface.purchaseResponse(Constants.PurchaseState.PURCHASED, info.getSku());
									NativeInterface.purchaseResponse(Constants.PurchaseState.COMPLETE, info.getSku());
									break;

								case 1: // user canceled.
									NativeInterface.purchaseResponse(Constants.PurchaseState.CANCELED,  productId);
									break;
	
								case 7: // The user already owns the item
									NativeInterface.purchaseResponse(Constants.PurchaseState.PURCHASED, productId);
									NativeInterface.purchaseResponse(Constants.PurchaseState.COMPLETE, productId);
									break;
	
								case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: // Billing API version is not supported for the type requested
									NativeInterface.purchaseResponse(Constants.PurchaseState.FAILED, productId, "Purchase failed: Billing API 3 not supported!");
									break;
	
								default:
									NativeInterface.purchaseResponse(Constants.PurchaseState.FAILED, productId, "Purchase failed: " +  result.toString());
									break;
								}
								
							}
						}, "");
			}
		});
		return true;
	}

	public boolean restorePurchases() {
		if (!running) {
			return false;
		}
		NativeInterface.activity.runOnUiThread(new Runnable() {
			public void run() {
				helper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
					@Override
					public void onQueryInventoryFinished(IabResult result,	Inventory inventory) {
						switch (result.getResponse()) {
						// Every owned purchase is reported as PURCHASED, without COMPLETE, before
						// the restore is reported complete.
						case IabHelper.BILLING_RESPONSE_RESULT_OK: // success
							for (Purchase p : inventory.getAllPurchases()) {
								NativeInterface.purchaseResponse(Constants.PurchaseState.PURCHASED, p.getSku());
							}
							NativeInterface.restoreResponse(Constants.RestoreState.COMPLETE);
							break;
						case IabHelper.IABHELPER_USER_CANCELLED: // user cancelled
							NativeInterface.restoreResponse(Constants.RestoreState.ABORTED, "Restore aborted: " + result.toString());
							break;
						default:
							// Any other error
							NativeInterface.restoreResponse(Constants.RestoreState.ERROR, "Restore failed: " + result.toString());
							break;
						}
					}
				});
			}
		});
		return true;
	}
	
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Once destroy has run, results are reported as not handled.
		if (helper == null) return false;
		return helper.handleActivityResult(requestCode, resultCode, data);
	}

}
