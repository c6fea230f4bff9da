package com.dramedex.device;

import android.util.Log;

import com.dramedex.ApplicationContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The stored presets by key, in insertion order: the preset screens address them by position.
 * All presets are saved with Java serialization into the app's files dir and read back when the
 * manager is first used. A key keeps its position and its name when the preset itself is renamed
 * with setName (store() only saves).
 */
public class DspPresetManager {

    private static final String TAG = "DrameDex_DspPresetManager";
    private static final String FILE_NAME = "DspPresets.ser";

    private static DspPresetManager instance;

    private LinkedHashMap<String, DspPreset> presets = new LinkedHashMap<String, DspPreset>();

    public static synchronized DspPresetManager getInstance() {
        if (instance == null) {
            instance = new DspPresetManager();
        }
        return instance;
    }

    private DspPresetManager() {
        restore();
        // An empty store starts with the default preset.
        if (presets.isEmpty()) {
            setDspPreset("DefaultPreset", new DspPreset());
        }
    }

    public DspPreset getDspPreset(String key) {
        return presets.get(key);
    }

    /**
     * Null for a position outside 0..size()-1.
     */
    public DspPreset getDspPreset(int position) {
        String key = getKey(position);
        return key == null ? null : presets.get(key);
    }

    public String getKey(int position) {
        if (position < 0 || position >= presets.size()) {
            return null;
        }
        return new ArrayList<String>(presets.keySet()).get(position);
    }

    /**
     * An existing key keeps its position; a new key goes last. Saved at once.
     */
    public void setDspPreset(String key, DspPreset preset) {
        presets.put(key, preset);
        store();
    }

    /**
     * Saved at once.
     */
    public void removeDspPreset(String key) {
        presets.remove(key);
        store();
    }

    public int size() {
        return presets.size();
    }

    public void store() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getFile()))) {
            out.writeObject(presets);
        } catch (Exception e) {
            Log.d(TAG, "Store presets failed: " + e.toString());
        }
    }

    @SuppressWarnings("unchecked")
    private void restore() {
        File file = getFile();
        if (!file.exists()) {
            return;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            presets = (LinkedHashMap<String, DspPreset>) in.readObject();
            Log.d(TAG, "Restored presets: " + presets.size());
        } catch (Exception e) {
            Log.d(TAG, "Restore presets failed: " + e.toString());
            presets = new LinkedHashMap<String, DspPreset>();
        }
    }

    private File getFile() {
        return new File(ApplicationContext.getInstance().getContext().getFilesDir(), FILE_NAME);
    }
}
