package com.dramedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;

/**
 * Stands in for the DrameDex DSP module (a device): it plays the BLE peripheral through
 * Robolectric's Bluetooth shadows. A scan finds it as "DRAMEDEX"; on connectGatt it serves the
 * FFF0 service (the app writes FFF1, the module notifies FFF3 commands and FFF4 data) and answers
 * the protocol of PROJECT.md from what it holds: pairing code, parameter image, auto-on block and
 * four VR records. Every FFF1 packet is recorded. The app's callbacks are posted to the main
 * looper (idle it), one FFF1 packet acknowledged at a time; none once the link is down.
 */
public class DspModuleStandIn {
	public static final String NAME = "DRAMEDEX";
	public static final String MAC = "00:11:22:33:44:55";

	private final BleService bleService;
	private final BluetoothDevice device;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<byte[]> written = new ArrayList<byte[]>();
	// Characteristics whose notifications the app turned on (CCCD written)
	private final Set<UUID> notifying = new HashSet<UUID>();
	// A3 parts of an image not yet ended by A4
	private final ByteArrayOutputStream imageParts = new ByteArrayOutputStream();

	private int pairingCode;
	private byte[] image;
	// threshold mV, poll period ms, count period off (4 bytes each, big-endian)
	private byte[] autoOn;
	// id, enabled, min, max, freq
	private final byte[][] vrs = new byte[4][];
	private boolean paired = false;
	private boolean registeredConnected = false;
	private boolean linkUp = false;

	private BluetoothGatt gatt;
	private BluetoothGattCallback appCallback;
	private BluetoothGattCharacteristic fff3, fff4;

	/** Pairing code 0 and an empty image. */
	public DspModuleStandIn() {
		this(0, new byte[0]);
	}

	/**
	 * Turns BLE on, binds BleService, and puts the module in range (before the app scans).
	 */
	public DspModuleStandIn(int pairingCode, byte[] image) {
		this.pairingCode = pairingCode;
		this.image = image.clone();
		autoOn = ByteBuffer.allocate(12).putInt(10).putInt(120).putInt(5000).array();
		vrs[0] = vrRecord(0, true, 10, 1000, 0);
		vrs[1] = vrRecord(1, true, 20, 100, 0);
		vrs[2] = vrRecord(2, false, 50, 500, 0);
		vrs[3] = vrRecord(3, false, 0, 12 << 24, 45); // boost limits in 8.24 dB

		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		bleService = bindBleService();

		device = adapter.getRemoteDevice(MAC);
		shadowOf(device).setName(NAME);
		shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
		ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
		scanner.addScanResult(new ScanResult(device, null, -50, 0L));
	}

