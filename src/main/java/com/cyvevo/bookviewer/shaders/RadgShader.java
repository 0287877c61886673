/*
 * Draws a filled triangle fan whose colour fades from a centre colour to an outer colour with
 * distance from a given point. The vertex shader works out each vertex's colour from its distance
 * to uCenter divided by uRadius, and the fragment shader outputs the interpolated result. create()
 * builds the program through the base class, looks up the attribute and uniform handles and
 * allocates a reusable vertex buffer. drawRadialGrad() needs those handles and that buffer, so
 * create() must run first. It also sets uniforms on whichever program is current, so this shader
 * must already be bound, for example by drawInit().
 */
package com.cyvevo.bookviewer.shaders;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class RadgShader extends Shader {
	/**
	 * The distance ratio is clamped to 0..1.5 before mixing. With uRadius 100, a vertex 50 away
	 * gets 0.5, halfway between the two colours, and any vertex 150 or more away gets 1.5, which
	 * extrapolates past the outer colour. The final clamp keeps each channel in 0..1.
	 */
	private final String vertexShaderCode = "precision highp float;                 \n" +
											"uniform   mat4  uMVPMatrix;            \n" +
											"uniform   vec4  uCenter;               \n" +
											"uniform   float uRadius;               \n" +
											"uniform   vec4  uCenterColor;          \n" +
											"uniform   vec4  uOuterColor;           \n" +
											"attribute vec4  aPosition;             \n" +
											"varying   vec4  v_color;               \n" +
											"void main(){                           \n" +
											" gl_Position = uMVPMatrix * aPosition; \n" +
											" float dist = clamp(distance(aPosition, uCenter) / uRadius, 0.0, 1.5);\n" +
											" v_color = clamp(mix(uCenterColor, uOuterColor, dist), 0.0, 1.0);\n" +
											"} \n";
	private final String fragmentShaderCode = "precision highp float;                 \n" +
											  "varying vec4 v_color;                  \n" +
											  "void main(){                           \n" +
											  " gl_FragColor = v_color; \n" +
											  "} \n";
	
	@Override
	protected String getVertexShader() { return vertexShaderCode; }
	@Override
	protected String getFragmentShader() { return fragmentShaderCode; }
	
	/**
	 * These handles are filled by create() and stay at 0 until then; GL reports -1 for a name the
	 * linked program does not use.
	 */
	public int maPositionHandle;
	public int muCenterHandle;
	public int muRadiusHandle;
	public int muMVPMatrixHandle;
	public int muCenterColorHandle;
	public int muOuterColorHandle;
	
	private static final int FLOAT_SIZE_BYTES = 4;
	/**
	 * This direct, native-order buffer is refilled on every draw, because glVertexAttribPointer
	 * reads client-side vertex data from it.
	 */
	private FloatBuffer scrFanVert;
	
	@Override
	public boolean create(Context context) {
		if (!super.create(context))
			return false;
		
		maPositionHandle     = GLES20.glGetAttribLocation(mProgram, "aPosition");   checkError();
		muCenterHandle       = GLES20.glGetUniformLocation(mProgram, "uCenter");    checkError();
		muRadiusHandle       = GLES20.glGetUniformLocation(mProgram, "uRadius");    checkError();
		muCenterColorHandle  = GLES20.glGetUniformLocation(mProgram, "uCenterColor"); checkError();
		muOuterColorHandle   = GLES20.glGetUniformLocation(mProgram, "uOuterColor"); checkError();
		muMVPMatrixHandle    = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix"); checkError();
		
		// room for 6 fan vertices of 2 floats each
		ByteBuffer vbb = ByteBuffer.allocateDirect(6 * 2 * FLOAT_SIZE_BYTES);
		vbb.order(ByteOrder.nativeOrder());
		scrFanVert = vbb.asFloatBuffer();
		
		return true;
	}

	@Override
	void setModelViewProjPMatrix() {
		GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mViewProjMatrix, 0);
		checkError();
	}
	
	public void drawRadialGrad(final float x0, final float y0, final float radius, int cCenter, int cOuter, final float fan[]) {
		// Radii at or below 0.01 draw nothing, which also keeps the shader from dividing by a
		// near-zero uRadius.
		if (radius<=0.01f)
			return;
		
		GLES20.glUniform4f(muCenterHandle, x0, y0, 0,0);
		checkError();
		GLES20.glUniform1f(muRadiusHandle, radius);
		checkError();
		
		// Colours are packed ARGB ints, with alpha in the top byte. For example, 0x80FF0000
		// becomes r 1, g 0, b 0, a 128/255 ≈ 0.502.
		float Cr, Cg, Cb, Ca;
		Cr = ((cCenter>>16)&0xFF)/255.0f;
		Cg = ((cCenter>>8)&0xFF)/255.0f;
		Cb = ((cCenter>>0)&0xFF)/255.0f;
		Ca = ((cCenter>>24)&0xFF)/255.0f;
		GLES20.glUniform4f(muCenterColorHandle, Cr, Cg, Cb, Ca);
		checkError();
		Cr = ((cOuter>>16)&0xFF)/255.0f;
		Cg = ((cOuter>>8)&0xFF)/255.0f;
		Cb = ((cOuter>>0)&0xFF)/255.0f;
		Ca = ((cOuter>>24)&0xFF)/255.0f;
		GLES20.glUniform4f(muOuterColorHandle, Cr, Cg, Cb, Ca);
		checkError();
		
        // clear, put and flip leave the limit equal to the number of floats in fan. fan can hold
        // at most 12 floats, the buffer's capacity, or put throws BufferOverflowException.
        scrFanVert.clear();
		scrFanVert.put(fan);
        scrFanVert.flip();
        
        GLES20.glVertexAttribPointer(maPositionHandle, 2, GLES20.GL_FLOAT, false, 2*4, scrFanVert);
        checkError();
        
		GLES20.glEnableVertexAttribArray(maPositionHandle);
		checkError();
		
        // Each vertex has two floats, so limit/2 is the vertex count. A 12-float fan gives 6
        // vertices and 4 triangles sharing the first vertex.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, scrFanVert.limit()/2);
        checkError();
	}
}
