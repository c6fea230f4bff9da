/*
 * Edits the min and max target values of one hardware controller, picked by a byte id in the
 * intent, and for the boost controller also its frequency. setupOutlets reads the current values
 * through static HWControllersActivity getters and turns them into slider positions, treating
 * progress as 0 to 100. onProgressChanged turns user moves back into values, updates the label and
 * writes through the matching setters. Phase maps logarithmically over 10 to 10000 Hz, HP and LP
 * over 20 to 500 Hz, and boost gain linearly over -40 to 15 dB, stored as 8.24 fixed point.
 */
package com.dramedex;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class VrRangeActivity extends Activity implements SeekBar.OnSeekBarChangeListener
{
    static final String TAG = "DrameDex_VrRange";

    byte id;

    TextView minRangeLabel_outl;
    SeekBar minRangeSeekBar_outl;
    TextView maxRangeLabel_outl;
    SeekBar maxRangeSeekBar_outl;
    LinearLayout boostSectionLayout_outl;
    TextView boostFreqLabel_outl;
    SeekBar boostFreqSeekBar_outl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vr_range);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing extra gives id 0.
        id = getIntent().getByteExtra("id", (byte)0);

        initOutlets();
    }


    @Override
    protected void onResume() {
        super.onResume();
        ApplicationContext.getInstance().setContext(this);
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

    private void initOutlets()
    {
        minRangeLabel_outl = (TextView)findViewById(R.id.minRangeLabel_outl);
        minRangeSeekBar_outl = (SeekBar)findViewById(R.id.minRangeSeekBar_outl);
        maxRangeLabel_outl = (TextView)findViewById(R.id.maxRangeLabel_outl);
        maxRangeSeekBar_outl = (SeekBar)findViewById(R.id.maxRangeSeekBar_outl);
        boostSectionLayout_outl = (LinearLayout)findViewById(R.id.boostSectionLayout_outl);
        boostFreqLabel_outl = (TextView)findViewById(R.id.boostFreqLabel_outl);
        boostFreqSeekBar_outl = (SeekBar)findViewById(R.id.boostFreqSeekBar_outl);


        minRangeSeekBar_outl.setOnSeekBarChangeListener(this);
        maxRangeSeekBar_outl.setOnSeekBarChangeListener(this);
        boostFreqSeekBar_outl.setOnSeekBarChangeListener(this);
    }

    private void setupOutlets()
    {

        int min = HWControllersActivity.getVrMinTargetValue(id);
        int max = HWControllersActivity.getVrMaxTargetValue(id);
        // The boost section is hidden here and shown again only in the boost case.
        boostSectionLayout_outl.setVisibility(View.INVISIBLE);

        switch (id){
            case HWControllersActivity.VR_PHASE_ID:{
                minRangeLabel_outl.setText(String.format("%dHz", min));
                maxRangeLabel_outl.setText(String.format("%dHz", max));
                minRangeSeekBar_outl.setProgress(getLogProgress(10,10000,min));
                maxRangeSeekBar_outl.setProgress(getLogProgress(10,10000,max));
            } break;
            case HWControllersActivity.VR_HP_ID:
            case HWControllersActivity.VR_LP_ID:{
                minRangeLabel_outl.setText(String.format("%dHz", min));
                maxRangeLabel_outl.setText(String.format("%dHz", max));
                minRangeSeekBar_outl.setProgress(getLogProgress(20,500,min));
                maxRangeSeekBar_outl.setProgress(getLogProgress(20,500,max));
            } break;
            case HWControllersActivity.VR_BOOST_ID: {
                // Boost values are stored as 8.24 fixed point; -167772160 becomes -10.0 and rounds
                // to -10 dB.
                min = Math.round(_824ToFloat(min));
                max = Math.round(_824ToFloat(max));
                minRangeLabel_outl.setText(String.format("%ddB", min));
                maxRangeLabel_outl.setText(String.format("%ddB", max));
                // For -10 dB, getProgress gives (30 / 55) * 100 = 54.5, truncated to 54.
                minRangeSeekBar_outl.setProgress(getProgress(-40,15,min));
                maxRangeSeekBar_outl.setProgress(getProgress(-40,15,max));
                boostSectionLayout_outl.setVisibility(View.VISIBLE);

                int freq = HWControllersActivity.getVrFreq(id);
                boostFreqLabel_outl.setText(String.format("%dHz", freq));
                boostFreqSeekBar_outl.setProgress(getLogProgress(20,120,freq));
            }break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setupOutlets calls setProgress, which fires this too; the guard keeps the values and
        // labels the screen was opened with.
        if(!fromUser) return;

        switch (id){
            case HWControllersActivity.VR_PHASE_ID: {
                // At progress 50, log10 gives 1 + 0.5 * 3 = 2.5 and 10^2.5 rounds to 316, which
                // freqRound cuts to 310 Hz.
                int val = freqRound(getLogVal(10,10000,(float) progress / 100f));
                if(seekBar.equals(minRangeSeekBar_outl)){
                    minRangeLabel_outl.setText(String.format("%dHz", val));
                    HWControllersActivity.setVrMinTargetValue(id, val);
                } else {
                    maxRangeLabel_outl.setText(String.format("%dHz", val));
                    HWControllersActivity.setVrMaxTargetValue(id, val);
                }
            }break;
            case HWControllersActivity.VR_HP_ID:
            case HWControllersActivity.VR_LP_ID: {
                if(progress==100){
                    Log.d(TAG, String.format("progress=%d", progress));
                }
                // Progress 100 gives exactly 500, which freqRound leaves as 500.
                int val = freqRound(getLogVal(20,500,(float) progress / 100f));
                if(seekBar.equals(minRangeSeekBar_outl)){
                    minRangeLabel_outl.setText(String.format("%dHz", val));
                    HWControllersActivity.setVrMinTargetValue(id, val);
                } else {
                    maxRangeLabel_outl.setText(String.format("%dHz", val));
                    HWControllersActivity.setVrMaxTargetValue(id, val);
                }
            }break;
            case HWControllersActivity.VR_BOOST_ID: {
                if(seekBar.equals(boostFreqSeekBar_outl)){
                    // The boost frequency is not passed through freqRound, so every whole hertz
                    // from 20 to 120 can be reached.
                    int val = getLogVal(20,120,(float) progress / 100f);
                    boostFreqLabel_outl.setText(String.format("%dHz", val));
                    HWControllersActivity.setVrFreq(id, val);

                } else {
                    // getVal truncates toward zero: progress 54 gives -40 + 29.7 = -10.3, so -10
                    // dB, which is stored as -10 * 2^24 = -167772160.
                    int val = getVal(-40,15,(float) progress / 100f);
                    int _824 = floatTo824(val);
                    if(seekBar.equals(minRangeSeekBar_outl)){
                        minRangeLabel_outl.setText(String.format("%ddB", val));
                        HWControllersActivity.setVrMinTargetValue(id, _824);
                    } else {
                        maxRangeLabel_outl.setText(String.format("%ddB", val));
                        HWControllersActivity.setVrMaxTargetValue(id, _824);
                    }
                }

            }break;
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    private int getLogVal(float min, float max, float val)
    {
        // Interpolates between the logs of min and max, with val a fraction from 0 to 1, then
        // raises 10 to that power and rounds.
        double l = Math.log10(min) + val * (Math.log10(max) - Math.log10(min));
        int d = (int)Math.round(Math.pow(10, l));

        return d;
    }

    private int getLogProgress(float min, float max, float val)
    {
        // Inverse of getLogVal: for 20 to 500 Hz, 100 Hz gives (2 - 1.301) / 1.398 = 0.5, so
        // progress 50.
        double p = (Math.log10(val) - Math.log10(min)) / (Math.log10(max) - Math.log10(min));
        int progress = (int)Math.round(p * 100);

        return progress;
    }

    private int freqRound(int freq)
    {
        // Rounds down to hundreds above 1000 Hz and to tens above 100 Hz: 3162 becomes 3100, 316
        // becomes 310, and 100 stays 100.
        if(freq > 1000)
            return (freq / 100) * 100;
        else if(freq > 100)
            return (freq / 10) * 10;
        else
            return freq;
    }

    // Float to 8.24 fixed-point
    int floatTo824(float value)
    {
        // Multiplies by 2^24 = 16777216 and truncates, so 1.5 becomes 25165824.
        return (int)(value * (1<<24));
    }

    // 8.24 fixed-point to float
    private float _824ToFloat(int _824)
    {
        return (float)_824 / (float)(1<<24);
    }

    private int getProgress(float min, float max, float val)
    {
        // Truncates instead of rounding, so a value round-tripped through getVal can land one step
        // lower.
        return (int)((val - min) / (max - min) * 100);
    }

    private int getVal(float min, float max, float progress)
    {
        // Truncation goes toward zero, so negative results move up: progress 55 gives -9.75, shown
        // as -9 dB.
        return (int)(min  + progress * (max - min));
    }


}
