/*
 * Renders a round dial gauge with OpenGL ES 1.x. onSurfaceChanged sets an aspect-correct
 * orthographic projection, then each onDrawFrame paints back to front with depth testing off: the
 * rim and face, the scale ring, ticks and labels, the note text, the needle and value readout, and
 * finally the hub and red zone. Range, tick spacing and label text come from the Params object.
 * The reading comes from setValue, where null greys the face and readout and puts the needle at
 * zero. Every text is rasterized to a bitmap, uploaded as a texture, drawn as one quad and deleted
 * within the same call.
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

public class AnalogMeter implements GLSurfaceView.Renderer {
    static final String LOG_TAG = "AnalogMeter";

    /**
     * Last surface size from onSurfaceChanged; the px and OpenGL unit conversions divide by
     * height, so drawing relies on the size being set first, which GLSurfaceView does before it
     * draws frames.
     */
    private int width;
    private int height;
    /**
     * Current reading; null means none, which switches the face and readout to the inactive colors
     * and draws the needle at zero.
     */
    private Integer value;

    /**
     * Scratch buffers for one textured quad, twelve floats for four xyz corners and eight for four
     * uv pairs, reallocated by each text-drawing method before use.
     */
    private FloatBuffer textureVertexBuffer;
    private FloatBuffer coordsBuffer;

    /**
     * Text heights in OpenGL units, turned into pixel font sizes by openGLWidthToPx; on a 400 px
     * tall surface 0.12 gives 24 px, 0.25 gives 50 px and 0.15 gives 30 px.
     */
    private float scaleTextSize = 0.12f;
    private float valueTextSize = 0.25f;
    private float noteTextSize = 0.15f;
    private int scaleFontSize = 24;
    private int valueFontSize = 34;
	private int fontColor = Color.BLACK;
	private int valueFontColor = Color.WHITE;;
	private int inactiveValueFontColor = Color.GRAY;
	private int valueBackgroundColor = Color.BLACK;
	private String noteText;
	private String noneValue;

    /**
     * Radii in OpenGL units, where 1.0 reaches the top and bottom edges of the view: the rim
     * circle, the face that covers it except for a 0.04 ring, the red ring carrying the medium and
     * large ticks, and the outer ring of small ticks.
     */
    private static final float FRAME_RADIUS = 1.0f;
    private static final float METER_RADIUS = 0.96f;
    private static final float METER_SCALE_LINE_RADIUS = 0.87f;
    private static final float METER_SCALE_CIRCLE_RADIUS = 0.94f;

    /**
     * RGBA components in the 0 to 1 range, passed as they are to the drawing helpers.
     */
    private float[] frameColor = {191f / 255f, 191f / 255f, 191f / 255f, 1f};
    private float[] activeMeterColor = {1f, 1f, 1f ,1f};
    private float[] inactiveMeterColor = {127f / 255f, 127f / 255f, 127f / 255f ,1f};
    private float[] centerColor = {31f / 256f, 31f / 256f, 31f / 256f, 1f};
    private float[] scaleColor = {0f, 0f, 0f, 1f};
    private float[] largeScaleColor = {1f, 0f, 0f, 1f};
    private float[] redColor = {1f, 0f, 0f, 1f};

    private float scaleLength = 0.04f;
    private float medimuScaleLength = 0.04f;
    private float largeScaleLength = 0.1f;
    private int scaleWeight = 5;
    private int scaleLineWeight = 5;
    private float centerRadius = 0.15f;
    /**
     * Three RGBA colors back to back, twelve floats, passed as one array to the needle helper.
     */
    private float[] needleColor = {
            1f, 0f, 0f, 1f,
            255f/255f, 165f/255f, 0f, 1f,
            255f/255f, 0f, 0f, 1f
    };
    private float needleLength = 0.85f;
    private float needleCoreLength = 0.25f;
    private float needleWeight = 0.1f;
    /**
     * Passed to every angle helper, so ticks, labels, needle and red zone all share the same
     * sweep.
     */
    private float drawnRatio = 0.75f;

    /**
     * One texture name slot shared by both text methods; each generates, uploads, draws and
     * deletes its texture within the call, so no texture outlives a frame.
     */
    private int[] textures = new int[1];
    private int textureId = 0;

    /**
     * Supplies the dial's range and markings. Max minus min is the span that every angle is
     * computed from. getScale, getMediumScale and getLargeScale divide that span into tick counts
     * and must be nonzero, since integer division by zero throws. scaleTextInterval steps the
     * label loop and must be positive for the loop to end. A null red zone value leaves the red
     * arc out.
     */
    public static interface Params {
        /**
         * get max value
         * @return
         */
        public int getMaxValue();

        /**
         * get min value
         * @return
         */
        public int getMinValue();

        /**
         * get warning value
         * @return
         */
        public Integer getRedZoneValue();

        /**
         * get scale
         * @return
         */
        public int getScale();

        /**
         * get text of scale
         * @param num target value
         * @return
         */
        public String getScaleText(int num);

        /**
         * get interval of scale text
         * @return
         */
        public int scaleTextInterval();

        /**
         * get large scale
         * @return
         */
        public int getLargeScale();

        /**
         * get middle scale
         * @return
         */
        public int getMediumScale();
    }

    /**
     * When null, only the rim, face, scale ring, note text and hub are drawn: no ticks, labels,
     * needle, readout or red zone.
     */
    public Params params;

    public void setValue(Integer value) {
        this.value = value;
    }

    public void setScaleFontSize(int size) {
        this.scaleFontSize = size;
    }

    public void setValueFontSize(int size) {
        this.valueFontSize = size;
    }

    public void setNoneValue(String text) {
        this.noneValue = text;
    }

    /**
     * No setup happens here; all GL state the renderer uses is set while each frame is drawn.
     */
    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        Logger.v(LOG_TAG, "onSurfaceChanged");

        this.width = width;
        this.height = height;

        // Set up the viewport and projection.
        gl10.glViewport(0, 0, width, height);
        gl10.glMatrixMode(GL10.GL_PROJECTION);
        gl10.glLoadIdentity();
        // X spans plus or minus width/height while Y spans plus or minus 1, so one OpenGL unit is
        // the same pixel length on both axes, height/2 as the px conversions below use. Example:
        // 800x400 gives x from -2 to 2.
        final float aspectRatio = (float)width / (float)height;
        // set orthographic.
        gl10.glOrthof(-aspectRatio, aspectRatio, -1, 1, -100, 100);
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        Logger.v(LOG_TAG, "onDrawFrame");

        // The model-view matrix is reset and pushed each frame, so the helpers start from identity
        // and their transforms are dropped by the pop at the end.
        gl10.glMatrixMode(GL10.GL_MODELVIEW);
        gl10.glLoadIdentity();
        gl10.glPushMatrix();

        // Clear background.
        gl10.glClearColor(0.0f, 0.0f, 0.0f, 1f);
        gl10.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        // Without depth testing, later draws cover earlier ones, so the call order below is the
        // layering: face under ticks and text, needle over them, hub and red zone on top.
        gl10.glDisable(GL10.GL_DEPTH_TEST);
        drawFrame(gl10);
        drawValue(gl10);
        drawOther(gl10);

        gl10.glPopMatrix();
    }

    private void drawFrame(GL10 gl10) {
        // The rim circle of radius 1.0 is filled first, and the 0.96 face covers all of it except
        // an outer ring 0.04 wide.
        OpenGLUtils.drawFillCircle(gl10, 0, 0, FRAME_RADIUS, 150, frameColor);
        OpenGLUtils.drawFillCircle(
                gl10, 0, 0, METER_RADIUS, 150,
                value != null ? activeMeterColor : inactiveMeterColor);
        OpenGLUtils.drawCircle(
                gl10, 0, 0, METER_SCALE_LINE_RADIUS, 250, scaleLineWeight, 0.75f, largeScaleColor);
        // With no params there is no range, so no labels or ticks.
        if(params != null) {
            drawTextTextures(gl10);

            // Each call gets the number of divisions as span over step in integer arithmetic; min
            // 0, max 8000 and scale 100 give 80 small divisions, and a step that does not divide
            // the span drops the remainder.
            OpenGLUtils.drawLinesInCircle(gl10, 0, 0, METER_SCALE_CIRCLE_RADIUS, (params.getMaxValue() - params.getMinValue()) / params.getScale(),
                scaleLength, drawnRatio, scaleWeight, scaleColor);
            OpenGLUtils.drawLinesInCircle(gl10, 0, 0, METER_SCALE_LINE_RADIUS, (params.getMaxValue() - params.getMinValue()) / params.getMediumScale(),
                    medimuScaleLength, drawnRatio, scaleWeight, largeScaleColor);
            OpenGLUtils.drawLinesInCircle(gl10, 0, 0, METER_SCALE_LINE_RADIUS, (params.getMaxValue() - params.getMinValue()) / params.getLargeScale(),
                    largeScaleLength, drawnRatio, scaleWeight, largeScaleColor);
        }
        drawNoteText(gl10);
    }

    /**
     * With no params neither needle nor value text is drawn, as drawFrame then draws no scale.
     */
    private void drawValue(GL10 gl10) {
        if(params != null) {
            if (value == null) {
            	drawValueText(gl10, null);
            }
            // The needle angle uses the same span and drawnRatio as the ticks; a null value is
            // drawn at 0.
            OpenGLUtils.drawNeedleInCircle(
                    gl10, 0, 0,
                    (value == null ? 0 : value),
                    params.getMaxValue() - params.getMinValue(),
                    needleLength, needleCoreLength, drawnRatio, needleWeight,
                    needleColor
            );
            drawValueText(gl10, value != null ? value : 0);
        }
    }

    private void drawOther(GL10 gl10) {
        // The hub is drawn after the needle, so it covers the needle's base.
        OpenGLUtils.drawFillCircle(gl10, 0, 0, centerRadius, 150, centerColor);

        // The red arc runs from the angle of the red zone value to the angle of the max value,
        // filled as a band between radius 0.94 and 0.94 minus scaleLength, the same band the small
        // ticks use.
        if(params != null && params.getRedZoneValue() != null) {
            float startAngle = OpenGLUtils.getRadianForCircle(params.getRedZoneValue(), params.getMaxValue() - params.getMinValue(), drawnRatio);
            float endAngle = OpenGLUtils.getRadianForCircle(params.getMaxValue(), params.getMaxValue() - params.getMinValue(), drawnRatio);
            OpenGLUtils.fillTorus(
                    gl10, 0, 0, METER_SCALE_CIRCLE_RADIUS, METER_SCALE_CIRCLE_RADIUS - scaleLength,
                    400,
                    startAngle,
                    endAngle,
                    redColor
            );
        }
    }

    private void drawTextTextures(GL10 gl10) {
        gl10.glPushMatrix();

        gl10.glEnable(GL10.GL_TEXTURE_2D);
        // The color array is turned off while textures draw and turned back on afterwards, because
        // the shape helpers rely on it; the texture coordinate array is turned off, as the shapes
        // have no coordinates past the four of a text quad.
        gl10.glDisableClientState(GL10.GL_COLOR_ARRAY);
        drawScaleTexts(gl10);
        gl10.glDisable(GL10.GL_TEXTURE_2D);
        gl10.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl10.glEnableClientState(GL10.GL_COLOR_ARRAY);

        gl10.glPopMatrix();
    }

    private void drawScaleTexts(GL10 gl10) {
        // Fresh buffers sized for one quad; drawText fills them and points GL at them for each
        // label.
        textureVertexBuffer = OpenGLUtils.allovateFloatBuffer(4 * 3);
        coordsBuffer = OpenGLUtils.allovateFloatBuffer(4 * 2);

		// Label font size in px from scaleTextSize; 0.12 on a 400 px tall surface gives 24 px.
		int pxSize = openGLWidthToPx(scaleTextSize);
        // Labels are pulled inward by 1.2 times the rendered width of one digit, so they clear the
        // large ticks.
        float textSize = pxWidthToOpenGLWidth(OpenGLUtils.getTextSizeOfBitmap("0", pxSize)) * 1.2f;

        Logger.v(LOG_TAG, "scale text - text size (px) - " + pxSize);
        // Labels start at min and step by scaleTextInterval up to and including max; min 0, max
        // 8000 and interval 1000 give nine labels.
        for(int i = params.getMinValue(); i <= params.getMaxValue(); i += params.scaleTextInterval()) {
            // The span passed here is the one the ticks and needle use, so labels sit at their tick
            // angles.
            float textRadian = OpenGLUtils.getRadianForCircle(i, (params.getMaxValue() - params.getMinValue()), drawnRatio);
            float x = OpenGLUtils.getXOfCircle(textRadian, METER_SCALE_LINE_RADIUS - largeScaleLength - textSize);
            float y = OpenGLUtils.getYOfCircle(textRadian, METER_SCALE_LINE_RADIUS - largeScaleLength - textSize);
            drawText(gl10, params.getScaleText(i), x, y, pxSize, fontColor, 0, false);
        }
    }

    /**
     * Draws the readout centered 0.6 below the dial center, at a font size taken from
     * valueTextSize, in the color valueFontColor picks.
     */
    private void drawValueText(GL10 gl10, Integer value) {
        textureVertexBuffer = OpenGLUtils.allovateFloatBuffer(4 * 3);
        coordsBuffer = OpenGLUtils.allovateFloatBuffer(4 * 2);

        // 3/2 PI: straight down from the center
        float radian = 4.712389f;
        float x = OpenGLUtils.getXOfCircle(radian, 0.6f);
        float y = OpenGLUtils.getYOfCircle(radian, 0.6f);

        int pxSize = openGLWidthToPx(valueTextSize);
        gl10.glPushMatrix();

        gl10.glEnable(GL10.GL_TEXTURE_2D);
        gl10.glDisableClientState(GL10.GL_COLOR_ARRAY);
        
        // % 10d pads on the left to ten characters, so 123 becomes seven spaces followed by 123;
        // the quad then samples only the right-hand end of the bitmap.
        if(value != null) {
	        drawValueText(
	        		gl10,
        			String.format("% 10d", value),
	        		x, y, pxSize, valueFontColor(), valueBackgroundColor
	        );
        }
        else {
	        drawValueText(
	        		gl10,
        			"               0",
	        		x, y, pxSize, valueFontColor(), valueBackgroundColor
	        );
        }
        y -= pxWidthToOpenGLWidth(valueFontSize);

        gl10.glDisable(GL10.GL_TEXTURE_2D);
        gl10.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl10.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl10.glPopMatrix();
    }

    /**
     * Draws the optional note in italics at a font size from noteTextSize.
     */
    private void drawNoteText(GL10 gl) {
        if(noteText == null) {
            return;
        }

        textureVertexBuffer = OpenGLUtils.allovateFloatBuffer(4 * 3);
        coordsBuffer = OpenGLUtils.allovateFloatBuffer(4 * 2);

        // 3/2 PI, mirrored above the center
        float radian = 4.712389f;
        float x = 0 - OpenGLUtils.getXOfCircle(radian, 0.35f);
        float y = 0 - OpenGLUtils.getYOfCircle(radian, 0.35f);

        int pxSize = openGLWidthToPx(noteTextSize);
        float textSize = pxWidthToOpenGLWidth(OpenGLUtils.getTextSizeOfBitmap(noteText, pxSize)) * 1f;
        gl.glPushMatrix();

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

        drawText(
                gl,
                noteText,
                x, y, pxSize, fontColor, 0, true
        );

        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glPopMatrix();
    }

    /**
     * Rasterizes text to a bitmap, uploads it as a texture and draws it on one quad centered on x,
     * y; the quad is the font size plus a 20 percent margin tall and samples a strip from the left
     * edge of the bitmap as wide as the text.
     */
    private void drawText(
            GL10 gl10, String text, float x, float y, int fontSize, int color, int backgroundcolor, boolean italic
    ) {
        final float marginRatio = 0.2f;
        gl10.glGenTextures(1, textures, 0);
        textureId = textures[0];

        gl10.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

        Bitmap bitmap = OpenGLUtils.createTextBitmap(text, fontSize, color, true, backgroundcolor, italic);
        // Only the width is read, and it scales both texture axes.
        final int bitmapSize = bitmap.getWidth();
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

        gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
        gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);

        // Alpha blending lets a background color of 0, fully transparent in Android ARGB ints,
        // show the dial through the text.
        gl10.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        gl10.glEnable(GL10.GL_BLEND);
        bitmap.recycle();

        // Italic text is widened by 11 percent so its slant is not cut off; the quad stays
        // centered on the upright width, so the extra width extends to the right.
        final float adjustedSize = OpenGLUtils.getTextSizeOfBitmap(text, fontSize) * (italic ? 1.11f : 1f);
		float textWidth = pxWidthToOpenGLWidth(OpenGLUtils.getTextSizeOfBitmap(text, fontSize));
        float plainTextWidth = pxWidthToOpenGLWidth(adjustedSize);
        // For a 24 px font this is 28.8 px, or 0.144 units on a 400 px tall surface.
        float plainTextHeight = pxHeightToOpenGLHeight(fontSize * (1 + marginRatio));

        float left = x - textWidth / 2.0f;
        float right = left + plainTextWidth;
        float bottom = y - plainTextHeight / 2.0f;
        float top = bottom + plainTextHeight;

        float textureVertex[] = new float[4 * 3];
        // Corners go top-left, bottom-left, top-right, bottom-right, the order GL_TRIANGLE_STRIP
        // needs to cover the rectangle with two triangles.
        textureVertex[0] = left;                          textureVertex[1] = top;                           textureVertex[2] = 0.0f;
        textureVertex[3] = left;                          textureVertex[4] = bottom;                        textureVertex[5] = 0.0f;
        textureVertex[6] = right;                         textureVertex[7] = top;                           textureVertex[8] = 0.0f;
        textureVertex[9] = right;                         textureVertex[10] = bottom;                       textureVertex[11] = 0.0f;

        int textureCoordLength = 0;
        float[] textureCoord = new float[8];
        // u runs from 0 to the text width over the bitmap size; v covers the last fontSize times
        // 1.2 rows, so a 24 px font in a 256 px bitmap spans v from 0.8875 to 1.
        textureCoord[textureCoordLength++] = 0;
        textureCoord[textureCoordLength++] = 1.0f;
        textureCoord[textureCoordLength++] = 0;
        textureCoord[textureCoordLength++] = (bitmapSize - fontSize * (1 + marginRatio)) / bitmapSize;
        textureCoord[textureCoordLength++] = adjustedSize / bitmapSize;
        textureCoord[textureCoordLength++] = 1.0f;
        textureCoord[textureCoordLength++] = adjustedSize / bitmapSize;
        textureCoord[textureCoordLength++] = (bitmapSize - fontSize * (1 + marginRatio)) / bitmapSize;

        textureVertexBuffer.position(0);
        textureVertexBuffer.put(textureVertex);
        textureVertexBuffer.position(0);
        gl10.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVertexBuffer);
        gl10.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        coordsBuffer.position(0);
        coordsBuffer.put(textureCoord);
        coordsBuffer.position(0);
        gl10.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coordsBuffer);
        gl10.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        gl10.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        // A new texture is made for every text on every frame, so deleting it right after the draw
        // keeps textures from piling up.
        gl10.glDeleteTextures(1, textures, 0);
    }

    /**
     * Same texture-quad steps as drawText, but with a 40 percent margin and a window sized to the
     * text of the max value rather than the given text, so every readout uses a quad of the same
     * width.
     */
    private void drawValueText(
            GL10 gl10, String text, float x, float y, int fontSize, int color, int backgroundcolor
    ) {
        final float marginRatio = 0.4f;
        gl10.glGenTextures(1, textures, 0);
        textureId = textures[0];

        gl10.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

        Bitmap bitmap = OpenGLUtils.createTextBitmap(text, fontSize, color, false, backgroundcolor);
        final int bitmapSize = bitmap.getWidth();
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

        gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
        gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);

        gl10.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        gl10.glEnable(GL10.GL_BLEND);
        bitmap.recycle();

        // The width of the max value's text, for example 8000 when max is 8000, sets both the quad
        // width and how much of the bitmap is sampled.
        final float adjustedSize = OpenGLUtils.getTextSizeOfBitmap(""+params.getMaxValue(), fontSize);
		float textWidth = pxWidthToOpenGLWidth(OpenGLUtils.getTextSizeOfBitmap(""+params.getMaxValue(), fontSize));
        float plainTextWidth = pxWidthToOpenGLWidth(adjustedSize);
        float plainTextHeight = pxHeightToOpenGLHeight(fontSize * (1 + marginRatio));

        float left = x - textWidth / 2.0f;
        float right = left + plainTextWidth;
        float bottom = y - plainTextHeight / 2.0f;
        float top = bottom + plainTextHeight;

        float textureVertex[] = new float[4 * 3];
        textureVertex[0] = left;                          textureVertex[1] = top;                           textureVertex[2] = 0.0f;
        textureVertex[3] = left;                          textureVertex[4] = bottom;                        textureVertex[5] = 0.0f;
        textureVertex[6] = right;                         textureVertex[7] = top;                           textureVertex[8] = 0.0f;
        textureVertex[9] = right;                         textureVertex[10] = bottom;                       textureVertex[11] = 0.0f;

        int textureCoordLength = 0;
        float[] textureCoord = new float[8];
        // u runs from 1 minus that width fraction up to 1, the right-hand end of the bitmap; v
        // covers the last fontSize times 1.4 rows, 70 rows for a 50 px font.
        textureCoord[textureCoordLength++] = 1.0f - adjustedSize / bitmapSize;
        textureCoord[textureCoordLength++] = 1.0f;
        textureCoord[textureCoordLength++] = 1.0f - adjustedSize / bitmapSize;
        textureCoord[textureCoordLength++] = (bitmapSize - fontSize * (1 + marginRatio)) / bitmapSize;
        textureCoord[textureCoordLength++] = 1.0f;
        textureCoord[textureCoordLength++] = 1.0f;
        textureCoord[textureCoordLength++] = 1.0f;
        textureCoord[textureCoordLength++] = (bitmapSize - fontSize * (1 + marginRatio)) / bitmapSize;

        textureVertexBuffer.position(0);
        textureVertexBuffer.put(textureVertex);
        textureVertexBuffer.position(0);
        gl10.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVertexBuffer);
        gl10.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        coordsBuffer.position(0);
        coordsBuffer.put(textureCoord);
        coordsBuffer.position(0);
        gl10.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coordsBuffer);
        gl10.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        gl10.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        gl10.glDeleteTextures(1, textures, 0);
    }
    
    /**
     * The width terms cancel, leaving 2 over height per pixel, so 24 px on a 400 px tall surface
     * is 0.12 units.
     */
    private float pxWidthToOpenGLWidth(float px) {
    	return ((float)width / (float)height) * 2f / (float)width * px;
    }
    
    /**
     * Uses the same factor as the width conversion, 2 over height per pixel.
     */
    private float pxHeightToOpenGLHeight(float px) {
    	return 2f / (float)height * px;
    }
    
    /**
     * Inverse of the conversions above, height over 2 pixels per unit, truncated to int; 0.25
     * units on a 400 px tall surface gives 50.
     */
    private int openGLWidthToPx(float openGLWidth) {
    	return (int)( width / ( ( (float)width / (float)height ) * 2 ) * openGLWidth );
    }

    /**
     * The readout is drawn in the inactive gray while there is no value.
     */
    private int valueFontColor() {
    	return value == null ? inactiveValueFontColor : valueFontColor;
    }

	public void setNoteText(String text) {
		this.noteText = text;
	}

}
