/*
 * Logs the resume and activity-result callbacks under the ggs tag; the result's intent is received
 * but never logged.
 */
package com.fentario.cachies.ggs;

import android.content.Intent;
import android.util.Log;

public class NativeInterface
{
	public static void onResume()
	{
		Log.i("ggs", "[ggs] onResume");
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i("ggs", "[ggs] onActivityResult: " + requestCode + ", " + resultCode);
	}
}
