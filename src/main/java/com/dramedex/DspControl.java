package com.dramedex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import com.dramedex.device.DspDevice;
import com.dramedex.device.DspDeviceManager;

import java.nio.ByteBuffer;

/**
 * Everything the app sends to the DSP module goes out through here to BleService's FFF1 queue.
 * It also answers the Bluetooth handshake (notifications, pairing), because BleService reconnects
 * by itself while any screen is shown.
 */
public class DspControl {
	private static final String TAG = "DrameDex_DspControl";

	static {
		System.loadLibrary("dramedex");
	}

	// FFF1 commands of the module protocol
	private static final byte PAIRING_CODE = (byte)0xA1;
	private static final byte NEW_PAIRING_CODE = (byte)0xA2;
	private static final byte CONFIG_PART = (byte)0xA3;
	private static final byte CONFIG_END = (byte)0xA4;
	private static final byte GET_READBACK = (byte)0xA5;
	private static final byte SET_READBACK = (byte)0xA6;
	private static final byte GET_VR = (byte)0xA7;
	private static final byte SET_VR = (byte)0xA8;

	// Image bytes carried by one A3 packet
	private static final int CONFIG_PART_SIZE = 18;
	// VR ids are 0..3
	private static final int VR_COUNT = 4;

	private static DspControl instance;

	private BleService bleService;
	// The application context the handshake receiver is registered on
	private Context receiverContext;

	public static DspControl getInstance(){
		if(instance == null)
			instance = new DspControl();
		return instance;
	}

	private DspControl(){
	}

	/**
	 * The handshake receiver is registered on the application context, once for each one, so it
	 * keeps answering whichever screen is shown.
	 */
	public void setBleService(BleService bleService){
		this.bleService = bleService;
		if(bleService == null)
			return;
		Context context = bleService.getApplicationContext();
		if(context != receiverContext){
			context.registerReceiver(mHandshakeReceiver, makeHandshakeIntentFilter());
			receiverContext = context;
		}
	}

	public BleService getBleService(){
		return bleService;
	}

	/**
	 * True once the module is paired and has sent its checksum.
	 */
	public boolean isBleConnected(){
		return bleService != null && bleService.getBleState() == BleService.BLE_CONNECTION_READY;
	}

	/**
	 * Element packets go out unchanged. A packet without response may be merged away by a later
	 * one (BlePacketQueue).
	 */
	public void sendDataToDsp(byte[] data, boolean isNeedWriteResponse){
		if(bleService == null)
			return;
		bleService.writeFFF1Characterstic(data, isNeedWriteResponse);
	}

	/**
	 * The image goes in A3 parts of 18 bytes, the last one zero-padded, then A4 with the image
	 * length. The module stores it as its parameter image.
	 */
	public void sendDSPConfig(byte[] data){
		for(int pos = 0; pos < data.length; pos += CONFIG_PART_SIZE){
			byte[] packet = new byte[1 + CONFIG_PART_SIZE];
			packet[0] = CONFIG_PART;
			System.arraycopy(data, pos, packet, 1, Math.min(CONFIG_PART_SIZE, data.length - pos));
			sendCommand(packet);
		}
		sendCommand(commandWithInt(CONFIG_END, data.length));
		Log.d(TAG, "DSP config sent, length = " + data.length);
	}

	/**
	 * Five 2-byte addresses (0 = unused slot). The module answers the five words on FFF4.
	 */
	public void getParamDataWithAddresess(byte[] addresses){
		sendCommand(addresses);
	}

	public void sendPairingCode(int pairingCode){
		sendCommand(commandWithInt(PAIRING_CODE, pairingCode));
	}

	public void sendNewPairingCode(int pairingCode){
		sendCommand(commandWithInt(NEW_PAIRING_CODE, pairingCode));
	}

	public void startGettingReadbackData(){
		sendCommand(new byte[] {GET_READBACK});
	}

	public void updateReadbackWithData(byte[] data){
		setReadbackBinary(data);
	}

	/**
	 * A6, the 12-byte auto-on block, then two zero bytes.
	 */
	public void sendReadbackToDsp(){
		byte[] readback = getReadbackBinary();
		byte[] packet = new byte[1 + readback.length + 2];
		packet[0] = SET_READBACK;
		System.arraycopy(readback, 0, packet, 1, readback.length);
		sendCommand(packet);
	}

	public void startGettingVrData(){
		sendCommand(new byte[] {GET_VR});
	}

