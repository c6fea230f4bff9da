/*
 * A bound Android service that scans for BLE peripherals named "DRAMEDEX", keeps one GATT
 * connection to a chosen device, and reports each event to the app as a broadcast intent. The path
 * is init, then startDiscovery, then connect. On STATE_CONNECTED, service discovery caches the
 * FFF1–FFF4 characteristics in static fields and broadcasts KEYFOB_CONFIG_NOTIFY. Enabling FFF3
 * notifications then chains the FFF4 enable through onDescriptorWrite, which ends with
 * KEYFOB_DID_PAIRED. Outgoing bytes for FFF1 pass through blePacketQueue and are sent one at a
 * time, each write callback sending the next. The int bleState orders the lifecycle, and every
 * public operation checks it with "<" before touching the adapter or GATT client.
 */
package com.dramedex;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The pre-Lollipop scan calls startLeScan and stopLeScan are deprecated platform APIs.
 */
@SuppressWarnings("deprecation")
public class BleService extends Service {
	
	private final static String TAG = "DrameDex";

	/**
	 * Intent actions sent through broadcastUpdate; only BLE_DID_WRITE_DATA (int queue size) and
	 * KEYFOB_READY_WITH_CHECKSUM (long checksum) carry EXTRA_DATA in the shown code.
	 */
	public final static String BLE_START_SCANNING = "com.dramedex.BLE_START_SCANNING";
	public final static String BLE_DID_DISCOVERING = "com.dramedex.BLE_DID_DISCOVERING";
	public final static String BLE_STOP_SCANNING = "com.dramedex.BLE_STOP_SCANNING";
	public final static String BLE_DID_CONNECTED = "com.dramedex.BLE_DID_CONNECTED";
	public final static String BLE_ALREADY_CONNECTED = "com.dramedex.BLE_ALREADY_CONNECTED";
	public final static String BLE_DID_DISCONNECTED = "com.dramedex.BLE_DID_DISCONNECTED";
	public final static String BLE_AVAILABLE_DATA = "com.dramedex.BLE_AVAILABLE_DATA";
	public final static String BLE_DID_WRITE_DATA = "com.dramedex.BLE_DID_WRITE_DATA";
	public final static String BLE_DID_WRITE_DATA_COMPLETE = "com.dramedex.BLE_DID_WRITE_DATA_COMPLETE";
	public final static String EXTRA_DATA = "com.dramedex.EXTRA_DATA";
	
	/**
	 * Apart from KEYFOB_CONFIG_NOTIFY (after discovery) and KEYFOB_DID_PAIRED (after the FFF4
	 * descriptor write), each of these is chosen from the first byte of an FFF3 notification.
	 */
	public final static String KEYFOB_CONFIG_NOTIFY = "com.dramedex.KEYFOB_CONFIG_NOTIFY";
	public final static String KEYFOB_PAIRING_FAIL = "com.dramedex.KEYFOB_PAIRING_FAIL";
	public final static String KEYFOB_PAIRING_OK = "com.dramedex.KEYFOB_PAIRING_OK";
	public final static String KEYFOB_CHANGE_PAIRING_FAIL = "com.dramedex.KEYFOB_CHANGE_PAIRING_FAIL";
	public final static String KEYFOB_CHANGE_PAIRING_OK = "com.dramedex.KEYFOB_CHANGE_PAIRING_OK";
	public final static String KEYFOB_DSP_VERSION_FAIL = "com.dramedex.KEYFOB_DSP_VERSION_FAIL";
	public final static String KEYFOB_DSP_VERSION_OK = "com.dramedex.KEYFOB_DSP_VERSION_OK";
	public final static String KEYFOB_FIRMWARE_FAIL = "com.dramedex.KEYFOB_FIRMWARE_FAIL";
	public final static String KEYFOB_FIRMWARE_OK = "com.dramedex.KEYFOB_FIRMWARE_OK";
	public final static String KEYFOB_DID_PAIRED = "com.dramedex.KEYFOB_DID_PAIRED";
	public final static String KEYFOB_READY_WITH_CHECKSUM = "com.dramedex.KEYFOB_READY_WITH_CHECKSUM";
	
