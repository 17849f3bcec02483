/*
 * Stand-in for Amazon's IAP v2 SDK (com.amazon.device.iap): only the members that this app calls.
 * See PurchasingService for how it answers.
 */
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

public class ProductDataResponse
{
	private final Map<String, Product> productData;
	private final Set<String> unavailableSkus;

	public ProductDataResponse(Map<String, Product> productData, Set<String> unavailableSkus)
	{
		this.productData = productData;
		this.unavailableSkus = unavailableSkus;
	}

	public Map<String, Product> getProductData()
	{
		return productData;
	}

	public Set<String> getUnavailableSkus()
	{
		return unavailableSkus;
	}
}
