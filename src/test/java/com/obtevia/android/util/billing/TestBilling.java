package com.obtevia.android.util.billing;

/** Test code alone may mark an in-app item owned in the billing stand-in. */
public final class TestBilling {
	private TestBilling() {
	}

	public static void own(String sku) {
		IabHelper.OWNED_SKUS.add(sku);
	}

	public static void reset() {
		IabHelper.OWNED_SKUS.clear();
	}
}
