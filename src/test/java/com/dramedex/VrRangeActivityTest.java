/*
 * Checks that VrRangeActivity, opened from HWControllersActivity's four range settings, shows the
 * ranges DspControl received and leaves them unchanged, and that moving its sliders writes new
 * boost limits and frequency back. Records go in as the module's 14-byte packets. Each screen is
 * reached as a user would reach it: a settings view is clicked, and the activity is built from the
 * intent that click started.
 */
package com.dramedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J10: the controllers' ranges and boost frequency on VrRangeActivity. */
public class VrRangeActivityTest extends AppTestBase {

    /**
     * Index of the boost record among the four VR records. Its limits are dB in 8.24 fixed point,
     * so 12 << 24 reads as "12dB".
     */
    private static final byte BOOST = 3;

    /**
     * Calls the listener Robolectric recorded on the bar with fromUser true, so the activity
     * handles the call as the user's move.
     */
    private static void slide(SeekBar bar, int progress) {
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    @Test
    public void openingLeavesTheModulesValuesAndTheUsersMovesChangeValuesAndLabels() {
        // The module's four records (min, max, freq), as BleService hands them on
        int[][] sent = {{10, 1000, 0}, {20, 100, 0}, {50, 500, 0}, {0, 12 << 24, 45}};
        for (byte id = 0; id < 4; id++) {
            // Each record is the id byte, enabled flag 1, then min, max and freq as big-endian
            // ints (ByteBuffer's default order): 1 + 1 + 12 = 14 bytes.
            DspControl.getInstance().updateVrWithData(ByteBuffer.allocate(14).put(id).put((byte) 1)
                    .putInt(sent[id][0]).putInt(sent[id][1]).putInt(sent[id][2]).array());
        }
        HWControllersActivity controllers = Robolectric.buildActivity(HWControllersActivity.class).setup().get();
        View[] settings = {controllers.phaseRangeSettings_outl, controllers.hpRangeSettings_outl,
                controllers.lpRangeSettings_outl, controllers.boostRangeSettings_outl};
        String[] labels = {"10Hz 1000Hz", "20Hz 100Hz", "50Hz 500Hz", "0dB 12dB"};
        // Opening every screen twice shows that opening one does not change the values the next
        // opening reads.
        for (int twice = 0; twice < 2; twice++) {
            for (byte id = 0; id < 4; id++) {
                ActivityController<VrRangeActivity> screen = open(controllers, settings[id]);
                VrRangeActivity range = screen.get();
                assertEquals(labels[id], range.minRangeLabel_outl.getText() + " " + range.maxRangeLabel_outl.getText());
                // The full lifecycle runs before the next open, so anything the screen does on
                // leaving has happened before the stored values are checked below.
                screen.pause().stop().destroy();
            }
        }
        // Min, max and freq must still equal what was sent, e.g. {0, 12 << 24, 45} for the boost.
        for (byte id = 0; id < 4; id++) {
            assertArrayEquals(sent[id], new int[] {HWControllersActivity.getVrMinTargetValue(id),
                    HWControllersActivity.getVrMaxTargetValue(id), HWControllersActivity.getVrFreq(id)});
        }

        VrRangeActivity range = open(controllers, controllers.boostRangeSettings_outl).get();
        assertEquals("45Hz", range.boostFreqLabel_outl.getText().toString());
        slide(range.minRangeSeekBar_outl, 20); // -40 + 0.2 * 55 = -29 dB
        slide(range.maxRangeSeekBar_outl, 90); // -40 + 0.9 * 55 = 9.5, whole dB 9
        slide(range.boostFreqSeekBar_outl, 50); // 20 * 6^0.5 = 49 Hz

        // Boost limits are stored in 8.24 form, so -29 dB is -29 << 24.
        assertEquals(-29 << 24, HWControllersActivity.getVrMinTargetValue(BOOST));
        assertEquals(9 << 24, HWControllersActivity.getVrMaxTargetValue(BOOST));
        assertEquals(49, HWControllersActivity.getVrFreq(BOOST));
        assertEquals("-29dB", range.minRangeLabel_outl.getText().toString());
        assertEquals("9dB", range.maxRangeLabel_outl.getText().toString());
        assertEquals("49Hz", range.boostFreqLabel_outl.getText().toString());
    }

    private static ActivityController<VrRangeActivity> open(HWControllersActivity controllers, View settings) {
        settings.performClick();
        Intent intent = shadowOf(controllers).getNextStartedActivity();
        return Robolectric.buildActivity(VrRangeActivity.class, intent).setup();
    }
}
