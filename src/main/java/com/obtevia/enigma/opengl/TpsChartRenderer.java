/*
 * Draws a horizontal TPS bar chart with OpenGL ES into a GLSurfaceView: coloured bands for the
 * low, high and in-between ranges, a black bar whose length is the current TPS value, and "0%" and
 * "100%" labels along the bottom. Callers pass values in through the setters, and each frame
 * onDrawFrame reads them and paints the range bands first, then the bar, then the labels. Every x
 * position goes through valueToOpenGLX, which maps minChartValue..maxChartValue onto
 * 0..aspectRatio, the horizontal extent of the projection set in onSurfaceChanged; y runs from 0
 * at the bottom to 1 at the top. Each label is drawn into a bitmap, uploaded as a short-lived
 * texture and drawn on a quad.
 */
package com.obtevia.enigma.opengl;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import com.obtevia.android.opengl.OpenGLUtils;
import com.obtevia.enigma.Logger;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The setters only store ints, and nothing changes on screen until the next onDrawFrame. The
 * coordinate helpers divide by width, height and aspectRatio, so drawing depends on
 * onSurfaceChanged having run first. The colour fields are RGBA arrays with components from 0 to
 * 1. tpsLow, tpsHigh and tpsAnalog use the same units as minChartValue and maxChartValue.
 */
public class TpsChartRenderer implements GLSurfaceView.Renderer {

    /**
     * ログ用タグ
     */
    final static String LOG_TAG = "TpsChartRenderer";

    /**
     * チャート領域の最上部
     */
    private final static float CHART_TOP = 1.0f;

    /**
     * チャート領域最下部
     */
    private final static float CHART_BOTTOM = 0.3f;

    /**
     * アナログ表示の縦の幅<br />
     * 0.0以上1.0以下
     */
    private final static float TPS_ANALOG_HEIGHT = 0.35f;

    /**
     * スケール表示の目盛りの縦の幅<br />
     * 0.0以上1.0以下
     */
    private final static float SCALE_TOP = 0.02f;

    /**
     * フォントサイズ
     */
    private int fontSize = 20;

    /**
     * 幅
     */
    private int width;

    /**
     * 高さ
     */
    private int height;

    /**
     * TPSアナログ表示の色
     */
    private float[] tpsAnalogColor = new float[] { 0.0f, 0.0f, 0.0f, 1.0f };

    /**
     * TPS下限値表示の色
     */
    private float[] tpsLowColor = new float[] { 0.0f, 0.0f, 1.0f, 1.0f };

    /**
     * TPS上限値表示の色
     */
    private float[] tpsHighColor = new float[] { 1.0f, 0.0f, 0.0f, 1.0f };

    /**
     * TPS値の範囲表示の色
     */
    private float[] tpsSpaceColor = new float[] { 0.0f, 1.0f, 0.0f, 1.0f };

    /**
     * TPS値の範囲が重複してるときの表示の色
     */
    private float[] tpsOverlapColor = new float[] { 1.0f, 0.0f, 1.0f, 1.0f };

    /**
     * 画像のテクスチャ座標
     */
    private FloatBuffer coordsBuffer = null;

    /**
     * 画像の描写頂点
     */
    private FloatBuffer textureVertexBuffer = null;

    /**
     * テクスチャID
     */
    private int textures[] = new int[1];

    /**
     * テクスチャID
     */
    private int textureId = 0;

    /**
     * X軸スケール最小値(TPSの最小値)
     */
    private int minValue = 0;

    /**
     * X軸スケール最大値(TPSの最大値)
     */
    private int maxValue = 0;

    /**
     * チャートX軸スケール最大値(TPSの表示最大値)
     */
    private int maxChartValue = 0;

    /**
     * チャートX軸スケール最小値(TPSの表示最小値)
     */
    private int minChartValue = 0;

    /**
     * TPSアナログ表示のTPS値
     */
    private int tpsAnalog = 0;

    /**
     * TPS下限値(色付け上限値)
     */
    private int tpsHigh = 0;

    /**
     * TPS上限値(色付け下限値)
     */
    private int tpsLow = 0;

    /**
     * 比率
     */
    private float aspectRatio;

