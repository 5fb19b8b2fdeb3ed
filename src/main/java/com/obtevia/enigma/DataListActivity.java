/*
 * Lists the stored data files and lets the user open or delete one. The DataManager class comes
 * from the intent, and every action builds a new manager by reflection. A header view sits at list
 * position 0, so row positions are one more than indexes into dataList. A tap makes that file
 * current and starts the caller's activity, SheetActivity by default. A long press records the
 * row, and the context menu then offers delete behind a confirmation dialog, which removes the
 * file from storage and from the adapter.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class DataListActivity extends SherlockActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Built over dataList, so adapter rows and dataList indexes match, with the header row
	 * offsetting list positions by one.
	 */
	ArrayAdapter<DataFile> adapter;
	private ListView listView;
	/**
	 * Zero-based dataList index of the last long-pressed data row; null until one is pressed and
	 * again once its file is deleted.
	 */
	private Integer selectedIndex = null;
	private List<DataFile> dataList;

	public static final String DATA_MANAGER = "DataManager";
	public static final String SRC_ACTIVITY = "SrcActivity";
	private static final String TAG_LOG = "DataListActivity";
	
	static final int CONTEXT_MENU_ITEM_COPY = Menu.FIRST;
	static final int CONTEXT_MENU_ITEM_DELETE = Menu.FIRST + 1;
	static final int CONTEXT_MENU_ITEM_CANCEL = Menu.FIRST + 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_list);
		listView = (ListView)findViewById(R.id.listview);

		// If the manager cannot be created, an error dialog is shown and setup stops, leaving the
		// list without an adapter or click handlers.
		DataManager dm = null;
		try {
			dm = getDataManager();
		} catch (IllegalAccessException e) {
			error(getString(R.string.message_error));
			return;
		} catch (InstantiationException e) {
			error(getString(R.string.message_error));
			return;
		}
		dataList = dm.dataList();
		adapter = new ArrayAdapter<DataFile>(this, R.layout.row, R.id.row_textview1, dataList);
		// The header is added before setAdapter, the order ListView required on older platform
		// versions.
		listView.addHeaderView(makeHeaderView());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);	
		listView.setOnItemLongClickListener(this);
		// A long press opens the context menu; onItemLongClick returns false so that menu still
		// appears after the index is recorded.
		registerForContextMenu(listView);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
		ContextMenu.ContextMenuInfo menuInfo) {

		Logger.v(TAG_LOG, "onCreateContextMenu...selected index = " + selectedIndex);
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.menu_header_edit);
		menu.setHeaderIcon(getResources().getDrawable(R.drawable.ic_launcher_lc));
		int order = Menu.FIRST;
		// Only the delete item gets a click listener; cancel has none and just closes the menu.
		MenuItem item = menu.add(Menu.NONE, R.id.action_delete, order++, 
								getResources().getString(R.string.action_delete));
		
		menu.add(Menu.NONE, R.id.action_cancel, order++, 
								getResources().getString(R.string.action_cancel));
		
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				Logger.v("tableView", "pasteitem clicked");
				delete();
				return true;
			}
		});		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
		
		// position 0 is the header view
		if(position == 0)
			return;
		int pos = position - 1;
		Logger.d("onItemClick", "position: " + String.valueOf(pos));
		try {
			DataManager dm = getDataManager();
			DataFile df = dataList.get(pos);
			// Stores the chosen file name as current; on failure an error dialog is shown, but the
			// next activity is still started.
			dm.setCurrentDataName(df.getName());
		} catch(IOException e) {
			error(getString(R.string.message_error_read));
		} catch (IllegalAccessException e) {
			error(getString(R.string.message_error_read));
		} catch (InstantiationException e) {
			error(getString(R.string.message_error_read));			
		}
		
		Bundle extras = getIntent().getExtras();
		// Opens the activity class passed in SRC_ACTIVITY, or SheetActivity when the extra is
		// absent.
		Class<?> src = (Class<?>)(extras
							 .getSerializable(SRC_ACTIVITY) !=
							 null ? extras
							.getSerializable(SRC_ACTIVITY)
							: SheetActivity.class);
		Intent intent = new Intent(this, src);
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) { 
		
		// A long press on the header leaves selectedIndex unchanged, so the menu acts on the
		// previously recorded row, if any.
		if(position != 0) {
			int pos = position - 1;
			Logger.d("onItemLongClick", "position: " + String.valueOf(pos));
			selectedIndex = pos;
		}
		return false;
	}	
	
	/**
	 * Files that report canDelete false get an alert; others go on to the confirmation dialog.
	 */
	private void delete() {
		
		Logger.v(TAG_LOG, "delete...");
		if(selectedIndex != null) {
			DataFile df = dataList.get(selectedIndex);
			if(df.canDelete() == false) {
				error(getString(R.string.message_alert_unable_to_delete));
			}
			else {
				confirmDelete();
			}
		}
	}
	
	/**
	 * Deletes the file by name from storage and then removes the same entry from the adapter and
	 * refreshes the list.
	 */
	private void doDelete() {

		Logger.v(TAG_LOG, "delete...");
		if (selectedIndex != null) {
			DataManager dm = null;
			try {
				dm = getDataManager();
			} catch (Exception e) {
			}
			DataFile df = dataList.get(selectedIndex);
			dm.deleteData(df.getName());
			adapter.remove(df);
			adapter.notifyDataSetChanged();
			selectedIndex = null;
		}
	}
	
	/**
	 * OK runs doDelete; cancel does nothing and keeps the selection.
	 */
	private void confirmDelete() {
		
		new AlertDialog.Builder(this)
	       .setIcon(android.R.drawable.ic_dialog_info)
	       .setTitle(R.string.title_confirm_delete)
	       .setMessage(R.string.message_confirm_delete_data)
	       .setPositiveButton(getResources().getString(R.string.action_ok),
	   			new DialogInterface.OnClickListener() {
	       		public void onClick(DialogInterface dialog, int whichButton) {
	       			doDelete();
	       		}
	       }).setNegativeButton(getResources().getString(R.string.action_cancel),
	  			new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int whichButton) {
	 			 }
			}).show();		
	}
	
	private void error(String msg) {

		new AlertDialog.Builder(this)
		   .setIcon(android.R.drawable.ic_dialog_info)
		   .setTitle(R.string.title_confirm_delete)
		   .setMessage(msg)
		   .setPositiveButton(getResources().getString(R.string.action_ok),
	    	     new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int whichButton) {
				 }
		   }).show();	
	}

	private void alert(String msg) {

		new AlertDialog.Builder(this)
		   .setIcon(android.R.drawable.ic_dialog_info)
		   .setTitle(R.string.title_confirm_delete)
		   .setMessage(msg)
		   .setPositiveButton(getResources().getString(R.string.action_ok),
	     	 new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int whichButton) {
		       }
		   }).show();	
	}
	
	private View makeHeaderView() {
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View header = inflater.inflate(R.layout.list_header, null);
		
		TextView tableListTitle = (TextView)header.findViewById(R.id.listview_header_text);
		tableListTitle.setText(getString(R.string.title_data_list));
		return header;
	}
	
	/**
	 * Same reflective construction as in the detail screen: the no-argument constructor runs
	 * first, then the (Context, BaseApplication) constructor is tried. Here access and
	 * instantiation failures are rethrown for the caller to report instead of showing a dialog.
	 */
	@SuppressWarnings("unchecked")
	private DataManager getDataManager() throws IllegalAccessException, InstantiationException {

		DataManager mgr = null;
		try {
			Class<DataManager> cls =
			    (Class<DataManager>) getIntent().getExtras().getSerializable(DATA_MANAGER);
			mgr = cls.newInstance();
			try{
				Constructor<DataManager> constructor = 
					cls.getConstructor(new Class[]{Context.class, BaseApplication.class});
				mgr = constructor.newInstance(new Object[]{this, getApplication()});
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();			
			}
			mgr.setContext(this);
		} catch (IllegalAccessException e) {
			throw e;
		} catch (InstantiationException e) {
			throw e;
		}
		return mgr;
	}
}
