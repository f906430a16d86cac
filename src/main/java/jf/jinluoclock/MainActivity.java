package jf.jinluoclock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * The app's screen: the clock page's setting. A change is stored in the default
 * SharedPreferences, where the bridge's getPreference reads it, and the running renderer is told
 * to let the page read it again.
 */
public class MainActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // This is paired with the unregister in onDestroy, so a destroyed activity stops sending
        // broadcasts on preference changes.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // The renderers register their receivers as not exported, so the broadcast stays in the
        // package.
        Intent intent = new Intent("jf.jinluoclock.APPWIDGET_OPTION_CHANGED");
        intent.setPackage(getPackageName());
        // The renderer loads this as "javascript:optionChanged()", so it must name a function in
        // www/index2.html.
        intent.putExtra("callback", "optionChanged()");
        sendBroadcast(intent);
        Log.d(TAG, "option changed " + key);
    }
}
