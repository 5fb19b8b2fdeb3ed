package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtevia.android.util.billing.TestBilling;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelSelectTest {

	@After
	public void unpaid() {
		TestBilling.reset();
	}

	@Test
	public void ownedModelIsChosenAndEnablesTheMapItems() {
		MeterActivity meter = UiSupport.chooseModel();
		assertEquals("disconnected - CROSS CUB 110", meter.getSupportActionBar().getSubtitle());
		assertTrue(UiSupport.find(UiSupport.openMenu(meter), R.id.action_pump).isEnabled());
	}
}
