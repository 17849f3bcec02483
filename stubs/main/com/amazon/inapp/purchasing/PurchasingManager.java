/*
 * Stand-in for Amazon's IAP v1 SDK (com.amazon.inapp.purchasing), which no registry serves: only the
 * members that this app calls. Each request is answered later, on the main thread, from this
 * stand-in's own state: the answer goes out as the NOTIFY broadcast, and a registered ResponseReceiver
 * hands it to the observer. It answers unpaid: an empty catalogue, no receipts, no user, and purchases
 * that fail. Only a test's own call adds items, receipts, revoked SKUs, payments or a user id.
 */
package com.amazon.inapp.purchasing;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingManager
{
	static final String REQUEST_ID = "requestId";
	// At most this many receipts come in one page of purchase updates
	static final int PAGE_SIZE = 2;

	static BasePurchasingObserver observer;
	static int lastRequestId = 0;
	static final Map<String, Object> answers = new HashMap<String, Object>();

	static String userId;
	static final Map<String, Item> catalogue = new HashMap<String, Item>();
	static final List<Receipt> receipts = new ArrayList<Receipt>();
	static final Set<String> revokedSkus = new LinkedHashSet<String>();
	static final Set<String> paidSkus = new LinkedHashSet<String>();

	public static void registerObserver(BasePurchasingObserver purchasingObserver)
	{
		observer = purchasingObserver;
		answer(Boolean.TRUE); // the SDK is available, in sandbox mode
	}

	public static String initiateGetUserIdRequest()
	{
		return answer(new GetUserIdResponse(userId));
	}

	public static String initiateItemDataRequest(Set<String> skus)
	{
		Map<String, Item> items = new HashMap<String, Item>();
		Set<String> unavailable = new LinkedHashSet<String>();
		for (String sku : skus)
		{
			if (catalogue.containsKey(sku))
				items.put(sku, catalogue.get(sku));
			else
				unavailable.add(sku);
		}
		return answer(new ItemDataResponse(items, unavailable));
	}

	public static String initiatePurchaseRequest(String sku)
	{
		String requestId = String.valueOf(++lastRequestId);
		PurchaseResponse.PurchaseRequestStatus status = PurchaseResponse.PurchaseRequestStatus.FAILED;
		Receipt receipt = null;
		for (Receipt owned : receipts)
		{
			if (owned.getSku().equals(sku))
				status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
		}
		if (status == PurchaseResponse.PurchaseRequestStatus.FAILED && paidSkus.remove(sku))
		{
			receipt = new Receipt(sku, "token-" + requestId);
			receipts.add(receipt);
			status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
		}
		return answer(requestId, new PurchaseResponse(requestId, receipt, status));
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset)
	{
		String requestId = String.valueOf(++lastRequestId);
		int end = Math.min(offset.index + PAGE_SIZE, receipts.size());
		Set<Receipt> page = new LinkedHashSet<Receipt>(receipts.subList(offset.index, end));
		return answer(requestId, new PurchaseUpdatesResponse(requestId, page, new LinkedHashSet<String>(revokedSkus), new Offset(end), end < receipts.size()));
	}

	static String answer(Object response)
	{
		return answer(String.valueOf(++lastRequestId), response);
	}

	static String answer(String requestId, Object response)
	{
		answers.put(requestId, response);
		observer.context.sendBroadcast(new Intent("com.amazon.inapp.purchasing.NOTIFY").putExtra(REQUEST_ID, requestId));
		return requestId;
	}

	static void deliver(String requestId)
	{
		Object response = answers.remove(requestId);
		if (response instanceof GetUserIdResponse)
			observer.onGetUserIdResponse((GetUserIdResponse) response);
		else if (response instanceof ItemDataResponse)
			observer.onItemDataResponse((ItemDataResponse) response);
		else if (response instanceof PurchaseResponse)
			observer.onPurchaseResponse((PurchaseResponse) response);
		else if (response instanceof PurchaseUpdatesResponse)
			observer.onPurchaseUpdatesResponse((PurchaseUpdatesResponse) response);
		else if (response != null)
			observer.onSdkAvailable(true);
	}

	// A test's own calls

	public static void reset()
	{
		observer = null;
		answers.clear();
		userId = null;
		catalogue.clear();
		receipts.clear();
		revokedSkus.clear();
		paidSkus.clear();
	}

	public static void setUserId(String id)
	{
		userId = id;
	}

	public static void addItem(Item item)
	{
		catalogue.put(item.getSku(), item);
	}

	public static void addReceipt(Receipt receipt)
	{
		receipts.add(receipt);
	}

	public static void revoke(String sku)
	{
		revokedSkus.add(sku);
	}

	// The user pays for the next purchase of this SKU, so it succeeds
	public static void pay(String sku)
	{
		paidSkus.add(sku);
	}
}
