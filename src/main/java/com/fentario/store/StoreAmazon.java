/*
 * Store backend built on the Amazon in-app purchasing library. Construction registers a broadcast
 * receiver and this observer, then requests the user id; the response to that request starts a
 * full restore. requestPurchase records the product as pending and maps the request id to it.
 * onPurchaseResponse reports only products still pending, removing one entry each time it reports.
 * Restores page through purchase updates from the beginning, report each receipt as PURCHASED and
 * then report RESTORE COMPLETE. destroy must be called to unregister the receiver from the shared
 * activity.
 */
package com.fentario.store;

import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.ResponseReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StoreAmazon extends BasePurchasingObserver implements IStore
{
	public static final String NAME = "Amazon Appstore";
	
	// Product IDs of pending purchases

	private ArrayList<String> purchaseProductIds = new ArrayList<String>();		

	private final ResponseReceiver responseReceiver = new ResponseReceiver();
	
	// Maps purchase request IDs to their product IDs
	private final Map<String, String> requestIdToProductIdMap = new HashMap<String, String>();
	
	public StoreAmazon() {
		super(NativeInterface.activity);
		// Registered on the activity from NativeInterface; destroy unregisters it from the same
		// activity.
		NativeInterface.activity.registerReceiver(responseReceiver, new IntentFilter("com.amazon.inapp.purchasing.NOTIFY"));
		
		/*
		 * Register this instance as observer with the manager.
		 */
		registerAsObserver();
		
		/*
		 * Initiate a request to determine what user is currently active.
		 */
		requestUserId();	

	}
	
	protected void registerAsObserver()
	{
		Log.w(NAME, "Registering as observer.");
		PurchasingManager.registerObserver(this);
	}
	
	protected void requestUserId()
	{
		Log.w(NAME, "Requesting User ID.");
		PurchasingManager.initiateGetUserIdRequest();
	}

	public void destroy() {
		NativeInterface.activity.unregisterReceiver(responseReceiver);
	}

	public void onStart() {
		
	}

	public void onResume() {
		
	}

	public boolean requestProductInfo(String productId) {
		// Product info is not supported by this backend.
		return false;
	}

	public boolean requestPurchase(String productId) {
		// Recorded before the request starts. Because the pending list is a list, a product
		// requested twice is pending twice, and each response removes one entry.
		purchaseProductIds.add(productId);		
		String requestId = PurchasingManager.initiatePurchaseRequest(productId);
		requestIdToProductIdMap.put(requestId, productId);
		return true;
	}

	public boolean restorePurchases() {
		// Starts at the first page; onPurchaseUpdatesResponse continues from later offsets.
		PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
		return true;
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		final PurchaseResponse.PurchaseRequestStatus status = purchaseResponse.getPurchaseRequestStatus();
		final Constants.PurchaseState state;

		// SUCCESSFUL and ALREADY_ENTITLED both count as purchased, and every other status is
		// reported as canceled, so this backend never sends FAILED.
		switch (status) 
		{
			case SUCCESSFUL:
			case ALREADY_ENTITLED:
				state = Constants.PurchaseState.PURCHASED;
				break;
			default:
				state = Constants.PurchaseState.CANCELED;
				break;
		}
		
		String productId = null;
		// The receipt's SKU is used when a receipt exists; otherwise the product is recovered from
		// the request id recorded in requestPurchase.
		if (purchaseResponse.getReceipt() != null) {
			productId = purchaseResponse.getReceipt().getSku();
		} else {
			productId = requestIdToProductIdMap.get(purchaseResponse.getRequestId());
		}
		Log.w(NAME, "onPurchaseResponse: " + state.toString());
		
		// A response for a product that is not pending is dropped. A purchased product is reported
		// as PURCHASED and then COMPLETE.
		if(productId != null && purchaseProductIds.contains(productId))
		{
			purchaseProductIds.remove(productId);
			NativeInterface.purchaseResponse(state, productId);
			if (state == Constants.PurchaseState.PURCHASED)
				NativeInterface.purchaseResponse(Constants.PurchaseState.COMPLETE, productId);
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(
			PurchaseUpdatesResponse purchaseUpdatesResponse) {
		if (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
			
			// Each receipt on this page is reported as PURCHASED, without the COMPLETE transaction
			// signal that new purchases get.
			for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
				Log.w(NAME, "onPurchaseUpdatesResponse: " + Constants.PurchaseState.PURCHASED.toString());				
				NativeInterface.purchaseResponse(Constants.PurchaseState.PURCHASED, receipt.getSku());
			}
			
			// While isMore holds, the next page is requested from the returned offset, so RESTORE
			// COMPLETE is sent only after the last page.
			if (purchaseUpdatesResponse.isMore()) {
				PurchasingManager.initiatePurchaseUpdatesRequest(purchaseUpdatesResponse.getOffset());
			} else {
				NativeInterface.restoreResponse(Constants.RestoreState.COMPLETE);
			}
			
		} else {
			NativeInterface.restoreResponse(Constants.RestoreState.COMPLETE);
		}
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
		// Every user-id response triggers a full restore, whatever its status.
		restorePurchases();
	}

	@Override
	public void onSdkAvailable(boolean isSandboxMode) {
		if(isSandboxMode) {
			Log.w(NAME, "sandbox mode");
		}
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Nothing is handling the Activity results for Amazon Appstore
		return false;
	}

}
