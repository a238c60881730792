package com.elteren.hkgovjob;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsDrawerAndCivilServiceList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.drawer_layout));
        JobListingFragment list = (JobListingFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        assertTrue(list.mIsCivilService);
        assertEquals(activity.getString(R.string.app_name), activity.getActionBar().getTitle());
    }
}
