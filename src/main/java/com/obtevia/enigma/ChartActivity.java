/*
 * Shows injection data as a 3D chart on an OpenGL surface, lets the user turn it by dragging, and
 * polls the connected device for status while the screen is active. onCreate builds an
 * InjectionDataModel and hands it to a Chart3D renderer. onResume fills that model through an
 * InjectionDataManager, and onPause writes it back. Drags become rotation angles added to the
 * renderer, followed by a redraw request. A status read is started on resume when a device and
 * connection exist. Each completed read schedules the next one on a Timer, until pause cancels it
 * or an error clears the device.
 */
package com.obtevia.enigma;

import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.actionbarsherlock.view.Menu;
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
import com.obtevia.enigma.io.InjectionDataManager;
import com.obtevia.enigma.model.InjectionDataModel;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ChartActivity extends AbstractActivity implements GestureDetector.OnGestureListener {
	
	/*************************************************************************
	 * const variables
	 *************************************************************************/
	private static final String LOG_TAG = "ChartActivity";
	/**
	 * Delay in milliseconds between the end of one status read and the start of the next, so the
	 * device is polled about every 5 seconds.
	 */
	private static final int TIMER_PERIOD = 5000;

	/*************************************************************************
	 * member variables
	 *************************************************************************/
	GestureDetector gestureDetector;
	GLSurfaceView view;
	/**
	 * Draws the shared data model; the surface redraws only when requestRender is called, so every
	 * change to the renderer must be followed by one.
	 */
	Chart3D renderer;
	Handler mHandler;
	/**
	 * One-shot timer holding the pending status read; a new one is created for each read and
	 * cancelled in onPause.
	 */
	Timer timer;
	
	private Set<Chart3DModelListener> chart3DModelListeners = new HashSet<Chart3DModelListener>();

	/*************************************************************************
	 * override methods
	 *************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chart);
		
		view = (GLSurfaceView)findViewById(R.id.chartView);
		// Places the GL surface above the window and asks for an RGBA config with 8 bits per
		// channel, a 16-bit depth buffer and no stencil.
		view.setZOrderOnTop(true);
		view.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		// The model must exist and carry its model name before the renderer is built, because
		// Chart3D receives it at construction; the same object fills both of its model arguments.
		dataModel = new InjectionDataModel(getApplicationContext(), (BaseApplication)getApplication());
		dataModel.setModelName(getModel());
		renderer = new Chart3D(view, dataModel, dataModel);
		renderer.setAxisTitleFontSize(pxFromDpi(18));
		renderer.setScaleFontSize(pxFromDpi(18));
		view.setRenderer(renderer);
		view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		gestureDetector = new GestureDetector(this, this);
		mHandler = new Handler();
		
		// Every touch on the chart goes to the gesture detector, which calls back into onDown and
		// onScroll below.
		view.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent e) {
				
				return gestureDetector.onTouchEvent(e);
			}
		});
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		
		// Polling starts only when both a device and a connection are present; otherwise no timer
		// is ever scheduled on this screen.
		if(getCurrentDevice() != null && getBluetoothConnection() != null)
			readStatusFromDevice();
		
		BaseApplication app = (BaseApplication)getApplication();

		setBarTitle(getString(R.string.title_chart));
		// Reads the stored data into the model first, so listeners told by noticeChanged see the
		// fresh values.
		loadData();
		dataModel.noticeChanged();
	}

	@Override
	protected void onPause() {

		// Cancels the pending read so it cannot fire while the screen is paused; the data is then
		// saved before the superclass pauses.
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
		saveData();
		super.onPause();
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
    	// Always returns true, so every item counts as handled here; only the reverse item has its
    	// own action.
    	super.onOptionsItemSelected(menuItem);
        switch(menuItem.getItemId()) {
        case R.id.action_reverse_chart:
			reverseAxis();
			break;
        }
        
        return true;
    }

	/**
	 * Builds a new manager on each call; loadData uses it to read into the model returned by
	 * getInOutData.
	 */
	protected DataManager getDataManager() {
		
		return new InjectionDataManager(this, (BaseApplication)getApplication());
	}

	protected InOutData getInOutData() {
		
		return dataModel;
	}

	/**
	 * Adds the data-list and reverse items and forces every item in the submenu, not only the new
	 * ones, to show in the action bar.
	 */
	protected void addOptionMenuItem(SubMenu menu) {
		
	    menu.add(Menu.FIRST, R.id.action_datalist, 1, "datalist");
	    menu.add(Menu.FIRST, R.id.action_reverse_chart, 2, "reverse");
		
		for (int i = 0; i < menu.size(); i++) {
			MenuItem src = menu.getItem(i);
			src.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			switch (src.getItemId()) {

			case R.id.action_datalist:
				src.setTitle(R.string.action_datalist);
				src.setEnabled(true);
				break;
			case R.id.action_reverse_chart:
				src.setTitle(R.string.action_reverse_chart);
				src.setEnabled(true);
				break;
			}
		}
	}
	
	/**
	 * On any read failure the error is only logged, and the title keeps its previous value; a null
	 * or empty display name falls back to the chart title.
	 */
	protected void loadData() {

		DataManager mgr = getDataManager();
		try {
			mgr.readCurrentData(getInOutData());
			DataFile df = mgr.getCurrentDataFile();
			if (df.getDisplayName() != null && df.getDisplayName().length() > 0)
				setBarTitle(df.getDisplayName());
			else
				setBarTitle(getString(R.string.title_chart));

		} catch (Exception e) {
			Logger.e("Activity", "failed in reading current data", e);
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		
		Logger.v(LOG_TAG, "onDown");
		
		// Stores the touch start as the reference point for the first onScroll; returning true is
		// what lets the detector go on to report scrolls.
		touchedX = e.getX();
		touchedY = e.getY();
		
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		Logger.v(LOG_TAG, "onSingleTapUp");
		
		return false;
	}

	float touchedX = 0;
	float touchedY = 0;
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		Logger.v(LOG_TAG, "onScroll");

		// Movement is measured from the last stored point, so each scroll event adds only the new
		// part of the drag.
		float toRotateX = e2.getX() - touchedX;
		float toRotateY = e2.getY() - touchedY;
		
		// dragging across half of the view rotates the chart by 90 degrees
		float angleY = ((toRotateX / (view.getWidth() / 2)) * 90);
		// Horizontal drag turns the chart about Y and vertical drag about X. Example: on an 800 px
		// wide view a 100 px move gives 100 / 400 * 90 = 22.5, cast down to 22 degrees.
		float angleX = ((toRotateY / (view.getHeight() / 2)) * 90);

		renderer.addRotateByAngleY((int) angleY);
		renderer.addRotateByAngleX((int) angleX);

		// Moves the reference point so the next event measures from here.
		touchedX = e2.getX();
		touchedY = e2.getY();
		
		// The redraw request reaches the view by a post to the main-thread Handler, so it runs
		// after this callback returns.
		new Thread(new Runnable(){
			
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
	public void onLongPress(MotionEvent e) {

		Logger.v(LOG_TAG, "onLongPress");
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		Logger.v(LOG_TAG, "onFling");
		return false;
	}

	@Override
	public void onCompleted(AbstractDeviceTransmit e) {
		
		super.onCompleted(e);
		// Completing a status read releases the orientation lock and, unless the screen is paused,
		// queues the next read. This gives the cycle readStatusFromDevice, onCompleted,
		// scheduleToReadDeviceStatus, readStatusFromDevice.
		if(e instanceof StatusReader) {
			unfixScreenOrientation();
			StatusReader sr = (StatusReader)e;
			if(isPaused() == false)
				scheduleToReadDeviceStatus(false);
		}
		showConnectionStatus();
	}
	
	@Override
	public void onInCompleted(AbstractDeviceTransmit e) {
		
		// Handled like onCompleted, so this result also chains the next status read.
		super.onCompleted(e);
		if(e instanceof StatusReader) {
			unfixScreenOrientation();
			StatusReader sr = (StatusReader)e;
			if(isPaused() == false)
				scheduleToReadDeviceStatus(false);
		}
		showConnectionStatus();
	}

	@Override
	public void onErrored(AbstractDeviceTransmit e, DeviceTransmitError errInfo) {
		
		super.onErrored(e, errInfo);
		// A failed status read drops the connection and the current device, so the next onResume
		// starts no polling until a device is set again.
		if(e instanceof StatusReader) {
	        StatusReader dm = (StatusReader)e;
	        if(getBluetoothConnection() != null) {	        	
	        	getBluetoothConnection().disconnect();
		        setBluetoothConneciton(null);
	        }
	        if (timer != null) timer.cancel();
	        timer = null;
	        setCurrentDevice(null);
		}
	}
	
	@Override
	public void onStatus(AbstractDeviceTransmit e, int status) {
		
	}

	/*************************************************************************
	 * private methods
	 *************************************************************************/
	private void scheduleToReadDeviceStatus(boolean immediate) {

		Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");

		// Creates a non-daemon Timer that runs readStatusFromDevice once on its own thread, after
		// 0 ms when immediate is true or TIMER_PERIOD ms otherwise; the timer it replaces is
		// cancelled.
		if (timer != null) timer.cancel();
		timer = new Timer(false);
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				readStatusFromDevice();
			}

		}, immediate ? 0 : TIMER_PERIOD);
	}
	
    private void reverseAxis(){

        // Flips the Z-axis direction and redraws, since the surface does not redraw by itself.
        renderer.setReversedZAxis(!renderer.isReversedZAxis());
        view.requestRender();
    }
    
    private int pxFromDpi(int dpi){

    	// Converts through DeviceUtils.dpiToPx for this context; used to size the axis-title and
    	// scale fonts at 18.
    	return DeviceUtils.dpiToPx(dpi, this);
    }
}