    /**
     * Nothing is prepared here; the projection is set in onSurfaceChanged, and the rest of the
     * state used for drawing is set inside onDrawFrame and its helpers.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

        Logger.v(LOG_TAG, "onSurfaceChanged");

        // Kept for the pixel-to-coordinate conversions that size the text labels.
        this.width = width;
        this.height = height;

        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // 画面の縦横比を参照し、アスペクト比を設定
        aspectRatio = (float) width / (float) height;
        // The projection spans x 0..aspectRatio and y 0..1, so one unit is the full view height on
        // both axes and shapes keep their proportions; for an 800x480 surface aspectRatio is about
        // 1.667, and a height of 0 would divide by zero.
        gl.glOrthof(0.0f, aspectRatio, 0.0f, 1.0f, -100.0f, 100.0f);

    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Identity model-view each frame, so rectangle and label coordinates are used as given, in
        // projection units.
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glPushMatrix();
        gl.glClearColor(0.19921875f, 0.19921875f, 0.19921875f, 1.0f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        // The colour and vertex client arrays are turned on for the filled rectangles; drawScale
        // switches the colour array off for its textured text and back on before returning.
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        // TPS値の範囲表示
        drawTpsValues(gl);
        // TPSアナログ表示
        drawTpsAnalog(gl);
        // スケールの表示
        drawScale(gl);
        gl.glPopMatrix();
    }

    /**
     * フォントサイズのセット
     * 
     * @param fontSize
     *            フォントサイズ
     */
    public void setFontSize(int fontSize) {
        // Read by drawScale on every frame, so a change shows at the next frame; it is used as a
        // pixel size and converted through pxHeightToOpenGLHeight.
        this.fontSize = fontSize;
    }

    /**
     * 最大値をセットする
     * 
     * @param value
     *            最大値
     */
    public void setMaxValue(int value) {
        // Only positions the "100%" label; the horizontal scale comes from setMaxChartValue
        // instead.
        this.maxValue = value;
    }

    /**
     * 最小値をセットする
     * 
     * @param value
     *            最小値
     */
    public void setMinValue(int value) {
        // Only positions the "0%" label; the horizontal scale comes from setMinChartValue instead.
        this.minValue = value;
    }

    /**
     * チャートの最大値をセットする
     * 
     * @param maxValue
     *            最大値
     */
    public void setMaxChartValue(int maxValue) {
        // Together with minChartValue this defines the horizontal scale; the two must differ, or
        // valueToOpenGLX divides by zero.
        this.maxChartValue = maxValue;
    }

    /**
     * チャートの最小値をセットする
     * 
     * @param minValue
     *            最小値
     */
    public void setMinChartValue(int minValue) {
        this.minChartValue = minValue;
    }

    /**
     * TPS値をセットする
     * 
     * @param value
     *            TPS値
     */
    public void setTpsAnalog(int value) {
        // Length of the black bar in chart units; values outside minChartValue..maxChartValue put
        // its right edge outside 0..aspectRatio.
        this.tpsAnalog = value;
    }

    /**
     * TPS上限値をセットする
     * 
     * @param value
     *            TPS上限値
     */
    public void setTpsHigh(int value) {
        // Start of the band drawn in tpsHighColor; drawTpsValues shows how it combines with
        // tpsLow.
        this.tpsHigh = value;
    }

    /**
     * TPS下限値をセットする
     * 
     * @param value
     *            TPS下限値
     */
    public void setTpsLow(int value) {
        // End of the band drawn in tpsLowColor, which starts at minChartValue.
        this.tpsLow = value;
    }

    /**
     * TPSアナログ表示
     */
    private void drawTpsAnalog(GL10 gl) {
        // TPSアナログ地の範囲
        float left = 0.0f;
        // The span 0.475..0.825 is 0.35 high, the same as TPS_ANALOG_HEIGHT, and is centred on
        // 0.65, midway between CHART_BOTTOM and CHART_TOP, so the bar sits in the middle of the
        // range bands.
        float top = 0.825f;
        // The bar always starts at x 0, which is minChartValue; with chart 0..100, aspect 1.6 and
        // tpsAnalog 40, right = 1.6 / 100 * 40 = 0.64.
        float right = valueToOpenGLX(tpsAnalog);
        float bottom = 0.47500002f;

        // TPSアナログ地描写
        OpenGLUtils.drawFillRectangle(gl, left, top, right, bottom, tpsAnalogColor);
    }

