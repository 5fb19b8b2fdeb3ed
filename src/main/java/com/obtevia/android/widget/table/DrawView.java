/*
 * Overlay that paints selection outlines and an active-cell outline over a table. Callers add
 * rectangles and set the active one. onDraw strokes every stored rectangle in blue, with corner
 * dots when drag points are on, but only if drag selection was enabled at construction. It then
 * strokes the active rectangle last, so that outline sits on top. None of the setters call
 * invalidate, so changes show on the next redraw.
 */
package com.obtevia.android.widget.table;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class DrawView extends FrameLayout{
	
	/**
	 * Holds the callers' Rect objects themselves; clearRects empties it and also drops the active
	 * rectangle.
	 */
	private List<Rect> rects = new ArrayList<Rect>();
	
	private boolean hasDragPoint = false;
	private Rect activeRect = null;    //TableView上でアクティブ
	private int activceCellColor = Color.argb(255, 0, 51, 204); //blue
	private boolean canSelectByDrag = true;

	public DrawView(Context context,boolean canSelectByDrag) {
		super(context);
		this.canSelectByDrag = canSelectByDrag;
	}
	
	public void addRect(final Rect rect){
		rects.add(rect);
	}
	
	public void setActiveRect(final Rect rect){
		activeRect = rect;
	}
	
	public void clearRects(){
		rects.clear();
		activeRect = null;
	}
	
	public void setHasDragPoint(final boolean f){
		this.hasDragPoint = f;
	}
	public void setActivceCellColor(int activceCellColor) {
		this.activceCellColor = activceCellColor;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		this.setBackgroundColor(Color.TRANSPARENT);
		
		if(canSelectByDrag){
			for(Rect rect  : rects){
				drawRect(rect,canvas);
			}
		}
	    
	    drawActiveRect(activeRect,canvas);
	}

	private void drawRect(Rect rect,Canvas canvas){
		Paint paint = new Paint();
		if(this.canSelectByDrag){
	        paint.setColor(Color.argb(255, 0, 51, 204)); //blue
	        paint.setStyle(Paint.Style.STROKE);
	        paint.setStrokeWidth(5);
			canvas.drawRect(rect, paint);
		    if(hasDragPoint){
	        	paint.setStyle(Paint.Style.FILL);
	        	// Dots of radius 6 mark the top-left and bottom-right corners.
	        	canvas.drawCircle(rect.left,rect.top,6, paint);
			    canvas.drawCircle(rect.right,rect.bottom,6, paint);
		    }
		}
	}

	private void drawActiveRect(Rect rect,Canvas canvas){
		// No active outline is drawn until setActiveRect is given a non-null Rect.
		if (rect != null){
	            Paint paint = new Paint();
	            paint.setColor(activceCellColor);
	            paint.setStyle(Paint.Style.STROKE);
	            paint.setStrokeWidth(6);
	            canvas.drawRect(rect, paint);
		}
	}
}
