/*
 * Draws a crossover response chart with OpenGL ES 2.0. The x axis is log frequency and the y axis
 * runs from 15 dB at the top border to -30 dB at the bottom border. The chart shows a grid, the
 * combined response of the active preset's high-pass, low-pass and parametric elements, a vertical
 * mark at each enabled parametric frequency, and text labels. onSurfaceCreated builds the shader
 * program and the GLString helper; onSurfaceChanged derives the axis coefficients from the view
 * size and then builds the grid and label vertices from them; onDrawFrame draws everything, so the
 * first two must run before a frame is drawn. The curve and marks read the preset from
 * DspDeviceManager on every frame, and activeDspElement, compared by identity with the preset's
 * elements, picks what is drawn red and thick.
 */
package com.dramedex;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.dramedex.device.DspDeviceManager;
import com.dramedex.device.DspPreset;
import com.dramedex.dsp_elements.BinaryOperation;
import com.dramedex.dsp_elements.DspBiquad;
import com.dramedex.dsp_elements.DspBiquadContainerM;
import com.dramedex.gles20_utility.GLES20Utility;
import com.dramedex.gles20_utility.GLString;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class XOverGLRenderer implements GLSurfaceView.Renderer{
	private int maxFreq,minFreq;
	private int width,height;
	/**
	 * Lowest dB on the chart: refreshViewCoef puts it on the bottom border, the horizontal grid
	 * lines end at it and the black quad starts just below it.
	 */
	private final double CLIP_DB = -30;
	
	private static final int FLOAT_SIZE_BYTES = 4;
	private static final int LINES_VERTICES_DATA_STRIDE_BYTES = 2 * FLOAT_SIZE_BYTES;
	
	

	
	private static String TAG = "DrameDex_XOverGLRenderer";

	/*
	 * 网格坐标点数据
	 */
	private List<PointF> gridVertices;
	/**
	 * Label vertices for the frequency and dB labels, in the layout that
	 * GLString.prepareGLStringVertices produces, rebuilt whenever the surface size changes.
	 */
	private float[] gridUnitsVertices;
	
	
	
	private int border_left,border_right,border_top,border_bottom;
	/**
	 * a and b map log10(freq) to x pixels, and c and d map dB to y pixels; all four hold valid
	 * values only after refreshViewCoef has run.
	 */
	private double a_coef,b_coef;//频率坐标轴系数
	private double c_coef,d_coef;//db坐标轴系数
	private int mGpuProgram;
	private int mPositionHandle;
	private int mColorHandle;
	
	/**
	 * Compared with == against the preset's subHPFilter, subLPFilter and each parametric biquad;
	 * any other value highlights nothing.
	 */
	public Object activeDspElement = null;
	
	/**
	 * Curve sampling step in pixels: a 940-pixel-wide plot from pixel 40 to 980 gives 118 samples.
	 */
	private static int DELTA_X  = 8;//两个页面点之间间距，根据点的密度来调整，
	private GLString glString;
	/**
	 * Extra pixels added to the top border in refreshViewCoef; the constructor sets it to 0.
	 */
	private int init_height;
	
	/*
	 * 构造函数，一个必须提供的参数是最大与最小频率
	 * 
	 */
	public XOverGLRenderer(int maxFreq,int minFreq) {
		super();
		this.maxFreq = maxFreq;
		this.minFreq = minFreq;
		init_height = 0;
		// The field initializer has already set null, so this always runs and the high-pass filter
		// becomes the default selection, which needs an active device and preset at construction
		// time.
		if (activeDspElement == null) {
			activeDspElement = DspDeviceManager
					.getInstance().getActiveDevice().getActivePreset().subHPFilter;
			
		}
		
	}
	
	public XOverGLRenderer() {
		this(20000,10);
		
	}
	
	public int getMaxFreq() {
		return maxFreq;
	}
	
	public int getMinFreq() {
		return minFreq;
	}
	

	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		
		mGpuProgram = GLES20Utility.createGpuProgram(mVertexShader, mFragmentShader);
		// A zero program means creation failed; returning here leaves the handles and glString
		// unset.
		if (mGpuProgram == 0) 
			return;
		mPositionHandle = GLES20.glGetAttribLocation(mGpuProgram, "position");
		GLES20Utility.checkGlError("glGetAttribLocation(position)");
		if (mPositionHandle == -1) {
			throw new RuntimeException("Could not get attrib location for mPositionHandle");
		}
		mColorHandle = GLES20.glGetUniformLocation(mGpuProgram, "color");
		GLES20Utility.checkGlError("glGetUniformLocation(color)");
		if (mColorHandle == -1) {
			throw new RuntimeException("Could not get uniform location for mColorHandle");
		}
		
		glString = new GLString();
		
		// The black clear colour matches the quad drawn below the grid, and source-alpha blending
		// lets translucent label pixels mix with what lies under them.
		GLES20.glClearColor(0, 0, 0, 1);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		
		GLES20.glUseProgram(mGpuProgram);
		GLES20Utility.checkGlError("glUseProgram");
		
		
		// Order matters: the curve and marks go over the grid, drawFilter ends with the black quad
		// below the -30 dB line, and the labels come last so the frequency labels placed in that
		// area stay visible.
		drawGrid();
		
		drawFilter();	
		
		drawGridUnits();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		this.width = width;
		this.height = height;
		// The coefficients must be ready before the vertex lists, which are built from them; the
		// label vertices also need glString from onSurfaceCreated.
		this.refreshViewCoef();
		
		prepareGridVertices();
		
		prepareGridUnitsVertices();
		
	}
	
	
	
	/*
	 * 将频率值转换成对应的像素点，函数float freqToGLCoordinate(int freq)也可以完成这个功能
	 * 不过后者的功能是将频率转换成OpenGL中的坐标点，同样需要用到freqtoPixel的变换关系
	 */
	public int freqToPixel(int freq) {
		// With width 1000, a ≈ 284.76 and b ≈ -244.76: 10 Hz gives 40, 1000 Hz gives 609.5,
		// truncated to 609, and 20000 Hz gives 980, the right border.
		return  (int)(a_coef * Math.log10(freq) + this.b_coef);
	}
	/*
	 * 将像素点转换成对应的频率值，通过定义的ab系数
	 * pixel = (int)(a * log10f）+ b，换算得到f
	 * f = pow(10.0，(pixel - b)/a) 
	 */
	public double pixelToFreq(double pixel) {
		// Inverse of freqToPixel without its truncation: with the same coefficients, pixel 40
		// gives 10 Hz.
		return Math.pow(10.0, (pixel-this.b_coef)/this.a_coef);
	}
	
	/*
	 * 将db值转化成pixel值
	 */
	public double dbToPixel(double db) {
		// c is negative, so a higher dB gives a smaller y pixel; with height 500 and borders 10
		// and 20, 15 dB maps to pixel 10 and -30 dB to 480.
		return this.c_coef * db + this.d_coef;
	}
	/*
	 * 将pixel转化成db值
	 */
	public double pixelToDb(double pixel) {
		return (pixel - this.d_coef)/this.c_coef;
	}
	
	/*
	 * 将像素点x坐标转换成GL中的坐标点
	 */
	private float pixelXToGLCoordinate(int pixelX) {
		return -1 + (float)pixelX/this.width * 2;//像素点值先转化为GL_VIEW中的相对值，然后将其映射到[-1,1]
	}
	/*
	 * 将像素点y坐标转换成GL的坐标点
	 */
	private float pixelYToGLCoordinate(int pixelY) {
		// Flips the axis because pixel y grows downward and GL y grows upward: pixel 0 gives 1 and
		// pixel height gives -1.
		return 1-(float)pixelY/this.height * 2;
	}
	
	/*
	 * 将频率转换成绘图的x坐标值
	 */
	private float freqToGLCoordinate(int freq) {
		return pixelXToGLCoordinate(freqToPixel(freq));
	}

	/*
	 * 将db值转换成绘图用的坐标点值
	 */
	private float dbToGLCoordinate(double db) {
		return pixelYToGLCoordinate((int)dbToPixel(db));
	}
	/**
	 * 返回低通拐点的像素点，从右往左
	 */
	public int getLPBorderPixel() {
		// Walks left from the right border while the combined amplitude does not fall, and returns
		// the first pixel whose amplitude is below its right neighbour's; if none falls, the loop
		// ends at border_left.
		int pixel = width-border_right; //initial value
		double x,y;
		
		x = pixelToFreq(pixel);
		y = getFiltersAmpl(x);
		pixel = pixel - 1;
		while (pixel> border_left) {
			x = pixelToFreq(pixel);
			double localY = getFiltersAmpl(x);
			if ( localY < y)
				break;
			else{
				y = localY;
			}
			pixel--;
		}
		return pixel;
		
		
	}
	public int getHPBorderPixel() {
		// Mirror of getLPBorderPixel: walks right from border_left and returns the first pixel
		// below its left neighbour, or the right border pixel if the amplitude never falls.
		int pixel = border_left; //initial value
		double x,y;
		
		x = pixelToFreq(pixel);
		y = getFiltersAmpl(x);
		pixel = pixel + 1;
		while (pixel< width-border_right) {
			x = pixelToFreq(pixel);
			double localY = getFiltersAmpl(x);
			if ( localY < y)
				break;
			else{
				y = localY;
			}
			pixel++;
		}
		return pixel;
		

	}
	/*
	 * @para :list，存放需要绘制X频率曲线的顶点列表，这些顶点值对应的不是pixelXy，不是像素点坐标
	 * 因此对应的左右边界对应的是整个X-OVER显示界面 
	 * 没有找到拐点时返回0
	 */
	public int getHPBorderGlIndex(List<PointF> list) {
		int index = 0;
		// An empty list returns 0. GL y grows with dB, so a smaller y means a lower level.
		// Returns the first index whose y is below its predecessor's.
		if (list.isEmpty()) return 0;
		PointF point = list.get(0); 
		double y = point.y;
		int next = 1; //下一个点判断的起始点
		while (next < list.size()) {
			point = list.get(next);
			if ( point.y < y) {
				index = next;
				break;
			}
			else
				y = point.y;
			next++;
		}
		
		// If y never decreases, index stays 0, which drawFilter treats as no split.
		return index;
	}
	/*
	 * 从右往左查找低通拐点，没有找到拐点时返回0
	 */
	public int getLPBorderGlIndex(List<PointF> list) {
		// An empty list returns 0. Returns the highest index whose y is below its right
		// neighbour's.
		if (list.isEmpty()) return 0;
		PointF point = list.get(list.size()-1); //判断的起始点
		double y = point.y; 
		// Scanning starts at the second-to-last point, so a one-point list skips the loop and
		// returns 0.
		int index = list.size()-2;
		while (index>=0 ) {
			point = list.get(index);
			if (point.y < y) 
				return index;
			else
				y = point.y;
			index--;
		}
		
		return 0;
	}
	/**
	 * Indexed by frequency minus 10, so ampls[0] holds 10 Hz and ampls[589] holds 599 Hz, in 1 Hz
	 * steps.
	 */
	double ampls[] = new double[590];
	/**
	 * fills ampls with the combined amplitude of the filters
	 * for the frequencies 10..599
	 */
	private void updateFiltersAmplList() {
		
		DspPreset preset = DspDeviceManager.getInstance().getActiveDevice().getActivePreset();
		for (int i=0;i<590;i++) {
			double ampl = preset.subHPFilter.getAFR(i+10) * preset.subLPFilter.getAFR(i+10); //the initial hp and lp filter
			for (int ii=0;ii<preset.subParam.size();ii++) {
				ampl = ampl * preset.subParam.get(ii).getAFR(i+10);
			}
			ampls[i] = ampl;
			
		}
		
	}
	
	/**
	 * get the amplitude of specified frequency f
	 */
	public double getFiltersAmpl(double f) {
		
		DspPreset preset = DspDeviceManager.getInstance().getActiveDevice().getActivePreset();
		// Cascaded elements combine by multiplication, and getFiltersDb treats the product as
		// linear gain; an empty subParam leaves just the high-pass times low-pass product.
		double ampl = preset.subHPFilter.getAFR( f) * preset.subLPFilter.getAFR( f); //the initial hp and lp filter
		for (int i=0;i<preset.subParam.size();i++) {
			ampl = ampl * preset.subParam.get(i).getAFR(f);
		}
		
		return ampl;
		
	}
	
	public double getFiltersDb(double f) {
		// An amplitude of 0 gives negative infinity, which the -35 dB test in drawFilter drops.
		return 20.0 * Math.log10(getFiltersAmpl(f));
		
	}
	/*
	 * 刷新坐标系数，
	 * a,b,c,d的值会根据屏幕大小以及设置的边框值计算得到
	 */
	private void refreshViewCoef() {
		//调整边框值
		border_left = 40;
		border_right =  20;
		// Borders are in pixels; the top border grows with init_height.
		border_top = init_height+10;
		border_bottom = 20; 
		
		/*
		 * 计算坐标系数
		 */
		this.a_coef = (width - (border_left+border_right)) / (Math.log10(maxFreq)-Math.log10(minFreq));
		// a spreads the log-frequency span over the plot width and b puts minFreq on border_left;
		// with width 1000, a = 940/(log10 20000 - 1) ≈ 284.76.
		this.b_coef = border_left - a_coef * Math.log10(minFreq);
		
		// 45 is the dB span from 15 down to -30; d then places -30 dB on height - border_bottom.
		this.c_coef = (border_top+border_bottom-height)/(45.0);
		this.d_coef = height-border_bottom+c_coef * -CLIP_DB;
		
	}
	/*
	 * 计算坐标系统的顶点
	 */
	private void prepareGridVertices() {
		this.gridVertices = new ArrayList<PointF>();
		int step = 10;
		// Lines start at 10 Hz whatever minFreq is, two vertices each; the step grows after each
		// decade's first line, giving 10, 20, …, 100, 200, …, 1000, 2000, …, 10000, 20000 for the
		// default range.
		for (int freq=10;freq<=this.maxFreq;freq+=step) {
			this.gridVertices.add(new PointF(this.freqToGLCoordinate(freq), this.pixelYToGLCoordinate(this.border_top)));
			this.gridVertices.add(new PointF(this.freqToGLCoordinate(freq), this.pixelYToGLCoordinate(this.height-this.border_bottom)));
			if ( freq >= 100)
				step = 100;
			if ( freq >= 1000)
				step = 1000;
			if ( freq >= 10000)
				step = 10000;
		}
		
		// Ten horizontal lines, every 5 dB from 15 down to and including -30, spanning the plot
		// width.
		for(int db=15;db>=CLIP_DB;db-=5) {
			this.gridVertices.add(new PointF(this.pixelXToGLCoordinate(this.border_left), this.dbToGLCoordinate(db)));
			this.gridVertices.add(new PointF(this.pixelXToGLCoordinate(this.width-this.border_right), this.dbToGLCoordinate(db)));
		}
	}
	
	private void prepareGridUnitsVertices() {
		int[] freqUnits = {20,50,100,500,1000,10000,20000};
		// Built in a local array and stored in the field only once it is complete.
		float[] gridUnitsVertices = new float[0];
		// freqUnits is ascending, so the loop stops at the first unit above maxFreq.
		for (int i=0;i<freqUnits.length && freqUnits[i]<=this.maxFreq;i++) {//create on each frequency index
			
			String desc_kStr;
			float offsetX;
			// Offsets in GL units shift each label left so it sits roughly under its line; 1000
			// becomes "1k" with -0.06.
			if (freqUnits[i]>=1000) {
				desc_kStr = String.format("%dk",freqUnits[i]/1000);
				offsetX = -0.06f;
			}else if (freqUnits[i]<100 ) {
				desc_kStr = String.format("%d",freqUnits[i]);
				offsetX = -0.02f;
			} else {
				desc_kStr = String.format("%d",freqUnits[i]);
				if ( freqUnits[i]==500){
					offsetX = -0.06f;
				}else {
					offsetX = -0.04f;
				}
			}
			
			// Labels sit 0.06 GL units below the bottom border, inside the area the black quad
			// later covers.
			float[] thisStrVertices = this.glString.prepareGLStringVertices(
					desc_kStr, 
					this.freqToGLCoordinate(freqUnits[i])+offsetX,
					this.pixelYToGLCoordinate(height-border_bottom)-0.06f);
			
			//combine array
			gridUnitsVertices = BinaryOperation.concatData(gridUnitsVertices, thisStrVertices);
			
		}
		
		// dB labels run from 10 down to -25: 15 gets none because of the start value, and -30 gets
		// none because of the strict comparison.
		for(int db=10;db>CLIP_DB;db-=5) {

			
			// Shifts each label left by one FONT_SIZE per character, so longer labels such as -25
			// start further left of the 20 Hz line.
			float offsetX = -1*Integer.toString(db).length() * GLString.FONT_SIZE;
			float[] thisStrVertices = this.glString.prepareGLStringVertices(
					Integer.toString(db),
					this.freqToGLCoordinate(20)+offsetX, this.dbToGLCoordinate(db)-0.03f);
			
			//combine array
			gridUnitsVertices = BinaryOperation.concatData(gridUnitsVertices, thisStrVertices);
			
			
		}
		this.gridUnitsVertices = gridUnitsVertices;
		
	}
	
	private void drawGrid() {
		
		
		GLES20.glUniform4f(mColorHandle, 0.8f, 0.8f, 0.8f, 1f);
		GLES20.glLineWidth(1);
		
		this.prepareVertex(this.gridVertices);
		
		// GL_LINES pairs consecutive vertices, matching the two points added for each grid line.
		GLES20.glDrawArrays(GLES20.GL_LINES, 0, this.gridVertices.size());
		GLES20Utility.checkGlError("glDrawArrays");
		
		
	}
	
	private void drawGridUnits() {
		
		this.glString.drawGLString(this.gridUnitsVertices);
		
		
	}
	
	private void drawFilter() {
		List<PointF> lineVertices = new ArrayList<PointF>();
		DspPreset preset = DspDeviceManager.getInstance().getActiveDevice().getActivePreset();
		
		for (int i=border_left;i<=width-border_right;i+=DELTA_X) {
			double freq = pixelToFreq(i);
			double db = getFiltersDb(freq);
			// Points at or below -35 dB are dropped and their neighbours joined directly; points
			// between -35 and -30 dB fall under the black quad.
			if (db>-35.0)
				lineVertices.add(new PointF( pixelXToGLCoordinate(i),dbToGLCoordinate( db )));
		}
		// One bound buffer serves every strip below, and each draw selects a range of it.
		this.prepareVertex(lineVertices);
		/*HP filter has the highest priority*/
		if (lineVertices.isEmpty()) {
			// No point above -35 dB: there is no curve to draw.
		}else if (activeDspElement == preset.subHPFilter) {
			// Red covers vertices 0 to index-1; with index 0 this draw has count 0 and the whole
			// curve is grey. Index 5 gives red 0–4 and grey from 4 to the end.
			int lineVerticesIndex = getHPBorderGlIndex(lineVertices);
			GLES20.glUniform4f(mColorHandle, 1, 0, 0, 1f);
			GLES20.glLineWidth(3);
			GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, lineVerticesIndex );
			GLES20Utility.checkGlError("glDrawArrays");
			
			GLES20.glUniform4f(mColorHandle, 0.8f, 0.8f, 0.8f, 1f);
			GLES20.glLineWidth(2);
			// Starts one vertex back so both strips share the split vertex and the curve shows no
			// gap. With no split (index 0) the whole curve is this strip.
			int first = Math.max(lineVerticesIndex - 1, 0);
			GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, first, lineVertices.size() - first );
			GLES20Utility.checkGlError("glDrawArrays");
		}else if (activeDspElement == preset.subLPFilter){ //LP filter selected
			
			// Grey covers vertices 0 to index-1 and red runs from index-1 to the end, so with
			// index 0 the whole curve is red.
			int lineVerticesIndex = getLPBorderGlIndex(lineVertices);
			GLES20.glUniform4f(mColorHandle, 0.8f, 0.8f, 0.8f, 1f);
			GLES20.glLineWidth(2);
			GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, lineVerticesIndex );
			GLES20Utility.checkGlError("glDrawArrays");
			
			GLES20.glUniform4f(mColorHandle, 1, 0, 0, 1f);
			GLES20.glLineWidth(3);
			int first = Math.max(lineVerticesIndex - 1, 0);
			GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, first, lineVertices.size() - first);
			GLES20Utility.checkGlError("glDrawArrays");
		}else{
			// Used when neither filter is selected, for example when a parametric biquad is.
			GLES20.glUniform4f(mColorHandle, 0.8f, 0.8f, 0.8f, 1f);
			GLES20.glLineWidth(2);
			GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, lineVertices.size() );
			GLES20Utility.checkGlError("glDrawArrays");	
		}
		// Runs after the curve so the marks sit on top of it; the black quad comes last.
		drawFreqLineForParametric();
		/*
		 * 最后绘制一个黑色的方框，用于隐藏栅格，当 frequency 绘制在底部时，会将用户栅格遮挡
		 */
		this.drawBlackQuadUnderGrid();
		
	}
	
	private void drawFreqLineForParametric() {
		DspBiquadContainerM subParam = DspDeviceManager
				.getInstance().getActiveDevice().getActivePreset().subParam;
		
		List<PointF> vertices = new ArrayList<PointF>();
		List<PointF> selected_vertices = new ArrayList<PointF>();
		for (int i=0;i<subParam.size();i++) {
			DspBiquad biquad = subParam.get(i);
			// Disabled biquads get no mark, even when selected.
			if (!biquad.getEnabled())
				continue;
			
			if (biquad == activeDspElement) {//当前点为被选中点
				selected_vertices.add(new PointF(freqToGLCoordinate(biquad.getFreq()), pixelYToGLCoordinate(this.border_top)));
				selected_vertices.add(new PointF(freqToGLCoordinate(biquad.getFreq()), pixelYToGLCoordinate(this.height-this.border_bottom)));
			}else {
				vertices.add(new PointF(freqToGLCoordinate(biquad.getFreq()), pixelYToGLCoordinate(this.border_top)));
				vertices.add(new PointF(freqToGLCoordinate(biquad.getFreq()), pixelYToGLCoordinate(this.height-this.border_bottom)));
			}	
		}
		if (vertices.size() != 0) {
			
			GLES20.glUniform4f(mColorHandle, 0.6f, 0.4f, 0.2f, 1f);
			GLES20.glLineWidth(2);
			prepareVertex(vertices);
			
			// Each mark is two vertices drawn as a separate GL_LINES segment.
			GLES20.glDrawArrays(GLES20.GL_LINES, 0, vertices.size());
			GLES20Utility.checkGlError("glDrawArrays");	
		}
		/*
		 * 如果有被选中的点，需要重新将selectedPoint重新绘制
		 */
		if (selected_vertices.size() != 0) {
			// Drawn after the other marks so the red selected line stays on top.
			GLES20.glUniform4f(mColorHandle, 1f, 0f, 0f, 1f);
			GLES20.glLineWidth(3);
			prepareVertex(selected_vertices);
			GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, selected_vertices.size());
			GLES20Utility.checkGlError("glDrawArrays");	
		}
		
		
	}
	
	private void drawBlackQuadUnderGrid() {
		List<PointF> vertices = new ArrayList<PointF>();
		vertices.add(new PointF(-1.0f,-1.0f));
		// 1/height in GL units is half a pixel, so the quad's top sits just below the -30 dB grid
		// line and leaves it visible.
		vertices.add(new PointF(-1.0f,this.dbToGLCoordinate(CLIP_DB)-1.0f/this.height));
		vertices.add(new PointF(1.0f,this.dbToGLCoordinate(CLIP_DB)-1.0f/this.height));
		vertices.add(new PointF( 1.0f,-1.0f));
		
		this.prepareVertex(vertices);
		
		GLES20.glLineWidth(1);
		GLES20.glUniform4f(mColorHandle, 0f, 0f, 0f, 1f);
		
		
		this.prepareVertex(vertices);
		
		// A fan over the four corners in order fills the full-width rectangle from the bottom of
		// the view up to that line.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vertices.size());
		GLES20Utility.checkGlError("glDrawArrays");
		
	}
	
	
	
	
	
	/*
	 * 通过FloatBuffer传顶点数值
	 */
	private void prepareVertex(FloatBuffer fb) {
		((Buffer) fb).position(0);
		// The pointer reads from the buffer's current position, hence the rewind; an 8-byte stride
		// means packed x,y floats, and the vec4 attribute fills z and w with 0 and 1.
		GLES20.glVertexAttribPointer( mPositionHandle, 2, GLES20.GL_FLOAT, false, LINES_VERTICES_DATA_STRIDE_BYTES,fb);
        GLES20Utility.checkGlError("glVertexAttribPointer mPosition");
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20Utility.checkGlError("glEnableVertexAttribArray mPositionHandle");
        
	}
	/*
	 * 将顶点列表转换成FloatBuffer后传入
	 */
	private void prepareVertex(List<PointF> vertices) {
		// Direct, native-order storage is what GLES20 client-side vertex arrays require; capacity
		// is two floats per point.
		FloatBuffer vertexBuffer = 
				ByteBuffer.allocateDirect(vertices.size()*2 * FLOAT_SIZE_BYTES)
				.order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		
		for (int i=0;i<vertices.size();i++) {
			PointF point = vertices.get(i);
			vertexBuffer.put(point.x);
			vertexBuffer.put(point.y );
		}
		// The puts leave the position at the end, which the FloatBuffer overload resets.
		this.prepareVertex(vertexBuffer);
	}
	
	
	/**
	 * Positions pass through unchanged, so every vertex must already be in clip space.
	 */
	private final String mVertexShader =
			"attribute vec4 position;\n" +
					"void main() {\n" +
					"  gl_Position =  position;\n" +
					"}\n";

	/**
	 * Solid colour from the color uniform, which each draw sets through mColorHandle.
	 */
	private final String mFragmentShader =
			"precision mediump float;\n" +
					"uniform vec4 color;\n" +
					"void main() {\n" +
					"  gl_FragColor = color;\n" +
					"}\n";
	


}