    /**
     * TPS値表示
     */
    private void drawTpsValues(GL10 gl) {
        // 最小値->指定側限界値の範囲描写
        if (this.tpsLow > this.minChartValue) {
            // Each band spans CHART_BOTTOM..CHART_TOP and is drawn only if it has positive width.
            // With chart 0..100, tpsLow 20 and tpsHigh 80, this draws the low colour over 0..20,
            // the next block draws the high colour over 80..100, and the last draws the in-between
            // colour over 20..80.
            OpenGLUtils.drawFillRectangle(gl, valueToOpenGLX(this.minChartValue), CHART_BOTTOM,
                    valueToOpenGLX(this.tpsLow), CHART_TOP, this.tpsLowColor);
        }
        // 上限値->最大値の範囲描写
        if (this.tpsHigh < this.maxChartValue) {
            OpenGLUtils.drawFillRectangle(gl, valueToOpenGLX(this.tpsHigh), CHART_BOTTOM,
                    valueToOpenGLX(this.maxChartValue), CHART_TOP, this.tpsHighColor);
        }
        // 上下限の範囲描写
        if (this.tpsHigh > this.tpsLow) {
            OpenGLUtils.drawFillRectangle(gl, valueToOpenGLX(this.tpsLow), CHART_BOTTOM,
                    valueToOpenGLX(this.tpsHigh), CHART_TOP, this.tpsSpaceColor);
        } else if (this.tpsHigh < this.tpsLow) {
            // When tpsHigh is below tpsLow, the low and high bands cross; for example, tpsLow 70
            // and tpsHigh 30 paint 30..70 in the overlap colour, drawn after both bands. Equal
            // values draw no middle band.
            OpenGLUtils.drawFillRectangle(gl, valueToOpenGLX(this.tpsHigh), CHART_BOTTOM,
                    valueToOpenGLX(this.tpsLow), CHART_TOP, this.tpsOverlapColor);
        }
    }

    /**
     * スケールの描写
     */
    private void drawScale(GL10 gl) {
        // 表示テクスチャバッファの作成
        this.textureVertexBuffer = OpenGLUtils.allovateFloatBuffer(12);
        // テクスチャ座標バッファの作成
        this.coordsBuffer = OpenGLUtils.allovateFloatBuffer(8);
        // テクスチャ有効
        gl.glEnable(GL10.GL_TEXTURE_2D);
        // カラー配列無効
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

        // スケールのテキスト
        drawText(gl, "0%", this.valueToOpenGLX(this.minValue), SCALE_TOP, this.fontSize, Color.WHITE);
        // Both labels sit on the chart scale, so they reach the view edges only when minValue and
        // maxValue equal the chart bounds. Both drawText calls reuse the buffers allocated above
        // (4 vertices of 3 floats and 4 pairs of texture coordinates). The texture state enabled
        // above is undone only after both calls.
        drawText(gl, "100%", this.valueToOpenGLX(this.maxValue), SCALE_TOP, this.fontSize, Color.WHITE);

        // テクスチャ無効
        gl.glDisable(GL10.GL_TEXTURE_2D);
        // カラー配列有効
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        // 変数クリア
        ((Buffer) this.textureVertexBuffer).clear();
        ((Buffer) this.coordsBuffer).clear();
    }

    /**
     * 値をOpenGLの座標に変換する
     * 
     * @param value
     *            値
     * @return OpenGLの座標
     */
    private float valueToOpenGLX(int value) {
        // Linear map from chart units to x: minChartValue goes to 0 and maxChartValue to
        // aspectRatio. With chart 20..120 and aspect 1.5, value 70 gives 1.5 / 100 * 50 = 0.75.
        // Values outside the range land beyond the view, and equal bounds give infinite or NaN
        // coordinates.
        return aspectRatio / ((float) (this.maxChartValue - this.minChartValue))
                * (float) (0 - this.minChartValue + value);
    }

    /**
     * テキストの描写
     * 
     * @param gl
     *            GL10
     * @param text
     *            表示テキスト
     * @param value
     *            グラフに表示中心地点の値
     * @param top
     *            テキストの縦位置
     * @param fontSize
     *            フォントサイズ
     * @param fontColor
     *            フォントの色
     */
    private void drawText(GL10 gl, String text, float value, float top, int fontSize, int fontColor) {
        // テクスチャ設定
        gl.glGenTextures(1, textures, 0);
        // A new texture name is generated for each label on every call and deleted again after the
        // draw, so textureId only holds the id of the label being drawn.
        this.textureId = textures[0];
        gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureId);

