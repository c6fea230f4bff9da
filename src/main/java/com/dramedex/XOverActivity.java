/*
 * Shows the active preset's sub-channel crossover as an OpenGL graph and lets the user edit it by
 * touch: HP filter, LP filter and the enabled parametric EQs (PEQs). XOverElements keeps these in
 * a fixed order with a cursor, and the renderer's activeDspElement holds the selection. Most
 * handlers refresh the list, look up the selected element's index, then edit it through that
 * index. Each edit updates the title, sends the element to the DSP and requests a redraw. The
 * options menu adds, deletes and toggles PEQs.
 */
package com.dramedex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.dramedex.device.DspDeviceManager;
import com.dramedex.device.DspPreset;
import com.dramedex.dsp_elements.DspBiquad;
import com.dramedex.dsp_elements.DspFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class XOverActivity extends Activity {
	private static String TAG = "DrameDex_XOver";
	public XOverGLSurfaceView mView;
	private XOverGLRenderer glRender;
	/**
	 * Built during field initialisation with this activity as its context; its constructor already
	 * reads the active device's active preset.
	 */
	private XOverElements xOverElements = new XOverElements(this);
	MenuItem enableParam_outl, addParam_outl, delParam_outl;

	private class XOverElements {
		/**
		 * Index 0 is the HP filter, index 1 the LP filter, and 2 onward are the enabled PEQs in
		 * subParam order; every "position < 2" test relies on this to choose DspFilter over
		 * DspBiquad.
		 */
		List<Object> xoverElements = new ArrayList<Object>();
		private int position;
		private Context context;

		public XOverElements(Context context) {
			this.context = context;
			refresh();
		}

		/**
		 * Rebuilds from the live preset and resets the cursor to 0, so callers must look up the
		 * selected element's index again afterwards.
		 */
		public void refresh() {
			DspPreset preset = DspDeviceManager.getInstance().getActiveDevice().getActivePreset();
			xoverElements.clear();
			xoverElements.add(preset.subHPFilter);
			xoverElements.add(preset.subLPFilter);
			for (int i = 0; i < preset.subParam.size(); i++) {
				DspBiquad bq = preset.subParam.get(i);
				if (bq.getEnabled())
					xoverElements.add(bq);
			}
			position = 0;
		}

		public int size() {
			return xoverElements.size();
		}

		public int getPosition() {
			return position;
		}

		// Finds position of element (filter/PEQ)
		public int getPosition(Object obj) {
			if (xoverElements.size() == 0)
				refresh();
			for (int i = 0; i < xoverElements.size(); i++) {
				if (xoverElements.get(i) == obj) {
					return i;
				}
			}
			return 0; // if obj == null - point to HPF
		}

		public void setPosition(int pos) {
			// Wraps around, e.g. with 4 elements setPosition(4) gives 0; refresh always adds both
			// filters, so the divisor is at least 2.
			position = pos % xoverElements.size();
		}

		public void incPosition() {
			position++;
			position %= xoverElements.size();
		}

		// Returns filter or PEQ pointed by position
		public Object getXOverElement() {
			return xoverElements.get(position);
		}

		// Returns filter or PEQ pointed by position Position is changed to
		// select next element
		public Object getXOverElementWithInc() {
			Object obj = xoverElements.get(position);
			incPosition();
			return obj;
		}

		private boolean checkCrossParametric(DspBiquad param, int xPixel) {
			// Hit test on the horizontal distance only: a touch within 50 pixels of the PEQ's
			// centre frequency counts at any height.
			return (Math.abs(xPixel - glRender.freqToPixel(param.getFreq())) < 50);
		}

		// Cross = [xPixel,y]
		private boolean checkCrossFilter(int from, int to, Point cross) {
			// Walks each pixel column in [from, to), converts the renderer's response at that
			// frequency to a y pixel, and reports a hit when the touch is within 50 pixels
			// (Euclidean) of that curve point.
			for (int xPixel = from; xPixel < to; xPixel++) {
				double db = glRender.getFiltersDb(glRender.pixelToFreq(xPixel));
				double yPixel = glRender.dbToPixel(db);
				double err = Math.sqrt(Math.pow(cross.x - xPixel, 2)
						+ Math.pow(cross.y - yPixel, 2));
				if (err < 50)
					return true;
			}
			return false;
		}

		private boolean checkCrossHPFilter(Point cross) {
			int from = glRender.freqToPixel(glRender.getMinFreq());
			int to = glRender.getHPBorderPixel();
			return checkCrossFilter(from, to, cross);
		}

		private boolean checkCrossLPFilter(Point cross) {
			int from = glRender.getLPBorderPixel();
			int to = glRender.freqToPixel(glRender.getMaxFreq());
			return checkCrossFilter(from, to, cross);
		}

		public Object getFirstCrossElement(Point crossPos) {
			// Tests size - 1 elements from the current cursor, advancing it after each miss, so
			// the element just before the start is skipped. Example: 4 elements, cursor 2 tests 2,
			// 3, 0 and skips 1. Returns null when nothing is hit, with the cursor left moved.
			for (int i = 0; i < xoverElements.size() - 1; i++) {
				Object obj = getXOverElement();
				if (position == 0) {
					if (checkCrossHPFilter(crossPos))
						return obj;
				} else if (position == 1) {
					if (checkCrossLPFilter(crossPos))
						return obj;
				} else if (checkCrossParametric((DspBiquad) obj,
						crossPos.x))
					return obj;
				incPosition();
			}
			return null;
		}

		/**
		 * Carries the sub-hertz remainder of drag-to-frequency conversions between calls; reset at
		 * the start of each drag.
		 */
		private double dFreq = 0;

		public void initUpdateFreq() {
			dFreq = 0;
		}

		public void updateFreq(int position, int xPixel) {
			if (xPixel == 0)
				return;
			setPosition(position);
			int freq;
			if (position < 2) {
				DspFilter filter = (DspFilter) getXOverElement();
				freq = filter.getFreq();
			} else {
				DspBiquad param = (DspBiquad) getXOverElement();
				freq = param.getFreq();
			}
			// Keeps only the fractional carry, because the whole hertz were already applied.
			// Example: carry 0.7 plus a step worth 1.6 Hz gives 2.3, so freq rises by 2 and 0.3
			// carries over.
			dFreq = dFreq - (int) dFreq;
			int xPixelStart = glRender.freqToPixel(freq);
			dFreq = dFreq
					+ (glRender.pixelToFreq(xPixelStart + xPixel) - freq);
			// Steps worth under 1 Hz change nothing but stay accumulated, so slow drags still move
			// the frequency eventually.
			if (Math.abs(dFreq) < 1)
				return;
			freq += (int) dFreq;
			if (position < 2) {
				DspFilter filter = (DspFilter) getXOverElement();
				filter.setFreq(freq);
				setTitleInfo();
				filter.sendToDsp(false);
			} else {
				DspBiquad param = (DspBiquad) getXOverElement();
				param.setFreq(freq);
				setTitleInfo();
				param.sendToDsp(false);
			}
		}

		/**
		 * Applies to the two filters only. A negative (upward) step lowers the order and a
		 * positive one raises it, kept within FILTER_ORDER_2 to FILTER_ORDER_8. Returns true only
		 * when the order actually changed.
		 */
		public boolean updateOrder(int position, int yPixel) {
			if (position >= 2)
				return false;
			setPosition(position);
			DspFilter filter = (DspFilter) getXOverElement();
			byte order = filter.getOrder();
			if (yPixel < 0 && order > DspFilter.FILTER_ORDER_2) {
				order--;
				filter.setOrder(order);
				setTitleInfo();
				filter.sendToDsp(true);
				return true;
			}
			if (yPixel > 0 && order < DspFilter.FILTER_ORDER_8) {
				order++;
				filter.setOrder(order);
				setTitleInfo();
				filter.sendToDsp(true);
				return true;
			}
			return false;
		}

		public boolean updateDbVolume(int position, int yPixel) {
			if (position < 2)
				return false;
			setPosition(position);
			DspBiquad param = (DspBiquad) getXOverElement();
			// The finger move is quartered in pixel space before converting back to dB, so gain
			// follows the finger at a quarter of its speed.
			double yDbPixel = glRender.dbToPixel(param.getDbVolume())
					+ yPixel / 4.; // int x4
			param.setDbVolume(glRender.pixelToDb(yDbPixel));
			setTitleInfo();
			param.sendToDsp(false);
			return true;
		}

		public void updateQfac(int position, float scaleFactor) {
			if (position < 2)
				return;
			setPosition(position);
			DspBiquad param = (DspBiquad) getXOverElement();
			// Spreading the fingers (factor > 1) lowers Q and widens the band, e.g. Q 1.41 with
			// factor 1.1 becomes about 1.28.
			double qfac = param.getQfac() / scaleFactor;
			param.setQfac(qfac);
			setTitleInfo();
			param.sendToDsp(false);
		}

		public void setTitleInfo() {
			String title;
			if (position < 2) {
				DspFilter filter = (DspFilter) getXOverElement();
				title = (filter.getTypeFilter() == DspBiquad.HIGHPASS_FILTER) ? "HP" : "LP";
				title += ":" + filter.getInfo();
			} else {
				DspBiquad param = (DspBiquad) getXOverElement();
				// PEQs are numbered from 0, so the element at index 2 is titled "PEQ0".
				title = String.format("PEQ%d:%s", position - 2, param.getInfo());
			}
			((Activity) context).setTitle(title);
		}
	}

	public class XOverGLSurfaceView extends GLSurfaceView {

		/**
		 * Set when a pinch begins and cleared on ACTION_UP; while set, touches skip the tap
		 * detector and drag handling.
		 */
		private boolean scaleInProgress = false;
		class XOverGestureListener extends
				GestureDetector.SimpleOnGestureListener {
			boolean onDownFlag = false;
			boolean changeFreqFlag = true;
			Point prevTranslation = new Point(0, 0);

			/**
			 * Returning true from onDown is what lets the GestureDetector go on to report long
			 * presses and double taps.
			 */
			@Override
			public boolean onDown(MotionEvent e) {
				onDownFlag = true;
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				selectActiveFilter(new Point((int) e.getX(), (int) e.getY()));
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				Log.d(TAG, "onDoubleTap " + e.getX() + " " + e.getY());
				selectActiveFilter(new Point((int) e.getX(), (int) e.getY()));
				return true;
			}
		}

		class XOverScaleGestureListener extends
				ScaleGestureDetector.SimpleOnScaleGestureListener {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				scaleInProgress = true;
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The list is rebuilt on every scale step, so the selected PEQ's index comes from
				// a fresh lookup each time.
				xOverElements.refresh();
				int position = xOverElements
						.getPosition(glRender.activeDspElement);
				xOverElements.updateQfac(position, detector.getScaleFactor());
				mView.requestRender();
				return true;
			}

		}

		private GestureDetector mDetector;
		private ScaleGestureDetector mScaleDetector;

		/**
		 * Raised on each touch-down so the first drag step in movedFilter resets the hysteresis
		 * state and accumulators.
		 */
		boolean onDownFlag = false;
		long prevTime = 0;
		private boolean xHysteresisFlag = false;
		private boolean yHysteresisFlag = false;
		Point prevTap = new Point(0, 0);
		Point currentTap = new Point(0, 0);
		int dx = 0, dy = 0;

		public XOverGLSurfaceView(Context context) {

			super(context);
			// тут настраиваем OpenGL ES
			// Create an OpenGL ES 2.0 context
			setEGLContextClientVersion(2);
			// Устанавливаем наш рендерер
			glRender = new XOverGLRenderer(500, 20);
			// Rendering is set to when-dirty below, so frames are drawn only after requestRender;
			// every edit therefore calls it.
			setRenderer(glRender);
			// Рендер по требованию
			setRenderMode(RENDERMODE_WHEN_DIRTY);

			mDetector = new GestureDetector(context, new XOverGestureListener());
			mScaleDetector = new ScaleGestureDetector(context,
					new XOverScaleGestureListener());
		}

		public boolean onTouchEvent(MotionEvent e) {

			if (e.getAction() == MotionEvent.ACTION_UP) {
				scaleInProgress = false;
				onDownFlag = false;
			}
			// Seeding prevTap with the touch-down point makes the first move delta start from
			// where the finger landed.
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				onDownFlag = true;
				currentTap.x = (int) e.getX();
				currentTap.y = (int) e.getY();
				prevTap.x = currentTap.x;
				prevTap.y = currentTap.y;
			}
			// The scale detector sees every event first; once a pinch has started, the rest of the
			// gesture is consumed here.
			mScaleDetector.onTouchEvent(e);
			if (scaleInProgress)
				return true;
			mDetector.onTouchEvent(e);
			if (e.getAction() == MotionEvent.ACTION_MOVE)
				if (e.getEventTime() - prevTime > 40) {
					prevTime = e.getEventTime();
					currentTap.x = (int) e.getX();
					currentTap.y = (int) e.getY();
					Point pt = new Point(currentTap.x - prevTap.x, currentTap.y
							- prevTap.y);
					prevTap.x = currentTap.x;
					prevTap.y = currentTap.y;
					movedFilter(pt);
				}
			return true;
		}

		private void selectActiveFilter(Point crossPos) {
			DspDeviceManager.getInstance().getActiveDevice().getActivePreset();
			xOverElements.refresh();
			int position = xOverElements
					.getPosition(glRender.activeDspElement); // Current active
																// param

			xOverElements.setPosition(position + 1);
			Object obj = xOverElements.getFirstCrossElement(crossPos);
			if (obj != null) {
				glRender.activeDspElement = obj;
				mView.requestRender();
				xOverElements.setTitleInfo();
			}
		}

		/**
		 * Each drag is locked to one axis: whichever threshold is crossed first (5% of width
		 * horizontally, 10% of height vertically) blocks the other axis until the next touch-down.
		 * Example: on a 1000-pixel-wide view, horizontal mode starts after 50 pixels of total
		 * sideways movement.
		 */
		private void movedFilter(Point pt) {
			xOverElements.refresh();
			int position = xOverElements
					.getPosition(glRender.activeDspElement); // Current active
																// param

			if (onDownFlag) {
				onDownFlag = false;
				xHysteresisFlag = false;
				yHysteresisFlag = false;
				xOverElements.initUpdateFreq();
				dx = 0;
				dy = 0;
			}
			dx += pt.x;
			dy += pt.y;
			// The x check runs first, so when both thresholds are crossed in the same step the
			// drag becomes horizontal.
			if (Math.abs(dx) > glRender.getWidth() * 0.05 || xHysteresisFlag)
				if (!yHysteresisFlag) {
					xHysteresisFlag = true;
					xOverElements.updateFreq(position, pt.x);
					mView.requestRender();
				}
			if (Math.abs(dy) > glRender.getHeight() * 0.1 || yHysteresisFlag)
				if (!xHysteresisFlag) {
					yHysteresisFlag = true;
					// In vertical mode, gain changes apply only to PEQs, and updateDbVolume
					// returns false for the two filters.
					if (xOverElements.updateDbVolume(position, pt.y)) {
						mView.requestRender();
					}
				}
			// Every further 30% of the height dragged vertically steps a filter's order once,
			// because dy is zeroed after each step; the direction comes from the latest step's
			// sign.
			if (Math.abs(dy) > glRender.getHeight() * 0.3)
				if (!xHysteresisFlag) {
					dy = 0;
					if (xOverElements.updateOrder(position, pt.y)) {
						mView.requestRender();
					}
				}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mView = new XOverGLSurfaceView(getApplication());
		setContentView(mView);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// refresh left the cursor at 0, so the first title shown is the HP filter's.
		xOverElements.setTitleInfo();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mView.onResume();
		ApplicationContext.getInstance().setContext(this);
		mView.requestRender();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_xover, menu);
		enableParam_outl = menu.findItem(R.id.xover_enabled_param);
		addParam_outl = menu.findItem(R.id.xover_add_param);
		delParam_outl = menu.findItem(R.id.xover_del_param);
		// The three items must be looked up first, because setupEnabledParametricOutlet changes
		// their titles and enabled state.
		setupEnabledParametricOutlet();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.xover_enabled_param:
			onClickEnabledParametric();
			break;
		case R.id.xover_add_param:
			addParametric();
			break;
		case R.id.xover_del_param:
			delParametric();
			break;
		case android.R.id.home:
			// app icon in action bar clicked; close this screen
			finish();
			return true;
		case R.id.xover_info:
			DialogSystem.getInstance().showDialog(
					"Info",
					"To select a filter please double tap on it or tap and hold > 1sec. "
							+ "Horizontal slide changes a frequency, vertical one controls PEQ's gain or LPF/HPF's order. "
							+ "Zoomin-zoomout to control Q of PEQ.",
					"Close");
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}

	private void addParametric() {
		int freq = findFreqForNewParametric();
		// A new PEQ starts with Q 1.41 and 0 dB gain, so the response stays flat until the user
		// drags it.
		enableNewParametric(freq, 1.41, 0.);
	}

	private void enableNewParametric(int freq, double qfac, double dbVolume) {
		DspPreset preset = DspDeviceManager.getInstance().getActiveDevice().getActivePreset();

		// Only a disabled biquad slot can become a new PEQ; when none is free, the menu action
		// does nothing.
		DspBiquad bq = preset.subParam.getFirstDisableBiquad();
		if (bq != null) {
			bq.setEnabled(true);
			bq.setFreq(freq);
			bq.setQfac(qfac);
			bq.setDbVolume(dbVolume);
			bq.sendToDsp(true);
			xOverElements.refresh();
			// After the refresh, the new PEQ's index is looked up so it becomes both the cursor
			// and the renderer's selection.
			int position = xOverElements.getPosition(bq);
			xOverElements.setPosition(position);
			glRender.activeDspElement = xOverElements.getXOverElement();
			mView.requestRender();
		}
	}

	// Finds a frequency for a new Parametric in the middle of the widest gap
	// between existing filters and PEQ's
	public int findFreqForNewParametric() {
		DspPreset preset = DspDeviceManager.getInstance().getActiveDevice().getActivePreset();
		List<Integer> freqList = new ArrayList<Integer>();
		freqList.add(preset.subHPFilter.getFreq());
		freqList.add(preset.subLPFilter.getFreq());
		for (int i = 0; i < preset.subParam.size(); i++) {
			DspBiquad bq = preset.subParam.get(i);
			if (bq.getEnabled())
				freqList.add(bq.getFreq());
		}
		Collections.sort(freqList); // freqList has all frequencies in growing
									// order
		int delta = 0; // delta between freqList elements
		int freq = freqList.get(0);
		for (int i = 0; i < freqList.size() - 1; i++) {
			int d = freqList.get(i + 1) - freqList.get(i);
			if (delta < d) {
				delta = d;
				freq = (freqList.get(i + 1) + freqList.get(i)) / 2;
			}
		}
		return freq;
	}

	private void delParametric() {
		DspPreset preset = DspDeviceManager.getInstance().getActiveDevice().getActivePreset();
		// The two crossover filters can never be deleted; only a selected PEQ is disabled.
		if (glRender.activeDspElement == preset.subHPFilter
				|| glRender.activeDspElement == preset.subLPFilter)
			return;
		DspBiquad param = (DspBiquad) glRender.activeDspElement;
		param.setEnabled(false);
		param.sendToDsp(true);
		xOverElements.refresh();
		// After a deletion, the selection moves to the first still-enabled PEQ, or to the HP
		// filter when none remain.
		DspBiquad bq = preset.subParam.getFirstEnableBiquad();
		if (bq != null) {
			int position = xOverElements.getPosition(bq);
			xOverElements.setPosition(position);
		} else
			xOverElements.setPosition(0);
		glRender.activeDspElement = xOverElements.getXOverElement();
		mView.requestRender();
	}

	private void onClickEnabledParametric() {
		DspPreset preset = DspDeviceManager.getInstance().getActiveDevice().getActivePreset();
		// Toggles the whole PEQ bank rather than a single PEQ, then refreshes the menu to match.
		boolean lastEnabled = preset.subParam.isEnabled();
		preset.subParam.setEnabledWithRestore(!lastEnabled);
		setupEnabledParametricOutlet();
	}

	private void setupEnabledParametricOutlet() {
		DspPreset preset = DspDeviceManager.getInstance().getActiveDevice().getActivePreset();
		// Adding and deleting PEQs are offered only while the bank is on.
		if (preset.subParam.isEnabled()) {
			enableParam_outl.setTitle("PEQ On");
			addParam_outl.setEnabled(true);
			delParam_outl.setEnabled(true);
		} else {
			enableParam_outl.setTitle("PEQ Off");
			addParam_outl.setEnabled(false);
			delParam_outl.setEnabled(false);
		}

		mView.requestRender();
	}
}
