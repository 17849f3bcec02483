/*
 * Stand-in for Amazon's IAP v2 SDK (com.amazon.device.iap): only the members that this app calls.
 * See PurchasingService for how it answers.
 */
package com.amazon.device.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// The receiver that the app's manifest names for the NOTIFY action. This stand-in answers on the
// main thread itself, so nothing reaches it here.
public class ResponseReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
