/*
 * Adapts the Amazon in-app purchasing v2 service to the KDNativeStore provider interface, with
 * getInstance choosing between this class and KDStoreLegacy by inspecting the app's broadcast
 * receivers. GetProduct, BeginPurchase and RestorePurchases send asynchronous service requests and
 * return at once. Results arrive through the PurchasingListener callbacks, which fill the product
 * cache or update the RequestImpl found by its RequestId. The caller polls GetProduct until data
 * is cached and learns purchase and restore outcomes through the context's onRequestStateChanged.
 * Request states are -1 pending, 0 committed, 1 already owned, 2 restored and 3 for any other
 * status.
 */
package com.g5e.amzn;

import android.content.Intent;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.ResponseReceiver;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class KDStore implements PurchasingListener, KDNativeStore.Provider
{
	/**
	 * Product ids with a data request in flight, so repeated GetProduct calls send one request per
	 * id; a response naming the id removes it.
	 */
	final Set<String> m_ProductRequests = new HashSet<String>();
	/**
	 * Holds a ProductImpl for available SKUs and a null value for SKUs reported unavailable, so
	 * containsKey and get mean different things here.
	 */
	final Map<String, KDStore.ProductImpl> m_Products = new HashMap<String, KDStore.ProductImpl>();
	/**
	 * Maps each service RequestId to the object handed to the caller, so a callback updates the
	 * same instance the game already holds.
	 */
	final Map<RequestId, KDStore.RequestImpl> m_Requests = new HashMap<RequestId, KDStore.RequestImpl>();

	private final KDNativeStore.Context context;

	KDStore(KDNativeStore.Context context)
	{
		this.context = context;

		// The constructor is package-private, so getInstance is how outside code obtains this
		// provider.
		PurchasingService.registerListener(context.getNative().getActivity(), this);
	}

	static class ProductImpl extends KDNativeStore.Product
	{
		final Product m_item;

		ProductImpl(Product item)
		{
			m_item = item;
		}

		// KDNativeStore.Product

		@Override
		public Object GetNativeObject()
		{
			return m_item;
		}

		@Override
		public String GetID()
		{
			return m_item.getSku();
		}

		@Override
		public String GetLocalizedTitle()
		{
			return m_item.getTitle();
		}

		@Override
		public String GetLocalizedDescription()
		{
			return m_item.getDescription();
		}

		@Override
		public String GetLocalizedPrice()
		{
			return m_item.getPrice();
		}
	}

	/**
	 * Holds one purchase or restore outcome; m_error carries receipt JSON in states 0 and 2 and a
	 * message otherwise, and GetLocalizedError and GetNativeObject return it whatever the state.
	 */
	static class RequestImpl extends KDNativeStore.Request
	{
		final String m_productId;
		private int m_state = -1;
		private String m_error = null;

		RequestImpl(String productId)
		{
			m_productId = productId;
		}

		final void SetState(int state, String error)
		{
			m_state = state;
			m_error = error;
		}

		// KDNativeStore.Request

		@Override
		public String GetProductID()
		{
			return m_productId;
		}

		@Override
		public String GetReceipt()
		{
			// In the committed (0) and restored (2) states the stored text is the receipt
			if ((m_state == 0) || (m_state == 2))
				return m_error;

			return null;
		}

		@Override
		public int GetState()
		{
			return m_state;
		}

		@Override
		public String GetLocalizedError()
		{
			return m_error;
		}

		@Override
		public Object GetNativeObject()
		{
			return m_error;
		}
	}

	/**
	 * Picks the v2 provider only when the first receiver in this package for the NOTIFY action is
	 * the v2 ResponseReceiver; if none is declared, get(0) throws, the catch logs it and isV2
	 * stays false, so KDStoreLegacy is built instead.
	 */
	public static KDNativeStore.Provider getInstance(KDNativeStore.Context context)
	{
		//Check if the IAP v2.0 receivers are set. If they are missing, fall back to the v1.0 APIs.
		boolean isV2 = false;
		try
		{
			Intent intent = new Intent("com.amazon.inapp.purchasing.NOTIFY");
			intent.setPackage(context.getNative().getActivity().getPackageName());
			isV2 = context.getNative().getActivity().getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name.equals(ResponseReceiver.class.getName());
		}
		catch (Exception e)
		{
			System.err.println("[KDStoreImpl] missing Amazon IAP v2 manifest entries (" + e + ")");
		}

		KDNativeStore.Provider result;

		if (!isV2)
		{
			System.out.println("[KDStoreImpl] creating provider: " + KDStoreLegacy.class);
			result = new KDStoreLegacy(context);
		}
		else
		{
			result = new KDStore(context);
		}

		return result;
	}

	@Override
	public void Close()
	{
	}

	// Android-specific:

	public String GetAppLink()
	{
		return "http://www.amazon.com/gp/mas/dl/android?p=" + context.getNative().getActivity().getPackageName();
	}

	public String GetTitle()
	{
		return "Amazon Appstore";
	}

	/**
	 * Polled accessor with three outcomes: an unknown id sends at most one data request and throws
	 * KDNativeError 5, an id cached as null throws KDNativeError 24, and otherwise the cached
	 * product is returned. For example, the first two calls for a new SKU both throw 5 but only
	 * the first sends a request; a call after onProductDataResponse returns the product.
	 */
	@Override
	public KDNativeStore.Product GetProduct(String productID)
	{
		if (!m_Products.containsKey(productID))
		{
			if (!m_ProductRequests.contains(productID))
			{
				final Set<String> productSkus = new HashSet<String>();
				productSkus.add(productID);

				PurchasingService.getProductData(productSkus);

				m_ProductRequests.add(productID);
			}

			throw new KDNativeError(5);
		}

		final KDNativeStore.Product result = m_Products.get(productID);

		if (result == null)
			throw new KDNativeError(24);

		return result;
	}

	/**
	 * The returned request starts in state -1 and is filled in later by onPurchaseResponse under
	 * the RequestId stored here.
	 */
	@Override
	public KDNativeStore.Request BeginPurchase(KDNativeStore.Product product)
	{
		final RequestId requestId = PurchasingService.purchase(product.GetID());

		final KDStore.RequestImpl result = new KDStore.RequestImpl(product.GetID());

		m_Requests.put(requestId, result);

		return result;
	}

	/**
	 * Finalize a purchase.
	 *
	 * @param purchaseRequest   The purchase request to finalize.
	 * @param consumePurchase   true if the purchase represents a consumable item and should be reported as fulfilled
	 */
	@Override
	public void FinishPurchase(KDNativeStore.Request purchaseRequest, boolean consumePurchase) {
		// GetReceipt is non-null only in states 0 and 2, so only committed or restored requests
		// are fulfilled; receiptId is read back from the JSON built by receiptToString, and any
		// parse or service failure becomes KDNativeError 29.
		String receiptString = purchaseRequest.GetReceipt();
		if (receiptString != null && consumePurchase)
		{
			try
			{
				JSONObject receipt = new JSONObject(receiptString);
				String receiptId = receipt.optString("receiptId", null);
				PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				throw new KDNativeError(29);
			}

		}
	}

	/**
	 * Passing true asks for purchase history from the start; the request has no product id because
	 * it stands for the whole restore, while each owned item arrives as its own request in
	 * onPurchaseUpdatesResponse.
	 */
	@Override
	public KDNativeStore.Request RestorePurchases()
	{
		final RequestId requestId = PurchasingService.getPurchaseUpdates(true);

		final KDStore.RequestImpl result = new KDStore.RequestImpl(null);

		m_Requests.put(requestId, result);

		return result;
	}

	// PurchasingListener

	@Override
	public void onProductDataResponse(ProductDataResponse productDataResponse)
	{
		for (Map.Entry<String, Product> entry : productDataResponse.getProductData().entrySet())
		{
			String productId = entry.getKey();
			m_Products.put(productId, new KDStore.ProductImpl(entry.getValue()));
			m_ProductRequests.remove(productId);
		}

		for (String productId : productDataResponse.getUnavailableSkus())
		{
			//Using a null value instead of a ProductImpl instance indicates that it's invalid
			m_Products.put(productId, null);
			m_ProductRequests.remove(productId);
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse)
	{
		// A response with an unknown RequestId gets a fresh request keyed by the receipt SKU, so
		// the outcome is still reported.
		RequestId requestId = purchaseResponse.getRequestId();
		if (!m_Requests.containsKey(requestId))
		{
			m_Requests.put(requestId, new KDStore.RequestImpl(purchaseResponse.getReceipt().getSku()));
		}
		final KDStore.RequestImpl request = m_Requests.get(requestId);

		int oldState = request.GetState();

		switch (purchaseResponse.getRequestStatus())
		{
			case SUCCESSFUL:
			{
				request.SetState(0, 
					receiptToString(purchaseResponse.getReceipt(), purchaseResponse.getUserData()));	
			}
			break;
			
			case ALREADY_PURCHASED:
			{
				request.SetState(1, "Failure to purchase since item is already owned");
			}
			break;

			default:
			{
				request.SetState(3, this.context.getString("purchase_canceled"));
			}
			break;
		}

		// Only a state change is reported; a fresh request starts at -1, so its first response
		// always notifies.
		if (oldState != request.GetState())
			this.context.onRequestStateChanged(request);
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdateResponse)
	{
		// Process receipts
		RequestId requestId = purchaseUpdateResponse.getRequestId();
		if (!m_Requests.containsKey(requestId))
		{
			m_Requests.put(requestId, new KDStore.RequestImpl(null));
		}
		final KDStore.RequestImpl request = m_Requests.get(requestId);

		switch (purchaseUpdateResponse.getRequestStatus())
		{
			case SUCCESSFUL:
			{
				for (Receipt r : purchaseUpdateResponse.getReceipts())
				{
					// Canceled receipts are skipped; each other receipt becomes a new request in
					// state 2 carrying its receipt JSON, which FinishPurchase can then fulfill.
					if (!r.isCanceled())
					{
						final KDStore.RequestImpl purchase =
							new KDStore.RequestImpl(r.getSku());
	
						purchase.SetState(2, 
							receiptToString(r, purchaseUpdateResponse.getUserData()));
	
						this.context.onRequestStateChanged(purchase);
					}
				}	
	
				// If there are more receipts to process, call getPurchaseUpdates again
				if (purchaseUpdateResponse.hasMore())
				{
					//Don't fire a request object for the partial update, and remove this intermediate request
					m_Requests.remove(requestId);
	
					// Passing false continues after the previous page; the caller's request object
					// is re-keyed under the new id so the next page updates the same instance.
					RequestId newRequestId = PurchasingService.getPurchaseUpdates(false);
					m_Requests.put(newRequestId, request);
				}
				else
				{
					// The last page marks the restore finished with no receipt text, so GetReceipt
					// on this request returns null.
					request.SetState(2, null);
				}
			}
			break;
			
			default:
			{
				request.SetState(3, this.context.getString("purchase_canceled"));
			}
			break;
		}

		// If this is the FULL version of the game, report the UNLOCK product as restored.  This fires before the
		// request so the game knows of its unlocked state.
		String name = this.context.getNative().getActivity().getPackageName();
		// For a package named a.b.amzn.full the reported product id is a.b.amzn.full.unlock.
		if (name.endsWith(".amzn.full"))
		{
			KDStore.RequestImpl unlockRequest =
				new KDStore.RequestImpl(
						this.context.getNative().getActivity().getPackageName() + ".unlock");

			unlockRequest.SetState(2, null);

			this.context.onRequestStateChanged(unlockRequest);
		}

		this.context.onRequestStateChanged(request);
	}

	@Override
	public void onUserDataResponse(UserDataResponse userDataResponse)
	{
	}

	// Helper functions

	private String receiptToString(Receipt receipt, UserData userData)
	{
		if (receipt == null)
			return null;

		return String.format(
			"{\"iapVersion\":\"2.0\",\"sandbox\":%s,\"userId\":\"%s\",\"productId\":\"%s\",\"receiptId\":\"%s\"}",
			String.valueOf(PurchasingService.IS_SANDBOX_MODE),
			userData.getUserId(),
			receipt.getSku(),
			receipt.getReceiptId());
	}
}
