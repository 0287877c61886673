/*
 * Draws textured quads, such as rendered page images, at a given screen offset. After the base
 * create succeeds, create looks up the position and texture-coordinate attributes and the matrix
 * uniform in the linked program. drawTexture builds a translation for each draw, multiplies it
 * into the inherited view-projection matrix and uploads the result. It then reads position and UV
 * from one interleaved vertex buffer and draws four vertices as a fan.
 */
package com.cyvevo.bookviewer.shaders;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.cyvevo.bookviewer.BookSurfaceGL;
import com.cyvevo.bookviewer.lib.ScrImage;

import java.nio.Buffer;

public class BookShader extends Shader {
    public static final int FLOAT_SIZE_BYTES = 4;
    /**
     * Each vertex is four floats (x, y, u, v), so the stride is 16 bytes for both attributes.
     */
    public static final int VERTICES_STRIDE = 4 * FLOAT_SIZE_BYTES;
    /**
     * This is a buffer position, counted in the buffer's own elements, that skips the x and y of
     * the first vertex to reach its UV pair.
     */
    public static final int VERTICES_UV_OFFSET = 2;

    private final String vertexShaderCode =
                    "uniform   mat4 uMVPMatrix;      \n" +
                    "attribute vec4 vPosition;       \n" +
                    "attribute vec2 aTexCoordinate;  \n" +
                    "varying   vec2 vTexCoordinate;  \n" +
                    "void main(){                    \n" +
                    " vTexCoordinate = aTexCoordinate;      \n" +
                    " gl_Position = uMVPMatrix * vPosition; \n" +
                    "}  \n";

    private final String fragmentShaderCode =
                    "precision mediump float;      \n" +
                    "varying vec2 vTexCoordinate;  \n" +
                    "uniform sampler2D uTexture;   \n" +
                    "void main(){                  \n" +
                    " gl_FragColor = texture2D(uTexture, vTexCoordinate); \n" +
                    "}                             \n";

    public int muMVPMatrixHandle;
    public int maPositionHandle;
    public int mTextureCoordinateHandle;

    /**
     * Both matrices are reused on every draw to avoid allocating per frame.
     */
    private final float[] mModelMatrix = new float[16];
    private final float[] mModelViewProjPMatrix = new float[16];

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

        maPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");
        checkError();

        mTextureCoordinateHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoordinate");
        checkError();

        muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        checkError();
        return true;
    }

    /**
     * Left empty because drawTexture uploads a full MVP matrix itself, and each draw has its own
     * translation.
     */
    @Override
    void setModelViewProjPMatrix() {
    }

    /**
     * A null image draws nothing; the surface data must be a TextureSet, or the cast throws
     * ClassCastException.
     */
    public void drawScrImage(ScrImage scrImg, float leftX, float topY) {
        if (scrImg != null)
            drawTexture((BookSurfaceGL.TextureSet) scrImg.getSurfaceData(), leftX, topY);
    }

    public void drawTexture(BookSurfaceGL.TextureSet ts, float leftX, float topY) {
        // glIsTexture skips texture names that were never created or have been deleted, so nothing
        // is drawn for them.
        if (ts != null && GLES20.glIsTexture(ts.texture)) {
            // The model matrix is only a translation: a quad vertex at (10, 20) drawn with leftX
            // 100 and topY 50 lands at (110, 70) before the view-projection is applied.
            Matrix.setIdentityM(mModelMatrix, 0);
            Matrix.translateM(mModelMatrix, 0, leftX, topY, 0);
            Matrix.multiplyMM(mModelViewProjPMatrix, 0, mViewProjMatrix, 0, mModelMatrix, 0);
            GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mModelViewProjPMatrix, 0);
            checkError();

            // Prepare the triangle coordinate data
            ((Buffer) ts.scrImgVertUV).position(0);
            // glVertexAttribPointer reads from the buffer's current position, so the position must
            // be reset to 0 first.
            GLES20.glVertexAttribPointer(maPositionHandle, 2, GLES20.GL_FLOAT, false, VERTICES_STRIDE, ts.scrImgVertUV);
            checkError();
            GLES20.glEnableVertexAttribArray(maPositionHandle);
            checkError();
            ((Buffer) ts.scrImgVertUV).position(VERTICES_UV_OFFSET);
            // The same buffer is repositioned to the first UV, and the shared 16-byte stride keeps
            // each UV paired with its vertex.
            GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, VERTICES_STRIDE, ts.scrImgVertUV);
            checkError();
            GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
            checkError();

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ts.texture);
            checkError();
            // A fan of four vertices forms a quad from two triangles, so the buffer must list the
            // corners in perimeter order.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
            checkError();
        }
    }

}
