/*
 * Tests the Amazon KD store provider in its legacy form, chosen when the package's NOTIFY receiver
 * is IAP v1's ResponseReceiver, against a fake PurchasingManager. Setup registers that receiver
 * with the shadow package manager before getInstance so the legacy class is picked, then idles.
 * Products load asynchronously: a first lookup throws KDNativeError code 5 and the load goes on,
 * and after idling the product is known or gives 24. Purchase and restore results reach the engine
 * as onRequestStateChanged calls recorded in Engine.calls.
 */
package com.g5e.amzn;

import static com.g5e.amzn.KDStoreTest.errorOf;
import static com.g5e.ktales2.android.GameHost.idle;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.ResponseReceiver;
import com.g5e.Engine;
import com.g5e.KDNativeStore;
import com.g5e.ktales2.android.GameHost;
import com.g5e.ktales2.android.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class KDStoreLegacyTest
{
	ActivityController<Main> game;
	KDNativeStore.Provider store;

	@Before
	public void start()
	{
		PurchasingManager.reset();
		// The provider's receipts carry this user id.
		PurchasingManager.setUserId("u1");
		game = GameHost.start();
		// The package's first NOTIFY receiver is IAP v1's
		ResolveInfo v1 = new ResolveInfo();
		v1.activityInfo = new ActivityInfo();
		v1.activityInfo.packageName = game.get().getPackageName();
		v1.activityInfo.name = ResponseReceiver.class.getName();
		shadowOf(game.get().getPackageManager()).addResolveInfoForIntent(new Intent("com.amazon.inapp.purchasing.NOTIFY").setPackage(v1.activityInfo.packageName), v1);
		// getInstance reads the resolve info registered above, so it must come after it.
		store = KDStore.getInstance(new KDNativeStore.Context(game.get()));
		idle();
	}

	@After
	public void destroy()
	{
		game.destroy();
	}

	/**
	 * Adds the item, starts loading with a first lookup whose pending error is ignored, idles,
	 * then returns the now known product.
	 */
	KDNativeStore.Product product(final String productId)
	{
		PurchasingManager.addItem(new Item(productId, "Gold", "A bag of gold", "$0.99"));
		errorOf(() -> store.GetProduct(productId));
		idle();
		return store.GetProduct(productId);
	}

	@Test
	public void productIsPendingThenKnownOrUnknown()
	{
		assertTrue(store instanceof KDStoreLegacy);
		PurchasingManager.addItem(new Item("gold", "Gold", "A bag of gold", "$0.99"));
		// Known and unknown ids alike are pending, code 5, until the fake answers.
		assertEquals(5, errorOf(() -> store.GetProduct("gold")));
		assertEquals(5, errorOf(() -> store.GetProduct("lead")));
		idle();

		assertEquals("Gold", store.GetProduct("gold").GetLocalizedTitle());
		// After loading, an id the fake never returned gives 24.
		assertEquals(24, errorOf(() -> store.GetProduct("lead")));
	}

	@Test
	public void purchaseIsMadeOwnedOrCanceled()
	{
		// Only gold is paid for, not silver.
		PurchasingManager.pay("gold");
		KDNativeStore.Request paid = store.BeginPurchase(product("gold"));
		idle();
		// A second gold purchase ends in state 1, while the unpaid silver one is canceled.
		KDNativeStore.Request owned = store.BeginPurchase(product("gold"));
		KDNativeStore.Request unpaid = store.BeginPurchase(product("silver"));
		idle();

		// The receipt JSON embeds the user id and a generated purchase token.
		assertTrue(paid.GetReceipt().matches("\\{\"sandbox\":true,\"userId\":\"u1\",\"productId\":\"gold\",\"purchaseToken\":\"token-\\d+\"}"));
		assertEquals(1, owned.GetState());
		assertEquals("The purchase was canceled.", unpaid.GetLocalizedError());
		// One state change per request: three requests, three calls.
		assertEquals(3, Engine.calls.size());
	}

	@Test
	public void restoreSkipsRevokedSkusAcrossPages()
	{
		PurchasingManager.addReceipt(new Receipt("a", "t1"));
		PurchasingManager.addReceipt(new Receipt("b", "t2"));
		PurchasingManager.addReceipt(new Receipt("c", "t3"));
		// Revoking b drops it from the restore, while a and c from other pages still arrive,
		// followed by a final change with no product or receipt.
		PurchasingManager.revoke("b");
		store.RestorePurchases();
		idle();

		assertEquals("onRequestStateChanged(a, 2, {\"sandbox\":true,\"userId\":\"u1\",\"productId\":\"a\",\"purchaseToken\":\"t1\"})", Engine.calls.get(0));
		assertEquals(asList("onRequestStateChanged(c, 2, {\"sandbox\":true,\"userId\":\"u1\",\"productId\":\"c\",\"purchaseToken\":\"t3\"})",
			"onRequestStateChanged(null, 2, null)"), Engine.calls.subList(Engine.calls.size() - 2, Engine.calls.size()));
		assertFalse(Engine.calls.toString().contains("(b,"));
	}

	@Test
	public void closeUnregistersTheReceiver()
	{
		// After Close the receiver is unregistered, so the restore's answer never reaches the
		// engine.
		store.Close();
		store.RestorePurchases();
		idle();

		assertTrue(Engine.calls.isEmpty());
	}
}
