/*
 * Declares the lifecycle, activity-result, product-info, purchase and restore calls that
 * NativeInterface forwards to whichever store backend it created.
 */
package com.fentario.store;

import android.content.Intent;

public interface IStore
{
	public void onStart();
	public void destroy();
	public void onResume();
	public boolean onActivityResult(int requestCode, int resultCode, Intent data);
	public boolean requestProductInfo(String productId);
	public boolean requestPurchase(String productId);
	public boolean restorePurchases();
}
