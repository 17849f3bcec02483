/*
 * Stand-in for Amazon's IAP v2 SDK (com.amazon.device.iap): only the members that this app calls.
 * See PurchasingService for how it answers.
 */
package com.amazon.device.iap.model;

import java.util.List;

public class PurchaseUpdatesResponse
{
	public enum RequestStatus
	{
		SUCCESSFUL
	}

	private final RequestId requestId;
	private final UserData userData;
	private final List<Receipt> receipts;
	private final boolean hasMore;

	public PurchaseUpdatesResponse(RequestId requestId, UserData userData, List<Receipt> receipts, boolean hasMore)
	{
		this.requestId = requestId;
		this.userData = userData;
		this.receipts = receipts;
		this.hasMore = hasMore;
	}

	public RequestId getRequestId()
	{
		return requestId;
	}

	public RequestStatus getRequestStatus()
	{
		return RequestStatus.SUCCESSFUL;
	}

	public UserData getUserData()
	{
		return userData;
	}

	public List<Receipt> getReceipts()
	{
		return receipts;
	}

	public boolean hasMore()
	{
		return hasMore;
	}
}
