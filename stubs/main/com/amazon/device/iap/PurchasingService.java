/*
 * Stand-in for Amazon's IAP v2 SDK (com.amazon.device.iap): only the members that this app calls.
 * Each request is answered later, on the main thread, from this stand-in's own state, to the
 * registered listener. It answers unpaid: an empty catalogue, no receipts, no user, and purchases
 * that fail. Only a test's own call adds products, receipts (canceled ones too), payments or a user;
 * fulfilments are recorded for it to read.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingService
{
	public static final boolean IS_SANDBOX_MODE = true;
	// At most this many receipts come in one page of purchase updates
	static final int PAGE_SIZE = 2;

	static PurchasingListener listener;
	static int lastRequestId = 0;
	// Where the next page of purchase updates starts
	static int updatesOffset = 0;

	static String userId;
	static final Map<String, Product> catalogue = new HashMap<String, Product>();
	static final List<Receipt> receipts = new ArrayList<Receipt>();
	static final Set<String> paidSkus = new LinkedHashSet<String>();
	public static final List<String> fulfillments = new ArrayList<String>();

	public static void registerListener(Context context, PurchasingListener purchasingListener)
	{
		listener = purchasingListener;
	}

	public static RequestId getProductData(Set<String> skus)
	{
		final Map<String, Product> products = new HashMap<String, Product>();
		final Set<String> unavailable = new LinkedHashSet<String>();
		for (String sku : skus)
		{
			if (catalogue.containsKey(sku))
				products.put(sku, catalogue.get(sku));
			else
				unavailable.add(sku);
		}
		final RequestId requestId = nextRequestId();
		answer(new Runnable()
		{
			public void run()
			{
				listener.onProductDataResponse(new ProductDataResponse(products, unavailable));
			}
		});
		return requestId;
	}

	public static RequestId purchase(String sku)
	{
		final RequestId requestId = nextRequestId();
		PurchaseResponse.RequestStatus status = PurchaseResponse.RequestStatus.FAILED;
		Receipt receipt = null;
		for (Receipt owned : receipts)
		{
			if (owned.getSku().equals(sku) && !owned.isCanceled())
				status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
		}
		if (status == PurchaseResponse.RequestStatus.FAILED && paidSkus.remove(sku))
		{
			receipt = new Receipt("receipt-" + requestId, sku, false);
			receipts.add(receipt);
			status = PurchaseResponse.RequestStatus.SUCCESSFUL;
		}
		final PurchaseResponse response = new PurchaseResponse(requestId, new UserData(userId), receipt, status);
		answer(new Runnable()
		{
			public void run()
			{
				listener.onPurchaseResponse(response);
			}
		});
		return requestId;
	}

	// reset asks for the whole history; otherwise the page after the last one answered
	public static RequestId getPurchaseUpdates(boolean reset)
	{
		if (reset)
			updatesOffset = 0;
		int end = Math.min(updatesOffset + PAGE_SIZE, receipts.size());
		final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(nextRequestId(), new UserData(userId),
				new ArrayList<Receipt>(receipts.subList(updatesOffset, end)), end < receipts.size());
		updatesOffset = end;
		answer(new Runnable()
		{
			public void run()
			{
				listener.onPurchaseUpdatesResponse(response);
			}
		});
		return response.getRequestId();
	}

	public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult)
	{
		fulfillments.add(receiptId + " " + fulfillmentResult);
	}

	static RequestId nextRequestId()
	{
		return new RequestId(String.valueOf(++lastRequestId));
	}

	static void answer(Runnable response)
	{
		new Handler(Looper.getMainLooper()).post(response);
	}

	// A test's own calls

	public static void reset()
	{
		listener = null;
		updatesOffset = 0;
		userId = null;
		catalogue.clear();
		receipts.clear();
		paidSkus.clear();
		fulfillments.clear();
	}

	public static void setUserId(String id)
	{
		userId = id;
	}

	public static void addProduct(Product product)
	{
		catalogue.put(product.getSku(), product);
	}

	public static void addReceipt(Receipt receipt)
	{
		receipts.add(receipt);
	}

	// The user pays for the next purchase of this SKU, so it succeeds
	public static void pay(String sku)
	{
		paidSkus.add(sku);
	}
}
