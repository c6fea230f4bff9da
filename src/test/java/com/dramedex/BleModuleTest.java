/*
 * Drives the app's screens end to end against a DspModuleStandIn module, which records every
 * packet the app writes to FFF1 and answers pairing, checksum, parameter reads, auto-on and VR
 * commands from its own state. A typical test builds a module, launches DeviceScanActivity, taps
 * the module row and follows each started activity with next, idling the main looper so posted
 * Bluetooth callbacks run. Assertions mostly read the module's written list. There, 5-byte packets
 * led by A1 or A2 are pairing commands, 10-byte packets are parameter reads, and the rest are
 * element or block packets. AppTestBase clears the singletons before each test, and one test calls
 * it again mid-test to rebuild the managers from storage.
 */
package com.dramedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.dramedex.device.DspDevice;
import com.dramedex.device.DspDeviceManager;
import com.dramedex.device.DspPreset;
import com.dramedex.device.DspPresetManager;
import com.dramedex.dsp_elements.DspBiquad;
import com.dramedex.dsp_elements.DspFilter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 5: the launcher, the Bluetooth handshake and DspControl, with DspModuleStandIn as the
 * module, through the screens the way the app reaches them.
 */
public class BleModuleTest extends AppTestBase {
    /**
     * Scan rows show the device name and this address on two lines, as the launcher test checks.
     */
    private static final String MAC = DspModuleStandIn.MAC;
    /**
     * Toast text the app shows when a typed pairing code is not a number; both code dialogs share
     * it.
     */
    private static final String BAD_CODE = "The value of a pair code is not allowed.";

    @Test
    public void launcherListsTheDemoRowAndTheModuleAndRecordsATappedModule() {
        // The module's code is 0, which is the code a device new to the phone carries, so the
        // first A1 pairs at once.
        moduleInStep();
        DeviceScanActivity scan = launch();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
        // Row 0 is the fixed Demo entry and row 1 the scanned module, so the list holds two rows.
        assertEquals(2, scan.deviceList_outl.getCount());
        assertEquals("Demo", scan.deviceList_outl.getItemAtPosition(0));
        assertEquals("DRAMEDEX\n" + MAC, scan.deviceList_outl.getItemAtPosition(1));

        tapRow(scan.deviceList_outl, 1);
        DspDevice device = DspDeviceManager.getInstance().getActiveDevice();
        assertEquals(MAC, device.getMac());
        assertEquals("DRAMEDEX", device.getName());
        assertEquals(0, device.getPairingCode());
    }