	/**
	 * The numeric order is relied on: "< BLE_DISCONNECTED" means init has not succeeded and "<
	 * BLE_CONNECTED" means no usable link, so renumbering breaks every guard.
	 */
	public final static int BLE_IS_NOT_AVAILABLE = 0;
	public final static int BLE_DISABLED = 1;
	public final static int BLE_DISCONNECTED = 2;
	public final static int BLE_CONNECTING = 3;
	public final static int BLE_CONNECTED = 4;
	public final static int BLE_CONNECTION_READY = 5;
	
	/**
	 * Created lazily by the scan callbacks, so getBleDevicesList returns null until the first
	 * matching device is seen.
	 */
	private ArrayList<BluetoothDevice> bleDevicesList;
	
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * The one GATT client; connect closes the previous one before opening a new one, and
	 * closeBluetoothGatt sets this back to null.
	 */
	private BluetoothGatt mBluetoothGatt;
	
	/**
	 * 16-bit UUIDs expanded on the Bluetooth base UUID; 0x2902 is the standard Client
	 * Characteristic Configuration descriptor written to turn notifications on or off.
	 */
	public static final UUID FFF0_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID FFF1_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"); // Write
	public static final UUID FFF2_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	public static final UUID FFF3_UUID = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb"); // Notify
	public static final UUID FFF4_UUID = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb"); // Notify
	public static final UUID CLIENT_CHAR_CFG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Filled by onServicesDiscovered and not cleared on disconnect, so they hold the objects from
	 * the most recent discovery until the next one replaces them.
	 */
	public static BluetoothGattCharacteristic FFF1_Char;
	public static BluetoothGattCharacteristic FFF2_Char;
	public static BluetoothGattCharacteristic FFF3_Char;
	public static BluetoothGattCharacteristic FFF4_Char;

	/**
	 * Values of the first byte of an FFF3 notification, dispatched in onCharacteristicChanged.
	 */
	public static final byte NOT_PAIRED = 0x00;
	public static final byte PAIRED_OK = 0x01;
	public static final byte CHANGE_PAIRING_CODE_SUCCESS = 0x02;
	public static final byte CHANGE_PAIRING_CODE_FAIL = 0x03;
	public static final byte DSP_VERSION_OK = 0x04;
	public static final byte DSP_VERSION_FAIL = 0x05;
	public static final byte CHECK_FIRMWARE_OK = 0x06;
	public static final byte CHECK_FIRMWARE_FAIL = 0x07;
	public static final byte CHECKSUM_PARAMDATA = 0x08;
	public static final byte CHECKSUM_PROGRAM_DATA = 0x09;
	public static final byte PARAM_CONNECTION_ENABLED = 0x0A;
	
	private BluetoothLeScanner bleScanner = null;
	/**
	 * FIFO of outgoing FFF1 packets; the head stays queued while it is being written and is
	 * removed only in onCharacteristicWrite.
	 */
	private BlePacketQueue blePacketQueue = new BlePacketQueue();
	
	// Kept so that stopScan gets the same callback instance that startScan registered
	private BleScanCallBack bleScanCallBack;
	
	/**
	 * True while an FFF1 write is in flight; while it is set, writeFFF1Characterstic only
	 * enqueues.
	 */
	private boolean bleBusy = false;
	/**
	 * Set on STATE_CONNECTED and used as the reconnect target on STATE_DISCONNECTED; disconnect()
	 * clears it first, so a requested disconnect does not reconnect.
	 */
	private BluetoothDevice connectedDevice = null;
	
