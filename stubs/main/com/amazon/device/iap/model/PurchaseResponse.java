/*
 * Stand-in for Amazon's IAP v2 SDK (com.amazon.device.iap): only the members that this app calls.
 * See PurchasingService for how it answers.
 */
package com.amazon.device.iap.model;

public class PurchaseResponse
{
	public enum RequestStatus
	{
		SUCCESSFUL, FAILED, ALREADY_PURCHASED
	}

	private final RequestId requestId;
	private final UserData userData;
	private final Receipt receipt;
	private final RequestStatus requestStatus;

	public PurchaseResponse(RequestId requestId, UserData userData, Receipt receipt, RequestStatus requestStatus)
	{
		this.requestId = requestId;
		this.userData = userData;
		this.receipt = receipt;
		this.requestStatus = requestStatus;
	}

	public RequestId getRequestId()
	{
		return requestId;
	}

	public UserData getUserData()
	{
		return userData;
	}

	public Receipt getReceipt()
	{
		return receipt;
	}

	public RequestStatus getRequestStatus()
	{
		return requestStatus;
	}
}
