/*
 * Opens the compressor, dynamic bass and about screens from the demo device's control screen. For
 * each compressor and dynamic bass seek bar, nudge reads a model value, moves the bar like a user
 * would, and requires that the value changed and that the label shows it in the same text. The
 * control field is set by each test before next() reads the activity it started.
 */
package com.dramedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dramedex.device.DspDeviceManager;
import com.dramedex.device.DspPreset;
import com.dramedex.dsp_elements.DspCompressor;
import com.dramedex.dsp_elements.DspDynamicBass;

import java.util.function.Supplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/** J6, J7 and J14: the screens the control screen's menu and about row open. */
public class EntryScreensTest extends AppTestBase {

    /**
     * Set by each test so next() can read the activity this screen started.
     */
    private DeviceControlActivity control;

    @Test
    public void compressorBarsChangeTheActivePreset() {
        control = control();
        control.onOptionsItemSelected(new RoboMenuItem(R.id.showCompressor_outl));
        CompressorActivity screen = next(CompressorActivity.class);
        // The element is taken once; later reads still see the bar's changes because they go
        // through this same object.
        DspCompressor compressor = preset().compressor;
        // Each supplier must format exactly as the screen's label does, for example "12dB/s" or
        // "-3.5dB", because the label text is compared to it.
        nudge(screen.attackSeekBar_outl, screen.attackLabel_outl, () -> compressor.getRms() + "dB/s");
        nudge(screen.decaySeekBar_outl, screen.decayLabel_outl, () -> compressor.getDecay() + "dB/s");
        nudge(screen.pregainSeekBar_outl, screen.pregainLabel_outl,
                () -> String.format("%.1fdB", preset().gainCompressor.getDb()));
    }

    @Test
    public void dynamicBassBarsChangeTheActivePreset() {
        control = control();
        control.onOptionsItemSelected(new RoboMenuItem(R.id.showDBass_outl));
        DBassActivity screen = next(DBassActivity.class);
        DspDynamicBass dBass = preset().dBass;
        nudge(screen.thresholdSeekBar_outl, screen.thresholdLabel_outl,
                () -> String.format("%.1fdB", dBass.getThreshold()));
        nudge(screen.timeSeekBar_outl, screen.timeLabel_outl, () -> "" + dBass.getTimeConst());
        nudge(screen.boostSeekBar_outl, screen.boostLabel_outl, () -> String.format("%.1fdB", dBass.getBoost()));
        nudge(screen.freqSeekBar_outl, screen.freqLabel_outl, () -> dBass.getFreq() + "Hz");
    }

    @Test
    public void aboutShowsNameAndVersion() {
        control = control();
        control.aboutActivity_outl.performClick();
        String about = next(AboutActivity.class).aboutLabel_outl.getText().toString();
        // The message names the check, so a failure prints the whole about text.
        assertTrue(about, about.contains("DrameDex") && about.contains("1.0"));
    }

    private static DeviceControlActivity control() {
        DspDeviceManager.getInstance().setKeyActiveDevice("demo");
        return Robolectric.buildActivity(DeviceControlActivity.class).setup().get();
    }

    /**
     * Uses the intent the control screen started, so the screen gets the same extras a real launch
     * would.
     */
    private <T extends Activity> T next(Class<T> screen) {
        Intent intent = shadowOf(control).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    // A user move of the bar (five key presses, as the widget handles them) changes the element
    // and its label.
    private static void nudge(SeekBar bar, TextView label, Supplier<String> value) {
        String before = value.get();
        // Presses toward whichever end the bar is not at, so a bar that starts at its maximum
        // still moves.
        int key = bar.getProgress() < bar.getMax() ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
        for (int i = 0; i < 5; i++) {
            // Key events go through the widget's own key handling, so the change is reported to
            // the screen as coming from the user, not from setProgress.
            bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        assertNotEquals(before, value.get());
        // The label must show the value the model now holds, read again after the moves.
        assertEquals(value.get(), label.getText().toString());
    }

    private static DspPreset preset() {
        return DspDeviceManager.getInstance().getActiveDevice().getActivePreset();
    }
}
