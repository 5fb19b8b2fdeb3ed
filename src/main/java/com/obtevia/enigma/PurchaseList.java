/*
 * Pairs a maker and product name with a purchase id; PURCHASELISTS is a static table holding one
 * such entry.
 */
package com.obtevia.enigma;

public class PurchaseList {

	public static final PurchaseList[] PURCHASELISTS = {
		new PurchaseList("HONDA", "CROSS CUB 110", "ebd370"),
	};
	
	public String Maker;
	public String Name;
	public String PurchaseId;

	public PurchaseList(String Maker, String Name, String PurchaseId) {
		this.Maker = Maker;
		this.Name = Name;
		this.PurchaseId = PurchaseId;
	}
}
