package com.fentario.store.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, read from the purchase data that Google Play signed.
 */
public class Purchase
{
	String mSku;

	public Purchase(String jsonPurchaseInfo) throws JSONException
	{
		mSku = new JSONObject(jsonPurchaseInfo).getString("productId");
	}

	public String getSku()
	{
		return mSku;
	}
}
