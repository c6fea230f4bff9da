/*
 * Exercises the preset model without any screen. A preset with many elements changed is exported
 * to XML and imported back, and XML with one altered attribute or one removed element is refused.
 * Presets and modules are stored, the app state is reset, and the reloaded managers must hold the
 * same data. Other tests check that biquad containers compare by content, that the image's
 * six-byte records carry distinct addresses, that the checksum is a CRC32, and that the
 * doubleTo523B and doubleTo88 conversions saturate.
 */
package com.dramedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.dramedex.device.DspDevice;
import com.dramedex.device.DspDeviceManager;
import com.dramedex.device.DspPreset;
import com.dramedex.device.DspPresetManager;
import com.dramedex.dsp_elements.BinaryOperation;
import com.dramedex.dsp_elements.DspBiquad;
import com.dramedex.dsp_elements.DspBiquadContainer;
import com.dramedex.dsp_elements.DspFilter;

import java.io.File;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Issue 3: preset export/import (J13/J12), restart (J15) and the core model's rules. */
public class CoreModelTest extends AppTestBase {

    /**
     * The non-demo module's key, stored in the restart test and looked up as "Device_" + MAC by
     * the missing-record test.
     */
    private static final String MAC = "00:11:22:33:44:55";

    /** A preset with a PEQ, filter order, delay, switches, a FIR coefficient and dynamic bass changed. */
    private static DspPreset changedPreset() {
        DspPreset p = new DspPreset();
        p.subParam.get(3).setEnabled(true);
        p.subParam.get(3).setFreq(250);
        p.subParam.get(3).setQfac(2.5);
        p.subParam.get(3).setDbVolume(-6.5);
        p.subLPFilter.setOrder(DspFilter.FILTER_ORDER_2);
        p.subDelay.setValue(1234);
        p.limiterSwitch.setOn(true);
        p.firBypassSwitch.setOn(false);
        p.dbassSwitch.setOn(true);
        byte[] fir = p.firCoefs.getBinary();
        // 2 + 7 * 6 = 44 skips seven six-byte records and the first two bytes of the eighth, the
        // record layout whose leading two bytes the address test reads. The four bytes written are
        // the value -0.25.
        System.arraycopy(BinaryOperation.doubleTo523B(-0.25), 0, fir, 2 + 7 * 6, 4);
        // The edited image only reaches the preset through this import, so a refusal must fail
        // here rather than show up later as an unexplained mismatch.
        assertTrue(p.firCoefs.importFromData(fir));
        p.dBass.setThreshold(-20);
        p.dBass.setTimeConst(300);
        p.dBass.setBoost(9);
        p.dBass.setFreq(70);
        // Called after every setter so that the checksum covers the final binary. The export test
        // needs it to differ from a fresh preset's checksum.
        p.updateChecksum();
        return p;
    }

