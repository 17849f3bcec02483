/*
 * Logs the create, resume, pause and new-intent callbacks under the push tag, writing the whole
 * intent through its string form.
 */
package com.fentario.push;

import android.content.Intent;
import android.util.Log;

public class NativeInterface
{
	public static void onCreate()
	{
		Log.i("push", "[push] onCreate");
	}

	public static void onResume()
	{
		Log.i("push", "[push] onResume");
	}

	public static void onPause()
	{
		Log.i("push", "[push] onPause");
	}

	public static void onNewIntent(Intent intent)
	{
		Log.i("push", "[push] onNewIntent: " + intent);
	}
}
