package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.widget.ListView;

import com.obtevia.android.util.billing.TestBilling;
import com.obtevia.android.widget.TableView;
import com.obtevia.enigma.model.InjectionDataModel;
import com.obtevia.enigma.model.InjectionSubDataModel;
import com.obtevia.stubs.EngineUnit;
import com.obtevia.stubs.ShadowUnitBluetoothDevice;

import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


/** Read, write and verify of the four map screens with the stand-in unit (PLAN 15-18, 20-22). */
@RunWith(RobolectricTestRunner.class)
public class MapTransferTest {

	@After
	public void unpaid() {
		TestBilling.reset();
	}

	/** The unit of the chosen model, paired. */
	static EngineUnit unit() {
		EngineUnit unit = new EngineUnit();
		unit.model = "HX00";
		ShadowUnitBluetoothDevice.pair(unit);
		return unit;
	}

	/** Chooses the model, then starts the screen the meter's menu items start. */
	static AbstractActivity open(int... ids) {
		MeterActivity meter = UiSupport.chooseModel();
		UiSupport.tapMenu(meter, ids);
		return start(meter).get();
	}

	/** The screen started last by from, set up from its intent. */
	@SuppressWarnings("unchecked")
	static ActivityController<? extends AbstractActivity> start(AbstractActivity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		try {
			Class<? extends AbstractActivity> type = (Class<? extends AbstractActivity>) Class
					.forName(next.getComponent().getClassName());
			return Robolectric.buildActivity(type, next).setup();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Option > the job; when no device is chosen yet, the device dialog opens and the unit is tapped. */
	static void job(AbstractActivity screen, int id) {
		Dialog before = ShadowDialog.getLatestDialog();
		UiSupport.tapMenu(screen, R.id.action_option, id);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != before && dialog != null && dialog.findViewById(R.id.bluetooth_list_view) != null)
			shadowOf((ListView) dialog.findViewById(R.id.bluetooth_list_view)).performItemClick(1);
	}

	/**
	 * Waits for the message the job ends with (in stages while the unit keeps receiving requests,
	 * as a long transfer does), reads it and closes it.
	 */
	static String message(EngineUnit unit) {
		while (!UnitScreens.messageShown()) {
			int n = unit.requests().size();
			UiSupport.waitFor(() -> UnitScreens.messageShown() || unit.requests().size() > n + 50);
		}
		return UnitScreens.waitForMessage();
	}

	/**
	 * Holds the main looper after a transfer until 300 ms past the first status request, as when
	 * the unit answers later than the 100 ms poll period, and returns the status requests sent
	 * since the transfer's last request.
	 */
	static int statusReadsAfterTransfer(EngineUnit unit) {
		long end = System.currentTimeMillis() + 8000;
		try {
			while (!unit.requests().get(unit.requests().size() - 1).startsWith("s") && System.currentTimeMillis() < end)
				Thread.sleep(3);
			Thread.sleep(300);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		List<String> requests = unit.requests();
		int n = 0;
		for (int i = requests.size() - 1; requests.get(i).startsWith("s"); i--)
			n++;
		return n;
	}

	/**
	 * A user's round: write the map (the unit then holds value at address), change the cell,
	 * verify (a mismatch), read (the unit's map is back); then, connected, the running cell
	 * (rpm 8000, throttle 50 %: table row 10, runColumn) is drawn white. After a transfer one
	 * status poll goes on, with one Timer thread.
	 */
	static void round(EngineUnit unit, AbstractActivity screen, InjectionDataModel map, int column,
			String value, int address, int word, int runColumn) {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		map.setValueAt(value, 0, column);
		job(screen, R.id.action_write);
		assertEquals("Write completed.", message(unit));
		assertEquals(1, statusReadsAfterTransfer(unit));
		assertEquals(word, unit.word(address));

		map.setValueAt("0", 0, column);
		job(screen, R.id.action_verify);
		assertEquals("The data on the device does not match.", message(unit));

		job(screen, R.id.action_read);
		assertEquals("Read completed.", message(unit));
		assertEquals(1, statusReadsAfterTransfer(unit));
		assertEquals(value, map.getValueAt(0, column).toString());
		int polls = unit.requests().size();

		unit.engineSpeed = 8000;
		unit.throttleTenths = 505;
		UiSupport.waitFor(() -> SheetSupport.colour((TableView) screen.findViewById(R.id.jetTableView), runColumn, 10) == Color.WHITE);
		UiSupport.waitFor(() -> unit.requests().size() > polls + 10);
		assertTrue(MeterTest.newTimerThreads(before) <= 2);
	}

	/** Writes the screen's map and returns the message; the unit gets no more ROM commits than blocks. */
	static String write(EngineUnit unit, AbstractActivity screen, int blocks) {
		long before = unit.requests().stream().filter(r -> r.startsWith("w")).count();
		job(screen, R.id.action_write);
		while (!UnitScreens.messageShown()) {
			int n = unit.requests().size();
			UiSupport.waitFor(() -> UnitScreens.messageShown() || unit.requests().size() > n + 50);
			assertTrue("a block committed again", unit.requests().stream().filter(r -> r.startsWith("w")).count() - before <= blocks);
		}
		return UnitScreens.waitForMessage();
	}

	/** The unit's dwell word changes; a read brings it into the map. */
	static void readDwell(EngineUnit unit, AbstractActivity screen, int address, int value) {
		unit.setWord(address, value);
		job(screen, R.id.action_read);
		assertEquals("Read completed.", message(unit));
	}

	@Test
	public void sheetMap() {
		EngineUnit unit = unit();
		SheetActivity sheet = (SheetActivity) open(R.id.action_sheet);
		// top row (100 %), 1000 rpm: device index 20 * 32 + 2, twice the value
		round(unit, sheet, sheet.dataModel, 2, "100", 0x2800 + (20 * 32 + 2) * 2, 200, 16);
	}

	@Test
	public void injectionSubMap() {
		EngineUnit unit = unit();
		InjectionSubActivity screen = (InjectionSubActivity) open(R.id.action_settings, R.id.action_injectionSub);
		// top row, 10000 rpm (column 40) lies in the second block: device index (20 + 21) * 32 + 8
		round(unit, screen, screen.injectionSubDataModel, 40, "-150", 0x6800 + ((41 * 32 + 8) - 672) * 2, -300, 32);
	}

	@Test
	public void ignitionSubMapWithDwell() {
		EngineUnit unit = unit();
		IgnitionSubActivity screen = (IgnitionSubActivity) open(R.id.action_settings, R.id.action_ignitionSub);
		screen.ignitionSubDataModel.setDwellWithIndex(-7, 3);
		round(unit, screen, screen.ignitionSubDataModel, 31, "-2.5", 0x3800 + (20 * 32 + 31) * 2, -25, 16);
		assertEquals(-7, unit.word(0x3800 + 0x540 + 3 * 2));
		readDwell(unit, screen, 0x3800 + 0x540 + 3 * 2, 12);
		assertEquals(12, screen.ignitionSubDataModel.getDwellWithIndex(3));
	}

	@Test
	public void ignitionFullMapWithDwell() {
		EngineUnit unit = unit();
		IgnitionFullActivity screen = (IgnitionFullActivity) open(R.id.action_settings, R.id.action_ignitionFull);
		screen.ignitionFullDataModel.setDwellWithIndex(40, 30);
		round(unit, screen, screen.ignitionFullDataModel, 5, "32.5", 0x7000 + (20 * 32 + 5) * 2, 325, 16);
		assertEquals(40, unit.word(0x7000 + 0x540 + 30 * 2));
		readDwell(unit, screen, 0x7000 + 0x540 + 30 * 2, 55);
		assertEquals(55, screen.ignitionFullDataModel.getDwellWithIndex(30));
	}

	/** Values that end inside the second block, or byte data that ends before 2048: each block is committed once. */
	@Test
	public void mapsOfOtherSizesAreWrittenBlockByBlock() {
		EngineUnit unit = unit();
		InjectionSubActivity screen = (InjectionSubActivity) open(R.id.action_settings, R.id.action_injectionSub);
		BaseApplication app = (BaseApplication) screen.getApplication();
		screen.injectionSubDataModel = new InjectionSubDataModel(screen, app) {
			@Override
			public int getCount() {
				return 704;
			}
		};
		assertEquals("Write completed.", write(unit, screen, 2));
		screen.injectionSubDataModel = new InjectionSubDataModel(screen, app) {
			@Override
			public int getByteDataCount() {
				return 256;
			}
		};
		assertEquals("Write completed.", write(unit, screen, 2));
	}

	/** An empty line from the unit during a read, write or verify is reported as a protocol error. */
	@Test
	public void emptyReplyStopsTheTransfer() {
		EngineUnit unit = unit();
		SheetActivity sheet = (SheetActivity) open(R.id.action_sheet);
		job(sheet, R.id.action_write); // the unit then holds the map, as a verify wants
		assertEquals("Write completed.", message(unit));
		for (int id : new int[] {R.id.action_read, R.id.action_verify, R.id.action_write}) {
			unit.errorReply = null;
			int sent = unit.requests().size();
			job(sheet, id);
			UiSupport.waitFor(() -> unit.requests().size() > sent + 2);
			unit.errorReply = "";
			assertEquals(sheet.getString(R.string.message_error_protocol_to_device), message(unit));
		}
	}

	@Test
	public void unitErrorsStopTheTransfer() {
		EngineUnit unit = unit();
		SheetActivity sheet = (SheetActivity) open(R.id.action_sheet);
		job(sheet, R.id.action_read);
		UiSupport.waitFor(() -> unit.requests().size() > 2);
		unit.errorReply = "E2";
		assertEquals(sheet.getString(R.string.message_error_password_to_device), message(unit));
		assertEquals("disconnected - CROSS CUB 110", sheet.getSupportActionBar().getSubtitle());

		unit.errorReply = null;
		int sent = unit.requests().size();
		job(sheet, R.id.action_write);
		UiSupport.waitFor(() -> unit.requests().size() > sent + 2);
		unit.errorReply = "E1";
		assertEquals(sheet.getString(R.string.message_error_socket_used), message(unit));
	}

	@Test
	public void silentUnitTimesOut() {
		EngineUnit unit = unit();
		IgnitionSubActivity screen = (IgnitionSubActivity) open(R.id.action_settings, R.id.action_ignitionSub);
		job(screen, R.id.action_write);
		UiSupport.waitFor(() -> unit.requests().size() > 2);
		unit.silent = true;
		long start = System.currentTimeMillis();
		assertEquals(screen.getString(R.string.message_error_inout_to_device), message(unit));
		assertTrue(System.currentTimeMillis() - start >= 2900);
		assertEquals("disconnected - CROSS CUB 110", screen.getSupportActionBar().getSubtitle());
	}

	@Test
	public void statusTimeoutWhilePausedLeavesTheLinkWorking() {
		EngineUnit unit = unit();
		MeterActivity meter = UiSupport.chooseModel();
		UiSupport.tapMenu(meter, R.id.action_sheet);
		ActivityController<? extends AbstractActivity> sheet = start(meter);
		job(sheet.get(), R.id.action_read);
		assertEquals("Read completed.", message(unit));
		// a status poll goes unanswered past the 3 s timeout while the screen is paused
		unit.silent = true;
		int sent = unit.requests().size();
		UiSupport.waitFor(() -> unit.requests().size() > sent);
		sheet.pause();
		long end = System.currentTimeMillis() + 3500;
		UiSupport.waitFor(() -> System.currentTimeMillis() > end);
		unit.silent = false;
		sheet.resume();
		job(sheet.get(), R.id.action_read);
		assertEquals("Read completed.", message(unit));
	}
}
