/*
 * Asks whether to overwrite existing data or save under a new name, and reports the choice through
 * a Callback. When canOverwrite is false, show() skips this dialog and opens the name-entry dialog
 * directly. Otherwise onCreate wires the overwrite and save-as buttons, hiding overwrite when it
 * is not allowed. The name-entry dialog passes a non-empty name to onClickSaveAs and shows an
 * alert for an empty one. setCanOverwrite has to be called before show to affect which path is
 * taken.
 */
package com.obtevia.android.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.obtevia.enigma.R;

/**
 * 保存確認ダイアログ
 */
public class SaveDialog extends Dialog {
	
	/**
	 * コールバック
	 */
  public static interface Callback {
	  
	/**
	 * 上書きした時の動き
	 * @param d
	 */
	public void onClickOverwrite(SaveDialog d);

	/**
	 * 新規に保存した時の動き
	 * @param d
	 * @param saveName セーブ名
	 */
	public void onClickSaveAs(SaveDialog d, String saveName);
	
  }

  private Callback callback;
  
  /**
   * Defaults to true, so the choice dialog is shown unless setCanOverwrite(false) is called first.
   */
  private boolean canOverwrite = true;

  /**
   * コンストラクタ
   * @param context
   */
  private SaveDialog(Context context) {
	super(context);
  }

  /**
   * SaveDialogを取得
   * @param context コンテクスト
   * @return Dialog ...
   */ 
  public static SaveDialog getDialog(Context context) {
	SaveDialog d = new SaveDialog(context);
	// onCreate never sets a content view and looks its buttons up in this layout, so instances
	// must come from this factory.
	d.setContentView(R.layout.save_dialog);
	d.setTitle(R.string.title_save);
    return d;
  }

  /**
   * コールバックをセット
   * @param callback ...
   */
  public void setCallback(Callback callback) {
    this.callback = callback;
  }
  
  
  /**
   * 上書きできるかセット
   * @param canOverwriteOriginal true/false
   */
  public void setCanOverwrite(boolean canOverwriteOriginal) {
	  this.canOverwrite = canOverwriteOriginal;
  }
  
  /*
   * (非 Javadoc)
   * @see android.app.Dialog#show()
   */
  @Override
  public void show() {
	  if (canOverwrite) {
		  super.show();
	  } else {
		  // In this branch the dialog itself is never shown, so onCreate does not run, and the
		  // name prompt appears on its own.
		  showTextInputDialog();
	  }
  }

  /*
   * (non-Javadoc)
   * @see android.app.Dialog#onCreate(android.os.Bundle)
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
	  
	
	// 上書きが出来ないとき上書きボタンを表示しない
	if (!canOverwrite) {
	    View overwriteButton = findViewById(R.id.action_overwrite);
	    // INVISIBLE hides the button but keeps its space in the layout.
	    overwriteButton.setVisibility(View.INVISIBLE);
	}
	
    View saveAsButton = findViewById(R.id.action_save_as);
    saveAsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The choice dialog closes before the name prompt opens, so only one is visible at a time.
        dismiss();
        // 新しい名前でDialogを出す
        showTextInputDialog();
      }
    });
    final SaveDialog saveDialog = this;
    View overwriteButton = findViewById(R.id.action_overwrite);
    overwriteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SaveDialog.this.dismiss();
        if (SaveDialog.this.callback != null) {
          // Passes this dialog so the receiver can tell which SaveDialog triggered the call.
          SaveDialog.this.callback.onClickOverwrite(saveDialog);  
        }
      }
    });
  }
  
  /**
   * 新しい保存名 を入力するDialog表示
   */
  public void showTextInputDialog() {
	  final EditText editView = new EditText(getContext());
	  // Plain single-line text input for the save name.
	  editView.setInputType(InputType.TYPE_CLASS_TEXT);
	  final SaveDialog saveDialog = this;
	  new AlertDialog.Builder(
	    getContext()).setIcon(
	    android.R.drawable.ic_dialog_info)
	    .setTitle(R.string.title_data_name)
	    .setView(editView)
	    .setPositiveButton(
	      getContext().getResources()
	        .getString(R.string.action_ok),
	      new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
	
		          String str = editView.getText()
		            .toString();
		          // Only the empty string is rejected; a name of spaces, such as "  ", has length
		          // 2 and is accepted.
		          if (str.length() > 0) {
		            if (SaveDialog.this.callback != null) {
		              SaveDialog.this.callback.onClickSaveAs(saveDialog, editView.getText()
		                .toString());
		            }
		          } else {
		            // By this time the AlertDialog button has already closed the name prompt, so
		            // the user must start again.
		            alert(SaveDialog.this.getContext().getString(
		              R.string.message_alert_no_data_name));
		          }
		
		        }
		      })
	    .setNegativeButton(
	      getContext().getResources()
	        .getString(R.string.action_cancel),
	      new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	// Cancel dismisses this SaveDialog; the name prompt closes by itself because
		        	// it is an AlertDialog button.
		        	SaveDialog.this.dismiss();
		        }
		      }
	    ).show();

  }

  /**
   * アラートを表示
   * @param message ...
   */
  protected void alert(String message) {
    new AlertDialog.Builder(getContext()).setIcon(android.R.drawable.ic_dialog_info)
      .setTitle(R.string.title_alert)
      .setMessage(message)
      .setPositiveButton(
        getContext().getString(R.string.action_ok),
        new DialogInterface.OnClickListener() {
          // Empty listener; OK only closes the alert.
          public void onClick(DialogInterface dialog, int whichButton) {

          }
        })
      .show();
  }

}
