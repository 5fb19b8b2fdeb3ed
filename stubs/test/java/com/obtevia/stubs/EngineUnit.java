/*
 * STAND-IN for the engine control unit (a device this host lacks). It answers the line-based
 * requests the app's com.obtevia.enigma.device classes send over Bluetooth SPP, from a memory it
 * keeps, so that what is written can be read and verified back. Each reply is one write ending
 * in "\n". Its identity, status values and error behaviour are settings a test or the start can
 * change. ShadowUnitBluetoothDevice joins it to the app's sockets under Robolectric.
 */
package com.obtevia.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class EngineUnit {
	public static final String ADDRESS = "00:11:22:33:44:55";
	public static final String NAME = "ENIGMA UNIT";

	/** The one unit the app's Bluetooth finds. */
	public static EngineUnit current = new EngineUnit();

	// identity reported in the connect reply "V:MM.mm<model>A<spark><date>"
	public volatile String model = "H000";
	public volatile int major = 2;
	public volatile int minor = 10;
	public volatile char sparkMode = ' ';
	public volatile String programDate = "20140119";

	// status reported in the "S" reply
	public volatile int runningStatus = 0x0008;
	public volatile int engineSpeed = 0;
	public volatile int throttleTenths = 0;
	public volatile int tpsAnalog = 0;
	public volatile int resAnalog = 0;
	public volatile int injiAnalog = 0;
	public volatile int revLimitValue = 0;

	// spark mode kept by the "m" requests; a mode write sets the EEPROM's mode only
	public volatile int nowMode = 0;
	public volatile int eepromMode = 0;

	/** When set ("E1", "E2" or any text), every request but "q" gets this reply instead. */
	public volatile String errorReply = null;
	/** When set, no request gets a reply. */
	public volatile boolean silent = false;
	/** When set, the unit is out of reach: a socket to it fails to connect. */
	public volatile boolean outOfReach = false;

	private final byte[] memory = new byte[0x10000];
	private final byte[] buffer = new byte[0x820];
	private final List<String> requests = new ArrayList<String>();

	public EngineUnit() {
		java.util.Arrays.fill(memory, (byte) 0xFF);
	}

	/** Every request received so far, in order. */
	public synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	public synchronized int word(int address) {
		return (short) (((memory[address] & 0xFF) << 8) | (memory[address + 1] & 0xFF));
	}

	public synchronized void setWord(int address, int value) {
		memory[address] = (byte) (value >> 8);
		memory[address + 1] = (byte) value;
	}

	/**
	 * Serves one socket: reads the app's requests from fromApp, writes replies to toApp, until
	 * closed says the socket is closed or another unit has become the current one.
	 */
	public void attach(final InputStream fromApp, final OutputStream toApp, final BooleanSupplier closed) {
		Thread t = new Thread("engine-unit") {
			public void run() {
				serve(fromApp, toApp, closed);
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private void serve(InputStream in, OutputStream out, BooleanSupplier closed) {
		StringBuilder pending = new StringBuilder();
		byte[] chunk = new byte[1024];
		try {
			while (true) {
				// polls instead of blocking: a piped stream fails a blocked read once the app's
				// writing thread has ended
				if (in.available() > 0) {
					int n = in.read(chunk);
					if (n < 0)
						return;
					pending.append(new String(chunk, 0, n, "US-ASCII"));
					String request;
					while ((request = nextRequest(pending)) != null) {
						String reply = answer(request);
						if (reply != null) {
							out.write((reply + "\n").getBytes("US-ASCII"));
							out.flush();
						}
					}
				} else if (closed.getAsBoolean() || current != this) {
					return;
				} else {
					Thread.sleep(2);
				}
			}
		} catch (IOException e) {
			// the socket was closed
		} catch (InterruptedException e) {
			// the host ended
		}
	}

	/** Takes one whole request off the front of pending, or null while it is incomplete. */
	static String nextRequest(StringBuilder pending) {
		if (pending.length() == 0)
			return null;
		int length;
		switch (pending.charAt(0)) {
		case 'v':
			length = 24;
			break;
		case 'r':
		case 'i':
		case 'w':
			length = 8;
			break;
		case 'b':
			length = 41;
			break;
		case 'm':
			length = pending.length() > 3 && pending.charAt(3) == ':' ? 8 : 3;
			break;
		default:
			length = 3;
		}
		if (pending.length() < length)
			return null;
		String request = pending.substring(0, length);
		pending.delete(0, length);
		return request;
	}

	/** The reply to one request, without its "\n", or null for none. */
	synchronized String answer(String request) {
		requests.add(request);
		char command = request.charAt(0);
		if (command == 'q' || silent)
			return null;
		if (errorReply != null)
			return errorReply;
		switch (command) {
		case 'v':
			return String.format("V:%02d.%02d%sA%c%s", major, minor, model, sparkMode, programDate);
		case 's':
			return String.format("S%04X,%04X,%04X,%04X,0000,%04X,%04X,%04X,0000,0000,0000,0000,0000,0000",
					runningStatus, engineSpeed, throttleTenths, tpsAnalog, resAnalog, injiAnalog, revLimitValue);
		case 'm':
			if (request.length() == 8)
				eepromMode = Integer.parseInt(request.substring(4), 16);
			return String.format("M%04X,%04X", nowMode, eepromMode);
		case 'r': {
			int address = Integer.parseInt(request.substring(4, 8), 16);
			return "R" + request.substring(4, 8) + ":" + hex(memory, address, 0x20);
		}
		case 'i': {
			int address = Integer.parseInt(request.substring(4, 8), 16);
			System.arraycopy(memory, address, buffer, 0, 0x800);
			return "I" + request.substring(4, 8);
		}
		case 'b': {
			int offset = Integer.parseInt(request.substring(4, 8), 16);
			String data = request.substring(9);
			for (int i = 0; i < 16; i++)
				buffer[offset + i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
			return "B" + request.substring(4, 8) + ":" + hex(buffer, offset, 0x20);
		}
		case 'w': {
			int address = Integer.parseInt(request.substring(4, 8), 16);
			System.arraycopy(buffer, 0, memory, address, 0x800);
			return "W";
		}
		default:
			return "E0";
		}
	}

	private static String hex(byte[] bytes, int offset, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++)
			sb.append(String.format("%02X", bytes[offset + i] & 0xFF));
		return sb.toString();
	}
}
