/*
 * STAND-IN for in-app billing: the items owned when the inventory was queried (see IabHelper).
 */
package com.obtevia.android.util.billing;

import java.util.HashSet;
import java.util.Set;

public class Inventory {
	private final Set<String> owned;

	Inventory(Set<String> owned) {
		synchronized (owned) {
			this.owned = new HashSet<String>(owned);
		}
	}

	/** The purchase of sku, or null when it is not owned. */
	public Purchase getPurchase(String sku) {
		return owned.contains(sku) ? new Purchase(sku, "") : null;
	}
}
