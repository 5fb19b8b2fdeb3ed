/*
 * Shows the details of the current data file and lets the user edit and save its comment. The
 * DataManager type arrives as a Class in the DATA_MANAGER intent extra, and a fresh instance is
 * created by reflection on every use. One InOutData object is created once and cached, so reads
 * and writes go through the same object. Each resume reads the current data into it and fills the
 * views. The save action copies the comment back, writes it, and closes the screen when writing
 * succeeds.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.InOutData;

public class MapDetailActivity extends SherlockActivity {

	public static final String DATA_MANAGER = "DataManager";

	public static final String SRC_ACTIVITY = "SrcActivity";
	
	private static final String TAG_LOG = MapDetailActivity.class.getSimpleName();

	/**
	 * Created lazily by getInOutData and kept for the activity's life, so later resumes read into
	 * the same object.
	 */
	private InOutData inoutData;

	protected Menu menu;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// The file title field is made read-only and non-focusable; only the comment field stays
		// editable.
		setContentView(R.layout.data_detail);
		((TextView)findViewById(R.id.detailLabelTitle)).setText(R.string.name_data_filename);
		((EditText)findViewById(R.id.dataTitle)).setKeyListener(null);
		((EditText)findViewById(R.id.dataTitle)).setClickable(false);
		((EditText)findViewById(R.id.dataTitle)).setFocusable(false);
		((EditText)findViewById(R.id.dataTitle)).setCursorVisible(false);
		((EditText)findViewById(R.id.dataTitle)).setFocusableInTouchMode(false);
		((TextView)findViewById(R.id.detailLabelTime)).setText(R.string.name_data_writed_time);

	}

	@Override
	protected void onResume() {

		super.onResume();
		loadData();
		setToView(getInOutData());

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onPause() {

		super.onPause();

	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		this.menu = menu;

		// Adds a single update action, always shown as a save icon with an empty title.
		menu.add(0, R.id.action_update, 1, "update");
		for( int i = 0; i < menu.size(); i++ ){
			menu.getItem(i).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
			com.actionbarsherlock.view.MenuItem item = menu.getItem(i);
			switch (item.getItemId() ) {
			case R.id.action_update:
				item.setIcon(R.drawable.ic_menu_save);
				item.setTitle("");
				item.setEnabled(true);
				break;
			}
		}

		return true;
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
            finish();
        	break;
		case R.id.action_update:
				// The screen closes only when saving succeeded; otherwise it stays open behind an
				// error dialog.
				if (update(getInOutData())) {
					finish();
				}
			break;
		}
		
		return true;
	}

	private void setToView(InOutData data) {

		DataFile dataFile;
		DataManager dataManager = getDataManager();

		dataFile = dataManager.getCurrentDataFile();
		// A blank display name is shown in red with an alert text instead of the name.
		if (dataFile.getDisplayName().equals(null) || dataFile.getDisplayName().length() <= 0) {
			((EditText)findViewById(R.id.dataTitle)).setTextColor(Color.rgb(160, 0, 0));
			((EditText)findViewById(R.id.dataTitle)).setText(R.string.message_alert_no_save_data);
		} else {
			((EditText)findViewById(R.id.dataTitle)).setTextColor(Color.WHITE);
			((EditText)findViewById(R.id.dataTitle)).setText(dataFile.getDisplayName());
		}
		((EditText)findViewById(R.id.dataComment)).setText(data.getComment());
		((TextView)findViewById(R.id.dataVersion)).setText(data.getVersion());
		// The same rule applies to the saved time: a blank value is shown in red with the
		// not-written alert.
		if (data.getSavedTime().equals(null) || data.getSavedTime().length() <= 0) {
			((TextView)findViewById(R.id.dataSavedTime)).setTextColor(Color.rgb(160, 0, 0));
			((TextView)findViewById(R.id.dataSavedTime)).setText(R.string.message_alert_no_write_data);
		} else {
			((TextView)findViewById(R.id.dataSavedTime)).setTextColor(Color.WHITE);
			((TextView)findViewById(R.id.dataSavedTime)).setText(data.getSavedTime());
		}
		((TextView)findViewById(R.id.dataType)).setText(data.getDataType());
	}

	/**
	 * Shows the message in an info dialog whose OK button only dismisses it.
	 */
	private void error(String pMessage) {
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.title_confirm_delete)
		.setMessage(pMessage)
		.setPositiveButton(this.getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		})
		.show();
	}

	/**
	 * Copies the edited comment into the cached data before writing it. Returns false when no
	 * DataManager could be created or when writing fails.
	 */
	private boolean update(InOutData data) {

		DataManager dataManager = getDataManager();

		if (dataManager != null) {
			data.setComment(((EditText)findViewById(R.id.dataComment)).getText().toString());
			return saveData();
		}
		return false;
	}

	/**
	 * Creates a new manager on each call through the no-argument constructor. It is replaced by a
	 * (Context, BaseApplication) instance when that constructor works; reflection failures there
	 * are ignored. In both cases the context is set. If the no-argument construction fails, an
	 * error is shown and null is returned.
	 */
	private DataManager getDataManager() {

		Class cls;
		DataManager dataManager;

		try {
			cls = (Class)getIntent().getExtras().getSerializable(DATA_MANAGER);
			dataManager = (DataManager)cls.newInstance();
			try {
				dataManager = (DataManager)cls.getConstructor(Context.class, BaseApplication.class).newInstance(this, getApplication());
			} catch (ReflectiveOperationException e) {
			}
			dataManager.setContext(this);
		} catch (IllegalAccessException e) {
			error(getString(R.string.message_error));
			dataManager = null;
		} catch (InstantiationException e) {
			error(getString(R.string.message_error));
			dataManager = null;
		}

		return dataManager;
	}

	private InOutData getInOutData() {

		if (inoutData == null) {
			DataManager dataManager = getDataManager();
			// Relies on a DataManager being available on the first call.
			inoutData = dataManager.newData();
		}

		return inoutData;
	}

	/**
	 * Reads into the cached object and titles the action bar with the file's display name. Read
	 * errors are logged and shown, and the views then show whatever the object holds.
	 */
	protected void loadData() {
		DataManager dataManager = getDataManager();

		if (dataManager != null) {
			try {
				dataManager.readCurrentData(getInOutData());
				DataFile dataFile = dataManager.getCurrentDataFile();
				ActionBar actionBar = getSupportActionBar();
				actionBar.setTitle(dataFile.getDisplayName());
			} catch (Exception ex) {
				Logger.e("Activity", "failed in reading current data", ex);
				error(getString(R.string.message_error));
			}
		}
	}

	protected boolean saveData() {

		DataManager dataManager = getDataManager();

		if (dataManager != null) {

			try {
				dataManager.writeCurrentData(getInOutData());
				return true;
			} catch (Exception ex) {
				Logger.e("Activity", "failed in writing current data", ex);
				error(getString(R.string.message_error_save));
			}
		}
		return false;
	}
}
