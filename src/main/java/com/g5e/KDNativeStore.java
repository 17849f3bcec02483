package com.g5e;

import com.fentario.xpromo.ActivityG5;

public class KDNativeStore
{
	public static abstract class Product
	{
		public abstract Object GetNativeObject();
		public abstract String GetID();
		public abstract String GetLocalizedTitle();
		public abstract String GetLocalizedDescription();
		public abstract String GetLocalizedPrice();
	}

	public static abstract class Request
	{
		public abstract String GetProductID();
		public abstract String GetReceipt();
		public abstract int GetState();
		public abstract String GetLocalizedError();
		public abstract Object GetNativeObject();
	}

	public interface Provider
	{
		void Close();
		Product GetProduct(String productID);
		Request BeginPurchase(Product product);
		void FinishPurchase(Request purchaseRequest, boolean consumePurchase);
		Request RestorePurchases();
	}

	/**
	 * The engine's side of a store provider, made from the running activity.
	 */
	public static class Context
	{
		private final ActivityG5 activity;

		public Context(ActivityG5 activity)
		{
			this.activity = activity;
		}

		public ActivityG5 getNative()
		{
			return activity;
		}

		// The app's string resource of that name
		public String getString(String name)
		{
			return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
		}

		// Tells the engine that the request's state changed
		public native void onRequestStateChanged(Request request);
	}
}
