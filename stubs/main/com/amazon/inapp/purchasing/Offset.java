/*
 * Stand-in for Amazon's IAP v1 SDK (com.amazon.inapp.purchasing), which no registry serves: only the
 * members that this app calls. See PurchasingManager for how it answers.
 */
package com.amazon.inapp.purchasing;

// Where the next page of purchase updates starts
public final class Offset
{
	public static final Offset BEGINNING = new Offset(0);

	final int index;

	Offset(int index)
	{
		this.index = index;
	}
}
