package org.syviro.gpsstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.app.ActionBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void opensWithFourTabsInOrder() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(4, bar.getTabCount());
        assertEquals("View", bar.getTabAt(0).getText());
        assertNotNull(activity.findViewById(R.id.surfaceViewGPSView));
    }
}
