/*
 * Shows and edits two settings held by the native library, a threshold and a count-off period,
 * each through a 0–100 seek bar. On resume it registers itself as the BLE service's param-data
 * listener and starts a readback. The reply in didGetParamData is passed to the readback, the
 * listener is dropped, and the bars are redrawn from the native getters on the UI thread. Only
 * user moves of a bar convert its progress back into a value and write it through the native
 * setters. The sync menu item sends the readback to the DSP only after the user confirms a dialog.
 */
package com.dramedex;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

public class AutoOnActivity extends Activity implements SeekBar.OnSeekBarChangeListener,
        BleService.FeedbackParamDataInterface {
    static final String TAG = "DrameDex_AutoOn";
    
    TextView thresholdLabel_outl;
    SeekBar thresholdSeekBar_outl;
    TextView holdLabel_outl;
    SeekBar holdSeekBar_outl;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_on);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        initOutlets();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The shared context is set on every resume, so it points at the activity now in front.
        ApplicationContext.getInstance().setContext(this);
        setupOutlets();
        // The listener is registered before the readback starts, so a fast reply is not lost.
        DspControl.getInstance().getBleService().setFeedbackParamData(this);
        DspControl.getInstance().startGettingReadbackData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A reply after the screen is left is not taken; onResume asks again.
        DspControl.getInstance().getBleService().setFeedbackParamData(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_autoon, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home/Up closes the screen, sync asks before sending the readback to the DSP.
        int id = item.getItemId();
        switch(id){
        case android.R.id.home:
            finish();
            return true;
        case R.id.autoon_sync:
            syncAutoOn();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    private void initOutlets(){
        thresholdLabel_outl = (TextView)findViewById(R.id.thresholdLabel_outl);
        thresholdSeekBar_outl = (SeekBar)findViewById(R.id.thresholdSeekBar_outl);
        holdLabel_outl = (TextView)findViewById(R.id.holdLabel_outl);
        holdSeekBar_outl = (SeekBar)findViewById(R.id.holdSeekBar_outl);
        
        // Both bars share this listener, and onProgressChanged tells them apart by which bar
        // called.
        thresholdSeekBar_outl.setOnSeekBarChangeListener(this);
        holdSeekBar_outl.setOnSeekBarChangeListener(this);
    }
    
    private void setupOutlets(){
        Log.d(TAG, "Setup outlets.");
        
        // setup threshold seek bar
        thresholdLabel_outl.setText(String.format("%dmVRMS", getThreshold()));
        // Inverts the 1–50 mapping used in onProgressChanged, e.g. threshold 25 gives 24/49 ≈ 0.49
        // and progress 48.
        float percent = (float)(getThreshold() - 1) / (float)49;
        thresholdSeekBar_outl.setProgress((int)(percent * 100));
        
        // setup countPeriod seek bar
        int min = getPollPeriod()*getCountPeriodOff()/60000;
        holdLabel_outl.setText(String.format("%dmin",min));
        // Maps 500–15000 onto 0–100, e.g. 7750 gives 0.5 and progress 50.
        float p = (float)(getCountPeriodOff()-500)/(float)(15000-500);
        holdSeekBar_outl.setProgress((int)((p)*100));
    }
    
    @Override
    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
        // setupOutlets sets the progress too; only the user's moves change the values.
        if(!fromUser) return;
        if(sb.equals(thresholdSeekBar_outl)){
            // threshold range from 1mV to 50mV
            int threshold = Math.round(1 + 49.0f * ((float)progress/(float)100));
            setThreshold(threshold);
            // display UI
            thresholdLabel_outl.setText(String.format("%dmVRMS", threshold));
        }
        if(sb.equals(holdSeekBar_outl)){
            // count off period from 500 to 15000
            int countPeriod = Math.round((500 + (15000-500) * ((float)progress/(float) 100)));
            // snap to whole minutes of poll time
            int countPeriodOff = Math.round(getPollPeriod()*countPeriod/60000.0f)*60000/getPollPeriod();
            setCountPeriodOff(countPeriodOff);
            // display UI
            int min = getPollPeriod()*getCountPeriodOff()/60000;
            holdLabel_outl.setText(String.format("%dmin",min));
        }
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void syncAutoOn(){
        DialogSystem.OnClickDialog del = new DialogSystem.OnClickDialog(){
            @Override
            public void onPositiveClick(){
                Log.d(TAG, "Sync Readback.");
                // Runs only on the dialog's positive button; Cancel does nothing.
                DspControl.getInstance().sendReadbackToDsp();
            }

            @Override
            public void onNegativeClick() {
            }
        };
        DialogSystem.getInstance().showDialog(del,"Warning","Press 'Continue' for sync and next reboot the DSP.", "Continue", "Cancel");
    }
    
    @Override
    public void didGetParamData(byte[] data) {
        // pass param data to readback
        DspControl.getInstance().updateReadbackWithData(data);
        // put off ble param data interface
        DspControl.getInstance().getBleService().setFeedbackParamData(null);
        // update ui
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                setupOutlets();
            }
        });
    }
    
    static {
        // The static block runs when the class loads, before any native method below can be
        // called.
        System.loadLibrary("dramedex");
    }
    
    public native int getThreshold();
    public native void setThreshold(int threshold);
    public native int getPollPeriod();
    public native void setPollPeriod(int pollPeriod);
    public native int getCountPeriodOff();
    public native void setCountPeriodOff(int countPeriodOff);
}
