/*
 * Stand-in for Amazon's IAP v1 SDK (com.amazon.inapp.purchasing), which no registry serves: only the
 * members that this app calls. See PurchasingManager for how it answers.
 */
package com.amazon.inapp.purchasing;

public class Item
{
	private final String sku;
	private final String title;
	private final String description;
	private final String price;

	public Item(String sku, String title, String description, String price)
	{
		this.sku = sku;
		this.title = title;
		this.description = description;
		this.price = price;
	}

	public String getSku()
	{
		return sku;
	}

	public String getTitle()
	{
		return title;
	}

	public String getDescription()
	{
		return description;
	}

	public String getPrice()
	{
		return price;
	}
}
