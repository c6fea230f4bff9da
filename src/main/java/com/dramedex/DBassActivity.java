/*
 * Shows and edits the dynamic bass settings of the active preset: threshold, time constant, boost
 * and frequency. onCreate binds the four label and bar pairs and registers this activity as their
 * listener. Each onResume reloads the active preset and copies its values into the labels and bar
 * positions. A user drag is turned into a 0..1 fraction, stored in the matching dynamic bass field
 * and echoed to its label from the model's getter. After the checks, the dynamic bass element is
 * sent once, whichever bar moved.
 */
package com.dramedex;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dramedex.device.DspDeviceManager;
import com.dramedex.device.DspPreset;
import com.dramedex.dsp_elements.DspDynamicBass;

public class DBassActivity extends Activity implements SeekBar.OnSeekBarChangeListener
{

    /**
     * Each label pairs with the bar of the same prefix; time has no unit suffix, frequency is
     * shown in Hz and threshold and boost in dB.
     */
    TextView thresholdLabel_outl, timeLabel_outl, boostLabel_outl, freqLabel_outl;
    SeekBar thresholdSeekBar_outl, timeSeekBar_outl, boostSeekBar_outl, freqSeekBar_outl;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dbass);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        initOutlets();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        //---save the context to accessible variable
        ApplicationContext.getInstance().setContext(this);

        setupOutlets();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initOutlets()
    {
        thresholdLabel_outl = (TextView)findViewById(R.id.thresholdDBassLabel_outl);
        thresholdSeekBar_outl = (SeekBar)findViewById(R.id.thresholdDBassSeekBar_outl);
        timeLabel_outl = (TextView)findViewById(R.id.timeDBassLabel_outl);
        timeSeekBar_outl = (SeekBar)findViewById(R.id.timeDBassSeekBar_outl);
        boostLabel_outl = (TextView)findViewById(R.id.boostDBassLabel_outl);
        boostSeekBar_outl = (SeekBar)findViewById(R.id.boostDBassSeekBar_outl);
        freqLabel_outl = (TextView)findViewById(R.id.freqDBassLabel_outl);
        freqSeekBar_outl = (SeekBar)findViewById(R.id.freqDBassSeekBar_outl);

        thresholdSeekBar_outl.setOnSeekBarChangeListener(this);
        timeSeekBar_outl.setOnSeekBarChangeListener(this);
        boostSeekBar_outl.setOnSeekBarChangeListener(this);
        freqSeekBar_outl.setOnSeekBarChangeListener(this);

    }

    private void setupOutlets()
    {
        // Fetched fresh here and again in onProgressChanged, so edits always go to the preset that
        // is active at that moment.
        DspPreset dspp = DspDeviceManager.getInstance().getActiveDevice().getActivePreset();
        DspDynamicBass dBass = dspp.dBass;

        thresholdLabel_outl.setText(String.format("%.1fdB", dBass.getThreshold()));
        setSeekBar(thresholdSeekBar_outl, dBass.getThresholdPercent());

        // With %d, getTimeConst and getFreq must return an integral type, or String.format throws
        // IllegalFormatConversionException at runtime.
        timeLabel_outl.setText(String.format("%d", dBass.getTimeConst()));
        setSeekBar(timeSeekBar_outl, dBass.getTimeConstPercent());

        boostLabel_outl.setText(String.format("%.1fdB", dBass.getBoost()));
        setSeekBar(boostSeekBar_outl, dBass.getBoostPercent());

        freqLabel_outl.setText(String.format("%dHz", dBass.getFreq()));
        setSeekBar(freqSeekBar_outl, dBass.getFreqPercent());
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b)
    {
        // Programmatic setProgress calls from setupOutlets arrive with fromUser false and stop
        // here, so loading the screen sends nothing to the device.
        if(!b) return; //if is not from user touch

        DspPreset dspp = DspDeviceManager.getInstance().getActiveDevice().getActivePreset();
        DspDynamicBass dBass = dspp.dBass;

        // Each branch compares against a different bar, so at most one of them matches.
        if(seekBar.equals(thresholdSeekBar_outl)) {
            double p = getSeekBarPercent(seekBar);
            dBass.setThresholdPercent(p);
            thresholdLabel_outl.setText(String.format("%.1fdB", dBass.getThreshold()));
        }

        if(seekBar.equals(timeSeekBar_outl)) {
            double p = getSeekBarPercent(seekBar);
            dBass.setTimeConstPercent(p);
            timeLabel_outl.setText(String.format("%d", dBass.getTimeConst()));
        }

        if(seekBar.equals(boostSeekBar_outl)) {
            double p = getSeekBarPercent(seekBar);
            dBass.setBoostPercent(p);
            boostLabel_outl.setText(String.format("%.1fdB", dBass.getBoost()));
        }

        if(seekBar.equals(freqSeekBar_outl)) {
            double p = getSeekBarPercent(seekBar);
            dBass.setFreqPercent(p);
            freqLabel_outl.setText(String.format("%dHz", dBass.getFreq()));
        }

        // Reached after any user-driven change, so the element is sent once whichever of the four
        // bars moved.
        dBass.sendToDsp(false);

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }

    private void setSeekBar(SeekBar sb, double p)
    {
        // Truncation: p=0.5 with max 255 gives 127.5, which is stored as 127.
        sb.setProgress((int)(p*sb.getMax()));
    }

    private double getSeekBarPercent(SeekBar sb)
    {
        // Inverse of setSeekBar only up to truncation: progress 127 of 255 gives about 0.498, not
        // the 0.5 that was loaded.
        double p = (double)sb.getProgress()/(double)sb.getMax();
        return p;
    }

}
