/*
 * Lists the available models for selection and handles in-app purchase of further models. Choosing
 * a row stores that model in the application object and jumps to MeterActivity. If the current
 * model is not in the list, the activity does the same on load with the first entry. Billing is
 * set up on create; on success an inventory query reconciles a comma-separated list of purchased
 * product IDs kept in default shared preferences, calling ZipUtil to extract or delete each item's
 * files and rebuilding the list. The purchase button opens a dialog of products not yet recorded
 * and launches the purchase flow, whose callback records the bought item the same way.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obtevia.android.util.billing.IabHelper;
import com.obtevia.android.util.billing.IabResult;
import com.obtevia.android.util.billing.Inventory;
import com.obtevia.android.util.billing.Purchase;
import com.obtevia.enigma.entity.modelList;

import java.util.ArrayList;
import java.util.List;

public class ListSelectActivity extends SherlockActivity
	 implements AdapterView.OnItemClickListener
			  , AdapterView.OnItemLongClickListener 
			   {
	private static final String TAG_LOG = ListSelectActivity.class.getSimpleName();
	public static int RESULT_SELECT_MODEL = 1;
	
	private ListView listView;
	private ArrayList<String> modelNames;
	private modelList[] models;
	/**
	 * Index into models of the currently selected model. The matching list row is selectedIndex +
	 * 1 because the header view occupies row 0.
	 */
	private Integer selectedIndex = 0;
	/**
	 * Product ID of the purchase started from the dialog. The purchase callback records a bought
	 * item only when its SKU equals this value.
	 */
	private String purchasingModel = null;
	/**
	 * Set only when billing setup succeeds. It is passed to purchaseButtonDisp to choose between
	 * enabling purchases and showing the setup error.
	 */
	private boolean isStoreReady = false;

	  @Override
	  public void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  
		  String base64EncodedPublicKey4 = "YOUR_BASE64_PUBLIC_KEY_PART4";
		  String base64EncodedPublicKey2 = "YOUR_BASE64_PUBLIC_KEY_PART2";
		  String base64EncodedPublicKey1 = "YOUR_BASE64_PUBLIC_KEY_PART1";
		  String base64EncodedPublicKey3 = "YOUR_BASE64_PUBLIC_KEY_PART3";
		  // The key is assembled from the four parts in the order 1, 2, 3, 4, whatever order the
		  // variables are declared in.
		  String base64EncodedPublicKey = base64EncodedPublicKey1 + base64EncodedPublicKey2+ base64EncodedPublicKey3 + base64EncodedPublicKey4;
		  mHelper = new IabHelper(this, base64EncodedPublicKey);

		  Logger.d("ContentValues", "Starting Iabhelper setup.");
		  // Setup completes asynchronously. On success the inventory query runs first; in either
		  // case the purchase button is then configured from the result.
		  mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			  public void onIabSetupFinished(IabResult result) {
				  if (!result.isSuccess()) {
					  	Logger.d("ContentValues", "Problem setting up In-app Billing: " + result);
				  } else {
					  	isStoreReady = true;
					  	restoreDatabase();
				  }
				  purchaseButtonDisp(isStoreReady);
			  }
			});
		  
	    setContentView(R.layout.select_list);
	    this.listView = (ListView)findViewById(R.id.purchaseListview);
	    
	    // Must run after listView is assigned, because it checks rows on it, and before the
	    // adapter is built, because it fills modelNames. It may also finish the activity when the
	    // current model is not listed.
	    listViewItemLoad();
		adapter = new ArrayAdapter<String>(this, R.layout.row_checked, R.id.row_textview1, modelNames);
		// The header is added before setAdapter and marked non-selectable, so every list position
		// is one more than its index in models; for example selectedIndex 0 checks row 1.
		listView.addHeaderView(makeHeaderView(), null, false);		    
		listView.setAdapter(adapter);
		
		this.listView.setOnItemClickListener(this);
		this.listView.setOnItemLongClickListener(this);
	    this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    listView.setItemChecked(selectedIndex + 1, true);

		registerForContextMenu(this.listView);
	  }

	/**
	 * Wraps the list object modelNames held when the adapter was built. listViewItemLoad replaces
	 * modelNames with a new list, so refreshes must clear and re-add the adapter's contents rather
	 * than rely on that reference.
	 */
	ArrayAdapter<String> adapter;
	
	  @Override
	  public void onDestroy() {
	    super.onDestroy();
	    // Disposes the billing helper and nulls it. The billing listeners return early when
	    // mHelper is null, so callbacks arriving after destruction do nothing.
	    if (mHelper != null) {
	    	mHelper.dispose();
	    }
	    mHelper = null;
	  }

	  @Override
	  public void onResume() {
	    super.onResume() ;
	    ActionBar actionBar = getSupportActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    actionBar.setTitle(getString(R.string.title_select_model));
	  }
	  
	  /**
	   * When enabled, a click on the button lists the products not yet purchased. Otherwise only
	   * the text changes and no click listener is attached.
	   */
	  public void purchaseButtonDisp(boolean isEnabled) {
		  final Button BtnPurchase = (Button)this.findViewById(R.id.purchaseButton);
		  if (isEnabled) {
			  final Button button = (Button)this.findViewById(R.id.purchaseButton);
			  button.setOnClickListener(new View.OnClickListener() {
				  public void onClick(View view) {
					  List<String>name = new ArrayList<String>();
					  List<String>id = new ArrayList<String>();
					  String[] havePurcahsed = getPurchasedModel();
					  // Keeps each PurchaseList entry whose PurchaseId is not in the stored
					  // purchased list. With nothing stored (null), every entry is offered.
					  for (int i=0; i<PurchaseList.PURCHASELISTS.length;i++) {
						  Boolean isItem = false;
						  if (havePurcahsed != null) {
							  for (String item:havePurcahsed) {
								  if (item.equals(PurchaseList.PURCHASELISTS[i].PurchaseId)) {
									  isItem = true;
								  }
							  }
						  }
						  if (!isItem) {
							  name.add(PurchaseList.PURCHASELISTS[i].Name);
							  id.add(PurchaseList.PURCHASELISTS[i].PurchaseId);
						  }
					  }
					  
					  // Names and IDs are built in the same order, so the dialog's which index
					  // picks the matching product ID.
					  final CharSequence[] itemsName = name.toArray(new CharSequence[name.size()]);
					  final String[] itemsId = id.toArray(new String[id.size()]);
					  
					  new AlertDialog.Builder(ListSelectActivity.this)
					  .setTitle(R.string.title_purchase_item)
					  .setItems(itemsName, new DialogInterface.OnClickListener() {
						  public void onClick(DialogInterface dialog, int which) {
							  String payload = "";
							  ListSelectActivity.this.purchasingModel = itemsId[which];
							  // The payload is empty. The result comes back through
							  // onActivityResult, which forwards it to the helper and then to
							  // mPurchaseFinishedListener.
							  mHelper.launchPurchaseFlow(ListSelectActivity.this, purchasingModel, RC_REQUEST, 
		                               mPurchaseFinishedListener, payload);
						  }
					  })
					  .show();
				  }
				});
			  BtnPurchase.setText(getResources().getString(R.string.title_purchase_item));
		  }else{
			  BtnPurchase.setText(getResources().getString(R.string.error_inpurchase_setting));
		  }
	  }
	  
	  @Override
	  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		  
		  // Undo the header offset: a tap on the first model row arrives as position 1 and maps to
		  // models[0].
		  position -= 1;
		  Logger.d("onItemClick", "position: " + String.valueOf(position));
		  BaseApplication app = (BaseApplication)getApplication();
		  
		  ListView _lv = (ListView)parent;
		  _lv.setItemChecked(position + 1, true);

		  // Stores the chosen model in the application, brings MeterActivity to the front while
		  // clearing activities above it, then closes this screen.
		  app.setModel(models[position].model);
		  Intent i = new Intent(this, MeterActivity.class);
		  i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		  startActivityIfNeeded(i, 0);
		  finish();
	  }
	  
	  @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
			return super.onKeyDown(keyCode, event);
		}
	 
	  
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			
			switch(item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			}
			
			return super.onOptionsItemSelected(item);
		}
	  
	  @Override public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		  // Returning false leaves long clicks unconsumed, so the context menu registered on the
		  // list can still handle them.
		  return false;
	  }
	

		/**
		 * Builds the header row showing the model selection title, inflated without a parent.
		 */
		private View makeHeaderView() {
			LayoutInflater inflater = ((LayoutInflater)getSystemService(
				     Context.LAYOUT_INFLATER_SERVICE));
			View headerView = inflater.inflate(R.layout.list_header, null);
			
			TextView textView = (TextView)headerView.findViewById(R.id.listview_header_text);
			textView.setText(getString(R.string.title_select_model));

			return headerView;
		}
	
		// The helper object
		IabHelper mHelper;

		  // request code for the purchase flow
		  static final int RC_REQUEST = 12345;
		  
		  // Callback for when a purchase is finished
		  IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		      // Called when the purchase flow ends.
		      public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		      {
		          // mHelper is null once onDestroy has run; the result is then ignored.
		          if (mHelper == null) return;

		          if (result.isFailure()) {
		              Logger.d("ContentValues", "Error purchasing: " + result);
		              // On failure the stored list is resynced from the store inventory instead of
		              // being changed directly.
		              restoreDatabase();
		              return;
		          }      
		          if (!verifyDeveloperPayload(purchase)) {
		              Logger.d("ContentValues", "Error purchasing. Authenticity verification failed.");
		              return;
		          }
		          Logger.d("ContentValues", "Purchase successful.");

		          // Only the product chosen in the dialog is recorded, and addPurchasedModel
		          // ignores it if it is already stored.
		          if (purchase.getSku().equals(purchasingModel)) {
		  			addPurchasedModel(purchase.getSku());
		          }
		      }
		  };

		  /**
		   * Used as the gate by both the purchase callback and the inventory sync. A false result
		   * makes a purchase be skipped, or during sync be removed from the stored list.
		   */
		  boolean verifyDeveloperPayload(Purchase p) {
		      String payload = p.getDeveloperPayload();
		      return true;
		  }

		  // Listener that's called when we finish querying the items we own
		  IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

		      // Reconciles stored purchases with the store. Each PurchaseList product that is
		      // owned and passes verifyDeveloperPayload is added and every other one is removed,
		      // so the stored list ends up matching the inventory for those products. A
		      // DB_INITIALIZED flag is then written to this activity's own preferences, which are
		      // separate from the default preferences holding the purchased list.
		      public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		          Logger.d("ContentValues", "Qeury inventory finished.");
		          if (mHelper == null) return;

		          if (result.isFailure()) {
		              Logger.d("ContentValues", "Failed to query inventory: " + result);
		              // On failure the stored purchases are left untouched.
		              return;
		          }

		          Logger.d("ContentValues", "query inventory was successful.");
		          CharSequence[] cs = new CharSequence[PurchaseList.PURCHASELISTS.length];
		          for (int i=0;i < PurchaseList.PURCHASELISTS.length;i++) {
		              String purchaseId =  PurchaseList.PURCHASELISTS[i].PurchaseId;
		              
		              Purchase purchase = inventory.getPurchase(purchaseId);
		              if (purchase != null && verifyDeveloperPayload(purchase)) {
		                  addPurchasedModel(purchaseId);
		              }else{
		            	  removePurchasedModel(purchaseId);
		              }
		              cs[i] = PurchaseList.PURCHASELISTS[i].PurchaseId;
		          }

		          SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		          SharedPreferences.Editor editor = prefs.edit();
		          editor.putBoolean("DB_INITIALIZED", true);
		          editor.commit();
		      }
		  };
		  
		  /**
		   * Starts an asynchronous inventory query; the actual adding and removing happens in
		   * mGotInventoryListener. mHelper must be non-null here.
		   */
		  private void restoreDatabase() {
		    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		    boolean initialized = prefs.getBoolean("DB_INITIALIZED", false);
		    mHelper.queryInventoryAsync(mGotInventoryListener);
		  }
		  
		  /**
		   * Adds a product ID to the comma-separated purchased list, only if it is not already
		   * present and only once its files were extracted. For example, stored "A,B" with model
		   * "C" is rebuilt as "A,B," and saved as "A,B,C". If extraction returns no paths, a toast
		   * is shown and nothing is stored, so a later inventory sync will call this again.
		   */
		  private void addPurchasedModel(String model) {
			  if (model != null) {
				  String[] purchasedModel = getPurchasedModel();
				  StringBuffer sbPurchasedModel = new StringBuffer();
				  Boolean isItem = false;
		          if (purchasedModel != null) {
		        	  for (String item:purchasedModel) {
		                  if (item.equals(model)) {
		                	  isItem = true;
		                  }
		                  // Every existing item is copied back with a trailing comma, so the new
		                  // ID can be appended directly.
		                  sbPurchasedModel.append(item+",");
		        	  }
		          }
		          if (!isItem) {
		        	  List<String> filePath = ZipUtil.extract(getApplicationContext(), model);
						if (filePath.isEmpty()) {
							Toast.makeText(getApplicationContext(), "not extract file", Toast.LENGTH_SHORT).show();
						}else{
							sbPurchasedModel.append(model);
							String setPurchasedModel = sbPurchasedModel.toString();
							
							SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
							sharedPref.edit().putString("purchasedModel", setPurchasedModel).commit();

							// Rebuild the names and replace the adapter's contents, since the
							// adapter still holds the previous list object, then restore the
							// checked row.
							listViewItemLoad();
							adapter.clear();
							adapter.addAll(modelNames);
							adapter.notifyDataSetChanged();
							
						    listView.setItemChecked(selectedIndex + 1, true);
						}
		        }
			  }
		  }
		  
		  /**
		   * Drops a product ID from the stored list and deletes its files, only if it was present;
		   * nothing happens otherwise. For example, "A,B,C" without "B" is saved as "A,C,". The
		   * trailing comma does no harm because String.split drops trailing empty strings.
		   */
		  private void removePurchasedModel(String model) {
			  if (model != null) {
				  String[] purchasedModel = getPurchasedModel();
				  StringBuffer sbPurchasedModel = new StringBuffer();
				  Boolean isItem = false;
				  if (purchasedModel != null) {
					  for (String item:purchasedModel) {
						  if (item.equals(model)) {
							  isItem = true;
						  }else {
							  sbPurchasedModel.append(item+",");
						  }
					  }
				  }
				  if (isItem) {
						ZipUtil.deleteZipContainFile(getApplicationContext(), model);
						String setPurchasedModel = sbPurchasedModel.toString();
						
						SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
						sharedPref.edit().putString("purchasedModel", setPurchasedModel).commit();
						
						listViewItemLoad();
						adapter.clear();
						adapter.addAll(modelNames);
						adapter.notifyDataSetChanged();
						
					    listView.setItemChecked(selectedIndex + 1, true);
				  }
			  }
		  }
		  
		  /**
		   * Returns null rather than an empty array when nothing is stored, so callers must
		   * null-check.
		   */
		  private String[] getPurchasedModel() {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		        String stringItem = sharedPref.getString("purchasedModel", "");
		        String[] retStringItems = null;
		        if (stringItem != null && stringItem.length() != 0){
		        	retStringItems = stringItem.split(",");
		        }
		        
		        return retStringItems;
			  }
		  
		  /**
		   * Rebuilds modelNames from the application's model list and finds the current model.
		   * Entries with a model get a "type for maker name" label; the others show just their
		   * name. A null current model is treated as "", which matches entries whose model is
		   * null. With several matches the last one wins, because selectedIndex keeps being
		   * overwritten. When nothing matches, the first entry's model is set and control passes
		   * to MeterActivity, which needs at least one entry.
		   */
		  private void listViewItemLoad() {
			  BaseApplication app = (BaseApplication)getApplication();
			  modelNames = new ArrayList<String>(); 
			    models = app.listModel();
			    boolean isModel = false;
			    String nowModel = app.getModel();
			    if (nowModel == null)
			      nowModel = "";
			    for (int i = 0; i < models.length; i++) {
			      String modelStr = "";
			      if (models[i].model != null) {
			        modelNames.add(models[i].type + " for " + models[i].maker + " " + models[i].name);
			        modelStr = models[i].model;
			      }
			      else {
			        modelNames.add(models[i].name);
			      }
			      if (modelStr.equals(nowModel)) {
			        selectedIndex = i;
			        isModel = true;
			      }
			      // Called on every pass, so the checked row ends at the final selectedIndex plus
			      // one for the header.
			      listView.setItemChecked(selectedIndex + 1, true);
			    }
			    if (!isModel) {
			      app.setModel(models[0].model);
				  Intent i = new Intent(this, MeterActivity.class);
				  i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				  startActivityIfNeeded(i, 0);
				  finish();
			    }
		  }
		  
		  @Override
		  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			  
		      // The helper consumes results for its purchase request code; anything it does not
		      // handle goes to the default implementation.
		      if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
		          super.onActivityResult(requestCode, resultCode, data);
		      }
		  }
}
