/*
 * Stand-in for Amazon's IAP v1 SDK (com.amazon.inapp.purchasing), which no registry serves: only the
 * members that this app calls. See PurchasingManager for how it answers.
 */
package com.amazon.inapp.purchasing;

public class PurchaseResponse
{
	public enum PurchaseRequestStatus
	{
		SUCCESSFUL, FAILED, ALREADY_ENTITLED
	}

	private final String requestId;
	private final Receipt receipt;
	private final PurchaseRequestStatus status;

	PurchaseResponse(String requestId, Receipt receipt, PurchaseRequestStatus status)
	{
		this.requestId = requestId;
		this.receipt = receipt;
		this.status = status;
	}

	public String getRequestId()
	{
		return requestId;
	}

	public Receipt getReceipt()
	{
		return receipt;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus()
	{
		return status;
	}
}
