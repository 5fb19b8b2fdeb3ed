/*
 * Tests the 3D chart renderer by drawing one frame into a GL that records its calls and vertex
 * buffer. The tests check that a value entered on the sheet sets the map's height, and that a
 * horizontal drag adds to the Y rotation. They also check that the reverse item mirrors the
 * throttle axis on both the chart and the graph, and that a map saved from the sheet loads back
 * through the chart's data list. A last check is that no draw with texture coordinates enabled
 * reads past the coordinates last supplied.
 */
package com.obtevia.enigma;

import static com.obtevia.enigma.SheetSupport.change;
import static com.obtevia.enigma.UnitScreens.tapTo;
import static com.obtevia.enigma.SheetSupport.openSheet;
import static com.obtevia.enigma.SheetSupport.saveAs;
import static com.obtevia.enigma.SheetSupport.table;
import static com.obtevia.enigma.SheetSupport.tapCell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.obtevia.android.opengl.Chart3D;
import com.obtevia.android.util.billing.TestBilling;
import com.obtevia.stubs.RecordingGL10;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChartTest {

	@After
	public void unpaid() {
		TestBilling.reset();
	}

	/** One frame of the renderer on a 480 by 800 surface, drawn into a recording GL. */
	private static RecordingGL10 draw(Chart3D renderer) {
		RecordingGL10 gl = new RecordingGL10();
		// The whole surface sequence runs (created, sized, then drawn), and each call uses a new
		// recording GL, so the buffers hold only this frame.
		renderer.onSurfaceCreated(gl.gl, null);
		renderer.onSurfaceChanged(gl.gl, 480, 800);
		renderer.onDrawFrame(gl.gl);
		return gl;
	}

	/** Vertex i of the map (after the three axis walls): x, y, z. */
	private static float coordinate(Chart3D renderer, RecordingGL10 gl, int i, int axis) {
		// firstOfValue is the index of the map's first coordinate in the vertex buffer; vertices
		// are packed three floats each, so axis 0, 1 and 2 pick x, y and z.
		int first = ReflectionHelpers.getField(renderer, "firstOfValue");
		return gl.vertices.get(first + 3 * i + axis);
	}

	/** Height of the map's highest point (y runs from -0.8 to 0.8 over the model's range). */
	private static float top(Chart3D renderer) {
		RecordingGL10 gl = draw(renderer);
		float top = -1;
		int first = ReflectionHelpers.getField(renderer, "firstOfValue");
		// Starting at -1 is below the -0.8 floor, so any drawn point raises it; the loop walks
		// every vertex up to the buffer's capacity.
		for (int i = 0; first + 3 * i < gl.vertices.capacity(); i++)
			top = Math.max(top, coordinate(renderer, gl, i, 1));
		return top;
	}

	/** Fails if a draw, with texture coordinates on, reads past the coordinates last pointed at. */
	static void assertTextureCoordinatesHeld(RecordingGL10 gl) {
		boolean on = false;
		int held = 0;
		for (String call : gl.calls) {
			if (call.startsWith("glTexCoordPointer"))
				held = Integer.parseInt(call.replaceAll(".*lim=(\\d+).*", "$1")) / 2;
			// The state turns on at an enable of the texture array and stays on until a disable;
			// any other call leaves it as it was.
			on = call.equals("glEnableClientState[" + GL10.GL_TEXTURE_COORD_ARRAY + "]")
					|| on && !call.equals("glDisableClientState[" + GL10.GL_TEXTURE_COORD_ARRAY + "]");
			if (on && call.startsWith("glDrawArrays")) {
				// Keeping only digits and commas leaves mode, first and count, so first plus count
				// is the end of the range drawn.
				String[] draw = call.replaceAll("[^0-9,]", "").split(",");
				assertTrue(call, Integer.parseInt(draw[1]) + Integer.parseInt(draw[2]) <= held);
			}
		}
	}

	@Test
	public void chartDrawsTheMapWithoutTheLabelsTextureCoordinates() {
		MeterActivity meter = UiSupport.chooseModel();
		UiSupport.tapMenu(meter, R.id.action_chart);
		ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, shadowOf(meter).getNextStartedActivity()).setup().get();
		assertTextureCoordinatesHeld(draw(chart.renderer));
	}

	@Test
	public void chartShowsTheMapAndDragsTurnIt() {
		ActivityController<SheetActivity> sheet = openSheet();
		tapCell(table(sheet.get()), 0, 0);
		change(table(sheet.get()), "1000", R.id.action_input_value);
		ChartActivity chart = tapTo(sheet, ChartActivity.class, R.id.action_chart).get();
		// 1000 in -2500..2500 sits at 0.7 of the height: 0.7 * 1.6 - 0.8
		assertEquals(0.32f, top(chart.renderer), 1e-4f);
		assertTrue(draw(chart.renderer).calls.contains("glRotatef[15.0, 0.0, 1.0, 0.0]"));

		long now = SystemClock.uptimeMillis();
		chart.view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		chart.view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 200, 100, 0));
		chart.view.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 200, 100, 0));
		// A drag across half the view's width turns 90 degrees, so this 100 px move turns 100 /
		// (width / 2) * 90, truncated; a width of 400, for example, gives 45.
		int turn = (int) (100f / (chart.view.getWidth() / 2) * 90);
		assertTrue(turn > 0);
		assertTrue(draw(chart.renderer).calls.contains("glRotatef[" + (15f + turn) + ", 0.0, 1.0, 0.0]"));
	}

	@Test
	public void reverseItemTurnsTheThrottleAxisOnChartAndGraph() {
		MeterActivity meter = UiSupport.chooseModel();
		UiSupport.tapMenu(meter, R.id.action_chart);
		ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, shadowOf(meter).getNextStartedActivity()).setup().get();
		// The first map vertex starts at z 0.85, and the reverse item moves it to -0.85.
		assertEquals(0.85f, coordinate(chart.renderer, draw(chart.renderer), 0, 2), 1e-4f);
		UiSupport.tapMenu(chart, R.id.action_option, R.id.action_reverse_chart);
		assertEquals(-0.85f, coordinate(chart.renderer, draw(chart.renderer), 0, 2), 1e-4f);

		// Nothing in the app starts the sub injection map yet; toInjectionSub would, with this intent.
		ActivityController<InjectionSubActivity> sub = Robolectric.buildActivity(InjectionSubActivity.class,
				new Intent(meter, InjectionSubActivity.class)).setup();
		GraphActivity graph = tapTo(sub, GraphActivity.class, R.id.action_option, R.id.action_graphInjectionSub).get();
		// The graph has its own reverse item, which gives the same mirrored axis.
		UiSupport.tapMenu(graph, R.id.action_option, R.id.action_reverse_chart);
		assertEquals(-0.85f, coordinate(graph.renderer, draw(graph.renderer), 0, 2), 1e-4f);
	}

	@Test
	public void dataListFromTheChartLoadsIntoTheChart() {
		ActivityController<SheetActivity> sheet = openSheet();
		tapCell(table(sheet.get()), 0, 0);
		change(table(sheet.get()), "1000", R.id.action_input_value);
		saveAs(sheet.get(), "map1");
		// The saved map holds 1000 in the first cell while the sheet now holds 0, so height tells
		// the two apart: 0 sits at 0.5 * 1.6 - 0.8 = 0, and 1000 sits at 0.32.
		change(table(sheet.get()), "0", R.id.action_input_value);
		ActivityController<ChartActivity> chart = tapTo(sheet, ChartActivity.class, R.id.action_chart);
		assertEquals(0f, top(chart.get().renderer), 1e-4f);

		ActivityController<DataListActivity> list = tapTo(chart, DataListActivity.class, R.id.action_option, R.id.action_datalist);
		// Position 1 is expected to be the map saved as map1; the chart built from the started
		// intent must show that name and that height.
		shadowOf((ListView) list.get().findViewById(R.id.listview)).performItemClick(1);
		ChartActivity loaded = Robolectric.buildActivity(ChartActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup().get();
		assertEquals("map1", loaded.getSupportActionBar().getTitle());
		assertEquals(0.32f, top(loaded.renderer), 1e-4f);
	}
}
