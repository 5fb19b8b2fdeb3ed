/*
 * Shows and edits a dwell curve for one of two data kinds, chosen by the "datatype" intent extra.
 * "IGNITION" pairs a full ignition model with a setting chart, and any other value pairs a sub
 * model with an adjust chart. Each edit in the grid of cells calls dwellChanged, which updates the
 * chart model on the UI thread and redraws it. The grid and chart are sized once per resume, on
 * first window focus. While a connection is open, status is read again after each completed read
 * until the screen pauses or a read fails.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.obtevia.android.model.ChartModel;
import com.obtevia.android.util.DeviceUtils;
import com.obtevia.android.widget.LineChartView;
import com.obtevia.android.widget.ObservableScrollView;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.model.DwellAdjustModel;
import com.obtevia.enigma.model.DwellSettingModel;
import com.obtevia.enigma.model.IgnitionFullDataModel;
import com.obtevia.enigma.model.IgnitionSubDataModel;
import com.obtevia.enigma.widget.DwellAdjustAdapter;
import com.obtevia.enigma.widget.DwellSettingAdapter;
import com.obtevia.enigma.widget.PumpAdapter;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class DwellActivity extends AbstractActivity 
								implements  ObservableScrollView.ScrollViewListener,
											DwellAdjustAdapter.OnValueChanged ,
											DwellSettingAdapter.OnValueChanged {

	private static final String LOG_TAG = "DwellActivity";

	private static final int DWELL_EDIT_VER_MARGIN = 5;
	private static final int DWELL_EDIT_HOR_MARGIN = 5;
	private static final int MAX_CHART_VIEW_WIDTH = 750;
	private static final float CHART_ASPECT_RATIO_WHEN_LANDSCAPE = 0.5f;
	private static final float CHART_ASPECT_RATIO_WHEN_PORTRAIT = 0.75f;

	/**
	 * Delay in milliseconds before the next status read starts after a completed one.
	 */
	private static final int TIMER_PERIOD = 5000;


	private InOutData inoutData;
	private LineChartView dwellChartView;
	private ChartModel dwellModel;
	/**
	 * Holds the one pending status-read timer. It is replaced in scheduleToReadDeviceStatus, and
	 * cancelled and cleared in onPause and on a status read error.
	 */
	Timer timer;
	/**
	 * Created while the activity is built on the UI thread, so runnables posted through it run
	 * there; dwellChanged uses it to apply edits.
	 */
	Handler handler = new Handler();
	/**
	 * Value of the "datatype" extra: "IGNITION" selects the setting variant and any other value
	 * the adjust variant, for every title, model and adapter choice below.
	 */
	String datatype;

	/**
	 * Reset in onResume and set after the first focused layout, so the grid and chart are resized
	 * at most once per resume.
	 */
	private boolean isLayouted = false;

	public static final String SRC_ACTIVITY = "SrcActivity";
	
	public static final String DATA_MODEL = "DataModel";
	
	/**
	 * Intent extra key under which the caller passes the DataManager class that getDataManager
	 * instantiates.
	 */
	public static final String DATA_MANAGER = "DataManager";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		Intent in = getIntent();
		if(in != null){
			datatype = in.getStringExtra("datatype");
		}
        setContentView(R.layout.dwell);

		// Both branches pair a data model with a chart model built from its getDwellDatas result,
		// and set the notice and title texts to match the kind.
		if (datatype.equals("IGNITION")) {
			dataModel = new IgnitionFullDataModel(getApplicationContext(), (BaseApplication)getApplication());
			dwellModel = new DwellSettingModel(dataModel.getDwellDatas(), (BaseApplication)getApplication());
			TextView dwellNoticeText = (TextView)findViewById(R.id.editDwellNoticeView);
			dwellNoticeText.setText(R.string.message_notice_edit_setting);
			TextView dwellTitle = (TextView)findViewById(R.id.dwellQuantityTitle);
			dwellTitle.setText(R.string.name_dwell_setting);
		} else {
			dataModel = new IgnitionSubDataModel(getApplicationContext(), (BaseApplication)getApplication());
			dwellModel = new DwellAdjustModel(dataModel.getDwellDatas(), (BaseApplication)getApplication());
			TextView dwellNoticeText = (TextView)findViewById(R.id.editDwellNoticeView);
			dwellNoticeText.setText(R.string.message_notice_edit_adjust);
			TextView dwellTitle = (TextView)findViewById(R.id.dwellQuantityTitle);
			dwellTitle.setText(R.string.name_dwell_adjust);
		}

       ActionBar actionbar = getSupportActionBar();

		if (datatype.equals("IGNITION")) {
			actionbar.setTitle(R.string.title_dwellSetting);
		} else {
			actionbar.setTitle(getString(R.string.title_dwellAdjust));
		}


        ObservableScrollView scrollView = (ObservableScrollView)this.findViewById(R.id.dwellScrollView);

        scrollView.setOnScrollViewListener(this);

		dwellChartView = (LineChartView)this.findViewById(R.id.dwellChartView) ;

		dwellChartView.setModel(dwellModel);

		dwellChartView.setFontSize(DeviceUtils.dpiToPx(16, this));
        dwellChartView.setXAxisNote(getString(R.string.note_chart_engine_speed));

		if (datatype.equals("IGNITION")) {
			dwellChartView.setYAxisNote(getString(R.string.note_chart_dwell_setting));
		} else {
			dwellChartView.setYAxisNote(getString(R.string.note_chart_dwell_adjust));
		}

        dwellChartView.setAxisNoteTextSize(DeviceUtils.dpiToPx(16, this));
 
    }
    
    @Override
    public void onResume() {
    	super.onResume();

        // Preconditions
        isLayouted = false;
        // A fresh status read starts only when a connection exists and is open; when it completes,
        // onCompleted schedules the next one.
        if(getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
            // read status from device again
            readStatusFromDevice();
        }

		BaseApplication app = (BaseApplication)this.getApplication();

		if (datatype.equals("IGNITION")) {
			setBarTitle(getString(R.string.title_dwellSetting));
		} else {
			setBarTitle(getString(R.string.title_dwellAdjust));
		}

        Bundle bundle = this.getIntent().getExtras();
		// Runs after the bar title is set, so a non-empty data file display name replaces that
		// title.
		loadData();

        GridView gridview = (GridView)findViewById(R.id.dwellGridView);

		// A new adapter is attached on every resume, with this activity as its value listener, so
		// edits reach dwellChanged.
		if (datatype.equals("IGNITION")) {
               DwellSettingAdapter adapter =
				new DwellSettingAdapter(this,
					R.layout.edit_dwell,
						dataModel.getDwellDatas());
               adapter.setOnValueChanged(this);

               gridview.setAdapter(adapter);
		} else {
               DwellAdjustAdapter adapter =
				new DwellAdjustAdapter(this,
					R.layout.edit_dwell,
						dataModel.getDwellDatas());
               adapter.setOnValueChanged(this);

               gridview.setAdapter(adapter);
		}

		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
    }

    
    @Override
    public void onPause() {
    	// Save current data for next resume.
        saveData();
        // Cancelling stops the polling chain; onCompleted also checks isPaused before scheduling
        // another read.
        if (timer != null) {
        	timer.cancel();
        	timer = null;
        }
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Selecting a model resets data directly, without the confirmation dialog that initData
    	// shows.
    	if (resultCode == ModelListActivity.RESULT_SELECT_MODEL) {
    		this.doInitData();
    	} else {
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
        // Sizes are read here because views have their measured width and height only after
        // layout; in onCreate or onResume they would still be zero.
        if (hasFocus && !isLayouted) {
	    	GridView gridview = (GridView)findViewById(R.id.dwellGridView);
			layoutGridView(gridview, (PumpAdapter) gridview.getAdapter());
			layoutSurfaceView(this.dwellChartView);
			isLayouted = true;
        }
    }

    @Override
    protected void loadData() {
    	super.loadData();
		DataManager manager = getDataManager();
		DataFile dfile = manager.getCurrentDataFile();
		// The data file's display name becomes the bar title; a null or empty name falls back to
		// the title for the current data kind.
		if (dfile.getDisplayName() != null && dfile.getDisplayName().length() > 0) {
			setBarTitle(dfile.getDisplayName());
		} else {

			if (datatype.equals("IGNITION")) {
				setBarTitle(getString(R.string.title_dwellSetting));
			} else {
				setBarTitle(getString(R.string.title_dwellAdjust));
			}

		}
    }
    
    @Override
    protected void addOptionMenuItem(SubMenu menu) {
    	super.addOptionMenuItem(menu);
        // Adds a group 1, order 1 item with id action_chart. The loop then shows every item always
        // in the action bar, and retitles and enables the action_sheet and action_chart items as
        // return.
        menu.add(1,
        						R.id.action_chart,
        						1,
        						"return");
       // The order codes here are the orders for appearance of items
       for (int index = 0; index < menu.size(); index++) {
           MenuItem item = menu.getItem(index);
           item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

           switch (item.getItemId()) {
           case R.id.action_sheet:
           case R.id.action_chart:
           	// Show as <return>
               item.setTitle(R.string.action_return);
               item.setEnabled(true);
           	break;
           }
       }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	
        item.getItemId();
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void initData() {

        BaseApplication app = (BaseApplication)this.getApplication();
        String message = getString(R.string.message_confirm_init_pump_data);
        // Only the positive button resets data; cancel just closes the dialog.
        new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(R.string.title_confirm_delete)
            .setMessage(message)
            .setPositiveButton(getResources().getString(R.string.action_ok),
                    new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							doInitData();
						}
			})
            .setNegativeButton(getString(R.string.action_cancel),
                    new DialogInterface.OnClickListener() {
                 @Override
                public void onClick(DialogInterface dialog, int which) {
                 }
            })
            .show();

	}

	protected void doInitData() {

		BaseApplication app = (BaseApplication)this.getApplication();

		// Preconditions
		DataManager dataManager = getDataManager();
		try {
			// Switching to the default data name must succeed before loading; on IOException an
			// error is shown and nothing is reset.
			dataManager.setCurrentDataName(DataManager.DEFAULT_DATA);
		} catch (IOException e) {
			this.error(getString(R.string.message_error_read));
			return;
		}

		// Load default data
		this.loadData(); // Load default data files.
		// Override current data
		InOutData data = this.getInOutData();
		data.setSavedTime("");
		data.setModelName(this.getModel());
		data.setTitle(getString(R.string.new_pump_title));

		this.toPumpSetting();

		// For multi-model applications the kind title replaces any display-name title that
		// loadData set.
		if (app.isMultiModel()) {

			if (datatype.equals("IGNITION")) {
				setBarTitle(getString(R.string.title_dwellSetting));
			} else {
				setBarTitle(getString(R.string.title_dwellAdjust));
			}
		}
	}
 
    @Override
    protected void toPumpSetting() {
    	// Do nothing
    }
    
	@Override
    protected DataManager getDataManager() {
		// Creates a new manager on each call from the class in the DATA_MANAGER extra; on a
		// reflection failure it shows an error and returns null.
		DataManager manager = null;
		try {
			Class<? extends DataManager> clz = (Class<? extends DataManager>) getIntent().getExtras().getSerializable(DATA_MANAGER);
			manager = clz.newInstance();
			manager.setContext(this);
		} catch (IllegalAccessException e) {
			this.error(getString(R.string.message_error));
		} catch (InstantiationException e) {
			this.error(getString(R.string.message_error));
		}
		return manager;
	}
	@Override
	protected InOutData getInOutData() {
		return dataModel;
	}
	
    // ==========================================
    // Interface implementations
    // ==========================================
    
	@Override
	public void onCompleted(AbstractDeviceTransmit device) {
		super.onCompleted(device);
        // After a status read completes, the next read is scheduled TIMER_PERIOD later unless the
        // screen is paused, which forms the polling loop; for any other device only the connection
        // status is refreshed.
        if (device instanceof StatusReader) {
        	this.unfixScreenOrientation();
            StatusReader reader = (StatusReader)device;

        	if (!this.isPaused()) {
        		scheduleToReadDeviceStatus(false); // read status from device again after timer time
        	}
        }
        showConnectionStatus();
	}
	
	@Override
	public void onInCompleted(AbstractDeviceTransmit device) {
		// Handles a completed inbound transfer the same way onCompleted does.
		super.onCompleted(device);
        if (device instanceof StatusReader) {
        	this.unfixScreenOrientation();
            StatusReader reader = (StatusReader)device;

        	if (!this.isPaused()) {
        		scheduleToReadDeviceStatus(false); // read status from device again after timer time
        	}
        }
        showConnectionStatus();
	}
	
	@Override
	public void onErrored(AbstractDeviceTransmit device,
							DeviceTransmitError error) {
		super.onErrored(device, error);
        // A failed status read ends polling: the connection is closed and cleared, the timer is
        // dropped and the current device is reset.
        if (device instanceof StatusReader) {
            StatusReader reader = (StatusReader)device;

            if (this.getBluetoothConnection() != null) {
            	this.getBluetoothConnection().disconnect();
        		this.setBluetoothConneciton(null);
            }
            // The timer is cancelled and dropped, so no task already scheduled can still run.
            if (this.timer != null) this.timer.cancel();
            this.timer = null;
            this.setCurrentDevice(null);
        }
	}

	@Override
	public void onStatus(AbstractDeviceTransmit device, int status) {
		// Do nothing
	}

	// Implements DwellAdjustAdapter.OnValueChanged / DwellSettingAdapter.OnValueChanged ======================

	@Override
	public void dwellChanged(final Integer value, final int position) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A null value is plotted as 0 at the cell's position, and invalidate makes the
				// chart redraw with it.
				dwellModel.setYWithX((value == null ? 0 : value.intValue()) , position);
				dwellChartView.invalidate();
			}
		});
	}

	// Private Methods =======================
	
	private void layoutGridView(GridView gridview, PumpAdapter adapter) {
		ScrollView scrollView = (ScrollView)this.findViewById(R.id.dwellScrollView);
		int gridViewHeight = scrollView.getHeight();
		int gridViewWidth = scrollView.getWidth();
		
		Logger.v(LOG_TAG, "scrollView height/width = " + gridViewHeight + "/" + gridViewWidth);
		int itemWidth = adapter.getWidth();
		int itemHeight = adapter.getHeight();
		int horizontalSpace = DeviceUtils.dpiToPx(DWELL_EDIT_HOR_MARGIN, this);
		int verticalSpace = DeviceUtils.dpiToPx(DWELL_EDIT_VER_MARGIN, this);
		// Fits as many cells per row as the scroll view width allows, each with a margin on both
		// sides. For example, width 720 px, cell 100 px and margin 10 px give 720 / 120 = 6
		// columns.
		int columnCount = gridViewWidth / (itemWidth + 2 * horizontalSpace);
		int itemCount = adapter.getCount();
		
		gridview.setNumColumns(columnCount);

		LinearLayout.LayoutParams layouyParm = (LinearLayout.LayoutParams)gridview.getLayoutParams();
		// Rounds the row count up: 13 cells in 6 columns give 2 + 1 = 3 rows. The height is then 3
		// times the cell height plus both vertical margins, plus 10.
		int rowCount = itemCount / columnCount + (itemCount % columnCount > 0 ? 1 : 0);
		layouyParm.height = rowCount * (itemHeight + 2 * verticalSpace) + 10; // 10 is a tunning factor
		gridview.setLayoutParams(layouyParm);
	}
	
	/**
	 * Adjust size of a chart view with fixing.
	 * Set its height from its width by an aspect ratio, limiting the width to a maximum.
	 * 
	 * @param chartView the chart view to resize
	 */
	private void layoutSurfaceView(View chartView) {
		boolean isLandscape = false;
		int chartViewHeight = chartView.getHeight();
		int chartViewWidth = chartView.getWidth();

		Logger.v(LOG_TAG, "chart view height/width = " + chartViewHeight + "/" + chartViewWidth);

		// Orientation is judged from the chart's own measured shape, not the device's; a square
		// view counts as portrait.
		if (chartViewWidth > chartViewHeight) {
			isLandscape = true;
		}

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)chartView.getLayoutParams();

		if (isLandscape) {
			// A landscape chart wider than 750 after pxTpDpi conversion is narrowed to
			// dpiToPx(750) and given half that as its height. Otherwise only the height changes,
			// to half the current width.
			if (DeviceUtils.pxTpDpi(chartViewWidth, this) > MAX_CHART_VIEW_WIDTH ) { // exceeds max
				// Set height by aspect ratio
				lp.width = DeviceUtils.dpiToPx(MAX_CHART_VIEW_WIDTH, this);
				lp.height = (int)(lp.width * CHART_ASPECT_RATIO_WHEN_LANDSCAPE);
			} else {
				// Set height by aspect ratio
				lp.height = (int)(chartViewWidth * CHART_ASPECT_RATIO_WHEN_LANDSCAPE);
			}
		} else {
			// Applies the same rule with ratio 0.75, so a 600-wide chart within the limit gets a
			// height of 450.
			if (DeviceUtils.pxTpDpi(chartViewWidth, this) > MAX_CHART_VIEW_WIDTH ) { // exceeds max
				// Set height by aspect ratio
				lp.width = DeviceUtils.dpiToPx(MAX_CHART_VIEW_WIDTH, this);
				lp.height = (int)(lp.width * CHART_ASPECT_RATIO_WHEN_PORTRAIT);
			} else {
				// Set height by aspect ratio
				lp.height = (int)(chartViewWidth * CHART_ASPECT_RATIO_WHEN_PORTRAIT);
			}
		}

		chartView.setLayoutParams(lp);
	}
	
	private void scheduleToReadDeviceStatus(boolean immediate) {
		Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");

		// A new non-daemon timer each time, with one task; the timer it replaces is cancelled.
		if (timer != null) timer.cancel();
		// The task runs on the timer's own thread, not the UI thread; immediate means a delay of
		// 0, otherwise TIMER_PERIOD.
		timer = new Timer(false);
		timer.schedule(new TimerTask() {
							@Override
							public void run() {
					    		readStatusFromDevice();
							}
		}, immediate ? 0 : TIMER_PERIOD);
	}
	
	// Implementation of scroll view listener
	@Override
	public void onScrollChanged(ObservableScrollView source, 
								int x, int y,
								int x_old, int y_old) {
		
		// Only logs the chart's top and bottom edges and the new vertical scroll offset; nothing
		// is moved or changed.
		int dwellChartY = this.dwellChartView.getTop();
		int dwellChartHeight = this.dwellChartView.getBottom();

		Logger.v(LOG_TAG, "chartView top/bottom = " + dwellChartY + "/" + dwellChartHeight);
		Logger.v(LOG_TAG, "scroll to  = " + y);
	}
	
}
