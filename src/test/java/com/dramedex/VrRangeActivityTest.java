package com.dramedex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J10: the boost controller's range and frequency edited on VrRangeActivity. */
public class VrRangeActivityTest extends AppTestBase {

    private static final byte BOOST = 3;

    private static void slide(SeekBar bar, int progress) {
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    @Test
    public void boostSeekBarsChangeNativeValuesAndLabels() {
        HWControllersActivity.setVrMinTargetValue(BOOST, 0);
        HWControllersActivity.setVrMaxTargetValue(BOOST, 0);
        HWControllersActivity.setVrFreq(BOOST, 100);
        HWControllersActivity controllers = Robolectric.buildActivity(HWControllersActivity.class).setup().get();
        controllers.boostRangeSettings_outl.performClick();
        Intent intent = shadowOf(controllers).getNextStartedActivity();
        VrRangeActivity range = Robolectric.buildActivity(VrRangeActivity.class, intent).setup().get();

        slide(range.minRangeSeekBar_outl, 20); // -40 + 0.2 * 55 = -29 dB
        slide(range.maxRangeSeekBar_outl, 90); // -40 + 0.9 * 55 = 9.5, whole dB 9
        slide(range.boostFreqSeekBar_outl, 50); // 20 * 6^0.5 = 49 Hz

        assertEquals(-29 << 24, HWControllersActivity.getVrMinTargetValue(BOOST));
        assertEquals(9 << 24, HWControllersActivity.getVrMaxTargetValue(BOOST));
        assertEquals(49, HWControllersActivity.getVrFreq(BOOST));
        assertEquals("-29dB", range.minRangeLabel_outl.getText().toString());
        assertEquals("9dB", range.maxRangeLabel_outl.getText().toString());
        assertEquals("49Hz", range.boostFreqLabel_outl.getText().toString());
    }
}