    @Test
    public void aWrongStoredCodeAsksForTheCodeStoresItAndPairs() {
        // The module expects 1234 while the phone stores 1111. The first A1 therefore carries 1111
        // and gets NOT_PAIRED, which opens the code dialog.
        DspModuleStandIn module = new DspModuleStandIn(1234, new DspPreset().getBinary());
        DspDeviceManager.getInstance().setKeyActiveDevice(MAC);
        DspDeviceManager.getInstance().getActiveDevice().setPairingCode(1111);
        tapRow(launch().deviceList_outl, 1);
        assertArrayEquals(pairing(1111), module.written().get(0));

        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // The field is limited to numbers, but setText bypasses that. "abc" therefore reaches the
        // app's parsing, which rejects it with a toast and a new dialog.
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) shadowOf(first).getView()).getInputType());
        answer("abc");
        assertEquals(BAD_CODE, ShadowToast.getTextOfLatestToast());
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
        answer("1234");

        // The second written packet is the retry with the typed code, and the device keeps that
        // code.
        assertArrayEquals(pairing(1234), module.written().get(1));
        assertEquals(1234, DspDeviceManager.getInstance().getDspDevice(MAC).getPairingCode());
        assertTrue(DspControl.getInstance().isBleConnected());
        next(DeviceControlActivity.class);
    }

    @Test
    public void anEqualChecksumOpensTheControlScreenWithoutReads() {
        DspModuleStandIn module = moduleInStep();
        connect();
        // Both sides hold the default preset image, so the CRC-32 the module reports after pairing
        // matches and no 10-byte read is written.
        assertTrue(reads(module).isEmpty());
        assertEquals("DefaultPreset", activeDevice().getActiveKeyPreset());
    }

    @Test
    public void aDifferentChecksumReadsThePresetFromTheModuleFirst() {
        // Seven elements differ from the default, so the module's image and its reported checksum
        // differ from the phone's preset and force a read.
        DspPreset onModule = new DspPreset();
        onModule.gainSlider.setDb(-12);
        onModule.shsSlider.setPercent(35);
        onModule.compressor.setDecay(10);
        onModule.subHPFilter.setOrder(DspFilter.FILTER_ORDER_4);
        onModule.subLPFilter.setOrder(DspFilter.FILTER_ORDER_2);
        onModule.subDelay.setPercent(0.3);
        onModule.subPhaseBiquad.setFreqPercent(0.4);
        DspModuleStandIn module = new DspModuleStandIn(0, onModule.getBinary());
        DeviceControlActivity control = connect();
        assertFalse(reads(module).isEmpty());
        // A preset read from the module is stored under the device name as its key.
        assertEquals("DRAMEDEX", activeDevice().getActiveKeyPreset());
        DspPreset read = activeDevice().getActivePreset();
        // The preset rebuilt from the read words has the module's CRC-32, so a later connect would
        // find the two in step.
        assertEquals(module.checksum(), read.getChecksum());
        assertEquals("-12.0dB", control.gainLabel_outl.getText().toString());
        assertEquals("35%", control.shsLabel_outl.getText().toString());
        // Expected bar order is gain, SHS, delay and phase: -12 dB gives 70, 35% gives 35, delay
        // 0.3 gives 30 and phase 0.4 gives 40. The fresh second screen must show the same, so the
        // bars come from the stored preset.
        assertArrayEquals(new int[] {70, 35, 30, 40}, bars(control));
        assertArrayEquals(bars(control), bars(Robolectric.buildActivity(DeviceControlActivity.class).setup().get()));
        // the crossover editor's titles show these orders
        assertEquals(DspFilter.FILTER_ORDER_4, read.subHPFilter.getOrder());
        assertEquals(DspFilter.FILTER_ORDER_2, read.subLPFilter.getOrder());
        // Opening the compressor from the menu shows that the decay of 10 survived the read.
        control.onOptionsItemSelected(new RoboMenuItem(R.id.showCompressor_outl));
        assertEquals("10dB/s", next(CompressorActivity.class).decayLabel_outl.getText().toString());
    }

    @Test
    public void eachSliderAndSwitchReachesTheModuleAsItsElementPacket() {
        DspModuleStandIn module = moduleInStep();
        DeviceControlActivity control = connect();
        DspPreset preset = activeDevice().getActivePreset();

        // Each step snapshots the element's packet, moves its control, then checks that the packet
        // changed and was the last one the module got.
        byte[] old = preset.gainSlider.getBinary();
        slide(control.gainSeekBar_outl, false);
        assertSent(module, old, preset.gainSlider.getBinary());
        old = preset.shsSlider.getBinary();
        slide(control.shsSeekBar_outl, true);
        assertSent(module, old, preset.shsSlider.getBinary());
        old = preset.subDelay.getBinary();
        slide(control.delaySeekBar_outl, true);
        assertSent(module, old, preset.subDelay.getBinary());

        // The phase biquad's packet is not compared whole. Only its address and frequency fields
        // are decoded, since its other bytes depend on the biquad's own layout.
        slide(control.phaseSeekBar_outl, true);
        idle();
        byte[] phase = last(module); // address and frequency low byte first
        assertEquals(11, phase.length);
        assertEquals(preset.subPhaseBiquad.getDspAddress(), (phase[0] & 0xFF) | (phase[1] & 0xFF) << 8);
        int freq = (phase[6] & 0xFF) | (phase[7] & 0xFF) << 8;
        // One step up from the default must move the frequency above 10 Hz, and the label shows
        // the same number with "Hz".
        assertTrue(freq > 10);
        assertEquals(freq + "Hz", control.phaseLabel_outl.getText().toString());

        old = preset.limiterSwitch.getBinary();
        control.limCheckBox_outl.performClick();
        assertSent(module, old, preset.limiterSwitch.getBinary());
        old = preset.dbassSwitch.getBinary();
        control.dbassCheckBox_outl.performClick();
        assertSent(module, old, preset.dbassSwitch.getBinary());

        // Adding a parametric band in the crossover editor takes the first disabled biquad of
        // subParam. Its packet carries that address and a type byte other than NO_FILTER.
        control.xoverActivity_outl.performClick();
        DspBiquad peq = preset.subParam.getFirstDisableBiquad();
        next(XOverActivity.class).onOptionsItemSelected(new RoboMenuItem(R.id.xover_add_param));
        idle();
        byte[] added = last(module); // address low byte first, order, type
        assertEquals(peq.getDspAddress(), (added[0] & 0xFF) | (added[1] & 0xFF) << 8);
        assertNotEquals(DspBiquad.NO_FILTER, added[3]);
    }

    @Test
    public void optionsChangesThePairingCodeOnTheModule() {
        DspModuleStandIn module = moduleInStep();
        // The Options screen shows the connected module's address in its label.
        OptionsActivity options = options(connect());
        assertEquals(MAC, options.deviceMacLabel_outl.getText().toString());

        options.changePairingCode_outl.performClick();
        answer("abc");
        assertEquals(BAD_CODE, ShadowToast.getTextOfLatestToast());
        // The rejected "abc" sends nothing. Only the second attempt writes A2, which the count of
        // one checks.
        options.changePairingCode_outl.performClick();
        answer("4321");

        assertEquals("The pairing code is changed.", ShadowToast.getTextOfLatestToast());
        // The module accepts A2 only after a successful A1. It stores the code and answers
        // CHANGE_PAIRING_CODE_SUCCESS, and the phone's device keeps 4321 too.
        assertEquals(4321, module.pairingCode());
        assertEquals(4321, activeDevice().getPairingCode());
        assertArrayEquals(ByteBuffer.allocate(5).put((byte) 0xA2).putInt(4321).array(), last(module));
        assertEquals(1, count(module, 0xA2));
    }

    @Test
    public void hwControllersReadTheFourVrsAndSyncAChange() {
        DspModuleStandIn module = moduleInStep();
        // openHwControllers first zeroes the phone's four VR records, so every label and checkbox
        // below can only come from the module's A7 answer.
        HWControllersActivity hw = Robolectric.buildActivity(HWControllersActivity.class,
                openHwControllers(options(connect()))).setup().get();
        assertTrue(hw.vr1CheckBox_outl.isChecked() && hw.vr2CheckBox_outl.isChecked());
        assertFalse(hw.vr3CheckBox_outl.isChecked() || hw.vr4CheckBox_outl.isChecked());
        // The module's records give these ranges. The boost maximum 12 << 24 is 12 dB in 8.24
        // form, shown as "0..12dB".
        assertEquals("10..1000Hz", hw.phaseRangeLabel_outl.getText().toString());
        assertEquals("20..100Hz", hw.hpRangeLabel_outl.getText().toString());
        assertEquals("50..500Hz", hw.lpRangeLabel_outl.getText().toString());
        assertEquals("0..12dB", hw.boostRangeLabel_outl.getText().toString());

        // The expected record is the module's VR 2 with its enabled byte at index 1 set. Clicking
        // the third checkbox should produce it, and sync writes it with A8.
        byte[] lp = module.vr(2);
        lp[1] = 1;
        hw.vr3CheckBox_outl.performClick();
        hw.onOptionsItemSelected(new RoboMenuItem(R.id.hwcontrollers_sync));
        answer(null);
        assertArrayEquals(lp, module.vr(2));
    }

    @Test
    public void autoOnReadsChangesAndSyncsTheBlock() {
        DspModuleStandIn module = moduleInStep();
        // The phone's block differs from the module's (10 mV, 120 ms, 5000)
        byte[] phone = ByteBuffer.allocate(12).putInt(1).putInt(100).putInt(600).array();
        DspControl.getInstance().updateReadbackWithData(phone);
        OptionsActivity options = options(connect());
        options.autoOn_outl.performClick();
        AutoOnActivity autoOn = next(AutoOnActivity.class);
        // The screen shows the module's block, read with A5. The hold is 120 ms × 5000 = 600000
        // ms, or 10 min.
        assertEquals("10mVRMS", autoOn.thresholdLabel_outl.getText().toString());
        assertEquals("10min", autoOn.holdLabel_outl.getText().toString());

        slide(autoOn.thresholdSeekBar_outl, 50);
        slide(autoOn.holdSeekBar_outl, 50);
        // Hold 50 gives 8000 counts of 120 ms, which is 960000 ms or 16 min. Threshold 50 gives 26
        // mV, as the synced block shows.
        assertEquals("16min", autoOn.holdLabel_outl.getText().toString());
        autoOn.onOptionsItemSelected(new RoboMenuItem(R.id.autoon_sync));
        answer(null);
        assertArrayEquals(ByteBuffer.allocate(12).putInt(26).putInt(120).putInt(8000).array(), module.autoOn());

        // 1000 ms poll and 3000 counts: 50 min, between two steps of the bar
        byte[] block = ByteBuffer.allocate(12).putInt(26).putInt(1000).putInt(3000).array();
        DspControl.getInstance().updateReadbackWithData(block);
        // sendReadbackToDsp writes the phone's block with A6, and the module stores its bytes
        // 1..12.
        DspControl.getInstance().sendReadbackToDsp();
        idle();
        DspControl.getInstance().updateReadbackWithData(phone); // the phone's block apart again
        options.autoOn_outl.performClick();
        autoOn = next(AutoOnActivity.class);
        assertEquals("50min", autoOn.holdLabel_outl.getText().toString());
        autoOn.onOptionsItemSelected(new RoboMenuItem(R.id.autoon_sync));
        answer(null);
        // Syncing without touching the bars must send the module's block back unchanged, not one
        // rounded to a bar step.
        assertArrayEquals(block, module.autoOn());
    }

    @Test
    public void setActiveOfAnEditedCopySendsItsImageAndKeepsItsChecksumAcrossARestart() throws Exception {
        DspModuleStandIn module = moduleInStep();
        DeviceControlActivity control = connect();
        // Moving gain makes the active preset differ from the default before the copy is made.
        slide(control.gainSeekBar_outl, false);
        control.onOptionsItemSelected(new RoboMenuItem(R.id.showPresetManager_outl));
        PresetManagerActivity manager = next(PresetManagerActivity.class);
        manager.onOptionsItemSelected(new RoboMenuItem(R.id.newPreset_outl));
        answer("NightMode");
        tapRow(manager.presetList_outl, 1);
        next(PresetDetailActivity.class).setActivePreset_outl.performClick();
        answer(null);

        DspPreset night = DspPresetManager.getInstance().getDspPreset("NightMode");
        assertEquals("NightMode", activeDevice().getActiveKeyPreset());
        // Setting NightMode active writes its image as A3 parts ended by A4, and the module keeps
        // it as its image.
        assertArrayEquals(night.getBinary(), module.image());

        // After the managers are rebuilt from storage, the stored NightMode must still carry the
        // module's checksum. Only packets written after that point are searched for reads.
        resetAppState(); // restart: the managers rebuilt from storage
        assertEquals(module.checksum(), DspPresetManager.getInstance().getDspPreset("NightMode").getChecksum());
        int written = module.written().size();
        connect();
        assertTrue(reads(module.written().subList(written, module.written().size())).isEmpty());
        assertEquals("NightMode", activeDevice().getActiveKeyPreset());
    }

    @Test
    public void withoutBleOrWithTheAdapterOffOnlyTheDemoRowAndTheReason() {
        // Only the service is bound, and the package lacks the BLE feature. The list keeps just
        // the Demo row, and the message explains why.
        DspModuleStandIn.bindBleService();
        DeviceScanActivity scan = launch();
        assertEquals(1, scan.deviceList_outl.getCount());
        assertEquals(scan.getString(R.string.ble_not_supported), scan.scanMessage_outl.getText().toString());

        // With BLE present but the adapter still disabled, a new launcher shows the off message.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ActivityController<DeviceScanActivity> launcher = Robolectric.buildActivity(DeviceScanActivity.class).setup();
        idle();
        scan = launcher.get();
        assertEquals(1, scan.deviceList_outl.getCount());
        assertEquals("Bluetooth is off.", scan.scanMessage_outl.getText().toString());

        // Creating the module enables the adapter and adds its scan result. Pause and resume make
        // the launcher check again and scan.
        new DspModuleStandIn(); // Bluetooth is turned on, the module in range
        launcher.pause().resume();
        idle();
        assertEquals("", scan.scanMessage_outl.getText().toString());
        assertEquals("DRAMEDEX\n" + MAC, scan.deviceList_outl.getItemAtPosition(1));

        // Tapping the Demo row opens the control screen with a device whose address is "demo".
        tapRow(scan.deviceList_outl, 0);
        next(DeviceControlActivity.class);
        assertEquals("demo", activeDevice().getMac());
    }

    @Test
    public void aBurstOfSliderPacketsKeepsTheHeadAndTheResponsePacketsAndSendsOnlyTheNewest() {
        // Acknowledgments are posted to the main looper, so none arrives until the final idle.
        // Every packet after the first waits in the app's queue.
        DspModuleStandIn module = moduleInStep();
        DeviceControlActivity control = connect();
        DspPreset preset = activeDevice().getActivePreset();
        int from = module.written().size();

        slide(control.gainSeekBar_outl, false);
        byte[] head = preset.gainSlider.getBinary();
        slide(control.gainSeekBar_outl, false);
        slide(control.gainSeekBar_outl, false);
        control.limCheckBox_outl.performClick();
        byte[] limiterOn = preset.limiterSwitch.getBinary();
        slide(control.gainSeekBar_outl, false);
        byte[] newest = preset.gainSlider.getBinary();
        control.limCheckBox_outl.performClick();
        idle();

        List<byte[]> sent = module.written().subList(from, module.written().size());
        // Expected outcome: the in-flight head packet goes first, then only the newest gain packet
        // replaces the two queued before it. Both limiter packets follow, in order.
        assertEquals(4, sent.size());
        assertArrayEquals(head, sent.get(0));
        assertArrayEquals(newest, sent.get(1));
        assertArrayEquals(limiterOn, sent.get(2));
        assertArrayEquals(preset.limiterSwitch.getBinary(), sent.get(3));
    }

    @Test
    public void theShortLastBatchOfAPresetReadIsAskedWithEmptySlotsAndStored() {
        DspPreset onModule = new DspPreset();
        // The boost is set so the last record of the image carries a nonzero word that the read
        // must reach.
        onModule.dBass.setBoost(10); // the image's last word
        DspModuleStandIn module = new DspModuleStandIn(0, onModule.getBinary());
        byte[] image = module.image();
        // used counts the records in the last read batch, where a batch is five 6-byte records or
        // 30 bytes. For example, 37 records give 222 bytes, eight reads and used = 2.
        int used = image.length / 6 % 5;
        assertNotEquals(0, used);
        connect();

        List<byte[]> reads = reads(module);
        assertEquals((image.length + 29) / 30, reads.size());
        byte[] lastRead = reads.get(reads.size() - 1);
        // The last read's final used slot holds the address of the image's last record, as bytes
        // image[len-6..len-4].
        assertArrayEquals(Arrays.copyOfRange(image, image.length - 6, image.length - 4),
                Arrays.copyOfRange(lastRead, 2 * used - 2, 2 * used));
        // The slots after used are zero. The module returns zero words for address 0, and the read
        // still fills the last record's value.
        assertArrayEquals(new byte[10 - 2 * used], Arrays.copyOfRange(lastRead, 2 * used, 10));
        assertEquals(10, activeDevice().getActivePreset().dBass.getBoost(), 0.01);
        assertEquals(module.checksum(), activeDevice().getActivePreset().getChecksum());
    }

    @Test
    public void aMalformedVrRecordIsRefusedAndTheScreenKeepsListening() {
        DspModuleStandIn module = moduleInStep();
        byte[] bad = module.vr(0);
        // The first byte is the VR id, so 4 lies outside 0..3. A 13-byte copy is one byte short,
        // and null must be refused as well.
        bad[0] = 4;
        assertEquals(-1, DspControl.getInstance().updateVrWithData(bad));
        assertEquals(-1, DspControl.getInstance().updateVrWithData(Arrays.copyOf(bad, 13)));
        assertEquals(-1, DspControl.getInstance().updateVrWithData(null));

        HWControllersActivity hw = Robolectric.buildActivity(HWControllersActivity.class,
                openHwControllers(options(connect()))).create().start().resume().get();
        assertEquals("0..0Hz", hw.phaseRangeLabel_outl.getText().toString()); // the records are on their way
        // A bad record delivered first must be dropped without the screen stopping. The module's
        // four records that follow still update the labels.
        hw.didGetParamData(bad); // as BleService hands it, ahead of them
        idle();
        assertEquals("10..1000Hz", hw.phaseRangeLabel_outl.getText().toString());
    }

    @Test
    public void bleServiceKeepsOneScanFindsACharacteristicByUuidAndClosesTheLinkAtDestroy() {
        DspModuleStandIn module = moduleInStep();
        DeviceScanActivity scan = launch(); // scanning
        BleService ble = DspControl.getInstance().getBleService();
        // Starting a second scan without a stop and then stopping must leave no scan callback
        // registered.
        ble.startDiscovery(); // again, without a stop
        ble.stopDiscovery();
        assertTrue(scanner().getScanCallbacks().isEmpty());

        tapRow(scan.deviceList_outl, 1);
        // Turning FFF4 notifications on again makes the app send the pairing code once more, so
        // two A1 packets are written.
        ble.setCharacteristicNotification(BleService.FFF4_UUID, true); // FFF4 on again: the code follows
        idle();
        assertEquals(2, count(module, 0xA1));

        ble.startDiscovery();
        // Destroying the service while connected and scanning must close the GATT client and end
        // the scan.
        ble.onDestroy(); // the app ends while connected and scanning
        assertTrue(module.closedByApp());
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void afterADisconnectMidWriteOptionsSaysSoAndBleServiceReconnectsAndPairsAgain() {
        DspModuleStandIn module = moduleInStep();
        // A headset is connected to the phone as well, listed first
        ShadowBluetoothManager phone = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE));
        // A second GATT device listed before the module means the reconnect has to find the module
        // itself, not take the first connected device.
        phone.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF"));
        DeviceControlActivity control = connect();
        OptionsActivity options = options(control);
        slide(control.gainSeekBar_outl, false);
        // The gain write is recorded, but its acknowledgment is dropped because the link is down
        // when it is delivered.
        module.disconnect(); // before the write is acknowledged

        boolean shownDisconnected = false;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Running one task at a time catches the short-lived "Disconnected" label, which a single
        // idle would only show after it had already changed.
        while (!looper.isIdle()) {
            looper.runOneTask();
            shownDisconnected |= "Disconnected".equals(options.deviceMacLabel_outl.getText().toString());
        }
        assertTrue(shownDisconnected);
        assertEquals("Connected", options.deviceMacLabel_outl.getText().toString());
        // Reconnecting repairs with the stored code 0, so no code dialog appears, and a second A1
        // is counted.
        assertEquals(2, count(module, 0xA1));
        assertTrue(DspControl.getInstance().isBleConnected());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The write left unacknowledged by the disconnect must not block the queue. The next
        // slider packet still reaches the module.
        slide(control.gainSeekBar_outl, false);
        idle();
        assertArrayEquals(activeDevice().getActivePreset().gainSlider.getBinary(), last(module));

        module.refuseWrites(true); // the stack turns a write down: no callback comes
        // This write fails at the stack and never gets a callback. The slide after refusing stops
        // must still be delivered.
        slide(control.gainSeekBar_outl, false);
        module.refuseWrites(false);
        slide(control.gainSeekBar_outl, false);
        idle();
        assertArrayEquals(activeDevice().getActivePreset().gainSlider.getBinary(), last(module));
    }

    // ---- helpers ----

    /** A module whose image is the phone's default preset: the checksums agree. */
    private static DspModuleStandIn moduleInStep() {
        // Pairing code 0 matches the code of a device new to the phone.
        return new DspModuleStandIn(0, new DspPreset().getBinary());
    }

    private static DeviceScanActivity launch() {
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        // Idling runs the service binding and the posted scan result, so the module row exists on
        // return.
        idle();
        return scan;
    }

    /** Launch, tap the module row, let the handshake run: the control screen. */
    private static DeviceControlActivity connect() {
        tapRow(launch().deviceList_outl, 1);
        return next(DeviceControlActivity.class);
    }

    private static OptionsActivity options(DeviceControlActivity control) {
        control.optionsActivity_outl.performClick();
        return next(OptionsActivity.class);
    }

    /** Opened from Options, the phone's VRs first set apart from the module's (off, 0..0): its intent. */
    private static Intent openHwControllers(OptionsActivity options) {
        // Each zeroed 14-byte record has only its id set: disabled, with range 0..0.
        for (byte id = 0; id < 4; id++) {
            byte[] record = new byte[14];
            record[0] = id;
            DspControl.getInstance().updateVrWithData(record);
        }
        options.hwControllers_outl.performClick();
        // The intent is returned, not the screen, so the caller chooses how far to start
        // HWControllersActivity.
        return nextIntent(HWControllersActivity.class);
    }

    private static void tapRow(ListView list, int row) {
        // The row view comes from the adapter, because performItemClick needs a view. Position and
        // id are both the row index.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    /** The screen the last one started, created and resumed (setup runs the looper). */
    private static <T extends Activity> T next(Class<T> screen) {
        return Robolectric.buildActivity(screen, nextIntent(screen)).setup().get();
    }

    private static Intent nextIntent(Class<? extends Activity> screen) {
        // Fails at once if the app started a different screen than the test expects.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Types text (when given) into the latest dialog and presses its positive button. */
    private static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) {
            ((EditText) shadowOf(dialog).getView()).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A user's progress change: one arrow key step of a tenth. */
    private static void slide(SeekBar bar, boolean up) {
        // For a max of 100 the increment is 10. The assert requires the bar to handle the key,
        // which it does only when enabled and able to move.
        bar.setKeyProgressIncrement(bar.getMax() / 10);
        int key = up ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
        assertTrue(bar.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
    }

    /** A user's move of the bar to progress. */
    private static void slide(SeekBar bar, int progress) {
        // Only the listener is called, with fromUser true. The bar's own progress is left as it
        // was.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    private static ShadowBluetoothLeScanner scanner() {
        return Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    /** The element's new packet is the last one the module got. */
    private static void assertSent(DspModuleStandIn module, byte[] old, byte[] now) {
        idle();
        // Guards against a control that sent a packet without changing its element.
        assertFalse(Arrays.equals(old, now));
        assertArrayEquals(now, last(module));
    }

    private static int[] bars(DeviceControlActivity control) {
        return new int[] {control.gainSeekBar_outl.getProgress(), control.shsSeekBar_outl.getProgress(),
                control.delaySeekBar_outl.getProgress(), control.phaseSeekBar_outl.getProgress()};
    }

    private static DspDevice activeDevice() {
        return DspDeviceManager.getInstance().getActiveDevice();
    }

    /**
     * The code follows the command byte in big-endian order, ByteBuffer's default.
     */
    private static byte[] pairing(int code) {
        return ByteBuffer.allocate(5).put((byte) 0xA1).putInt(code).array();
    }

    private static byte[] last(DspModuleStandIn module) {
        // Throws if the module received nothing yet.
        return module.written().get(module.written().size() - 1);
    }

    /** The parameter reads: five addresses, 10 bytes. */
    private static List<byte[]> reads(DspModuleStandIn module) {
        return reads(module.written());
    }

    private static List<byte[]> reads(List<byte[]> written) {
        List<byte[]> reads = new ArrayList<byte[]>();
        for (byte[] packet : written) {
            // The module treats length 10 the same way. Element packets of other lengths, such as
            // the 11-byte phase packet, are excluded.
            if (packet.length == 10) {
                reads.add(packet);
            }
        }
        return reads;
    }

    private static int count(DspModuleStandIn module, int command) {
        int n = 0;
        for (byte[] packet : module.written()) {
            // The cast makes 0xA1 (161) compare with the signed byte value -95 stored in the
            // packet.
            n += packet.length == 5 && packet[0] == (byte) command ? 1 : 0;
        }
        return n;
    }
}
