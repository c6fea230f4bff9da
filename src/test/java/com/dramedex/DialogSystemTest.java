package com.dramedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.dramedex.device.DspDeviceManager;
import com.dramedex.device.DspPreset;
import com.dramedex.device.DspPresetManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J8's module rename and factory reset, and the import progress bar. */
public class DialogSystemTest extends AppTestBase {

    @Test
    public void factoryResetLoadsDefaultsToTheModule() {
        DspPreset modulePreset = new DspPreset();
        modulePreset.gainSlider.setDb(-10);
        DspModuleStandIn module = new DspModuleStandIn(0, modulePreset.getBinary());
        DspPresetManager.getInstance().getDspPreset("DefaultPreset").gainSlider.setDb(-20);
        DeviceControlActivity control = connect();
        // After connecting, the preset read from the module is active under "DRAMEDEX", so the
        // later DefaultPreset check shows that the reset switched it.
        assertEquals("DRAMEDEX", DspDeviceManager.getInstance().getActiveDevice().getActiveKeyPreset());

        control.optionsActivity_outl.performClick();
        OptionsActivity options = next(control, OptionsActivity.class);
        options.restoreFactorySettings_outl.performClick();
        // Confirms the reset question; the negative button would leave everything unchanged.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The save progress was shown while the packets went out, and closed by the last one.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);

        DspPreset defaults = new DspPreset();
        assertEquals("DefaultPreset", DspDeviceManager.getInstance().getActiveDevice().getActiveKeyPreset());
        // The stored DefaultPreset is back to a fresh preset's checksum, undoing the -20 dB.
        assertEquals(defaults.getChecksum(), DspPresetManager.getInstance().getDspPreset("DefaultPreset").getChecksum());
        // The module's image equals the whole default binary, so every packet of the reset reached
        // the module.
        assertArrayEquals(defaults.getBinary(), module.image());
        assertFalse(progress.isShowing());
    }

    @Test
    public void optionsRenamesTheModuleAndRefusesAnEmptyName() {
        // The demo device has no module, so the options screen shows "Disconnected" in place of a
        // MAC.
        DspDeviceManager.getInstance().setKeyActiveDevice("demo");
        DeviceControlActivity control = Robolectric.buildActivity(DeviceControlActivity.class).setup().get();
        control.optionsActivity_outl.performClick();
        OptionsActivity options = next(control, OptionsActivity.class);
        assertEquals("Disconnected", options.deviceMacLabel_outl.getText().toString());

        // An empty name is refused with a toast, and the model keeps "Demo".
        rename(options, "");
        assertEquals("Name field is empty.", ShadowToast.getTextOfLatestToast());
        assertEquals("Demo", DspDeviceManager.getInstance().getActiveDevice().getName());
        rename(options, "Car sub");
        // A valid name updates both the label on the screen and the active device in the manager.
        assertEquals("Car sub", options.deviceNameLabel_outl.getText().toString());
        assertEquals("Car sub", DspDeviceManager.getInstance().getActiveDevice().getName());
    }

    @Test
    public void importProgressBarClosesOnFailureWithAnError() {
        DspDeviceManager.getInstance().setKeyActiveDevice("demo");
        Activity control = Robolectric.buildActivity(DeviceControlActivity.class).setup().get();
        // Maximum 10; the broadcast below carries the new progress value in EXTRA_DATA.
        DialogSystem.getInstance().showImportPresetProgressBar(10);
        ProgressDialog bar = (ProgressDialog) ShadowDialog.getLatestDialog();
        control.sendBroadcast(new Intent(DspPreset.UPDATE_IMPORT_PRESET).putExtra(DspPreset.EXTRA_DATA, 5));
        idle();
        assertEquals(5, bar.getProgress());

        control.sendBroadcast(new Intent(DspPreset.FINISHED_UNSUCCESS_IMPORT_PRESET));
        idle();
        assertFalse(bar.isShowing());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is itself an AlertDialog, so error != bar proves a separate error dialog
        // was opened rather than the bar being found again.
        assertTrue(error != bar && error.isShowing());
        assertEquals("The preset was not read from the DSP.", shadowOf(error).getMessage());
    }

    /**
     * Tapping the name row opens an alert whose custom view is the EditText. The text is typed
     * there and the positive button confirms it.
     */
    private static void rename(OptionsActivity options, String name) {
        options.deviceNameLayout_outl.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // The launcher's module row, as StartApp does: pairing, the preset read, the control screen.
    private static DeviceControlActivity connect() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        idle();
        ListView list = scan.deviceList_outl;
        // Passes the adapter's own view and id for row 1, so the list's listener receives the same
        // arguments as a real tap on that row.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getItemIdAtPosition(1));
        idle();
        return next(scan, DeviceControlActivity.class);
    }

    /**
     * Fails if the screen that was started is not the expected class. The activity is built from
     * that very intent so its extras reach it, then idle() lets its setup work finish.
     */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }
}
