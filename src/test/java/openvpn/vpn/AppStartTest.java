package openvpn.vpn;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherShowsEngineRegionsServicesAndState() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Disconnected", ((TextView) activity.findViewById(R.id.connection_state)).getText().toString());
        assertEquals(4, ((ListView) activity.findViewById(R.id.region_list)).getCount());
        assertEquals("Streaming Off", ((ListView) activity.findViewById(R.id.service_list)).getItemAtPosition(0));
    }
}
