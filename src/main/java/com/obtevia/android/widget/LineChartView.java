/*
 * Draws a line chart from a ChartModel in five passes: frame, inner grid lines, scale labels, the
 * data line with point dots, and two axis notes. Every position comes from margins and a linear
 * mapping. The margins are derived from fontSize and from the width of the last Y scale title. The
 * mapping stretches the model's first-to-last X and Y scale values across the chart area. setModel
 * must be called before the view draws, because every pass reads the model. The setters only store
 * fields, which take effect at the next onDraw.
 */
package com.obtevia.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.obtevia.android.model.ChartModel;

/**
 * チャートViewクラス
 */
public class LineChartView extends View {

	/**
	 * コンストラクタ
	 * @param context ...
	 */
	public LineChartView(Context context) {
		super(context);
		init();
	}

	/**
	 * コンストラクタ
	 * @param context ...
	 * @param attrs ...
	 */
	public LineChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * コンストラクタ
	 * @param context ...
	 * @param attrs ...
	 * @param defStyle ...
	 */
	public LineChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/*
	 * (非 Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Order sets layering: the data line is drawn over the grid, and the axis notes are drawn
		// last, on top of everything.
		drawFrame(canvas);
		drawScaleLines(canvas);
		drawScaleTitle(canvas);
		drawValue(canvas);
		drawScaleNote(canvas);
	}



	/**
	 * モデルをセット
	 * @param model ...
	 */
	public void setModel(ChartModel model) {
		this.model = model;
	}



	/** 線の色 */
	private int lineColor = Color.argb(0xFF, 0x00, 0x00, 0xFF);

	private int scaleLineColor = Color.argb(0xFF, 0xCC, 0xCC, 0xCC);

	private String xAxisNote = "";

	private String yAxisNote = "";

	private int frameColor = Color.argb(0xFF, 0x00, 0x00, 0x00);

	private static final float FRAME_LINE_WIDTH = 2f;

	/** フォントサイズ */
	private int fontSize = 24;

	private int axisNoteTextSize = 24;

	/** モデル */
	ChartModel model;

	/**
	 * フォントサイズをセット
	 * @param size ...
	 */
	public void setFontSize(int size) {
		this.fontSize = size;
	}

	/**
	 * ライン色をセット
	 * @param lineColor ...
	 */
	public void setLineColor(int lineColor) {
		this.lineColor = lineColor;
	}

	/**
	 * スケールラインカラーをセット
	 * @param scaleLineColor ...
	 */
	public void setScaleLineColor(int scaleLineColor) {
		this.scaleLineColor = scaleLineColor;
	}

	/**
	 * フレームカラーをセット
	 * @param frameColor ...
	 */
	public void setFrameColor(int frameColor) {
		this.frameColor = frameColor;
	}

	/**
	 * X軸の注記をセット
	 * @param xScaleText ...
	 */
	public void setXAxisNote(String xScaleText) {
		this.xAxisNote = xScaleText;
	}

	/**
	 * Y軸の注記をセット
	 * @param yScaleText ...
	 */
	public void setYAxisNote(String yScaleText) {
		this.yAxisNote = yScaleText;
	}

	/**
	 * 軸注記の文字サイズをセット
	 * @param scaleTextSize ...
	 */
	public void setAxisNoteTextSize(int scaleTextSize) {
		this.axisNoteTextSize = scaleTextSize;
	}

	/**
	 * 初期設定
	 */
	private void init() {
	}

	/**
	 * スケール線を描画
	 * @param canvas ...
	 */
	private void drawScaleLines(Canvas canvas) {

		Paint paint = new Paint();
		paint.setColor(scaleLineColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1.0f);

		// The loop runs from 1 to count minus 2. The first and last scale values map exactly onto
		// the left and right frame edges, which drawFrame already draws.
		for (int i = 1; i < model.getXScaleCount() - 1; i++) {
			float x = xFor(model.getX(i));
			canvas.drawLine(x, topOfChart(), x, bottomOfChart(), paint);
		}

		// The first and last Y scale values map onto the bottom and top frame edges, so only the
		// inner lines are drawn.
		for (int i = 1; i < model.getYScaleCount() - 1; i++) {
			float y = yFor(model.getYWithIndex(i));
			canvas.drawLine(leftOfChart(), y, rightOfChart(), y, paint);
		}
	}

