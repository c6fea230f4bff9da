/*
 * Shows one stored DSP preset, picked by its list position in the launching intent, and lets the
 * user rename it, make it the active device's preset, export it or delete it. onCreate looks up
 * the preset and its key once from DspPresetManager, and onResume redraws the rows through
 * setupOutlets. Each click goes through onClick to a dialog whose positive callback changes and
 * stores the managers, then refreshes the screen. The preset and key fields are shared state that
 * deleting the active preset replaces in place. Export writes the preset's XML to an app-internal
 * folder and offers it to other apps through a FileProvider URI.
 */
package com.dramedex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dramedex.device.DspDevice;
import com.dramedex.device.DspDeviceManager;
import com.dramedex.device.DspPreset;
import com.dramedex.device.DspPresetManager;
import com.dramedex.xml.XmlData;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class PresetDetailActivity extends Activity implements View.OnClickListener
{
    static final String TAG = "DrameDex_Preset";

    /**
     * Kept in step with key: key names this preset in DspPresetManager, and deleting the active
     * preset swaps both to a replacement.
     */
    DspPreset preset;
    String key;

    //---Outlets---
    LinearLayout presetNameLayout_outl;
    TextView presetName_outl;
    LinearLayout setActivePresetLayout_outl;
    TextView setActivePreset_outl;
    TextView exportPreset_outl;
    LinearLayout deletePresetLayout_outl;
    TextView deletePreset_outl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preset_detail);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        initOutlets();

        // A missing extra gives -1, which falls back to position 0, so the screen opens the first
        // preset instead of failing the lookup.
        int pos = getIntent().getIntExtra("presetPosition", -1);
        if(pos==-1)
        {
            pos = 0;
        }
        preset = DspPresetManager.getInstance().getDspPreset(pos);
        key = DspPresetManager.getInstance().getKey(pos);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the shared context points at whichever activity is in front.
        ApplicationContext.getInstance().setContext(this);
        // Runs on every resume, so the name and row visibility are redrawn after returning from
        // another screen.
        setupOutlets();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home){
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs the result of the share chooser started with request code 1; a null intent
        // takes its own branch so toString is never called on it.
        if(data==null){
            Log.d(TAG, Integer.toString(requestCode) + " " + Integer.toString(resultCode));
        }else {
            Log.d(TAG, Integer.toString(requestCode) + " " + Integer.toString(resultCode) + " " + data.toString());
        }
    }

    private void initOutlets(){
        presetNameLayout_outl = (LinearLayout)findViewById(R.id.presetNameLayout_outl);
        presetName_outl = (TextView)findViewById(R.id.presetNameLabel_outl);
        setActivePresetLayout_outl = (LinearLayout)findViewById(R.id.setActivePresetLayout_outl);
        setActivePreset_outl = (TextView)findViewById(R.id.setActivePreset_outl);
        exportPreset_outl = (TextView)findViewById(R.id.exportPresetToEmail_outl);
        deletePresetLayout_outl = (LinearLayout)findViewById(R.id.deletePresetLayout_outl);
        deletePreset_outl = (TextView)findViewById(R.id.deletePreset_outl);

        // The name row's layout and the three text views get the listener, matching the ids
        // onClick switches on.
        presetNameLayout_outl.setOnClickListener(this);
        setActivePreset_outl.setOnClickListener(this);
        exportPreset_outl.setOnClickListener(this);
        deletePreset_outl.setOnClickListener(this);
    }

    private void setupOutlets()
    {
        String presetName;
        // Names over 23 characters are cut to 20 plus "...", so a 30-character name shows as 23
        // characters, while a 21 to 23 character name is shown whole.
        if(preset.getName().length()>23)
        {
            presetName = preset.getName().substring(0, 20) + "...";
        }
        else
        {
            presetName = preset.getName();
        }
        presetName_outl.setText(presetName);

        DspDevice dspDevice = DspDeviceManager.getInstance().getActiveDevice();
        // The "set active" row is hidden while this preset is already the active device's preset.
        if(key.equals(dspDevice.getActiveKeyPreset()))
        {
            setActivePresetLayout_outl.setVisibility(View.GONE);
        }else
        {
            setActivePresetLayout_outl.setVisibility(View.VISIBLE);
        }

        // The "DefaultPreset" key can never be deleted; INVISIBLE keeps the row's space, unlike
        // GONE above.
        if(key.equals("DefaultPreset"))
        {
            deletePresetLayout_outl.setVisibility(View.INVISIBLE);
        }else
        {
            deletePresetLayout_outl.setVisibility(View.VISIBLE);
        }

    }


    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.presetNameLayout_outl: {
                showChangePresetNameDialog();
            }break;
            case R.id.setActivePreset_outl:{
                setActivePreset();
            }break;
            case R.id.exportPresetToEmail_outl:{
                exportPreset(preset);
            }break;
            case R.id.deletePreset_outl:{
                deletePreset();
            }break;
        }
    }


    void showChangePresetNameDialog(){
        // The default preset cannot be renamed, so the tap is ignored and no dialog opens.
        if(key.equals("DefaultPreset"))
            return;
        DialogSystem.OnClickTextDialog listener = new DialogSystem.OnClickTextDialog(){
            @Override
            public void onPositiveClick(final String string) {
                // Empty names get a toast instead; a new name is stored before the label changes,
                // and the label shows it untruncated until the next setupOutlets.
                if(string.length()>0) {
                    preset.setName(string);
                    DspPresetManager.getInstance().store();
                    presetName_outl.setText(string);
                }else {
                    Toast.makeText(getApplicationContext(), "Name field is empty.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNegativeClick(final String string) {
            }
        };
        DialogSystem.getInstance().showTextDialog(listener, "Enter new name", "Change", "Cancel", false);
    }


    private void setActivePreset(){
        final DspDevice device = DspDeviceManager.getInstance().getActiveDevice();
        // Tapping when this preset is already active does nothing and shows no dialog.
        if(key.equals(device.getActiveKeyPreset())){
            return;
        }

        DialogSystem.OnClickDialog listener = new DialogSystem.OnClickDialog() {
            @Override
            public void onPositiveClick() {
                // The device list is stored with the new active key first, then the preset is sent
                // to the DSP and saved there, and the progress dialog follows.
                device.setActiveKeyPreset(key);
                DspDeviceManager.getInstance().storeDspDeviceList();
                preset.sendToDsp();
                preset.saveToDsp();
                DialogSystem.getInstance().showSavePresetProgressDialog();
            }

            @Override
            public void onNegativeClick() {
            }
        };
        DialogSystem.getInstance().showDialog(listener, "Warning", "Are you sure you want to load '" + preset.getName() + "' preset?", "Ok", "Cancel");
    }


    private void deletePreset() {
        if(key.equals("DefaultPreset"))
            return;

        DialogSystem.OnClickDialog listener = new DialogSystem.OnClickDialog() {
            @Override
            public void onPositiveClick() {
                final DspDevice dspDevice = DspDeviceManager.getInstance().getActiveDevice();

                // Deleting the active preset needs a replacement for the device; deleting any
                // other preset only removes it and closes the screen.
                if(key.equals(dspDevice.getActiveKeyPreset()))
                {
                    int id = 0;
                    // Finds the deleted key's index; if the key is not in the list, id ends equal
                    // to size.
                    while(id<DspPresetManager.getInstance().size() && !DspPresetManager.getInstance().getKey(id).equals(key))
                        id++;

                    DspPresetManager.getInstance().removeDspPreset(key);
                    // The key now at the old index becomes the replacement, or index 0 if the
                    // deleted one was last; for keys [DefaultPreset, A, B], deleting B at index 2
                    // leaves size 2, so DefaultPreset is chosen.
                    if(id < DspPresetManager.getInstance().size())
                    {
                        key = DspPresetManager.getInstance().getKey(id);
                    }else
                    {
                        key = DspPresetManager.getInstance().getKey(0);
                    }
                    preset = DspPresetManager.getInstance().getDspPreset(key);

                    // The replacement is stored, sent and saved to the DSP in the same order as
                    // setActivePreset, and the screen stays open to show it.
                    dspDevice.setActiveKeyPreset(key);
                    DspDeviceManager.getInstance().storeDspDeviceList();
                    dspDevice.getActivePreset().sendToDsp();
                    dspDevice.getActivePreset().saveToDsp();
                    DialogSystem.getInstance().showSavePresetProgressDialog();

                    setupOutlets();
                }else
                {
                    DspPresetManager.getInstance().removeDspPreset(key);
                    finish();
                }
            }

            @Override
            public void onNegativeClick() {
            }
        };
        DialogSystem.getInstance().showDialog(listener, "Warning", "Are you sure you want to delete '" + preset.getName() + "' preset?", "Ok", "Cancel");
    }



    //---Export Preset---

    private boolean isExternalStorageWritable()
    {
        String state = Environment.getExternalStorageState();
        // MEDIA_MOUNTED is the read-write state; read-only media reports a different state and
        // fails this check.
        return Environment.MEDIA_MOUNTED.equals(state);
    }


    /**
     * Returns null after a toast when the media is not writable or the folder cannot be made;
     * otherwise a DrameDexExport folder under the app's external Documents directory.
     */
    private File getExtStorage()
    {
        if(!isExternalStorageWritable()){
            Toast.makeText(getApplicationContext(), "Error. External storage is not writable.", Toast.LENGTH_SHORT).show();
            return null;
        }

        File dir = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "DrameDexExport");
        if(dir.exists()==false){
            if(dir.mkdirs()==false) {
                Toast.makeText(getApplicationContext(), "Error. External DrameDex_Presets directory is not available.", Toast.LENGTH_SHORT).show();
                return null;
            }
        }
        return dir;
    }


    private File getIntStorage()
    {
        // Exports go to an "DrameDexExport" folder under the app's internal files directory.
        // FileProvider can only share files under the paths configured for its authority.
        File dir = new File(getApplicationContext().getFilesDir() + "/DrameDexExport");
        // The folder is made on first use; null tells savePresetToFile to stop after the toast.
        if(dir.exists()==false){
            if(dir.mkdirs()==false) {
                Toast.makeText(getApplicationContext(), "Error. Internal DrameDex_Presets directory is not available.", Toast.LENGTH_SHORT).show();
                return null;
            }
        }
        return dir;
    }


    private File savePresetToFile(DspPreset preset)
    {
        XmlData xmlData = preset.toXmlData();
        String data = xmlData.toString();

        File storage = getIntStorage();
        if(storage==null)
            return null;

        // The file is named after the preset plus ".iwf", so exporting a preset again with the
        // same name overwrites the earlier file.
        String fileName = preset.getName() + ".iwf";
        File file = new File(storage, fileName);
        Log.d(TAG, "Export directories = " + file.toString());
        try {
            // A false result from createNewFile only counts as failure when the file still does
            // not exist.
            if (file.exists() == false && file.createNewFile() == false) {
                throw new IOException(fileName + " is not create successful.");
            }

            if (file.canWrite() == false) {
                throw new IOException(fileName + " is not writable.");
            }

            // The finally block closes the writer even if write throws; any IOException shows a
            // toast and returns null, which ends the export.
            FileWriter fw = new FileWriter(file);
            try {
                fw.write(data);
            } finally {
                fw.close();
            }
        }
        catch (IOException e) {
            Log.d(TAG, e.toString());
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
            return null;
        }

        return file;
    }


    private void exportPreset(DspPreset preset)
    {
        File file = savePresetToFile(preset);
        if(file==null)
            return;

        Uri uri = null;
        try{
            // getUriForFile throws IllegalArgumentException for a file outside the provider's
            // configured paths; uri then stays null and nothing is sent.
            uri = FileProvider.getUriForFile(this, "com.dramedex.fileprovider", file);
        }catch (IllegalArgumentException e) {
            Log.d(TAG, "The selected file can't be shared: " + file.toString());
        }

        if(uri!=null)
        {
            // The chooser is started with request code 1, whose result onActivityResult only logs.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Preset from DrameDex");
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sendIntent.setType("application/iwf");
            startActivityForResult(Intent.createChooser(sendIntent, getResources().getText(R.string.string_to)), 1);
        }
    }
}
