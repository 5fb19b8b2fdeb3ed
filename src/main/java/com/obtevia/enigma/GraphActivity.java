/*
 * Shows one data table as a rotatable 3D OpenGL chart. onCreate picks the data model from the
 * intent's "datatype" extra and wires it into a Chart3D renderer that draws only on request.
 * onResume loads the current data through a DataManager, whose class arrives as an intent extra,
 * then notifies the model. Drag gestures rotate the chart and ask for a redraw. While a device and
 * a Bluetooth connection exist, status reads repeat through a one-shot Timer that each completed
 * read re-arms after five seconds. onPause cancels the timer and saves the data.
 */
package com.obtevia.enigma;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.obtevia.android.event.Chart3DModelListener;
import com.obtevia.android.opengl.Chart3D;
import com.obtevia.android.util.DeviceUtils;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.model.IgnitionFullDataModel;
import com.obtevia.enigma.model.IgnitionSubDataModel;
import com.obtevia.enigma.model.InjectionSubDataModel;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class GraphActivity extends AbstractActivity implements GestureDetector.OnGestureListener {
	private static final String LOG_TAG = "GraphActivity";
	public static final String DATA_MANAGER = "DataManager";
	public static final String DATA_MODEL = "DataModel";
	public static final String SRC_ACTIVITY = "SrcActivity";
	/**
	 * Delay in milliseconds before the next status read: 5000 ms, that is five seconds.
	 */
	private static final int TIMER_PERIOD = 5 * 1000;

	/**
	 * "IGNITION ADJUST" and "IGNITION" select the ignition models, and any other value selects
	 * injection. The intent must carry this extra, because the equals calls below run on it
	 * unguarded.
	 */
	String datatype;

	Chart3D renderer;
	GLSurfaceView view;
	private InOutData inoutData;
	private Set<Chart3DModelListener> chart3DModelListeners = new HashSet<Chart3DModelListener>();
	GestureDetector gestureDetector;
	/**
	 * Holds the last touch position, updated on each down and scroll event, so every scroll
	 * rotates by the movement since the previous event.
	 */
	float touchedX = 0, touchedY = 0;
	Handler mHandler;
	/**
	 * A one-shot timer that is re-created after each completed status read; null when no read is
	 * pending.
	 */
	Timer timer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chart);

		Intent intent = getIntent();
		if (null != intent) {
			datatype = intent.getStringExtra("datatype");
		}

		view = (GLSurfaceView) this.findViewById(R.id.chartView);
		view.setZOrderOnTop(true);
		// Requests 8-bit RGBA with a 16-bit depth buffer and no stencil buffer. The alpha channel
		// pairs with setZOrderOnTop.
		view.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		if (datatype.equals("IGNITION ADJUST")) {
			dataModel = new IgnitionSubDataModel(getApplicationContext(), (BaseApplication) getApplication());
		} else if (datatype.equals("IGNITION")) {
			dataModel = new IgnitionFullDataModel(getApplicationContext(), (BaseApplication) getApplication());
		} else {
			dataModel = new InjectionSubDataModel(getApplicationContext(),
					(BaseApplication) getApplication());
		}
		dataModel.setModelName(getModel());
		// The same dataModel is passed as both constructor arguments.
		renderer = new Chart3D(view, dataModel, dataModel);
		renderer.setAxisTitleFontSize(pxFromDpi(18));
		renderer.setScaleFontSize(pxFromDpi(18));
		view.setRenderer(renderer);
		// In this mode frames are drawn only on requestRender, which is why rotation and axis
		// reversal request a redraw explicitly.
		view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		gestureDetector = new GestureDetector(this, this);
		mHandler = new Handler();
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
	}


	@Override
	protected void onResume() {
		super.onResume();

		// A status read starts only when both a device and a connection exist. Its completion
		// callback then keeps the reads going.
		if (getCurrentDevice() != null && getBluetoothConnection() != null) {
			readStatusFromDevice();
		}

		BaseApplication application = (BaseApplication)getApplication();

		setBarTitle(getString(R.string.title_chart));

		loadData();

		// The model is notified after loading so the chart picks up the values just read.
		dataModel.noticeChanged();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

	@Override
	protected void onPause() {
		// The timer is cancelled before saving so that no scheduled status read fires after the
		// activity pauses.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		saveData();
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_reverse_chart:
			reverseAxis();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected DataManager getDataManager() {
		DataManager dm = null;
		try {
			Class<? extends DataManager> dmclass = (Class<? extends DataManager>) getIntent()
					.getExtras().getSerializable(DATA_MANAGER);
			dm = dmclass.newInstance();
			dm.setContext(this);
		} catch (IllegalAccessException | InstantiationException e) {
			error(getString(R.string.message_error));
		}
		return dm;
	}

	@Override
	protected InOutData getInOutData() {
		return dataModel;
	}

	@Override
	protected void addOptionMenuItem(SubMenu sub) {

		// The ignition charts return through action_chart and injection through action_sheet. The
		// loop below then gives either item the same title and always shows it.
		if (datatype.equals("IGNITION ADJUST")) {
			sub.add(1, R.id.action_chart, 1, "return");
		} else if (datatype.equals("IGNITION")) {
			sub.add(1, R.id.action_chart, 1, "return");
		} else {
			sub.add(1, R.id.action_sheet, 1, "return");
		}
		sub.add(1, R.id.action_reverse_chart, 2, "reverse");

		for (int i=0;i<sub.size(); i++) {
			MenuItem item = sub.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			switch( item.getItemId() ) {
				case R.id.action_sheet:
				case R.id.action_chart:
					item.setTitle(R.string.action_return);
					item.setEnabled(true);
					break;
				case R.id.action_reverse_chart:
					item.setTitle(R.string.action_reverse_chart);
					item.setEnabled(true);
					break;
			}
		}
	}


	@Override
	protected void loadData() {
		DataManager dm = getDataManager();
		try {
			dm.readCurrentData(getInOutData());
			DataFile df = dm.getCurrentDataFile();
			// A non-empty file display name takes priority over the per-type default title. If
			// reading fails, the title set in onResume stays.
			if (df.getDisplayName() != null && df.getDisplayName().length() > 0) {
				setBarTitle(df.getDisplayName());
			} else {
				if (datatype.equals("IGNITION ADJUST")) {
					setBarTitle(getString(R.string.title_graph_ignitionSub));
				} else if (datatype.equals("IGNITION")) {
					setBarTitle(getString(R.string.title_graph_ignitionFull));
				} else {
					setBarTitle(getString(R.string.title_graph_injectionSub));
				}
			}
		} catch (Exception ex) {
			Logger.e("Activity", "failed in reading current data", ex);
		}
	}

	@Override
	public boolean onDown(MotionEvent event) {
		Logger.v("ChartActivity", "onDown");
		touchedX = event.getX();
		touchedY = event.getY();
		// Returning true here keeps GestureDetector delivering the scroll events that follow.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent event) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		Logger.v("ChartActivity", "onSingleTapUp");
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent eventA, MotionEvent eventB,
			float distanceX, float distanceY) {
		Logger.v("ChartActivity", "onScroll");

		float dx = eventB.getX() - touchedX;
		float dy = eventB.getY() - touchedY;

		// グラフ回転
		renderer.addRotateByAngleY((int) (dx / (view.getWidth() / 2) * 90.0f));
		renderer.addRotateByAngleX((int) (dy / (view.getHeight() / 2) * 90.0f));

		touchedX = eventB.getX();
		touchedY = eventB.getY();

		// The redraw request is posted to the Handler created in onCreate, so requestRender runs
		// on that handler's thread.
		new Thread(new Runnable(){
			@Override
			public void run(){
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						view.requestRender();
					}
				});
			}
		}).start();
		return true;
	}

	@Override
	public void onLongPress(MotionEvent event) {
		Logger.v("ChartActivity", "onLongPress");
	}

	@Override
	public boolean onFling(MotionEvent eventA, MotionEvent eventB,
			float velocityX, float velocityY) {
		Logger.v("ChartActivity", "onFling");
		return false;
	}

	@Override
	public void onCompleted(AbstractDeviceTransmit transmit) {
		// After a status read finishes, the next one is scheduled five seconds later unless the
		// activity is paused. This chain is what repeats the reads.
		super.onCompleted(transmit);

		if (transmit instanceof StatusReader) {
			unfixScreenOrientation();
			StatusReader reader = (StatusReader) transmit;

			if (!isPaused()) {
				scheduleToReadDeviceStatus(false);
			}
		}
		showConnectionStatus();
	}

	@Override
	public void onInCompleted(AbstractDeviceTransmit transmit) {
		// An incomplete transmit is handled the same way as a completed one.
		super.onCompleted(transmit);

		if (transmit instanceof StatusReader) {
			unfixScreenOrientation();
			StatusReader reader = (StatusReader) transmit;

			if (!isPaused()) {
				scheduleToReadDeviceStatus(false);
			}
		}
		showConnectionStatus();
	}

	@Override
	public void onErrored(AbstractDeviceTransmit transmit,
			DeviceTransmitError error) {
		super.onErrored(transmit, error);

		// A failed status read drops the connection and the current device. Because of this,
		// onResume will not restart reads until a new device is set.
		if (transmit instanceof StatusReader) {
			StatusReader reader = (StatusReader) transmit;

			if (getBluetoothConnection() != null) {
				getBluetoothConnection().disconnect();
				setBluetoothConneciton(null);
			}
			if (timer != null) timer.cancel();
			timer = null;
			setCurrentDevice(null);

		}
	}

	@Override
	public void onStatus(AbstractDeviceTransmit transmit, int status) {
	}

	private void scheduleToReadDeviceStatus(boolean immediate) {
		Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");
		// The Timer is a non-daemon timer, and readStatusFromDevice runs on its background thread.
		// With immediate set the read starts at once; otherwise it waits TIMER_PERIOD. The timer
		// it replaces is cancelled.
		if (timer != null) timer.cancel();
		timer = new Timer(false);
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				readStatusFromDevice();
			}

		}, immediate ? 0 : TIMER_PERIOD);
	}

	private void reverseAxis() {
		// The axis is flipped on each call, and a redraw is requested because the view renders
		// only when dirty.
		renderer.setReversedZAxis(!renderer.isReversedZAxis());
		view.requestRender();
	}

	private int pxFromDpi(int dpi) {
		return DeviceUtils.dpiToPx(dpi, this);
	}


}
