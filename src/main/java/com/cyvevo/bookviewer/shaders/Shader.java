/*
 * Base class for the GL ES 2.0 shaders. It compiles and links the subclass's vertex and fragment
 * sources into a program, tracks which program is bound, and keeps a cached view-projection
 * matrix. onSurfaceChanged() sets a pixel-space orthographic projection, and drawInit() binds the
 * program when needed and, if the cache is stale, combines that projection with an
 * android.graphics.Matrix before handing it to the subclass's setModelViewProjPMatrix(). The
 * expected order is create() with a GL context, then onSurfaceChanged(), then drawInit() before
 * each group of draw calls.
 */
package com.cyvevo.bookviewer.shaders;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.cyvevo.books.Log;

public abstract class Shader {
	private static final boolean CHECK_ALL_OPENGL_ERROR = false;
	public static void checkError() {
	}
	
	/**
	 * This is static, so it is shared by every Shader instance and records whichever program any
	 * of them last bound.
	 */
	private static Shader lastShader;
	protected boolean is_matrix_valid;
	
	protected int mProgram;
	//                                        mViewProjMatrix = mProjMatrix * mViewMatrix;
    protected final float[] mProjMatrix = new float[16]; // projection matrix
    protected final float[] mViewMatrix = new float[16]; // view matrix
    protected final float[] mViewProjMatrix = new float[16]; // projection * view
    protected final float[] tmpMatrix = new float[9];
	
    /**
     * Compile status is not read here; a shader that fails to compile shows up through the link
     * status check in create().
     */
    private int load(int type, String shaderCode){
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);
		return shader;
	}
	
    protected abstract String getVertexShader();
    protected abstract String getFragmentShader();
    
	public boolean create(Context context) {
		int vertexShader = load(GLES20.GL_VERTEX_SHADER, getVertexShader());
		int fragmentShader = load(GLES20.GL_FRAGMENT_SHADER, getFragmentShader());
		mProgram = GLES20.glCreateProgram();  checkError();
		GLES20.glAttachShader(mProgram, vertexShader);  checkError();
		GLES20.glAttachShader(mProgram, fragmentShader); checkError();
		GLES20.glLinkProgram(mProgram);   checkError();
		
		
		final int[] res = new int[1];
		GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, res, 0);
		Log.i("opengl", "link res: "+res[0]);
		if (res[0]!=GLES20.GL_TRUE) {
			Log.i("opengl", "prog log: "+GLES20.glGetShaderInfoLog(vertexShader));
			Log.i("opengl", "frag log: "+GLES20.glGetShaderInfoLog(fragmentShader));
			Log.i("opengl", "link log: "+GLES20.glGetProgramInfoLog(mProgram));
			return false;
		}
		
		// create() binds the program and records it in lastShader, so the next drawInit on
		// another shader still rebinds its own program.
		GLES20.glUseProgram(mProgram);
		lastShader = this;
		checkError();
		return true;
	}

	abstract void setModelViewProjPMatrix();
	
	public void onSurfaceChanged(int width, int height) {
		// The y axis points down: pixel (0,0) maps to clip (-1,1) and (width,height) maps to
		// (1,-1), with depth range 0..1.
		Matrix.orthoM(mProjMatrix, 0, 0, width, height, 0, 0, 1);
		is_matrix_valid = false;
	}
	
	public final void invalidateMatrix() { is_matrix_valid = false; }
	
	/**
	 * Call this before drawing. The matrix is rebuilt only after invalidateMatrix() or
	 * onSurfaceChanged(), so a caller passing a changed sm must invalidate first or the old matrix
	 * stays in use.
	 */
	public final void drawInit(final android.graphics.Matrix sm) {
		if (lastShader!=this) {
			lastShader = this;
			GLES20.glUseProgram(mProgram);
		}
		if (!is_matrix_valid)
		{
			if (sm!=null) {
				sm.getValues(tmpMatrix);
				// The row-major 3×3 is transposed into GL's column-major 4×4, with translation
				// moved to elements 12 and 13. For example, a pure translate of (10,20) gives
				// tmpMatrix[2]=10 and tmpMatrix[5]=20, which become mViewMatrix[12] and [13].
				Matrix.setIdentityM(mViewMatrix, 0);
				mViewMatrix[0]  = tmpMatrix[0];
				mViewMatrix[1]  = tmpMatrix[3];
				mViewMatrix[2]  = tmpMatrix[6];
				mViewMatrix[4]  = tmpMatrix[1];
				mViewMatrix[5]  = tmpMatrix[4];
				mViewMatrix[6]  = tmpMatrix[7];
				mViewMatrix[12] = tmpMatrix[2];
				mViewMatrix[13]  = tmpMatrix[5];
				
				Matrix.multiplyMM(mViewProjMatrix, 0, mProjMatrix, 0, mViewMatrix, 0);
			}
			else
				System.arraycopy(mProjMatrix, 0, mViewProjMatrix, 0, 16);
				
			is_matrix_valid = true;
			setModelViewProjPMatrix();
		}
	}
}
