/*
 * Stand-in for the game's native engine (libktales2.so, libxpromo.so), which is not part of this
 * project. Robolectric shadows answer the engine's native methods: each call is logged and recorded
 * in order in calls, for a run or test to read (and clear). getEan answers what a run or test put in ean, none by
 * default. robolectric.properties names the shadows.
 */
package com.g5e;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class Engine
{
	public static final List<String> calls = new ArrayList<String>();
	public static String ean = null;

	static void record(String call)
	{
		Log.i("engine", "[engine] " + call);
		calls.add(call);
	}

	@Implements(com.fentario.store.NativeInterface.class)
	public static class Store
	{
		@Implementation
		protected static String getEan()
		{
			return ean;
		}

		@Implementation
		protected static void onPurchaseComplete(String productId)
		{
			record("onPurchaseComplete(" + productId + ")");
		}

		@Implementation
		protected static void onPurchaseCanceled(String productId)
		{
			record("onPurchaseCanceled(" + productId + ")");
		}

		@Implementation
		protected static void onPurchaseFailed(String productId, String error)
		{
			record("onPurchaseFailed(" + productId + ", " + error + ")");
		}

		@Implementation
		protected static void onPurchaseRefunded(String productId)
		{
			record("onPurchaseRefunded(" + productId + ")");
		}

		@Implementation
		protected static void onRestoreComplete()
		{
			record("onRestoreComplete()");
		}

		@Implementation
		protected static void onRestoreCanceled()
		{
			record("onRestoreCanceled()");
		}

		@Implementation
		protected static void onRestoreFailed(String error)
		{
			record("onRestoreFailed(" + error + ")");
		}

		@Implementation
		protected static void onTransactionComplete()
		{
			record("onTransactionComplete()");
		}
	}

	@Implements(KDNativeStore.Context.class)
	public static class KD
	{
		@Implementation
		protected void onRequestStateChanged(KDNativeStore.Request request)
		{
			record("onRequestStateChanged(" + request.GetProductID() + ", " + request.GetState() + ", " + request.GetLocalizedError() + ")");
		}
	}
}
