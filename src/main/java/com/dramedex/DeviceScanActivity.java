package com.dramedex;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dramedex.device.DspDevice;
import com.dramedex.device.DspDeviceManager;
import com.dramedex.device.DspPreset;

import java.util.ArrayList;

/**
 * The launcher: lists the modules a BLE scan finds, plus a demo entry that works without one.
 * A module row connects; once the module is paired and its preset is in step with the phone the
 * control screen opens.
 */
public class DeviceScanActivity extends Activity implements AdapterView.OnItemClickListener {
	static final String TAG = "DrameDex_DeviceScan";

	private static final int REQUEST_LOCATION = 1;

	TextView scanMessage_outl;
	ListView deviceList_outl;

	private ArrayAdapter<String> deviceListAdapter;
	// The modules shown below the demo row, in the order of the list
	private final ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

	private BleService bleService;
	private boolean bleReady = false;
	private boolean resumed = false;
	// Set by a tap on a module row; the control screen opens once that module is ready.
	private boolean connecting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_scan);

		initOutlets();

		// Scans find nothing without the location permission (targetSdk 30).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
		}

		bindService(new Intent(this, BleService.class), mServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ApplicationContext.getInstance().setContext(this);
		registerReceiver(mBleReceiver, makeBleIntentFilter());
		resumed = true;
		// Bluetooth may have been turned on while the launcher was away.
		if (bleService != null && !bleReady) {
			setUpBle();
		}
		if (bleService != null && bleReady) {
			bleService.startDiscovery();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		unregisterReceiver(mBleReceiver);
		if (bleService != null && bleReady) {
			bleService.stopDiscovery();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(mServiceConnection);
	}

	private void initOutlets() {
		scanMessage_outl = (TextView) findViewById(R.id.scanMessage_outl);
		deviceList_outl = (ListView) findViewById(R.id.deviceList_outl);

		deviceListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		deviceList_outl.setAdapter(deviceListAdapter);
		deviceList_outl.setOnItemClickListener(this);
		refreshDeviceList();
	}

	/**
	 * Row 0 is the demo entry, then one row (name and MAC) for each module of the scan.
	 */
	private void refreshDeviceList() {
		devices.clear();
		if (bleReady && bleService.getBleDevicesList() != null) {
			devices.addAll(bleService.getBleDevicesList());
		}
		deviceListAdapter.clear();
		deviceListAdapter.add("Demo");
		for (BluetoothDevice device : devices) {
			deviceListAdapter.add(device.getName() + "\n" + device.getAddress());
		}
	}

	private void setUpBle() {
		// A launcher made again (e.g. rotated) finds the service already set up, maybe with a
		// link; init() would set its state back to disconnected.
		bleReady = bleService.getBleState() >= BleService.BLE_DISCONNECTED || bleService.init();
		if (bleReady) {
			scanMessage_outl.setText("");
		} else {
			showBleProblem();
		}
		refreshDeviceList();
	}

	// Says why no module can be found; BleService has already toasted the two resources.
	private void showBleProblem() {
		if (bleService.getBleState() == BleService.BLE_DISABLED) {
			scanMessage_outl.setText("Bluetooth is off.");
		} else if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			scanMessage_outl.setText(R.string.ble_not_supported);
		} else {
			scanMessage_outl.setText(R.string.error_bluetooth_not_supported);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position == 0) {
			DspDeviceManager.getInstance().setKeyActiveDevice("demo");
			openDeviceControl();
			return;
		}

		BluetoothDevice device = devices.get(position - 1);
		String mac = device.getAddress();
		// A module seen for the first time is recorded with its scan name; its pairing code stays 0.
		if (DspDeviceManager.getInstance().getDspDevice(mac) == null) {
			DspDeviceManager.getInstance().setKeyActiveDevice(mac);
			DspDeviceManager.getInstance().getActiveDevice().setName(device.getName());
			DspDeviceManager.getInstance().storeDspDeviceList();
		} else {
			DspDeviceManager.getInstance().setKeyActiveDevice(mac);
		}
		Log.d(TAG, "Connecting to " + mac);
		connecting = true;
		bleService.connect(mac);
	}

	private void openDeviceControl() {
		connecting = false;
		Intent intent = new Intent(this, DeviceControlActivity.class);
		startActivity(intent);
	}

	/**
	 * The module is paired and sent the checksum of its preset. Equal to the active preset's:
	 * the control screen opens. Else the module's preset is read, named after the module, and
	 * becomes the active one; the control screen opens when the read finishes.
	 */
	private void syncPreset(long checksum) {
		DspDevice dspDevice = DspDeviceManager.getInstance().getActiveDevice();
		if (dspDevice.getActivePreset().getChecksum() == checksum) {
			openDeviceControl();
		} else {
			Log.d(TAG, "Checksums differ, reading the preset of the module.");
			DspPreset dspPreset = new DspPreset();
			dspPreset.setName(dspDevice.getName());
			dspPreset.requestParamData();
		}
	}

	// ----------------------------------------------------------------------------------------------------------
	// | BLE
	// |

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			bleService = ((BleService.LocalBinder) service).getService();
			DspControl.getInstance().setBleService(bleService);
			setUpBle();
			if (resumed && bleReady) {
				bleService.startDiscovery();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			bleService = null;
			bleReady = false;
		}
	};

	private final BroadcastReceiver mBleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if (BleService.BLE_DID_DISCOVERING.equals(action)) {
				refreshDeviceList();
			}
			if (!connecting) {
				return;
			}
			if (BleService.KEYFOB_READY_WITH_CHECKSUM.equals(action)) {
				syncPreset(intent.getLongExtra(BleService.EXTRA_DATA, -1));
			}
			// A tap on the module that is already connected and ready
			if (BleService.BLE_ALREADY_CONNECTED.equals(action)) {
				openDeviceControl();
			}
			if (DspPreset.FINISHED_SUCCESS_IMPORT_PRESET.equals(action)) {
				openDeviceControl();
			}
			// DialogSystem shows the error.
			if (DspPreset.FINISHED_UNSUCCESS_IMPORT_PRESET.equals(action)) {
				connecting = false;
			}
		}
	};

	private static IntentFilter makeBleIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BleService.BLE_DID_DISCOVERING);
		intentFilter.addAction(BleService.KEYFOB_READY_WITH_CHECKSUM);
		intentFilter.addAction(BleService.BLE_ALREADY_CONNECTED);
		intentFilter.addAction(DspPreset.FINISHED_SUCCESS_IMPORT_PRESET);
		intentFilter.addAction(DspPreset.FINISHED_UNSUCCESS_IMPORT_PRESET);
		return intentFilter;
	}
}
