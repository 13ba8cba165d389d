/*
 * Drives MainActivity under Robolectric with fine location granted. GPS fixes and satellite lists
 * go in through the location manager's shadow and sensor events through the sensor manager's
 * shadow. The tests then read back the View page's texts, pixels of the drawn charts and the sky
 * view's rotation. Each feed helper idles the main looper afterwards, so the activity has handled
 * the event before a test asserts. Native graphics mode and the 360dp-wide xxhdpi screen (1080 px,
 * three pixels per dp) give real pixels to sample at fixed coordinates. Preferences are written
 * before start() wherever a page reads them as it is made.
 */
package org.syviro.gpsstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.syviro.gpsstatus.device.ShadowGpsLocationManager;

/** Fixes, satellites and sensors reaching the pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class GpsPagesTest {
    /**
     * The activity under test. It is set by start() and read by text(), drawWindow() and
     * skyRotation(), so start() must run before any of those.
     */
    private MainActivity activity;

    /**
     * Grants fine location first. MainActivityTest shows that without it the activity asks for the
     * permission and registers no location listener until a result arrives. setup() takes the
     * activity through create, start and resume.
     */
    private MainActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /**
     * commit() writes synchronously, so an activity or page made right afterwards already sees the
     * value.
     */
    private static void setPreference(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    /**
     * Casts the location manager's shadow to ShadowGpsLocationManager, whose simulateLocation and
     * simulateGnssStatus calls feed the activity.
     */
    private static ShadowGpsLocationManager receiver() {
        return (ShadowGpsLocationManager) shadowOf(
                (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Builds a GPS fix at the given place and time. The seconds value sets both the wall-clock
     * time in ms and the elapsed-realtime clock in ns, so 105.5 s becomes 105500 ms and
     * 105500000000 ns. Altitude and accuracy are fixed at 35.456 m and 4 m, which the first test
     * reads back rounded.
     */
    private static void fix(double latitude, double longitude, double seconds) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(35.456);
        location.setAccuracy(4);
        location.setTime((long) (seconds * 1000));
        location.setElapsedRealtimeNanos((long) (seconds * 1000000000L));
        receiver().simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each satellite as {prn, snr, elevation, azimuth}. */
    private static void satellites(float[]... satellites) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        // Each entry is added as a GPS satellite with the ephemeris, almanac and used-in-fix flags
        // set and no carrier frequency or baseband value. The SNR goes in as the C/N0, and the PRN
        // is cast from float to int.
        for (float[] s : satellites) {
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, (int) s[0], s[1], s[2], s[3], true, true, true, false, 0, false, 0);
        }
        // One status carries the whole list. That is why a later call with a single entry leaves a
        // lone satellite for the "no spread" checks.
        receiver().simulateGnssStatus(builder.build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only valid after start(), and only for TextView ids on pages that have already been made.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Draws the whole window, as the device does. */
    private Bitmap drawWindow() {
        // Draws the whole window into a bitmap the size of the decor view. The draw pass runs
        // every view's onDraw, which is also where the sky view applies its heading.
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The part of the drawn window that the view covers. */
    private Bitmap draw(View view) {
        // Crops the full window at the view's position in the window, so the parent's background
        // behind the view shows in the result.
        int[] at = new int[2];
        Bitmap window = drawWindow();
        view.getLocationInWindow(at);
        return Bitmap.createBitmap(window, at[0], at[1], view.getWidth(), view.getHeight());
    }

    /** The sky view's rotation once it has drawn, as onDraw applies the heading. */
    private float skyRotation() {
        // The bitmap is discarded; only the rotation that drawing leaves on the sky view is
        // wanted.
        drawWindow();
        return activity.findViewById(R.id.surfaceViewGPSView).getRotation();
    }

    @Test
    public void firstFixShowsPositionAndLaterFixesHeadingAndSpeed() {
        start();
        // The Speed page is made once its neighbour, the List page, is chosen.
        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(1));
        shadowOf(Looper.getMainLooper()).idle();
        fix(48.12345678, 2.5, 100);
        // 48.12345678 is shown to four places and rounds up to 48.1235. Altitude 35.456 is shown
        // to two places as 35.46, and accuracy 4 as 4.0 with a metre unit.
        assertEquals("48.1235", text(R.id.textViewLatitude));
        assertEquals("2.5000", text(R.id.textViewLongitude));
        assertEquals("35.46", text(R.id.textViewAltitude));
        assertEquals("4.0 m", text(R.id.textViewAccuracy));
        // A single fix has no earlier point to compare with, so heading and speed stay empty.
        assertEquals("", text(R.id.textViewHeading));
        assertEquals("", text(R.id.textViewSpeed));

        // 0.00045 degrees of latitude north is 50.04 m; over 5 s that is 36.03 km/h.
        fix(48.12390678, 2.5, 105);
        // 50.04 m over 5 s is 10.008 m/s, and times 3.6 that is 36.03 km/h. The large text on the
        // Speed page must match the small one.
        assertEquals("36.03 km/h", text(R.id.textViewSpeed));
        assertEquals("36.03 km/h", text(R.id.textViewSpeedLarge));
        // Fixes half a second apart: 5.00 m over 0.5 s.
        fix(48.12395178, 2.5, 105.5);
        // 0.000045 degrees is 5.004 m; over 0.5 s that is again 10.008 m/s, or 36.03 km/h, so the
        // text does not change.
        assertEquals("36.03 km/h", text(R.id.textViewSpeed));
    }

    @Test
    public void headingIsTheNegatedBearingWrappedIntoACircle() {
        start();
        fix(48, 2, 100);
        fix(48, 2.001, 105);   // east, bearing about 90
        // A bearing of 90 negated is -90, which is wrapped into the circle as 270.
        assertEquals("270.00 °", text(R.id.textViewHeading));
        fix(47.999, 2.001, 110);   // south, bearing 180 or -180
        // Negating 180 gives -180, which wraps to 180; negating -180 gives 180. Either way the
        // text reads 180.00.
        assertEquals("180.00 °", text(R.id.textViewHeading));
        fix(48, 2, 115);   // north-west, bearing about -34
        // The degree suffix is stripped before the number is parsed.
        float heading = Float.parseFloat(text(R.id.textViewHeading).replace(" °", ""));
        // From (47.999, 2.001) to (48, 2), 0.001 degrees north is about 111 m and 0.001 degrees
        // west about 74 m at this latitude. That gives a bearing near -34, whose negation is near
        // 34, so a 1-degree tolerance covers the rounding.
        assertEquals(34, heading, 1);
    }

    @Test
    public void skyViewDrawsEachHeardSatelliteFromRedToGreenAtItsPlace() {
        start();
        // Weak in the west, strong in the east, and one unheard (SNR 0) in the south.
        satellites(new float[] {3, 20, 45, 270}, new float[] {5, 40, 45, 90}, new float[] {7, 0, 45, 180});
        View sky = activity.findViewById(R.id.surfaceViewGPSView);
        Bitmap bitmap = draw(sky);
        // The plot is the largest square centred in the view. side is the shorter dimension, and
        // left and top are the margins left over on the longer one.
        int side = Math.min(sky.getWidth(), sky.getHeight());
        float left = (sky.getWidth() - side) / 2f;
        float top = (sky.getHeight() - side) / 2f;
        // A satellite sits (side/2 - 5) × cos(elevation) from the centre, with the 5 px being a
        // margin inside the radius. At 45 degrees that is about 0.707 of that radius.
        float reach = (side / 2f - 5) * (float) Math.cos(Math.toRadians(45));
        int centreX = (int) (left + side / 2f);
        int centreY = (int) (top + side / 2f);
        // Just above each satellite's centre, clear of its PRN and of the east-west line.
        assertEquals(Color.GREEN, bitmap.getPixel((int) (centreX + reach), centreY - 22));
        assertEquals(Color.RED, bitmap.getPixel((int) (centreX - reach), centreY - 22));
        // White is expected at the unheard satellite's place, the colour the list test below also
        // expects where no bar is drawn. The sample is offset sideways by 22 px to avoid the PRN
        // text.
        assertEquals(Color.WHITE, bitmap.getPixel(centreX + 22, (int) (centreY + reach)));
        // A lone satellite has no spread to scale by, and is drawn as the strongest.
        satellites(new float[] {5, 20, 45, 90});
        assertEquals(Color.GREEN, draw(sky).getPixel((int) (centreX + reach), centreY - 22));
    }

    @Test
    public void listDrawsOneBarPerHeardSatelliteAsFarAsTheWidthGoes() {
        start().getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(1));
        // Runs the main looper's tasks due within the next second, so the List page exists before
        // the satellites are sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The second satellite is unheard; the other twelve have SNR 50 down to 39.
        float[][] sky = new float[13][];
        // snr is decremented only for heard entries. So i=0 gets 50, i=1 gets 0, i=2 gets 49, and
        // so on down to i=12 with 39.
        for (int i = 0, snr = 50; i < sky.length; i++) {
            sky[i] = new float[] {i + 1, i == 1 ? 0 : snr--, 30, 10 * i};
        }
        satellites(sky);
        View list = activity.findViewById(R.id.surfaceViewGPSList);
        Bitmap bitmap = draw(list);
        // 45 px up from the bottom, a row that each drawn bar in this test is expected to cross.
        int y = list.getHeight() - 45;
        // Slot 0, from x 0 to 99, holds SNR 50, the highest, hence green.
        assertEquals(Color.GREEN, bitmap.getPixel(50, y));
        // Slot 1 holds the third satellite, drawn, not the unheard one.
        assertNotEquals(Color.WHITE, bitmap.getPixel(150, y));
        // At 1080 px, ten slots of 100 px fit; the eleventh bar is not drawn.
        assertNotEquals(Color.WHITE, bitmap.getPixel(950, y));
        // x 950 lies in slot 9, which holds the tenth heard satellite with SNR 41. The eleventh
        // slot would run from 1000 to 1099, past the 1080 px edge, so x 1050 is expected to stay
        // white.
        assertEquals(Color.WHITE, bitmap.getPixel(1050, y));
        // A lone satellite has no spread to scale by, and is drawn as the strongest.
        satellites(new float[] {5, 20, 45, 90});
        assertEquals(Color.GREEN, draw(list).getPixel(50, y));
    }

    @Test
    public void skyViewTurnsWithTheGpsHeadingOnlyInGpsMode() {
        start();
        fix(48, 2, 100);
        fix(47.999, 2, 105);
        // From (48, 2) to (47.999, 2) is due south: bearing 180 and heading 180, and the sky view
        // turns by that heading.
        assertEquals(180, skyRotation(), 0.01);

        setPreference("listBearing", "manual");
        // This fix heads north, bearing 0, which would turn the view to 0 in GPS mode. In manual
        // mode the rotation stays at 180.
        fix(48, 2, 110);
        assertEquals(180, skyRotation(), 0.01);
    }

    private static ShadowSensorManager sensors() {
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    /**
     * Adds a sensor of the given type to the shadow sensor manager. Tests call it before start()
     * when the activity must find the sensor as it starts.
     */
    private static Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors().addSensor(sensor);
        return sensor;
    }

    /**
     * Delivers the given values to the sensor manager's listeners as an event from that sensor.
     * The tests then check which sensor types the activity acts on.
     */
    private static void send(Sensor sensor, float... values) {
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
    }

    @Test
    public void skyViewTurnsWithTheOrientationSensorInMagMode() {
        Sensor orientation = addSensor(Sensor.TYPE_ORIENTATION);
        setPreference("listBearing", "mag");
        start();
        send(orientation, 0, 0, 0);
        // Both readings fit a rotation of 270 minus the azimuth: 270 - 0 = 270 and 270 - 100 =
        // 170.
        assertEquals(270, skyRotation(), 0.01);
        send(orientation, 100, 0, 0);
        assertEquals(170, skyRotation(), 0.01);
        // The accelerometer's events are not read as a compass.
        send(addSensor(Sensor.TYPE_ACCELEROMETER), 0, 5, 9.8f);
        assertEquals(170, skyRotation(), 0.01);
    }

    @Test
    public void skyViewTurnsWithTheAccelerometerInOrientationMode() {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        setPreference("listBearing", "orientation");
        start();
        // Each row is the accelerometer's x, its y and the expected rotation; z is held at 9.8 in
        // every event.
        float[][] xyAndRotation = {{0, 5, -90}, {0, -5, 90}, {1, 1, -45}, {-1, 1, 225}};
        for (float[] c : xyAndRotation) {
            send(accelerometer, c[0], c[1], 9.8f);
            assertEquals(c[2], skyRotation(), 0.01);
        }
        // The orientation sensor's events are not read as the accelerometer's.
        send(addSensor(Sensor.TYPE_ORIENTATION), 100, 0, 0);
        // 225 is the rotation left by the last accelerometer row, and the orientation event must
        // leave it unchanged.
        assertEquals(225, skyRotation(), 0.01);
    }

    @Test
    public void aDestroyedActivityGetsNoMoreUpdates() {
        // An orientation sensor is present, so the first activity is expected to register as a
        // sensor listener.
        addSensor(Sensor.TYPE_ORIENTATION);
        start();
        // A second activity, started with the permission that start() granted, is built and then
        // destroyed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.destroy();
        // One listener of each kind means the destroyed activity removed its own and left the
        // first activity's in place.
        assertEquals(1, receiver().getLocationUpdateListeners().size());
        assertEquals(1, receiver().getGpsStatusListeners().size());
        // The activity object itself is the registered sensor listener.
        assertTrue(sensors().hasListener(activity));
        assertFalse(sensors().hasListener(controller.get()));
    }

    private static void drag(View view, float x, float... ys) {
        // Sends one ACTION_DOWN at the first y, then one ACTION_MOVE for each further y, all at
        // the same x and 1 ms apart. No ACTION_UP is sent.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, ys[0], 0));
        for (int i = 1; i < ys.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i, MotionEvent.ACTION_MOVE, x, ys[i], 0));
        }
    }

    @Test
    public void skyViewTurnsADegreeAMoveByHandInManualModeOnly() {
        start();
        View sky = activity.findViewById(R.id.surfaceViewGPSView);
        // Three quarters of the width falls in the right half; a quarter, used below, falls in the
        // left half.
        float right = sky.getWidth() * 0.75f;
        drag(sky, right, 100, 300, 500);
        // The default bearing mode is not manual, so dragging leaves the rotation at 0.
        assertEquals(0, skyRotation(), 0.01);

        setPreference("listBearing", "manual");
        // Down on the right half turns clockwise, a degree a move whatever the distance.
        drag(sky, right, 100, 300, 500);
        // Two moves give 2 degrees, even though each move covers 200 px.
        assertEquals(2, skyRotation(), 0.01);
        // Up on the right half and down on the left turn back, then wrap below 0 to 360 and on.
        drag(sky, right, 500, 400, 300);
        drag(sky, sky.getWidth() * 0.25f, 100, 200);
        // The upward right-half drag makes two moves back to 0. The downward left-half drag then
        // makes one move below 0, which is expected to read 360.
        assertEquals(360, skyRotation(), 0.01);
        drag(sky, right, 100, 200);
        // A single clockwise move from 360 is expected to read 0.
        assertEquals(0, skyRotation(), 0.01);
    }

    @Test
    public void speedPageIsTurnedAndMirroredAsSavedWhenMade() {
        // Each row is a saved value, the expected rotation and the expected horizontal scale,
        // where -1 mirrors the text.
        String[][] orientations = {{"norm", "0", "1"}, {"norm_mirror", "0", "-1"}, {"turn", "180", "1"}, {"turn_mirror", "180", "-1"}};
        for (String[] o : orientations) {
            setPreference("speedOrientation", o[0]);
            // A fresh activity is built for each value, so the Speed page is made after the
            // preference is saved.
            start().getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(2));
            shadowOf(Looper.getMainLooper()).idle();
            View large = activity.findViewById(R.id.textViewSpeedLarge);
            assertEquals(o[0], Float.parseFloat(o[1]), large.getRotation(), 0);
            assertEquals(o[0], Float.parseFloat(o[2]), large.getScaleX(), 0);
        }
    }
}
