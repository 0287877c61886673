/*
 * Fills axis-aligned rectangles with one solid colour. Each rectangle is expanded into two
 * triangles, six 2D vertices, written into a shared direct buffer and drawn with GL_TRIANGLES.
 * drawRects() batches up to MAX_RECT_COUNT rectangles per draw call, and drawRect() handles a
 * single one. Both set the uColor uniform from an ARGB int and rely on create() having run and
 * this shader's program being current, as drawInit() ensures.
 */
package com.cyvevo.bookviewer.shaders;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class RectShader extends Shader {
	private final String vertexShaderCode = "uniform   mat4 uMVPMatrix;             \n" +
											"attribute vec4 vPosition;              \n" +
											"void main(){                           \n" +
											" gl_Position = uMVPMatrix * vPosition; \n" +
											"} \n";
	private final String fragmentShaderCode = "precision mediump float;               \n" +
											  "uniform vec4 uColor;                   \n" +
											  "void main(){                           \n" +
											  " gl_FragColor = uColor;                \n" +
											  "} \n";
	
	@Override
	protected String getVertexShader() { return vertexShaderCode; }
	@Override
	protected String getFragmentShader() { return fragmentShaderCode; }
	
	public int maPositionHandle;
	public int muColorHandle;
	public int muMVPMatrixHandle;
	
	private static final int FLOAT_SIZE_BYTES = 4;
	/**
	 * This is the batch size: each rectangle needs 6 vertices of 2 floats, so 12 floats per
	 * rectangle.
	 */
	private static int MAX_RECT_COUNT = 64;
	private FloatBuffer scrRectVert;
	
	@Override
	public boolean create(Context context) {
		if (!super.create(context))
			return false;
		
		maPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");  checkError();
		muColorHandle = GLES20.glGetUniformLocation(mProgram, "uColor");       checkError();
		muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix"); checkError();
		
		// 64 × 4 × 6 × 2 = 3072 bytes. Here the 4 is bytes per float, which gives 768 floats,
		// exactly 64 rectangles of 12 floats each.
		ByteBuffer vbb = ByteBuffer.allocateDirect(MAX_RECT_COUNT*4*6*2);
		vbb.order(ByteOrder.nativeOrder());
		scrRectVert = vbb.asFloatBuffer();
		
		return true;
	}

	@Override
	void setModelViewProjPMatrix() {
		GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mViewProjMatrix, 0);
		checkError();
	}
	
	/**
	 * rects is packed as left, top, right, bottom per rectangle and must hold at least rcount × 4
	 * floats. With rcount 0 or less, only the colour uniform is set.
	 */
	public void drawRects(final float[] rects, int rcount, int color) {
		float Cr = ((color>>16)&0xFF)/255.0f;
		float Cg = ((color>>8)&0xFF)/255.0f;
		float Cb = ((color>>0)&0xFF)/255.0f;
		float Ca = ((color>>24)&0xFF)/255.0f;
		GLES20.glUniform4f(muColorHandle, Cr, Cg, Cb, Ca);
		checkError();
		
		FloatBuffer fb = scrRectVert;
		// Each pass of the outer loop refills the buffer with at most 64 rectangles and issues one
		// draw. For example, 100 rectangles become batches of 64 and 36, drawn as 384 and 216
		// vertices.
		for (int ri = 0; ri<rcount; ) {
			fb.clear();
			
			int count;
			for (count = 0; ri<rcount && count<MAX_RECT_COUNT; ri++, count++) {
				float l = rects[ri*4+0];
				float t = rects[ri*4+1];
				float r = rects[ri*4+2];
				float b = rects[ri*4+3];
		        // The two triangles, (l,b)(l,t)(r,t) and (l,b)(r,t)(r,b), share the diagonal from
		        // bottom-left to top-right.
		        fb.put(l); fb.put(b);
		        fb.put(l); fb.put(t);
		        fb.put(r); fb.put(t);
		        fb.put(l); fb.put(b);
		        fb.put(r); fb.put(t);
		        fb.put(r); fb.put(b);
			}
        	fb.flip();
        	
            GLES20.glVertexAttribPointer(maPositionHandle, 2, GLES20.GL_FLOAT, false, 2*4, fb);
            checkError();
    		GLES20.glEnableVertexAttribArray(maPositionHandle);
    		checkError();
    		
            // Two floats per vertex, so limit/2 is 6 × the number of rectangles in this batch.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, fb.limit()/2);
            checkError();
		}
	}
	/**
	 * This uses the same six-vertex layout as drawRects for one rectangle and overwrites the first
	 * 12 floats of the shared buffer.
	 */
	public void drawRect(final float left, final float top, float right, final float bottom, int color) {
		float Cr = ((color>>16)&0xFF)/255.0f;
		float Cg = ((color>>8)&0xFF)/255.0f;
		float Cb = ((color>>0)&0xFF)/255.0f;
		float Ca = ((color>>24)&0xFF)/255.0f;
		GLES20.glUniform4f(muColorHandle, Cr, Cg, Cb, Ca);
		checkError();
		
		FloatBuffer fb = scrRectVert;
		fb.clear();
        fb.put(left); fb.put(bottom);
        fb.put(left); fb.put(top);
        fb.put(right); fb.put(top);
        fb.put(left); fb.put(bottom);
        fb.put(right); fb.put(top);
        fb.put(right); fb.put(bottom);
        fb.flip();
        
        GLES20.glVertexAttribPointer(maPositionHandle, 2, GLES20.GL_FLOAT, false, 2*4, fb);
        checkError();
		GLES20.glEnableVertexAttribArray(maPositionHandle);
		checkError();
		
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, fb.limit()/2);
        checkError();
	}
	
}
