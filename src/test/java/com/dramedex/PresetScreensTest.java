/*
 * Drives the preset manager and preset detail screens on the demo device: listing, opening,
 * creating, importing, renaming, exporting, activating and deleting presets. demoWith seeds the
 * preset manager next to DefaultPreset. openManager and openDetail build each screen from the
 * intent started by the screen before it, and answerText and answer confirm the latest alert
 * dialog and idle. The manager field holds the most recently built manager screen, which
 * openDetail reads right after openManager sets it.
 */
package com.dramedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import android.widget.ListView;

import com.dramedex.device.DspDeviceManager;
import com.dramedex.device.DspPreset;
import com.dramedex.device.DspPresetManager;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J12 preset manager and J13 preset detail, reached from the control screen's menu. */
public class PresetScreensTest extends AppTestBase {

    /**
     * Replaced on every openManager call; openDetail reads its started intent.
     */
    private PresetManagerActivity manager;

    @Test
    public void managerListsOpensCreatesAndImports() throws Exception {
        demoWith("Club");
        ListView list = openManager();
        // Only the active preset's row carries the " (active)" suffix.
        assertEquals("DefaultPreset (active)", list.getItemAtPosition(0));
        assertEquals("Club", list.getItemAtPosition(1));
        list.performItemClick(null, 1, 1);
        Intent detail = shadowOf(manager).getNextStartedActivity();
        assertEquals(PresetDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen is told which row was tapped through the "presetPosition" extra.
        assertEquals(1, detail.getIntExtra("presetPosition", -1));

        manager.onOptionsItemSelected(new RoboMenuItem(R.id.newPreset_outl));
        answerText("Mine");
        DspPreset active = presets().getDspPreset("DefaultPreset");
        DspPreset mine = presets().getDspPreset("Mine");
        // A new preset is a deep copy of the active one: a different object with its own gain
        // slider, but the same binary and its own name. It is listed after the existing rows, at
        // row 2.
        assertNotSame(active, mine);
        assertNotSame(active.gainSlider, mine.gainSlider);
        assertEquals("Mine", mine.getName());
        assertArrayEquals(active.getBinary(), mine.getBinary());
        assertEquals("Mine", list.getItemAtPosition(2));

        // A file as the export writes it, picked with the file picker, which answers content://
        DspPreset bass = new DspPreset();
        bass.gainSlider.setDb(-10);
        // The same folder and ".iwf" name the export writes, as the detail test shows for
        // Loud.iwf.
        File file = new File(manager.getFilesDir(), "DrameDexExport/Bass.iwf");
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(bass.toXmlData().toString());
        }
        manager.onOptionsItemSelected(new RoboMenuItem(R.id.importPreset_outl));
        IntentForResult pick = shadowOf(manager).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The content URI is built through the app's FileProvider authority, so the importer must
        // read through a content resolver rather than a file path.
        Uri picked = FileProvider.getUriForFile(manager, "com.dramedex.fileprovider", file);
        // Delivers the picker's answer as RESULT_OK with the URI as data, which starts the import.
        shadowOf(manager).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The imported preset is keyed by the file name without its extension and keeps its -10 dB
        // gain.
        assertEquals(-10, presets().getDspPreset("Bass").gainSlider.getDb(), 0.01);
        assertEquals("Bass", list.getItemAtPosition(3));
    }

    @Test
    public void newPresetRefusedOnEmptyOrTakenName() {
        demoWith("Club");
        DspPreset club = presets().getDspPreset("Club");
        openManager();
        manager.onOptionsItemSelected(new RoboMenuItem(R.id.newPreset_outl));
        answerText("Club");
        assertEquals("A preset with this name already exists.", ShadowToast.getTextOfLatestToast());
        manager.onOptionsItemSelected(new RoboMenuItem(R.id.newPreset_outl));
        answerText("");
        assertEquals("Name field is empty.", ShadowToast.getTextOfLatestToast());
        // Neither refused name added a preset, and "Club" is still the very same object, not
        // replaced by a new one.
        assertEquals(2, presets().size());
        assertSame(club, presets().getDspPreset("Club"));
    }

