/*
 * Stand-in for Amazon's IAP v2 SDK (com.amazon.device.iap): only the members that this app calls.
 * See PurchasingService for how it answers.
 */
package com.amazon.device.iap.model;

// A request's id, the key that the app maps its requests by
public final class RequestId
{
	private final String id;

	public RequestId(String id)
	{
		this.id = id;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof RequestId && ((RequestId) other).id.equals(id);
	}

	@Override
	public int hashCode()
	{
		return id.hashCode();
	}

	@Override
	public String toString()
	{
		return id;
	}
}
