/*
 * Stand-in for Amazon's IAP v1 SDK (com.amazon.inapp.purchasing), which no registry serves: only the
 * members that this app calls. See PurchasingManager for how it answers.
 */
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

public class ItemDataResponse
{
	private final Map<String, Item> itemData;
	private final Set<String> unavailableSkus;

	ItemDataResponse(Map<String, Item> itemData, Set<String> unavailableSkus)
	{
		this.itemData = itemData;
		this.unavailableSkus = unavailableSkus;
	}

	public Map<String, Item> getItemData()
	{
		return itemData;
	}

	public Set<String> getUnavailableSkus()
	{
		return unavailableSkus;
	}
}