        // テキスト部分のビットマップを作成
        Bitmap bitmap = OpenGLUtils.createTextBitmap(text, fontSize, fontColor, true);

        // ビットマップのサイズ
        int tWidth = bitmap.getWidth();

        // ビットマップから画像を読み込む
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        // 拡大縮小方法の設定
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        // Linear filtering is set on the bound texture; the texture has only level 0, and under
        // the default mipmapping minification filter a single-level texture is incomplete.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        // 透過処理設定
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        // Blending on source alpha lets the transparent parts of the text bitmap show the chart
        // beneath; the bitmap can be recycled next because texImage2D has already copied its
        // pixels to GL.
        gl.glEnable(GL10.GL_BLEND);
        // ビットマップを破棄する
        bitmap.recycle();

        // テキストの幅 px
        float textWidth = pxWidthToOpenGLWidth(OpenGLUtils.getTextSizeOfBitmap(text, fontSize));
        // ビットマップの幅
        float bitmapWidth = pxWidthToOpenGLWidth(tWidth);
        // テキストの高さ
        float textHeight = this.pxHeightToOpenGLHeight(fontSize * (1.0f + 0.2f));
        // 左座標
        float left = value - textWidth / 2.0f;
        // 右座標
        float right = left + bitmapWidth;
        // テキストの下側
        float bottom = top;
        // テキストの上側
        top = bottom + textHeight;

        // 描写する板ポリゴンの頂点座標
        float[] vertices = { left, top, 0.0f, // 左上
                left, bottom, 0.0f, // 左下
                right, top, 0.0f, // 右上
                right, bottom, 0.0f // 右下
        };

        // テクスチャの座標
        float[] coords = { 0.0f, 1.0f, // 左上
                0.0f, (tWidth - fontSize * (1.0f + 0.2f)) / tWidth, // 左下
                1.0f, 1.0f, // 右上
                1.0f, (tWidth - fontSize * (1.0f + 0.2f)) / tWidth // 右下
        };

        // FloatBufferに変換
        textureVertexBuffer.position(0);
        // The quad is centred on value using the measured text width, but it runs to the full
        // bitmap width on the right. Its height is fontSize * 1.2 pixels, starting at top and
        // going upward; for example, fontSize 20 on a 480-pixel-high view gives 24 / 480 = 0.05.
        textureVertexBuffer.put(vertices);
        // Position is reset to 0 after the put, so GL reads from the first float.
        textureVertexBuffer.position(0);

        // 画像を描写
        // 座標情報
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVertexBuffer);
        // The vertices are ordered top-left, bottom-left, top-right, bottom-right, which
        // GL_TRIANGLE_STRIP turns into two triangles covering the rectangle.
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        // テクスチャ座標(UV)を設定
        coordsBuffer.position(0);
        coordsBuffer.put(coords);
        // Position is rewound so glTexCoordPointer starts at the first coordinate pair.
        coordsBuffer.position(0);
        // テクスチャ座標をOpenGLに渡す
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coordsBuffer);
        // The strip draws all 4 vertices from these buffers, and the texture is deleted straight
        // after, so no label texture outlives this call.
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        // OpenGLで画像描写
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        // テクスチャを破棄
        gl.glDeleteTextures(1, textures, 0);

    }

    /**
     * PxからOpenGLの座標の幅に変換する
     * 
     * @param px
     *            Px
     * @return OpenGLの座標の幅
     */
    private float pxWidthToOpenGLWidth(float px) {
        // aspectRatio / width equals 1 / height, so a pixel maps to the same length as in
        // pxHeightToOpenGLHeight; for example, 800x480 and 100 px give 100 / 480, about 0.208.
        return aspectRatio / (float) this.width * px;
    }

    /**
     * PxからOpenGLの座標の高さに変換する
     * 
     * @param px
     *            px
     * @return OpenGLの座標の高さ
     */
    private float pxHeightToOpenGLHeight(float px) {
        // The full view height is 1.0 in the projection, so pixels are divided by height; before
        // onSurfaceChanged, height is 0 and the result is infinite or NaN.
        return 1.0f / (float) this.height * px;
    }
}
