/*
 * Runs the single screen of a GPS status app: a ViewPager with four pages, each mirrored by an
 * action bar tab, fed by location fixes, GPS satellite status and two sensors. Location fixes go
 * through updateLocation, which writes position, heading and speed into whichever page views
 * currently exist. Satellite lists go to the sky view and the list view in onGpsStatusChanged. The
 * sky view's heading comes from GPS movement, the orientation sensor or the accelerometer, chosen
 * by the "listBearing" preference. PreferencesFragment calls displaySpeed and changeColors to
 * apply settings at once, and onDestroy unregisters every listener that onCreate or
 * onRequestPermissionsResult added.
 */
package org.syviro.gpsstatus;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import java.text.DecimalFormat;

import org.syviro.gpsstatus.views.SurfaceViewSatellitesList;
import org.syviro.gpsstatus.views.SurfaceViewSatellitesView;

public class MainActivity 
            extends ActionBarActivity 
            implements ActionBar.TabListener, GpsStatus.Listener, SensorEventListener {

    /**
     * Page count returned by getCount; it must cover the four page indexes below, because onCreate
     * makes one tab per page and tab position is used directly as the page index.
     */
    private static final int TOTAL_PAGES = 4;
    private static final int PAGE_VIEW = 0;
    private static final int PAGE_LIST = 1;
    private static final int PAGE_SPEED = 2;
    private static final int PAGE_SETTINGS = 3;
    private ViewPager mViewPager;
    private LocationManager locationManager = null;
    /**
     * Previous fix, null until the first one arrives; updateLocation derives heading and speed by
     * comparing each new fix against it.
     */
    private Location lastLocation = null;
    /**
     * df4 shows latitude and longitude with four decimals, df2 shows altitude, heading and speed
     * with two; the "#0" part keeps one integer digit, so 0.5 prints as "0.50".
     */
    private DecimalFormat df4 = new DecimalFormat("#0.0000");
    private DecimalFormat df2 = new DecimalFormat("#0.00");
    /**
     * Kept as a field so onRequestPermissionsResult can register the same listener later and
     * onDestroy can remove it.
     */
    LocationListener locationListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The request is asynchronous, so onCreate carries on before the user answers. 123 is the
        // request code handed back to onRequestPermissionsResult, which then requests the updates.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.ACCESS_FINE_LOCATION },
                    123);
        }
       
        final ActionBar actionBar = getSupportActionBar();

        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(sectionsPagerAdapter);
        // Swiping selects the matching tab, and onTabSelected moves the pager when a tab is
        // tapped, so the two stay in step in both directions.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        for (int i = 0; i < sectionsPagerAdapter.getCount(); i++) {
            // Create a tab with text corresponding to the page title defined by
            // the adapter.
            // Also specify this Activity object, which implements the TabListener interface, as the
            // listener for when this tab is selected.
            actionBar.addTab(
                    actionBar.newTab()
                            .setText(sectionsPagerAdapter.getPageTitle(i))
                            .setTabListener(this));
        }
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        
        // Both flags default to true, so the tab bar is shown and the screen kept on until the
        // settings page stores false; PreferencesFragment toggles the same things live.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences.getBoolean("displayTabBar", true)) {
            actionBar.show();
        } else {
            actionBar.hide();
        }
        
        if (preferences.getBoolean("noWake", true)) {
            this.getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            this.getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        
        // Acquire a reference to the system Location Manager
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        
        // When GPS is off, the system location settings screen is opened on top, but onCreate
        // still goes on and registers its listeners.
        boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!enabled) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }
        
        // Define a listener that responds to location updates
        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                updateLocation(location);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {}

            public void onProviderEnabled(String provider) {}

            public void onProviderDisabled(String provider) {}
        };
        
        Criteria locationCriteria = new Criteria();
        locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);

        
        // Register the listener with the Location Manager to receive location updates, once the
        // permission is granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // A 500 ms minimum interval and 0 m minimum distance, so every fix reaches
            // updateLocation even when standing still; passing false to getBestProvider lets it
            // pick a provider that is currently disabled.
            locationManager.requestLocationUpdates(locationManager.getBestProvider(locationCriteria, false), 500, 0, locationListener);    
            locationManager.addGpsStatusListener(this);
        }

        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Both sensors are registered to this same listener. onSensorChanged reads the orientation
        // sensor in "mag" mode and the accelerometer in "orientation" mode.
        Sensor sensorMag = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // A missing sensor is simply not registered, so the bearing mode that reads it gets no
        // events on that device.
        if (sensorMag != null) {
            sensorManager.registerListener(this, sensorMag, SensorManager.SENSOR_DELAY_NORMAL);
        }
        Sensor sensorAcceleration = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensorAcceleration != null) {
            sensorManager.registerListener(this, sensorAcceleration, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Requests the location updates that onCreate left out, once the user grants fine location.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request made in onCreate counts; an empty result array, as when the dialog is
        // dismissed, leaves nothing registered.
        if (requestCode == 123 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Criteria locationCriteria = new Criteria();
            locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
            locationManager.requestLocationUpdates(locationManager.getBestProvider(locationCriteria, false), 500, 0, locationListener);
            locationManager.addGpsStatusListener(this);
        }
    }

    /**
     * Stops the location, GPS status and sensor updates, so that a destroyed activity gets no more.
     */
    @Override
    protected void onDestroy() {
        locationManager.removeUpdates(locationListener);
        locationManager.removeGpsStatusListener(this);
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
        super.onDestroy();
    }

    /**
     * A {@link FragmentPagerAdapter} that yields which fragment (page)
     * to display for a particular position.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside the four page constants fall through and yield null.
            Fragment fragment = null;
            switch (position) {
            case PAGE_SPEED: fragment = SpeedFragment.newInstance(); break; 
            case PAGE_LIST: fragment = GPSListFragment.newInstance(); break;
            case PAGE_VIEW: fragment = GPSViewFragment.newInstance(); break; 
            case PAGE_SETTINGS: fragment = PreferencesFragment.newInstance(); break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return TOTAL_PAGES;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Fallback title for a position that matches no page.
            String page = "Error...";
            switch (position) {
            case PAGE_SPEED: page = getString(R.string.tab_speed); break; 
            case PAGE_LIST: page = getString(R.string.tab_list); break;
            case PAGE_VIEW: page = getString(R.string.tab_view); break; 
            case PAGE_SETTINGS: page = getString(R.string.tab_settings); break;
            }
            return page;
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // When the given tab is selected, switch to the corresponding page in
        // the ViewPager.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    
    /**
     * Takes the "speedOrientation" value: one starting with "norm" keeps the large speed text
     * upright, any other is rotated 180 degrees; one ending with "mirror" flips it horizontally
     * through scaleX -1. The two checks are independent. The large speed view is looked up without
     * a null check, so the speed page's view must exist when this runs.
     */
    public void displaySpeed(String value) {
        
        boolean norm = false, mirror = false;
        if (value.startsWith("norm")) norm = true;
        if (value.endsWith("mirror")) mirror = true;
        
        if (norm) {
            findViewById(R.id.textViewSpeedLarge).setRotation(0);
        } else {
            findViewById(R.id.textViewSpeedLarge).setRotation(180);
        }

        if (mirror) {
            findViewById(R.id.textViewSpeedLarge).setScaleX(-1);
        } else {
            findViewById(R.id.textViewSpeedLarge).setScaleX(1);
        }
    }
    
    /**
     * Reads the colours on every call, defaulting to a white background and black text, and
     * applies them to each listed view that is currently inflated; views not found are skipped.
     */
    public void changeColors() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int back = preferences.getInt("colorBackground", Color.WHITE);
        int text = preferences.getInt("colorText", Color.BLACK);
        if (findViewById(R.id.textViewSpeedLarge) != null) {
            findViewById(R.id.textViewSpeedLarge).setBackgroundColor(back);
            ((TextView)findViewById(R.id.textViewSpeedLarge)).setTextColor(text);
        }
        if (findViewById(R.id.textViewAccuracy) != null) {
            ((TextView)findViewById(R.id.textViewAccuracy)).setTextColor(text);
        }
        if (findViewById(R.id.textViewAccuracyText) != null) {
            ((TextView)findViewById(R.id.textViewAccuracyText)).setTextColor(text);
        }
        if (findViewById(R.id.textViewAltitude) != null) {
            ((TextView)findViewById(R.id.textViewAltitude)).setTextColor(text);
        }
        if (findViewById(R.id.textViewAltitudeText) != null) {
            ((TextView)findViewById(R.id.textViewAltitudeText)).setTextColor(text);
        }
        if (findViewById(R.id.textViewSpeed) != null) {
            ((TextView)findViewById(R.id.textViewSpeed)).setTextColor(text);
        }
        if (findViewById(R.id.textViewSpeedText) != null) {
            ((TextView)findViewById(R.id.textViewSpeedText)).setTextColor(text);
        }
        if (findViewById(R.id.textViewHeading) != null) {
            ((TextView)findViewById(R.id.textViewHeading)).setTextColor(text);
        }
        if (findViewById(R.id.textViewHeadingText) != null) {
            ((TextView)findViewById(R.id.textViewHeadingText)).setTextColor(text);
        }
        if (findViewById(R.id.textViewLatitude) != null) {
            ((TextView)findViewById(R.id.textViewLatitude)).setTextColor(text);
        }
        if (findViewById(R.id.textViewLatitudeText) != null) {
            ((TextView)findViewById(R.id.textViewLatitudeText)).setTextColor(text);
        }
        if (findViewById(R.id.textViewLongitude) != null) {
            ((TextView)findViewById(R.id.textViewLongitude)).setTextColor(text);
        }
        if (findViewById(R.id.textViewLongitudeText) != null) {
            ((TextView)findViewById(R.id.textViewLongitudeText)).setTextColor(text);
        }
        // The background colour goes to the sky view's parent layout, not to the surface view
        // itself.
        if (findViewById(R.id.surfaceViewGPSView) != null) {
            ((View)findViewById(R.id.surfaceViewGPSView).getParent()).setBackgroundColor(back);
        }
    }


    /**
     * The first fix only fills latitude, longitude, altitude and accuracy; heading and speed need
     * a previous fix to compare with.
     */
    private void updateLocation(Location location) {

        if (findViewById(R.id.textViewLongitude) != null) {
            ((TextView) findViewById(R.id.textViewLongitude)).setText(df4.format(location.getLongitude()));
        }
        if (findViewById(R.id.textViewLatitude) != null) {
            ((TextView)findViewById(R.id.textViewLatitude)).setText(df4.format(location.getLatitude()));
        }
        if (findViewById(R.id.textViewAltitude) != null) {
            ((TextView)findViewById(R.id.textViewAltitude)).setText(df2.format(location.getAltitude()));
        }
        if (findViewById(R.id.textViewAccuracy) != null) {
            ((TextView)findViewById(R.id.textViewAccuracy)).setText(location.getAccuracy() + " m");
        }

        if (lastLocation != null) {
            if (findViewById(R.id.textViewHeading) != null) {
                // bearingTo gives degrees east of north in -180..180; it is negated and wrapped
                // into 0..360, so 90 (due east) becomes -90, then 270, and -45 becomes 45.
                float heading = lastLocation.bearingTo(location);
                heading = -heading;
                if (heading < 0) heading = heading + 360;
                ((TextView)findViewById(R.id.textViewHeading)).setText(df2.format(heading) + " °");

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            
                // The GPS-derived heading is pushed to the sky view only in "gps" mode; the other
                // modes set it from onSensorChanged.
                if ((findViewById(R.id.surfaceViewGPSView) != null) && 
                        (preferences.getString("listBearing", "gps").equals("gps"))) {
                    ((SurfaceViewSatellitesView)findViewById(R.id.surfaceViewGPSView)).setHeading(heading);
                    findViewById(R.id.surfaceViewGPSView).invalidate();
                }
            }
            // Example: 10 m covered between fixes 0.5 s apart gives 20 m/s, times 3.6 gives 72
            // km/h.
            float distance = lastLocation.distanceTo(location); // m 
            // Seconds with their fraction, so fixes 500 ms apart give 0.5.
            double time = (location.getTime() - lastLocation.getTime())/1000.0; // s  
            double speed = distance/time*3.6;
            if (findViewById(R.id.textViewSpeed) != null) {
                ((TextView)findViewById(R.id.textViewSpeed)).setText(df2.format(speed) + " km/h");
            }
            
            // Big text in middle
            if (findViewById(R.id.textViewSpeedLarge) != null) {
                ((TextView)findViewById(R.id.textViewSpeedLarge)).setText(df2.format(speed) + " km/h");
            }
        }
        // Stored only after heading and speed are computed, so the next call compares against this
        // fix.
        lastLocation = location;
    }

    @Override
    public void onGpsStatusChanged(int event) {
        // A fresh status is fetched on every event; the same satellite iterable is then given to
        // the sky view and the list view, each only if its page view exists, and invalidate makes
        // it redraw.
        GpsStatus gpsStatus = locationManager.getGpsStatus(null);
        
        if (gpsStatus != null) {
            Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
            if (findViewById(R.id.surfaceViewGPSView) != null) {
                ((SurfaceViewSatellitesView)findViewById(R.id.surfaceViewGPSView)).setGpsSatelliteIterable(satellites);
                findViewById(R.id.surfaceViewGPSView).invalidate();
            }
            if (findViewById(R.id.surfaceViewGPSList) != null) {
                ((SurfaceViewSatellitesList)findViewById(R.id.surfaceViewGPSList)).setGpsSatelliteIterable(satellites);
                findViewById(R.id.surfaceViewGPSList).invalidate();
            }
        } else {
            Log.d("Satellite", "null");
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The mode is read again on each sensor event, so a change in settings applies at the next
        // event; each mode reacts to one sensor type and lets the other sensor's events pass
        // without effect.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        // "mag" mode treats the orientation sensor's values[0] as an azimuth in degrees. Examples:
        // 0 gives -90, wrapped to 270; 100 gives -190, wrapped to 170.
        if (preferences.getString("listBearing", "gps").equals("mag")) {
            if (findViewById(R.id.surfaceViewGPSView) != null) {
                if (event != null && event.sensor.getType() == Sensor.TYPE_ORIENTATION && event.values.length > 0) {
                    float heading = event.values[0];
                    // TODO: change it when ScreenOrientationChanged
                    heading = -heading - 90;
                    if (heading < 0) heading = heading + 360;
                    ((SurfaceViewSatellitesView)findViewById(R.id.surfaceViewGPSView)).setHeading(heading);
                    findViewById(R.id.surfaceViewGPSView).invalidate();
                }
            }
        }
        // "orientation" mode derives an angle from the accelerometer's values[0] and values[1], so
        // it needs at least three values.
        if (preferences.getString("listBearing", "gps").equals("orientation")) {
            if (findViewById(R.id.surfaceViewGPSView) != null) {
                if (event != null && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && event.values.length > 2) {
                    // TODO: change it when ScreenOrientationChanged
                    double heading;
                    // A zero x value would make the division below undefined, so it is handled
                    // apart: positive y gives -90, zero or negative y gives 90.
                    if (event.values[0] == 0) {
                        if (event.values[1] > 0) {
                            heading = -90;
                        } else {
                            heading = 90;
                        }
                    } else {
                        // Example: values (1, 1) give atan 45, so -45; values (-1, 1) give atan
                        // -45, so 45, plus 180 for the negative x half, so 225.
                        heading = -Math.toDegrees(Math.atan(event.values[1] / event.values[0]));
                        if (event.values[0] < 0) heading = heading + 180;
                    }
                    ((SurfaceViewSatellitesView)findViewById(R.id.surfaceViewGPSView)).setHeading((float) heading);
                    findViewById(R.id.surfaceViewGPSView).invalidate();
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
