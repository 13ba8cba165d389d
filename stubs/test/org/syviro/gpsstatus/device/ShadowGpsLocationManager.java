/*
 * Stand-in for the device's GPS receiver, as the legacy GpsStatus API reports it. Robolectric's
 * own LocationManager shadow refuses GpsStatus listeners above API 30, has no getGpsStatus and
 * sends simulated satellites to GnssStatus callbacks alone. Registered for every run in
 * robolectric.properties.
 */
package org.syviro.gpsstatus.device;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {
    /** Android blocks the GpsStatus API for apps that target a later SDK than this. */
    private static final int LAST_GPS_STATUS_SDK = 30;
    private final List<GpsStatus.Listener> gpsListeners = new ArrayList<>();
    private GnssStatus lastStatus;

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > LAST_GPS_STATUS_SDK) {
            throw new UnsupportedOperationException("GpsStatus APIs not supported, please use GnssStatus APIs instead");
        }
        gpsListeners.add(listener);
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsListeners.remove(listener);
    }

    @Override
    public List<GpsStatus.Listener> getGpsStatusListeners() {
        return gpsListeners;
    }

    /** Answers from the last simulated status, or hands the given status back before any. */
    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        return lastStatus == null ? status : GpsStatus.create(lastStatus, 0);
    }

    /** Keeps the status for getGpsStatus and tells every GpsStatus listener of it. */
    @Override
    public void simulateGnssStatus(GnssStatus status) {
        lastStatus = status;
        super.simulateGnssStatus(status);
        for (GpsStatus.Listener listener : new ArrayList<>(gpsListeners)) {
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
    }
}
