package com.dramedex.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dramedex.ApplicationContext;

import java.util.LinkedHashMap;

/**
 * The known modules by MAC, and the active one. The key list, the active key and each module's
 * record (DspDevice.store under "Device_" + key) are kept in one SharedPreferences file and read
 * back when the manager is first used.
 */
public class DspDeviceManager {

    private static final String TAG = "DrameDex_DspDeviceManager";
    private static final String PREFS_FILE = "DspDeviceList";
    private static final String DEVICE_COUNT = "DeviceCount";
    private static final String DEVICE_KEY = "DeviceKey_";
    private static final String ACTIVE_KEY = "ActiveDeviceKey";
    private static final String DEVICE_PREFIX = "Device_";

    private static DspDeviceManager instance;

    private LinkedHashMap<String, DspDevice> devices = new LinkedHashMap<String, DspDevice>();
    private String activeKey = null;

    public static synchronized DspDeviceManager getInstance() {
        if (instance == null) {
            instance = new DspDeviceManager();
        }
        return instance;
    }

    private DspDeviceManager() {
        restoreDspDeviceList();
    }

    /**
     * Null while no key is active.
     */
    public DspDevice getActiveDevice() {
        if (activeKey == null) {
            return null;
        }
        return devices.get(activeKey);
    }

    /**
     * An unknown key gets a default device with that MAC. The list is stored.
     */
    public void setKeyActiveDevice(String key) {
        if (!devices.containsKey(key)) {
            DspDevice device = new DspDevice();
            device.setMac(key);
            devices.put(key, device);
        }
        activeKey = key;
        storeDspDeviceList();
    }

    /**
     * Null when the key is unknown.
     */
    public DspDevice getDspDevice(String key) {
        return devices.get(key);
    }

    public void storeDspDeviceList() {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(DEVICE_COUNT, devices.size());
        int i = 0;
        for (String key : devices.keySet()) {
            editor.putString(DEVICE_KEY + i, key);
            i++;
        }
        if (activeKey != null) {
            editor.putString(ACTIVE_KEY, activeKey);
        } else {
            editor.remove(ACTIVE_KEY);
        }
        editor.commit();
        for (String key : devices.keySet()) {
            devices.get(key).store(PREFS_FILE, DEVICE_PREFIX + key);
        }
    }

    private void restoreDspDeviceList() {
        SharedPreferences sharedPref = getPreferences();
        int count = sharedPref.getInt(DEVICE_COUNT, 0);
        for (int i = 0; i < count; i++) {
            String key = sharedPref.getString(DEVICE_KEY + i, null);
            if (key == null) {
                continue;
            }
            DspDevice device = new DspDevice();
            // A missing or incomplete record is left out.
            if (device.restore(PREFS_FILE, DEVICE_PREFIX + key)) {
                devices.put(key, device);
            } else {
                Log.d(TAG, "Device " + key + " is not restored.");
            }
        }
        activeKey = sharedPref.getString(ACTIVE_KEY, null);
        if (activeKey != null && !devices.containsKey(activeKey)) {
            activeKey = null;
        }
        Log.d(TAG, "Restored devices: " + devices.size() + " active=" + activeKey);
    }

    private SharedPreferences getPreferences() {
        return ApplicationContext.getInstance().getContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }
}
