/*
 * Fills an axis-aligned rectangle with one colour per corner and lets GL interpolate the colours
 * across it. create looks up the attribute and uniform handles and allocates two reusable direct
 * float buffers, so it has to succeed before any draw. setModelViewProjPMatrix uploads the
 * inherited view-projection matrix unchanged, so the rectangle coordinates go in as given with no
 * per-draw model transform. drawLinearGrad then rewrites both buffers with the corners and their
 * unpacked ARGB colours and draws them as a four-vertex strip.
 */
package com.cyvevo.bookviewer.shaders;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GradShader extends Shader {
    private static final int FLOAT_SIZE_BYTES = 4;

    // Use to access and set the view transformation
    public int muMVPMatrixHandle;
    public int maPositionHandle;
    public int maColorHandle;

    /**
     * Four xy corners, 8 floats.
     */
    private FloatBuffer scrRectVert;
    /**
     * Four RGBA corner colours, 16 floats, in the same order as the corners in scrRectVert.
     */
    private FloatBuffer scrColorVert;

    private final String vertexShaderCode =
                    "uniform   mat4 uMVPMatrix;             \n" +
                    "attribute vec4 aPosition;              \n" +
                    "attribute vec4 aColor;                 \n" +
                    "varying   vec4 v_color;                \n" +
                    "void main(){                           \n" +
                    " gl_Position = uMVPMatrix * aPosition; \n" +
                    " v_color     = aColor;\n" +
                    "} \n";

    private final String fragmentShaderCode =
                    "precision mediump float;               \n" +
                    "varying vec4 v_color;                  \n" +
                    "void main(){                           \n" +
                    " gl_FragColor = v_color;               \n" +
                    "} \n";

    @Override
    protected String getVertexShader() {
        return vertexShaderCode;
    }

    @Override
    protected String getFragmentShader() {
        return fragmentShaderCode;
    }

    @Override
    public boolean create(Context context) {
        if (!super.create(context))
            return false;
        maPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        checkError();
        maColorHandle = GLES20.glGetAttribLocation(mProgram, "aColor");
        checkError();
        muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        checkError();
        // The buffers are direct and in native byte order because GL reads client-side vertex
        // arrays straight from native memory.
        ByteBuffer bb = ByteBuffer.allocateDirect(8 * FLOAT_SIZE_BYTES);
        bb.order(ByteOrder.nativeOrder());
        scrRectVert = bb.asFloatBuffer();
        bb = ByteBuffer.allocateDirect(16 * FLOAT_SIZE_BYTES);
        bb.order(ByteOrder.nativeOrder());
        scrColorVert = bb.asFloatBuffer();
        return true;
    }

    @Override
    void setModelViewProjPMatrix() {
        // glUniform writes to the program currently in use, so this needs the program in use
        // before drawLinearGrad draws.
        GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mViewProjMatrix, 0);
        checkError();
    }

    /**
     * Corners go in the order left-top, right-top, left-bottom, right-bottom, the Z order a
     * triangle strip needs. The triangles (LT, RT, LB) and (RT, LB, RB) then cover the rectangle,
     * and the colour arguments follow the same order.
     */
    public void drawLinearGrad(float leftX, float topY, float rightX, float bottomY, int cLT, int cRT, int cLB, int cRB) {
        ((Buffer) scrRectVert).clear();
        // The clear before the writes and the flip after them leave position 0 and limit 8, so GL
        // reads exactly the floats just written.
        scrRectVert.put(leftX);scrRectVert.put(topY);scrRectVert.put(rightX);scrRectVert.put(topY);
        scrRectVert.put(leftX);scrRectVert.put(bottomY);scrRectVert.put(rightX);scrRectVert.put(bottomY);
        ((Buffer) scrRectVert).flip();

        // A stride of 8 bytes means the xy pairs are tightly packed.
        GLES20.glVertexAttribPointer(maPositionHandle, 2, GLES20.GL_FLOAT, false, 2 * FLOAT_SIZE_BYTES, scrRectVert);
        checkError();
        GLES20.glEnableVertexAttribArray(maPositionHandle);
        checkError();

        ((Buffer) scrColorVert).clear();
        // Each call appends four floats, so after four calls the buffer holds 16.
        put_color(scrColorVert, cLT); put_color(scrColorVert, cRT);
        put_color(scrColorVert, cLB); put_color(scrColorVert, cRB);
        ((Buffer) scrColorVert).flip();

        GLES20.glVertexAttribPointer(maColorHandle, 4, GLES20.GL_FLOAT, false, 4 * FLOAT_SIZE_BYTES, scrColorVert);
        checkError();
        GLES20.glEnableVertexAttribArray(maColorHandle);
        checkError();
        // Colours are interpolated across the two strip triangles, so a left-to-right gradient
        // needs matching left colours and matching right colours.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        checkError();
    }

    /**
     * Unpacks an ARGB int into RGBA floats in 0..1. For example, 0x80FF0000 gives r 1.0, g 0, b 0,
     * a 128/255 ≈ 0.502. The & 0xFF keeps alpha correct even though >> sign-extends negative ints.
     */
    private void put_color(FloatBuffer fb, int color) {
        float Cr = (((color >> 16) & 0xFF)) / 255.0f;
        float Cg = (((color >>  8) & 0xFF)) / 255.0f;
        float Cb = (((color >>  0) & 0xFF)) / 255.0f;
        float Ca = (((color >> 24) & 0xFF)) / 255.0f;
        fb.put(Cr);fb.put(Cg);fb.put(Cb);fb.put(Ca);
    }
}
