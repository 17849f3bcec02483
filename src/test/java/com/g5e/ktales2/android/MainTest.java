package com.g5e.ktales2.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.fentario.store.NativeInterface;
import com.fentario.store.StoreGooglePlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainTest
{
	@Test
	public void startsTheGameWithAStoreBridgeForItsPackage()
	{
		InAppBillingService.install();
		ActivityController<Main> game = GameHost.start();

		assertSame(game.get(), NativeInterface.activity);
		assertTrue(NativeInterface.store instanceof StoreGooglePlay);
		assertEquals(StoreGooglePlay.NAME, NativeInterface.storeName);

		// The new intent drives the "[push] onNewIntent" hook checked below.
		game.newIntent(new Intent("push")).pause().stop().destroy();
		assertNull(NativeInterface.store);
		String log = ShadowLog.getLogs().toString();
		// Passing the hook as the message makes a failure name the missing one.
		for (String hook : new String[] {"[facebook] onCreate", "[push] onCreate", "[push] onResume", "[ggs] onResume", "[push] onPause", "[push] onNewIntent"})
			assertTrue(hook, log.contains(hook));
	}
}
