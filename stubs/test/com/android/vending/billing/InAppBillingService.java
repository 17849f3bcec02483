/*
 * Stand-in for Google Play's in-app billing service on the device, for runs and tests under
 * Robolectric. It answers unpaid from its own state: billing v3 supported for in-app items, no item
 * owned, and a purchase screen that ends with the user canceling. Only a test's own call marks an
 * item owned or hands over purchase data; nothing is ever signed, as there is no key.
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class InAppBillingService extends Service
{
	final ArrayList<String> owned = new ArrayList<String>();

	final IInAppBillingService.Stub binder = new IInAppBillingService.Stub()
	{
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type)
		{
			return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
		{
			Bundle answer = new Bundle();
			if (owned.contains(sku))
			{
				answer.putInt("RESPONSE_CODE", 7); // already owned
				return answer;
			}
			Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
			answer.putInt("RESPONSE_CODE", 0);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, screen, PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		{
			// Every owned item in one page, unsigned
			ArrayList<String> purchaseData = new ArrayList<String>();
			ArrayList<String> signatures = new ArrayList<String>();
			for (String sku : owned)
			{
				purchaseData.add("{\"productId\":\"" + sku + "\"}");
				signatures.add("");
			}
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", 0);
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchaseData);
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return answer;
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	// Puts the service on the device, where binding to Google Play's billing reaches it
	public static InAppBillingService install()
	{
		Application app = RuntimeEnvironment.getApplication();
		ComponentName name = new ComponentName("com.android.vending", InAppBillingService.class.getName());
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
		shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
		InAppBillingService service = new InAppBillingService();
		shadowOf(app).setComponentNameAndServiceForBindService(name, service.binder);
		return service;
	}

	// A test's own call: the user owns the item
	public void own(String sku)
	{
		owned.add(sku);
	}

	// The purchase screen that the activity started last ends: with the user canceling, or, on a
	// test's own call, with the purchase data it hands over, unsigned
	public static void endPurchaseScreen(Activity activity, String purchaseData)
	{
		ShadowActivity.IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();
		Intent result = new Intent();
		if (purchaseData == null)
			shadowOf(activity).callOnActivityResult(screen.requestCode, Activity.RESULT_CANCELED, result.putExtra("RESPONSE_CODE", 1));
		else
			shadowOf(activity).callOnActivityResult(screen.requestCode, Activity.RESULT_OK, result.putExtra("INAPP_PURCHASE_DATA", purchaseData));
	}
}