	private int bleState = BLE_IS_NOT_AVAILABLE;

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// A non-success status is only logged; newState alone decides the branch taken.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.i(TAG, "Connection state status = " + status);
			}
			
			String intentAction;
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				intentAction = BLE_DID_CONNECTED;
				bleState = BLE_CONNECTED;
				
				// Set connected device
				List<BluetoothDevice> devices = getBluetoothManager().getConnectedDevices(BluetoothGatt.GATT);
				Log.d(TAG, "Connected devices size = "+Integer.toString(devices.size()));
				
				// The device comes from the callback's gatt; the connected-devices list above is
				// used only for the log line.
				connectedDevice = gatt.getDevice();
				broadcastUpdate(intentAction);
				Log.d(TAG, "Connected to GATT server.");
				// Attempts to discover services after successful connection.
				Log.d(TAG, "Attempting to start service discovery:" +
						mBluetoothGatt.discoverServices());

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				intentAction = BLE_DID_DISCONNECTED;
				Log.i(TAG, "Disconnected from GATT server.");
				
				// Set before the reconnect below, because connect returns early below
				// BLE_DISCONNECTED and, in BLE_CONNECTED, would disconnect instead of connecting.
				bleState = BLE_DISCONNECTED;
				// No write is acknowledged once the link is down: the queue and bleBusy start
				// again empty, so the pairing after the reconnect is sent.
				blePacketQueue.clear();
				bleBusy = false;
				closeBluetoothGatt();
				// Attempts reconnect after disconnection.
				if (connectedDevice != null){
					// Cleared after the call, so it is set again only by the next STATE_CONNECTED;
					// a link that drops before connecting leaves it null and gets no retry.
					connect(connectedDevice.getAddress());
					connectedDevice = null;
				}
				broadcastUpdate(intentAction);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
		
				List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();
				
				// Every characteristic of every service is matched, not only those under FFF0; if
				// two share a UUID, the last one seen wins.
				for (BluetoothGattService gattService : gattServices) {
					
					List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
	
		            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
		            	if(FFF1_UUID.equals(gattCharacteristic.getUuid())){
		            		FFF1_Char = gattCharacteristic;
		            		Log.d(TAG,"FFF1 Characteristic find complete");
		            	}
		            	if(FFF2_UUID.equals(gattCharacteristic.getUuid())){
		            		FFF2_Char = gattCharacteristic;
		            		Log.d(TAG,"FFF2 Characteristic find complete");
		            	}
		            	if(FFF3_UUID.equals(gattCharacteristic.getUuid())){
		            		FFF3_Char = gattCharacteristic;
		            		Log.d(TAG,"FFF3 Characteristic find complete");
		            	}
		            	if(FFF4_UUID.equals(gattCharacteristic.getUuid())){
		            		FFF4_Char = gattCharacteristic;
		            		Log.d(TAG,"FFF4 Characteristic find complete");
		            	}
		            }
				}
				
				// Sent even when some characteristics were not found, so listeners cannot rely on
				// all four fields being set.
				broadcastUpdate(KEYFOB_CONFIG_NOTIFY);
			} else {
				// A failed discovery broadcasts nothing, so the setup sequence stops here.
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
				// Only FFF1 writes drive the queue, and status is not checked, so the head is
				// removed after any completed write.
				if(characteristic.getUuid().equals(FFF1_UUID)){
					blePacketQueue.removeFirstPacket();
					
					Log.d(TAG, String.format("left pack count = %d", blePacketQueue.getSize()));
					
					// Reports how many packets remain; with three queued, the first completed
					// write broadcasts 2.
					broadcastUpdate(BLE_DID_WRITE_DATA,blePacketQueue.getSize());
					
					// Sends the next packet from the callback, so at most one FFF1 write is
					// outstanding at any time.
					if(blePacketQueue.getSize()>0){
						bleBusy = true;
						
						BlePacketQueue.BlePacket blePacket = blePacketQueue.getFirstPacket();
						FFF1_Char.setValue(blePacket.data);
						if(!mBluetoothGatt.writeCharacteristic(FFF1_Char)){
							Log.d(TAG,"Write characteristic is unsuccesful!");
							// No callback comes: the next write sends the head again.
							bleBusy = false;
						}
					}
					else
					{
						// Here, after a refused write and on a disconnect, bleBusy is cleared. The next
						// writeFFF1Characterstic call starts sending again.
						bleBusy = false;
						broadcastUpdate(BLE_DID_WRITE_DATA_COMPLETE);
					}
				}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Read once and shared by the FFF3 dispatch and the FFF4 delivery below.
			byte buf[] = characteristic.getValue();
			// A null or empty FFF3 value is ignored, and first bytes with no matching case fall
			// through silently.
			if (characteristic.getUuid().equals(FFF3_UUID) && buf != null && buf.length > 0) {
				switch (buf[0x00]) {
				
				/*
				 *    The working channel is
				 *    [App ------ FFF1 ------ Keyfob] write channel
				 *    [App ------ FFF4 ------ Keyfob] read param notify
				 *    [App ------ FFF3 ------ Keyfob] read commands notify
				 */
				case NOT_PAIRED:
					broadcastUpdate(KEYFOB_PAIRING_FAIL);
					break;
				case PAIRED_OK:
					broadcastUpdate(KEYFOB_PAIRING_OK);
					break;
				case CHANGE_PAIRING_CODE_SUCCESS:
					broadcastUpdate(KEYFOB_CHANGE_PAIRING_OK);
					break;
				case CHANGE_PAIRING_CODE_FAIL:
					broadcastUpdate(KEYFOB_CHANGE_PAIRING_FAIL);
					break;
				case DSP_VERSION_OK:
					broadcastUpdate(KEYFOB_DSP_VERSION_OK);
					break;
				case DSP_VERSION_FAIL:
					broadcastUpdate(KEYFOB_DSP_VERSION_FAIL);
					break;
				case CHECK_FIRMWARE_OK:
					broadcastUpdate(KEYFOB_FIRMWARE_OK);
					break;
				case CHECK_FIRMWARE_FAIL:
					broadcastUpdate(KEYFOB_FIRMWARE_FAIL);
					break;
				case CHECKSUM_PARAMDATA:
					// Bytes 1..8 hold the checksum, least significant byte first
					if (buf.length < 9) {
						Log.w(TAG, "Checksum notification too short: " + buf.length);
						break;
					}
					// Copies bytes 8 down to 1, so tmp[0] = buf[8]. Read as a big-endian long,
					// buf[1] becomes the least significant byte: buf {08, 01, 00, 00, 00, 00, 00,
					// 00, 00} yields 1. Bytes past index 8 are ignored.
					byte tmp[] = new byte[8];
					for(int i=0;i<8;i++){
						tmp[i] = buf[8-i];
					}
					ByteBuffer buffer = ByteBuffer.allocate(8);
					buffer.put(tmp);
					// After put the position is 8 with nothing left to read, so getLong would
					// throw BufferUnderflowException without resetting to position 0.
					buffer.flip();//need flip 
					long check_sum = buffer.getLong();

					// The only place the state reaches BLE_CONNECTION_READY, which connect's
					// already-connected shortcut depends on.
					bleState = BLE_CONNECTION_READY;
					broadcastUpdate(BleService.KEYFOB_READY_WITH_CHECKSUM,check_sum);
					break;
				case CHECKSUM_PROGRAM_DATA:
					break;
				case PARAM_CONNECTION_ENABLED:
					Log.d(TAG, "Parameters of connection is update successfully.");
					break;
				}
			}

			// Unlike FFF3, no length or null check is made here; the listener gets the raw value
			// as delivered.
			if (characteristic.getUuid().equals(FFF4_UUID) && feedbackParamData != null) {
				feedbackParamData.didGetParamData(buf);
			}
		}

		// The descriptor write status is not checked; each completion advances the notification
		// setup regardless.
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			Log.d(TAG, "onDescWrite: "
					+ descriptor.getCharacteristic().getUuid().toString());

			if (FFF3_UUID.equals(descriptor.getCharacteristic().getUuid())) {
				// After FFF3  enable notifying channel, open FFF4 notifying channel
				setCharacteristicNotification(FFF4_Char, true);
			}

			if (FFF4_UUID.equals(descriptor.getCharacteristic().getUuid())) {
				// Broadcast once the FFF4 descriptor write completes, which marks the end of the
				// notification setup.
				broadcastUpdate(KEYFOB_DID_PAIRED);
			}
			
			if(FFF2_UUID.equals(descriptor.getCharacteristic().getUuid())){
				
			}
		}

	};
	
	/**
	 * Lets in-process clients get the service object; getService is package-private, so only
	 * classes in com.dramedex can call it.
	 */
	private final IBinder mBinder = new LocalBinder();
	
	public class LocalBinder extends Binder {
		BleService getService() {
            return BleService.this;
        }
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		
		return super.onUnbind(intent);
	}
	
	/**
	 * Scan callback for platforms before Lollipop. It lists devices named exactly "DRAMEDEX", each
	 * once, and broadcasts BLE_DID_DISCOVERING per new device.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			if(bleDevicesList == null)
				 bleDevicesList = new ArrayList<BluetoothDevice>();
			 
			if(!bleDevicesList.contains(device)){
				// Only devices named exactly "DRAMEDEX" are listed, and each one once.
				// BluetoothDevice equality compares addresses.
				if(device.getName()!=null && device.getName().equals("DRAMEDEX")){
					bleDevicesList.add(device);
					Log.d(TAG,"Find ble device: "+device.getName());
					broadcastUpdate(BLE_DID_DISCOVERING);
				}
			}
		}
	};
	
    /**
     * Lollipop and later scan callback, with the same name filter and de-duplication as
     * mLeScanCallback.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private class BleScanCallBack extends ScanCallback {
		
		public BleScanCallBack(){
            super();
        }
		
		 @Override
	        public void onScanResult(int callbackType, ScanResult result) {
	            //this method will be invoked whenever bluetooth LE scan peripheral device.
	            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;

	            BluetoothDevice device = result.getDevice();
	            if(bleDevicesList == null)
	    			 bleDevicesList = new ArrayList<BluetoothDevice>();
			 
				if(!bleDevicesList.contains(device)){
					if(device.getName()!=null && device.getName().equals("DRAMEDEX")){
						bleDevicesList.add(device);
						Log.d(TAG,"Find ble device: "+device.getName());
						broadcastUpdate(BLE_DID_DISCOVERING);
					}
				}

	        }
	    @Override
	        public void onBatchScanResults(List<ScanResult> results) {
	        	Log.d(TAG,"onBatchScanResults");
	        }
	    @Override
	        public void onScanFailed(int errorCode) {
	        	Log.d(TAG,"onScanFailed");
	        }
	}
	
	/**
	 * The count includes the packet currently being written.
	 */
	public int getPacketQueueSize()
	{
		return blePacketQueue.getSize();
	}
	
	public BluetoothAdapter getBluetoothAdapter()
	{
		return mBluetoothAdapter;
	}
	
	public BluetoothManager getBluetoothManager()
	{
		// Looks up the system service on each call rather than caching it.
		return (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
	}
	
	/**
	 * The adapter is set only by init, so clients must call init after binding; until then
	 * BLE_IS_NOT_AVAILABLE makes every guarded method return early.
	 */
	@Override
	public void onCreate() {
		Log.d(TAG,"BleService on create");
	}
	
	public int getBleState()
	{
		return bleState;
	}
	
	/**
	 * Closes the GATT client without calling disconnect(); if init never succeeded,
	 * stopDiscovery's guard skips the scan stop.
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG,"BleService on destroy");
		stopDiscovery();
		closeBluetoothGatt();
	}
	
	public ArrayList<BluetoothDevice> getBleDevicesList(){
		return bleDevicesList;
	}
	
	public BluetoothDevice getConnectedDevice(){
		return connectedDevice;
	}
	
	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}
	
	private void broadcastUpdate(final String action, final byte[] packet) {
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_DATA, packet);
	    sendBroadcast(intent);
	}
	
	/**
	 * Receivers must read this with getIntExtra; the long overload below needs getLongExtra, and
	 * the wrong getter returns the default value.
	 */
	private void broadcastUpdate(final String action, final int packetQueueSize) {
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_DATA, packetQueueSize);
	    sendBroadcast(intent);
	}
	
	private void broadcastUpdate(final String action, final long data) {
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_DATA, data);
	    sendBroadcast(intent);
	}
	
	/**
	 * Returns false and sets BLE_IS_NOT_AVAILABLE when BLE or an adapter is missing, or
	 * BLE_DISABLED when the adapter is off; it never turns Bluetooth on, so a caller can call it
	 * again after enabling.
	 */
	public boolean init(){
		
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			bleState = BLE_IS_NOT_AVAILABLE;
			return false;
	    }
		
		final BluetoothManager bluetoothManager =
	            (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		
		//Check Bluetooth Adapter is ok
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
			bleState = BLE_IS_NOT_AVAILABLE;
			return false;
		}
		
		if(!mBluetoothAdapter.isEnabled()){
			bleState = BLE_DISABLED;
			return false;
		}
		
		Log.d(TAG,"BleService init ok!");
		
		bleState = BLE_DISCONNECTED;
		return true;
	}
	
	public void startDiscovery(){
		
		if (bleState < BLE_DISCONNECTED || mBluetoothAdapter == null) {
			Log.d(TAG,"startDiscovery is not successful.");
			return;
		}
		
		// The list is cleared in place rather than replaced, and the connected device is put back
		// so it stays listed across scans.
		if(bleDevicesList!=null){
			bleDevicesList.clear();
			
			if(connectedDevice != null){
				bleDevicesList.add(connectedDevice);
			}
		}
		
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		else {
			// Each scan gets a fresh callback, and stopScan must receive this same instance, so a
			// scan still running is stopped first.
			if(bleScanCallBack != null)
				mBluetoothAdapter.getBluetoothLeScanner().stopScan(bleScanCallBack);
			bleScanCallBack = new BleScanCallBack();
	        mBluetoothAdapter.getBluetoothLeScanner().startScan(bleScanCallBack);
		}
		
		broadcastUpdate(BLE_START_SCANNING);
		Log.d(TAG,"BLE Scanning...");
	}
	
	public void stopDiscovery(){
		if (bleState < BLE_DISCONNECTED || mBluetoothAdapter == null) {
			Log.d(TAG,"stopDiscovery is not successful.");
			return;
		}
		
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		else if(bleScanCallBack != null)
			mBluetoothAdapter.getBluetoothLeScanner().stopScan(bleScanCallBack);
		
		// Broadcast even when no scan was running.
		broadcastUpdate(BLE_STOP_SCANNING);
		Log.d(TAG,"BLE Stop Scanning");
	}
	
	/**
	 * Returns true for "already ready" and for "request started". In BLE_CONNECTED (link up, no
	 * checksum yet) it only tears the link down, and because disconnect() clears connectedDevice,
	 * the callback makes no new connection. From BLE_CONNECTING it abandons the pending client and
	 * starts over.
	 */
	public boolean connect(final String address) {
		if (bleState < BLE_DISCONNECTED || mBluetoothAdapter == null) {
			Log.d(TAG,"Ble connect is not successful.");
            return false;
        }
		
		// Already connected and ready with this device.
        if (bleState == BLE_CONNECTION_READY && connectedDevice!=null && 
        		connectedDevice.getAddress().equals(address)) {
        	Log.d(TAG, "Already connection complete.");
        	broadcastUpdate(BLE_ALREADY_CONNECTED);
            return true;
        }
        
        if(bleState == BLE_CONNECTED)
        {
        	disconnect();
        	return true;
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
        	Log.d(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        closeBluetoothGatt();
        // autoConnect is false, and the earlier close ensures only one GATT client is registered
        // with mGattCallback.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        
        // Stays BLE_CONNECTING until onConnectionStateChange; writes and notification setup are
        // refused in this state.
        bleState = BLE_CONNECTING;
        
        Log.d(TAG, "Trying to create a new connection.");
        return true;
    }
	
	/**
	 * The GATT client is closed later by the disconnect callback, not here, and clearing
	 * connectedDevice first suppresses the reconnect there.
	 */
	public void disconnect() {
		
		if (bleState < BLE_DISCONNECTED  || mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.d(TAG,"Ble disconnect is not successful.");
		    return;
		}
		
		connectedDevice = null;
		
		mBluetoothGatt.disconnect();
	}

    /**
     * Does nothing when there is no client and leaves bleState unchanged; after close, that client
     * delivers no more callbacks.
     */
    public void closeBluetoothGatt() {
        if (mBluetoothGatt == null) {
            return;
        }

        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }
	
    /**
     * Needs FFF1_Char from discovery. Three calls A, B, C in a row: A is written and bleBusy is
     * set, while B and C are only queued. Each FFF1 write callback then removes the head and sends
     * the next, and after C, bleBusy clears and BLE_DID_WRITE_DATA_COMPLETE is broadcast.
     */
    public void writeFFF1Characterstic(byte[] buf, boolean isNeedWriteResponse){
        if(bleState < BLE_CONNECTED || mBluetoothAdapter == null || mBluetoothGatt == null){
        	Log.d(TAG,"writeFFF1Characterstic is not successful.");
			return;
        }
        
        blePacketQueue.addPacket(buf, isNeedWriteResponse);
        
        if(bleBusy)
        	return;
        
        bleBusy = true;
        
        // Written but not removed, so a refused write leaves it at the head to be sent again.
        BlePacketQueue.BlePacket blePacket = blePacketQueue.getFirstPacket();
        
        FFF1_Char.setValue(blePacket.data);
        if(!mBluetoothGatt.writeCharacteristic(FFF1_Char)){
			Log.d(TAG,"Write characteristic is unsuccesful!");
			// No callback comes: the next write sends the head again.
			bleBusy = false;
		}
    }
    
    
	/**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read
     * result is reported asynchronously through the
     * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The result arrives in onCharacteristicRead, which ignores it.
        if(bleState < BLE_CONNECTED || mBluetoothAdapter == null || mBluetoothGatt == null){
        	Log.d(TAG,"readCharacteristic is not successful.");
			return;
        }

        mBluetoothGatt.readCharacteristic(characteristic);
    }
    
    /**
     * Matches the given UUID against the four cached characteristics; a UUID that is unknown or
     * not yet discovered does nothing.
     */
    public void setCharacteristicNotification(UUID serviceUUID, boolean enabled) {
    	// The characteristic found by service discovery, which carries the CCCD descriptor
    	for (BluetoothGattCharacteristic characteristic : new BluetoothGattCharacteristic[] {FFF1_Char, FFF2_Char, FFF3_Char, FFF4_Char}) {
    		if (characteristic != null && characteristic.getUuid().equals(serviceUUID))
    			setCharacteristicNotification(characteristic, enabled);
    	}
    }
	
	/**
	 * Sets the local notification flag, then writes the CCCD: ENABLE_NOTIFICATION_VALUE to enable,
	 * 00 00 to disable. The write completes in onDescriptorWrite, which chains FFF3 to FFF4.
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (bleState < BLE_CONNECTED || mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.d(TAG,"setCharacteristicNotification is not successful.");
			return;
		}

		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

		BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(CLIENT_CHAR_CFG);
		descriptor
				.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
						: new byte[] { 0x00, 0x00 });
		mBluetoothGatt.writeDescriptor(descriptor);
	}
	
	/**
	 * Single listener for FFF4 data; each set replaces it, and null stops delivery.
	 */
	private FeedbackParamDataInterface feedbackParamData = null;

	public void setFeedbackParamData(FeedbackParamDataInterface feedbackParamData) {
		this.feedbackParamData = feedbackParamData;
	}

	/**
	 * Called from onCharacteristicChanged with the raw FFF4 value, which may be null or empty.
	 */
	public interface FeedbackParamDataInterface {
		void didGetParamData(byte[] buf);
	}

}
