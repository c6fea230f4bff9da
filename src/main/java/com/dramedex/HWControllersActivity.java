/*
 * Shows and edits the settings of four variable resistors whose state lives behind native methods
 * keyed by a byte id. Each resume redraws the checkboxes and range labels from the native getters.
 * A checkbox click writes the new state through the native setter, and a row click opens
 * VrRangeActivity for that id. When the activity is started with the refresh flag, its first
 * resume registers it as the BLE param-data listener and asks DspControl for VR data; the reply is
 * applied on the UI thread, and once it is accepted the listener is cleared and the view redrawn.
 * The menu can push all VRs to the DSP after a confirmation.
 */
package com.dramedex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HWControllersActivity extends Activity implements
		View.OnClickListener, BleService.FeedbackParamDataInterface {
	static final String TAG = "DrameDex_HWControllers";
	// IDs for CHECKBOXES
	static final byte VR_PHASE_ID = 0;
	static final byte VR_HP_ID = 1;
	static final byte VR_LP_ID = 2;
	static final byte VR_BOOST_ID = 3;

	static {
		// Must load before any native method below is called; the static block runs at class
		// initialization, before onCreate.
		System.loadLibrary("dramedex");
	}

	public native boolean getVrEnabled(byte id);

	public native byte setVrEnabled(byte id, boolean isEnabled);

	public static native int getVrMinTargetValue(byte id);

	public static native byte setVrMinTargetValue(byte id, int minTargetValue);

	public static native int getVrMaxTargetValue(byte id);

	public static native byte setVrMaxTargetValue(byte id, int maxTargetValue);

	public static native int getVrFreq(byte id);

	public static native byte setVrFreq(byte id, int freq);

	/**
	 * Checkboxes 1 to 4, labels and row layouts map to ids 0 to 3 in that order; all are bound
	 * once in initOutlets.
	 */
	CheckBox vr1CheckBox_outl, vr2CheckBox_outl, vr3CheckBox_outl,
			vr4CheckBox_outl;
	TextView phaseRangeLabel_outl, hpRangeLabel_outl, lpRangeLabel_outl,
			boostRangeLabel_outl;
	LinearLayout phaseRangeSettings_outl, hpRangeSettings_outl,
			lpRangeSettings_outl, boostRangeSettings_outl;
	/**
	 * Read from the launch intent in onCreate and cleared after the first request, so returning
	 * from VrRangeActivity redraws from native state without asking the device again; a recreated
	 * activity reads the extra again.
	 */
	boolean refreshVrData = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hwcontrollers);
		// Make possible to go to parent activity
		getActionBar().setDisplayHomeAsUpEnabled(true);

		refreshVrData = getIntent().getBooleanExtra("refreshVrDataFlag", false);

		initOutlets();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_hwcontrollers, menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		ApplicationContext.getInstance().setContext(this);
		// The redraw runs before any request, so the screen first shows the values already held
		// natively; fresh data redraws it again when it arrives.
		setupOutlets();
		if (refreshVrData) {
			// The listener is set before the request starts so that a reply has somewhere to go.
			DspControl.getInstance().getBleService().setFeedbackParamData(this);
			DspControl.getInstance().startGettingVrData();
			refreshVrData = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A reply that never came is not taken by a finished screen.
		DspControl.getInstance().getBleService().setFeedbackParamData(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.hwcontrollers_sync:
			syncVRs();
			return true;
		case R.id.hwcontrollers_info:
			DialogSystem
					.getInstance()
					.showDialog("Info",
							"This control window allows you to connect or disconnect variable resistors to the drameDex hardware module.",
							"Close");
			return true;
		case android.R.id.home:
			// This ID represents the Home or Up button; close this activity.
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void initOutlets() {
		// Init CHECKBOXES
		vr1CheckBox_outl = (CheckBox) findViewById(R.id.vr1CheckBox_outl);
		vr2CheckBox_outl = (CheckBox) findViewById(R.id.vr2CheckBox_outl);
		vr3CheckBox_outl = (CheckBox) findViewById(R.id.vr3CheckBox_outl);
		vr4CheckBox_outl = (CheckBox) findViewById(R.id.vr4CheckBox_outl);

		// Init visual labels
		phaseRangeLabel_outl = (TextView) findViewById(R.id.phaseRangeLabel_outl);
		hpRangeLabel_outl = (TextView) findViewById(R.id.hpRangeLabel_outl);
		lpRangeLabel_outl = (TextView) findViewById(R.id.lpRangeLabel_outl);
		boostRangeLabel_outl = (TextView) findViewById(R.id.boostRangeLabel_outl);

		// Init LAYOUTS
		phaseRangeSettings_outl = (LinearLayout) findViewById(R.id.phaseRangeSettings_outl);
		hpRangeSettings_outl = (LinearLayout) findViewById(R.id.hpRangeSettings_outl);
		lpRangeSettings_outl = (LinearLayout) findViewById(R.id.lpRangeSettings_outl);
		boostRangeSettings_outl = (LinearLayout) findViewById(R.id.boostRangeSettings_outl);

		// One listener serves all eight views; onClick tells them apart by view id.
		vr1CheckBox_outl.setOnClickListener(this);
		vr2CheckBox_outl.setOnClickListener(this);
		vr3CheckBox_outl.setOnClickListener(this);
		vr4CheckBox_outl.setOnClickListener(this);

		phaseRangeSettings_outl.setOnClickListener(this);
		hpRangeSettings_outl.setOnClickListener(this);
		lpRangeSettings_outl.setOnClickListener(this);
		boostRangeSettings_outl.setOnClickListener(this);
	}

	private void setupOutlets() {
		// Setup enabled vrs
		vr1CheckBox_outl.setChecked(getVrEnabled(VR_PHASE_ID));
		// The first three ranges print the native ints unchanged, e.g. min 20 and max 200 give
		// "20..200Hz".
		phaseRangeLabel_outl.setText(String.format("%d..%dHz",
				getVrMinTargetValue(VR_PHASE_ID),
				getVrMaxTargetValue(VR_PHASE_ID)));
		vr2CheckBox_outl.setChecked(getVrEnabled(VR_HP_ID));
		hpRangeLabel_outl.setText(String.format("%d..%dHz",
				getVrMinTargetValue(VR_HP_ID), getVrMaxTargetValue(VR_HP_ID)));
		vr3CheckBox_outl.setChecked(getVrEnabled(VR_LP_ID));
		lpRangeLabel_outl.setText(String.format("%d..%dHz",
				getVrMinTargetValue(VR_LP_ID), getVrMaxTargetValue(VR_LP_ID)));
		vr4CheckBox_outl.setChecked(getVrEnabled(VR_BOOST_ID));
		// Boost limits are 8.24 fixed point, so they are scaled down and rounded to whole dB:
		// 100663296 becomes 6.0, shown as 6.
		int minBoostRange = Math
				.round(_824ToFloat(getVrMinTargetValue(VR_BOOST_ID)));
		int maxBoostRange = Math
				.round(_824ToFloat(getVrMaxTargetValue(VR_BOOST_ID)));
		boostRangeLabel_outl.setText(String.format("%d..%ddB", minBoostRange,
				maxBoostRange));
	}

	@Override
	public void onClick(View v) {
		// Handle clicks
		switch (v.getId()) {
		case R.id.vr1CheckBox_outl:
			// By the time the click listener runs, the CheckBox has already toggled, so
			// isChecked() is the new state sent to the native side.
			setVrEnabled(VR_PHASE_ID, vr1CheckBox_outl.isChecked());
			break;
		case R.id.vr2CheckBox_outl:
			setVrEnabled(VR_HP_ID, vr2CheckBox_outl.isChecked());
			break;
		case R.id.vr3CheckBox_outl:
			setVrEnabled(VR_LP_ID, vr3CheckBox_outl.isChecked());
			break;
		case R.id.vr4CheckBox_outl:
			setVrEnabled(VR_BOOST_ID, vr4CheckBox_outl.isChecked());
			break;

		case R.id.phaseRangeSettings_outl:
			// Each row opens the same range screen; only the byte id extra differs.
			Intent intentPhase = new Intent(this, VrRangeActivity.class);
			intentPhase.putExtra("id", VR_PHASE_ID);
			startActivity(intentPhase);
			break;
		case R.id.hpRangeSettings_outl:
			Intent intentHp = new Intent(this, VrRangeActivity.class);
			intentHp.putExtra("id", VR_HP_ID);
			startActivity(intentHp);
			break;
		case R.id.lpRangeSettings_outl:
			Intent intentLp = new Intent(this, VrRangeActivity.class);
			intentLp.putExtra("id", VR_LP_ID);
			startActivity(intentLp);
			break;
		case R.id.boostRangeSettings_outl:
			Intent intentBoost = new Intent(this, VrRangeActivity.class);
			intentBoost.putExtra("id", VR_BOOST_ID);
			startActivity(intentBoost);
			break;
		default:
			break;
		}
	}

	/**
	 * Asks for confirmation first; Ok sends all VR settings to the DSP through DspControl and
	 * shows the hardware progress dialog, and Cancel does nothing.
	 */
	private void syncVRs() {
		DialogSystem.OnClickDialog clickListener = new DialogSystem.OnClickDialog() {

			@Override
			public void onPositiveClick() {
				Log.d(TAG, "Sync Vrs.");
				DspControl.getInstance().sendVrsToDsp();
				DialogSystem.getInstance().showHWProgressDialog();
			}

			@Override
			public void onNegativeClick() {
			}
		};
		DialogSystem.getInstance().showDialog(clickListener, "Warning",
				"Are you sure?", "Ok", "Cancel");
	}

	@Override
	public void didGetParamData(byte[] vrData) {
		// Invoked through the BleService callback interface, possibly off the UI thread; the work
		// is posted so the native update and the view changes run on the UI thread.
		runOnUiThread(new UpdateVrThread(vrData));
	}

	/**
	 * Carries the bytes of one reply to the UI thread.
	 */
	class UpdateVrThread implements Runnable {
		private byte[] data;

		public UpdateVrThread(byte[] data) {
			this.data = data;
		}

		@Override
		public void run() {
			// Only a return of exactly 1 counts as accepted; on any other value the listener stays
			// registered, so a later reply can still update the screen.
			boolean success = DspControl.getInstance().updateVrWithData(data) == 1;
			if (success) {
				DspControl.getInstance().getBleService()
						.setFeedbackParamData(null);
				setupOutlets();
			}
		}
	}

	// ----------------------------------------------------------------------------------------------------------
	// | Helping methods
	// |

	// Converts a fixed-point 8.24 value to float
	private float _824ToFloat(int _824Representation) {
		// Dividing by 2^24 removes the 24 fraction bits: 33554432 gives 2.0, and -16777216 gives
		// -1.0.
		return _824Representation / 1.6777216E07F;
	}
}
