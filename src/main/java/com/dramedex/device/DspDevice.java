/*
 * Holds one device's mac, name, pairing code and the key of its active preset, and resolves that
 * key through the DspPresetManager singleton. The constructor fills demo defaults through
 * setDefault. restore and store move all four fields to and from a SharedPreferences file under
 * entries named from a caller-given key. getActivePreset can change activeKeyPreset and add a
 * preset to the manager.
 */
package com.dramedex.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dramedex.ApplicationContext;

public class DspDevice implements StoreInterface{

    private final static String TAG = "DrameDex_DspDevice";
    // BT Device Info
    private String mac;
    private String name;
    private int pairingCode;
    private String activeKeyPreset;

    public DspDevice() {
        setDefault();
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPairingCode() {
        return pairingCode;
    }

    public void setPairingCode(int pairingCode) {
        this.pairingCode = pairingCode;
    }

    /**
     * Only a name the preset manager resolves right now is accepted; otherwise activeKeyPreset
     * stays as it was and false is returned.
     */
    public boolean setActiveKeyPreset(String keyPresetName) {
        if (DspPresetManager.getInstance().getDspPreset(keyPresetName) != null) {
            activeKeyPreset = keyPresetName;
            return true;
        } else {
            return false;
        }
    }

    public String getActiveKeyPreset() {
        return activeKeyPreset;
    }

    /**
     * Falls back in two steps, so callers get a non-null preset unless the manager fails to return
     * one it was just given: the stored key, then "DefaultPreset", then a new DspPreset saved
     * under that name.
     */
    public DspPreset getActivePreset() {
        DspPreset dspPreset = DspPresetManager.getInstance().getDspPreset(activeKeyPreset);
        if(dspPreset == null) {
            // Active preset is missing; fall back to the default preset.
            activeKeyPreset = "DefaultPreset";
            dspPreset = DspPresetManager.getInstance().getDspPreset(activeKeyPreset);
            if(dspPreset == null) {
                // Default preset is missing too; create it.
                DspPreset defaultDsp = new DspPreset();
                DspPresetManager.getInstance().setDspPreset(activeKeyPreset, defaultDsp);
                dspPreset = DspPresetManager.getInstance().getDspPreset(activeKeyPreset);
            }
        }
        return dspPreset;
    }

    public void setDefault() {
        mac = "demo";
        name = "Demo";
        pairingCode = 0;
        activeKeyPreset = "DefaultPreset";
    }

    @Override
    public boolean restore(String SharedPreferencesFileName, String key) {
        // Use SharedPreferences to restore
        SharedPreferences sharedPref = ApplicationContext.getInstance().getContext().getSharedPreferences(SharedPreferencesFileName, Context.MODE_PRIVATE);
        if (sharedPref == null){
            Log.d(TAG, "sharedPref == null.");
            return false;
        }
        mac = sharedPref.getString(key+"_mac", "");
        name = sharedPref.getString(key+"_name", "");
        // The pairing code lives under the "_value" suffix, and -1 marks it as missing, so a
        // stored code of -1 also makes restore return false.
        pairingCode = sharedPref.getInt(key+"_value", -1);
        activeKeyPreset = sharedPref.getString(key+"_activeKeyPreset", "");

        // Each field has already been overwritten by this point, so a false result leaves the read
        // values, empty strings or -1 in the object.
        if (mac.equals("") || name.equals("") || pairingCode == -1 || activeKeyPreset.equals("")){
            return false;
        }

        return true;
    }

    @Override
    public void store(String SharedPreferencesFileName, String key) {
        SharedPreferences sharedPref = ApplicationContext.getInstance().getContext().getSharedPreferences(SharedPreferencesFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefeditor = sharedPref.edit();
        if (sharedPrefeditor == null){
            Log.d(TAG, "sharedPref editor == null.");
            return;
        }
        // Entries are named from the key plus a suffix, e.g. key "dev0" gives "dev0_mac", so the
        // suffixes must match those read in restore.
        sharedPrefeditor.putString(key+"_mac", mac);
        sharedPrefeditor.putString(key+"_name", name);
        sharedPrefeditor.putInt(key+"_value",pairingCode);
        sharedPrefeditor.putString(key+"_activeKeyPreset", activeKeyPreset);
        sharedPrefeditor.commit();
    }

    public void description(){
        Log.d(TAG, "mac="+mac+"|name="+name+"|pair="+pairingCode);
    }
}
