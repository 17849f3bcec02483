/*
 * Tests the Amazon KD store provider's v2 form, chosen from the manifest here, against a fake
 * PurchasingService. errorOf turns a KDNativeError into its code, and product() loads a product
 * the way the engine must: a first lookup starts loading and throws 5, idling lets the answer in,
 * and the second lookup returns it. Purchases report each state change to the engine;
 * FinishPurchase reports fulfillment only for a consumed purchase and fails with 29 on a receipt
 * it cannot parse. Restore skips canceled receipts across pages.
 */
package com.g5e.amzn;

import static com.g5e.ktales2.android.GameHost.idle;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;
import com.g5e.Engine;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.g5e.ktales2.android.GameHost;
import com.g5e.ktales2.android.Main;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class KDStoreTest
{
	ActivityController<Main> game;
	KDNativeStore.Provider store;

	@Before
	public void start()
	{
		PurchasingService.reset();
		PurchasingService.setUserId("u1");
		game = GameHost.start();
		store = KDStore.getInstance(new KDNativeStore.Context(game.get()));
	}

	@After
	public void destroy()
	{
		game.destroy();
	}

	/**
	 * Shared with the legacy tests; gives 0 when the call throws nothing.
	 */
	static int errorOf(Runnable call)
	{
		try
		{
			call.run();
			return 0;
		}
		catch (KDNativeError e)
		{
			return e.code;
		}
	}

	KDNativeStore.Product product(final String productId)
	{
		PurchasingService.addProduct(new Product(productId, "Gold", "A bag of gold", "$0.99"));
		errorOf(() -> store.GetProduct(productId));
		idle();
		return store.GetProduct(productId);
	}

	@Test
	public void manifestChoosesV2WithTheAmazonFacts()
	{
		assertTrue(store instanceof KDStore);
		// The v2 store gives the app's store link, built with the package name, and the store's
		// title.
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.g5e.ktales2.android", ((KDStore) store).GetAppLink());
		assertEquals("Amazon Appstore", ((KDStore) store).GetTitle());
	}

	@Test
	public void productIsPendingThenKnownOrUnknown()
	{
		PurchasingService.addProduct(new Product("gold", "Gold", "A bag of gold", "$0.99"));
		assertEquals(5, errorOf(() -> store.GetProduct("gold")));
		// Asking again while the load is still pending gives 5 again.
		assertEquals(5, errorOf(() -> store.GetProduct("gold")));
		assertEquals(5, errorOf(() -> store.GetProduct("lead")));
		idle();

		assertEquals("$0.99", store.GetProduct("gold").GetLocalizedPrice());
		assertEquals(24, errorOf(() -> store.GetProduct("lead")));
	}

	@Test
	public void purchaseIsMadeOwnedOrCanceled()
	{
		PurchasingService.pay("gold");
		KDNativeStore.Request paid = store.BeginPurchase(product("gold"));
		idle();
		KDNativeStore.Request owned = store.BeginPurchase(product("gold"));
		KDNativeStore.Request unpaid = store.BeginPurchase(product("silver"));
		idle();

		assertTrue(paid.GetReceipt().matches("\\{\"iapVersion\":\"2.0\",\"sandbox\":true,\"userId\":\"u1\",\"productId\":\"gold\",\"receiptId\":\"receipt-\\d+\"}"));
		assertEquals(1, owned.GetState());
		// A canceled purchase ends in state 3 with a localized error.
		assertEquals(3, unpaid.GetState());
		assertEquals("The purchase was canceled.", unpaid.GetLocalizedError());
		assertEquals(3, Engine.calls.size());
	}

	@Test
	public void finishReportsAConsumableFulfilledAndFailsOnAReceiptThatDoesNotParse() throws Exception
	{
		PurchasingService.pay("gold");
		final KDNativeStore.Request paid = store.BeginPurchase(product("gold"));
		// The user id with a quote is set before silver is bought, so silver's receipt is one that
		// FinishPurchase cannot parse.
		PurchasingService.setUserId("u\"2");
		PurchasingService.pay("silver");
		final KDNativeStore.Request broken = store.BeginPurchase(product("silver"));
		idle();
		// Finishing without consuming reports nothing; only the consuming finish records one
		// FULFILLED entry for the receipt's id.
		store.FinishPurchase(paid, false);
		store.FinishPurchase(paid, true);

		assertEquals(asList(new JSONObject(paid.GetReceipt()).getString("receiptId") + " FULFILLED"), PurchasingService.fulfillments);
		assertEquals(29, errorOf(() -> store.FinishPurchase(broken, true)));
	}

	@Test
	public void restoreSkipsCanceledReceiptsAcrossPages()
	{
		PurchasingService.addReceipt(new Receipt("r1", "a", false));
		// b's receipt is the one marked canceled, so b must not reach the engine.
		PurchasingService.addReceipt(new Receipt("r2", "b", true));
		PurchasingService.addReceipt(new Receipt("r3", "c", false));
		KDNativeStore.Request restore = store.RestorePurchases();
		idle();

		assertEquals("onRequestStateChanged(a, 2, {\"iapVersion\":\"2.0\",\"sandbox\":true,\"userId\":\"u1\",\"productId\":\"a\",\"receiptId\":\"r1\"})", Engine.calls.get(0));
		assertEquals(asList("onRequestStateChanged(c, 2, {\"iapVersion\":\"2.0\",\"sandbox\":true,\"userId\":\"u1\",\"productId\":\"c\",\"receiptId\":\"r3\"})",
			"onRequestStateChanged(null, 2, null)"), Engine.calls.subList(Engine.calls.size() - 2, Engine.calls.size()));
		assertFalse(Engine.calls.toString().contains("(b,"));
		// The restore request itself ends in state 2, the same state each restored item reports.
		assertEquals(2, restore.GetState());
	}
}
