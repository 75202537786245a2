/*
 * Checks that the region list can be filtered, that selecting a row sets its accelerator, that the
 * saved region is read back, and that an unknown region falls back to Fastest.
 */
package com.weltadex.regions;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.weltadex.dash.actclient.ActAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import openvpn.vpn.MainActivity;
import openvpn.vpn.R;

@RunWith(RobolectricTestRunner.class)
public class RegionsTest {
    @Test
    public void engineRegionsAreFilteredSelectedAndRestored() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RegionsHelper regions = RegionsHelper.getInstance(main, "app_settings");
        assertEquals(Arrays.asList("Fastest", "United States", "Germany", "Japan"), regions.getRegionsArray());
        // The filter ignores case: the query AN matches the two names that contain "an".
        assertEquals(Arrays.asList("Germany", "Japan"), regions.getFilteredList("AN"));
        // A null source list gives an empty result.
        assertEquals(Collections.emptyList(), regions.getFilteredListFrom("x", null));

        ListView list = main.findViewById(R.id.region_list);
        // Position 2 is the third entry, Germany, so the click selects its accelerator.
        list.performItemClick(null, 2, 2);
        assertEquals("accel.de.example", ActAPI.getCurAccelerator());

        // What the start reads back: the saved region, not the default.
        regions.updateRegionsArray();
        assertEquals("Germany", regions.getCurrentRegion());
        assertEquals(2, regions.getRegionSelectedIndex(regions.getRegionsArray()));

        // An unknown name falls back to the first entry and its accelerator.
        regions.setCurrentRegion("Atlantis");
        assertEquals("Fastest", regions.getCurrentRegion());
        assertEquals("accel.fastest.example", ActAPI.getCurAccelerator());
    }
}
