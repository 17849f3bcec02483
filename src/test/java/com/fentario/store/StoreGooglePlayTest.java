/*
 * Tests the store NativeInterface on Google Play with a fake InAppBillingService that may or may
 * not be installed before the game starts. Purchases end through endPurchaseScreen, which hands
 * the activity a result; restores answer from IabHelper's worker thread, so those tests wait with
 * awaitEngine instead of a single idle. The expected engine calls embed IabResult strings, so the
 * helper's messages and codes are part of what is checked.
 */
package com.fentario.store;

import static com.g5e.ktales2.android.GameHost.awaitEngine;
import static com.g5e.ktales2.android.GameHost.idle;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.InAppBillingService;
import com.g5e.Engine;
import com.g5e.ktales2.android.GameHost;
import com.g5e.ktales2.android.Main;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StoreGooglePlayTest
{
	ActivityController<Main> game;

	InAppBillingService start(boolean playInstalled)
	{
		// The fake is installed before start so the helper's setup finds a billing service.
		InAppBillingService play = playInstalled ? InAppBillingService.install() : null;
		game = GameHost.start();
		return play;
	}

	@After
	public void destroy()
	{
		game.destroy();
	}

	@Test
	public void canceledPurchaseReachesTheStoreBeforeTheOtherHandlers()
	{
		start(true);
		assertTrue(NativeInterface.requestPurchase("gold"));
		idle();
		// Ending the purchase screen without purchase data must reach the engine as a cancel.
		InAppBillingService.endPurchaseScreen(game.get(), null);

		assertEquals(asList("onPurchaseCanceled(gold)"), Engine.calls);
		String log = ShadowLog.getLogs().toString();
		// The engine's cancel must be logged before the facebook handler logs the same activity
		// result, so the store sees the result first.
		assertTrue(log.indexOf("[engine] onPurchaseCanceled") < log.indexOf("[facebook] onActivityResult: 1337"));
	}

	@Test
	public void withoutBillingNothingIsRequested()
	{
		start(false);
		// Without the billing service, setup fails and every request returns false.
		assertFalse(NativeInterface.requestPurchase("gold"));
		assertFalse(NativeInterface.restorePurchases());
		assertFalse(NativeInterface.requestProductInfo("gold"));
	}

	@Test
	public void ownedItemIsPurchasedThenComplete()
	{
		// With gold already owned, the purchase is reported complete and then the transaction
		// completes.
		start(true).own("gold");
		NativeInterface.requestPurchase("gold");
		idle();

		assertEquals(asList("onPurchaseComplete(gold)", "onTransactionComplete()"), Engine.calls);
	}

	@Test
	public void unsignedPurchaseDataFails()
	{
		start(true);
		NativeInterface.requestPurchase("gold");
		idle();
		// Purchase data without a signature fails verification, so the failure text carries
		// response -1003, IABHELPER_VERIFICATION_FAILED.
		InAppBillingService.endPurchaseScreen(game.get(), "{\"productId\":\"gold\"}");

		assertEquals(asList("onPurchaseFailed(gold, Purchase failed: IabResult: Signature verification failed. (response: -1003))"), Engine.calls);
	}

	@Test
	public void restoreWithNothingOwnedCompletes() throws InterruptedException
	{
		start(true);
		assertTrue(NativeInterface.restorePurchases());

		// The restore answers from a worker thread, so the test polls for the engine's first call.
		assertEquals(asList("onRestoreComplete()"), awaitEngine());
	}

	@Test
	public void restoreOfAnUnverifiedItemFails() throws InterruptedException
	{
		// The owned item the fake returns fails verification, so queryPurchases stops with -1003
		// and the restore fails.
		start(true).own("gold");
		NativeInterface.restorePurchases();

		assertEquals(asList("onRestoreFailed(Restore failed: IabResult: Error refreshing inventory. (response: -1003))"), awaitEngine());
	}
}
