/*
 * Draws a 3D surface chart from a Chart3DModel with the OpenGL ES 1.x fixed-function pipeline.
 * Each onDrawFrame call sizes fresh vertex and color buffers from the count methods, fills them
 * with three grid walls (XY, YZ, XZ) and the value surface, and replays them with glDrawArrays.
 * The draw loops mirror the fill loops exactly, so vertex indices line up. Text labels are drawn
 * first, each as a textured quad made from a bitmap. onSurfaceChanged must run before drawing,
 * because every extent and pixel conversion reads width and height. Model events only request a
 * redraw, and the model is read again on each frame.
 */
package com.obtevia.android.opengl;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;

import com.obtevia.android.event.Chart3DMOdelEvent;
import com.obtevia.android.event.Chart3DModelListener;
import com.obtevia.android.model.Chart3DModel;
import com.obtevia.enigma.Logger;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Chart3D implements GLSurfaceView.Renderer, Chart3DModelListener {

	static final String LOG_TAG = "Chart3D";

	/**
	 * Used only to ask for a redraw when the model reports a change.
	 */
	GLSurfaceView view;

	/**
	 * Surface size in pixels, stored by onSurfaceChanged; all chart extents and pixel-to-GL
	 * conversions divide by height.
	 */
	private int width;
	private int height;
	/**
	 * Half-extents of the chart box in GL units when width <= height; the X value is also
	 * multiplied by the aspect ratio, e.g. 1080x1920 gives ratio 0.5625, so maxX ≈ 0.366, maxY =
	 * 0.8, maxZ = 0.85.
	 */
	static final float Chart_RATIO_TO_RENDERING_X = 0.65f;
	static final float Chart_RATIO_TO_RENDERING_Y = 0.8f;
	static final float Chart_RATIO_TO_RENDERING_Z = 0.85f;

	/**
	 * Half-extents used when width > height, e.g. 1920x1080 gives ratio ≈ 1.778, so maxX ≈ 1.422,
	 * maxY = 0.75, maxZ = 0.75.
	 */
	static final float Chart_RATIO_TO_RENDERING_X_HOR = 0.8f;
	static final float Chart_RATIO_TO_RENDERING_Y_HOR = 0.75f;
	static final float Chart_RATIO_TO_RENDERING_Z_HOR = 0.75f;
	
	/**
	 * RGBA components in 0..1 for the color array, four floats per vertex; the back walls use the
	 * lighter gray and the floor uses the darker one.
	 */
	static final float FRAME_BACKGROUND_COLOR[] = {0.796875f, 0.796875f, 0.796875f, 1.f};
	static final float BOTTOM_FRAME_BACKGROUND_COLOR[] = {0.6640625f, 0.6640625f, 0.6640625f, 1.f};
	static final float FRAME_LINE_COLOR[] = {1.f, 1.f, 1.f, 1.f};
	static final float VALUE_LINE_COLOR[] = {0.f, 0.f, 0.f, 1.f};
	static final float TEXT_BACKGROUND_COLOR[] = {0.f, 0.f, 0.f, 1.f};

	/**
	 * Surface triangles are lowered by this much so the black grid lines, drawn at the true
	 * height, stay visible on top of them.
	 */
	static final float SUB_FROM_TRIAGLE_Y = 0.003f;

	Chart3DModel model;
	ColorProvider colorProvider;

	/**
	 * When false, zAxisToPoint negates its result, so the Z minimum lands on the front edge
	 * (+maxZ, toward the camera at z = 20); when true, the Z maximum is at the front.
	 */
	boolean isReversedZAxis = false;

	/**
	 * Font sizes are in pixels; they go to the bitmap helper and also set the quad height through
	 * pxHeightToOpenGLHeight.
	 */
	private int scaleFontSize = 24;
	private int scaleFontColor = Color.WHITE;

	private int titleFontSize = 26;
	private int titleFontColor = Color.WHITE;

	/**
	 * Registers as the model's listener so that model changes lead to requestRender and a rebuilt
	 * frame.
	 */
	public Chart3D(GLSurfaceView view, Chart3DModel model, ColorProvider colorProvider) {
		this.view = view;
		this.model = model;
		this.colorProvider = colorProvider;
		model.addChart3DModelListener(this);
	}

	public void setModel(Chart3DModel model) {
		this.model = model;
		model.addChart3DModelListener(this);
	}

	/**
	 * Rotation in degrees, applied every frame in onDrawFrame. The adders accumulate without
	 * wrapping or limits and do not request a render, so a new angle shows on the next drawn
	 * frame.
	 */
	private int rotateByAngelX = 15;
	private int rotateByAngelY = 15;

	public void addRotateByAngleX(int x) {
		rotateByAngelX += x;
	}

	public void addRotateByAngleY(int y) {
		rotateByAngelY += y;
	}

	public void setReversedZAxis(boolean reversedZAxis) {
		isReversedZAxis = reversedZAxis;
	}
	public boolean isReversedZAxis() {
		return isReversedZAxis;
		
	}
	
	public void setAxisTitleFontSize(int axisFontSize) {
		titleFontSize = axisFontSize;
	}

	public void setScaleFontSize(int scaleFontSize) {
		this.scaleFontSize = scaleFontSize;
	}
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	/**
	 * Builds a perspective projection whose near plane spans ±ratio horizontally and ±1 vertically
	 * at distance 15. The camera is also folded into the projection matrix, so onDrawFrame can
	 * reset the modelview matrix freely.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {

		Logger.v(LOG_TAG, "onSurfaceChanged");
		this.width = width;
		this.height = height;

		// Sets the current view port to the new size.
		gl.glViewport(0, 0, width, height);
		// Select the projection matrix
		gl.glMatrixMode(GL10.GL_PROJECTION);
		// Reset the projection matrix
		gl.glLoadIdentity();
		// Calculate the aspect ratio of the window
		float ratio = width / (float) height;

		Logger.v(LOG_TAG,  "view - width / height - " + width + " / "  + height);

		// Set clip space boundaries - l, r, b, t, n, f
		gl.glFrustumf(-ratio, ratio, -1, 1, 15, 45);

		// Camera at z = 20 looking at the origin; the chart box lies within about ±1 of the
		// origin, well inside the near (15) and far (45) planes.
		GLU.gluLookAt(gl, 0, 0, 20, 0, 0, 0, 0, 1, 0);
	
	}

	/**
	 * Rebuilds all chart geometry from the current model, then draws the labels and then the walls
	 * and surface. The walls are drawn with the depth test off, so later geometry paints over them
	 * in draw order.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {

		Logger.v(LOG_TAG,  "onDrawFrame");
		// Buffers are reallocated every frame from the model's current ranges and steps;
		// drawVertexArray clears and nulls them at the end, so this call must come before
		// addVertex.
		initBuffers();
		addVertex();

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glPushMatrix();

		gl.glClearColor(0.0f,0.0f,0.0f,1.0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		// drawValueVertex turns the depth test back on, and clears depth, for the surface only.
		gl.glDisable(GL10.GL_DEPTH_TEST);

		// The X rotation is specified last, so it is applied to the vertices first; the tilted box
		// is then turned about the vertical axis.
		gl.glRotatef(rotateByAngelY, 0f, 1f, 0f); // Y axis
		gl.glRotatef(rotateByAngelX, 1f, 0f, 0f); // X axis

		((Buffer) vertexBuffer).position(0);
		((Buffer) colorBuffer).position(0);

		// Enables the OpenGL ES Client state for handling vertex arrays and color arrays.
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		gl.glFrontFace(GL10.GL_CCW);

		// Labels come first; drawVertexArray afterwards points the vertex array back at the chart
		// buffer.
		drawTextTextures(gl);

		drawVertexArray(gl);

		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glPopMatrix();

	}

	/**
	 * requestRender schedules onDrawFrame, which reads the model again; nothing is cached between
	 * events.
	 */
	@Override
	public void chartModelChanged(Chart3DMOdelEvent e) {
		Logger.v(LOG_TAG, "chartModelChanged" );
		view.requestRender();
	}

	/**
	 * Parallel buffers: vertex i is floats 3i..3i+2 of vertexBuffer, and its color is floats
	 * 4i..4i+3 of colorBuffer, so every put into one needs a matching put into the other.
	 */
	private FloatBuffer vertexBuffer;
	private FloatBuffer colorBuffer;
	/**
	 * Holds one quad of four vertices (12 floats); each label overwrites it from position 0.
	 */
	private FloatBuffer textureVertexBuffer;
	private FloatBuffer textureColorBuffer;

	/**
	 * Single texture-name slot; each label generates, uses and deletes its texture within one
	 * call, so no texture outlives the call.
	 */
	private int textures[] = new int[1];
	private int textureId = 0;
	private FloatBuffer coordsBuffer;

	/**
	 * Float offsets (not vertex indices) into vertexBuffer where each section begins; the draw
	 * methods divide them by 3.
	 */
	private int firstOfXYAxis;
	private int firstOfYZAxis;
	private int firstOfXZAxis;
	private int firstOfValue;

	/**
	 * Each add method returns the buffer position after its section, which becomes the start of
	 * the next one. The section order here must match the draw order in drawVertexArray. E.g. X
	 * ticks 0..10 step 5 (3) and Y ticks 0..100 step 25 (5) give 4 + 10 + 6 = 20 XY vertices, so
	 * firstOfYZAxis = 60 floats, which is vertex 20.
	 */
	private void addVertex(){ 
		((Buffer) vertexBuffer).position(0);
		((Buffer) colorBuffer).position(0);
		firstOfXYAxis = 0;
		firstOfYZAxis = addXYAxisVertex();
		firstOfXZAxis = addYZAxisVertex();
		firstOfValue = addXZAxisVertex();

		addValueVertex();
	}

	/**
	 * The pointers are set once for the whole buffer, and each section is drawn from its own first
	 * index. The buffers are then dropped, so the next frame depends on initBuffers and addVertex
	 * running again.
	 */
	private void drawVertexArray(GL10 gl) {

		gl.glPushMatrix();

		// Specifies the location and data of vertices.
		// GL_FLOAT:	GLfloat
		((Buffer) vertexBuffer).position(0);
		((Buffer) colorBuffer).position(0);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer); 
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);

		gl.glDisable(GL10.GL_TEXTURE_2D);
		drawXYAxisVertex(gl, firstOfXYAxis);
		drawYZAxisVertex(gl, firstOfYZAxis);
		drawXZAxisVertex(gl, firstOfXZAxis);
		drawValueVertex(gl, firstOfValue);

		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

		gl.glPopMatrix();

		((Buffer) vertexBuffer).clear();			vertexBuffer = null;
		((Buffer) colorBuffer).clear();			colorBuffer = null;
	}

	private void drawTextTextures(GL10 gl) {
		// This push/pop only keeps any matrix changes in the label code from reaching the chart
		// geometry.
		gl.glPushMatrix();


		gl.glEnable(GL10.GL_TEXTURE_2D);
		// The text quads use texture coordinates and not the per-vertex color array. Leaving the
		// color array on would read colorBuffer for these quads, and leaving the texture
		// coordinate array on after them would have the geometry read past their four coordinates.
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

		// draw charactors
		drawZAxisNames(gl);
		// Order of label groups: Z, then Y, then X.
		drawYAxisNames(gl);
		drawXAxisNames(gl);

		// GL_BLEND, enabled by drawText, is left on for the geometry drawn afterwards.
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		gl.glPopMatrix();
	}
	/////////////////////////////////////////////////////////////////////////
	// x-y axis vertex

	private int addXYAxisVertex() {

		// Back wall at z = -maxZ. The corners go top-left, bottom-left, top-right, bottom-right,
		// the order GL_TRIANGLE_STRIP needs to cover the rectangle with two triangles.
		float point[] = {-maxXOfChart(), maxYOfChart(), -maxZOfChart()};
		vertexBuffer.put(point); 

		point[0] = -maxXOfChart(); point[1] = -maxYOfChart(); 
		vertexBuffer.put(point);

		point[0] = maxXOfChart(); point[1] = maxYOfChart(); 
		vertexBuffer.put(point);

		point[0] = maxXOfChart(); point[1] = -maxYOfChart(); 
		vertexBuffer.put(point); 

		// One color per corner, matching the four vertices just added.
		for(int i = 0; i < 4; ++i) {
			colorBuffer.put(FRAME_BACKGROUND_COLOR);
		}

		// The inclusive loop visits min, min+step, … up to max; e.g. 0..100 step 30 visits 0, 30,
		// 60, 90, which is 4 = 100/30 + 1, the same count scaleCountOfYAxis gives.
		for (int y = model.getAxisYMin(); y <= model.getAxisYMax(); y += model.getAxisYScale()) {
			point[0] = -maxXOfChart(); point[1] = yAxisToPoint(y); point[2] = -maxZOfChart();
			vertexBuffer.put(point);
			point[0] = maxXOfChart();

			vertexBuffer.put(point);

			colorBuffer.put(FRAME_LINE_COLOR);
			colorBuffer.put(FRAME_LINE_COLOR);
		}

		// Vertical wall lines, one pair per X tick, running from floor to top.
		for (int x = model.getAxisXMin(); x <= model.getAxisXMax(); x += model.getAxisXScale()) {
			point[0] = xAxisToPoint(x); point[1] = -maxYOfChart(); point[2] = -maxZOfChart();
			vertexBuffer.put(point);

			point[1] = maxYOfChart(); 
			vertexBuffer.put(point);

			colorBuffer.put(FRAME_LINE_COLOR);
			colorBuffer.put(FRAME_LINE_COLOR);
		}

		// A float position, which addVertex stores as the start of the YZ section.
		return vertexBuffer.position();
	}

	/**
	 * Must equal the number of vertices addXYAxisVertex writes: 4 wall corners plus 2 per Y tick
	 * and 2 per X tick. It is used only to size the buffers.
	 */
	private int countXYAxisVertex() {
		return scaleCountOfXAxis() * 2 + scaleCountOfYAxis() * 2 + 4;
	}
	/**
	 * Walks the same loops as addXYAxisVertex, so `from` advances in step with what was written.
	 */
	private void drawXYAxisVertex(GL10 gl, int firstAt) {

		int from = firstAt / 3;
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, from, 4);
		from += 4;

		for (int y = model.getAxisYMin(); y <= model.getAxisYMax(); y += model.getAxisYScale()) {
			gl.glDrawArrays(GL10.GL_LINES, from, 2);
			from += 2;
		}

		for (int x = model.getAxisXMin(); x <= model.getAxisXMax(); x += model.getAxisXScale()) {
			gl.glDrawArrays(GL10.GL_LINES, from, 2);
			from += 2;
		}

	}

	/////////////////////////////////////////////////////////////////////////
	// y-z axis vertex

	private int addYZAxisVertex() {

		// Right-hand wall at x = +maxX, with the corners in strip order along Y and Z.
		float yzFrame[] = { maxXOfChart(), -maxYOfChart(), maxZOfChart()};
		vertexBuffer.put(yzFrame); 

		yzFrame[1] = -maxYOfChart(); yzFrame[2] = -maxZOfChart();
		vertexBuffer.put(yzFrame);

		yzFrame[1] = maxYOfChart(); yzFrame[2] = maxZOfChart();
		vertexBuffer.put(yzFrame);

		yzFrame[1] = maxYOfChart(); yzFrame[2] = -maxZOfChart();
		vertexBuffer.put(yzFrame); 

		for(int i = 0; i < 4; ++i) {
			colorBuffer.put(FRAME_BACKGROUND_COLOR);
		}

		// A line across the depth at each Y tick, then a vertical line at each Z tick.
		for (int y = model.getAxisYMin(); y <= model.getAxisYMax(); y += model.getAxisYScale()) {
			yzFrame[0] = maxXOfChart(); yzFrame[1] = yAxisToPoint(y); yzFrame[2] = maxZOfChart(); 
			vertexBuffer.put(yzFrame);

			yzFrame[2] = -maxZOfChart(); 

			vertexBuffer.put(yzFrame);

			colorBuffer.put(FRAME_LINE_COLOR);
			colorBuffer.put(FRAME_LINE_COLOR);
		}

		for (int z = model.getAxisZMin(); z <= model.getAxisZMax(); z += model.getAxisZScale()) {
			yzFrame[0] = maxXOfChart(); yzFrame[1] = -maxYOfChart(); yzFrame[2] = zAxisToPoint(z);
			vertexBuffer.put(yzFrame);

			yzFrame[1] = maxYOfChart(); 
			vertexBuffer.put(yzFrame);

			colorBuffer.put(FRAME_LINE_COLOR);
			colorBuffer.put(FRAME_LINE_COLOR);
		}

		return vertexBuffer.position();
	}

	/**
	 * Vertex count for the YZ section: 4 corners plus 2 per Y tick and 2 per Z tick.
	 */
	private int countYZAxisVertex() {
		return scaleCountOfYAxis() * 2 + scaleCountOfZAxis() * 2 + 4 ;
	}

	/**
	 * Same stepping as addYZAxisVertex, starting at vertex firstAt / 3.
	 */
	private void drawYZAxisVertex(GL10 gl, int firstAt) {

		int from = firstAt / 3;
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, from, 4);
		from += 4;

		for (int y = model.getAxisYMin(); y <= model.getAxisYMax(); y += model.getAxisYScale()) {
			gl.glDrawArrays(GL10.GL_LINES, from, 2);
			from += 2;
		}

		for (int z = model.getAxisZMin(); z <= model.getAxisZMax(); z += model.getAxisZScale()) {
			gl.glDrawArrays(GL10.GL_LINES, from, 2);
			from += 2;
		}
	}

	/////////////////////////////////////////////////////////////////////////
	// x-z axis vertex

	private int addXZAxisVertex() {
		// Floor at y = -maxY, colored darker than the walls.
		float xzFrame[] = {-maxXOfChart(), -maxYOfChart(), maxZOfChart()};
		vertexBuffer.put(xzFrame);

		xzFrame[0] = -maxXOfChart(); xzFrame[2] = -maxZOfChart();
		vertexBuffer.put(xzFrame);

		xzFrame[0] = maxXOfChart(); xzFrame[2] = maxZOfChart();
		vertexBuffer.put(xzFrame);

		xzFrame[0] = maxXOfChart(); xzFrame[2] = -maxZOfChart();
		vertexBuffer.put(xzFrame); 

		for(int i = 0; i < 4; ++i) {
			colorBuffer.put(BOTTOM_FRAME_BACKGROUND_COLOR);
		}

		// Floor lines along Z at each X tick, then lines along X at each Z tick.
		for (int x = model.getAxisXMin(); x <= model.getAxisXMax(); x += model.getAxisXScale()) {
			xzFrame[0] = xAxisToPoint(x); xzFrame[1] = -maxYOfChart(); xzFrame[2] = -maxZOfChart(); 


			vertexBuffer.put(xzFrame);

			xzFrame[2] = maxZOfChart(); 
			vertexBuffer.put(xzFrame);

			colorBuffer.put(FRAME_LINE_COLOR);
			colorBuffer.put(FRAME_LINE_COLOR);

		}

		for (int z = model.getAxisZMin(); z <= model.getAxisZMax(); z += model.getAxisZScale()) {
			xzFrame[0] = -maxXOfChart(); xzFrame[1] = -maxYOfChart(); xzFrame[2] = zAxisToPoint(z);
			vertexBuffer.put(xzFrame);

			xzFrame[0] = maxXOfChart(); 
			vertexBuffer.put(xzFrame); 

			colorBuffer.put(FRAME_LINE_COLOR);
			colorBuffer.put(FRAME_LINE_COLOR);

		}

		return vertexBuffer.position();
	}

	/**
	 * Vertex count for the floor section: 4 corners plus 2 per X tick and 2 per Z tick.
	 */
	private int countXZAxisVertex() {
		return scaleCountOfXAxis() * 2 + scaleCountOfZAxis() * 2 + 4 ;
	}

	/**
	 * Same stepping as addXZAxisVertex, starting at vertex firstAt / 3.
	 */
	private void drawXZAxisVertex(GL10 gl, int firstAt) {

		int from = firstAt / 3;
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, from, 4);
		from += 4;

		for (int x = model.getAxisXMin(); x <= model.getAxisXMax(); x += model.getAxisXScale()) {
			gl.glDrawArrays(GL10.GL_LINES, from, 2);
			from += 2;
		}

		for (int z = model.getAxisZMin(); z <= model.getAxisZMax(); z += model.getAxisZScale()) {
			gl.glDrawArrays(GL10.GL_LINES, from, 2);
			from += 2;
		}

	}

	/////////////////////////////////////////////////////////////////////////
	// value vertex

	private void addValueVertex() {

		// Writes five parts in a fixed order: surface cells, X-direction mesh lines, Z-direction
		// mesh lines, front drop lines at X ticks, and side drop lines at Z ticks. Cells use the
		// value steps; drop lines use the axis tick steps.
		float xyzLine[] = new float[3];

		// triangle
		for (int x = model.getAxisXMin(); x <  model.getAxisXMax(); x += model.getAxisXScaleForValue()) {
			for (int z = model.getAxisZMin(); z < model.getAxisZMax(); z += model.getAxisZScaleForValue()) {

				// Corners are written as (x,z), (x,z+s), (x+s,z), (x+s,z+s); as a strip this
				// yields the cell's two triangles, each vertex colored by colorProvider from its
				// own height.
				int y = model.getY(x, z);
				xyzLine[0] = xAxisToPoint(x); xyzLine[1] = yAxisToPoint(y) - SUB_FROM_TRIAGLE_Y; xyzLine[2] = zAxisToPoint(z);
				vertexBuffer.put(xyzLine);
				colorBuffer.put(colorProvider.colorForY(y).toArrayRef());

				y = model.getY(x, z + model.getAxisZScaleForValue());
				xyzLine[0] = xAxisToPoint(x); xyzLine[1] = yAxisToPoint(y) - SUB_FROM_TRIAGLE_Y; xyzLine[2] = zAxisToPoint(z + model.getAxisZScaleForValue());
				vertexBuffer.put(xyzLine);
				colorBuffer.put(colorProvider.colorForY(y).toArrayRef());

				y = model.getY(x + model.getAxisXScaleForValue(), z);
				xyzLine[0] = xAxisToPoint(x + model.getAxisXScaleForValue()); xyzLine[1] = yAxisToPoint(y) - SUB_FROM_TRIAGLE_Y; xyzLine[2] = zAxisToPoint(z);
				vertexBuffer.put(xyzLine);
				colorBuffer.put(colorProvider.colorForY(y).toArrayRef());

				y = model.getY(x + model.getAxisXScaleForValue(), z + model.getAxisZScaleForValue());
				xyzLine[0] = xAxisToPoint(x + model.getAxisXScaleForValue()); xyzLine[1] = yAxisToPoint(y) - SUB_FROM_TRIAGLE_Y; xyzLine[2] = zAxisToPoint(z + model.getAxisZScaleForValue());
				vertexBuffer.put(xyzLine);
				colorBuffer.put(colorProvider.colorForY(y).toArrayRef());

			}
		}

		// x axis
		for (int x = model.getAxisXMin(); x <  model.getAxisXMax(); x += model.getAxisXScaleForValue()) {
			for (int z = model.getAxisZMin(); z <= model.getAxisZMax(); z += model.getAxisZScaleForValue()) {

				xyzLine[0] = xAxisToPoint(x); xyzLine[1] = yAxisToPoint(model.getY(x, z)); xyzLine[2] = zAxisToPoint(z);
				vertexBuffer.put(xyzLine);
				colorBuffer.put(VALUE_LINE_COLOR);

				// xyzLine[2] still holds zAxisToPoint(z) from the first endpoint, so both ends
				// share one Z.
				xyzLine[0] = xAxisToPoint (x + model.getAxisXScaleForValue()); xyzLine[1] = yAxisToPoint(model.getY(x + model.getAxisXScaleForValue(), z));
				vertexBuffer.put(xyzLine);
				colorBuffer.put(VALUE_LINE_COLOR);

			}
		}

		// z axis
		for (int z = model.getAxisZMin(); z <  model.getAxisZMax(); z += model.getAxisZScaleForValue()) {
			for (int x = model.getAxisXMin(); x <= model.getAxisXMax(); x += model.getAxisXScaleForValue()) {
				xyzLine[0] = xAxisToPoint(x); xyzLine[1] = yAxisToPoint(model.getY(x, z)); xyzLine[2] = zAxisToPoint(z);
				vertexBuffer.put(xyzLine);
				colorBuffer.put(VALUE_LINE_COLOR);

				xyzLine[1] = yAxisToPoint (model.getY(x, z + model.getAxisZScaleForValue())); xyzLine[2] = zAxisToPoint(z + model.getAxisZScaleForValue());
				vertexBuffer.put(xyzLine); 
				colorBuffer.put(VALUE_LINE_COLOR);

			}
		}

		// x
		for (int x = model.getAxisXMin(); x <=  model.getAxisXMax(); x += model.getAxisXScale()) {

			xyzLine[0] = xAxisToPoint(x); xyzLine[1] = yAxisToPoint(model.getY(x, isReversedZAxis ? model.getAxisZMax() : model.getAxisZMin())); xyzLine[2] = maxZOfChart();
			vertexBuffer.put(xyzLine); 
			colorBuffer.put(VALUE_LINE_COLOR);

			xyzLine[1] = yAxisToPoint(model.getAxisYMin());
			vertexBuffer.put(xyzLine);
			colorBuffer.put(VALUE_LINE_COLOR);

		}

		// z
		for (int z = model.getAxisZMin(); z <=  model.getAxisZMax(); z += model.getAxisZScale()) {

			xyzLine[0] = -maxXOfChart(); xyzLine[1] = yAxisToPoint(model.getY(model.getAxisXMin(), z)); xyzLine[2] = zAxisToPoint(z);
			vertexBuffer.put(xyzLine);
			colorBuffer.put(VALUE_LINE_COLOR);

			xyzLine[1] = yAxisToPoint(model.getAxisYMin());
			vertexBuffer.put(xyzLine);
			colorBuffer.put(VALUE_LINE_COLOR);

		}
	}

	/**
	 * Mirrors the five parts of addValueVertex term by term. With nx and nz samples: (nx-1)(nz-1)
	 * cells of 4, (nx-1)·nz and nx·(nz-1) mesh segments of 2, plus 2 per X and Z tick. Cell counts
	 * match the strict loops when each range is a whole multiple of its value step.
	 */
	private int countValueVertex() {
		return (scaleCountOfXAxisForValue() - 1) * (scaleCountOfZAxisForValue() - 1) * 4 //
				+ (scaleCountOfXAxisForValue() - 1) * scaleCountOfZAxisForValue() * 2 //
				+ scaleCountOfXAxisForValue() * (scaleCountOfZAxisForValue() - 1) * 2 //
				+ scaleCountOfXAxis() * 2 //
				+ scaleCountOfZAxis() * 2;
	}

	/**
	 * The depth test and depth clear apply only from here on, so the surface and its lines hide
	 * each other correctly. The walls, drawn with the test off, wrote no depth and never hide the
	 * surface.
	 */
	private void drawValueVertex(GL10 gl, int firstAt) {

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

	    // Enable the depth test     
	    gl.glEnable(GL10.GL_DEPTH_TEST);    
	    // Clear Depth Buffer
	    gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);

		gl.glPushMatrix(); 
		int from = firstAt / 3;

		// triangle
		for (int x = model.getAxisXMin(); x <  model.getAxisXMax(); x += model.getAxisXScaleForValue()) {
			for (int z = model.getAxisZMin(); z < model.getAxisZMax(); z += model.getAxisZScaleForValue()) {
				// Each cell is its own 4-vertex strip, so neighboring cells are not joined by
				// extra triangles.
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, from, 4);
				from += 4;
			}
		}
		gl.glPopMatrix();

		gl.glPushMatrix();
		// x axis
		for (int x = model.getAxisXMin(); x <  model.getAxisXMax(); x += model.getAxisXScaleForValue()) {
			for (int z = model.getAxisZMin(); z <= model.getAxisZMax(); z += model.getAxisZScaleForValue()) {
				gl.glDrawArrays(GL10.GL_LINES, from, 2);
				from += 2;
			}
		}

		// z axis
		for (int z = model.getAxisZMin(); z <  model.getAxisZMax(); z += model.getAxisZScaleForValue()) {
			for (int x = model.getAxisXMin(); x <= model.getAxisXMax(); x += model.getAxisXScaleForValue()) {
				gl.glDrawArrays(GL10.GL_LINES, from, 2);
				from += 2;
			}
		}

		// x
		for (int x = model.getAxisXMin(); x <= model.getAxisXMax(); x += model.getAxisXScale()) {
			gl.glDrawArrays(GL10.GL_LINES, from, 2);
			from += 2;
		}

		// z
		for (int z = model.getAxisZMin(); z <= model.getAxisZMax(); z += model.getAxisZScale()) {
			gl.glDrawArrays(GL10.GL_LINES, from, 2);
			from += 2;
		}
		gl.glPopMatrix();
	}

	
	/////////////////////////////////////////////////////////////////////////
	// scale names
	// x
	private void drawXAxisNames(GL10 gl) {
		// Starts one tick above the minimum, so the X minimum gets no label. Each label is
		// anchored on the front floor edge, shifted 10 px left, and placed to the right of the
		// anchor and hanging below it.
		for (int x = model.getAxisXMin() + model.getAxisXScale(); x <= model.getAxisXMax(); x += model.getAxisXScale()) {
			drawText(gl, model.getAxisXName(x), 
					xAxisToPoint(x) - pxWidthToOpenGLWidth(10), -maxYOfChart(), maxZOfChart(), 
					scaleFontSize, scaleFontColor, true, false
					);
		}
		// The title is centered at half the negative X extent and dropped 1.2 scale-font heights
		// below the floor, clearing the tick labels.
		drawText(gl, model.getAxisXTitle(), 
				-maxXOfChart()/2, -maxYOfChart() - pxHeightToOpenGLHeight(scaleFontSize * 1.2f), maxZOfChart(), 
				titleFontSize, titleFontColor, true, false
				);
	}

	
	// y
	private void drawYAxisNames(GL10 gl) {
		// Each Y tick above the minimum is labeled twice, both sitting above the tick height. One
		// label ends left of the back-left edge, and the other starts right of the front-right
		// edge.
		for (int y = model.getAxisYMin() + model.getAxisYScale(); y <= model.getAxisYMax(); y += model.getAxisYScale()) {

			drawText(gl, model.getAxisYName(y), 
					-maxXOfChart(), yAxisToPoint(y), -maxZOfChart(), 
					scaleFontSize, scaleFontColor, false, true
					);

			drawText(gl, model.getAxisYName(y), 
					maxXOfChart(), yAxisToPoint(y), maxZOfChart(), 
					scaleFontSize, scaleFontColor, true, true
					);
		}
		// The title sits one scale-font line above the top of the back-left edge.
		drawText(gl,  model.getAxisYTitle(), 
				-maxXOfChart(), maxYOfChart() + pxHeightToOpenGLHeight(scaleFontSize * 1.2f), -maxZOfChart(),
				titleFontSize, titleFontColor, true, true
				);
	}

	// z
	private void drawZAxisNames(GL10 gl) {
		// Labels every Z tick, including the minimum, along the left floor edge; they end left of
		// the anchor and hang below it.
		for (int z = model.getAxisZMin(); z <= model.getAxisZMax(); z += model.getAxisZScale()) {
			drawText(gl, model.getAxisZName(z), 
					-maxXOfChart(), -maxYOfChart(), zAxisToPoint(z), 
					scaleFontSize, scaleFontColor, false, false
					);
		}
		@SuppressWarnings("unused")
		float screenAspect = (float) width/(float) height;

		// The title is pushed left by three scale-font widths and raised two title heights above
		// the floor, then turned 270° by drawXRotatedText.
		drawXRotatedText(gl, model.getAxisZTitle(), 
				-maxXOfChart() - pxWidthToOpenGLWidth(scaleFontSize) * 3 , -maxYOfChart() + pxHeightToOpenGLHeight(titleFontSize * 2), -maxZOfChart(), 
				titleFontSize, titleFontColor, true, true
				, 270
				);
		
	}

	/////////////////////////////////////////////////////////////////////////
	// text functions

	private void drawText(GL10 gl, String string, float x, float y, float z, int fontSize, int fontColor, boolean pointLeft, boolean pointBottom) {

		// Fraction of the font size: with fontSize 24, the side gap is 4.8 px and the quad height
		// is 24 × 1.2 = 28.8 px.
		final float margin = 0.2f;

		// generate Texture Object
		gl.glGenTextures(1, textures, 0);
		// A new texture name each call; it is deleted at the end of the same call.
		textureId = textures[0];

		// set Texture Object binding Texture ID
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

		// create bitmap
		Bitmap bitmap = createTextBitmap(string, fontSize, fontColor, pointLeft, pointBottom);
		int btmWidth = bitmap.getWidth();

		// bitmap to texture map
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

		// Scalling filter
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_BLEND);

		// After texImage2D the pixels are held by GL, so the bitmap can be released before
		// drawing.
		bitmap.recycle();

		// define rect
		float _width = pxWidthToOpenGLWidth(btmWidth);
		float _margin = pxWidthToOpenGLWidth(fontSize * margin);
		float _height = pxHeightToOpenGLHeight(fontSize * (1 + margin));

		float xStart;
		// pointLeft puts the quad one margin to the right of x; otherwise the quad ends one margin
		// to the left of x.
		if (pointLeft) {
			xStart = x + _margin;
		} else {
			xStart = x - _width - _margin;
		}
		float xEnd = xStart + _width;
		float yEnd;
		// pointBottom puts the quad's lower edge on y; otherwise its upper edge is on y. yStart is
		// always the upper edge.
		if (pointBottom) {
			yEnd = y;
		} else {
			yEnd = y - _height;
		}
		float yStart = yEnd + _height;

		float[] vertex = new float[12];

		// Strip order: top-left, bottom-left, top-right, bottom-right, the same layout as the wall
		// corners.
		vertex[ 0] = xStart; vertex[ 1] = yStart; vertex[ 2] = z;
		vertex[ 3] = xStart; vertex[ 4] = yEnd;   vertex[ 5] = z;
		vertex[ 6] = xEnd;   vertex[ 7] = yStart; vertex[ 8] = z;
		vertex[ 9] = xEnd;   vertex[10] = yEnd;   vertex[11] = z;

		// Texture coordinates are (s,t) pairs per vertex: s spans 0..1, t runs from k = (btmWidth
		// - 1.2·fontSize)/btmWidth at the lower vertices to 1 at the upper ones. E.g. btmWidth 256
		// and fontSize 24 give k ≈ 0.8875.
		float[] coords = new float[]
		{
				0f,	1f,	0f,
				(btmWidth - fontSize * (1 + margin))/(float) (btmWidth),
				1f,	1f,	1f,
				(btmWidth - fontSize * (1 + margin))/(float) (btmWidth)
		};
		((Buffer) textureVertexBuffer).position(0);
		textureVertexBuffer.put(vertex);
		((Buffer) textureVertexBuffer).position(0);
		// Points the vertex array at the label quad; drawVertexArray later points it back at the
		// chart buffer.
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVertexBuffer);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		// allocate texture vertex buffer
		coordsBuffer = makeFloatBuffer(coords);
		((Buffer) coordsBuffer).position(0);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coordsBuffer);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);


		// Deleting here means each frame's labels leave no texture objects behind.
		gl.glDeleteTextures(1, textures, 0);

		return;
	}

	/**
	 * Same quad and texture setup as drawText, but the quad is turned `angel` degrees about the Z
	 * axis through its top-left corner. The rotation sits inside its own push/pop so it does not
	 * affect later labels.
	 */
	private void drawXRotatedText(GL10 gl, String string, float x, float y, float z,
			int fontSize, int fontColor, boolean pointLeft, boolean pointBottom, int angel) {

		final float margin = 0.2f;

		gl.glPushMatrix();

		// generate Texture Object
		gl.glGenTextures(1, textures, 0);
		textureId = textures[0];

		// set Texture Object binding Texture ID
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

		// create bitmap
		Bitmap bitmap = createTextBitmap(string, fontSize, fontColor, pointLeft, pointBottom);
		int btmWidth = bitmap.getWidth();

		// bitmap to texture map
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

		// Scalling filter
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_BLEND);

		bitmap.recycle();

		// define rect
		float _width = pxWidthToOpenGLWidth(btmWidth);
		float _margin = pxWidthToOpenGLWidth(fontSize * margin);
		float _height = pxHeightToOpenGLHeight(fontSize * (1 + margin));

		float xStart;
		if (pointLeft) {
			xStart = x + _margin;
		} else {
			xStart = x - _width - _margin;
		}
		float xEnd = xStart + _width;
		float yEnd;
		if (pointBottom) {
			yEnd = y;
		} else {
			yEnd = y - _height;
		}
		float yStart = yEnd + _height;

		float[] vertex = new float[12];
		vertex[ 0] = xStart; vertex[ 1] = yStart; vertex[ 2] = z;
		vertex[ 3] = xStart; vertex[ 4] = yEnd;   vertex[ 5] = z;
		vertex[ 6] = xEnd;   vertex[ 7] = yStart; vertex[ 8] = z;
		vertex[ 9] = xEnd;   vertex[10] = yEnd;   vertex[11] = z;

		float[] coords = new float[8];
		coords[0] = 0f; coords[1] = 1f;
		coords[2] = 0f; coords[3] = (btmWidth - fontSize * (1 + margin))/(float) (btmWidth);
		coords[4] = 1f; coords[5] = 1f;
		coords[6] = 1f; coords[7] = (btmWidth - fontSize * (1 + margin))/(float) (btmWidth);
		((Buffer) textureVertexBuffer).position(0);
		textureVertexBuffer.put(vertex);
		((Buffer) textureVertexBuffer).position(0);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVertexBuffer);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		// allocate texture vertex buffer
		coordsBuffer = makeFloatBuffer(coords);
		((Buffer) coordsBuffer).position(0);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coordsBuffer);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		// rotate around the top-left corner of the text rect
		gl.glTranslatef(xStart, yStart, z);
		gl.glRotatef(angel, 0, 0, 1);
		gl.glTranslatef(-xStart, -yStart, -z);

		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);


		gl.glDeleteTextures(1, textures, 0);
		
		gl.glPopMatrix();
		return;
	}

	/**
	 * Only pointLeft reaches the bitmap helper; pointBottom affects only where drawText places the
	 * quad.
	 */
	private Bitmap createTextBitmap(String string, int fontSize, int color, boolean pointLeft, boolean pointBottom) {
		return OpenGLUtils.createTextBitmap(string, fontSize, color, pointLeft);
	}

	/////////////////////////////////////////////////////////////////////////
	// axis and point 

	private float yAxisToPoint(int value) {
		return (value - model.getAxisYMin()) / (float) (model.getAxisYMax() - model.getAxisYMin()) * maxYOfChart() * 2 - maxYOfChart();
	}

	/**
	 * Linear map of [min, max] to [-maxX, maxX].
	 */
	private float xAxisToPoint(int value) {
		return (value - model.getAxisXMin()) / (float) (model.getAxisXMax() - model.getAxisXMin()) * maxXOfChart() * 2 - maxXOfChart();
	}

	private float zAxisToPoint(int value) {
		// E.g. Z 0..10 with maxZ 0.85: value 0 gives -0.85, which is negated to +0.85 (front)
		// unless the axis is reversed.
		float point = (value - model.getAxisZMin()) / (float) (model.getAxisZMax() - model.getAxisZMin()) * maxZOfChart() * 2 - maxZOfChart();
		if (!isReversedZAxis) {
			point = -point;
		}
		return point;
	}

	/**
	 * X alone grows with the aspect ratio, following the frustum's ±ratio horizontal span; Y and Z
	 * keep fixed extents. A ratio of exactly 1 uses the portrait constants.
	 */
	private float maxXOfChart() {
		float ratio = width/(float) height;
		return ratio > 1.f ? Chart_RATIO_TO_RENDERING_X_HOR * ratio : Chart_RATIO_TO_RENDERING_X * ratio;
	}
	private float maxYOfChart() {
		float ratio = width/(float) height;
		return ratio > 1.f ? Chart_RATIO_TO_RENDERING_Y_HOR : Chart_RATIO_TO_RENDERING_Y;
	}

	private float maxZOfChart() {
		float ratio = width/(float) height;
		return ratio > 1.f ? Chart_RATIO_TO_RENDERING_Z_HOR : Chart_RATIO_TO_RENDERING_Z;
	}

	private float axisXTitle() {
		return -maxXOfChart() - 0.15f;
	}

	private float axisYTitle() {
		return -maxYOfChart() - 0.1f;
	}

	/////////////////////////////////////////////////////////////////////////
	// scale count

	private int scaleCountOfZAxis() {
		// Number of ticks the inclusive loops visit, using integer division; e.g. 0..10 step 3
		// gives 10/3 + 1 = 4 (0, 3, 6, 9). A zero step throws ArithmeticException here, and
		// initBuffers reaches this before any loop runs.
		return ((model.getAxisZMax() - model.getAxisZMin()) / model.getAxisZScale()) + 1;
	}

	private int scaleCountOfZAxisForValue() {
		return ((model.getAxisZMax() - model.getAxisZMin()) / model.getAxisZScaleForValue()) + 1;
	}

	private int scaleCountOfXAxisForValue() {
		return ((model.getAxisXMax() - model.getAxisXMin()) / model.getAxisXScaleForValue()) + 1;
	}

	private int scaleCountOfXAxis() {
		return ((model.getAxisXMax() - model.getAxisXMin()) / model.getAxisXScale()) + 1;
	}

	private int scaleCountOfYAxis() {
		return ((model.getAxisYMax() - model.getAxisYMin()) / model.getAxisYScale()) + 1;
	}


	/////////////////////////////////////////////////////////////////////////
	// utils

	private void initBuffers() {
		// Total vertices over all four sections; 3 floats each for positions and 4 each for RGBA.
		// The buffer sizes depend on the counts matching what the add methods write.
		vertexBuffer = allovateFloatBuffer((countXYAxisVertex()  + countXZAxisVertex() + countYZAxisVertex() + countValueVertex()) * 3);
		colorBuffer = allovateFloatBuffer((countXYAxisVertex()  + countXZAxisVertex() + countYZAxisVertex() + countValueVertex()) * 4);

		textureVertexBuffer = allovateFloatBuffer(12);
		textureColorBuffer = allovateFloatBuffer(16);
	}

	private static FloatBuffer makeFloatBuffer(float[] coords) {
		return OpenGLUtils.makeFloatBuffer(coords);
	}

	private static FloatBuffer allovateFloatBuffer(int size) {
		return OpenGLUtils.allovateFloatBuffer(size);
	}

	// px width to openGl width
	private float pxWidthToOpenGLWidth(float px) {
		// Maps the viewport's pixel width onto the near plane's 2·ratio span; this equals 2/height
		// per pixel, the same as the height conversion.
		float ratio = width/(float) height;
		return 2 * ratio / width * px;
	}

	// px height to openGl height
	private float pxHeightToOpenGLHeight(float px) {
		// Maps the viewport's pixel height onto the near plane's span of 2 units.
		return 2 /(float) height * px;
	}

	// px depth to openGl depth
	private float pxDepthToOpenGLDepth(float px) {
		return 2 * maxZOfChart() /(float) height * px;
	}
}