	/**
	 * Returns 1 when the record of the last controller is stored, 0 for the others and -1 for a
	 * malformed record.
	 */
	public int updateVrWithData(byte[] data){
		return setVrBinary(data);
	}

	public void sendVrsToDsp(){
		for(int id = 0; id < VR_COUNT; id++){
			byte[] vr = getVrBinary((byte)id);
			byte[] packet = new byte[1 + vr.length];
			packet[0] = SET_VR;
			System.arraycopy(vr, 0, packet, 1, vr.length);
			sendCommand(packet);
		}
	}

	// Commands are written with response, so the queue never merges them away.
	private void sendCommand(byte[] packet){
		sendDataToDsp(packet, true);
	}

	private byte[] commandWithInt(byte command, int value){
		return ByteBuffer.allocate(5).put(command).putInt(value).array();
	}

	private void showPairingCodeDialog(){
		DialogSystem.OnClickTextDialog clickListener = new DialogSystem.OnClickTextDialog() {

			@Override
			public void onPositiveClick(String value) {
				int pairingCode;
				try {
					pairingCode = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					// Empty or non-numeric input is refused and the code is asked again.
					Toast.makeText(ApplicationContext.getInstance().getContext(),
							"The value of a pair code is not allowed.", Toast.LENGTH_SHORT).show();
					showPairingCodeDialog();
					return;
				}
				DspDevice dspDevice = DspDeviceManager.getInstance().getActiveDevice();
				dspDevice.setPairingCode(pairingCode);
				DspDeviceManager.getInstance().storeDspDeviceList();
				sendPairingCode(pairingCode);
			}

			@Override
			public void onNegativeClick(String value) {
			}
		};
		DialogSystem.getInstance().showTextDialog(clickListener,
				"Enter pairing code", "Pair", "Cancel", true);
	}

	// ----------------------------------------------------------------------------------------------------------
	// | BLE
	// |

	/*
	 * Handshake: notifications on, then the stored pairing code, then the module's answers.
	 */
	private final BroadcastReceiver mHandshakeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if (BleService.KEYFOB_CONFIG_NOTIFY.equals(action)) {
				// BleService enables FFF4 once the FFF3 descriptor is written.
				bleService.setCharacteristicNotification(BleService.FFF3_Char, true);
			} else if (BleService.KEYFOB_DID_PAIRED.equals(action)) {
				Log.d(TAG, "Notifications on, sending the pairing code.");
				sendPairingCode(DspDeviceManager.getInstance().getActiveDevice().getPairingCode());
			} else if (BleService.KEYFOB_PAIRING_FAIL.equals(action)) {
				showPairingCodeDialog();
			} else if (BleService.KEYFOB_CHANGE_PAIRING_OK.equals(action)) {
				Toast.makeText(ApplicationContext.getInstance().getContext(),
						"The pairing code is changed.", Toast.LENGTH_SHORT).show();
			} else if (BleService.KEYFOB_CHANGE_PAIRING_FAIL.equals(action)) {
				Toast.makeText(ApplicationContext.getInstance().getContext(),
						"The pairing code is not changed.", Toast.LENGTH_SHORT).show();
			} else if (BleService.KEYFOB_DSP_VERSION_FAIL.equals(action)) {
				DialogSystem.getInstance().showDialog("Error",
						"The DSP version of the module is not supported.", "Ok");
			} else if (BleService.KEYFOB_FIRMWARE_FAIL.equals(action)) {
				DialogSystem.getInstance().showDialog("Error",
						"The firmware of the module is not supported.", "Ok");
			}
		}
	};

	private static IntentFilter makeHandshakeIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BleService.KEYFOB_CONFIG_NOTIFY);
		intentFilter.addAction(BleService.KEYFOB_DID_PAIRED);
		intentFilter.addAction(BleService.KEYFOB_PAIRING_FAIL);
		intentFilter.addAction(BleService.KEYFOB_CHANGE_PAIRING_OK);
		intentFilter.addAction(BleService.KEYFOB_CHANGE_PAIRING_FAIL);
		intentFilter.addAction(BleService.KEYFOB_DSP_VERSION_FAIL);
		intentFilter.addAction(BleService.KEYFOB_FIRMWARE_FAIL);
		return intentFilter;
	}

	/**
	 * The auto-on (readback) block and the VR records live in the native library.
	 */
	private native byte[] getReadbackBinary();
	private native void setReadbackBinary(byte[] data);
	private native byte[] getVrBinary(byte id);
	private native int setVrBinary(byte[] data);
}
