/*
 * Shows a grid of cell views from a TableAdapter inside a FrameLayout, with column and row header
 * frames, a corner label, an inline edit bar and a transparent overlay that draws selection
 * rectangles and the active cell. onTouchEvent sends touches either to a GestureDetector or to a
 * ScaleGestureDetector. The resulting gestures change the shared selection set, scroll every child
 * frame together through scrollChildren, or change the zoom held in the nested LayoutParams.
 * onDraw recomputes each child's size and margins from LayoutParams, and many handlers post
 * setWillNotDraw(false) plus invalidate to the handler so that this pass runs again. Selections
 * are rectangular ranges of adapter positions, which copy, paste and the value setters walk cell
 * by cell.
 */
package com.obtevia.android.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.actionbarsherlock.app.SherlockActivity;
import com.obtevia.android.event.TableModelEvent;
import com.obtevia.android.event.TableModelListener;
import com.obtevia.android.util.DeviceUtils;
import com.obtevia.android.widget.table.CellValueConverter;
import com.obtevia.android.widget.table.DecimalInputFilter;
import com.obtevia.android.widget.table.DrawView;
import com.obtevia.android.widget.table.IncOrDecCellDialog;
import com.obtevia.android.widget.table.TableAdapter;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.R;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TableView extends FrameLayout 
	implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener 
	 ,ScaleGestureDetector.OnScaleGestureListener ,TableModelListener {

    // ==========================================================================
    // Constants
    // ==========================================================================
    private static final String TAG_LOG = "TableView";
    
    /**
     * Pixel reach around a cell edge within which a touch counts as grabbing a selection's drag
     * point; topDragPointRowAt and leftDragPointColumnAt compare against it.
     */
    static final int DRAG_POINT_TORERANCE = 26;
    
    /**
     * While a range corner is dragged, the column only advances once the finger is at least this
     * many pixels into the next cell; see positionAt with a DragMark.
     */
    static final int DRAG_MOVING_TORERANCE = 36;
    /**
     * Vertical counterpart of the horizontal drag margin, applied to rows in positionAt.
     */
    static final int DRAG_MOVING_TORERANCE_Y = 12;
    
    
    /**
     * Which corner of the range the finger holds. onScroll sets it, and positionAt reads it to
     * decide the direction of its edge margin.
     */
    enum DragMark{leftTop, rightBottom}
    
    // ==========================================================================
    // Properties
    // ==========================================================================
	
	// data model
    TableAdapter mAdapter;

    
    /**
     * Source of every cell, header and text size, already multiplied by the current zoom; each
     * create and redraw method reads sizes from here rather than caching them.
     */
    LayoutParams mLayoutParams;
    
    /**
     * Each entry is one rectangular range; single taps add one-cell ranges. Iteration order of a
     * HashSet is not defined, so with several entries firstSelected returns any one of them.
     */
    private Set<Selected> selectedSet = new HashSet<Selected>();

    /**
     * Adapter position edited through the edit bar, or null. drawSelected outlines it and
     * setValueToActiveCell writes to it.
     */
    private Integer activePosition;
    
    /**
     * When true, a long press opens the activity's context menu instead of the increment dialog.
     */
    public boolean showContexualMenu = false;
    /**
     * Read only when the context menu flag is false; a long press then opens the
     * increment/decrement dialog.
     */
    public boolean showIncOrDecDialog = true;
    /**
     * Drag mode: a single tap-up replaces the whole selection and the overlay draws range
     * rectangles with drag handles. Otherwise taps toggle cells in and out of the set.
     */
    public boolean canSelectByDrag = false;
    /**
     * Gates selection on a confirmed single tap, which fires only after the double-tap timeout has
     * passed.
     */
    public boolean canSelectPluralArea = true;
    /**
     * Copied into the increment/decrement dialog on every long press.
     */
    public IncOrDecCellDialog.ValueFilter valueFilter = null;

	/**
	 * Created in onCreate, so it posts to the looper of the thread that constructs the view; all
	 * posted redraw work runs there.
	 */
	Handler mHandler;
	
    GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    
    /**
     * Set for the length of onDraw and from a scale step until the next onDraw, so onScale applies
     * no further factor while a draw is pending.
     */
    private boolean onDrawing = false;
    /**
     * Set by onScale and cleared at the end of onDraw; while set, onDraw leaves the edit bar alone
     * and redrawDataTable changes only sizes, not text or colours.
     */
    private boolean onScaling = false;
    /**
     * Milliseconds of the last scale step or scale end; single-finger gestures and long presses
     * within 1000 ms of it are ignored.
     */
    private long lastScaleGesture = 0; 

    FrameLayout rowHeaderFrame;
    FrameLayout columnHeaderFrame;
    
    DrawView dataFrame;

    // cell edit
    EditText cellEditText;
    /**
     * Button inside the inflated edit bar layout; its click handler is attached in
     * redrawCellEditView.
     */
    Button closeCellEditButton;
    LinearLayout cellEditView;
    
    /**
     * Cell views indexed by adapter position, so index equals position. tableChanged, paste and
     * setValue rebind an entry through the adapter and store the result back.
     */
    List<View> viewList = new ArrayList<View>();
    /**
     * Filled from the last column to the first, so index i holds column size-1-i;
     * redrawColumnHeaderTable reverses this when placing views.
     */
    List<View> columnHeaderViewList = new ArrayList<View>();
    List<View> rowHeaderViewList = new ArrayList<View>();
    TextView leftTop;
    
    /**
     * Overlay laid out with the same size and margins as the data frame and scrolled with it, so
     * rectangles in table coordinates line up with cells.
     */
    DrawView drawView;
    
    DragMark dragMark;
    
    /**
     * Last touch point. onDown sets it and onScroll moves it after each scroll step, so each step
     * scrolls by the delta since the previous event.
     */
    float touchedX = 0;
    float touchedY = 0;
    /**
     * Mode of the current gesture; both flags are cleared by onDown and decided at the first
     * onScroll of the gesture.
     */
    boolean moving = false;
    boolean rangeSelecting = false;
    /**
     * While true, taps in the data area move the active cell instead of changing the selection,
     * and the scroll limit leaves room for the keyboard.
     */
    boolean textEditing = false;
    boolean menuEditing = false;
    
    /**
     * Step value handed to the increment/decrement dialog.
     */
    private Integer incOrDec;
    
    // ==========================================================================
    // Constructors
    // ==========================================================================
	public TableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The adapter is not set by this constructor; setAdapter must run before the first onDraw,
		// which reads row and column counts from it.
		onCreate();
	}
	
	public TableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		onCreate();
	}
	

	public TableView(Context context, TableAdapter adapter) {
		super(context);
		onCreate();
		// setAdapter comes after onCreate because it reads mLayoutParams and the handler that
		// onCreate creates.
		setAdapter(adapter);
	}


    /**
     * Shared setup for all constructors. The new LayoutParams has zero cell sizes, so sizes must
     * be set on it, or a prepared one passed to setLayoutParams, before a draw or a touch divides
     * by them.
     */
    private void onCreate(){
		Logger.v(TAG_LOG, "onCreate");
		mLayoutParams = new LayoutParams(getContext());
		
		mHandler = new Handler();

		// This view listens to both detectors; onTouchEvent decides which detector receives each
		// event.
		gestureDetector = new GestureDetector(getContext(), this);
		scaleGestureDetector = new ScaleGestureDetector(getContext(),this);


        if(showContexualMenu){

        }
        // getActivity casts the context, so the view must be created with that activity type as
        // its context, or a ClassCastException is thrown here.
        getActivity().registerForContextMenu(this);
    }



	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Logger.v(TAG_LOG,"onDraw");
		System.out.println("onDraw!!!!!!");

		// Marks a draw in progress so that onScale skips new factors until it ends.
		// setWillNotDraw(true) then suppresses further onDraw calls until some caller sets it back
		// to false and invalidates.
		onDrawing = true;
		setWillNotDraw(true);

		// Size and counts are copied in on every draw because getCellHeight and the minimum zoom
		// in multiScaleFactor depend on them.
		mLayoutParams.height = getHeight();
		mLayoutParams.width = getWidth();
		mLayoutParams.rowNum = getAdapter().getRowCount();
		mLayoutParams.columnNum = getAdapter().getColumnCount();
		// Re-clamps the current zoom against bounds computed from the new size and counts.
		// scaleFactorFromPrev then holds only the change this clamp made, which is 1 when the zoom
		// already fits.
		mLayoutParams.multiScaleFactor(1);

		if(!onScaling){
			Logger.v(TAG_LOG,"redrawCellEditView");
			// redrawCellEditView runs first because it decides the edit bar's visibility, and
			// getTableOffset, used by every later step, reads that visibility.
			redrawCellEditView();
		}
		redrawLeftTop();
		
		// The data frame and overlay are sized before adjustScrollPosition clamps against the data
		// frame's size, and before drawSelected fills the overlay.
		redrawDataTable();

		adjustScrollPosition();
		
		drawSelected();
		
		redrawRowHeaderTable();
		
		redrawColumnHeaderTable();
		
		// Clearing both flags lets the next scale step through and restores full cell repainting.
		onDrawing = false;
		onScaling = false;
	}




	private void redraw(){


	}

	@Override
	protected void onDetachedFromWindow() {
		System.out.println("onDetachedFromWindow!!!!!!");
		super.onDetachedFromWindow();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		System.out.println("onWindowVisibilityChanged!!!!!!");
		// Hides the soft keyboard on every window visibility change, whichever way visibility
		// goes.
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.getWindowToken(), 0);

		super.onWindowVisibilityChanged(visibility);
	}
	// ==========================================================================
	// Event treatment ( override )
	// ==========================================================================

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns true even when an event is dropped, so the view keeps receiving the rest of the
		// touch stream.
		boolean result = true;
		
		// single-finger gestures are ignored for a second after a scale gesture
		if(event.getPointerCount()<2 && !scaleGestureDetector.isInProgress()){
			// Example: a scale ends at 5000 ms and a finger touches at 5600 ms; the difference of
			// 600 is under 1000, so the gesture detector never sees the event.
			if((new Date().getTime() - lastScaleGesture) >= 1000){
				result = gestureDetector.onTouchEvent(event);
			}
		}else{
			// Multi-pointer events, and any event while a scale is in progress, go only to the
			// scale detector.
			scaleGestureDetector.onTouchEvent(event);
		}

		return result;
	}

	@Override
	public boolean onDown(MotionEvent event) {
		// NOTE: this event must be return true.
		// if return false, the other event such as "onScroll"  never called
		Logger.v("dubug", "onDown...");
		// Each new touch starts undecided; the first onScroll picks between scrolling and range
		// dragging.
		moving = false;
		rangeSelecting = false;
		touchedX = event.getX();
		touchedY = event.getY();

		// Returning false from onDown would stop the gesture detector from reporting scroll and
		// fling for this touch.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent motionEvent) {


	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		Logger.v(TAG_LOG,"onSingleTapUp......");
		// In drag mode the selection is replaced on tap-up, without waiting for the double-tap
		// timeout.
		if (canSelectByDrag){
			onSelectCell(event);
		}
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent downEvent, MotionEvent event, float velocityX,
							float velocityY) {
		Logger.v(TAG_LOG, "onScroll...");
		// a scroll starting on a drag point of the selection resizes the range,
		// otherwise it scrolls the table
		if (!moving
				&& !rangeSelecting) {

			// With nothing selected, every drag scrolls the table.
			if (this.firstSelected() == null) {
				moving = true;
			}else {
				Selected selected = this.firstSelected();
				// Only the first selected range is tested. The test asks whether the down point
				// lies on the top-left or bottom-right drag point of the range's start cell.
				if (!selected.selectedPosition.equals(this.leftTopDragPointPositionAt((int)touchedX, (int)touchedY))
						&&
						!selected.selectedPosition.equals(this.rightBottomDragPointPositionAt((int)touchedX, (int)touchedY))
						) {
					// The start cell was not grabbed; if the end cell was not grabbed either, the
					// drag scrolls the table.
					if (
							!selected.selectedEndPosition.equals(this.leftTopDragPointPositionAt((int)touchedX, (int)touchedY))
									&&
									!selected.selectedEndPosition.equals(this.rightBottomDragPointPositionAt((int)touchedX, (int)touchedY))
							) {
						moving = true;
					}else {
						// The end cell was grabbed; it is already the corner that onDragRange
						// moves.
						rangeSelecting = true;

						// selected point handle
						dragMark =  this.leftTopDragPointPositionAt((int)touchedX, (int)touchedY).equals(selected.selectedEndPosition)
								?
								DragMark.leftTop
								:
								DragMark.rightBottom;
					}
				}else {
					// The start cell was grabbed: start and end are swapped so the grabbed corner
					// becomes selectedEndPosition, the corner onDragRange moves, while the other
					// corner stays anchored.
					rangeSelecting = true;

					// selected point handle
					Integer temp = selected.selectedEndPosition;
					selected.selectedEndPosition = selected.selectedPosition;
					selected.selectedPosition = temp;
					dragMark =  this.leftTopDragPointPositionAt((int)touchedX, (int)touchedY).equals(selected.selectedEndPosition)
							?
							DragMark.leftTop
							:
							DragMark.rightBottom;
				}

			}
		}
		Logger.v(TAG_LOG, ((moving)?"start":"not start")+" moving");
		Logger.v(TAG_LOG, ((rangeSelecting)?"start":"not start")+" rangeSelecting");

		if (moving) {

			// Previous minus current position, so the content follows the finger. Example: the
			// finger moves 30 px to the left, diffX is 30, and scrollX grows by 30.
			int diffX = (int)(touchedX - event.getX());
			int diffY = (int)(touchedY - event.getY());

			// Both axes are clamped to the table's scrollable range before all frames scroll
			// together.
			int newLeft = recalcScrollLeft(dataFrame.getScrollX() + diffX);
			int newTop = recalcScrollTop(dataFrame.getScrollY() + diffY);
			scrollChildren(newLeft, newTop);
			// The scroll distances passed by the detector are not used; deltas come from this
			// stored point instead.
			touchedX = event.getX();
			touchedY = event.getY();
		}else if (rangeSelecting) {
			if ( this.firstSelected() != null ) {
				onDragRange(event);
			}
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent event) {
		Logger.v(TAG_LOG, "onLongPress...");
		// The 1000 ms window after a scale stops a pinch that ends with one finger down from
		// opening a menu or dialog.
		if ((new Date().getTime() - lastScaleGesture) < 1000){
			// ignore long presses right after a scale gesture
		}else if(showContexualMenu){
			
            getActivity().openContextMenu(this);

		}else if(showIncOrDecDialog){

			// The dialog receives this view, plus the filter and the current step, each time it is
			// shown.
			IncOrDecCellDialog dlg = IncOrDecCellDialog.getDilog(getActivity(),this);
			dlg.valueFilter = valueFilter;
			dlg.setValue(incOrDec);
			dlg.show();
			
		}
	}

	@Override
	public boolean onFling(MotionEvent downEvent, MotionEvent event, float velocityX,
						   float velocityY) {
		Logger.v("dubug", "onFling... valocityX / velocityY - " + velocityX + "/" + velocityY);

		// Flings only continue a scroll; a fling at the end of a range drag does nothing.
		if (moving) {
			// Flings slower than 50 pixels per second on both axes are ignored.
			if (Math.abs(velocityX) > 50 || Math.abs(velocityY) > 50){


				// Jumps by half the velocity in one step, sign inverted. Example: velocityX of
				// -800 gives diffX 400, so the table scrolls 400 px to the right.
				int diffX = -(int)velocityX/2;
				int diffY = -(int)velocityY/2;

				int newLeft = recalcScrollLeft(dataFrame.getScrollX() + diffX);
				int newTop = recalcScrollTop(dataFrame.getScrollY() + diffY);
				scrollChildren(newLeft, newTop);

			}
		}

		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent evt) {
		Logger.v(TAG_LOG, "onSingleTapConfirmed...");
		// Toggle-mode selection runs here, after the detector has ruled out a double tap.
		if (canSelectPluralArea){
			onSelectCell(evt);
		}
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent event) {
		Logger.v(TAG_LOG, "onDoubleTap...");

		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {
		Logger.v(TAG_LOG, "onDoubleTapEvent...");

		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
		Logger.v(TAG_LOG, "onScale : " + scaleGestureDetector.getScaleFactor());
		// Skips steps while a draw is pending, and steps with a factor of exactly 1, so each
		// applied factor gets its own draw.
		if (scaleGestureDetector.isInProgress() && !onDrawing &&
				scaleGestureDetector.getScaleFactor() != 1){
			onDrawing = true;
			onScaling = true;

			// Multiplies the zoom; multiScaleFactor clamps the result to the allowed range.
			mLayoutParams.multiScaleFactor(scaleGestureDetector.getScaleFactor());
			// onDraw turned drawing off, so it is turned back on before invalidate can cause
			// another onDraw.
			setWillNotDraw(false);
			invalidate();

			lastScaleGesture = new Date().getTime();
		}
		return true;
	}


	@Override
	public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
		Logger.d(TAG_LOG, "onScaleBegin : ");
		// Returning true lets the detector go on reporting onScale for this gesture.
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
		Logger.d(TAG_LOG, "onScaleEnd : ");
		// Ending a pinch also starts the one-second window in which single-finger gestures are
		// ignored.
		lastScaleGesture = new Date().getTime();
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		int row = e.getRow();
		int column = e.getColumn();
		// When the adapter maps the row and column to no position, nothing is repainted.
		Integer pos = this.mAdapter.getPositionFromRowColumn(row, column);
		if (pos != null){
			// The existing view is passed as the reusable view, and whatever the adapter returns
			// replaces it in viewList.
			View v = this.mAdapter.getView(pos, viewList.get(pos), this);
			// Matches only a one-cell selection of exactly this position, since Selected equality
			// compares both corners. Selected wins over running, and running wins over the model
			// colour.
			if(this.selectedSet.contains(new Selected(pos))){
				v.setBackgroundResource(R.drawable.cell_selected);
				((TextView)v).setTextColor(0xffffffff);
			}else if(getAdapter().getModel().isRunningAt(this.getAdapter().getRowIndexFromPosition(pos),
					this.getAdapter().getColumnIndexFromPosition(pos))){
				Logger.v(TAG_LOG, "set cell color white");
				v.setBackgroundResource(R.drawable.cell);
				// mutate gives this view its own drawable state, so setting the colour does not
				// spread to other cells built from the same resource.
				GradientDrawable drawable = (GradientDrawable)v.getBackground().mutate();
				drawable.setColor(0xffffffff);
				((TextView)v).setTextColor(0xff000000);
			}else{
				v.setBackgroundResource(R.drawable.cell);
				GradientDrawable drawable = (GradientDrawable)v.getBackground().mutate();
				Integer argb = this.getAdapter().getModel().colorFor(this.getAdapter().getRowIndexFromPosition(pos), this.getAdapter().getColumnIndexFromPosition(pos));
				drawable.setColor(argb);
				((TextView)v).setTextColor(0xff000000);
			}
			viewList.set(pos, v);
		}
	}

	// ==========================================================================
	// Public methods
	// ==========================================================================
	public Selected firstSelected(){
		// Null when the set is empty; otherwise the first element of the HashSet's array copy.
		return (selectedSet.size() == 0)? null : selectedSet.toArray(new Selected[0])[0];
	}
	
	public boolean clearSelection(){
		boolean result;
		// Returns false and does nothing when there is no selection.
		if (this.firstSelected()!=null) {
			
			selectedSet.clear();
			
			// The worker thread only posts to the handler, so the overlay rebuild and invalidate
			// run later on the handler's thread. The next onDraw restores unselected cell colours.
			Thread tr = new Thread(new Runnable() {

				@Override
				public void run() {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							TableView.this.setWillNotDraw(false);
							drawSelected();
							TableView.this.invalidate();
						}
					});
				}
			});
			tr.start();
			result = true;
			
		}else{
			result = false;
		}
		
		return result;
	}

	public void requestDraw(){

		// Posts an overlay rebuild and a full redraw through the handler; it can be called from
		// any thread.
		Thread tr = new Thread(new Runnable() {

			@Override
			public void run() {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						System.out.println("invalidate!");
						TableView.this.setWillNotDraw(false);
						drawSelected();
						TableView.this.invalidate();
					}
				});
			}
		});
		tr.start();
	}
	
	public void setLayoutParams(LayoutParams layoutParams) {
		// Replaces the sizing object outright; existing children keep their sizes until the next
		// onDraw reapplies the new values.
		this.mLayoutParams = layoutParams;
	}

    public void openContextMenu(){

        getActivity().openContextMenu(this);

    }

	/**
	 * Children are added in this order, and a FrameLayout draws later children on top, so headers
	 * cover scrolled cells and the corner label covers the headers. The edit view is created first
	 * because getTableOffset, used in later steps, reads it.
	 */
	public void setAdapter(TableAdapter adapter) {
		this.mAdapter = adapter;
		mAdapter.getModel().addTableModelListener(this);

		createCellEditView();
		createDataTable();
		createDrawView();
		createRowHeaderTable();
		createColumnHeaderTable();
		createLeftTop();

		// When the data frame loses focus while the edit bar is attached, the keyboard is hidden,
		// the bar becomes INVISIBLE and editing ends. getTableOffset then returns 0 and a redraw
		// closes the gap.
		dataFrame.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus){
					if (TableView.this.cellEditView.getParent() != null){
						InputMethodManager imm = (InputMethodManager)TableView.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(TableView.this.cellEditText.getWindowToken(), 0 /* Don't care */);
						TableView.this.cellEditView.setVisibility(View.INVISIBLE);
						textEditing = false;

						Thread tr = new Thread(new Runnable() {

							@Override
							public void run() {

								mHandler.post(new Runnable() {

									@Override
									public void run() {

										TableView.this.setWillNotDraw(false);
										TableView.this.invalidate();

									}
								});
							}
						});
						tr.start();
					}
				}
			}
		});

		// Final redraw so that the first onDraw sizes everything that was just created.
		Thread tr = new Thread(new Runnable() {

			@Override
			public void run() {

				mHandler.post(new Runnable() {

					@Override
					public void run() {

						TableView.this.setWillNotDraw(false);
						TableView.this.invalidate();

					}
				});
			}
		});
		tr.start();

	}

    /**
     * Fills a context menu. Copy is enabled only with a selection, and paste only with a selection
     * and clipboard text. Order values 1 and 2 come before cancel at 99, so cancel is listed last.
     * The click listeners run copy and paste directly.
     */
    public ContextMenu addContextMenuItem(ContextMenu menu){

        menu.setHeaderTitle(R.string.menu_header_edit);
        menu.setHeaderIcon(getResources().getDrawable(R.drawable.ic_launcher));

        int order = 1;

        boolean pastable = true;
        if(this.firstSelected() == null)pastable = false;
        ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.getText() == null)pastable = false;


        MenuItem copyItem = menu.add(0, R.id.action_copy, order++, getResources().getString(R.string.action_copy));
        copyItem.setEnabled(this.firstSelected() != null );
        MenuItem pasteItem = menu.add(0, R.id.action_paste, order++, getResources().getString(R.string.action_paste));
        pasteItem.setEnabled(pastable);
        menu.add(0, R.id.action_cancel, 99, getResources().getString(R.string.action_cancel));

        copyItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Logger.v("tableView", "copyitem clicked");
                copy();
                return true;
            }
        });
        pasteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Logger.v("tableView", "pasteitem clicked");
                paste();
                return true;
            }
        });

        return menu;
    }

	public SherlockActivity getActivity(){
		// Throws ClassCastException if the view's context is not that activity type.
		return (SherlockActivity)getContext();
	}

	public TableAdapter getAdapter() {
		return mAdapter;
	}

	// Setters
	public boolean setValueToActiveCell(Object value, CellValueConverter converter){

        // Returns false when no cell is active or the value fails validation; validate has already
        // shown the alert in that case.
        boolean result = false;
        if (this.activePosition != null){

            result = true;
            Selected actived = new Selected(this.activePosition);
            if (!validate(actived, value, converter)){
                result = false;
            }
            if (result){
                setValue(actived, value, converter);
            }
        }

		return result;
	}


	/**
	 * Two passes: every range is validated before any cell is written, so one failing range leaves
	 * the whole table unchanged. With nothing selected it returns true and writes nothing.
	 */
	public boolean setValue(Object value, CellValueConverter converter){

		boolean result = true;
		if (this.firstSelected() != null){

			for (Selected selected : selectedSet) {
				if (!validate(selected, value, converter)){
					result = false;
					break;
				}

			}
			if (result){
				for (Selected selected : selectedSet) {
					setValue(selected, value, converter);
				}
			}

		}

		return result;
	}

    /**
     * Multiplies the current zoom rather than replacing it. Example: 1.0 with factor 1.5 gives
     * 1.5, subject to clamping. Nothing is redrawn here.
     */
    public void setScaleFactor(float factor){
        if(this.mLayoutParams == null) {
            this.mLayoutParams = new LayoutParams(this.getContext());
        }
        this.mLayoutParams.multiScaleFactor(factor);
    }

    public float getScaleFactor(){
        return this.mLayoutParams.scaleFactor;
    }

    /**
     * Keeps the caller's set itself as the live selection.
     */
    public void setSelectedSet(Set<Selected> selectedSet) {
		this.selectedSet = selectedSet;
	}

	public Set<Selected> getSelectedSet() {
		return selectedSet;
	}

	public void setIncOrDec(Integer incOrDec) {
		this.incOrDec = incOrDec;
	}

	public Integer getIncOrDec() {
		return incOrDec;
	}

    // ==========================================================================
    // Private methods
    // ==========================================================================

	// Create views
	private void createDataTable() {
		TableAdapter adapter = mAdapter;

		// Data frame sized to the whole table. The top margin of one cell height leaves room for
		// the column header row, and the left margin is the header width.
		dataFrame = new DrawView(getContext(), false);
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mLayoutParams.getCellWidth() * adapter.getColumnCount(), mLayoutParams.getCellHeight() * adapter.getRowCount());

		layoutParams.gravity = Gravity.NO_GRAVITY;
		layoutParams.setMargins(mLayoutParams.getColumnHeaderWidth(), mLayoutParams.getCellHeight(), 0, 0);

		dataFrame.setLayoutParams(layoutParams);

		this.addView(dataFrame);

		// One child view per adapter item, created in position order, so viewList index equals
		// position.
		for (int i = 0; i < adapter.getCount(); i++) {
			View view = adapter.getView(i, null, this);
			viewList.add(view);


			dataFrame.addView(view);

			// The initial height is taken from the cell width; redrawDataTable sets both width and
			// height on the first draw.
			FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(mLayoutParams.getCellWidth(), mLayoutParams.getCellWidth());
			layoutParams1.gravity = Gravity.NO_GRAVITY;
			layoutParams1.setMargins(getLeftMarginFor(i),
									 this.getTopMarginFor(i), 0, 0);
			view.setLayoutParams(layoutParams1);
		}
	}

	private void createColumnHeaderTable() {

		columnHeaderFrame = new FrameLayout(getContext());

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mLayoutParams.getCellWidth() * mAdapter.getColumnCount(), mLayoutParams.getCellHeight());
		layoutParams.gravity = Gravity.NO_GRAVITY;
		layoutParams.setMargins(mLayoutParams.mColumnHeaderWidth, 0, 0, 0);
		
		columnHeaderFrame.setLayoutParams(layoutParams);

		this.addView(columnHeaderFrame);

		BaseAdapter adapter = mAdapter.getColumnHeaderAdapter();
		// Walks from the last column to the first. The margin still uses i, so each view starts in
		// its correct place, but the list ends up reversed.
		for (int i = adapter.getCount() - 1 ; i >= 0 ; i--) {
			View view = adapter.getView(i, null, this);
			columnHeaderViewList.add(view);

			columnHeaderFrame.addView(view);
			
			FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(mLayoutParams.getCellWidth(), mLayoutParams.getCellHeight());
			layoutParams1.gravity = Gravity.NO_GRAVITY;
			layoutParams1.setMargins(getLeftMarginForColumn(i), 0, 0, 0);
			view.setLayoutParams(layoutParams1);
        }
	}

	private void createRowHeaderTable() {
		// Made even without a row header (then empty and unattached), for the redraw and scroll code.
		rowHeaderFrame = new FrameLayout(getContext());
		// Without a row header the frame stays empty and is never added, and its width reads as 0
		// in adjustScrollPosition.
		if (mAdapter.hasRowHeader()) {

			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mLayoutParams.getColumnHeaderWidth(), mLayoutParams.getCellHeight() * mAdapter.getRowCount());
			layoutParams.gravity = Gravity.NO_GRAVITY;
			layoutParams.setMargins(0, mLayoutParams.getCellHeight(), 0, 0);
			rowHeaderFrame.setLayoutParams(layoutParams);

			this.addView(rowHeaderFrame);

			BaseAdapter adapter = mAdapter.getRowHeaderAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				View view = adapter.getView(i, null, this);
				rowHeaderViewList.add(view);

				rowHeaderFrame.addView(view);

				FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(mLayoutParams.getColumnHeaderWidth(), mLayoutParams.getCellHeight());
				layoutParams1.gravity = Gravity.NO_GRAVITY;
				// Each row header sits at the same top offset as its row inside the data frame, so
				// both scroll together vertically.
				layoutParams1.setMargins(0, this.getTopMarginForRow(i), 0, 0);
				view.setLayoutParams(layoutParams1);
			}

		}
	}

	private void createDrawView() {

		drawView = new DrawView(getContext(),this.canSelectByDrag);

		// Width and height are 0 when this runs before layout; redrawDataTable gives the overlay
		// the data table's size on each draw.
		FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(this.getWidth(), this.getHeight());

		drawView.setLayoutParams(layoutParams1);
		// Transparent so that only the drawn rectangles hide the cells below.
		drawView.setBackgroundColor(Color.TRANSPARENT);
		this.addView(drawView);
	}

	private void createLeftTop() {
		leftTop = new TextView(getContext());
		leftTop.setBackgroundColor(Color.GRAY);
		leftTop.setTextColor(Color.BLACK);
		leftTop.setPadding(1, 1, 1, 1);
		// Shows the column header name and the row header name separated by a slash.
		leftTop.setText(mAdapter.getColumnHeaderName() + "/" + mAdapter.getRowHeaderName());
		// This call uses the default scaled-pixel unit; redrawLeftTop later sets the size in
		// pixels.
		leftTop.setTextSize(mLayoutParams.getTextSize());

		leftTop.setBackgroundResource(R.drawable.header_cell);

		this.addView(leftTop);
	}
	
	private void createCellEditView() {

		cellEditView = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.cell_edit, null);
		// Appended after any existing children.
		this.addView(cellEditView, this.getChildCount());

		cellEditText = (EditText)cellEditView.findViewById(R.id.cell_edit_text);
		closeCellEditButton = (Button)cellEditView.findViewById(R.id.close_cell_edit_button);
		// Starts GONE, so getTableOffset is 0 and the table begins at the top until editing
		// starts.
		cellEditView.setVisibility(View.GONE);
	}


	// Redraw / Align views	
	private void redrawDataTable() {

		Logger.v(TAG_LOG, 
				 "redrawDataTable" + 
				 ":getCellwidth=" + mLayoutParams.getCellWidth() +
				 " getColumnCount=" + mAdapter.getColumnCount() + 
				 " getCellHeight=" + mLayoutParams.getCellHeight() +
				 " getRowCount=" + mAdapter.getRowCount() + 
				 " getColumnHeaderWidth=" + mLayoutParams.getColumnHeaderWidth() + 
				 " ViewList.size=" + this.viewList.size() +
				 " OnScaling=" + onScaling +
				 " topOfDataTable=" + topOfDataTable() 
				 );
		
		// One params object is set on both the data frame and the overlay, so the overlay always
		// matches the data frame's size and position.
		FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(mLayoutParams.getCellWidth() * mAdapter.getColumnCount(), mLayoutParams.getCellHeight() * mAdapter.getRowCount());
		
		layoutParams1.gravity = Gravity.NO_GRAVITY;
		// The top margin is the column header row plus the edit bar height when the bar is
		// visible.
		layoutParams1.setMargins(mLayoutParams.getColumnHeaderWidth(), this.topOfDataTable(), 0, 0);
		
		dataFrame.setLayoutParams(layoutParams1);
		drawView.setLayoutParams(layoutParams1);
		
		for (int i = 0; i < viewList.size(); i++) {
			TextView view = (TextView)viewList.get(i);
			
			
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)view.getLayoutParams();
			layoutParams.width = mLayoutParams.getCellWidth();
			layoutParams.height = mLayoutParams.getCellHeight();
			layoutParams.gravity = Gravity.NO_GRAVITY;
			// Cell text is aligned to the top right.
			view.setGravity(Gravity.TOP | Gravity.RIGHT);
			layoutParams.setMargins(getLeftMarginFor(i),
									this.getTopMarginFor(i), 0, 0);
			view.setLayoutParams(layoutParams);
			// Pixel unit, because getTextSize already includes the zoom.
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mLayoutParams.getTextSize());
			
			// While scaling, cells are only resized and moved; text and backgrounds are refreshed
			// on the next draw that is not a scale step.
			if (!onScaling){
				view.setText(getAdapter().getItem(i).toString());
				if (getAdapter() != null && getAdapter().getModel() != null ) {
					Selected selected = new Selected(i);
					// Selected entries are skipped here and repainted by the loop at the end.
					if(!selectedSet.contains(selected)){
						Integer argb = this.getAdapter().getModel().colorFor(this.getAdapter().getRowIndexFromPosition(i), this.getAdapter().getColumnIndexFromPosition(i));
						view.setBackgroundResource(R.drawable.cell);
						GradientDrawable drawable = (GradientDrawable)view.getBackground().mutate();
						drawable.setColor(argb);

						view.setTextColor(0xff000000);
						// A running cell is painted white over its model colour.
						if(getAdapter().getModel().isRunningAt(this.getAdapter().getRowIndexFromPosition(i),
								this.getAdapter().getColumnIndexFromPosition(i))){
							Logger.v(TAG_LOG, "set cell color white");
							drawable.setColor(0xffffffff);
						}
					}
				}
			}
		}
		// Only each range's start cell gets the selected background; the overlay rectangles mark
		// the rest of the range.
		for (Selected selected : selectedSet) {
			this.drawSelected(selected.selectedPosition,true);
		}
	}
	
	private void redrawColumnHeaderTable() {
		FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(mLayoutParams.getCellWidth() * mAdapter.getColumnCount(), mLayoutParams.getCellHeight());
		
		layoutParams1.gravity = Gravity.NO_GRAVITY;
		// The top margin is the edit bar height, so the header row sits directly below the bar.
		layoutParams1.setMargins(mLayoutParams.getColumnHeaderWidth(), this.getTableOffset(), 0, 0);
			
		columnHeaderFrame.setLayoutParams(layoutParams1);
		
		for (int i = 0; i < columnHeaderViewList.size(); i++) {
			TextView view = (TextView)columnHeaderViewList.get(i);
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mLayoutParams.getTextSize());
			
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mLayoutParams.getCellWidth(), mLayoutParams.getCellHeight());
			layoutParams.gravity = Gravity.NO_GRAVITY;
			// Undoes the reversed list. Example: with 5 headers, index 0 holds column 4 and gets
			// column 4's margin.
			layoutParams.setMargins(getLeftMarginForColumn(columnHeaderViewList.size()-i-1), 0, 0, 0);
			view.setLayoutParams(layoutParams);
		}
	}
	
	private void redrawRowHeaderTable() {
		FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(mLayoutParams.getColumnHeaderWidth(), mLayoutParams.getCellHeight() * mAdapter.getRowCount());
		
		layoutParams1.gravity = Gravity.NO_GRAVITY;
		// Row headers start at the same top as the data table, keeping rows and their labels
		// aligned.
		layoutParams1.setMargins(0, this.topOfDataTable(), 0, 0);
		
		rowHeaderFrame.setLayoutParams(layoutParams1);
		for (int i = 0; i < rowHeaderViewList.size(); i++) {
			TextView view = (TextView)rowHeaderViewList.get(i);
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mLayoutParams.getTextSize());
			
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mLayoutParams.getColumnHeaderWidth(), mLayoutParams.getCellHeight());
			layoutParams.gravity = Gravity.NO_GRAVITY;
			layoutParams.setMargins(0, this.getTopMarginForRow(i), 0, 0);
			view.setLayoutParams(layoutParams);
		}
	}
	


	private void redrawLeftTop() {

		FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(mLayoutParams.getColumnHeaderWidth(), mLayoutParams.getCellHeight());
		layoutParams1.gravity = Gravity.NO_GRAVITY;
		layoutParams1.setMargins(0, this.getTableOffset(), 0, 0);

		// Null before setAdapter has created the label.
		if (leftTop != null){
			leftTop.setLayoutParams(layoutParams1);
			leftTop.setTextSize(TypedValue.COMPLEX_UNIT_PX, mLayoutParams.getTextSize());
		}
	}

	private void redrawCellEditView(){

		Logger.v(TAG_LOG, "redrawCellEditView");
		// The bar is shown only while editing with an active cell; otherwise it is hidden and the
		// scroll is re-clamped.
		if (textEditing &&
				activePosition != null) {

			// Setup that runs when the bar goes from hidden to visible: signed-number input type,
			// the input filter, the text watcher and the close handler.
			if (this.cellEditView.getVisibility() != View.VISIBLE){
                this.cellEditView.setVisibility(View.VISIBLE);
				this.cellEditText.setInputType(InputType.TYPE_CLASS_NUMBER |InputType.TYPE_NUMBER_FLAG_SIGNED);
				this.cellEditText.setFilters(this.getInputFilters());

                this.cellEditText.addTextChangedListener(textWatchHandler);

                // Closing hides the keyboard, removes the bar from layout, ends editing, clears
                // the active cell and redraws.
                this.closeCellEditButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (TableView.this.cellEditView.getParent() != null){
                            InputMethodManager imm = (InputMethodManager)TableView.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(TableView.this.cellEditText.getWindowToken(), 0 /* Don't care */);
                            TableView.this.cellEditView.setVisibility(View.GONE);
                            textEditing = false;
                            activePosition = null;

                            Thread tr = new Thread(new Runnable() {

                                @Override
                                public void run() {

                                    mHandler.post(new Runnable() {

                                        @Override
                                        public void run() {

                                            TableView.this.setWillNotDraw(false);
                                            TableView.this.invalidate();

                                        }
                                    });
                                }
                            });
                            tr.start();
                        }
                    }
                });
            }

			// setText fires the text watcher, which writes the shown value back into the active
			// cell through setValueToActiveCell.
			cellEditText.setText(mAdapter.getItem(activePosition).toString());
			// Places the caret after the last character.
			cellEditText.setSelection(cellEditText.getText().toString().length());

			float density = getContext().getResources().getDisplayMetrics().density;
			// Full width, 40 dp tall; density converts dp to pixels, e.g. 60 px at density 1.5.
			FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(this.getWidth(), (int)(40f * density));
			cellEditView.setLayoutParams(layoutParams1);
			cellEditText.requestFocus();
			// Posted, so the keyboard toggle runs after this draw pass and after the focus request
			// above.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					((InputMethodManager)TableView.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			});

			// scroll so the active row stays visible above the keyboard
			int row = this.mAdapter.getRowIndexFromPosition(activePosition);
			// Height available to rows below the header row and the bar. The active row is
			// scrolled into view only when its top falls below that height minus the keyboard
			// estimate.
			int rowHeightSum = this.getHeight() - this.topOfDataTable();
			int scrollY = mLayoutParams.getCellHeight()*row;
			// Example: cell height 50, row 20, scroll 0, view 800 tall, top 90, keyboard 400. Then
			// 1000 > 710 - 400 = 310, so the table scrolls to 690, putting the row at the bottom
			// of the visible part.
			if (scrollY - this.dataFrame.getScrollY() > rowHeightSum - this.keyboardHeight()){
				scrollY = scrollY - (rowHeightSum - this.keyboardHeight());
				this.scrollChildren(this.dataFrame.getScrollX(), scrollY);
			}
		}else{
			Logger.v(TAG_LOG, "close cellEditView");
            // set to gone cell Edit view
        	if (this.cellEditView.getVisibility() != View.VISIBLE){
        		this.cellEditView.setVisibility(View.GONE);
        	}
        	// set left-top position ASAP
        	int top = this.recalcScrollTop(dataFrame.getScrollY());
        	this.scrollChildren(this.dataFrame.getScrollX(), top);
		}
	}


	private void adjustScrollPosition(){
		Logger.v(TAG_LOG, "adjustScrollPosition: " +
				"scaleFactorFromPrev = " + mLayoutParams.scaleFactorFromPrev +
				" getScrollY()"+this.dataFrame.getScrollY() +
				" getHeight()"+this.getHeight() +
				" columnHeaderFrame.getHeight()"+this.columnHeaderFrame.getHeight()

		);
		int scrollX;
		int scrollY;
		// Ratio above 1 means the table grew: scroll right by that share of the data area width
		// and reset vertical scroll. Example: ratio 1.2 and data area 600 move right by 120.
		if(mLayoutParams.scaleFactorFromPrev > 1){
			float movedPercent = (mLayoutParams.scaleFactorFromPrev - 1) / 1;
			// The row header frame reads as 0 wide when it was never attached.
			int dataAreaWidth = (this.getWidth() - this.rowHeaderFrame.getWidth());

			scrollX = (int)(this.dataFrame.getScrollX() + dataAreaWidth * movedPercent);

			// A result past the view's width resets horizontal scroll to 0.
			if (scrollX > this.getWidth()){scrollX = 0;}
			scrollY = 0;
			this.scrollChildren(scrollX, scrollY);
			Logger.v(TAG_LOG, "adjustScrollPosition: " +
					"scrollX = " + scrollX + " scrollY = " + scrollY
			);
		}else{
			// Ratio 1 or below: scroll back by 1 - ratio of the data area on both axes, then clamp
			// between 0 and the data frame size minus the data area. With ratio 1, nothing moves
			// and only the clamp applies.
			float movedPercent = 1f - mLayoutParams.scaleFactorFromPrev;
			int dataAreaWidth = (this.getWidth() - this.rowHeaderFrame.getWidth());
			int dataAreaHeight = (this.getHeight() - this.columnHeaderFrame.getHeight());

			scrollX = (int)(this.dataFrame.getScrollX() - dataAreaWidth * movedPercent/1);
			scrollY = (int)(this.dataFrame.getScrollY() - dataAreaHeight *  movedPercent);


			if (scrollX > this.dataFrame.getWidth()-dataAreaWidth){scrollX = this.dataFrame.getWidth() - dataAreaWidth;}
			if (scrollY > this.dataFrame.getHeight()-dataAreaHeight){scrollY = this.dataFrame.getHeight() - dataAreaHeight;}
			if (scrollX < 0){scrollX = 0;}
			if (scrollY < 0){scrollY = 0;}
			this.scrollChildren(scrollX, scrollY);
		}
	}


	/**
	 * Every scroll path goes through here so the frames stay aligned: the row header follows only
	 * vertical scroll and the column header only horizontal scroll.
	 */
	private void scrollChildren(int x, int y){
		this.dataFrame.scrollTo(x, y);
		this.drawView.scrollTo(x, y);
		this.rowHeaderFrame.scrollTo(0,y);
		this.columnHeaderFrame.scrollTo(x,0);
	}

    /**
     * Ranges are sorted by anchor. Ranges starting on the same row share one CSV line, as paste
     * reads them.
     */
    private void copy(){
        if(this.firstSelected() != null){

            List<Selected> selectedList = new ArrayList<Selected>(this.selectedSet);
            // Sorted by start row, then start column, so lines come out top to bottom.
            Collections.sort(selectedList);

            ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

            StringWriter stringWriter = new StringWriter();
            CSVWriter writer = new CSVWriter(stringWriter);

            List<String> list = new ArrayList<String>();
            for (int i = 0; i < selectedList.size(); i++){
                Selected selected = selectedList.get(i);
				int startRow = mAdapter.getRowIndexFromPosition(selected.selectedPosition);
				int startColumn = mAdapter.getColumnIndexFromPosition(selected.selectedPosition);
				int endRow = mAdapter.getRowIndexFromPosition(selected.selectedEndPosition);
				int endColumn = mAdapter.getColumnIndexFromPosition(selected.selectedEndPosition);
				// Corners are normalised, since a range may store its end above or left of its
				// start.
				if (startRow > endRow){int temp = startRow; startRow = endRow; endRow = temp; }
				if (startColumn > endColumn){ int temp = startColumn; startColumn = endColumn; endColumn = temp; }

				for (int row = startRow; row <= endRow; row++){
					for (int column = startColumn; column <= endColumn; column++){
                        String s = mAdapter.getItemAt(row, column).toString();
                        list.add(s);
                    }
                    // A CSV line is written after each row unless the next range starts on the
                    // same row. Example: one-cell ranges at row 2, columns 1 and 4, produce a
                    // single line with two fields.
                    if (i == (selectedList.size()-1) ||
                            selectedList.get(i+1).getRow() != selected.getRow()){
                        writer.writeNext(list.toArray(new String[0]));
                        list.clear();
                    }
                }
            }
            Logger.v("tableView", "copy clipboard - " +stringWriter.toString());
            // Uses the text clipboard service; the CSV text replaces its contents.
            clipboard.setText(stringWriter.toString());
        }
    }

    private void paste(){

        if(this.firstSelected() != null){
            ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            CharSequence cs = clipboard.getText();
            if (cs != null){
                String s = cs.toString();
                Logger.v("tableView", "paste clipboard - " +s);
                List<String[]> list = new ArrayList<String[]>();

                StringReader stringReader = new StringReader(s);
                // Reading stops at the first read error, end of input or empty line, and the lines
                // read so far are kept.
                CSVReader reader = new CSVReader(stringReader);

                String[] line = null;
                while(true) {
                    try {
                        line = reader.readNext();
                    }catch (Exception e){
                        line = null;
                    }
                    if (line == null || line.length == 0){
                        break;
                    }

                    list.add(line);
                }
                // Empty clipboard text gives no line to paste.
                if (list.size() == 0){
                    return;
                }

                // validation check
                for (int i = 0;i < list.size(); i++){
                    line = list.get(i);
                    for (int j = 0; j < line.length; j++) {
                        String message = mAdapter.validate(line[j]);
                        if (message != null) {
                            alert(message);
                            return;
                        }
                    }
                }


                List<Selected> selectedList = new ArrayList<Selected>(this.selectedSet);
                Collections.sort(selectedList);

                // Cursors into the clipboard lines. The modulo below repeats a small block across
                // a larger range: a single value 5 pasted over a 2 by 3 range fills all six cells
                // with 5.
                int rIndex = 0;
                int cIndex = 0;
                for (int i =0; i < selectedList.size(); i++){
                    Selected selected = selectedList.get(i);

					int startRow = mAdapter.getRowIndexFromPosition(selected.selectedPosition);
					int startColumn = mAdapter.getColumnIndexFromPosition(selected.selectedPosition);
					int endRow = mAdapter.getRowIndexFromPosition(selected.selectedEndPosition);
					int endColumn = mAdapter.getColumnIndexFromPosition(selected.selectedEndPosition);
					if (startRow > endRow){int temp = startRow; startRow = endRow; endRow = temp; }
					if (startColumn > endColumn){ int temp = startColumn; startColumn = endColumn; endColumn = temp; }
					for (int row = startRow; row <= endRow; row++ ){

                        String[] line1 = list.get(rIndex % list.size());
						for (int column = startColumn; column <= endColumn; column++ ){

                            String str = line1[cIndex % line1.length] ;
							Integer pos = mAdapter.getPositionFromRowColumn(row, column);
							if (pos != null) {
				        		// The raw string is stored as is, with no converter or adjustValue
				        		// step, and the cell view is rebound.
				        		mAdapter.setItemAt(str, row, column);
				        		
				        		View v = this.mAdapter.getView(pos, viewList.get(pos), this);
								viewList.set(pos, v);
							}
							cIndex++;
						}
                        // Moves to the next clipboard line after each row, unless the next range
                        // starts on the same row, mirroring how copy joins such ranges into one
                        // line.
                        if (i==(selectedList.size()-1) ||
                                selectedList.get(i+1).getRow() != selected.getRow()){
                            rIndex++;
                            cIndex = 0;
                        }
					}
				}
			}
        }
    }

	private void onSelectCell(MotionEvent event){
		
		int x = (int) event.getX();
		int y = (int) event.getY();

		// data area
		if (!this.textEditing) {
			Set<Selected> newSelectedSet = new HashSet<Selected>();
			if ( isDataArea(x, y) ) {
				Integer pos = this.positionAt(x,y);
				// rowAt and columnAt allow one index past the end, so positions at or beyond the
				// item count are rejected.
				if (pos == null || pos >= mAdapter.getCount()) {
					return;
				}
				newSelectedSet.add(new Selected(pos));
			}
			// column header area
			else if ( isColumnHeaderArea(x, y) ) {
				// A tap above the data table selects the whole column, as one single-cell entry
				// per row.
				Integer column = this.columnAt(x);
				// No column at the left-top corner, nor past the last column of a zoomed-out table.
				if (column == null || column >= mAdapter.getColumnCount()) {
					return;
				}
				for (int i = 0; i < mAdapter.getRowCount(); i++) {
					newSelectedSet.add(new Selected(mAdapter.getPositionFromRowColumn(i, column)));
				}
			}
			// row header area
			else if ( isRowHeaderArea(x, y) ) {
				Integer row = this.rowAt(y);
				// No row under the last row of a zoomed-out table.
				if (row == null || row >= mAdapter.getRowCount()) {
					return;
				}
				for (int i = 0; i < mAdapter.getColumnCount(); i++) {
					newSelectedSet.add(new Selected(mAdapter.getPositionFromRowColumn(row, i)));
				}
			}

			// Drag mode replaces the selection; the next draw paints it.
			if (canSelectByDrag){
				selectedSet.clear();
				selectedSet.addAll(newSelectedSet);
			}else{

				// Toggle mode. For a multi-cell tap, one unselected cell is enough to select every
				// cell; only when all are already selected is the whole group deselected. Example:
				// a column with 2 of 5 cells selected becomes fully selected, and a second tap
				// clears it.
				boolean allSelect = false;
				if (newSelectedSet.size() > 1){

					for (Selected m : newSelectedSet){
						if(!selectedSet.contains(m)) allSelect = true;
					}
				}

				for (Selected m : newSelectedSet){

					if(selectedSet.contains(m)){

						if(!allSelect){
							selectedSet.remove(m);
							drawSelected(m.selectedPosition,false);

							// Deselecting paints the model colour, so a running cell is painted
							// white again afterwards.
							if(getAdapter().getModel().isRunningAt(getAdapter().getRowIndexFromPosition(m.selectedEndPosition),getAdapter().getColumnIndexFromPosition(m.selectedEndPosition))){
								View v = viewList.get(m.selectedEndPosition);
								Logger.v(TAG_LOG,"set cell color white");
								v.setBackgroundResource(R.drawable.cell);
								GradientDrawable drawable = (GradientDrawable)v.getBackground().mutate();
								drawable.setColor(0xffffffff);
								((TextView)v).setTextColor(0xff000000);
							}
						}

					}else {

						selectedSet.add(m);
						drawSelected(m.selectedPosition,true);
					}
				}
			}
		}

        // In edit mode the tapped cell becomes active, its value is loaded into the field and the
        // keyboard is forced open. Only the overlay is redrawn.
        if ( this.textEditing && this.cellEditText != null ) {

            if ( isDataArea(x, y) ) {
                Integer pos = this.positionAt(x,y);
            	if (pos != null){
	                activePosition = pos;
	                Logger.v(TAG_LOG, "onSelectCell - activePosition = " + activePosition);
	                this.cellEditText.setText(mAdapter.getItem(pos).toString());
	                this.cellEditText.setSelection(this.cellEditText.getText().toString().length());
	                
	                this.cellEditText.requestFocus();
	                InputMethodManager manager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	
	                manager.showSoftInput(this.cellEditText, InputMethodManager.SHOW_FORCED);
	                
					Thread tr = new Thread(new Runnable(){
						
						@Override
						public void run() {
							
							mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									
									TableView.this.setWillNotDraw(false);
									TableView.this.drawSelected();
									drawView.invalidate();
								}
							});
						}
					});
					tr.start();
            	}
            }
        }
    }
	
	/**
	 * Makes the tapped data cell active and turns on edit mode; the redraw then lets
	 * redrawCellEditView show the bar and keyboard.
	 */
	private void toEditMode(MotionEvent event) {
		Logger.v("debug", "to edit mode");
		int x = (int) event.getX();
		int y = (int) event.getY();

		// data area
		if ( isDataArea(x, y) ) {
			Integer pos = this.positionAt(x,y);
			if (pos == null || pos >= mAdapter.getCount()) {
				return;
			}

			activePosition = pos;
			Logger.v(TAG_LOG, "toEditMode - activePosition = " + activePosition);
			textEditing = true;

			Thread tr = new Thread(new Runnable(){

				@Override
				public void run() {

					mHandler.post(new Runnable() {

						@Override
						public void run() {
							System.out.println("invalidate!");
							TableView.this.setWillNotDraw(false);
							drawSelected();
							TableView.this.invalidate();
						}
					});
				}
			});
			tr.start();
		}
	}

	private void onDragRange(MotionEvent event) {

		int x = (int) event.getX();
		int y = (int) event.getY();

		Selected selected = this.firstSelected();
		if (selected != null) {

			// Candidate end cell, after the edge margin for the dragged corner has been applied.
			Integer position =
					this.positionAt(x,
									y,
									selected.selectedPosition, selected.selectedEndPosition, this.dragMark);

			if (position == null) {
				Logger.v("debug", "position is null");
			} else if (!selected.selectedPosition.equals(
					this.leftTopDragPointPositionAt(x, y)
			)
					&&
					!selected.selectedPosition.equals(
							this.rightBottomDragPointPositionAt(x, y)
					)
					&&
					!selected.selectedEndPosition.equals(
							this.leftTopDragPointPositionAt(x, y)
					)
					&&
					!selected.selectedEndPosition.equals(
							this.rightBottomDragPointPositionAt(x, y)
					)
					) {

				// Only the end moves; the start stays anchored. The overlay is redrawn through the
				// handler.
				selected.selectedEndPosition = position;


				Thread tr = new Thread(new Runnable() {

					@Override
					public void run() {
						mHandler.post(new Runnable() {

							@Override
							public void run() {

								TableView.this.drawSelected();
								TableView.this.drawView.invalidate();

							}
						});
					}
				});
				tr.start();
			}

		}
	}


	
	private void drawSelected(){

		// Rebuilds the overlay from scratch on each call.
		drawView.clearRects();
		// draw selected range
		if(canSelectByDrag){

			for (Selected selected : selectedSet) {

				int row = mAdapter.getRowIndexFromPosition(selected.selectedPosition);
				int column = mAdapter.getColumnIndexFromPosition(selected.selectedPosition);
				int row2 = mAdapter.getRowIndexFromPosition(selected.selectedEndPosition);
				int column2 = mAdapter.getColumnIndexFromPosition(selected.selectedEndPosition);
				// Normalises the corners. Example: start at row 3, column 5 and end at row 1,
				// column 2 give a rectangle from row 1, column 2 covering 3 rows and 4 columns.
				Rect rect = getRectFromRowColumn(row < row2 ? row : row2,
						column < column2 ? column : column2,
						Math.abs(row - row2) + 1, Math.abs(column - column2) + 1);

				drawView.addRect(rect);

			}
			// Drag handles are hidden while editing.
			drawView.setHasDragPoint(!this.textEditing);
		}
		// The active cell outline is drawn in both selection modes, in a colour taken from the
		// model.
		if (activePosition != null) {
			int row = mAdapter.getRowIndexFromPosition(activePosition);
			int column = mAdapter.getColumnIndexFromPosition(activePosition);
			Rect rect = getRectFromRowColumn(row, column,1,1);

			TableAdapter adapter = getAdapter();

			drawView.setActiveRect(rect);
			drawView.setActivceCellColor(adapter.getModel().activeCellColor(row, column));

		}else{
			drawView.setActiveRect(null);
		}

	}

	/**
	 * Repaints one cell: the selected drawable with white text, or the cell drawable tinted with
	 * the model colour and black text.
	 */
	private void drawSelected(int position, boolean isSelected){
		TextView view = (TextView) viewList.get(position);
		if (isSelected) {
			view.setBackgroundResource(R.drawable.cell_selected);
			view.setTextColor(0xffffffff);
		} else {
			view.setBackgroundResource(R.drawable.cell);
			Integer argb = this.getAdapter().getModel().colorFor(this.getAdapter().getRowIndexFromPosition(position), this.getAdapter().getColumnIndexFromPosition(position));
			GradientDrawable drawable = (GradientDrawable) view.getBackground().mutate();
			drawable.setColor(argb);
			view.setTextColor(0xff000000);
		}
	}
	
	/**
	 * Null when either axis is outside the data area.
	 */
	private Integer positionAt(int x, int y) {
		Integer result;
		Integer row = rowAt(y);
		Integer column = columnAt(x);
		if (row != null && column != null){
			result = mAdapter.getPositionFromRowColumn(row, column);
		}else{
			result = null;
		}
		return result;
	}

	/**
	 * Applies the edge margin while dragging. Example with rightBottom, cell width 100 and end
	 * column 3: at cx 420 the column is 4 but the offset 20 < 36 keeps it at 3; at cx 450 it
	 * becomes 4. leftTop mirrors this toward the right and bottom edges.
	 */
	private Integer positionAt(int x, int y,int startPosition, int endPosition,DragMark dragMark) {
		Integer result;

		int endRow = mAdapter.getRowIndexFromPosition(endPosition);
		int endColumn = mAdapter.getColumnIndexFromPosition(endPosition);

		Integer row = rowAt(y);
		Integer column = columnAt(x);
		if (row != null && column != null){
			if (dragMark == DragMark.rightBottom){

				if (endColumn <= column){
					// Not null here, because it uses the same conditions under which columnAt
					// returned a column.
					int pxFromLeft = pxFromLeftOfCell(x);
					if (pxFromLeft < DRAG_MOVING_TORERANCE){
						column--;
					}
				}

				if (endRow   <= row){
					int pxFromTop  = pxFromTopOfCell(y);
					if (pxFromTop  < DRAG_MOVING_TORERANCE_Y){
						row    --;
					}
				}

			}
			if (dragMark == DragMark.leftTop){

				if (endColumn >= column){
					int pxFromRight = pxFromRightOfCell(x);
					if (pxFromRight < DRAG_MOVING_TORERANCE){
						column++;
					}
				}

				if (endRow >= row){
					int pxFromBottom = pxFromBottomOfCell(y);
					if (pxFromBottom < DRAG_MOVING_TORERANCE_Y){
						row++;
					}
				}

			}

			result = mAdapter.getPositionFromRowColumn(row, column);
		}else{
			result = null;
		}
		return result;
	}
	
	/**
	 * Positions are taken as row-major, row times column count plus column. Example: with 7
	 * columns, position 23 is row 3, column 2. Only Selected uses these two helpers.
	 */
	private int rowFromPosition(int position) {
		return position / mAdapter.getColumnCount();
	}
	private int columnFromPosition(int position) {
		return position % mAdapter.getColumnCount();
	}
	
	/**
	 * Returns null only above the data area. The check uses <= getRowCount, so one row past the
	 * last still yields a row index, and positionAt passes that index on to getPositionFromRowColumn.
	 */
	private Integer rowAt(int y) {

		Integer result = null;
		// Converts a view y to table content y. Example: scroll 120, y 200 and top 50 give cy 270;
		// with cell height 50 that is row 5.
		int cy = this.dataFrame.getScrollY() + y - this.topOfDataTable();
		if (cy >= 0){
			int row = cy/mLayoutParams.getCellHeight();
			if (row <= mAdapter.getRowCount()) {
				result = row;
			}
		}
		return result;
	}
	
	/**
	 * The cell whose top-left corner is within the drag tolerance of the point, or null.
	 */
	private Integer leftTopDragPointPositionAt(int x, int y){

		Integer result;

		Integer row = topDragPointRowAt(y);
		Integer column = leftDragPointColumnAt(x);
		if (row != null && column != null){
			result = mAdapter.getPositionFromRowColumn(row, column);
		}else{
			result = null;
		}
		return result;

	}
	
	private Integer topDragPointRowAt(int y) {
		
		Integer result = null;

		int cy = this.dataFrame.getScrollY() + y - this.topOfDataTable();
		if (cy >= -DRAG_POINT_TORERANCE){
			// Up to 26 px above the table top counts as the top edge of row 0.
			if (cy<0){
				result = 0;
			}else {

				// Offset of cy below the top edge of its row.
				int pxFromCellBottom = cy % mLayoutParams.getCellHeight();

				int row = cy/mLayoutParams.getCellHeight();
				// Not within 26 px of either edge gives null; near the lower edge gives the next
				// row. Example with height 50: cy 270 gives row 5 and cy 290 gives row 6. With
				// height 100, cy 550 is 50 px from both edges, so the result is null.
				if ( pxFromCellBottom > DRAG_POINT_TORERANCE) {
					if ((mLayoutParams.getCellHeight()-pxFromCellBottom) > DRAG_POINT_TORERANCE){
						return result;
					}else{
						row++;
					}
				}

				// Allows rowCount itself, the edge below the last row.
				if ( row <= mAdapter.getRowCount() ) {
					result = row;
				}
			}
		}
		return result;
	}
	
	/**
	 * Column version of topDragPointRowAt, using the same 26 px rule against cell widths.
	 */
	private Integer leftDragPointColumnAt(int x) {
		
		Integer result = null;

		int cx = this.dataFrame.getScrollX() + x - this.leftOfDataTable();
		if (cx >= -DRAG_POINT_TORERANCE){
			if (cx < 0){
				result = 0;
			}else {

				int pxFromCellLeft = cx % mLayoutParams.getCellWidth();

				int column = cx / mLayoutParams.getCellWidth();
				if (pxFromCellLeft > DRAG_POINT_TORERANCE) {
					if ((mLayoutParams.getCellWidth() - pxFromCellLeft) > DRAG_POINT_TORERANCE) {
						return result;
					} else {
						column++;
					}
				}

				if (column <= mAdapter.getColumnCount()) {
					result = column;
				}
			}
		}

		return result;
	}

	private Integer rightBottomDragPointPositionAt(int x, int y){
		
		Integer result;
		
		Integer row = bottomDragPointRowAt(y);
		Integer column = rightDragPointColumnAt(x);
		if (row != null && column != null){
			result = mAdapter.getPositionFromRowColumn(row, column);
		}else{
			result = null;
		}
		return result;
		
	}
	
	private Integer bottomDragPointRowAt(int y) {
		// Shifting up by one cell turns the bottom edge of row r, which is the top edge of row
		// r+1, into a hit on row r.
		return this.topDragPointRowAt(y - mLayoutParams.getCellHeight());
	}
	
	private Integer rightDragPointColumnAt(int x) {
		return this.leftDragPointColumnAt(x - mLayoutParams.getCellWidth());
	}
	
	/**
	 * Null only left of the data area; up to one column past the last still yields an index.
	 */
	private Integer columnAt(int x) {
		Integer result = null;

		int cx = this.dataFrame.getScrollX() + x - leftOfDataTable();
		if ( cx >= 0){
			int column = cx/mLayoutParams.getCellWidth();

			if ( column <= mAdapter.getColumnCount() ) {
				result = column;
			}
		}

		return result;

	}

	/**
	 * Offset from the cell's left edge, from 0 to width-1.
	 */
	private Integer pxFromLeftOfCell(int x){

		Integer result = null;
		int cx = this.dataFrame.getScrollX() + x - leftOfDataTable();
		if ( cx >= 0){
			int column = cx/mLayoutParams.getCellWidth();

			if ( column <= mAdapter.getColumnCount() ) {
				result = cx % mLayoutParams.getCellWidth();
			}
		}

		return result;

	}
	/**
	 * Distance to the cell's right edge, from 1 to width: a point exactly on the left edge returns
	 * the full width.
	 */
	private Integer pxFromRightOfCell(int x){

		Integer result = null;
		int cx = this.dataFrame.getScrollX() + x - leftOfDataTable();
		if ( cx >= 0){
			int column = cx/mLayoutParams.getCellWidth();

			if ( column <= mAdapter.getColumnCount() ) {
				result = mLayoutParams.getCellWidth() - cx % mLayoutParams.getCellWidth();
			}
		}

		return result;

	}
	private Integer pxFromTopOfCell(int y){

		Integer result = null;
		int cy = this.dataFrame.getScrollY() + y - topOfDataTable();
		if ( cy >= 0){
			int row = cy/mLayoutParams.getCellHeight();

			if ( row <= mAdapter.getRowCount() ) {
				result = cy % mLayoutParams.getCellHeight();
			}
		}

		return result;

	}
	/**
	 * Distance to the cell's bottom edge, from 1 to height.
	 */
	private Integer pxFromBottomOfCell(int y){

		Integer result = null;
		int cy = this.dataFrame.getScrollY() + y - topOfDataTable();
		if ( cy >= 0){
			int row = cy/mLayoutParams.getCellHeight();

			if ( row <= mAdapter.getRowCount() ) {
				result = mLayoutParams.getCellHeight() - cy % mLayoutParams.getCellHeight();
			}
		}

		return result;

	}
	
	/**
	 * Both the coordinate tests and the row and column lookups must pass.
	 */
	private boolean isDataArea(int x, int y){
		return (x >= leftOfDataTable() && rowAt(y) != null && y >= topOfDataTable() && columnAt(x) != null);
	}
	
	/**
	 * True only when x is left of the data table; onSelectCell checks the column header first, so
	 * a tap above the table never reaches this test.
	 */
	private boolean isRowHeaderArea(int x, int y){
		boolean result = false;
		if ( x < this.leftOfDataTable()  ) {
			result = true;
		}else{
			if ( rowAt(x) == null ) {
				
			}
		}
		return result;
	}
	
	/**
	 * True whenever y is above the data table, which includes the edit bar area.
	 */
	private boolean isColumnHeaderArea(int x, int y){
		boolean result = false;
		if ( y < this.topOfDataTable() ){
			result = true;
		}else{
			if ( columnAt(y) == null ){

			}
		}
		return result;
	}
	
	/**
	 * The scaled cell width when a row header exists, otherwise 0.
	 */
	private int leftOfDataTable(){
		return mAdapter.hasRowHeader() ? mLayoutParams.getCellWidth() : 0;
	}

	/**
	 * Column header row height plus the edit bar height when the bar is visible.
	 */
	private int topOfDataTable(){
		return mLayoutParams.getCellHeight() + this.getTableOffset();
	}
	
	/**
	 * Clamps to the range 0 to max, where max is the table width minus the visible width plus 10
	 * px. Example: 20 columns of 100 with a 500 px area give max 1510; a table that fits gives 0.
	 */
	private int recalcScrollLeft(int left){
	
		if (left < 0) {left = 0;}
		
		int dataAreaWidth = this.getWidth() - this.leftOfDataTable();
		int dataTableWidth = mLayoutParams.getCellWidth() * mAdapter.getColumnCount();
		
		int maxScrollLeft = 0;
		
		if(dataTableWidth > dataAreaWidth){
            maxScrollLeft =  dataTableWidth - dataAreaWidth + 10;
		}
		
		if(left >= maxScrollLeft) {left = maxScrollLeft;}
	
		return left;
	
	}

	/**
	 * While editing, the keyboard estimate is taken from the visible height so the last rows can
	 * scroll above it. Example: 30 rows of 50, height 800 and top 90 give max 790 normally and
	 * 1190 while editing with a 400 px keyboard.
	 */
	private int recalcScrollTop(int top){
		
		if (top < 0) {top = 0;}
		
		int dataAreaHeight = this.getHeight() - this.topOfDataTable();
		int dataTableHeight = mLayoutParams.getCellHeight() * mAdapter.getRowCount();
		int maxScrollTop = 0 ;

		if (textEditing){
			if (dataTableHeight > dataAreaHeight - this.keyboardHeight()){
				maxScrollTop = dataTableHeight - (dataAreaHeight - this.keyboardHeight());
			}
		}else if (dataTableHeight > dataAreaHeight) {
			maxScrollTop =  dataTableHeight - dataAreaHeight;
		}
		if (top >= maxScrollTop){top = maxScrollTop;}
		
		return top;
		
	}
	
	private int getTopMarginFor(int position) {
		int row = mAdapter.getRowIndexFromPosition(position);
		
		return this.getTopMarginForRow(row);
	}

	private int getTopMarginForRow(int row) {

		return row * mLayoutParams.getCellHeight();

	}
	
	private int getLeftMarginFor(int position) {
		int column = mAdapter.getColumnIndexFromPosition(position);

		return this.getLeftMarginForColumn(column);
	}

	private int getLeftMarginForColumn(int column) {
		int left = column * mLayoutParams.getCellWidth();
        if(!DeviceUtils.isLegacyAPI()){
        }
		return left;
	}


	/**
	 * Rectangle in table content coordinates, with right and bottom exclusive. Example: row 1,
	 * column 2, 3 by 4 cells of 100 by 50 give left 200, top 50, right 600, bottom 200.
	 */
	private Rect getRectFromRowColumn(int row, int column , int rowCount, int columnCount) {
		
		Rect rect = new Rect();
		
		rect.top = mLayoutParams.getCellHeight() * row;
		rect.left = mLayoutParams.getCellWidth() * column;
		rect.bottom = mLayoutParams.getCellHeight() * ( row + rowCount );
		rect.right = mLayoutParams.getCellWidth() * ( column + columnCount );
		
		return rect;
		
	}

	/**
	 * The bar height counts only while the bar is VISIBLE; INVISIBLE and GONE both give 0.
	 */
	private int getTableOffset(){

		int result = 0;

		if(this.cellEditView.getVisibility() == View.VISIBLE)
			result = this.cellEditView.getLayoutParams().height;
		return result;

	}
	
	private int keyboardHeight(){

		// Estimate, not a measured value: half the height when the view is taller than it is wide,
		// otherwise three fifths. Example: 480 tall gives 288.
		return ( this.getHeight() > this.getWidth()) ? this.getHeight()/2 : (int)(this.getHeight() * 3f / 5f);
	}

	/**
	 * For each cell of the range, the converter combines the current and new value, the model
	 * adjusts the result, and the adapter returns an error message or null. The first message is
	 * shown and checking stops.
	 */
	private boolean validate(Selected selected, Object value, CellValueConverter converter){
		boolean result = true;
		int startRow = mAdapter.getRowIndexFromPosition(selected.selectedPosition);
		int startColumn = mAdapter.getColumnIndexFromPosition(selected.selectedPosition);
		int endRow = mAdapter.getRowIndexFromPosition(selected.selectedEndPosition);
		int endColumn = mAdapter.getColumnIndexFromPosition(selected.selectedEndPosition);
		if (startRow > endRow){int temp = startRow; startRow = endRow; endRow = temp; }
		if (startColumn > endColumn){ int temp = startColumn; startColumn = endColumn; endColumn = temp; }
		for (int row = startRow; row <= endRow; row++){
			for (int column = startColumn; column <= endColumn; column++){


				Object curValue = mAdapter.getItemAt(row, column);
				Object testValue = converter.convert(curValue,value);
				testValue = mAdapter.getModel().adjustValue(testValue, row, column);

				String message = mAdapter.validate(testValue);
				if (message != null) {
					result = false;
					alert(message);
					break;
				}

			}
			if (!result){ break;  }
		}
		return result;
	}

	/**
	 * Same conversion as validate, then the result is written and the view rebound; no validation
	 * happens here, since callers validate first.
	 */
	private void setValue(Selected selected,Object value, CellValueConverter converter){
		int startRow = mAdapter.getRowIndexFromPosition(selected.selectedPosition);
		int startColumn = mAdapter.getColumnIndexFromPosition(selected.selectedPosition);
		int endRow = mAdapter.getRowIndexFromPosition(selected.selectedEndPosition);
		int endColumn = mAdapter.getColumnIndexFromPosition(selected.selectedEndPosition);
		if (startRow > endRow){int temp = startRow; startRow = endRow; endRow = temp; }
		if (startColumn > endColumn){ int temp = startColumn; startColumn = endColumn; endColumn = temp; }
		for (int row = startRow; row <= endRow; row++){
			for (int column = startColumn; column <= endColumn; column++){
				Integer pos = mAdapter.getPositionFromRowColumn(row, column);
				
				if (pos != null) {
                    Object curValue = mAdapter.getItemAt(row, column);
                    Object newValue = converter.convert(curValue, value);
                    newValue = mAdapter.getModel().adjustValue(newValue, row, column);
					mAdapter.setItemAt(newValue, row, column);
	        		View v = this.mAdapter.getView(pos, viewList.get(pos), this);
					viewList.set(pos, v);
				}
			}
		}
		
	}
	
	private void alert(String message){
		
		new AlertDialog.Builder(this.getContext())
		    .setIcon(android.R.drawable.ic_dialog_info)
		    .setTitle(R.string.title_alert)
		    .setMessage(message)
		    .setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
		        // The button has no action of its own; the dialog simply closes.
		        public void onClick(DialogInterface dialog, int whichButton) {
 		
		        }
		    })

		    .show();
		
	}

    private InputFilter[] getInputFilters(){

        return new InputFilter[] { new DecimalInputFilter(4,1)};
    }

	private TextWatcher textWatchHandler = new TextWatcher(){
		CharSequence editingValue;
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {

			editingValue = s;

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {

		}

		// Every edit writes the whole field text to the active cell, using a converter that
		// ignores the current value. A rejected value is logged, and validate has already shown
		// its alert.
		@Override
		public void afterTextChanged(Editable s) {
			final String value = cellEditText.getText().toString();
            if (!setValueToActiveCell(value, new CellValueConverter() {

                @Override
                public Object convert(Object currentValue, Object with) {

                    return with;
                }
            })){
                Logger.v(TAG_LOG,"can't apply value + "+ value );
            }

		}
	};

    static class XY {int x; int y;}
    /**
     * Inner class because ordering needs the outer adapter's column count. Start and end may be
     * any two opposite corners of a range.
     */
    public class Selected implements Comparable<TableView.Selected> {
        Integer selectedPosition;
        Integer selectedEndPosition;

        public Selected(int position) {
            this.selectedPosition = this.selectedEndPosition = position;
        }
        public Selected(int selectedPosition, int selectedEndPosition) {
            this.selectedPosition = selectedPosition;
            this.selectedEndPosition = selectedEndPosition;
        }

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o instanceof Selected) {
                Selected other = (Selected)o;
                // Both corners must match in the same order, so the range 3 to 9 is not equal to
                // the range 9 to 3.
                result = selectedEndPosition.equals(other.selectedEndPosition) &&
                        selectedPosition.equals(other.selectedPosition);
            }
            return result;
        }

        @Override
        public int hashCode() {
            // Sum of both corners, which stays consistent with equals.
            return selectedPosition + selectedEndPosition;
        }

        @Override
        public int compareTo(Selected another) {
            // Orders by start row, then start column; the end is ignored. Example with 7 columns:
            // position 9, row 1, comes before position 15, row 2.
            int c = rowFromPosition(this.selectedPosition) - rowFromPosition(another.selectedPosition);
            if (c == 0) {
                c = columnFromPosition(this.selectedPosition) - columnFromPosition(another.selectedPosition);
            }
            return c;
        }

        /**
         * Row and column of the start corner only.
         */
        public int getRow(){ return rowFromPosition(this.selectedPosition);}
        public int getColumn(){ return columnFromPosition(this.selectedPosition);}
    }


    /**
     * Plain sizing and zoom holder, not view layout params. Sizes set here are unscaled bases, and
     * the getters multiply them by the current zoom.
     */
    public static class LayoutParams {

        /**
         * View size and table counts, copied in by each onDraw; they set the minimum zoom and the
         * floor on cell height.
         */
        public int height;
        public int width;
        private int mCellWidth;
        private int mCellHeight;
        private int mColumnHeaderWidth;
        public int rowNum;
        public int columnNum;

        private float scaleFactor = 1f;
        /**
         * Ratio of the zoom after the last multiScaleFactor call to the zoom before it;
         * adjustScrollPosition reads it.
         */
        private float scaleFactorFromPrev = 1f;

        private Context mContext;
        /**
         * Base text size before zoom.
         */
        private int textSize = 18;


        public LayoutParams(Context context) {
            this.mContext = context;
        }

        public void multiScaleFactor(float f){
            Logger.v(TAG_LOG,"multiScaleFactor newScale= "+f);
            float prevScale = this.scaleFactor;

            // Devices flagged by hasScalingBug are limited to zoom 1 through 1.4.
            if(DeviceUtils.hasScalingBug()){
                if(this.scaleFactor*f >= 1.4f){
                    this.scaleFactor = 1.4f;
                }else if(this.scaleFactor*f <= 1f){
                    this.scaleFactor = 1f;
                }else{
                    this.scaleFactor *= f;
                }
            }else{
                // Otherwise the zoom runs from the minimum up to 1.8. The minimum makes every row
                // plus the header row exactly fill the longer dimension. Example: height 800, cell
                // height 40 and 19 rows give a minimum of 1.0. The upper bound is tested first.
                float minScaleFactor;
                if (this.height > this.width){
                    minScaleFactor = ((float)this.height)/(this.mCellHeight*(this.rowNum+1));
                }else{
                    minScaleFactor = ((float)this.width)/(this.mCellWidth*(this.columnNum+1));
                }
                if(this.scaleFactor*f >= 1.8f){
                    this.scaleFactor = 1.8f;
                }else if(this.scaleFactor*f <= minScaleFactor){
                    this.scaleFactor = minScaleFactor;
                }else{
                    this.scaleFactor *= f;
                }
            }
            // Example: zoom 1.5 with factor 1.5 is clamped to 1.8, so the ratio is 1.2.
            this.scaleFactorFromPrev = this.scaleFactor / prevScale;
        }

        public void setCellWidth(int cellWidth) {
            this.mCellWidth = cellWidth;
        }

        public void setCellHeight(int cellHeight) {
            this.mCellHeight = cellHeight;
        }

        public void setTextSize(int textSize) {
            this.textSize = textSize;
        }
        public int getTextSize(){
            return (int)(this.textSize * scaleFactor );
        }

        public void setCellWidthByDpi(int cellWidth) {
            float density = mContext.getResources().getDisplayMetrics().density;
            // Converts dp to pixels, rounding to nearest. Example: 45 dp at density 1.5 becomes
            // 68.
            this.mCellWidth = (int)(cellWidth * density + 0.5f);
        }

        public void setCellHeightByDpi(int cellHeight) {
            float density = mContext.getResources().getDisplayMetrics().density;
            this.mCellHeight = (int)(cellHeight * density + 0.5f);
        }

        public void setTextSizeByDpi(int textSize) {
            float density = mContext.getResources().getDisplayMetrics().density;
            this.textSize = (int)(textSize * density + 0.5f);
        }

        public void setColumnHeaderWidth(int headerWidth) {
            this.mColumnHeaderWidth = headerWidth;
        }

        public void setColumnHeaderWidthByDp(int headerWidth) {
            float density = mContext.getResources().getDisplayMetrics().density;
            this.mColumnHeaderWidth = (int)(headerWidth * density + 0.5f);
        }

        public int getCellWidth() {
            return (int)(this.mCellWidth * scaleFactor);
        }

        public int getCellHeight() {

            // Never less than an even share of the view height, so rows plus the header row can
            // fill the view. Example: height 800 and 9 rows give at least 80, even if the scaled
            // height is 60.
            float calculated = this.mCellHeight * scaleFactor;
            if ( (float)this.height / (this.rowNum + 1) > calculated){
                calculated = (float)this.height / (this.rowNum + 1);
            }

            return (int)(calculated);
        }

        public int getColumnHeaderWidth() {
            return (int)(this.mColumnHeaderWidth * scaleFactor);
        }


    }

}
