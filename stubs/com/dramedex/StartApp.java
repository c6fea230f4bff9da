package com.dramedex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.dramedex.device.DspDeviceManager;
import com.dramedex.device.DspPreset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start harness: starts the app as Android would (DeviceScanActivity, the launcher) under
 * Robolectric, with the module stand-in (DspModuleStandIn) in range holding a preset that differs
 * from the phone's default one (gain -10 dB). It prints what the first screen shows, taps the
 * module, lets the handshake and the preset read run, and prints what the control screen shows.
 * Not a test (surefire's default pattern skips it); the README runs it with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

		DspPreset modulePreset = new DspPreset();
		modulePreset.gainSlider.setDb(-10);
		DspModuleStandIn module = new DspModuleStandIn(0, modulePreset.getBinary());

		DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
		idle();
		ListView list = scan.deviceList_outl;
		System.out.println("== " + app.getString(R.string.app_name) + ": modules ==");
		System.out.println("message: " + scan.scanMessage_outl.getText());
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("row " + i + ": " + String.valueOf(list.getItemAtPosition(i)).replace('\n', ' '));
		}
		if (list.getCount() < 2) {
			System.out.println("No module found.");
			return;
		}

		System.out.println("-- tap row 1 --");
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getItemIdAtPosition(1));
		idle();
		System.out.println("module: " + module.written().size() + " packets received, checksum "
				+ module.checksum());

		Intent next = shadowOf(app).getNextStartedActivity();
		if (next == null || !DeviceControlActivity.class.getName().equals(next.getComponent().getClassName())) {
			System.out.println("The control screen did not open.");
			return;
		}
		DeviceControlActivity control = Robolectric.buildActivity(DeviceControlActivity.class, next).setup().get();
		idle();
		System.out.println("== control screen: " + DspDeviceManager.getInstance().getActiveDevice().getName()
				+ ", preset " + DspDeviceManager.getInstance().getActiveDevice().getActiveKeyPreset()
				+ " (checksum " + DspDeviceManager.getInstance().getActiveDevice().getActivePreset().getChecksum() + ") ==");
		System.out.println("gain: " + control.gainLabel_outl.getText());
		System.out.println("subharmonic: " + control.shsLabel_outl.getText());
		System.out.println("sub delay: " + control.delayLabel_outl.getText());
		System.out.println("phase: " + control.phaseLabel_outl.getText());
		System.out.println("limiter: " + (control.limCheckBox_outl.isChecked() ? "on" : "off"));
		System.out.println("dynamic bass: " + (control.dbassCheckBox_outl.isChecked() ? "on" : "off"));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
