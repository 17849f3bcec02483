/*
 * Provides the same KDNativeStore provider behavior as KDStore on the older Amazon in-app
 * purchasing API, used when getInstance finds no v2 receiver. The constructor registers a NOTIFY
 * broadcast receiver at runtime, registers this observer and asks for the user id; Close
 * unregisters the receiver. Requests are keyed by String ids and updated by the observer callbacks
 * in the same state codes as KDStore. The user id and sandbox flag stored by onGetUserIdResponse
 * and onSdkAvailable are written into every receipt string.
 */
package com.g5e.amzn;

import android.content.IntentFilter;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.ResponseReceiver;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class KDStoreLegacy extends BasePurchasingObserver implements KDNativeStore.Provider
{
	/**
	 * Registered on the activity in the constructor; Close is the only place it is unregistered.
	 */
	final ResponseReceiver m_ResponseReceiver = new ResponseReceiver();
	final Set<String> m_ProductRequests = new HashSet<String>();
	final Map<String, KDStoreLegacy.ProductImpl> m_Products = new HashMap<String, KDStoreLegacy.ProductImpl>();
	/**
	 * Maps each String request id from PurchasingManager to the object handed to the caller, so
	 * callbacks update that same instance.
	 */
	final Map<String, KDStoreLegacy.RequestImpl> m_Requests = new HashMap<String, KDStoreLegacy.RequestImpl>();

	private final KDNativeStore.Context context;
	/**
	 * Stays null until onGetUserIdResponse arrives, so a receipt built earlier contains the text
	 * null as its userId.
	 */
	private String m_UserID;
	/**
	 * False until onSdkAvailable reports the mode.
	 */
	private boolean m_IsSandboxMode;

	KDStoreLegacy(KDNativeStore.Context context)
	{
		super(context.getNative().getActivity());

		this.context = context;

		this.context.getNative().getActivity().registerReceiver(m_ResponseReceiver, new IntentFilter("com.amazon.inapp.purchasing.NOTIFY"));

		PurchasingManager.registerObserver(this);

		// The answer arrives in onGetUserIdResponse and fills m_UserID, which receiptToString
		// uses.
		PurchasingManager.initiateGetUserIdRequest();
	}

	static class ProductImpl extends KDNativeStore.Product
	{
		final Item m_item;

		ProductImpl(Item item)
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
	 * Same state codes and the same dual use of m_error as KDStore.RequestImpl: receipt JSON in
	 * states 0 and 2, a message otherwise.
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

	@Override
	public void Close()
	{
		this.context.getNative().getActivity().unregisterReceiver(m_ResponseReceiver);
	}

	// Android-specific:

	public String GetAppLink()
	{
		return "http://www.amazon.com/gp/mas/dl/android?p=" + this.context.getNative().getActivity().getPackageName();
	}

	public String GetTitle()
	{
		return "Amazon Appstore";
	}

	/**
	 * Same polling contract as KDStore.GetProduct: an unknown id sends one item data request and
	 * throws KDNativeError 5, an id cached as null throws KDNativeError 24, a cached item is
	 * returned.
	 */
	public KDNativeStore.Product GetProduct(String productID)
	{
		if (!m_Products.containsKey(productID))
		{
			if (!m_ProductRequests.contains(productID))
			{
				final Set<String> productSkus = new HashSet<String>();
				productSkus.add(productID);

				PurchasingManager.initiateItemDataRequest(productSkus);

				m_ProductRequests.add(productID);
			}

			throw new KDNativeError(5);
		}

		final KDNativeStore.Product result = m_Products.get(productID);

		if (result == null)
			throw new KDNativeError(24);

		return result;
	}

	public KDNativeStore.Request BeginPurchase(KDNativeStore.Product product)
	{
		final String requestId = PurchasingManager.initiatePurchaseRequest(product.GetID());

		final KDStoreLegacy.RequestImpl result = new KDStoreLegacy.RequestImpl(product.GetID());

		m_Requests.put(requestId, result);

		return result;
	}

	/**
	 * Finalize a purchase.
	 *
	 * @param purchaseRequest   The purchase request to finalize.
	 * @param consumePurchase   true if the purchase represents a consumable item
	 */
	@Override
	public void FinishPurchase(KDNativeStore.Request purchaseRequest, boolean consumePurchase)
	{
		//Nothing to do with the v1.0 API
	}

	public KDNativeStore.Request RestorePurchases()
	{
		// Offset.BEGINNING starts the restore at the first page of purchase history; later pages
		// continue from the offset each response returns.
		final String requestId = PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);

		final KDStoreLegacy.RequestImpl result = new KDStoreLegacy.RequestImpl(null);

		m_Requests.put(requestId, result);

		return result;
	}

	// PurchasingObserver

	@Override
	public void onItemDataResponse(ItemDataResponse itemDataResponse)
	{
		// Each listed SKU leaves the pending set, letting a later GetProduct return or reject it
		// instead of throwing 5 again.
		for (Map.Entry<String, Item> entry : itemDataResponse.getItemData().entrySet())
		{
			String productId = entry.getKey();
			m_Products.put(productId, new KDStoreLegacy.ProductImpl(entry.getValue()));
			m_ProductRequests.remove(productId);
		}

		for (String productId : itemDataResponse.getUnavailableSkus())
		{
			//Using a null value instead of a ProductImpl instance indicates that it's invalid
			m_Products.put(productId, null);
			m_ProductRequests.remove(productId);
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse)
	{
		String requestId = purchaseResponse.getRequestId();
		if (!m_Requests.containsKey(requestId))
		{
			// A response with an unknown id gets a request keyed by the receipt SKU so its outcome
			// is still reported.
			m_Requests.put(requestId, new KDStoreLegacy.RequestImpl(purchaseResponse.getReceipt().getSku()));
		}
		final KDStoreLegacy.RequestImpl request = m_Requests.get(requestId);

		int oldState = request.GetState();

		switch (purchaseResponse.getPurchaseRequestStatus())
		{
			case SUCCESSFUL:
			{
				request.SetState(0, receiptToString(purchaseResponse.getReceipt()));
			}
			break;
			
			case ALREADY_ENTITLED:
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
		String requestId = purchaseUpdateResponse.getRequestId();
		if (!m_Requests.containsKey(requestId))
		{
			m_Requests.put(requestId, new KDStoreLegacy.RequestImpl(null));
		}
		final KDStoreLegacy.RequestImpl request = m_Requests.get(requestId);

		switch (purchaseUpdateResponse.getPurchaseUpdatesRequestStatus())
		{
			case SUCCESSFUL:
			{
				// Receipts whose SKU is in the revoked set are skipped; each remaining one is
				// reported as its own request in state 2 with its receipt string.
				final Set<String> revokedSkus = purchaseUpdateResponse.getRevokedSkus();

				for (Receipt r : purchaseUpdateResponse.getReceipts())
				{
					if (!revokedSkus.contains(r.getSku()))
					{
						final KDStoreLegacy.RequestImpl purchase =
							new KDStoreLegacy.RequestImpl(r.getSku());
	
						purchase.SetState(2, receiptToString(r));
	
						this.context.onRequestStateChanged(purchase);
					}
				}	
	
				// If there are more receipts to process, call getPurchaseUpdates again with the updated offset
				if (purchaseUpdateResponse.isMore())
				{
					//Don't fire a request object for the partial update, and remove this intermediate request
					m_Requests.remove(requestId);
	
					// The caller's request is re-keyed under the new id so the next page updates
					// the same instance.
					String newRequestId = PurchasingManager.initiatePurchaseUpdatesRequest(purchaseUpdateResponse.getOffset());
					m_Requests.put(newRequestId, request);
				}
				else
				{
					// The last page marks the restore finished with no receipt text, so GetReceipt
					// on it returns null.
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
			KDStoreLegacy.RequestImpl unlockRequest =
				new KDStoreLegacy.RequestImpl(
						this.context.getNative().getActivity().getPackageName() + ".unlock");

			unlockRequest.SetState(2, null);

			this.context.onRequestStateChanged(unlockRequest);
		}

		this.context.onRequestStateChanged(request);
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse)
	{
		m_UserID = getUserIdResponse.getUserId();
	}

	@Override
	public void onSdkAvailable(boolean isSandboxMode)
	{
		m_IsSandboxMode = isSandboxMode;
	}

	// Helper functions

	String receiptToString(Receipt receipt)
	{
		if (receipt == null)
			return null;

		return String.format(
			"{\"sandbox\":%s,\"userId\":\"%s\",\"productId\":\"%s\",\"purchaseToken\":\"%s\"}",
			String.valueOf(m_IsSandboxMode),
			m_UserID,
			receipt.getSku(),
			receipt.getPurchaseToken());
	}
}
