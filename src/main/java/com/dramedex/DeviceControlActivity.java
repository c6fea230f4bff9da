/*
 * Main control screen for the active DSP device. It shows and edits the active preset's gain,
 * subharmonic synthesizer, sub delay, sub phase frequency, and limiter and dynamic bass switches,
 * and it opens the other screens. onResume caches the active device and preset in fields and fills
 * every control from them; the seek-bar and click handlers then read and write those cached
 * objects, so they rely on onResume having run first. Slider changes update the model, refresh the
 * label from the model and send the element with false, while checkbox clicks set the switch and
 * send it with true. Menu items and tappable views start further activities, and the info icons
 * open dialogs with fixed text.
 */
package com.dramedex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dramedex.device.DspDevice;
import com.dramedex.device.DspDeviceManager;
import com.dramedex.device.DspPreset;

import java.util.Locale;

public class DeviceControlActivity extends Activity implements
        SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    private static final String TAG = "DrameDex";

    // labels are guide what seekbar control, it is few to one connection
    TextView optionsActivity_outl, xoverActivity_outl, gainLabel_outl, shsLabel_outl, delayLabel_outl,
            phaseLabel_outl;
    /**
     * Info icons; a click on any of them opens a help dialog in onClick.
     */
    AppCompatImageView xoverControlInfo_outl, shsInfo_outl, delayInfo_outl, phaseInfo_outl;
    SeekBar gainSeekBar_outl, shsSeekBar_outl, delaySeekBar_outl, phaseSeekBar_outl;
    CheckBox limCheckBox_outl, dbassCheckBox_outl;
    LinearLayout aboutActivity_outl;

    // pointer to selected active dsp device and its active preset
    private DspDevice dspDevice;
    /**
     * Both fields are refreshed on every onResume, so a change of active device or preset made in
     * another screen is picked up on return.
     */
    private DspPreset dspPreset;

    //**********************************************************************************************
    // create main activity
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        initOutlets();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu visible; its items are handled in
        // onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes this screen, and the three menu entries each start their own activity and
        // return true to mark the event as handled; any other id goes to the superclass.
        switch(item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;

            case R.id.showPresetManager_outl:
                Intent presetActivity = new Intent(this, PresetManagerActivity.class);
                startActivity(presetActivity);
                return true;

            case R.id.showCompressor_outl:
                Intent compressorActivity = new Intent(this, CompressorActivity.class);
                startActivity(compressorActivity);
                return true;

            case R.id.showDBass_outl:
                Intent dbassActivity = new Intent(this, DBassActivity.class);
                startActivity(dbassActivity);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //**********************************************************************************************
    @Override
    protected void onResume()
    {
        super.onResume();

        //---save the context of the current activity to accessible variable
        ApplicationContext.getInstance().setContext(this);

        // Must run before setupOutlets, which dereferences dspPreset on its first line.
        dspDevice = DspDeviceManager.getInstance().getActiveDevice();
        dspPreset = dspDevice.getActivePreset();

        setupOutlets();
    }

    //**********************************************************************************************
    private void initOutlets()
    {
        xoverActivity_outl = (TextView) findViewById(R.id.xoverActivity_outl);
        optionsActivity_outl = (TextView) findViewById(R.id.optionsActivity_outl);
        gainLabel_outl = (TextView) findViewById(R.id.gainLabel_outl);
        gainSeekBar_outl = (SeekBar) findViewById(R.id.gainSeekBar_outl);
        shsLabel_outl = (TextView) findViewById(R.id.shsLabel_outl);
        shsSeekBar_outl = (SeekBar) findViewById(R.id.shsSeekBar_outl);
        delayLabel_outl = (TextView) findViewById(R.id.delayLabel_outl);
        delaySeekBar_outl = (SeekBar) findViewById(R.id.delaySeekBar_outl);
        phaseLabel_outl = (TextView) findViewById(R.id.phaseLabel_outl);
        phaseSeekBar_outl = (SeekBar) findViewById(R.id.phaseSeekBar_outl);
        limCheckBox_outl = (CheckBox) findViewById(R.id.limCheckBox_outl);
        dbassCheckBox_outl = (CheckBox) findViewById(R.id.dbassCheckBox_outl);
        xoverControlInfo_outl = (AppCompatImageView) findViewById(R.id.xover_control_info);
        shsInfo_outl = (AppCompatImageView) findViewById(R.id.shs_info);
        delayInfo_outl = (AppCompatImageView) findViewById(R.id.delay_info);
        phaseInfo_outl = (AppCompatImageView) findViewById(R.id.phase_info);
        aboutActivity_outl = (LinearLayout) findViewById(R.id.aboutActivity_outl);


        // onClick routes all of these views by id, so each view registered here needs a matching
        // case there; an unmatched id does nothing.
        xoverActivity_outl.setOnClickListener(this);
        optionsActivity_outl.setOnClickListener(this);

        // All four bars share onProgressChanged, which tells them apart by comparing the bar
        // against each field.
        gainSeekBar_outl.setOnSeekBarChangeListener(this);
        shsSeekBar_outl.setOnSeekBarChangeListener(this);
        delaySeekBar_outl.setOnSeekBarChangeListener(this);
        phaseSeekBar_outl.setOnSeekBarChangeListener(this);

        // The checkboxes use click listeners rather than checked-change listeners, so setChecked
        // in setupOutlets never triggers a send.
        limCheckBox_outl.setOnClickListener(this);
        dbassCheckBox_outl.setOnClickListener(this);

        xoverControlInfo_outl.setOnClickListener(this);
        shsInfo_outl.setOnClickListener(this);
        delayInfo_outl.setOnClickListener(this);
        phaseInfo_outl.setOnClickListener(this);

        aboutActivity_outl.setOnClickListener(this);

    }

    //----------------------------------------------------------------------------------------------
    private void setupOutlets()
    {
        // gain control
        gainLabel_outl.setText(dspPreset.gainSlider.getInfo());
        setSeekBar(gainSeekBar_outl, dspPreset.gainSlider.getPercent());

        // shs control
        shsLabel_outl.setText(dspPreset.shsSlider.getInfo());
        // Unlike the other bars, the shs value is used directly as progress with no scaling by
        // getMax; this matches onProgressChanged, which stores the raw progress i.
        shsSeekBar_outl.setProgress(dspPreset.shsSlider.getPercent());

        // sub delay
        setSeekBar(delaySeekBar_outl, dspPreset.subDelay.getPercent());
        // Converts the raw delay value to milliseconds. With the FIR bypass on, value 1 shows
        // 2.5ms and value 49 shows 3.5ms; with it off, the same values show 5.0ms and 6.0ms.
        double ms = dspPreset.firBypassSwitch.getOn() ?
                (2.5+(double)(dspPreset.subDelay.getValue()-1)/48) :
                (5.0+(double)(dspPreset.subDelay.getValue()-1)/48);
        delayLabel_outl.setText(String.format(Locale.getDefault(), "%.1fms", ms));

        // sub phase
        phaseLabel_outl.setText(String.format(Locale.getDefault(), "%dHz",
                dspPreset.subPhaseBiquad.getFreq()));
        setSeekBar(phaseSeekBar_outl, dspPreset.subPhaseBiquad.getFreqPercent());

        limCheckBox_outl.setChecked(dspPreset.limiterSwitch.getOn());
        dbassCheckBox_outl.setChecked(dspPreset.dbassSwitch.getOn());

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.xoverActivity_outl:
                Intent xoverActivity = new Intent(this, XOverActivity.class);
                startActivity(xoverActivity);
                break;

            case R.id.optionsActivity_outl:
                Intent optionsActivity = new Intent(this, OptionsActivity.class);
                startActivity(optionsActivity);
                break;


            case R.id.limCheckBox_outl:
                // A CheckBox has already toggled by the time onClick runs, so isChecked returns
                // the new state the user chose.
                dspPreset.limiterSwitch.setOn(limCheckBox_outl.isChecked());
                dspPreset.limiterSwitch.sendToDsp(true);
                break;
            case R.id.dbassCheckBox_outl:
                dspPreset.dbassSwitch.setOn(dbassCheckBox_outl.isChecked());
                dspPreset.dbassSwitch.sendToDsp(true);
                break;

            case R.id.xover_control_info:
                DialogSystem.getInstance().showDialog("Info", "Xover let you fully control up " +
                        "to 25 Parametric EQs, one LPF, and one HPF, both are Butterworth 2,4 or 8 order. " +
                        "PEQ On/Off button bypassing PEQ's and FIR only." , "Close");
                break;

            case R.id.shs_info:
                DialogSystem.getInstance().showDialog("Info", "SubHarmonic Synthesizer generates " +
                        "harmonic at half of original frequency, it is kind of bass restoration. Suitable " +
                        "for old tracks with hard drum kick, makes it heavier etc.", "Close");
                break;
            case R.id.delay_info:
                DialogSystem.getInstance().showDialog("Info", "In case if full range speakers are " +
                        "delayed for any reason, DrameDex has internal delay for matching.", "Close");
                break;

            case R.id.phase_info:
                DialogSystem.getInstance().showDialog("Info", "Sometimes useful for a fine " +
                        "phase tuning of the Xover point between subwoofer and full range speakers.", "Close");
                break;

            case R.id.aboutActivity_outl:
                Intent i = new Intent(this, AboutActivity.class);
                startActivity(i);
                break;

        }
    }

    // progress bar changed
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser)
    {
        // Programmatic setProgress from setupOutlets reaches here with fromUser false; stopping
        // here keeps a screen refresh from resending every value.
        if(!fromUser) return; //if is not from user touch

        if(seekBar.equals(gainSeekBar_outl)) {
            dspPreset.gainSlider.setPercent(getSeekBarPercent(seekBar));
            gainLabel_outl.setText(dspPreset.gainSlider.getInfo());
            dspPreset.gainSlider.sendToDsp(false);
        }

        if(seekBar.equals(shsSeekBar_outl)) {
            // Passes the raw progress i, not the 0..1 fraction the other bars use.
            dspPreset.shsSlider.setPercent(i);
            shsLabel_outl.setText(dspPreset.shsSlider.getInfo());
            dspPreset.shsSlider.sendToDsp(false);
        }

        if(seekBar.equals(delaySeekBar_outl)) {
            dspPreset.subDelay.setPercent(getSeekBarPercent(seekBar));
            // Same formula as setupOutlets; the FIR bypass switch is read again on each change, so
            // the label follows its current state.
            double ms = dspPreset.firBypassSwitch.getOn() ?
                    (2.5+(double)(dspPreset.subDelay.getValue()-1)/48) :
                    (5.0+(double)(dspPreset.subDelay.getValue()-1)/48);
            delayLabel_outl.setText(String.format("%.1fms", ms));
            dspPreset.subDelay.sendToDsp(false);
        }

        if (seekBar.equals(phaseSeekBar_outl)) {
            // The fraction is stored first so that getFreq below reflects the new bar position.
            dspPreset.subPhaseBiquad.setFreqPercent(getSeekBarPercent(seekBar));

			/* Rounds the freq value down to the nearest 100/10*/
            int roundedFreq = dspPreset.subPhaseBiquad.getFreq();
            // Examples: 1234Hz becomes 1200, 456Hz becomes 450 and 85Hz stays 85; exactly 1000
            // fails the first test, takes the second branch and stays 1000.
            if (roundedFreq > 1000)
                roundedFreq = (roundedFreq / 100) * 100;
            else if (roundedFreq > 100)
                roundedFreq = (roundedFreq / 10) * 10;

            phaseLabel_outl.setText(String.format("%dHz", roundedFreq));
            // Writing the rounded value back keeps the device, the label and the stored frequency
            // in agreement, and setupOutlets shows that stored value on the next resume.
            dspPreset.subPhaseBiquad.setFreq(roundedFreq);
            dspPreset.subPhaseBiquad.sendToDsp(false);
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }

    /**
     * Used for the gain, delay and phase bars; a round trip through getSeekBarPercent returns p
     * exactly only when p is a multiple of 1/max.
     */
    private void setSeekBar(SeekBar sb, double p)
    {
        // Rounded to the nearest step: p=0.999 with max 100 gives 100.
        sb.setProgress((int)Math.round(p*sb.getMax()));
    }

    private double getSeekBarPercent(SeekBar sb)
    {
        // For example, progress 50 of max 200 gives 0.25, which callers pass to setPercent or
        // setFreqPercent.
        double p = (double)sb.getProgress()/(double)sb.getMax();
        return p;
    }

}
