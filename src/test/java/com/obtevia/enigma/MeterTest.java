/*
 * Robolectric tests of the meter screen against a stub engine unit paired over a shadowed
 * Bluetooth device. connectedMeter pairs the unit, builds the activity and runs connect, which
 * taps the menu and then pickUnit, which picks the unit in the device dialog; each test then polls
 * the views with UiSupport.waitFor until the unit's values show. Other tests drive the OpenGL
 * renderers and drawing helpers into a RecordingGL10 and check the recorded calls and vertex
 * buffers, using draw, args and area. TestBilling is reset after every test so no purchase state
 * leaks into the next.
 */
package com.obtevia.enigma;

import static com.obtevia.enigma.ChartTest.assertTextureCoordinatesHeld;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obtevia.android.opengl.AnalogMeter;
import com.obtevia.android.opengl.OpenGLUtils;
import com.obtevia.android.opengl.PeakMeter;
import com.obtevia.android.util.billing.TestBilling;
import com.obtevia.stubs.EngineUnit;
import com.obtevia.stubs.RecordingGL10;
import com.obtevia.stubs.ShadowUnitBluetoothDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class MeterTest {

	@After
	public void unpaid() {
		TestBilling.reset();
	}

	static MeterActivity connectedMeter(EngineUnit unit) {
		// The unit must be paired before the activity is built, so that it is in the list the
		// device dialog shows.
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
		// Idling the main looper lets the dialog opened by the menu tap show before it is read;
		// the unit is expected at position 1, and a different name there fails the assert rather
		// than picking the wrong device.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(R.id.bluetooth_list_view);
		assertEquals(EngineUnit.NAME, ((BluetoothDevice) list.getItemAtPosition(1)).getName());
		shadowOf(list).performItemClick(1);
		return activity;
	}

	/** Timer threads alive now that were not alive in before. */
	static int newTimerThreads(Set<Thread> before) {
		// Only threads named "Timer-…" that were not in before are counted, so timers left by
		// earlier tests or the runner do not add to the result.
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Timer-") && !before.contains(t))
				n++;
		return n;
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
		// Polling is needed because replies arrive on another thread; 505 tenths of throttle is
		// 50.5 and is expected to show as "50".
		UiSupport.waitFor(() -> "connected - FREE TRIAL".equals(meter.getSupportActionBar().getSubtitle()));
		UiSupport.waitFor(() -> text(meter, R.id.thtottlePositionMeterValue).equals("50"));
		assertEquals(8000, (int) (Integer) ReflectionHelpers.getField(meter.engineSppedRenderer, "value"));
		assertEquals("12000", text(meter, R.id.revLimitValue));
		assertEquals(Color.RED, ((ColorDrawable) meter.findViewById(R.id.revLimit).getBackground()).getColor());
		assertEquals("5", text(meter, R.id.injectionRateValue));

		// Changing the stub's fields mid-test checks that polling keeps reading the unit: 200
		// tenths must show as "20", and the rev limit background must stop being red once the
		// status changes from 0x0009 to 0x0008.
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
		// The socket number is read before disconnecting because the quit request is expected to
		// carry it, as "q" followed by that number.
		String socketNo = meter.getConnectionSocketNo();

		UiSupport.tapMenu(meter, R.id.action_option, R.id.action_disconnect_device);
		// The subtitle and cleared throttle value are asserted at once, without waiting, so the
		// disconnect must update the screen synchronously; only the request to the unit is
		// awaited.
		assertEquals("disconnected - FREE TRIAL", meter.getSupportActionBar().getSubtitle());
		assertEquals(meter.getString(R.string.value_none), text(meter, R.id.thtottlePositionMeterValue));
		UiSupport.waitFor(() -> unit.requests().contains("q" + socketNo));
	}

	@Test
	public void statusPollingKeepsOneTimerThread() {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		EngineUnit unit = new EngineUnit();
		connectedMeter(unit);
		// Waiting for more than 12 requests lets polling run many cycles; if each cycle started
		// its own Timer the count would exceed the 2 allowed.
		UiSupport.waitFor(() -> unit.requests().size() > 12);
		assertTrue(newTimerThreads(before) <= 2);
	}

	/** One frame of a meter renderer on a width by height surface, drawn into a recording GL. */
	private static RecordingGL10 draw(GLSurfaceView.Renderer renderer, int width, int height) {
		// The three renderer callbacks are called in the order Android uses, with a null
		// EGLConfig, so one frame is recorded from a fresh surface.
		RecordingGL10 gl = new RecordingGL10();
		renderer.onSurfaceCreated(gl.gl, null);
		renderer.onSurfaceChanged(gl.gl, width, height);
		renderer.onDrawFrame(gl.gl);
		return gl;
	}

	/** Arguments of the last call named name. */
	private static float[] args(RecordingGL10 gl, String name) {
		// Calls are recorded as "name[a, b, …]"; the last match is kept by reduce, so for
		// "glTranslatef[0.5, 0.0, 0.0]" the result is {0.5, 0, 0}. With no matching call, get()
		// throws and the test fails.
		String call = gl.calls.stream().filter(c -> c.startsWith(name + "[")).reduce((a, b) -> b).get();
		String[] parts = call.substring(name.length() + 1, call.length() - 1).split(", ");
		float[] args = new float[parts.length];
		for (int i = 0; i < parts.length; i++)
			args[i] = Float.parseFloat(parts[i]);
		return args;
	}

	/** Area the triangles of the last draw (a strip or a fan) cover. */
	private static float area(RecordingGL10 gl) {
		float[] draw = args(gl, "glDrawArrays");
		float area = 0;
		// draw[1] is the first vertex and draw[2] the count, so vertices first+2 to first+count-1
		// each close one triangle; a fan pins its first corner to vertex first, a strip uses the
		// two vertices before i.
		for (int i = (int) draw[1] + 2; i < draw[1] + draw[2]; i++) {
			int a = 3 * (draw[0] == GL10.GL_TRIANGLE_FAN ? (int) draw[1] : i - 2), b = 3 * (i - 1), c = 3 * i;
			FloatBuffer v = gl.vertices;
			// Vertices are three floats apart (x, y, z); half the absolute 2D cross product of the
			// edges a→b and a→c is the triangle's area, whatever its winding.
			area += Math.abs((v.get(b) - v.get(a)) * (v.get(c + 1) - v.get(a + 1)) - (v.get(c) - v.get(a)) * (v.get(b + 1) - v.get(a + 1))) / 2;
		}
		return area;
	}

	@Test
	public void gaugesDrawRoundAndBeforeTheirRangeIsSet() {
		MeterActivity meter = Robolectric.buildActivity(MeterActivity.class).setup().get();
		// a tall surface: one unit is as many pixels across as up
		float[] ortho = args(draw(meter.engineSppedRenderer, 300, 600), "glOrthof");
		assertEquals((ortho[1] - ortho[0]) / 300, (ortho[3] - ortho[2]) / 600, 1e-6f);
		// the shapes after the labels read no label texture coordinates
		assertTextureCoordinatesHeld(draw(meter.engineSppedRenderer, 400, 400));

		// These meters get no range set, so the test passes only if drawing a frame throws
		// nothing.
		draw(new AnalogMeter(), 400, 400);
		draw(new PeakMeter(), 400, 160);
	}

	@Test
	public void drawingHelpersDrawWhatTheyAreAsked() {
		float[] color = {1f, 0f, 0f, 1f};
		RecordingGL10 gl = new RecordingGL10();
		// four divisions: the square in the unit circle, and half of it from 0 to pi
		OpenGLUtils.drawFillCircle(gl.gl, 0, 0, 1, 4, color);
		assertEquals(2f, area(gl), 1e-5f);
		OpenGLUtils.drawFillCircleSector(gl.gl, 0, 0, 1, 4, 0, (float) Math.PI, color);
		assertEquals(1f, area(gl), 1e-5f);

		OpenGLUtils.drawLines(gl.gl, 0, 0, 1, 0, 0, 0.5f, 2, 3, color);
		// The color buffer is expected to hold 16 floats, 2 × 2 × 4, after this call.
		assertEquals(2 * 2 * 4, gl.colors.remaining());
		OpenGLUtils.drawNeedleInCircle(gl.gl, 0.5f, 0, 0, 100, 0.8f, 0.2f, 0.75f, 0.1f, color);
		assertEquals("[0.5, 0.0, 0.0]", Arrays.toString(args(gl, "glTranslatef")));

		// Clearing the log first makes the count below see only the two drawCircle calls, one per
		// overload, each expected to set the line width 3.
		gl.calls.clear();
		OpenGLUtils.drawCircle(gl.gl, 0, 0, 1, 8, 3, color);
		OpenGLUtils.drawCircle(gl.gl, 0, 0, 1, 8, 3, 0.75f, color);
		assertEquals(2, gl.calls.stream().filter(c -> c.equals("glLineWidth[3.0]")).count());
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
