// Stand-in for the in-app billing helper (a billing service is not rebuilt): nothing was bought,
// and no result is ever taken as a purchase result.
package com.welletor.panoraman.error;

import android.content.Intent;

public class BillingClient {

	/** Told when the billing setup finished. */
	public interface BillingCallback {
	}

	public interface PurchaseListener {
		void onPurchaseFinished(BillingResult result, ProductDetails product);
	}

	/** Returns true when the activity result belonged to a purchase and was handled here. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
