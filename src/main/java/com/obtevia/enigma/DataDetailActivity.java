/*
 * Shows the details of the current data set, with an editable title and comment and read-only
 * version, saved time and type. The save action writes them back and closes the screen. The
 * manager class comes from the intent extra DATA_MANAGER, and each load or save builds a fresh
 * manager from it by reflection. The InOutData object is created once and reused, so loads and
 * saves work on the same instance.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class DataDetailActivity extends SherlockActivity {
	
    protected Menu menu;
    private InOutData inoutData;
	private static final String TAG_LOG = "DataListActivity";
	
	public static final String DATA_MANAGER = "DataManager";
	public static final String SRC_ACTIVITY = "SrcActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_detail);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		loadData();
		// Reloads on every resume before filling the views, so returning to this screen replaces
		// unsaved text with the stored values.
		setToView(getInOutData());
	}
	
	@Override
	protected void onPause() {

		super.onPause();
	}

	public boolean onCreateOptionsMenu(Menu menu){
		
		this.menu = menu;
		// Adds a single save item, shown in the action bar as an icon with an empty title.
		menu.add(Menu.NONE, R.id.action_update, 1, "update");
		
		for(int i = 0; i < menu.size(); i++){
			MenuItem item = menu.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			switch(item.getItemId()){
			
				case R.id.action_update:
					item.setIcon(R.drawable.ic_menu_save);
					item.setTitle("");
					item.setEnabled(true);
					break;
			}
		}
		return true;
	}
	
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        switch(menuItem.getItemId()) {
        case R.id.action_update:
			// Saves the edited fields and then closes the screen in the same tap; a failed save
			// keeps the screen with its error.
			if (update(getInOutData())) {
				finish();
			}
			break;
        }
        
        return true;
    }

	/**
	 * Only the title and comment are EditTexts; the other fields are shown but never written back
	 * by update.
	 */
	private void setToView(InOutData in) {
		
		EditText title = (EditText) findViewById(R.id.dataTitle);
		title.setText(in.getTitle());
		EditText comment = (EditText) findViewById(R.id.dataComment);
		comment.setText(in.getComment());
		TextView version = (TextView) findViewById(R.id.dataVersion);
		version.setText(in.getVersion());
		TextView savedTime = (TextView) findViewById(R.id.dataSavedTime);
		savedTime.setText(in.getSavedTime());
		TextView dataType = (TextView) findViewById(R.id.dataType);
		dataType.setText(in.getDataType());		
	}

	private void error(String msg) {

		new AlertDialog.Builder(this).setIcon( android.R.drawable.ic_dialog_info)
			.setTitle(R.string.title_confirm_delete).setMessage(msg)
			.setPositiveButton(getResources().getString(R.string.action_ok),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).show();
	}

	/**
	 * Copies only title and comment into the shared InOutData and then saves it; saveData builds
	 * its own manager for the write.
	 */
	private boolean update(InOutData inoutData) {

		DataManager mgr = getDataManager();
		if (mgr != null) {
			
			inoutData.setTitle(((EditText) findViewById(R.id.dataTitle)).getText().toString());
			inoutData.setComment(((EditText) findViewById(R.id.dataComment)).getText().toString());
			return saveData();
		}
		return false;
	}

	/**
	 * Instantiates the class passed in DATA_MANAGER. The no-argument constructor always runs
	 * first, so the class needs one, or an InstantiationException gives an error dialog and null.
	 * It then tries a (Context, BaseApplication) constructor and keeps the no-argument instance if
	 * that constructor is missing or throws. Either way the context is set before returning.
	 */
	@SuppressWarnings("unchecked")
	private DataManager getDataManager(){

		DataManager mgr = null;
		try {
			Class<DataManager> cls =
			    (Class<DataManager>)getIntent().getExtras().getSerializable(DATA_MANAGER);
			mgr = cls.newInstance();
			try {
				Constructor<DataManager> constructor = cls.getConstructor(new Class[]{Context.class, BaseApplication.class});
				mgr = constructor.newInstance(new Object[]{this, getApplication()});
			} catch(InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();			
			}
			mgr.setContext(this);
		} catch (IllegalAccessException e) {
			error(getString(R.string.message_error));
			mgr = null;
		} catch (InstantiationException e) {
			error(getString(R.string.message_error));
			mgr = null;
		}
		return mgr;
	}

	/**
	 * Created once from a manager's newData and then cached, so loadData, setToView, update and
	 * saveData all work on the same object.
	 */
	private InOutData getInOutData() {

		if(inoutData == null) {
			DataManager dataManager = getDataManager();
			inoutData = dataManager.newData();
		}

		return inoutData;
	}

	/**
	 * Reads the current data into the cached object and shows its display name as the action bar
	 * title; failures are logged and shown in a dialog.
	 */
	protected void loadData() {

		DataManager mgr = getDataManager();
		if (mgr != null) {
			try {
				mgr.readCurrentData(getInOutData());
				DataFile df = mgr.getCurrentDataFile();
				ActionBar actionBar = getSupportActionBar();
				actionBar.setTitle(df.getDisplayName());				
			} catch (Exception e) {
				Logger.e("Activity", "failed in reading current data", e);
				error(getString(R.string.message_error));
			}
		}
	}

	/**
	 * Writes the cached object back as the current data; a failure is logged and shown in a dialog
	 * rather than thrown.
	 */
	protected boolean saveData() {
		
		DataManager mgr = getDataManager();
		if (mgr != null) {
			try {
				mgr.writeCurrentData(getInOutData());
				return true;
			} catch (Exception e) {
				Logger.e("Activity", "failed in writing current data", e);
				error(getString(R.string.message_error_save));
			}
		}	
		return false;
	}

}
