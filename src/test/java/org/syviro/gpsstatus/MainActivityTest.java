/*
 * Builds MainActivity under Robolectric and checks how it opens. The four action-bar tabs and the
 * view pager must follow each other in both directions. Fine location must be requested with code
 * 123 only when not yet granted, and the location and GPS status listeners must appear after a
 * granted result. The location source settings screen must be started only when the GPS provider
 * is off. Each test builds its own activities on a fresh Robolectric application.
 */
package org.syviro.gpsstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

/** Opening the app: tabs and pages, the location settings prompt, and the fine-location request. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensWithFourTabsThatFollowThePages() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActionBar bar = activity.getSupportActionBar();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        String[] titles = {"View", "List", "Speed", "Settings"};
        assertEquals(titles.length, bar.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], bar.getTabAt(i).getText());
        }
        // The View page, tab 0, is made at start, so its sky view is found without selecting it.
        assertNotNull(activity.findViewById(R.id.surfaceViewGPSView));

        // Selecting tab 3 must move the pager to the Settings page, whose preference list carries
        // android.R.id.list.
        bar.selectTab(bar.getTabAt(3));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, pager.getCurrentItem());
        assertNotNull(activity.findViewById(android.R.id.list));

        // Going the other way, turning the pager must select the tab with the same index, and the
        // List page's chart must exist.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, bar.getSelectedNavigationIndex());
        assertNotNull(activity.findViewById(R.id.surfaceViewGPSList));
    }

    @Test
    public void asksForFineLocationOnlyWhenNotGrantedAndListensOnceGranted() {
        // No permission is granted in this test, so starting the activity asks for it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(123, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        ShadowLocationManager receiver = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // Nothing listens for location before the answer comes.
        assertTrue(receiver.getLocationUpdateListeners().isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A granted result with the request's own code and permissions must register exactly one
        // location listener and one GPS status listener.
        activity.onRequestPermissionsResult(123, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, receiver.getLocationUpdateListeners().size());
        assertEquals(1, receiver.getGpsStatusListeners().size());
        // With the permission now granted, a newly started activity requests nothing.
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getLastRequestedPermission());
    }

    @Test
    public void opensLocationSettingsOnlyWhenGpsIsOff() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the GPS provider as Robolectric leaves it, no other screen is started.
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity());

        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Turning the provider off makes the next activity open the location source settings.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Intent started = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.getAction());
    }
}
