/*
 * Tests the store NativeInterface when init gets the package name with .amzn appended, which
 * selects StoreAmazon, against a fake PurchasingManager. Setup resets the fake, starts the game,
 * then calls destroy before init, since a second init without destroy is refused. Engine.calls
 * records what the store reported, in order.
 */
package com.fentario.store;

import static com.g5e.ktales2.android.GameHost.idle;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.g5e.Engine;
import com.g5e.ktales2.android.GameHost;
import com.g5e.ktales2.android.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StoreAmazonTest
{
	ActivityController<Main> game;

	@Before
	public void startWithTheAmazonStore()
	{
		PurchasingManager.reset();
		game = GameHost.start();
		NativeInterface.destroy();
		NativeInterface.init(game.get(), game.get().getPackageName() + ".amzn");
	}

	@After
	public void destroy()
	{
		game.destroy();
	}

	@Test
	public void amazonPrefixPicksAmazonAndASecondInitIsRefused()
	{
		IStore amazon = NativeInterface.store;
		assertTrue(amazon instanceof StoreAmazon);
		// A second init without destroy keeps the first store, and requestProductInfo then returns
		// false.
		NativeInterface.init(game.get(), game.get().getPackageName());
		assertSame(amazon, NativeInterface.store);
		assertFalse(NativeInterface.requestProductInfo("gold"));
	}

	@Test
	public void startRestoresEveryPageOnceTheUserIdArrives()
	{
		PurchasingManager.addReceipt(new Receipt("a", "t1"));
		PurchasingManager.addReceipt(new Receipt("b", "t2"));
		PurchasingManager.addReceipt(new Receipt("c", "t3"));
		// Restore runs once the user id arrives; idling lets each receipt be reported, followed by
		// a single restore completion.
		idle();

		assertEquals(asList("onPurchaseComplete(a)", "onPurchaseComplete(b)", "onPurchaseComplete(c)", "onRestoreComplete()"), Engine.calls);
	}

	@Test
	public void unpaidPurchaseIsCanceledAndAPaidOneCompletes()
	{
		// Calls from the start-up restore are cleared first so only the purchases are checked.
		idle();
		Engine.calls.clear();
		PurchasingManager.pay("gold");
		// silver was never paid for, so it ends canceled, yet requestPurchase still returns true
		// because the request was sent.
		assertTrue(NativeInterface.requestPurchase("silver"));
		NativeInterface.requestPurchase("gold");
		idle();

		assertEquals(asList("onPurchaseCanceled(silver)", "onPurchaseComplete(gold)", "onTransactionComplete()"), Engine.calls);
	}
}
