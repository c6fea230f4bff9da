/*
 * Builds every dialog on the Context that ApplicationContext holds, so it works only after some
 * activity has set itself there. Info, confirm and text dialogs report through the two listener
 * interfaces. Progress dialogs follow broadcasts from DspPreset or BleService through a receiver
 * that stays registered only while the dialog is open. The factory reset chains a confirm dialog,
 * a rebuilt preset sent to the DSP, and a write-progress dialog.
 */
package com.dramedex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import com.dramedex.device.DspDevice;
import com.dramedex.device.DspDeviceManager;
import com.dramedex.device.DspPreset;
import com.dramedex.device.DspPresetManager;

/**
 * Dialogs shown over the current activity (ApplicationContext): info, confirm and text dialogs,
 * the progress of a preset read from the DSP and of packets written to it, and the factory reset.
 */
public class DialogSystem
{
    private static final String TAG = "DrameDex_DialogSystem";

    /**
     * Created on the first getInstance call. No per-dialog state is kept here; each dialog carries
     * its own listener and receiver.
     */
    private static DialogSystem instance;

    public interface OnClickDialog
    {
        void onPositiveClick();
        void onNegativeClick();
    }

    /**
     * Both methods get the field's text, so a caller sees what was typed even when the negative
     * button is pressed.
     */
    public interface OnClickTextDialog
    {
        void onPositiveClick(String string);
        void onNegativeClick(String string);
    }

    public static DialogSystem getInstance()
    {
        if(instance == null)
            instance = new DialogSystem();
        return instance;
    }

    private DialogSystem()
    {
    }

    //**********************************************************************************************
    // info dialog with one button that just closes it
    public void showDialog(String title, String message, String button)
    {
        // The null listener means a click only dismisses the dialog. This dialog stays cancelable,
        // unlike the ones below.
        new AlertDialog.Builder(ApplicationContext.getInstance().getContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, null)
                .show();
    }