    @Test
    public void detailRenamesExportsAndActivates() throws Exception {
        demoWith("Club");
        PresetDetailActivity detail = openDetail(1);
        detail.presetNameLayout_outl.performClick();
        answerText("Loud");
        // Still found under the key "Club" after the rename. Renaming changes the name, not the
        // key, which is why the active key below stays "Club".
        DspPreset club = presets().getDspPreset("Club");
        assertEquals("Loud", club.getName());
        assertEquals("Loud", detail.presetName_outl.getText().toString());

        detail.exportPreset_outl.performClick();
        File file = new File(detail.getFilesDir(), "DrameDexExport/Loud.iwf");
        String xml = club.toXmlData().toString();
        // The export writes exactly toXmlData's text as UTF-8, to a file named after the preset's
        // current name.
        assertEquals(xml, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.dramedex.fileprovider", uri.getAuthority());
        // The shared URI goes through the FileProvider, whose "export" path stands for the
        // DrameDexExport folder.
        assertEquals("/export/Loud.iwf", uri.getPath());

        detail.setActivePreset_outl.performClick();
        answer();
        assertEquals("Club", activeKey());
    }

    @Test
    public void deleteOfActiveSwitchesToNextAndOfInactiveCloses() {
        // Rows are DefaultPreset, A, B, C, so row 1 is A, made active here.
        demoWith("A", "B", "C");
        DspDeviceManager.getInstance().getActiveDevice().setActiveKeyPreset("A");
        PresetDetailActivity detail = openDetail(1);
        detail.deletePreset_outl.performClick();
        answer();
        assertNull(presets().getDspPreset("A"));
        // Deleting the active preset makes the next one, B, active. The detail screen stays open
        // and shows B.
        assertEquals("B", activeKey());
        assertEquals("B", detail.presetName_outl.getText().toString());
        assertFalse(detail.isFinishing());

        // After the delete the rows are DefaultPreset, B, C, so row 2 is C. C is inactive, so
        // deleting it closes the screen and leaves B active.
        detail = openDetail(2);
        detail.deletePreset_outl.performClick();
        answer();
        assertNull(presets().getDspPreset("C"));
        assertEquals("B", activeKey());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void renameRefusedForDefaultPresetAndOnEmptyName() {
        demoWith("Club");
        openDetail(0).presetNameLayout_outl.performClick();
        // No dialog opens for DefaultPreset. This check needs no alert to have been shown earlier
        // in this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("DefaultPreset", presets().getDspPreset("DefaultPreset").getName());

        openDetail(1).presetNameLayout_outl.performClick();
        answerText("");
        assertEquals("Name field is empty.", ShadowToast.getTextOfLatestToast());
        assertEquals("Club", presets().getDspPreset("Club").getName());
    }

    // The Demo row, then presets beside DefaultPreset.
    private void demoWith(String... names) {
        // The demo device is made active first, then each name is stored as its own key after
        // DefaultPreset.
        DspDeviceManager.getInstance().setKeyActiveDevice("demo");
        for (String name : names) {
            DspPreset preset = new DspPreset();
            preset.setName(name);
            presets().setDspPreset(name, preset);
        }
    }

    private ListView openManager() {
        // A fresh control screen and manager are built each time, so the list reflects every add
        // or delete made before the call.
        DeviceControlActivity control = Robolectric.buildActivity(DeviceControlActivity.class).setup().get();
        control.onOptionsItemSelected(new RoboMenuItem(R.id.showPresetManager_outl));
        manager = Robolectric.buildActivity(PresetManagerActivity.class,
                shadowOf(control).getNextStartedActivity()).setup().get();
        return manager.presetList_outl;
    }

    // A tap on the manager's row.
    private PresetDetailActivity openDetail(int row) {
        openManager().performItemClick(null, row, row);
        return Robolectric.buildActivity(PresetDetailActivity.class,
                shadowOf(manager).getNextStartedActivity()).setup().get();
    }

    /**
     * Types into the latest alert's EditText view and confirms it, then idles so the toast or
     * model change has happened before the caller checks.
     */
    private static void answerText(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void answer() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static DspPresetManager presets() {
        return DspPresetManager.getInstance();
    }

    private static String activeKey() {
        return DspDeviceManager.getInstance().getActiveDevice().getActiveKeyPreset();
    }
}
