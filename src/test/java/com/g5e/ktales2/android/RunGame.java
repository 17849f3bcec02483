package com.g5e.ktales2.android;

import com.android.vending.billing.InAppBillingService;
import com.fentario.store.NativeInterface;
import com.g5e.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game as the host would, with Google Play's billing stand-in bound, and does the engine's
 * part: restores purchases, then asks to buy each product id in -Dskus. Prints the log, with every
 * call that reaches the engine stand-in. Run it with: mvn -q test -Dtest=RunGame -Dskus="gold silver"
 */
@RunWith(RobolectricTestRunner.class)
public class RunGame
{
	@Test
	public void run() throws InterruptedException
	{
		ShadowLog.stream = System.out;
		InAppBillingService.install();
		ActivityController<Main> game = GameHost.start();

		NativeInterface.restorePurchases();
		GameHost.awaitEngine();
		for (String sku : System.getProperty("skus", "").trim().split("\\s+"))
		{
			if (sku.isEmpty())
				continue;
			NativeInterface.requestPurchase(sku);
			GameHost.idle();
			// Google Play's purchase screen ends with the user canceling
			InAppBillingService.endPurchaseScreen(game.get(), null);
		}
		game.pause().stop().destroy();
		System.out.println("Engine calls: " + Engine.calls);
	}
}
