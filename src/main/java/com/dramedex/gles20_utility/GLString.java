/*
 * Draws text strings with OpenGL ES 2.0 by building two textured triangles per character from a
 * 16x16 glyph atlas texture. The constructor compiles the shader program, looks up its two
 * attributes and loads the atlas, so it needs a current GL context before any draw.
 * prepareGLStringVertices lays characters side by side into one interleaved array of x, y, u, v
 * per vertex, and drawGLString uploads that array, binds program and texture, and draws it as
 * triangles. The fragment shader sets alpha to the sampled red channel times 0.7.
 */
package com.dramedex.gles20_utility;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.dramedex.R;
import com.dramedex.dsp_elements.BinaryOperation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GLString {
	/**
	 * Each glyph's width in clip-space units, also used as the advance between characters; height
	 * is width times FONT_RATIO, so 0.02 wide by 0.06 tall.
	 */
	public static final float FONT_SIZE=0.02f;
	public static final float FONT_RATIO=3;
	private static String TAG="DrameDex_GLString";
	private final int CHAR_VERTICES_FLOAT_SIZE=30;
	private final int CHAR_VERTICES_BYTE_SIZE=CHAR_VERTICES_FLOAT_SIZE*4;
	private final String mVertexShader =
		    "attribute vec4 aPosition;\n" +
		    "attribute vec2 aTextureCoord;\n" +
		    "varying vec2 vTextureCoord;\n" +
		    "void main() {\n" +
		    "  gl_Position =   aPosition;\n" +
		    "  vTextureCoord = aTextureCoord;\n" +
		    "}\n";
	private final String mFragmentShader = 
		    "precision mediump float;\n" +
		    "varying vec2 vTextureCoord;\n" +
		    "uniform sampler2D sTexture;\n" +
		    "void main() {\n" +
		    "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"+
		    "gl_FragColor.a = gl_FragColor.r * 0.7;"+
		    "}\n";
	private int mTextureID;


	private int mProgram;
	private int maPositionHandle;
	private int maTextureHandle;
	private class CharVertices{
		PointF offset;
		float size;
		float ratio;
		PointF[] positionVertices;
		PointF[] textureVertices;
		/**
		 * One atlas cell spans 1/16 of the texture in each direction.
		 */
		private final float TEXTURE_STEP=0.0625f;
		
		public CharVertices(PointF offset,float size,float ratio){
			positionVertices=new PointF[6];
			textureVertices=new PointF[6];
			
			this.offset=offset;
			this.size=size;
			this.ratio=ratio;
		}
		public CharVertices(){
			this(new PointF(0,0),0.1f,3);
		}
		public CharVertices(char ch,PointF offset,float size,float ratio){
			this(offset,size,ratio);
			setVerticesWithChar(ch);
		}
		public void setVerticesWithChar(char ch){
			// the font texture is a 16x16 grid of glyphs indexed by char code
			int column=ch%0x10;
			// Example: 'A' (65) gives column 1 and row 4, so u=0.0625 and v=0.25.
			int row=ch/0x10;

			float u=column/16.0f,
					v=row/16.0f;
			
			// The quad is two triangles, bottom-left, top-left, top-right and then top-right,
			// bottom-right, bottom-left; v runs opposite to y, so the cell's smaller v lands at
			// the quad's top.
			positionVertices[0]=new PointF(offset.x,offset.y);
			positionVertices[1]=new PointF(offset.x,offset.y+size*ratio);
			positionVertices[2]=new PointF(offset.x+size,offset.y+size*ratio);
			
			
			textureVertices[0]=new PointF(u,v+TEXTURE_STEP);	
			textureVertices[1]=new PointF(u,v);
			textureVertices[2]=new PointF(u+TEXTURE_STEP,v);
			
			positionVertices[3]=new PointF(offset.x+size,offset.y+size*ratio);
			positionVertices[4]=new PointF(offset.x+size,offset.y);
			positionVertices[5]=new PointF(offset.x,offset.y);
			
			textureVertices[3]=new PointF(u+TEXTURE_STEP,v);
			textureVertices[4]=new PointF(u+TEXTURE_STEP,v+TEXTURE_STEP);
			textureVertices[5]=new PointF(u,v+TEXTURE_STEP);
		}
		/**
		 * Interleaves the six vertices as x, y, u, v into 24 floats; returns null if
		 * setVerticesWithChar has not filled both arrays yet.
		 */
		public float[] toArray(){
			float[] arr=new float[24];
			for(int i=0;i<6;i++){
				
				if(positionVertices[i]==null||textureVertices[i]==null)
					return null;
				arr[i*4+0]=positionVertices[i].x;	
				arr[i*4+1]=positionVertices[i].y;
				arr[i*4+2]=textureVertices[i].x;
				arr[i*4+3]=textureVertices[i].y;				
			}
			return arr;
		}
	}

	public GLString(){
		mProgram=GLES20Utility.createGpuProgram(mVertexShader, mFragmentShader);
		// A failed build leaves the program, attribute handles and texture id at 0.
		if(mProgram==0){
			//error
			return;
		}
		else{
			maPositionHandle =GLES20.glGetAttribLocation(mProgram, "aPosition");
		    GLES20Utility.checkGlError("glGetAttribLocation aPosition");
		    if (maPositionHandle == -1) {
		        throw new RuntimeException("Could not get attrib location for aPosition");
		    }
		    maTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
		    GLES20Utility.checkGlError("glGetAttribLocation aTextureCoord");
		    if (maTextureHandle == -1) {
		        throw new RuntimeException("Could not get attrib location for aTextureCoord");
		    }
		    createTexture();
		}
		
	}
	/**
	 * Generates one texture name and fills it from the raw text resource through the helper.
	 */
	private void createTexture(){
		int[] texture=new int[1];
        GLES20.glGenTextures(1,texture, 0);			
        mTextureID=texture[0];
        GLES20Utility.createTexture(mTextureID, R.raw.text);		
	}

	public float[] prepareGLStringVertices(String s,float x,float y){
		float[] glvs=new float[0];
		for(int i=0;i<s.length();i++){
			// Character i starts at x + i*FONT_SIZE on the same y, e.g. the third character at
			// x+0.04.
			PointF offset=new PointF(i*FONT_SIZE+x,y);
			CharVertices cvs=new CharVertices(s.charAt(i),offset,FONT_SIZE,FONT_RATIO);
			// Each character adds 24 floats, so n characters yield 24n floats and 6n vertices.
			glvs=BinaryOperation.concatData(glvs, cvs.toArray());			
		}
		return glvs;
		
	}
	public void drawGLString(String s,float x,float y){
		float[] glvs=prepareGLStringVertices(s,x,y);
		drawGLString(glvs);
	}
	public void drawGLString(float[] vertices){
		// A direct buffer in native byte order, 4 bytes per float, is what the GL vertex pointer
		// call reads from.
		FloatBuffer vBuffer=ByteBuffer.allocateDirect(vertices.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		for(int i=0;i<vertices.length;i++){
			vBuffer.put(vertices[i]);
		}
        GLES20.glUseProgram(mProgram);
        GLES20Utility.checkGlError("glUseProgram");
        
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureID);
        
        // The stride is 16 bytes, four floats per vertex; the buffer position at each pointer call
        // picks the attribute's start, 0 for x, y and 2 for u, v, so position must be set before
        // each call.
        vBuffer.position(0);
        GLES20.glVertexAttribPointer(maPositionHandle, 2,GLES20.GL_FLOAT, false, 4 * 4, vBuffer);
        GLES20Utility.checkGlError("glVertexAttribPointer maPosition");
        
        vBuffer.position(2);
        GLES20.glEnableVertexAttribArray(maPositionHandle);
        GLES20Utility.checkGlError("glEnableVertexAttribArray maPositionHandle");
        GLES20.glVertexAttribPointer(maTextureHandle, 2, GLES20.GL_FLOAT, false,4 *4 , vBuffer);
        GLES20Utility.checkGlError("glVertexAttribPointer maTextureHandle");
        GLES20.glEnableVertexAttribArray(maTextureHandle);
        GLES20Utility.checkGlError("glEnableVertexAttribArray maTextureHandle");

        // Vertex count is floats divided by four, e.g. two characters give 48 floats and 12
        // vertices.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vBuffer.capacity()/4);
        GLES20Utility.checkGlError("glDrawArrays");
        
        
        
	}
}
