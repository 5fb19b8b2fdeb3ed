/*
 * Draws flat 2D shapes through the OpenGL ES 1.0 fixed-function pipeline and renders text into
 * bitmaps. Each shape method computes x, y, z vertices (z always 0) and an RGBA color for each
 * vertex. It copies them into direct native-order FloatBuffers from makeFloatBuffer or
 * allovateFloatBuffer, points the vertex and color arrays at them, and calls glDrawArrays. No
 * fields are kept; calls share only the GL state they change, such as line width and enabled
 * client arrays. Arc-based methods share getRadianForCircle to map a step index onto an arc, and
 * createTextBitmap uses getTextSizeOfBitmap to pick a square power-of-two size.
 */
package com.obtevia.android.opengl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGLに関するユーティリティクラス
 */
public class OpenGLUtils {

	/** 塗りつぶし円を描画 */
	public static void drawFillCircle(GL10 gl, float centerX, float centerY, float radius, int divides, float[] color){
		// One center vertex plus a rim/center pair per rim point, divides + 1 of them so the last
		// closes the circle. For example, divides 4 gives 11 vertices and 33 floats. The strip
		// alternates rim and center points.
		int vertexLength = divides * 2 + 3;
		
		float[] vertexes = new float[vertexLength * 3];
		// glColorPointer below reads 4 floats per vertex, so color is expected to hold RGBA in 4
		// elements; each vertex gets its own copy of it.
		float[] colors = new float[color.length * vertexLength];
		
		//中心座標
		vertexes[0] = centerX;
		vertexes[1] = centerY;
		vertexes[2] = 0f;
		
		//周囲の頂点座標を算出
		for(int i = 1; i < vertexLength; i += 2){
			// Only odd i reach this line; i / 2 counts the rim points. With divides 4 the rim angles
			// are 0, 2π·1/4, 2π·2/4, 2π·3/4 and 2π.
			float rarian = (float)(2 * Math.PI * (i / 2) / divides);
			vertexes[i * 3] = (float)(centerX + Math.cos(rarian) * radius);
			vertexes[i * 3 + 1] = (float)(centerY + Math.sin(rarian) * radius);
			vertexes[i * 3 + 2] = 0f;
			
			vertexes[(i + 1) * 3] = centerX;
			vertexes[(i + 1) * 3 + 1] = centerY;
			vertexes[(i + 1) * 3 + 2] = 0f;
		}
		
		//頂点座標に色を合わせる
		for(int i = 0; i < vertexLength; i++){
			System.arraycopy(color, 0, colors, color.length * i, color.length);
		}

		// Both arrays must be enabled for glDrawArrays to read them, and they stay enabled after
		// return; drawLines and the other methods that never enable them draw only while these
		// states are on.
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		// makeFloatBuffer returns buffers positioned at 0, and GL reads from a buffer's current
		// position.
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, OpenGLUtils.makeFloatBuffer(vertexes));
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, OpenGLUtils.makeFloatBuffer(colors));
		
		gl.glPushMatrix();
		// With divides 4 the 11 vertices form 9 strip triangles: the 4 rim, center, next rim
		// triangles fill the disc, and the other 5 have two identical center corners and cover no
		// area.
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP,0, vertexLength);
		gl.glPopMatrix();
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
	}
	
	/** 塗りつぶし扇型を描画 */
	public static void drawFillCircleSector(GL10 gl, float centerX, float centerY, float radius, int divides, float startRadian, float endRadian, float[] color){
		// Divisions scale with the swept angle. For example, a range of π with divides 36 gives
		// 18, and therefore 19 rim points from startRadian to endRadian and 39 vertices. A range
		// smaller than one division gives 0, leaving one rim point at startRadian; diff then
		// divides by zero, but is never used.
		int sectorDivides = (int)(Math.abs(endRadian - startRadian) / (2 * Math.PI) * divides);
		int vertexLength = sectorDivides * 2 + 3;
		
		float[] vertexes = new float[vertexLength * 3];
		float[] colors = new float[color.length * vertexLength];
		
		//中央頂点
		vertexes[0] = centerX;
		vertexes[1] = centerY;
		vertexes[2] = 0f;
		
		// rarian starts at startRadian and grows by diff after each rim point, so the last rim
		// point lands on endRadian. For example, a range of 0.9π with divides 36 truncates to 16
		// divisions of 0.9π/16 each. If endRadian is below startRadian, diff is negative and the
		// angles decrease.
		float rarian = startRadian;
		//角座標の差分
		float diff = (endRadian - startRadian) / sectorDivides;
		//周囲の頂点座標を算出
		for(int i = 1; i < vertexLength; i += 2){
			vertexes[i * 3] = (float)(centerX + Math.cos(rarian) * radius);
			vertexes[i * 3 + 1] = (float)(centerY + Math.sin(rarian) * radius);
			vertexes[i * 3 + 2] = 0f;
			
			vertexes[(i + 1) * 3] = centerX;
			vertexes[(i + 1) * 3 + 1] = centerY;
			vertexes[(i + 1) * 3 + 2] = 0f;
			rarian += diff;
		}
		
		//頂点座標に色を合わせる
		for(int i = 0; i < vertexLength; i++){
			System.arraycopy(color, 0, colors, color.length * i, color.length);
		}

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, OpenGLUtils.makeFloatBuffer(vertexes));
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, OpenGLUtils.makeFloatBuffer(colors));
		
		gl.glPushMatrix();
		// A strip as in drawFillCircle: each rim, center, next rim triple is one wedge, and the
		// center, rim, center triples between them draw nothing.
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP,0, vertexLength);
		gl.glPopMatrix();
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

	}
	
	/** 塗りつぶしドーナツを描画 */
	public static void fillTorus(GL10 gl, float centerX, float centerY, float outerRadius, float innerRadius, int divides, float startAngle, float endAngle, float[] color){
		// vertexLength counts steps across the range, and each step adds an outer and an inner
		// vertex. For example, a range of 2π with divides 4 gives 4 pairs at π/2, π, 3π/2 and 2π.
		// A range under one step gives 0, so the float division below yields an infinite or NaN
		// diff, the loop does not run and nothing is drawn.
		int vertexLength = (int)(Math.abs(endAngle - startAngle) / (2 * Math.PI) * divides);
		
		float[] vertexes = new float[vertexLength * 3 * 2];
		float[] colors = new float[color.length * vertexLength * 2];
		
		//角度を算出
		float angle = startAngle;
		//周囲の頂点座標を算出
		float diff = (endAngle - startAngle) / vertexLength;
		for(int i = 0; i < vertexLength; i++){
			// angle advances before the first pair is written, so the first pair sits one step
			// past startAngle and the last on endAngle.
			angle += diff;
			vertexes[i * 3 * 2] = (float)(centerX + Math.cos(angle) * outerRadius);
			vertexes[i * 3 * 2 + 1] = (float)(centerY + Math.sin(angle) * outerRadius);
			vertexes[i * 3 * 2 + 2] = 0f;
			
			// The inner vertex follows its outer one, so the strip zigzags between the two rims
			// and each consecutive triple is one triangle of the band.
			vertexes[i * 3 * 2 + 3] = (float)(centerX + Math.cos(angle) * innerRadius);
			vertexes[i * 3 * 2 + 4] = (float)(centerY + Math.sin(angle) * innerRadius);
			vertexes[i * 3 * 2 + 5] = 0f;
		}
		
		//頂点座標に色を合わせる
		for(int i = 0; i < vertexLength * 2; i++){
			System.arraycopy(color, 0, colors, color.length * i, color.length);
		}

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, OpenGLUtils.makeFloatBuffer(vertexes));
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, OpenGLUtils.makeFloatBuffer(colors));
		
		gl.glPushMatrix();
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP,0, vertexLength * 2);
		gl.glPopMatrix();
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
	}
	
	/** 円を描画 */
	public static void drawCircle(GL10 gl, float centerX, float centerY, float radius, int divides, int lineSize, float drawnRate, float[] color){
		// Line width is GL state and stays set for later draws after this returns.
		gl.glLineWidth(lineSize);
		
		float[] vertexes = new float[divides * 3];
		float[] colors = new float[color.length * divides];
		
		//頂点座標を算出
		for(int i = 0; i < divides; i++){
			// getRadianForCircle returns (divides - i) · 2π · drawnRate / divides minus (drawnRate
			// - 0.5)π. This is an arc that spans drawnRate of a full turn, is centered on π/2 and
			// falls as i rises. For example, divides 10 and drawnRate 0.75 give 1.25π at i 0, and
			// -0.1π at i 9, the last vertex here.
			float rarian = getRadianForCircle(i, divides, drawnRate);
			vertexes[i * 3] = (float)(centerX + Math.cos(rarian) * radius);
			vertexes[i * 3 + 1] = (float)(centerY + Math.sin(rarian) * radius);
			vertexes[i * 3 + 2] = 0f;
		}
		
		//頂点座標に色を合わせる
		for(int i = 0; i < divides; i++){
			System.arraycopy(color, 0, colors, color.length * i, color.length);
		}

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, OpenGLUtils.makeFloatBuffer(vertexes));
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, OpenGLUtils.makeFloatBuffer(colors));
		
		gl.glPushMatrix();
		// LINE_STRIP leaves the arc open between its ends, and the POINTS pass draws each vertex
		// again as a point at the current point size.
		gl.glDrawArrays(GL10.GL_LINE_STRIP,0, divides);
		gl.glDrawArrays(GL10.GL_POINTS,0, divides);
		gl.glPopMatrix();
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
	}

	/** 円を描画 */
	public static void drawCircle(GL10 gl, float centerX, float centerY, float radius, int divides, int lineSize, float[] color){
		gl.glLineWidth(lineSize);
		
		float[] vertexes = new float[divides * 3];
		float[] colors = new float[color.length * divides];
		
		//頂点座標を算出
		for(int i = 0; i < divides; i++){
			// Angles rise from 0 in steps of 2π/divides and i never reaches divides; LINE_LOOP
			// below joins the last vertex to the first to close the ring.
			float rarian = (float)(2 * Math.PI * i / divides);
			vertexes[i * 3] = (float)(centerX + Math.cos(rarian) * radius);
			vertexes[i * 3 + 1] = (float)(centerY + Math.sin(rarian) * radius);
			vertexes[i * 3 + 2] = 0f;
		}
		
		//頂点座標に色を合わせる
		for(int i = 0; i < divides; i++){
			System.arraycopy(color, 0, colors, color.length * i, color.length);
		}

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, OpenGLUtils.makeFloatBuffer(vertexes));
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, OpenGLUtils.makeFloatBuffer(colors));
		
		gl.glPushMatrix();
		gl.glDrawArrays(GL10.GL_LINE_LOOP,0, divides);
		gl.glDrawArrays(GL10.GL_POINTS,0, divides);
		gl.glPopMatrix();
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
	}
	
	/** 罫線を描画 */
	public static void drawLines(GL10 gl, float startX, float startY, float endX, float endY, float intervalX, float intervalY, int lineNum, int lineSize, float[] color){
		gl.glLineWidth(lineSize);

		// Two colors per line, one for each endpoint, matching the two vertices per line filled
		// below.
		float[] colors = new float[color.length * lineNum * 2];
		for(int i = 0; i < lineNum * 2; i++){
			System.arraycopy(color, 0, colors, color.length * i, color.length);
		}
		
		FloatBuffer fb = OpenGLUtils.makeFloatBuffer(colors);
		
		// Filled with put, which advances the position; the rewind below makes GL start at the
		// first vertex.
		FloatBuffer fb2 = OpenGLUtils.allovateFloatBuffer(lineNum * 3 * 2);
		
		fb2.position(0);
		// Line i is the given segment shifted by (i · intervalX, i · intervalY); with lineNum 3,
		// intervalX 0 and intervalY 10, the copies sit at y offsets 0, 10 and 20.
		for(int i = 0; i < lineNum; i++){
			//線の始点と終点
			fb2.put(i * intervalX + startX);
			fb2.put(i * intervalY + startY);
			fb2.put(0f);
			
			fb2.put(i * intervalX + endX);
			fb2.put(i * intervalY + endY);
			fb2.put(0f);
		}
		
		fb2.position(0);
		fb.position(0);
		gl.glPushMatrix();
		// No client state is enabled here, so these pointers draw only if the vertex and color
		// arrays are already enabled, as the circle methods leave them.
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, fb2);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, fb);
		// Each line is its own two-vertex strip starting at vertex i · 2, so consecutive lines are
		// not joined.
		for(int i = 0; i < lineNum; i++){
			gl.glDrawArrays(GL10.GL_LINE_STRIP,i * 2, 2);
		}
		gl.glPopMatrix();

	}

	/** 直線を描画 */
	public static void drawLine(GL10 gl, float startX, float startY, float endX, float endY, int lineSize, float[] color){
		gl.glLineWidth(lineSize);

		// Same pattern as drawLines for a single segment, with both endpoints given the same
		// color.
		float[] colors = new float[color.length * 2];
		for(int i = 0; i < 2; i++){
			System.arraycopy(color, 0, colors, color.length * i, color.length);
		}
		
		float[] vertexes = new float[3 * 2];

		vertexes[0] = startX;
		vertexes[1] = startY;
		vertexes[2] = 0;
		
		vertexes[3] = endX;
		vertexes[4] = endY;
		vertexes[5] = 0;
		
		FloatBuffer fb = OpenGLUtils.makeFloatBuffer(colors);
		
		FloatBuffer fb2 = OpenGLUtils.makeFloatBuffer(vertexes);
		
		fb2.position(0);
		fb.position(0);

		gl.glPushMatrix();
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, fb2);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, fb);
		gl.glDrawArrays(GL10.GL_LINE_STRIP,0, 2);
		gl.glPopMatrix();
	}
	
	/** 指定された円周に沿って線を描画 */
	public static void drawLinesInCircle(GL10 gl, float centerX, float centerY, float radius, int divides, float length, float drawnRate, int lineSize, float[] color){
		gl.glLineWidth(lineSize);
		
		float[] colors = new float[color.length * 2];
		for(int i = 0; i < 2; i++){
			System.arraycopy(color, 0, colors, color.length * i, color.length);
		}
		
		// One tick in local coordinates, from (-length, 0) to the origin. After the translate to a
		// rim point and the rotate by that point's angle, local x points outward, so each tick
		// runs from the rim toward the center.
		float[] vertexes2 = new float[]{-length, 0, 0, 0, 0, 0};
		FloatBuffer fb2 = OpenGLUtils.makeFloatBuffer(vertexes2);
		
		FloatBuffer fb = OpenGLUtils.makeFloatBuffer(colors);
		
		fb.position(0);

		// The inclusive bound gives divides + 1 ticks, so both ends of the arc from
		// getRadianForCircle get one.
		for(int i = 0; i <= divides; i++){
			fb2.position(0);
			
			float rarian = getRadianForCircle(i, divides, drawnRate);

			// Push and pop keep each tick's translate and rotate from adding onto the next tick or
			// reaching the caller's matrix.
			gl.glPushMatrix();
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, fb2);
			gl.glColorPointer(4, GL10.GL_FLOAT, 0, fb);
			
			//指定円周上に移動
			gl.glTranslatef((float)(centerX + Math.cos(rarian) * radius), (float)(centerY + Math.sin(rarian) * radius), 0);

			//角度算出
			float degree = radianToDegrees(rarian);
			gl.glRotatef(degree, 0, 0, 1);
			
			gl.glDrawArrays(GL10.GL_LINE_STRIP,0, 2);
			
			gl.glPopMatrix();
		}
		
	}

	/** 指定された円周に沿って針を描画 */
	public static void drawNeedleInCircle(GL10 gl, float centerX, float centerY, int angleValue, int divides, float length, float needleBackLength, float drawnRate, float lineSize, float[] color){
		gl.glLineWidth(lineSize);
		
		// 12 floats hold RGBA for the 3 needle vertices. A 4-element color is repeated for all
		// three. Any other length is copied as given from the start, so a 12-element array colors
		// each vertex separately, a shorter one leaves zeros, and a longer one throws.
		float[] colors = new float[12];
		if(color.length == 4){
			for(int i = 0; i < 3; i++){
				System.arraycopy(color, 0, colors, color.length * i, color.length);
			}	
		}else{
			System.arraycopy(color, 0, colors, 0, color.length);
		}
		
		// A triangle with its tip at length along local x and a base lineSize wide, centered
		// needleBackLength behind the origin; the rotation below turns the tip toward the computed
		// angle.
		float[] vertexes2 = new float[]{
				length, 0, 0, 
				-needleBackLength, -lineSize / 2f, 0,
				-needleBackLength, lineSize / 2f, 0};
		FloatBuffer fb2 = OpenGLUtils.makeFloatBuffer(vertexes2);
		
		FloatBuffer fb = OpenGLUtils.makeFloatBuffer(colors);
		
		fb.position(0);
		fb2.position(0);

		gl.glPushMatrix();
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, fb2);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, fb);
		
		//中心座標に移動
		if(centerX != 0 || centerY != 0){
			gl.glTranslatef(centerX, centerY, 0);
		}

		// Uses the same arc mapping as drawCircle and drawLinesInCircle, so angleValue from 0 to
		// divides sweeps the needle from one end of that arc to the other.
		float rarian = getRadianForCircle(angleValue, divides, drawnRate);
		//角度を算出
		float degree = radianToDegrees(rarian);
		gl.glRotatef(degree, 0, 0, 1);
		
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP,0, 3);
		
		gl.glPopMatrix();
	}

	/** 円周角算出 */
	public static float getRadianForCircle(int angleValue, int divides, float drawnRate){
		//正負を反転
		float rarian = (float) ((divides - angleValue) * 2 * Math.PI / (divides / drawnRate));

		//スタート角度を算出 + (残り距離 / 2)度回転
		return rarian - (float) (((drawnRate - 0.5f) / (2f)) * (2 * Math.PI)); 		
	}
	
	/**
	 * radianToDegrees and degreesToRadian are inverses up to float rounding; glRotatef above takes
	 * degrees, hence the conversion.
	 */
	public static float radianToDegrees(float radian){
		return radian * (180f / (float)Math.PI);
	}

	public static float degreesToRadian(float degrees){
		return degrees * ((float)Math.PI / 180f);
	}
	
	/**
	 * getYOfCircle and getXOfCircle return offsets from the circle's center; callers add the
	 * center coordinates, as the drawing methods do inline.
	 */
	public static float getYOfCircle(float rarian, float radius){
		return (float)(Math.sin(rarian) * radius);
	}
	
	public static float getXOfCircle(float rarian, float radius){
		return (float)(Math.cos(rarian) * radius);
	}

	/** 塗りつぶし三角形を描画 */
	public static void drawFillTriangle(GL10 gl, float ax, float ay, float bx, float by, float cx, float cy, float[] color){
		// Three vertices in a strip form exactly one triangle, so the vertex order decides only
		// its winding.
		float[] colors = new float[color.length * 3];
		for(int i = 0; i < 3; i++){
			System.arraycopy(color, 0, colors, color.length * i, color.length);
		}
		
		float[] vertexes = new float[]{
				ax, ay, 0,
				bx, by, 0,
				cx, cy, 0
		};
		FloatBuffer fb2 = OpenGLUtils.makeFloatBuffer(vertexes);
		
		FloatBuffer fb = OpenGLUtils.makeFloatBuffer(colors);
		
		fb.position(0);
		fb2.position(0);

		gl.glPushMatrix();
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, fb2);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, fb);
		
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP,0, 3);
		
		gl.glPopMatrix();
	}
	
	/** 塗りつぶし四角形を描画 */
	public static void drawFillRectangle(GL10 gl, float minX, float minY, float maxX, float maxY, float[] color){
		float[] colors = new float[color.length * 4];
		for(int i = 0; i < 4; i++){
			System.arraycopy(color, 0, colors, color.length * i, color.length);
		}
		
		// With this order the 4-vertex strip forms two triangles that share the diagonal from
		// (maxX, minY) to (minX, maxY), together covering the rectangle.
		float[] vertexes = new float[]{
				minX, minY, 0,
				maxX, minY, 0,
				minX,  maxY, 0,
				maxX, maxY, 0
		};
		FloatBuffer fb2 = OpenGLUtils.makeFloatBuffer(vertexes);
		
		FloatBuffer fb = OpenGLUtils.makeFloatBuffer(colors);
		
		fb.position(0);
		fb2.position(0);

		gl.glPushMatrix();
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, fb2);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, fb);
		
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP,0, 4);
		
		gl.glPopMatrix();
	}
	
	/** 文字列のビットマップを生成 */
	public static Bitmap createTextBitmap(String text, int textSize, int textColor, boolean leftPointed){
		// bgcolor 0 is, as an ARGB int, fully transparent, so the bitmap starts transparent behind
		// the text.
		return createTextBitmap(text, textSize, textColor, leftPointed, 0);
	}

	/** 文字列のビットマップを生成 */
	public static Bitmap createTextBitmap(String text, int textSize, int textColor, boolean leftPointed, int bgcolor){
		// No skew by default.
		return createTextBitmap(text, textSize, textColor, leftPointed, bgcolor, false);
	}

	/** 文字列ビットマップを生成
	 * @param text 生成したい文字列
	 * @param textSize 生成したい文字のサイズ
	 * @param textColor 生成したい文字の色
	 * @param leftPointed 左のX座標を基準に文字列を配置するか
	 * @return 生成された文字列のビットマップ */
	public static Bitmap createTextBitmap(String text, int textSize, int textColor, boolean leftPointed, int bgcolor, boolean skew){
		Matrix m = new Matrix();
		//OpenGL用にY反転するように設定
		m.postScale(1f, -1f);

		Paint p = new Paint();

		p.setTextSize(textSize);

		//斜体指定時は文字を傾ける
		if(skew){
			// A negative X skew slants glyphs rightward.
			p.setTextSkewX(-0.25f);
		}

		// Measured with a separate Paint that has no skew applied.
		int fontWidth = getTextSizeOfBitmap(text, textSize);

		//文字幅が収まる2のべき乗の幅を求める
		int bitmapWidth = 64;
		// Doubles from 64 until the width fits; a text width of 150 goes 64, 128, 256, and widths
		// of 64 or less keep 64.
		while(true){
			if(fontWidth <= bitmapWidth){
				break;
			}
			bitmapWidth *= 2;
		}

		//ビットマップの高さを幅と揃える
		int bitmapHeight = bitmapWidth;

		p.setColor(textColor);
		Paint.FontMetrics fontMetrics = p.getFontMetrics();
		// The height equals the width, so the bitmap is square even for one line of text;
		// ARGB_4444 stores 4 bits per channel.
		Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight,Bitmap.Config.ARGB_4444);
		Canvas c = new Canvas(bitmap);
		//背景色指定
		c.drawColor(bgcolor);
		
		// fontMetrics.top is negative, so a baseline at -top puts the tallest glyph tops at row 0.
		// When leftPointed is false, the text ends at the right edge; for example, width 256 and
		// text width 150 start at x 106.
		c.drawText(text, leftPointed ? 0 : bitmapWidth - fontWidth, -fontMetrics.top, p);
		// Copies through the Y flip matrix into a new bitmap, then recycles the unflipped one,
		// since only the copy is returned.
		Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
		bitmap.recycle();
		return bitmap2;

	}
	
	/** 文字列をビットマップに表示した場合のX軸方向のサイズを返却する */
	public static int getTextSizeOfBitmap(String text, int textSize){
		// The compound += casts each running sum back to int, truncating after every addition, so
		// widths 10.6 and 10.6 give 20, not 21. Empty text returns 0, and null text throws at
		// text.length().
		int textSizeInt = 0;

		Paint p = new Paint();

		p.setTextSize(textSize);

		float[] widths = new float[text.length()];
		p.getTextWidths(text.toString(), widths);

    	for(int i = 0; i < widths.length; i++){
    		textSizeInt += widths[i];
    	}

    	return textSizeInt;
	}

	//バッファメソッド群
	
	/** FloatBufferを生成
	 * @param floatValues 初期化したい値
	 * */
	public static FloatBuffer makeFloatBuffer(float[] floatValues){
		FloatBuffer fb;
		// GL pointer calls read from direct buffers in native byte order; each float takes 4
		// bytes.
		ByteBuffer bb = ByteBuffer.allocateDirect(
				 4 * floatValues.length);
	     bb.order(ByteOrder.nativeOrder());
	     fb = bb.asFloatBuffer();
	     fb.put(floatValues);
	     // Rewinds after put so the buffer can be passed straight to glVertexPointer or
	     // glColorPointer.
	     fb.position(0);
	     return fb;
	}
	
	public static FloatBuffer allovateFloatBuffer(int length){
		FloatBuffer fb;
		// Same layout as makeFloatBuffer but left for the caller to fill; allocateDirect
		// zero-fills it, so unfilled floats read as 0.
		ByteBuffer bb = ByteBuffer.allocateDirect(
				 4 * length);
	     bb.order(ByteOrder.nativeOrder());
	     fb = bb.asFloatBuffer();
	     fb.position(0);
	     return fb;
	}
}
