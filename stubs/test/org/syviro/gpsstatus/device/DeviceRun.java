/*
 * The start: MainActivity under Robolectric, with this class playing the device's GPS receiver
 * from a text file (see stubs/device-sample.txt). It selects each tab in turn, writes a screenshot
 * of each page under target/screenshots/ and prints the values that the View page shows. Left out
 * of the default test run; run by name, as the README says.
 */
package org.syviro.gpsstatus.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.syviro.gpsstatus.MainActivity;
import org.syviro.gpsstatus.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class DeviceRun {
    private final List<String[]> fixes = new ArrayList<>();
    private GnssStatus satellites;
    private long clockMillis;

    @Test
    public void run() throws Exception {
        String input = System.getProperty("device", "stubs/device-sample.txt");
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (String line : Files.readAllLines(Paths.get(input))) {
            String[] word = line.trim().split("\\s+");
            if (word[0].equals("fix")) {
                fixes.add(word);
            } else if (word[0].equals("sat")) {
                builder.addSatellite(GnssStatus.CONSTELLATION_GPS, Integer.parseInt(word[1]), Float.parseFloat(word[2]),
                        Float.parseFloat(word[3]), Float.parseFloat(word[4]), true, true, true, false, 0, false, 0);
            }
        }
        satellites = builder.build();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The user grants fine location when asked at the first start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(123, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        ActionBar actionBar = activity.getSupportActionBar();
        File folder = new File("target/screenshots");
        folder.mkdirs();
        for (int i = 0; i < actionBar.getTabCount(); i++) {
            actionBar.selectTab(actionBar.getTabAt(i));
            settle();
            // The receiver keeps sending while a page shows, so each page gets the file's data.
            playDevice(activity);
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            // The sky view turns itself as it draws, so the frame captured is the second one.
            decor.draw(new Canvas(bitmap));
            decor.draw(new Canvas(bitmap));
            File file = new File(folder, "page" + i + "-" + actionBar.getTabAt(i).getText() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file);
            if (i == 0) {
                int[][] shown = {
                    {R.id.textViewLatitudeText, R.id.textViewLatitude}, {R.id.textViewLongitudeText, R.id.textViewLongitude},
                    {R.id.textViewAltitudeText, R.id.textViewAltitude}, {R.id.textViewAccuracyText, R.id.textViewAccuracy},
                    {R.id.textViewHeadingText, R.id.textViewHeading}, {R.id.textViewSpeedText, R.id.textViewSpeed}};
                for (int[] ids : shown) {
                    System.out.println(((TextView) activity.findViewById(ids[0])).getText() + ": "
                            + ((TextView) activity.findViewById(ids[1])).getText());
                }
            }
        }
    }

    /** Sends the satellites, then each fix with its time moved on past the fixes already sent. */
    private void playDevice(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        ShadowGpsLocationManager receiver = (ShadowGpsLocationManager) shadowOf(locationManager);
        receiver.simulateGnssStatus(satellites);
        long start = clockMillis;
        for (String[] fix : fixes) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            clockMillis = start + (long) (Double.parseDouble(fix[1]) * 1000);
            location.setTime(clockMillis);
            location.setElapsedRealtimeNanos(clockMillis * 1000000);
            location.setLatitude(Double.parseDouble(fix[2]));
            location.setLongitude(Double.parseDouble(fix[3]));
            location.setAltitude(Double.parseDouble(fix[4]));
            location.setAccuracy(Float.parseFloat(fix[5]));
            receiver.simulateLocation(location);
            settle();
        }
        clockMillis += 1000;
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
