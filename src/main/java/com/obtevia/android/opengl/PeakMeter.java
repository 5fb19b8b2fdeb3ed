/*
 * Draws a horizontal peak meter with GLSurfaceView: a white band that grows taller from left to
 * right, a fill up to the current value, gray ticks at quarter points, and labels at the minimum,
 * middle and maximum. onSurfaceChanged sets a projection where x runs from 0 to the aspect ratio
 * and y from 0 to 1, and every geometry helper works in those units. Each frame draws the band,
 * then the value, then the scale, so each later part paints over the earlier ones. The fill needs
 * both value and params, and the labels need params.
 */
package com.obtevia.android.opengl;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import com.obtevia.enigma.Logger;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PeakMeter implements GLSurfaceView.Renderer{

    /**
     * drawValue and drawScale read only the min and max values from this.
     */
    public interface Params{
    	int getMaxValue();
    	int getMinValue();
    	int getScale();
    	String getScaleText(int scaledValue);
    	int scaleTextInterval();
    }
    /**
     * While null, only the band and ticks are drawn.
     */
    public Params params;
    
	/**
	 * Holds four texture pairs for a label quad; drawScale allocates it before drawText writes
	 * into it.
	 */
	private FloatBuffer coordsBuffer;
    private FloatBuffer textureVertexBuffer;
    
    private int scaleFontSize = 24;
    /**
     * Null leaves the meter unfilled.
     */
    private Integer value;
    private int fontColor =  Color.WHITE;
	private int frameColor =  Color.WHITE;
	/**
	 * Width over height, and also the right edge of the meter in GL x; it is zero until
	 * onSurfaceChanged runs.
	 */
	private float aspectRatio;
	private int width; // in pixcel
	private int height; // in pixcel
    
    /**
     全ピークメーターの大きさに対する、メインメーター横棒幅の割合
     */
    static final float METER_LEFT = 0.0f;
    static final float METER_RIGHT = 1.0f;
    /**
     * Height of each tapered triangle in GL y; with METER_TOP 0.7 the rectangle spans y 0.15 to
     * 0.55, and the band reaches its full height of 0 to 0.7 only at the right edge.
     */
    static final float RATIO_METER_TRIANGLE = 0.15f;
    static final float METER_TOP = 0.7f;
    static final float METER_BOTTOM = 0.0f;

    static final String LOG_TAG = "PeakMeter";
	
    public void setValue(Integer value){
    	this.value = value;
    }
    
    public void setScaleFontSize(int scaleFontSize){
    	this.scaleFontSize = scaleFontSize;
    }

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
        Logger.v(LOG_TAG, "onSurfaceChanged");
		this.width = width;
		this.height = height;
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Float division keeps the fraction; 800 by 200 pixels gives 4.0, so one GL unit is 200
        // pixels on both axes.
        aspectRatio = (float) width / (float) height;
        gl.glOrthof(0, aspectRatio, 0, 1, -100.0f, 100.0f);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glPushMatrix();
        
   		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
   		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        // With depth testing off, draw order alone decides which shape ends up on top.
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        
   		drawFrame(gl);
        drawValue(gl);
        // Must follow drawValue to stay above the fill, and it allocates the buffers that drawText
        // uses.
        drawScale(gl);
        
        gl.glPopMatrix();
	}

	/**
	 * With aspect ratio 4, x(0.25) = 0 + 4 * 0.25 = 1.0.
	 */
	private float x(float hrPct){ // open gl 座標値を返す
		return left()  + scale(hrPct);
	}
	
	/**
     * ピークメーター表示全体（ラインも含む）の上端
     */
	private float topOfMeter(){
		return METER_TOP;
	}
	private float bottomOfMeter(){
		return METER_BOTTOM;
	}
	
	/**
	 ピークメーター塗りつぶし上端（ラインを含まない）
	 */
	private float topOfRectangle(){
		return bottomOfUpperTriangle();
	}
	/**
	 ピークメーター塗りつぶし末端（ラインを含まない）
	 */
	private float bottomOfRectanhle(){
		return topOfLowerTriangle();
	}	
	/**
	 上部三角形塗りつぶし末端（ラインを含まない）
	 */
	private float bottomOfUpperTriangle(){
		return topOfMeter() - RATIO_METER_TRIANGLE;
	}
	/**
	 下部三角形塗りつぶし上端（ラインを含まない）
	 */
	private float topOfLowerTriangle(){
		return bottomOfMeter() + RATIO_METER_TRIANGLE;
	}	
	private float right(){
		return left() + (aspectRatio * (METER_RIGHT - METER_LEFT));
	}
	private float left(){
		return aspectRatio * METER_LEFT;
	}
	private float scale(float hrPct){
		return (right() - left()) * hrPct;
	}
	/**
	 上端 （ラインを含まない）
	 */
	private float top(float hrPct){
		// The upper edge climbs along the triangle's slope: 0 gives 0.55, 0.5 gives 0.625, 1 gives
		// 0.7.
		return topOfMeter() - RATIO_METER_TRIANGLE * (1-hrPct);
	}
	/**
	 下端 （ラインを含まない）
	 */
	private float bottom(float hrPct){
		// Mirrors top: 0 gives 0.15, 0.5 gives 0.075, 1 gives 0.
		return bottomOfMeter() + RATIO_METER_TRIANGLE * (1-hrPct);
	}
	
	private float right(float hrPct){
		return x(hrPct);
	}
	
	static float scales[] = {0.25f, 0.5f, 0.75f};
	/** 値記述位置をパーセントで示す */
	static float scalesForText[] = {0.0f, 0.5f, 1.0f};

    private float[] meterColor = new float[]{
    		1.0f,	// r
    		1.0f,	// g
    		1.0f,	// b
    		1.0f,	// a
    };
    
    /**
     * Green is 153/256, about 0.6, with red full and blue off.
     */
    private float[] valueColor = new float[]{
    		1.0f,		// r
    		153.0f / 256.0f,// g
    		0.0f,		// b
    		1.0f,		// a
    };
    
    private float[] scaleColor = new float[]{
    		0.4140625f, 0.4140625f, 0.4140625f, 1.0f,
    };
    
    private float[] redColor = new float[]{
    		1.0f,	// r
    		0.0f,	// g
    		0.0f,	// b
    		1.0f,	// a
    };

    private float scaleLength = 0.08f;
    private int scaleWeight = 5;
    
	/**
	 ピークメーター表示
	 */
    private void drawFrame(GL10 gl){
    	// The upper triangle's top edge rises from (left, 0.55) to (right, 0.7), and the lower one
    	// falls from (left, 0.15) to (right, 0).
    	OpenGLUtils.drawFillRectangle(gl, left(), topOfRectangle(), right(), bottomOfRectanhle(), meterColor);
    	OpenGLUtils.drawFillTriangle(gl, left(), bottomOfUpperTriangle(), right(), topOfMeter(), right(), bottomOfUpperTriangle(), meterColor);
    	OpenGLUtils.drawFillTriangle(gl, left(), topOfLowerTriangle(), right(), topOfLowerTriangle(), right(), bottomOfMeter(), meterColor);
    }
    
    /**
     現在値までをメーター上に塗りつぶして表示
     */
    private void drawValue(GL10 gl){
    	if(params != null && value != null){
    		float pressingValuePercent;
    			// Value 30 with min 0 and max 120 gives 0.25.
    			pressingValuePercent = (float) (value - params.getMinValue()) / (float) (params.getMaxValue() - params.getMinValue());
    		
    		OpenGLUtils.drawFillRectangle(gl, left(), topOfRectangle(), right(pressingValuePercent), bottomOfRectanhle(), valueColor);
    		// The right corners use top and bottom at the same fraction, so the fill follows the
    		// band's slope.
    		OpenGLUtils.drawFillTriangle(gl, left(), bottomOfUpperTriangle(), right(pressingValuePercent), top(pressingValuePercent), right(pressingValuePercent), bottomOfUpperTriangle(), valueColor);
    		OpenGLUtils.drawFillTriangle(gl, left(), topOfLowerTriangle(), right(pressingValuePercent), topOfLowerTriangle(), right(pressingValuePercent), bottom(pressingValuePercent), valueColor);	
    	}
    }
    	
	/**
     目盛り表示（色つき）
     ＋目盛りの数字を表示
     */
    private void drawScale(GL10 gl)
    {
    	// Sized for one quad: 4 vertices of 3 floats, and 4 texture pairs of 2 floats; all three
    	// labels reuse them.
    	textureVertexBuffer = OpenGLUtils.allovateFloatBuffer(4 * 3);
    	coordsBuffer = OpenGLUtils.allovateFloatBuffer(8);
    	 for (float pct: scales)
    	 {
           // At 0.5 the tick runs from y 0.625 down to 0.075.
           OpenGLUtils.drawLine(gl, x(pct), top(pct), x(pct), bottom(pct), 1, scaleColor);
    	 }
    	// With no params there is no range to label.
    	if(params == null){
    		return;
    	}
    	
   	 	// Labels are textured, so the color array is turned off; both settings are restored after
   	 	// the loop.
   	 	gl.glEnable(GL10.GL_TEXTURE_2D);
   	 	gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
   	 
        for (float pct: scalesForText)
        {
        	// The value is truncated to int; min 0 and max 120 give labels 0, 60 and 120.
        	int value = (int)(pct * (params.getMaxValue() - params.getMinValue())) + params.getMinValue();
            float shift = 0.0f;
    		// drawText centers text on x, so the end labels move half their width inward to stay
    		// within the meter's ends; exact float comparison holds because pct comes straight
    		// from scalesForText.
    		if(pct == 1.0f) shift = -pxWidthToOpenGLWidth(OpenGLUtils.getTextSizeOfBitmap(""+value, scaleFontSize))/2;
            	else if(pct == 0.0f) shift = pxWidthToOpenGLWidth(OpenGLUtils.getTextSizeOfBitmap(""+value, scaleFontSize))/2;
            // The label's bottom sits on the band's top edge.
            drawText(gl, ""+value, x(pct)+shift, top(pct), scaleFontSize, fontColor);
        }
        
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
     }
	 
	/**
	 テクスチャを用いて文字列を描く
	 * 
	 * @param text
	 * @param x 横位置センターの OpenGL座標値
	 * @param y 下端の OpenGL座標値
	 * @param pxHeight
	 * @param fontColor
	 */
	private void drawText(GL10 gl, String text, float x, float y, int pxHeight, int fontColor){
		float longerFontMergin = 0.2f;
		// Each label gets a fresh texture, which is deleted once it is drawn.
		gl.glGenTextures(1, textures, 0);
		textureId = textures[0];
	    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
	    Bitmap bitmap = OpenGLUtils.createTextBitmap(text, pxHeight, fontColor, true);
	    int widthOfFontRegione = bitmap.getWidth();
	    // Uploading copies the pixels to GL, so the bitmap can be recycled below.
	    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable(GL10.GL_BLEND);
        
        bitmap.recycle();

        // アスペクト・スケールを維持する
        float widthOfShowedText = pxWidthToOpenGLWidth(OpenGLUtils.getTextSizeOfBitmap(text, pxHeight));
        // w spans the whole bitmap, while the shift uses the measured text width, so the text
        // itself is centered on x.
        float w = pxWidthToOpenGLWidth(widthOfFontRegione);
        // The font size plus 20 percent, as GL height: 24 px at a view height of 200 gives 28.8 /
        // 200 = 0.144.
        float h = pxHeightToOpenGLHeight(pxHeight * (1+longerFontMergin));

        // Top-left, bottom-left, top-right, bottom-right make two triangles as a strip.
        final float vertices[] = {
        		x-widthOfShowedText/2,  y+h, 0.0f,
        		x-widthOfShowedText/2,  y, 0.0f,
        		x+w-widthOfShowedText/2,y+h, 0.0f,
        		x+w-widthOfShowedText/2,y, 0.0f,
        		};
        // v runs from 1 down to 1 minus pxHeight * 1.2 over the bitmap width; a 128 px bitmap at
        // 24 px gives 0.775.
        float textures2[] = {
        		0f, 1f,
        		0f, (widthOfFontRegione - pxHeight * (1+longerFontMergin))/widthOfFontRegione,
        		1f, 1f,
        		1f, (widthOfFontRegione - pxHeight * (1+longerFontMergin))/widthOfFontRegione,
        };

        // Rewinding before and after the put fills the buffer from its start and leaves it
        // readable from the first vertex.
        textureVertexBuffer.position(0);
        textureVertexBuffer.put(vertices);
		textureVertexBuffer.position(0);

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVertexBuffer);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		coordsBuffer.position(0);
		coordsBuffer.put(textures2);
		coordsBuffer.position(0);
		
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coordsBuffer);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        
        gl.glDeleteTextures(1, textures, 0);
	}
	
	private int[] textures = new int[1];
	private int textureId   = 0;
	/**
	 * @param px
	 * @return Open GL座標値
	 */
	private float pxWidthToOpenGLWidth(float px){
		// Since aspectRatio is width / height, this equals px / height, the same scale as the y
		// axis; 24 px at a view height of 200 gives 0.12.
		return aspectRatio / width * px;
	}

	/**
	 * @param px
	 * @return Open GL座標値
	 */
	private float pxHeightToOpenGLHeight(float px){
		return 1.0f / height * px;
	}	
}