    /**
     * Writes into the application's cache directory, replacing any earlier file of that name. The
     * try block closes the writer so the text is flushed before the file is read.
     */
    private static File write(String name, String text) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
        return file;
    }

    /**
     * Every call reuses "bad.xml", so each call overwrites the previous text and then imports it
     * into a fresh preset.
     */
    private static boolean importText(String text) throws Exception {
        return new DspPreset().importFromXml(Uri.fromFile(write("bad.xml", text)));
    }

    @Test
    public void exportedPresetImportsBackEqual() throws Exception {
        DspPreset exported = changedPreset();
        // Guards against a trivial pass: if the changes left the checksum at its default, the
        // round trip would prove nothing.
        assertNotEquals(new DspPreset().getChecksum(), exported.getChecksum());
        // changedPreset never sets a name, so the "club" checked after import comes from this file
        // name without its extension.
        File file = write("club.xml", exported.toXmlData().toString());

        DspPreset imported = new DspPreset();
        assertTrue(imported.importFromXml(Uri.fromFile(file)));
        assertEquals("club", imported.getName());
        assertArrayEquals(exported.getBinary(), imported.getBinary());
        assertEquals(exported.getChecksum(), imported.getChecksum());
    }

    @Test
    public void biquadContainersOfOneLengthAreEqualOnlyWhenTheirBiquadsAre() {
        DspBiquadContainer a = new DspBiquadContainer();
        DspBiquadContainer b = new DspBiquadContainer();
        a.add(new DspBiquad());
        b.add(new DspBiquad());
        // Equal containers must also hash alike, or they would misbehave as keys in hashed
        // collections.
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        // get returns the stored biquad itself, so enabling it changes b's content and breaks
        // equality.
        b.get(0).setEnabled(true);
        assertNotEquals(a, b);
    }

    @Test
    public void importRefusesWrongTypeVersionOrMissingElement() throws Exception {
        String xml = changedPreset().toXmlData().toString();
        // The unedited export must import, so each refusal below comes from its single edit alone.
        assertTrue(importText(xml));
        // The replaced text must appear exactly as written. If it did not, the XML would stay
        // valid and the assertFalse would fail.
        assertFalse(importText(xml.replace("Type=\"DrameDex\"", "Type=\"Other\"")));
        assertFalse(importText(xml.replace("Version=\"1.0\"", "Version=\"2.0\"")));
        // (?s) lets . cross line ends. The lazy .*? removes only the first DspDelay element, from
        // its start tag through the end tag and the following newline.
        assertFalse(importText(xml.replaceFirst("(?s)<DspDelay .*?</DspDelay>\n", "")));
    }

    @Test
    public void presetsAndModulesSurviveRestart() throws Exception {
        DspPreset club = changedPreset();
        club.setName("Club");
        DspPresetManager.getInstance().setDspPreset("Club", club);
        DspDeviceManager devices = DspDeviceManager.getInstance();
        // Demo is made active first so it is already in the device list, where it must still be
        // found after the restart.
        devices.setKeyActiveDevice("demo");
        devices.setKeyActiveDevice(MAC);
        DspDevice module = devices.getActiveDevice();
        module.setName("Sub");
        module.setPairingCode(1234);
        // Succeeds only because "Club" was put in the preset manager above.
        assertTrue(module.setActiveKeyPreset("Club"));
        // Persists the device list before the reset, so the restart reads the name, pairing code
        // and active preset from storage.
        devices.storeDspDeviceList();

        resetAppState(); // restart: new managers, same files and preferences

        DspPresetManager presets = DspPresetManager.getInstance();
        assertEquals(2, presets.size());
        // DefaultPreset keeps index 0 and added presets follow in insertion order, so "Club" is at
        // index 1.
        assertEquals("DefaultPreset", presets.getKey(0));
        assertEquals("Club", presets.getKey(1));
        assertArrayEquals(club.getBinary(), presets.getDspPreset(1).getBinary());
        assertEquals(club.getChecksum(), presets.getDspPreset("Club").getChecksum());
        assertNotNull(DspDeviceManager.getInstance().getDspDevice("demo"));
        DspDevice active = DspDeviceManager.getInstance().getActiveDevice();
        assertEquals(MAC, active.getMac());
        assertEquals("Sub", active.getName());
        assertEquals(1234, active.getPairingCode());
        assertEquals("Club", active.getActiveKeyPreset());
        // The active module's preset is looked up again after the restart and must match Club byte
        // for byte.
        assertArrayEquals(club.getBinary(), active.getActivePreset().getBinary());
    }

    @Test
    public void restoreOfMissingRecordFails() {
        // Nothing in this test stores a record under that key, so restore has nothing to read and
        // must report false.
        assertFalse(new DspDevice().restore("DspDeviceList", "Device_" + MAC));
    }

    @Test
    public void imageAddressesUniqueAndChecksumIsCrc32() {
        DspPreset preset = new DspPreset();
        // The sound generator's records are appended so addresses must be unique across both
        // parts, not only within the preset.
        byte[] image = BinaryOperation.concatData(preset.getBinary(), preset.soundGenerator.getBinary());
        Set<Integer> addresses = new HashSet<Integer>();
        for (int i = 0; i < image.length; i += 6) {
            // Big-endian 16-bit address from each record's first two bytes. & 0xFF stops Java's
            // signed bytes from sign-extending, so 0x81, 0x02 gives 0x8102 rather than a negative
            // number.
            int address = ((image[i] & 0xFF) << 8) | (image[i + 1] & 0xFF);
            assertTrue("address " + address, address >= 1 && address <= 0x7FFF);
            // Set.add returns false when the address was already seen.
            assertTrue("address used twice: " + address, addresses.add(address));
        }
        CRC32 crc = new CRC32();
        // Only the preset's own binary is hashed; the sound generator's bytes are not part of the
        // checksum.
        crc.update(preset.getBinary());
        assertEquals(crc.getValue(), preset.getChecksum());
    }

    @Test
    public void fixedPointConversionsSaturateAtRangeEnds() {
        assertArrayEquals(new byte[] {0, 0, 0, 0}, BinaryOperation.doubleTo523B(0));
        // -1.0 becomes 0xFF800000 read as a 32-bit value, that is -0x800000 units, so one unit is
        // 2^-23.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0x80, 0, 0}, BinaryOperation.doubleTo523B(-1.0));
        assertEquals(-0x800000, BinaryOperation.int32From523B(BinaryOperation.doubleTo523B(-1.0)));
        assertEquals(-2.5, BinaryOperation.doubleFrom523B(BinaryOperation.doubleTo523B(-2.5)), 0);
        // The largest value, 16 - 2^-23, gives 16 * 2^23 - 1 = 0x07FFFFFF units. The next line
        // shows 100 clamping to that same maximum.
        assertEquals(0x07FFFFFF, BinaryOperation.int32From523B(BinaryOperation.doubleTo523B(16 - Math.pow(2, -23))));
        assertEquals(0x07FFFFFF, BinaryOperation.int32From523B(BinaryOperation.doubleTo523B(100)));
        // -16 is exactly representable as the minimum; -100 on the next line clamps to it.
        assertEquals(-16.0, BinaryOperation.doubleFrom523B(BinaryOperation.doubleTo523B(-16)), 0);
        assertEquals(-16.0, BinaryOperation.doubleFrom523B(BinaryOperation.doubleTo523B(-100)), 0);

        assertEquals(0, BinaryOperation.doubleTo88(0));
        // doubleTo88 returns a signed int of 1/256 units, so -1.0 is -256, and its low 16 bits are
        // 0xFF00.
        assertEquals(-256, BinaryOperation.doubleTo88(-1.0));
        assertEquals(0xFF00, BinaryOperation.doubleTo88(-1.0) & 0xFFFF);
        // 128 - 1/256 gives 32767 = 0x7FFF, the top of the signed 16-bit range. 500 clamps to it,
        // and -128 and -500 both give -0x8000.
        assertEquals(0x7FFF, BinaryOperation.doubleTo88(128 - 1.0 / 256));
        assertEquals(0x7FFF, BinaryOperation.doubleTo88(500));
        assertEquals(-0x8000, BinaryOperation.doubleTo88(-128));
        assertEquals(-0x8000, BinaryOperation.doubleTo88(-500));
    }
}
