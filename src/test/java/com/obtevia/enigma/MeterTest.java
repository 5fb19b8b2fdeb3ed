package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import com.obtevia.stubs.EngineUnit;
import com.obtevia.stubs.ShadowUnitBluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUnitBluetoothDevice.class)
public class MeterTest {

	static MeterActivity connectedMeter(EngineUnit unit) {
		ShadowUnitBluetoothDevice.pair(unit);
		MeterActivity meter = Robolectric.buildActivity(MeterActivity.class).setup().get();
		UiSupport.tapMenu(meter, R.id.action_option, R.id.action_connect_device);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(R.id.bluetooth_list_view);
		shadowOf(list).performItemClick(1);
		return meter;
	}

	private static String text(MeterActivity meter, int id) {
		return ((TextView) meter.findViewById(id)).getText().toString();
	}

	@Test
	public void connectThenMeterFollowsTheUnit() {
		EngineUnit unit = new EngineUnit();
		unit.engineSpeed = 8000;
		unit.throttleTenths = 505;
		unit.revLimitValue = 12000;
		unit.runningStatus = 0x0009;
		unit.injiAnalog = 57;
		MeterActivity meter = connectedMeter(unit);
		UiSupport.waitFor(() -> "connected - FREE TRIAL".equals(meter.getSupportActionBar().getSubtitle()));
		UiSupport.waitFor(() -> text(meter, R.id.thtottlePositionMeterValue).equals("50"));
		assertEquals(8000, (int) (Integer) ReflectionHelpers.getField(meter.engineSppedRenderer, "value"));
		assertEquals("12000", text(meter, R.id.revLimitValue));
		assertEquals(Color.RED, ((ColorDrawable) meter.findViewById(R.id.revLimit).getBackground()).getColor());
		assertEquals("5", text(meter, R.id.injectionRateValue));

		unit.throttleTenths = 200;
		unit.runningStatus = 0x0008;
		UiSupport.waitFor(() -> text(meter, R.id.thtottlePositionMeterValue).equals("20"));
		UiSupport.waitFor(() -> ((ColorDrawable) meter.findViewById(R.id.revLimit).getBackground()).getColor() != Color.RED);
		assertTrue(unit.requests().get(0).startsWith("v"));
	}
}