    // Not cancelable, so the listener always gets one of its two calls (callers unlock the
    // orientation there).
    public void showDialog(final OnClickDialog listener, String title, String message,
                           String positive, String negative)
    {
        new AlertDialog.Builder(ApplicationContext.getInstance().getContext())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPositiveClick();
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNegativeClick();
                    }
                })
                .show();
    }

    // The typed text goes to the listener as it is; callers check empty or bad input themselves.
    public void showTextDialog(final OnClickTextDialog listener, String title, String positive,
                               String negative, boolean numeric)
    {
        Context context = ApplicationContext.getInstance().getContext();
        final EditText editText = new EditText(context);
        // The number keyboard still allows an empty entry, which is why callers such as the
        // pairing-code dialog parse inside a try.
        if(numeric)
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(editText)
                .setCancelable(false)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read when the button is clicked, not while typing.
                        listener.onPositiveClick(editText.getText().toString());
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNegativeClick(editText.getText().toString());
                    }
                })
                .show();
    }

    //---Import Preset---

    // max is the number of parameter entries; each UPDATE_IMPORT_PRESET adds its EXTRA_DATA
    // entries, and the FINISHED_* broadcasts close the bar.
    public void showImportPresetProgressBar(int max)
    {
        // Progress starts at 0 of max. With max 40, eight updates carrying 5 each fill the bar.
        final ProgressDialog progressDialog =
                newProgressDialog("Import preset", "Reading the preset from the DSP...", max);

        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if(DspPreset.UPDATE_IMPORT_PRESET.equals(action)) {
                    // Adds to the current progress. An update without the extra adds 0.
                    progressDialog.incrementProgressBy(intent.getIntExtra(DspPreset.EXTRA_DATA, 0));
                }else if(DspPreset.FINISHED_SUCCESS_IMPORT_PRESET.equals(action)) {
                    // Dismissing also unregisters this receiver through the dismiss listener set
                    // in showWithReceiver.
                    progressDialog.dismiss();
                }else if(DspPreset.FINISHED_UNSUCCESS_IMPORT_PRESET.equals(action)) {
                    progressDialog.dismiss();
                    // The error dialog is built on whatever context ApplicationContext holds at
                    // that moment.
                    showDialog("Error", "The preset was not read from the DSP.", "Ok");
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DspPreset.UPDATE_IMPORT_PRESET);
        intentFilter.addAction(DspPreset.FINISHED_SUCCESS_IMPORT_PRESET);
        intentFilter.addAction(DspPreset.FINISHED_UNSUCCESS_IMPORT_PRESET);
        showWithReceiver(progressDialog, receiver, intentFilter);
    }

    //---Write progress---

    public void showSavePresetProgressDialog()
    {
        showWriteProgressDialog("Save preset");
    }

    public void showHWProgressDialog()
    {
        showWriteProgressDialog("Sync hardware controllers");
    }

    // Progress of the packets BleService still has to write. With no link or nothing queued there
    // is nothing to wait for, so no dialog is shown.
    private void showWriteProgressDialog(String title)
    {
        BleService bleService = DspControl.getInstance().getBleService();
        // Without a service, or with an empty queue, the method returns before any receiver is
        // registered.
        if(bleService == null || bleService.getPacketQueueSize() == 0) {
            Log.d(TAG, "Nothing to write, no progress dialog.");
            return;
        }

        // The queue size is taken once as the bar's maximum. Later broadcasts report the packets
        // left against this snapshot.
        final int max = bleService.getPacketQueueSize();
        final ProgressDialog progressDialog = newProgressDialog(title, "Writing to the DSP...", max);

        // BLE_DID_WRITE_DATA carries the packets left, so the progress is max minus that.
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if(BleService.BLE_DID_WRITE_DATA.equals(action)) {
                    // With 12 queued at the start and 4 left in the broadcast, the bar shows 8 of
                    // 12. A missing extra counts as 0 left, so the bar shows full.
                    progressDialog.setProgress(max - intent.getIntExtra(BleService.EXTRA_DATA, 0));
                }else if(BleService.BLE_DID_WRITE_DATA_COMPLETE.equals(action)) {
                    progressDialog.dismiss();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BleService.BLE_DID_WRITE_DATA);
        intentFilter.addAction(BleService.BLE_DID_WRITE_DATA_COMPLETE);
        showWithReceiver(progressDialog, receiver, intentFilter);
    }

    /**
     * The dialog is only configured here; showWithReceiver registers its receiver and shows it.
     */
    private ProgressDialog newProgressDialog(String title, String message, int max)
    {
        ProgressDialog progressDialog = new ProgressDialog(ApplicationContext.getInstance().getContext());
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(max);
        return progressDialog;
    }

    // The receiver lives on the dialog's context for as long as the dialog is open.
    private void showWithReceiver(final ProgressDialog progressDialog,
                                  final BroadcastReceiver receiver, IntentFilter intentFilter)
    {
        // The listener is set before show, so every dismissal, on success, on failure or on write
        // complete, unregisters the receiver.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The same getContext is used for register and unregister, so the pair refers to
                // one context.
                progressDialog.getContext().unregisterReceiver(receiver);
            }
        });
        // Registering before show lets the dialog catch every broadcast sent once it is visible.
        progressDialog.getContext().registerReceiver(receiver, intentFilter);
        progressDialog.show();
    }

    //---Factory reset---

    public void showFactoryResetDialog()
    {
        OnClickDialog listener = new OnClickDialog() {
            @Override
            public void onPositiveClick() {
                Log.d(TAG, "Factory reset.");
                // DefaultPreset is rebuilt from defaults, made active on the active device, then
                // sent and saved to the DSP.
                DspPreset preset = new DspPreset();
                // The fresh preset goes under the fixed key "DefaultPreset", which is then made
                // active on the active device.
                DspPresetManager.getInstance().setDspPreset("DefaultPreset", preset);
                DspDevice dspDevice = DspDeviceManager.getInstance().getActiveDevice();
                dspDevice.setActiveKeyPreset("DefaultPreset");
                // The device list is stored so the new active key is kept along with the device.
                DspDeviceManager.getInstance().storeDspDeviceList();
                preset.sendToDsp();
                preset.saveToDsp();
                // Called after sendToDsp and saveToDsp so their packets are already queued when
                // the dialog reads the queue size. Called earlier, it could find the queue empty
                // and show no dialog.
                showSavePresetProgressDialog();
            }

            @Override
            public void onNegativeClick() {
            }
        };
        // Uses the non-cancelable confirm dialog, so only the two buttons close it.
        showDialog(listener, "Warning", "Are you sure you want to restore the factory settings? " +
                "'DefaultPreset' will be reset and loaded to the DSP.", "Ok", "Cancel");
    }
}
