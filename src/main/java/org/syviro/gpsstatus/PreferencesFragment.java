/*
 * Shows the settings page from the preferences XML and applies each change to MainActivity
 * straight away. Changes made through the page arrive in onPreferenceChange, which can reject a
 * value before it is stored; the colour keys are handled after storage in
 * onSharedPreferenceChanged, which calls changeColors. Summaries are rebuilt as a base text plus
 * the readable title or hex colour of the current value. The shared-preference listener is
 * registered in onCreate and unregistered in onDestroy.
 */
package org.syviro.gpsstatus;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceManager;
import android.support.v4.preference.PreferenceFragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

public class PreferencesFragment 
            extends PreferenceFragment 
            implements OnPreferenceChangeListener,OnSharedPreferenceChangeListener {
    /**
     * Base summary texts read once from the XML, so each update sets base plus title instead of
     * appending to the previous summary.
     */
    private String listBearingSummary = "";
    private String listSpeedOrientationSummary = "";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Fires for every stored key; onSharedPreferenceChanged acts only on the two colour keys.
        preferences.registerOnSharedPreferenceChangeListener(this);

        Preference listBearing = findPreference("listBearing");
        listBearing.setOnPreferenceChangeListener(this);
        listBearingSummary = listBearing.getSummary().toString();
        String summaryValue = getBearingTitle(preferences.getString("listBearing", "gps"));
        listBearing.setSummary(listBearingSummary + summaryValue);

        Preference displayTabBar = findPreference("displayTabBar");
        displayTabBar.setOnPreferenceChangeListener(this);

        Preference noWake = findPreference("noWake");
        noWake.setOnPreferenceChangeListener(this);

        Preference speedOrientation = findPreference("speedOrientation");
        speedOrientation.setOnPreferenceChangeListener(this);
        listSpeedOrientationSummary = speedOrientation.getSummary().toString();
        summaryValue = getSpeedOrientationTitle(preferences.getString("speedOrientation", "norm"));
        speedOrientation.setSummary(listSpeedOrientationSummary + summaryValue);

        
        Preference colorBackground = findPreference("colorBackground");
        // Keeps the summary text up to its first colon and appends the hex colour; the summary
        // must contain a colon, since indexOf gives -1 otherwise and substring throws. A missing
        // value shows as "#000000".
        colorBackground.setSummary(colorBackground.getSummary().toString().substring(0, colorBackground.getSummary().toString().indexOf(":")) + ": " + getHexColor(preferences.getInt("colorBackground", 0)));
        
        Preference colorText = findPreference("colorText");
        colorText.setSummary(colorText.getSummary().toString().substring(0, colorText.getSummary().toString().indexOf(":")) + ": " + getHexColor(preferences.getInt("colorText", 0)));

        
        Preference about = findPreference("about");
        String version = "no version";
        try {
            // Concatenating with "" turns a null versionName into the text "null"; a lookup
            // failure leaves "no version".
            version = "" + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0 ).versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
            Log.e("NameNotFoundException", nnfe.getLocalizedMessage());
        }
        about.setTitle("Version : " + version);
    
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        
        // Picking "mag" on a device without an orientation sensor shows a toast and returns false,
        // so the value is not stored and the summary stays; every other choice updates the
        // summary.
        if (preference.getKey().equals("listBearing")) {
            final SensorManager sensorMgr = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            Sensor sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            
            if (sensor == null) {
                if (newValue.toString().equals("mag")) {
                    Toast.makeText(getActivity(), getString(R.string.message_error_nomagnetic), Toast.LENGTH_SHORT).show();
                    return false;
                } else{
                    preference.setSummary(listBearingSummary + getBearingTitle(newValue.toString()));
                }
            } else {
                preference.setSummary(listBearingSummary + getBearingTitle(newValue.toString()));
            }
        } 

        if (preference.getKey().equals("displayTabBar")) {
            // The new value is cast to Boolean, so this key must belong to a two-state preference.
            if ((Boolean) newValue) {
                ((ActionBarActivity) getActivity()).getSupportActionBar().show(); 
            } else {
                ((ActionBarActivity) getActivity()).getSupportActionBar().hide(); 
            }
        }
        
        if (preference.getKey().equals("noWake")) {
            if ((Boolean) newValue) {
                getActivity().getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getActivity().getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } 
        
        // The new value is applied to the speed view before it is stored.
        if (preference.getKey().equals("speedOrientation")) {
            preference.setSummary(listSpeedOrientationSummary + getSpeedOrientationTitle(newValue.toString()));
            ((MainActivity)getActivity()).displaySpeed((String) newValue);
        }
        
        // Returning true lets the preference store the new value.
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Stops the colour updates that onCreate registered, so that a fragment that is gone does not
     * handle them without an activity.
     */
    @Override
    public void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    public static PreferencesFragment newInstance() {
        return new PreferencesFragment();
    }

    /**
     * The two string arrays are parallel: the title at the index of the matching value is
     * returned, and an unknown key is returned unchanged.
     */
    private String getBearingTitle(String bearingKey) {
        String[] listeTitle = getResources().getStringArray(R.array.liste_bearing_titles);
        String[] listeValue = getResources().getStringArray(R.array.liste_bearing_type);

        String result = bearingKey;
        for (int i = 0; i < listeValue.length; i++) {
            if (listeValue[i].equals(bearingKey)){
                result = listeTitle[i];
                break;
            }
        }
        return result;
    }
    
    private String getSpeedOrientationTitle(String orientationKey) {
        String[] listeTitle = getResources().getStringArray(R.array.liste_speed_titles);
        String[] listeValue = getResources().getStringArray(R.array.liste_speed_type);

        String result = orientationKey;
        for (int i = 0; i < listeValue.length; i++) {
            if (listeValue[i].equals(orientationKey)){
                result = listeTitle[i];
                break;
            }
        }
        return result;
    }

    /**
     * The mask drops the alpha byte, so 0xFF336699 prints as "#336699".
     */
    private String getHexColor(int colorInt) {
        return String.format("#%06X",(0xFFFFFF & colorInt));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Rebuilds the summary from its text before the colon and calls changeColors so the new
        // colour shows without restarting the activity.
        if (key.equals("colorText")) {
            String summary = findPreference("colorText").getSummary().toString().substring(0, findPreference("colorText").getSummary().toString().indexOf(":"));
            findPreference("colorText").setSummary(summary + ": " + getHexColor(sharedPreferences.getInt(key, 0)));
            ((MainActivity)getActivity()).changeColors();
        } 
        if (key.equals("colorBackground")) {
            String summary = findPreference("colorBackground").getSummary().toString().substring(0, findPreference("colorBackground").getSummary().toString().indexOf(":"));
            findPreference("colorBackground").setSummary(summary + ": " + getHexColor(sharedPreferences.getInt(key, 0)));
            ((MainActivity)getActivity()).changeColors();
        } 
    }

}
