/*
 * Shows the app name and the manifest version on one label, becomes the current context for
 * ApplicationContext on each resume, and closes on the action bar's up arrow.
 */
package com.dramedex;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * About screen: the app's name and version.
 */
public class AboutActivity extends Activity
{
    static final String TAG = "DrameDex_About";

    //---Outlets---
    TextView aboutLabel_outl;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        aboutLabel_outl = (TextView)findViewById(R.id.aboutLabel_outl);

        // The version is the manifest's versionName.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The version then keeps its initial value, so the label ends with "Version" followed
            // by nothing.
            Log.d(TAG, e.toString());
        }
        aboutLabel_outl.setText(getString(R.string.app_name) + "\nVersion " + version);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        //---save the context to accessible variable
        ApplicationContext.getInstance().setContext(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishing returns to whichever screen opened this one on the back stack.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
