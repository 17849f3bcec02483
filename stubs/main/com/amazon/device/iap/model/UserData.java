/*
 * Stand-in for Amazon's IAP v2 SDK (com.amazon.device.iap): only the members that this app calls.
 * See PurchasingService for how it answers.
 */
package com.amazon.device.iap.model;

public class UserData
{
	private final String userId;

	public UserData(String userId)
	{
		this.userId = userId;
	}

	public String getUserId()
	{
		return userId;
	}
}
