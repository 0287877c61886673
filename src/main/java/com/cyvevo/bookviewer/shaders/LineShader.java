/*
 * Draws antialiased lines with the inherited view-projection matrix. Each segment is a triangle
 * strip whose inner vertices carry the line colour and whose outer vertices fade to zero alpha.
 * create must succeed first, since it looks up the handles and allocates the two reusable buffers
 * that every draw overwrites. drawLines and drawLine unpack an ARGB int and pass each segment to
 * line. line picks a core offset and a feather width from the line width, chooses an offset
 * direction from the slope, fills and draws the strip, and adds two end-cap strips for widths of 3
 * and up.
 */
package com.cyvevo.bookviewer.shaders;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class LineShader extends Shader {
    private static final int FLOAT_SIZE_BYTES = 4;

    // Use to access and set the view transformation
    public int muMVPMatrixHandle;
    public int maPositionHandle;
    public int maColorHandle;
    /**
     * Holds 8 xy vertices (16 floats), reused for both the body strip and the caps.
     */
    private FloatBuffer scrLineVert;
    /**
     * Holds 8 RGBA colours (32 floats), one for each vertex in scrLineVert.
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

        // The buffers are direct and in native byte order so GL can read them as client-side
        // vertex arrays.
        ByteBuffer bb = ByteBuffer.allocateDirect(16 * FLOAT_SIZE_BYTES);
        bb.order(ByteOrder.nativeOrder());
        scrLineVert = bb.asFloatBuffer();
        bb = ByteBuffer.allocateDirect(32 * FLOAT_SIZE_BYTES);
        bb.order(ByteOrder.nativeOrder());
        scrColorVert = bb.asFloatBuffer();

        return true;
    }

    @Override
    void setModelViewProjPMatrix() {
        // The matrix is uploaded here rather than per segment, so line coordinates are used as
        // given. glUniform writes to the program in use, so that program must be current before
        // drawing.
        GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mViewProjMatrix, 0);
        checkError();
    }

    /**
     * x and y form a polyline of lcount points drawn as lcount-1 separate segments, so lcount 3
     * draws 0→1 and 1→2. An lcount of 0 or 1 draws nothing, and both arrays need at least lcount
     * entries.
     */
    public void drawLines(float[] x, float[] y, int lcount, float width, int color) {
        final float Cr = (((color >> 16) & 0xFF)) / 255.0f;
        final float Cg = (((color >>  8) & 0xFF)) / 255.0f;
        final float Cb = (((color >>  0) & 0xFF)) / 255.0f;
        final float Ca = (((color >> 24) & 0xFF)) / 255.0f;

        for (int i = 1 ; i < lcount ; ++i) {
            line(x[i-1], y[i-1], x[i], y[i], width, Cr, Cg, Cb, Ca);
        }
    }

    /**
     * Uses the same ARGB unpacking as drawLines, done inline for one segment.
     */
    public void drawLine(float sX, float sY, float dX, float dY, float width, int color) {
        line(sX, sY,
                        dX, dY,
                        width,
                        (((color >> 16) & 0xFF)) / 255.0f,
                        (((color >>  8) & 0xFF)) / 255.0f,
                        (((color >>  0) & 0xFF)) / 255.0f,
                        (((color >> 24) & 0xFF)) / 255.0f
        );
    }

    /**
     * thickness is the offset from the centre line to the edge of the opaque core, and extent is
     * the further distance over which alpha fades to zero. Both are applied on each side of the
     * segment.
     */
    void line(float x1, float y1, float x2, float y2, float width,
              float Cr, float Cg, float Cb, float Ca) {
        float thickness, extent, tmp;
        float fractWidth = width - (int) width;

        // Below width 1 the core stays minimal and alpha is scaled instead: width 0.5 gives
        // thickness 0.05, extent 0.48 + 0.5 × 0.32 = 0.64 and half the alpha, and width 0 gives
        // alpha 0. Width 2.5 gives thickness 0.38 + 0.5 × 0.58 = 0.67 and extent 1.08. Every width
        // outside [0, 6) uses the linear rule in the last branch, so 8 gives 2.5 + 2 × 0.5 = 3.5.
        if ((width >= 0) && (width < 1)) {
            thickness = 0.05f;
            extent = 0.48f + fractWidth * 0.32f;
            Ca = Ca * fractWidth;
        } else if ((width >= 1) && (width < 2)) {
            thickness = 0.05f + fractWidth * 0.33f;
            extent = 0.768f + fractWidth * 0.312f;
        } else if ((width >= 2) && (width < 3)) {
            thickness = 0.38f + fractWidth * 0.58f;
            extent = 1.08f;
        } else if ((width >= 3) && (width < 4)) {
            thickness = 0.96f + fractWidth * 0.48f;
            extent = 1.08f;
        } else if ((width >= 4) && (width < 5)) {
            thickness = 1.44f + fractWidth * 0.46f;
            extent = 1.08f;
        } else if ((width >= 5) && (width < 6)) {
            thickness = 1.9f + fractWidth * 0.6f;
            extent = 1.08f;
        } else {
            thickness = 2.5f + (width - 6.0f) * 0.5f;
            extent = 1.08f;
        }

        // data1x/data1y is the core offset vector and data1XExtent/data1YExtent the feather vector
        // added beyond it. data2x/data2y is set only on the thick-line path and is used only by
        // the end caps.
        float data1x, data1y, data1XExtent, data1YExtent, data2x, data2y;
        data1x = data1y = data1XExtent = data1YExtent = data2x = data2y = 0;
        float epsilon = 0.01f;

        float deltaX = x2 - x1;
        float deltaY = y2 - y1;
        // A near-vertical segment (|dx| under 0.01) is offset in x only. Widths between 0 and 1
        // widen the core 8 times and exactly 1 widens it 10 times, so width 1 gets data1x = 0.05 ×
        // 10 = 0.5, a core one unit across.
        if (Math.abs(deltaX) < epsilon) { // vertical
            data1y = 0;
            data1x = thickness;
            data1YExtent = 0;
            data1XExtent = extent;

            if ((width > 0) && (width < 1)) {
                data1x *= 8;
            } else if (width == 1) {
                data1x *= 10;
            }
        } else if (Math.abs(deltaY) < epsilon) { // horizontal
            data1x = 0;
            data1y = thickness;
            data1XExtent = 0;
            data1YExtent = extent;

            if ((width > 0) && (width < 1)) {
                data1y *= 8;
            } else if (width == 1) {
                data1y *= 10;
            }
        } else {
            if (width < 3) { // faster version for thin lines
                // The slope is bucketed by 0.4142 and 2.4142, tan 22.5° and tan 67.5°, into four
                // sectors, each with a fixed offset direction near the perpendicular, so no square
                // root is needed. A gradient of 0.2 counts as near-horizontal and offsets mostly
                // in y. A gradient of 1 uses (-0.7071, 0.7071), perpendicular to the (1, 1)
                // direction.
                float gradient = deltaY / deltaX;

                if ((gradient > -0.4142) && (gradient <= 0.4142)) {
                    data1x 			= thickness * 0.1f;
                    data1y 			= thickness * 1.0f;
                    data1XExtent 	= extent * 0.6f;
                    data1YExtent 	= extent * 1.0f;
                } else if ((gradient > 0.4142f) && (gradient <= 2.4142f)) {
                    data1x 			= -0.7071f * thickness;
                    data1y 			= 0.7071f  * thickness;
                    data1XExtent 	= -0.7071f * extent;
                    data1YExtent 	= 0.7071f  * extent;
                } else if ((gradient > 2.4142) || (gradient <= -2.4142)) {
                    data1x 			= thickness * 1.0f;
                    data1y 			= thickness * 0.1f;
                    data1XExtent 	= extent * 1.0f;
                    data1YExtent 	= extent * 0.6f;
                } else if ((gradient > -2.4142) && (gradient < -0.4142)) {
                    data1x 			= 0.7071f * thickness;
                    data1y 			= 0.7071f * thickness;
                    data1XExtent 	= 0.7071f * extent;
                    data1YExtent 	= 0.7071f * extent;
                }
            } else { // for thicker lines
                // deltaX and deltaY are overwritten with the unit normal (y1 - y2, x2 - x1) /
                // length and are no longer the segment deltas. For (0, 0)→(3, 4) the length is 5
                // and the normal is (-0.8, 0.6).
                deltaX = y1 - y2;
                deltaY = x2 - x1;
                tmp = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                deltaX /= tmp;
                deltaY /= tmp;

                // data2 works out to -0.6 times the unit direction, here (-0.36, -0.48), which
                // lets the caps reach 0.6 beyond each endpoint.
                data2x	= -0.6f * deltaY;
                data2y	= 0.6f * deltaX;
                data1x 		= thickness * deltaX;
                data1y 		= thickness * deltaY;
                data1XExtent 	= extent * deltaX;
                data1YExtent 	= extent * deltaY;
            }
        }

        ((Buffer) scrLineVert).clear();
        // The strip has four offset levels, each written as a pair at x1 then x2: outer minus
        // side, core minus side, core plus side, outer plus side. As an 8-vertex strip these give
        // a feather quad, the core quad and a second feather quad.
        scrLineVert.put(x1 - data1x - data1XExtent); scrLineVert.put(y1 - data1y - data1YExtent);
        scrLineVert.put(x2 - data1x - data1XExtent); scrLineVert.put(y2 - data1y - data1YExtent);

        scrLineVert.put(x1 - data1x); scrLineVert.put(y1 - data1y);
        scrLineVert.put(x2 - data1x); scrLineVert.put(y2 - data1y);

        scrLineVert.put(x1 + data1x); scrLineVert.put(y1 + data1y);
        scrLineVert.put(x2 + data1x); scrLineVert.put(y2 + data1y);

        scrLineVert.put(x1 + data1x + data1XExtent); scrLineVert.put(y1 + data1y + data1YExtent);
        scrLineVert.put(x2 + data1x + data1XExtent); scrLineVert.put(y2 + data1y + data1YExtent);
        ((Buffer) scrLineVert).flip();

        GLES20.glVertexAttribPointer(maPositionHandle, 2, GLES20.GL_FLOAT, false, 2 * FLOAT_SIZE_BYTES, scrLineVert);
        checkError();
        GLES20.glEnableVertexAttribArray(maPositionHandle);
        checkError();

        ((Buffer) scrColorVert).clear();
        // The colours follow the same vertex order: alpha 0 on the two outer pairs and Ca on the
        // core pairs, so interpolation fades each side from full colour to transparent across
        // extent.
        scrColorVert.put(Cr);scrColorVert.put(Cg);scrColorVert.put(Cb);scrColorVert.put(0.0f);
        scrColorVert.put(Cr);scrColorVert.put(Cg);scrColorVert.put(Cb);scrColorVert.put(0.0f);
        scrColorVert.put(Cr);scrColorVert.put(Cg);scrColorVert.put(Cb);scrColorVert.put(Ca);
        scrColorVert.put(Cr);scrColorVert.put(Cg);scrColorVert.put(Cb);scrColorVert.put(Ca);
        scrColorVert.put(Cr);scrColorVert.put(Cg);scrColorVert.put(Cb);scrColorVert.put(Ca);
        scrColorVert.put(Cr);scrColorVert.put(Cg);scrColorVert.put(Cb);scrColorVert.put(Ca);
        scrColorVert.put(Cr);scrColorVert.put(Cg);scrColorVert.put(Cb);scrColorVert.put(0.0f);
        scrColorVert.put(Cr);scrColorVert.put(Cg);scrColorVert.put(Cb);scrColorVert.put(0.0f);
        ((Buffer) scrColorVert).flip();

        GLES20.glVertexAttribPointer(maColorHandle, 4, GLES20.GL_FLOAT, false, 4 * FLOAT_SIZE_BYTES, scrColorVert);
        checkError();
        GLES20.glEnableVertexAttribArray(maColorHandle);
        checkError();
        // For axis-aligned lines of width at most 1, only the first 6 vertices are drawn, the
        // minus-side feather and the core. The deltas tested here are still the raw segment
        // deltas, since only widths of 3 and up replace them with the normal.
        if ((Math.abs(deltaX) < epsilon || Math.abs(deltaY) < epsilon) && (width <= 1)) {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 6);
        } else {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 8);
        }

        // End caps for thick lines. At each end, two transparent points 0.6 past the endpoint,
        // spread by ±extent, are joined to that end's outer corners at full alpha, so the line
        // fades out beyond its ends instead of stopping square.
        if (!(width < 3.0f)) {
            ((Buffer) scrLineVert).clear();
            scrLineVert.put(x1 - data1XExtent + data2x); scrLineVert.put(y1 - data1YExtent + data2y);
            scrLineVert.put(x1 + data1XExtent + data2x); scrLineVert.put(y1 + data1YExtent + data2y);

            scrLineVert.put(x1 - data1x - data1XExtent); scrLineVert.put(y1 - data1y - data1YExtent);
            scrLineVert.put(x1 + data1x + data1XExtent); scrLineVert.put(y1 + data1y + data1YExtent);

            scrLineVert.put(x2 - data1XExtent - data2x); scrLineVert.put(y2 - data1YExtent - data2y);
            scrLineVert.put(x2 + data1XExtent - data2x); scrLineVert.put(y2 + data1YExtent - data2y);

            scrLineVert.put(x2 - data1x - data1XExtent); scrLineVert.put(y2 - data1y - data1YExtent);
            scrLineVert.put(x2 + data1x + data1XExtent); scrLineVert.put(y2 + data1y + data1YExtent);
            ((Buffer) scrLineVert).flip();

            GLES20.glVertexAttribPointer(maPositionHandle,2, GLES20.GL_FLOAT, false, 2 * FLOAT_SIZE_BYTES, scrLineVert);
            checkError();
            GLES20.glEnableVertexAttribArray(maPositionHandle);
            checkError();

            ((Buffer) scrColorVert).clear();
            scrColorVert.put(Cr);scrColorVert.put(Cg);scrColorVert.put(Cb);scrColorVert.put(0.0f);
            scrColorVert.put(Cr);scrColorVert.put(Cg);scrColorVert.put(Cb);scrColorVert.put(0.0f);
            scrColorVert.put(Cr);scrColorVert.put(Cg);scrColorVert.put(Cb);scrColorVert.put(Ca);
            scrColorVert.put(Cr);scrColorVert.put(Cg);scrColorVert.put(Cb);scrColorVert.put(Ca);
            scrColorVert.put(Cr);scrColorVert.put(Cg);scrColorVert.put(Cb);scrColorVert.put(0.0f);
            scrColorVert.put(Cr);scrColorVert.put(Cg);scrColorVert.put(Cb);scrColorVert.put(0.0f);
            scrColorVert.put(Cr);scrColorVert.put(Cg);scrColorVert.put(Cb);scrColorVert.put(Ca);
            scrColorVert.put(Cr);scrColorVert.put(Cg);scrColorVert.put(Cb);scrColorVert.put(Ca);
            ((Buffer) scrColorVert).flip();

            GLES20.glVertexAttribPointer(maColorHandle, 4, GLES20.GL_FLOAT, false, 4 * FLOAT_SIZE_BYTES, scrColorVert);
            checkError();
            GLES20.glEnableVertexAttribArray(maColorHandle);
            checkError();

            // Both cap strips share the buffers just filled: vertices 0 to 3 form the x1 cap and
            // vertices 4 to 7 the x2 cap.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 4, 4);
        }
    }
}