	/**
	 * Creates BleService and registers its binder, so the app's bindService gets it. A test
	 * without the module (BLE missing or off) can call it alone.
	 */
	public static BleService bindBleService() {
		Application app = RuntimeEnvironment.getApplication();
		BleService service = Robolectric.setupService(BleService.class);
		IBinder binder = service.onBind(new Intent(app, BleService.class));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), binder);
		return service;
	}

	/** Every FFF1 packet the app wrote, in order (copies). */
	public List<byte[]> written() {
		return written;
	}

	public byte[] image() {
		return image.clone();
	}

	public int pairingCode() {
		return pairingCode;
	}

	public byte[] autoOn() {
		return autoOn.clone();
	}

	/** The 14-byte record of VR id 0..3. */
	public byte[] vr(int id) {
		return vrs[id].clone();
	}

	/** CRC-32 of the stored image, as the module reports it after pairing. */
	public long checksum() {
		CRC32 crc = new CRC32();
		crc.update(image);
		return crc.getValue();
	}

	/** The module drops the link: the app gets STATE_DISCONNECTED (BleService then reconnects). */
	public void disconnect() {
		ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
		shadowGatt.notifyDisconnection(MAC);
	}

	/** While refusing, the phone's stack turns the app's writes down (writeCharacteristic returns false). */
	public void refuseWrites(boolean refuse) {
		ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
		shadowGatt.setWriteCharacteristicResult(refuse ? BluetoothGatt.GATT_FAILURE : BluetoothGatt.GATT_SUCCESS);
	}

	/** Whether the app closed its GATT client. */
	public boolean closedByApp() {
		ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
		return shadowGatt.isClosed();
	}

	// Runs inside connectGatt, before the app holds the gatt: everything to the app is posted.
	private void onConnectGatt(BluetoothGatt newGatt) {
		gatt = newGatt;
		ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
		appCallback = shadowGatt.getGattCallback();

		BluetoothGattService service = new BluetoothGattService(BleService.FFF0_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(BleService.FFF1_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		service.addCharacteristic(new BluetoothGattCharacteristic(BleService.FFF2_UUID,
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
		fff3 = notifyingCharacteristic(BleService.FFF3_UUID);
		fff4 = notifyingCharacteristic(BleService.FFF4_UUID);
		service.addCharacteristic(fff3);
		service.addCharacteristic(fff4);
		shadowGatt.addDiscoverableService(service);
		shadowGatt.allowCharacteristicNotification(fff3);
		shadowGatt.allowCharacteristicNotification(fff4);

		if (!registeredConnected) {
			ShadowBluetoothManager manager = Shadow.extract(bleService.getBluetoothManager());
			manager.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
			registeredConnected = true;
		}
		paired = false;
		linkUp = true;
		notifying.clear();
		imageParts.reset();
		shadowGatt.setGattCallback(moduleCallback);
		shadowGatt.notifyConnection(MAC);
	}

	private BluetoothGattCharacteristic notifyingCharacteristic(UUID uuid) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		characteristic.addDescriptor(new BluetoothGattDescriptor(BleService.CLIENT_CHAR_CFG,
				BluetoothGattDescriptor.PERMISSION_WRITE));
		return characteristic;
	}

	// The shadow calls this synchronously; the app's callback is posted so that BleService's
	// "send the next packet" does not recurse into the write.
	private final BluetoothGattCallback moduleCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				paired = false;
				linkUp = false;
			}
			final BluetoothGattCallback cb = appCallback;
			mainHandler.post(() -> cb.onConnectionStateChange(g, status, newState));
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			final BluetoothGattCallback cb = appCallback;
			mainHandler.post(() -> cb.onServicesDiscovered(g, status));
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			UUID uuid = descriptor.getCharacteristic().getUuid();
			if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
				notifying.add(uuid);
			} else {
				notifying.remove(uuid);
			}
			final BluetoothGattCallback cb = appCallback;
			mainHandler.post(() -> cb.onDescriptorWrite(g, descriptor, status));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			if (!linkUp) {
				return;
			}
			// The app reuses the characteristic object: keep a copy of the value.
			byte[] packet = characteristic.getValue().clone();
			written.add(packet);
			final BluetoothGattCallback cb = appCallback;
			// A write still in flight when the link drops is never acknowledged.
			mainHandler.post(() -> {
				if (linkUp && g == gatt) {
					cb.onCharacteristicWrite(g, characteristic, status);
				}
			});
			answer(packet);
		}
	};

	// PROJECT.md's protocol table, answered from the stored state.
	private void answer(byte[] packet) {
		int command = packet.length > 0 ? packet[0] & 0xFF : -1;
		switch (command) {
		case 0xA1:
			paired = packet.length == 5 && intAt(packet, 1) == pairingCode;
			if (paired) {
				notifyApp(fff3, new byte[] {BleService.PAIRED_OK});
				byte[] checksumPacket = new byte[9];
				checksumPacket[0] = BleService.CHECKSUM_PARAMDATA;
				long checksum = checksum();
				for (int i = 0; i < 8; i++) {
					checksumPacket[1 + i] = (byte) (checksum >>> (8 * i)); // least significant first
				}
				notifyApp(fff3, checksumPacket);
			} else {
				notifyApp(fff3, new byte[] {BleService.NOT_PAIRED});
			}
			break;
		case 0xA2:
			if (paired && packet.length == 5) {
				pairingCode = intAt(packet, 1);
				notifyApp(fff3, new byte[] {BleService.CHANGE_PAIRING_CODE_SUCCESS});
			} else {
				notifyApp(fff3, new byte[] {BleService.CHANGE_PAIRING_CODE_FAIL});
			}
			break;
		case 0xA3:
			imageParts.write(packet, 1, packet.length - 1);
			break;
		case 0xA4:
			if (packet.length == 5) {
				byte[] parts = imageParts.toByteArray();
				image = Arrays.copyOf(parts, Math.min(intAt(packet, 1), parts.length));
			}
			imageParts.reset();
			break;
		case 0xA5:
			notifyApp(fff4, autoOn.clone());
			break;
		case 0xA6:
			autoOn = Arrays.copyOfRange(packet, 1, 13);
			break;
		case 0xA7:
			for (byte[] vr : vrs) {
				notifyApp(fff4, vr.clone());
			}
			break;
		case 0xA8:
			if (packet.length == 15 && packet[1] >= 0 && packet[1] < vrs.length) {
				vrs[packet[1]] = Arrays.copyOfRange(packet, 1, 15);
			}
			break;
		default:
			// Five addresses to read; anything else is an element packet, only recorded.
			if (packet.length == 10) {
				notifyApp(fff4, readWords(packet));
			}
		}
	}

	// The stored word of each address in the image's 6-byte records, zeros where none.
	private byte[] readWords(byte[] addresses) {
		byte[] words = new byte[20];
		for (int i = 0; i < 5; i++) {
			int address = ((addresses[2 * i] & 0xFF) << 8) | (addresses[2 * i + 1] & 0xFF);
			for (int r = 0; address != 0 && r + 6 <= image.length; r += 6) {
				if ((((image[r] & 0xFF) << 8) | (image[r + 1] & 0xFF)) == address) {
					System.arraycopy(image, r + 2, words, 4 * i, 4);
					break;
				}
			}
		}
		return words;
	}

	// Only while the app has the characteristic's notifications on. The value is set when the
	// notification is delivered, so two queued ones don't overwrite each other.
	private void notifyApp(BluetoothGattCharacteristic characteristic, byte[] value) {
		if (!notifying.contains(characteristic.getUuid())) {
			return;
		}
		final BluetoothGatt g = gatt;
		final BluetoothGattCallback cb = appCallback;
		mainHandler.post(() -> {
			characteristic.setValue(value);
			cb.onCharacteristicChanged(g, characteristic, value);
		});
	}

	private static int intAt(byte[] data, int offset) {
		return ByteBuffer.wrap(data, offset, 4).getInt();
	}

	private static byte[] vrRecord(int id, boolean enabled, int min, int max, int freq) {
		return ByteBuffer.allocate(14).put((byte) id).put((byte) (enabled ? 1 : 0))
				.putInt(min).putInt(max).putInt(freq).array();
	}
}
