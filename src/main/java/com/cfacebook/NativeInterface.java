/*
 * Logs the create and activity-result callbacks under the facebook tag; onActivityResult logs the
 * request and result codes, not the intent.
 */
package com.cfacebook;

import android.content.Intent;
import android.util.Log;

public class NativeInterface
{
	public static void onCreate()
	{
		Log.i("facebook", "[facebook] onCreate");
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i("facebook", "[facebook] onActivityResult: " + requestCode + ", " + resultCode);
	}
}
