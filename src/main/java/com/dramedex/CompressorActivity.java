/*
 * Shows and edits the compressor settings of the active device's active preset: attack (read and
 * written through the RMS getters and setters), decay and compressor pre-gain. onCreate looks up
 * the views and registers this activity as each bar's listener. Every onResume copies the preset's
 * values into the labels and bars, so returning to the screen reflects a preset chosen elsewhere.
 * A user drag reaches onProgressChanged, which turns the bar position into a 0..1 fraction, stores
 * it in the matching element, refreshes that label from the element's own value and sends the
 * element to the device.
 */
package com.dramedex;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dramedex.device.DspDeviceManager;
import com.dramedex.device.DspPreset;
import com.dramedex.dsp_elements.DspCompressor;
import com.dramedex.dsp_elements.DspGainSlider;

public class CompressorActivity extends Activity implements SeekBar.OnSeekBarChangeListener
{

    /**
     * Labels are always written from the model's getters, never from the bar position.
     */
    TextView attackLabel_outl, decayLabel_outl, pregainLabel_outl;
    SeekBar attackSeekBar_outl, decaySeekBar_outl, pregainSeekBar_outl;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compressor);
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
        attackLabel_outl = (TextView)findViewById(R.id.attackCompressorLabel_outl);
        attackSeekBar_outl = (SeekBar)findViewById(R.id.attackCompressorSeekBar_outl);
        decayLabel_outl = (TextView)findViewById(R.id.decayCompressorLabel_outl);
        decaySeekBar_outl = (SeekBar)findViewById(R.id.decayCompressorSeekBar_outl);
        pregainLabel_outl = (TextView)findViewById(R.id.pregainCompressorLabel_outl);
        pregainSeekBar_outl = (SeekBar)findViewById(R.id.pregainCompressorSeekBar_outl);

        attackSeekBar_outl.setOnSeekBarChangeListener(this);
        decaySeekBar_outl.setOnSeekBarChangeListener(this);
        pregainSeekBar_outl.setOnSeekBarChangeListener(this);

    }

    private void setupOutlets()
    {
        // The preset is looked up again on every call rather than cached, so the screen follows
        // whichever device and preset are active at resume time.
        DspPreset dspp = DspDeviceManager.getInstance().getActiveDevice().getActivePreset();
        DspCompressor compressor = dspp.compressor;
        DspGainSlider gainComp = dspp.gainCompressor;

        attackLabel_outl.setText(String.format("%ddB/s", compressor.getRms()));
        setSeekBar(attackSeekBar_outl, compressor.getRmsPercent());

        decayLabel_outl.setText(String.format("%ddB/s", compressor.getDecay()));
        setSeekBar(decaySeekBar_outl, compressor.getDecayPercent());

        pregainLabel_outl.setText(String.format("%.1fdB", gainComp.getDb()));
        setSeekBar(pregainSeekBar_outl, gainComp.getPercent());

    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b)
    {
        // The setSeekBar calls in setupOutlets fire this callback with fromUser false; returning
        // here keeps a screen refresh from sending values back to the device.
        if(!b) return; //if is not from user touch

        DspPreset dspp = DspDeviceManager.getInstance().getActiveDevice().getActivePreset();
        DspCompressor compressor = dspp.compressor;
        DspGainSlider gainComp = dspp.gainCompressor;


        // The three checks are separate ifs, but each compares against a different bar, so at most
        // one runs and only its own element is sent.
        if(seekBar.equals(attackSeekBar_outl)) {
            double p = getSeekBarPercent(seekBar);
            compressor.setRmsPercent(p);
            attackLabel_outl.setText(String.format("%ddB/s", compressor.getRms()));
            compressor.sendToDsp(false);
        }

        if(seekBar.equals(decaySeekBar_outl)) {
            double p = getSeekBarPercent(seekBar);
            compressor.setDecayPercent(p);
            decayLabel_outl.setText(String.format("%ddB/s", compressor.getDecay()));
            compressor.sendToDsp(false);
        }

        if(seekBar.equals(pregainSeekBar_outl)) {
            double p = getSeekBarPercent(seekBar);
            gainComp.setPercent(p);
            pregainLabel_outl.setText(String.format("%.1fdB", gainComp.getDb()));
            gainComp.sendToDsp(false);
        }

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }

    private void setSeekBar(SeekBar sb, double p)
    {
        // Truncates rather than rounds: p=0.999 with max 100 gives progress 99, so a stored value
        // can show one step low.
        sb.setProgress((int)(p*sb.getMax()));
    }

    private double getSeekBarPercent(SeekBar sb)
    {
        // Fraction of the bar's range, e.g. progress 25 of max 100 gives 0.25; with a max of 0 the
        // double division yields NaN or infinity rather than throwing.
        double p = (double)sb.getProgress()/(double)sb.getMax();
        return p;
    }

}
