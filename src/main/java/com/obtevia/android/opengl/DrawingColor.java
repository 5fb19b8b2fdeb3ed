/*
 * Holds an RGBA color as public floats and hands it to OpenGL calls as a four-float array.
 */
package com.obtevia.android.opengl;

public class DrawingColor {
    public float red;
    public float green;
    public float blue;
    public float alpha;

    private float[] arrayRef = new float[4];

    public DrawingColor(float r, float g, float b, float a) {
        this.red = r;
        this.blue = b;
        this.green = g;
        this.alpha = a;
    }

    public DrawingColor(float r, float g, float b) {
        this(r, g, b, 1f);
    }

    /**
     * Refills and returns the same array on every call, so an earlier result changes along with
     * it.
     */
    public float[] toArrayRef() {
        arrayRef[0] = red;
        arrayRef[1] = green;
        arrayRef[2] = blue;
        arrayRef[3] = alpha;
        return arrayRef;
    }
}
