/*
 * Drives the crossover editor (XOverActivity) with no device or GPU. Each test opens it on the
 * demo device through the control screen's link, takes its renderer out of a private field, and
 * runs the renderer's surface callbacks and frames on the test thread. Touches reach the
 * activity's view as MotionEvents timed from t0, and menu items go through onOptionsItemSelected.
 * The assertions read the active preset's HP, LP and PEQ elements. Draw calls go through
 * ShadowGlDrawRule, so frames drawn after extreme drags are held to GL's rule on negative
 * arguments.
 */
package com.dramedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLES20;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.dramedex.device.DspDeviceManager;
import com.dramedex.device.DspPreset;
import com.dramedex.dsp_elements.DspBiquad;
import com.dramedex.dsp_elements.DspBiquadContainerM;
import com.dramedex.dsp_elements.DspFilter;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowGLES20;

/** J5: the crossover editor, its curve played as the GL thread would. */
@Config(shadows = XOverActivityTest.ShadowGlDrawRule.class)
public class XOverActivityTest extends AppTestBase {

    /**
     * Set by open(), as is gl.
     */
    private XOverActivity xover;
    private XOverGLRenderer gl;
    /**
     * Down time shared by every event. Each test passes offsets in ms from it: in the first test,
     * up at 50 and down again at 150 space the two taps.
     */
    private final long t0 = SystemClock.uptimeMillis();

    @Test
    public void doubleTapSelectsLpAndDragMovesItsFrequency() {
        open();
        DspFilter lp = preset().subLPFilter;
        // The point on the drawn curve near 300 Hz: the pixel column for 300 Hz, then the summed
        // filter response at that column's own frequency, turned into a pixel row.
        int x = gl.freqToPixel(300);
        int y = (int) gl.dbToPixel(gl.getFiltersDb(gl.pixelToFreq(x)));
        // Down-up, then down-up 100 ms later at the same point: a double tap on the LP's part of
        // the curve.
        touch(MotionEvent.ACTION_DOWN, x, y, 0);
        touch(MotionEvent.ACTION_UP, x, y, 50);
        touch(MotionEvent.ACTION_DOWN, x, y, 150);
        touch(MotionEvent.ACTION_UP, x, y, 200);
        assertSame(lp, gl.activeDspElement);
        assertEquals("LP:" + lp.getInfo(), xover.getTitle().toString());

        int freq = lp.getFreq();
        // A drag right in three 40 px steps, 50 ms apart, starting well after the double tap.
        touch(MotionEvent.ACTION_DOWN, x, y, 1000);
        for (int i = 1; i <= 3; i++) {
            touch(MotionEvent.ACTION_MOVE, x + 40 * i, y, 1000 + 50 * i);
        }
        touch(MotionEvent.ACTION_UP, x + 120, y, 1200);
        assertTrue(lp.getFreq() > freq);
        assertEquals("LP:" + lp.getInfo(), xover.getTitle().toString());
    }

    @Test
    public void menuAddsAndDeletesPeqAndSwitchesPeqsOff() {
        open();
        DspBiquadContainerM peqs = preset().subParam;
        // The count before the menu acts, so each step can be checked as plus or minus one.
        int enabled = enabledPeqs(peqs);
        menu(R.id.xover_add_param);
        DspBiquad added = (DspBiquad) gl.activeDspElement;
        assertTrue(added.getEnabled());
        assertEquals(enabled + 1, enabledPeqs(peqs));

        menu(R.id.xover_del_param);
        assertFalse(added.getEnabled());
        assertEquals(enabled, enabledPeqs(peqs));

        menu(R.id.xover_enabled_param);
        assertFalse(peqs.isEnabled());
        assertEquals("PEQ Off", xover.enableParam_outl.getTitle());
        assertFalse(xover.addParam_outl.isEnabled());
    }

    @Test
    public void aDragThatLeavesNoCurveAboveMinus35DbDrawsAndDraggingBackBringsItBack() {
        open(); // the HP is selected
        DspFilter hp = preset().subHPFilter;
        DspFilter lp = preset().subLPFilter;
        // Eighth order on both filters makes both slopes steep. With the LP at 220 Hz, pushing the
        // HP past 409 Hz leaves no part of the summed curve above -35 dB.
        hp.setOrder(DspFilter.FILTER_ORDER_8);
        lp.setOrder(DspFilter.FILTER_ORDER_8);
        lp.setFreq(220);
        int y = (int) gl.dbToPixel(-3);
        // Drags along the -3 dB row from the HP's column to the right edge.
        drag(gl.freqToPixel(hp.getFreq()), gl.getWidth(), y, 1000);
        assertTrue(hp.getFreq() > 409);
        // Frames are drawn with the HP and then the LP selected, so both selections meet that
        // curve.
        gl.onDrawFrame(null);
        gl.activeDspElement = lp;
        gl.onDrawFrame(null);

        gl.activeDspElement = hp;
        // Drags back to the left edge. It starts at 3000 ms so its times come after the first
        // drag's.
        drag(gl.freqToPixel(hp.getFreq()), 0, y, 3000);
        gl.onDrawFrame(null);
        assertTrue(hp.getFreq() < 50);
        // Back below 50 Hz, the curve rises above -35 dB again at 100 Hz.
        assertTrue(gl.getFiltersDb(100) > -35);
    }

