package com.dramedex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dramedex.device.DspDevice;
import com.dramedex.device.DspDeviceManager;
import com.dramedex.device.DspPreset;
import com.dramedex.device.DspPresetManager;

import java.util.ArrayList;
import java.util.List;

/**
 * List of the stored presets (the active device's active one marked). A tap opens the preset's
 * detail screen; the menu imports a preset XML file or makes a new preset as a copy of the active
 * one.
 */
public class PresetManagerActivity extends Activity implements AdapterView.OnItemClickListener
{
    static final String TAG = "DrameDex_PresetManager";

    // request code of the file picker
    static final int IMPORT_PRESET_REQUEST = 2;

    //---Outlets---
    ListView presetList_outl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preset_manager);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        initOutlets();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //---save the context of the current activity to accessible variable
        ApplicationContext.getInstance().setContext(this);
        // Rebuilt on every resume, so renames, deletes and activations made in
        // PresetDetailActivity show up on return.
        setupOutlets();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_preset_manager, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.importPreset_outl:
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                startActivityForResult(intent, IMPORT_PRESET_REQUEST);
                return true;

            case R.id.newPreset_outl:
                showNewPresetDialog();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == IMPORT_PRESET_REQUEST && resultCode == RESULT_OK && data != null) {
            importPreset(data.getData());
        }
    }

    private void initOutlets()
    {
        presetList_outl = (ListView)findViewById(R.id.presetList_outl);
        presetList_outl.setOnItemClickListener(this);
    }

    private void setupOutlets()
    {
        // Rows follow the manager's order, so a row's position is the preset's position there.
        DspDevice dspDevice = DspDeviceManager.getInstance().getActiveDevice();
        List<String> names = new ArrayList<String>();
        for(int i = 0; i < DspPresetManager.getInstance().size(); i++)
        {
            String name = DspPresetManager.getInstance().getDspPreset(i).getName();
            if(DspPresetManager.getInstance().getKey(i).equals(dspDevice.getActiveKeyPreset()))
            {
                name += " (active)";
            }
            names.add(name);
        }
        presetList_outl.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Intent intent = new Intent(this, PresetDetailActivity.class);
        intent.putExtra("presetPosition", position);
        startActivity(intent);
    }


    //---Import Preset---

    private void importPreset(Uri uri)
    {
        // importFromXml names the preset after the file, and it is stored under that name.
        DspPreset preset = new DspPreset();
        if(preset.importFromXml(uri))
        {
            DspPresetManager.getInstance().setDspPreset(preset.getName(), preset);
            setupOutlets();
        }else
        {
            Toast.makeText(getApplicationContext(), "The preset is not imported.", Toast.LENGTH_SHORT).show();
        }
    }


    //---New Preset---

    void showNewPresetDialog(){
        DialogSystem.OnClickTextDialog listener = new DialogSystem.OnClickTextDialog(){
            @Override
            public void onPositiveClick(final String string) {
                // An empty name or one already held by a preset is refused.
                if(string.length()==0) {
                    Toast.makeText(getApplicationContext(), "Name field is empty.", Toast.LENGTH_SHORT).show();
                }else if(DspPresetManager.getInstance().getDspPreset(string) != null) {
                    Toast.makeText(getApplicationContext(), "A preset with this name already exists.", Toast.LENGTH_SHORT).show();
                }else {
                    try {
                        // The new preset is a copy of the active one.
                        DspPreset preset = DspDeviceManager.getInstance().getActiveDevice().getActivePreset().clone();
                        preset.setName(string);
                        DspPresetManager.getInstance().setDspPreset(string, preset);
                        setupOutlets();
                    } catch (CloneNotSupportedException e) {
                        Log.d(TAG, e.toString());
                    }
                }
            }

            @Override
            public void onNegativeClick(final String string) {
            }
        };
        DialogSystem.getInstance().showTextDialog(listener, "Enter preset name", "Create", "Cancel", false);
    }
}
