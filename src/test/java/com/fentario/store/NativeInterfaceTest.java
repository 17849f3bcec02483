/*
 * Tests the store NativeInterface's static helpers against a running Main activity under
 * Robolectric: query parameter parsing, activity meta-data lookup, how a shop URL becomes a
 * started intent, and starting a buy page's intent sender. Each test starts the game fresh and
 * destroys it afterwards, also clearing Engine.ean so an EAN set in one test does not change how
 * another opens URLs.
 */
package com.fentario.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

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
public class NativeInterfaceTest
{
	ActivityController<Main> game;

	@Before
	public void start()
	{
		game = GameHost.start();
	}

	@After
	public void destroy()
	{
		game.destroy();
		Engine.ean = null;
	}

	@Test
	public void queryParameterIsDecodedOrNull()
	{
		// Values are URL-decoded, so %20 becomes a space.
		assertEquals("a b", NativeInterface.getQueryParameter("http://shop.test/?ean=1&name=a%20b", "name"));
		assertEquals("1", NativeInterface.getQueryParameter("http://shop.test/?ean=1&name=a", "ean"));
		// Only the exact name matches, so myname does not match name; without a ? the name=a
		// segment is not read as a query parameter.
		assertNull(NativeInterface.getQueryParameter("http://shop.test/?myname=a", "name"));
		assertNull(NativeInterface.getQueryParameter("http://shop.test/name=a", "name"));
		assertNull(NativeInterface.getQueryParameter("http://shop.test/?ean=1", "name"));
	}

	@Test
	public void metaDataIsReadFromTheActivity() throws Exception
	{
		// Nothing is found until the activity's meta-data bundle is replaced through the shadow
		// package manager.
		assertNull(NativeInterface.getMetaDataString("STORE"));
		PackageManager pm = game.get().getPackageManager();
		ActivityInfo info = pm.getActivityInfo(game.get().getComponentName(), PackageManager.GET_META_DATA);
		info.metaData = new Bundle();
		info.metaData.putString("STORE", "play");
		shadowOf(pm).addOrUpdateActivity(info);

		assertEquals("play", NativeInterface.getMetaDataString("STORE"));
		assertNull(NativeInterface.getMetaDataString("MISSING"));
	}

	@Test
	public void shopUrlOpensAViewOrTheShopActionWithTheEan()
	{
		// With no EAN set, the URL is opened as a plain ACTION_VIEW.
		NativeInterface.startIntentForUrl("http://shop.test/item");
		Intent view = shadowOf(game.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://shop.test/item", view.getDataString());

		// With an EAN set, the expected intent has a fixed action ending in shop.test, carries no
		// data URL, and holds the EAN as an extra.
		Engine.ean = "9781234567897";
		NativeInterface.startIntentForUrl("http://shop.test/item");
		Intent shop = shadowOf(game.get()).getNextStartedActivity();
		assertEquals("com.bn.sdk.shop.shop.test", shop.getAction());
		assertNull(shop.getData());
		assertEquals("9781234567897", shop.getStringExtra("product_details_ean"));
	}

	@Test
	public void buyPageIsStartedThroughTheActivity()
	{
		PendingIntent buyPage = PendingIntent.getActivity(game.get(), 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE);
		// The buy page must be started through the activity's startIntentSenderForResult, which
		// the shadow activity records.
		NativeInterface.buyPageIntentResponse(buyPage, new Intent());

		assertEquals(buyPage.getIntentSender(), shadowOf(game.get()).getLastIntentSenderRequest().intentSender);
	}
}