    @Test
    public void aCurveThatOnlyRisesOrOnlyFallsDrawsWithTheHpOrTheLpSelected() {
        open(); // the HP is selected
        DspFilter hp = preset().subHPFilter;
        DspFilter lp = preset().subLPFilter;
        lp.setFreq(500);
        hp.setFreq(500); // what is left above -35 dB only rises
        gl.onDrawFrame(null);
        gl.activeDspElement = lp;
        hp.setFreq(20);
        lp.setFreq(20); // and now only falls
        gl.onDrawFrame(null);
    }

    @Test
    public void aDownwardDragRaisesTheHpOrderAndItsNewStagesHaveNoGain() {
        open(); // the HP is selected, 24 dB/oct
        DspFilter hp = preset().subHPFilter;
        int x = gl.freqToPixel(hp.getFreq());
        int y = (int) gl.dbToPixel(-3);
        touch(MotionEvent.ACTION_DOWN, x, y, 1000);
        // Ten 20 px steps straight down from the HP's column, 200 px in all.
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, x, y + 20 * i, 1000 + 50 * i);
        }
        touch(MotionEvent.ACTION_UP, x, y + 200, 1600);
        // From 24 dB/oct to eighth order.
        assertEquals(DspFilter.FILTER_ORDER_8, hp.getOrder());
        // The HP's first four biquads must each have 0 dB gain, to within 0.001 dB.
        for (int n = 0; n < 4; n++) {
            assertEquals(0, hp.getBiquad(n).getDbVolume(), 0.001);
        }
    }

    /** GL's rule: glDrawArrays with a negative first or count is GL_INVALID_VALUE, which glGetError reports. */
    @Implements(GLES20.class)
    public static class ShadowGlDrawRule extends ShadowGLES20 {
        /**
         * A static flag: a draw sets it, and glGetError reads it later.
         */
        private static int error = GLES20.GL_NO_ERROR;

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            // Only the rule on negative first or count is modeled; nothing is drawn.
            if (first < 0 || count < 0) {
                error = GLES20.GL_INVALID_VALUE;
            }
        }

        @Implementation
        protected static int glGetError() {
            // Read, then reset: each error is reported once.
            int last = error;
            error = GLES20.GL_NO_ERROR;
            return last;
        }
    }

    // The Demo row, the control screen's crossover link, then the surface callbacks.
    private void open() {
        // Selects the built-in demo device, so the control screen opens with no module.
        DspDeviceManager.getInstance().setKeyActiveDevice("demo");
        DeviceControlActivity control = Robolectric.buildActivity(DeviceControlActivity.class).setup().get();
        control.xoverActivity_outl.performClick();
        xover = Robolectric.buildActivity(XOverActivity.class,
                shadowOf(control).getNextStartedActivity()).setup().get();
        try {
            // The renderer sits in the private field glRender. Reading it by reflection lets the
            // tests call its drawing and pixel-mapping methods directly.
            Field field = XOverActivity.class.getDeclaredField("glRender");
            field.setAccessible(true);
            gl = (XOverGLRenderer) field.get(xover);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Created, then sized 1000 by 500 px, then one frame, in GL's order. The sizing step gives
        // the pixel mappings their scale.
        gl.onSurfaceCreated(null, null);
        gl.onSurfaceChanged(null, 1000, 500);
        gl.onDrawFrame(null);
    }

    private void touch(int action, int x, int y, long at) {
        // downTime t0, eventTime t0 + at, metaState 0.
        MotionEvent e = MotionEvent.obtain(t0, t0 + at, action, x, y, 0);
        xover.mView.onTouchEvent(e);
        e.recycle();
    }

    private void drag(int from, int to, int y, long at) {
        touch(MotionEvent.ACTION_DOWN, from, y, at);
        // One move per 20 px or less, plus one, each 50 ms after the previous. From 100 to 500
        // that is 400 / 20 + 1 = 21 moves, and i = steps lands exactly on to.
        int steps = Math.abs(to - from) / 20 + 1;
        for (int i = 1; i <= steps; i++) {
            touch(MotionEvent.ACTION_MOVE, from + (to - from) * i / steps, y, at + 50 * i);
        }
        // Lifts at the same time as the last move.
        touch(MotionEvent.ACTION_UP, to, y, at + 50 * steps);
    }

    private void menu(int id) {
        xover.onOptionsItemSelected(new RoboMenuItem(id));
    }

    private static DspPreset preset() {
        // The demo device chosen in open() is the active device, so this is the preset the editor
        // changes.
        return DspDeviceManager.getInstance().getActiveDevice().getActivePreset();
    }

    private static int enabledPeqs(DspBiquadContainerM peqs) {
        int n = 0;
        // Counts the container's enabled biquads, from index 0 to size() - 1.
        for (int i = 0; i < peqs.size(); i++) {
            n += peqs.get(i).getEnabled() ? 1 : 0;
        }
        return n;
    }
}
