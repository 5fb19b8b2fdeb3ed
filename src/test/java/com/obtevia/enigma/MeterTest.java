package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obtevia.android.util.billing.TestBilling;
import com.obtevia.stubs.EngineUnit;
import com.obtevia.stubs.ShadowUnitBluetoothDevice;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MeterTest {

	@After
	public void unpaid() {
		TestBilling.reset();
	}

	static MeterActivity connectedMeter(EngineUnit unit) {
		ShadowUnitBluetoothDevice.pair(unit);
		return connect(Robolectric.buildActivity(MeterActivity.class).setup().get());
	}

	/** Option > connect, then the unit's row in the device dialog. */
	static <A extends AbstractActivity> A connect(A activity) {
		UiSupport.tapMenu(activity, R.id.action_option, R.id.action_connect_device);
		return pickUnit(activity);
	}

	/** Taps the unit's row in the device dialog. */
	static <A extends AbstractActivity> A pickUnit(A activity) {
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(R.id.bluetooth_list_view);
		assertEquals(EngineUnit.NAME, ((BluetoothDevice) list.getItemAtPosition(1)).getName());
		shadowOf(list).performItemClick(1);
		return activity;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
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

	@Test
	public void temperatureOfTheChosenModelInCelsiusOrFahrenheit() {
		MeterActivity meter = UiSupport.chooseModel();
		EngineUnit unit = new EngineUnit();
		unit.model = "HX00";
		// half of the 4092 full scale: the thermistor equals the 1500 ohm series resistor, so
		// 1 / (ln(1500 / 2000) / 3400 + 1 / 298.15) - 273.15 = 32.7 C, 90.9 F
		unit.resAnalog = 2046;
		ShadowUnitBluetoothDevice.pair(unit);
		connect(meter);
		UiSupport.waitFor(() -> "connected - CROSS CUB 110".equals(meter.getSupportActionBar().getSubtitle()));
		UiSupport.waitFor(() -> text(meter, R.id.waterTemperatureValue).equals("33"));
		assertEquals(View.VISIBLE, meter.findViewById(R.id.waterTemperatureLayout).getVisibility());
		assertEquals(meter.getString(R.string.name_oil_temperature), text(meter, R.id.waterTemperatureCaption));
		assertEquals("°C", text(meter, R.id.waterTemperatureUnit));

		UiSupport.tapMenu(meter, R.id.action_option, R.id.action_to_fahrenheit);
		UiSupport.waitFor(() -> text(meter, R.id.waterTemperatureValue).equals("91"));
		assertEquals("°F", text(meter, R.id.waterTemperatureUnit));
		UiSupport.tapMenu(meter, R.id.action_option, R.id.action_to_celsius);
		UiSupport.waitFor(() -> text(meter, R.id.waterTemperatureValue).equals("33"));
		assertEquals("°C", text(meter, R.id.waterTemperatureUnit));
	}

	@Test
	public void disconnectSendsTheRequestAndClearsTheMeter() {
		EngineUnit unit = new EngineUnit();
		unit.throttleTenths = 505;
		MeterActivity meter = connectedMeter(unit);
		UiSupport.waitFor(() -> text(meter, R.id.thtottlePositionMeterValue).equals("50"));
		String socketNo = meter.getConnectionSocketNo();

		UiSupport.tapMenu(meter, R.id.action_option, R.id.action_disconnect_device);
		assertEquals("disconnected - FREE TRIAL", meter.getSupportActionBar().getSubtitle());
		assertEquals(meter.getString(R.string.value_none), text(meter, R.id.thtottlePositionMeterValue));
		UiSupport.waitFor(() -> unit.requests().contains("q" + socketNo));
	}

	@Test
	public void replyArrivingInPartsIsReadWhole() throws InterruptedException {
		// a unit whose Bluetooth link splits each reply in two, 50 ms apart
		EngineUnit unit = new EngineUnit() {
			@Override
			public void attach(InputStream fromApp, OutputStream toApp, BooleanSupplier closed) {
				super.attach(fromApp, new FilterOutputStream(toApp) {
					@Override
					public void write(byte[] b) throws IOException {
						out.write(b, 0, b.length / 2);
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							throw new IOException(e);
						}
						out.write(b, b.length / 2, b.length - b.length / 2);
					}
				}, closed);
			}
		};
		unit.throttleTenths = 505;
		MeterActivity meter = connectedMeter(unit);
		UiSupport.waitFor(() -> !unit.requests().isEmpty());
		// both parts of the connect reply arrive while the main thread is busy
		Thread.sleep(300);
		UiSupport.waitFor(() -> "connected - FREE TRIAL".equals(meter.getSupportActionBar().getSubtitle()));
		UiSupport.waitFor(() -> text(meter, R.id.thtottlePositionMeterValue).equals("50"));
	}
}
