/*
 * Stand-in for Amazon's IAP v1 SDK (com.amazon.inapp.purchasing), which no registry serves: only the
 * members that this app calls. See PurchasingManager for how it answers.
 */
package com.amazon.inapp.purchasing;

public class GetUserIdResponse
{
	private final String userId;

	GetUserIdResponse(String userId)
	{
		this.userId = userId;
	}

	public String getUserId()
	{
		return userId;
	}
}