	/**
	 * 枠線を書く
	 * @param canvas ...
	 */
	private void drawFrame(Canvas canvas) {

		Paint paint = new Paint();
		paint.setColor(frameColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(FRAME_LINE_WIDTH);

		canvas.drawRect(leftOfChart(), topOfChart(), rightOfChart(), bottomOfChart(), paint);
	}

	/**
	 * 目盛りタイトルを書く
	 * @param canvas ...
	 */
	private void drawScaleTitle(Canvas canvas) {

		Paint paint = new Paint();
		// Scale titles are always black, independent of frameColor and lineColor.
		paint.setColor(Color.argb(0xFF, 0x00, 0x00, 0x00));
		paint.setStyle(Paint.Style.STROKE);
		paint.setTextSize(fontSize);

		// X軸
		for (int i = 0; i < model.getXScaleCount(); i++) {
			float x = xFor(model.getX(i));
			String xScaleString = model.getXScaleTitle(i).toString();
			// Each X label is centred on its grid position, with its baseline 2 pixels above the
			// bottom of the view.
			canvas.drawText(xScaleString, x - getTextWidth(xScaleString, this.fontSize) / 2, yOfXAxitTitle(), paint);
		}

		// Y軸
		for (int i = 0; i < model.getYScaleCount(); i++) {
			float y = yFor(model.getYWithIndex(i));
			String yScaleString = model.getYScaleTitle(i).toString();
			// Each Y label starts 2 pixels from the left edge. Its baseline sits fontSize/2 below
			// the grid line (integer division, 12 for 24), which roughly centres the text on the
			// line.
			canvas.drawText(yScaleString, 2, y + fontSize / 2, paint);
		}
	}

	/**
	 * スケールのテキストを表示
	 * @param canvas ...
	 */
	private void drawScaleNote(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(Color.argb(0xFF, 0x88, 0x88, 0x88));
		paint.setStyle(Paint.Style.STROKE);
		paint.setTextSize(axisNoteTextSize);
		// Y軸スケールタイトル
		canvas.drawText(yAxisNote, xOfYAxisNote(), yOfYAxitNote(), paint);
		// The X note is right-aligned inside the chart, just above its bottom edge.
		canvas.drawText(xAxisNote, xOfXAxisNote(), yOfXAxitNote(), paint);
	}

	/**
	 * 値を書く
	 * @param canvas ...
	 */
	private void drawValue(Canvas canvas) {

		Paint paint = new Paint();
		paint.setColor(lineColor);
		paint.setStrokeWidth(3f);

		// Each point is joined to the next one; the last point gets only its dot. getYWithX
		// receives the index i, not an X value.
		for (int i = 0; i < model.getXScaleCount(); i++) {
			float x1 = xFor(model.getX(i));
			float y1 = yFor(model.getYWithX(i));
			if (i < model.getXScaleCount() - 1) {
				float x2 = xFor(model.getX(i + 1));
				float y2 = yFor(model.getYWithX(i + 1));
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawLine(x1, y1, x2, y2, paint);
			}
			paint.setStyle(Paint.Style.FILL);
			// A filled dot of radius 4 marks every data point.
			canvas.drawCircle(x1, y1, 4, paint);
		}
	}

	/**
	 * xの位置を取得
	 * @return ...
	 */
	private float xFor(int val) {
		float ret = leftOfChart();
		// Linear mapping from the first-to-last X scale span onto the chart width. For example,
		// with X scale 0..100, leftOfChart 30 and width 200, the value 25 maps to 30 + 200 × 0.25
		// = 80. When the first and last values are equal, max is 0 and the float division yields
		// Infinity or NaN.
		int max = model.getX(model.getXScaleCount() - 1) - model.getX(0);
		int newVal = val - model.getX(0);
		ret = ret + getChartWidth() * ((float) newVal / max);
		return ret;
	}

	/**
	 * yの位置を取得
	 * @return ...
	 */
	private float yFor(int val) {
		float ret = topOfChart();
		int max = model.getYWithIndex(model.getYScaleCount() - 1) - model.getYWithIndex(0);
		int newVal = val - model.getYWithIndex(0);
		// The mapping is inverted because screen y grows downward. For example, with top 16,
		// height 200 and Y scale 0..50, the value 10 maps to 16 + (200 − 200 × 0.2) = 176.
		ret = ret + (getChartHeight() - getChartHeight() * ((float) newVal / max));
		return ret;
	}

	/**
	 * チャートの上部位置を取得
	 * @return position
	 */
	private float topOfChart() {
		return topMargin();
	}
	
	/**
	 * チャート下部位置を取得
	 * @return position
	 */
	private float bottomOfChart() {
		return topOfChart() + getChartHeight();
	}

	/**
	 * チャート左部位置を取得
	 * @return ...
	 */
	private float leftOfChart() {
		return leftMargin();
	}

	/**
	 * チャート右部位置を取得
	 * @return ...
	 */
	private float rightOfChart() {
		return leftMargin() + getChartWidth();
	}

	/**
	 * X軸タイトルのY位置を取得
	 * @return ...
	 */
	private float yOfXAxitTitle() {
		// The X labels' baseline is 2 pixels above the view's bottom, inside the bottom margin.
		return getHeight() - 2;
	}
	
	/**
	 * トップマージンを取得
	 * @return ...
	 */
	private float topMargin() {
		// 4 / 6f is float division (int 4/6 would be 0); with fontSize 24 this gives 16.
		return fontSize * (4 / 6f);
	}
	
	/**
	 * ボトムマージンを取得
	 * @return ...
	 */
	private float bottomMargin() {
		// 1.2 × fontSize leaves room for the X labels below the chart; with fontSize 24 this gives
		// 28.8.
		return fontSize * 1.2f;
		
	}
	
	/**
	 * レフトマージンを取得
	 * @return ...
	 */
	private float leftMargin() {
		// The left margin is sized from the last Y scale title only, at 1.2 times its width.
		return getTextWidth(model.getYScaleTitle(model.getYScaleCount() - 1).toString(), fontSize) * 1.2f;
	}
	
	/**
	 * ライトマージンを取得
	 * @return ...
	 */
	private float rightMargin() {
		return getTextWidth(model.getYScaleTitle(model.getYScaleCount() - 1).toString(), fontSize) * (4 / 6f);
	}
	
	/**
	 * チャートの縦幅を得る
	 * @return ...
	 */
	private int getChartHeight() {
		// The cast truncates. For example, height 300 − 16 − 28.8 = 255.2 becomes 255.
		return (int)(getHeight() - topOfChart() - bottomMargin());
	}
	
	/**
	 * チャートの横幅を得る
	 * @return ...
	 */
	private int getChartWidth() {
		return (int)(getWidth() - leftMargin() - rightMargin());
	}

	/**
	 * Y軸スケールタイトルのY位置を取得
	 * @return ...
	 */
	private float yOfYAxitNote() {
		// The Y note sits one note-size below the chart top, near the upper left corner.
		return topOfChart() + axisNoteTextSize;
	}

	/**
	 * Y軸スケールタイトルのX位置を取得
	 * @return ...
	 */
	private float xOfYAxisNote() {
		// axisNoteTextSize / 2 is integer division, so an odd size loses half a pixel.
		return leftOfChart() + axisNoteTextSize / 2;
	}

	/**
	 * X軸スケールタイトルのY位置を取得
	 * @return ...
	 */
	private float yOfXAxitNote() {
		return bottomOfChart() - axisNoteTextSize / 2;
	}

	/**
	 * X軸スケールタイトルのX位置を取得
	 * @return ...
	 */
	private float xOfXAxisNote() {
		// The note ends half a note-size short of the chart's right edge.
		return rightOfChart() - getTextWidth(xAxisNote, axisNoteTextSize) - axisNoteTextSize / 2;
	}

	/**
	 * テキストの幅を返す
	 * @param text ...
	 * @param fontSize ...
	 * @return ...
	 */
	private int getTextWidth(String text, int fontSize) {
		int ret = 0;
		Paint paint = new Paint();
		paint.setTextSize(fontSize);
		float[] widths = new float[text.length()];
		paint.getTextWidths(text.toString(), widths);
		for (int i = 0; i < widths.length; i++) {
			// The compound assignment casts the running sum back to int at each step. For example,
			// widths 5.6 and 5.6 give 5, then (int)(5 + 5.6) = 10.
			ret += widths[i];
		}
		return ret;
	}

}
