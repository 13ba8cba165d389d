/*
 * Opens the Settings tab of a fresh MainActivity and clicks its preference list as a user would,
 * then checks the stored values, the summaries and what the other pages show. click finds a
 * preference by key in the list adapter and performs an item click. choose and pickColour build on
 * click to answer the list dialog or the colour picker's dialog. Several tests call start() or
 * openSettings() again to check that the next activity applies a saved value; each call replaces
 * the one held in the activity field.
 */
package org.syviro.gpsstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The settings, changed through the Settings page as a user clicks it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Set by start(). openSettings() replaces it with a new activity each time it is called.
     */
    private MainActivity activity;
    /**
     * The Settings page's preference list, found once the tab has been shown. click and the
     * summary checks read its adapter.
     */
    private ListView settings;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The default shared preferences, the same store the preference list writes to.
     */
    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /**
     * Always builds a new activity before showing tab 3, so settings refers to the newest
     * activity's list.
     */
    private void openSettings() {
        start().getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(3));
        idle();
        settings = (ListView) activity.findViewById(android.R.id.list);
    }

    /**
     * Walks the adapter for the preference with this key and clicks its row, using a freshly made
     * row view. It then idles so any dialog or change listener has run. An unknown key fails the
     * test.
     */
    private Preference click(String key) {
        ListAdapter adapter = settings.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Preference preference = (Preference) adapter.getItem(i);
            if (key.equals(preference.getKey())) {
                settings.performItemClick(adapter.getView(i, null, settings), i, adapter.getItemId(i));
                idle();
                return preference;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Clicks a list preference and the item of its dialog. */
    private Preference choose(String key, int item) {
        Preference preference = click(key);
        // The item is an index into the dialog's list of entries; the tests below use 1, 2 and 3.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
        return preference;
    }

    /** Clicks a colour preference, then in its dialog Custom, the hex digits and Select. */
    private Preference pickColour(String key, String hex) {
        Preference preference = click(key);
        // The picker is looked up in the framework fragment manager, not the support one, under
        // the tag color_ plus the key.
        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag("color_" + key);
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        EditText hexField = (EditText) dialog.findViewById(com.jaredrummler.android.colorpicker.R.id.cpv_hex);
        hexField.requestFocus();
        hexField.setText(hex);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return preference;
    }

    @Test
    public void speedOrientationChosenInSettingsTurnsTheSpeedPageAtOnce() {
        openSettings();
        // Item 3 is turned and mirrored, and its entry title appears in the summary.
        Preference orientation = choose("speedOrientation", 3);
        assertEquals("Large speed text: Turned, mirrored", orientation.getSummary().toString());
        // The large speed text exists because the Speed page, next to Settings, is made along with
        // it.
        View large = activity.findViewById(R.id.textViewSpeedLarge);
        assertEquals(180, large.getRotation(), 0);
        assertEquals(-1, large.getScaleX(), 0);
        // Item 1 keeps the mirror but drops the turn, so rotation goes back to 0 while scale stays
        // -1. The change reaches the page without a restart.
        choose("speedOrientation", 1);
        assertEquals(0, large.getRotation(), 0);
        assertEquals(-1, large.getScaleX(), 0);
    }

    @Test
    public void bearingSourceShowsItsTitleAndRefusesMagWithoutOrientationSensor() {
        openSettings();
        // Item 2 is the orientation entry. The summary shows its title, and the store holds its
        // value.
        Preference bearing = choose("listBearing", 2);
        assertEquals("Turns the sky view by: Orientation", bearing.getSummary().toString());
        assertEquals("orientation", preferences().getString("listBearing", null));

        // Item 1 is the compass, which needs an orientation sensor, and none is added in this
        // test. The choice is refused with a toast, and both the stored value and the summary keep
        // orientation.
        choose("listBearing", 1);
        assertEquals(activity.getString(R.string.message_error_nomagnetic), ShadowToast.getTextOfLatestToast());
        assertEquals("orientation", preferences().getString("listBearing", null));
        assertEquals("Turns the sky view by: Orientation", bearing.getSummary().toString());
    }

    @Test
    public void bearingSourceTakesMagWithAnOrientationSensor() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // With an orientation sensor added, the same item 1 is accepted.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        openSettings();
        Preference bearing = choose("listBearing", 1);
        assertEquals("mag", preferences().getString("listBearing", null));
        assertEquals("Turns the sky view by: Compass", bearing.getSummary().toString());
    }

    @Test
    public void storedBearingWithNoTitleShowsAsItIs() {
        // A stored value that matches no entry is shown raw in the summary. Row 0 of the list is
        // the bearing preference.
        preferences().edit().putString("listBearing", "sun").commit();
        openSettings();
        assertEquals("Turns the sky view by: sun", ((Preference) settings.getAdapter().getItem(0)).getSummary().toString());
    }

    @Test
    public void tabBarIsHiddenAndShownAtOnceAndAtTheNextStart() {
        openSettings();
        // The first click turns the tab bar off. The activity that start() builds next must also
        // hide it, so the setting is read when an activity starts.
        click("displayTabBar");
        assertFalse(activity.getSupportActionBar().isShowing());
        assertFalse(start().getSupportActionBar().isShowing());
        openSettings();
        click("displayTabBar");
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    /**
     * True when the window's flags carry the keep-screen-on bit.
     */
    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void keepScreenOnIsSetAndClearedAtOnceAndAtTheNextStart() {
        openSettings();
        // The screen is kept on by default.
        assertTrue(keepsScreenOn());
        click("noWake");
        assertFalse(keepsScreenOn());
        start();
        assertFalse(keepsScreenOn());
        openSettings();
        click("noWake");
        assertTrue(keepsScreenOn());
    }

    @Test
    public void coloursChosenInTheDialogAreStoredShownAndApplied() {
        openSettings();
        // Six hex digits are stored as an opaque colour: 336699 becomes 0xFF336699. The summary
        // shows the digits back with a #.
        Preference background = pickColour("colorBackground", "336699");
        assertEquals(0xFF336699, preferences().getInt("colorBackground", 0));
        assertEquals("Background: #336699", background.getSummary().toString());
        TextView large = (TextView) activity.findViewById(R.id.textViewSpeedLarge);
        // The large speed text's background takes the colour at once.
        assertEquals(0xFF336699, ((ColorDrawable) large.getBackground()).getColor());

        Preference text = pickColour("colorText", "FFCC00");
        assertEquals("Text: #FFCC00", text.getSummary().toString());
        assertEquals(0xFFFFCC00, large.getCurrentTextColor());

        // At the next start the pages are made in the saved colours.
        start();
        // After a restart, both the value and its label take the text colour, and the sky view's
        // parent takes the background colour.
        assertEquals(0xFFFFCC00, ((TextView) activity.findViewById(R.id.textViewLatitude)).getCurrentTextColor());
        assertEquals(0xFFFFCC00, ((TextView) activity.findViewById(R.id.textViewLatitudeText)).getCurrentTextColor());
        View skyParent = (View) activity.findViewById(R.id.surfaceViewGPSView).getParent();
        assertEquals(0xFF336699, ((ColorDrawable) skyParent.getBackground()).getColor());
    }

    @Test
    public void colourChangedAfterTheSettingsPageIsRemadeReachesTheNewActivity() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().getSupportActionBar().selectTab(controller.get().getSupportActionBar().getTabAt(3));
        idle();
        // recreate() puts a new activity in place of the old one. The colour is then committed
        // straight to the preferences, with no dialog, and the new activity's text must take it at
        // once.
        activity = controller.recreate().get();
        preferences().edit().putInt("colorText", 0xFFFFCC00).commit();
        assertEquals(0xFFFFCC00, ((TextView) activity.findViewById(R.id.textViewLatitude)).getCurrentTextColor());
    }

    /**
     * Draws the view alone into a bitmap of its own size, so pixel (1, 1) is the view's own
     * corner.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Native graphics mode makes draw() produce real pixels that the assertions can read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bothChartsDrawInTheSavedColours() {
        // Both colours are saved before the activity starts, so the charts use them from their
        // first frame.
        preferences().edit().putInt("colorBackground", 0xFF336699).putInt("colorText", 0xFFFFCC00).commit();
        start();
        View sky = activity.findViewById(R.id.surfaceViewGPSView);
        Bitmap skyBitmap = draw(sky);
        // A corner pixel of the sky view shows the background colour.
        assertEquals(0xFF336699, skyBitmap.getPixel(1, 1));
        // The dot at the centre of the plot.
        assertEquals(0xFFFFCC00, skyBitmap.getPixel(sky.getWidth() / 2, sky.getHeight() / 2));

        View list = activity.findViewById(R.id.surfaceViewGPSList);
        Bitmap listBitmap = draw(list);
        // Likewise, the list chart's corner shows the background colour.
        assertEquals(0xFF336699, listBitmap.getPixel(1, 1));
        // The grid's baseline.
        assertEquals(0xFFFFCC00, listBitmap.getPixel(list.getWidth() / 2, list.getHeight() - 35));
    }

    @Test
    public void aboutShowsTheVersionName() {
        openSettings();
        // The About entry is the last row of the list.
        Preference about = (Preference) settings.getAdapter().getItem(settings.getAdapter().getCount() - 1);
        assertEquals("Version : 1.0", about.getTitle().toString());
    }
}
