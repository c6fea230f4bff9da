/*
 * Acts as the settings hub for the active DSP device: it shows the device name and connection
 * state, lets the user rename the device or change its pairing code through text dialogs, and
 * opens the preset, hardware-controller and auto-on screens. Each resume picks the active device
 * from DspDeviceManager, falling back to the "demo" entry, and rebinds the views. A BLE state
 * receiver is registered in onResume and removed in onPause, so it only updates the label while
 * the screen is in front. Edits are saved through storeDspDeviceList, and the pairing code is also
 * sent to the hardware.
 */
package com.dramedex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dramedex.device.DspDevice;
import com.dramedex.device.DspDeviceManager;

public class OptionsActivity extends Activity implements View.OnClickListener {
	static final String TAG = "DrameDex_Options";

	/**
	 * Set anew on every resume; setupOutlets and both dialogs act on this device, so they rely on
	 * onResume having run first.
	 */
	DspDevice dspDevice;

	LinearLayout deviceNameLayout_outl;
	TextView hwControllers_outl, autoOn_outl, deviceNameLabel_outl,
			deviceMacLabel_outl, presetManager_outl,
			changePairingCode_outl, restoreFactorySettings_outl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_options);
		// Make possible to go to parent activity
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ApplicationContext.getInstance().setContext(this);
		// Register reciever
		registerReceiver(mBleReceiver, makeGattUpdateIntentFilter());
		// Set up active device
		dspDevice = DspDeviceManager.getInstance().getActiveDevice();
		// With no active device, the "demo" key is made active and looked up again, so the views
		// still get a device to show.
		if (dspDevice == null) {
			DspDeviceManager.getInstance().setKeyActiveDevice("demo");
			dspDevice = DspDeviceManager.getInstance().getActiveDevice();
		}
		setupOutlets();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregister receiver
		unregisterReceiver(mBleReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button; close this activity.
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Runs on each resume, so the views are looked up and the listeners attached again each time,
	 * and the labels reflect the current device and link state.
	 */
	private void setupOutlets() {
		// Init LAYOUTS
		deviceNameLayout_outl = (LinearLayout) findViewById(R.id.deviceNameLayout_outl);

		// Init Text Views
		deviceNameLabel_outl = (TextView) findViewById(R.id.deviceNameLabel_outl);
		deviceMacLabel_outl = (TextView) findViewById(R.id.deviceMacLabel_outl);
		restoreFactorySettings_outl = (TextView) findViewById(R.id.restoreFactorySettings_outl);
		presetManager_outl = (TextView) findViewById(R.id.presetManager_outl);
		hwControllers_outl = (TextView) findViewById(R.id.hwControllers_outl);
		autoOn_outl = (TextView) findViewById(R.id.autoOn_outl);
		changePairingCode_outl = (TextView) findViewById(R.id.changePairingCode_outl);

		deviceNameLayout_outl.setOnClickListener(this);
		restoreFactorySettings_outl.setOnClickListener(this);
		presetManager_outl.setOnClickListener(this);
		hwControllers_outl.setOnClickListener(this);
		autoOn_outl.setOnClickListener(this);
		changePairingCode_outl.setOnClickListener(this);

		deviceNameLabel_outl.setText(dspDevice.getName());
		// While connected the MAC is shown; when the link comes up later, the receiver writes
		// plain "Connected" instead of the MAC.
		if (DspControl.getInstance().isBleConnected()) {
			deviceMacLabel_outl.setText(dspDevice.getMac());
		} else {
			deviceMacLabel_outl.setText("Disconnected");
		}

	}

	@Override
	public void onClick(View v) {
		// Handle clicks
		switch (v.getId()) {
		case R.id.deviceNameLayout_outl:
			showChangeDeviceNameDialog();
			break;
		case R.id.restoreFactorySettings_outl:
			DialogSystem.getInstance().showFactoryResetDialog();
			break;
		case R.id.presetManager_outl:
			Intent intent = new Intent(this, PresetManagerActivity.class);
			startActivity(intent);
			break;
		case R.id.hwControllers_outl:
			Intent intent1 = new Intent(this, HWControllersActivity.class);
			// The flag makes HWControllersActivity request fresh VR data from the device on its
			// first resume.
			intent1.putExtra("refreshVrDataFlag", true);
			startActivity(intent1);
			break;
		case R.id.autoOn_outl:
			Intent intent2 = new Intent(this, AutoOnActivity.class);
			startActivity(intent2);
			break;
		case R.id.changePairingCode_outl:
			showChangePairingCodeDialog();
			break;

		default:
			break;
		}
	}

	public void showChangePairingCodeDialog() {
		DialogSystem.OnClickTextDialog clickListener = new DialogSystem.OnClickTextDialog() {

			@Override
			public void onPositiveClick(String value) {
				try {
					// Only whole numbers parse: "1234" gives 1234, while "", "12a" or a value past
					// int range throws and ends in the toast with nothing saved or sent.
					int paringCode = Integer.parseInt(value);
					Log.d(TAG, "New pair code set.");
					// The code is set on the device object and persisted locally before it is sent
					// to the hardware.
					dspDevice.setPairingCode(paringCode);
					DspDeviceManager.getInstance().storeDspDeviceList();
					DspControl.getInstance().sendNewPairingCode(paringCode);
				} catch (NumberFormatException e) {
					Toast.makeText(
							ApplicationContext.getInstance().getContext(),
							"The value of a pair code is not allowed.",
							Toast.LENGTH_SHORT).show();
				} finally {
					// finally restores sensor rotation whether or not parsing worked.
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			}

			@Override
			public void onNegativeClick(String value) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		};
		// Orientation stays locked while the dialog is open; every callback path unlocks it again.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		DialogSystem.getInstance().showTextDialog(clickListener,
				"Enter new pairing code", "Change", "Cancel", true);
	}

	void showChangeDeviceNameDialog() {
		DialogSystem.OnClickTextDialog clickListener = new DialogSystem.OnClickTextDialog() {

			@Override
			public void onPositiveClick(String value) {
				// An empty name is refused with a toast and leaves the stored name unchanged; any
				// other text, even only spaces, is saved.
				if (value.length() > 0) {
					dspDevice.setName(value);
					DspDeviceManager.getInstance().storeDspDeviceList();
					// The label is updated directly, since setupOutlets does not run again until
					// the next resume.
					deviceNameLabel_outl.setText(String.format("%s",
							dspDevice.getName()));
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				} else {
					Toast.makeText(getApplicationContext(),
							"Name field is empty.", Toast.LENGTH_SHORT).show();
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			}

			@Override
			public void onNegativeClick(String value) {
				// Reset orientation
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		};
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		DialogSystem.getInstance().showTextDialog(clickListener,
				"Enter new name", "Change", "Cancel", false);
	}

	// ----------------------------------------------------------------------------------------------------------
	// | BLE
	// |

	/*
	 * This receiver is listening for the BLE connection state changes.
	 */
	public final BroadcastReceiver mBleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			// The filter from makeGattUpdateIntentFilter admits only these two actions, and each
			// one sets a fixed label text.
			if (BleService.BLE_DID_CONNECTED.equals(action)) {
				deviceMacLabel_outl.setText("Connected");
			}
			if (BleService.BLE_DID_DISCONNECTED.equals(action)) {
				deviceMacLabel_outl.setText("Disconnected");
			}

		}
	};

	/**
	 * Builds the filter for the two BleService connection actions the receiver handles; it is
	 * static because it uses no activity state.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BleService.BLE_DID_CONNECTED);
		intentFilter.addAction(BleService.BLE_DID_DISCONNECTED);
		return intentFilter;
	}
}
