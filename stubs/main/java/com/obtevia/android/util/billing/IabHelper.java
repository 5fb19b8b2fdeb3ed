/*
 * STAND-IN for in-app billing (no store on this host). It answers unpaid: setup succeeds, the
 * inventory holds nothing, and every purchase fails with a message. Results are posted to the
 * main thread, never delivered in place. Only code in this package, which outside stubs/ lives
 * among the tests alone, can mark an item owned (OWNED_SKUS).
 */
package com.obtevia.android.util.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/** Items owned; empty unless a test in this package adds one. */
	static final Set<String> OWNED_SKUS = Collections.synchronizedSet(new HashSet<String>());

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean disposed = false;

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory(OWNED_SKUS);
		post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(final Activity act, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		final IabResult result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
				"Purchase of " + sku + " failed: billing is not available.");
		post(new Runnable() {
			public void run() {
				Toast.makeText(act, result.getMessage(), Toast.LENGTH_LONG).show();
				listener.onIabPurchaseFinished(result, null);
			}
		});
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		disposed = true;
	}

	private void post(final Runnable r) {
		handler.post(new Runnable() {
			public void run() {
				if (!disposed) {
					r.run();
				}
			}
		});
	}
}
