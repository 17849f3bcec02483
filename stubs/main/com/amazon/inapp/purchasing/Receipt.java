/*
 * Stand-in for Amazon's IAP v1 SDK (com.amazon.inapp.purchasing), which no registry serves: only the
 * members that this app calls. See PurchasingManager for how it answers.
 */
package com.amazon.inapp.purchasing;

public class Receipt
{
	private final String sku;
	private final String purchaseToken;

	public Receipt(String sku, String purchaseToken)
	{
		this.sku = sku;
		this.purchaseToken = purchaseToken;
	}

	public String getSku()
	{
		return sku;
	}

	public String getPurchaseToken()
	{
		return purchaseToken;
	}
}
