/*
 * Checks what the application leaves in place at start: a notification channel with id
 * notification_channel, a next alarm aimed at UsageCheckAlarmReceiver, and a running
 * ActProxyService once pending services are started. It then opens MainActivity and checks the
 * first screen: state text Disconnected, four regions with the first checked, and Streaming Off as
 * the first service entry.
 */
package openvpn.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.weltadex.common.UsageCheckAlarmReceiver;
import com.weltadex.dash.actclient.ActProxyService;
import com.weltadex.dash.actclient.DashApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void applicationStartsItsPartsAndTheLauncherShowsTheEngineData() {
        DashApplication app = DashApplication.getInstance();
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("notification_channel"));
        // The alarm's operation is a PendingIntent; its shadow gives back the saved Intent, whose
        // component names the receiver class.
        assertEquals(UsageCheckAlarmReceiver.class.getName(), shadowOf(shadowOf(app.getSystemService(AlarmManager.class))
                .getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        AndroidHost.startServices();
        assertTrue(AndroidHost.service(ActProxyService.class) != null);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Disconnected", ((TextView) activity.findViewById(R.id.connection_state)).getText().toString());
        ListView regions = activity.findViewById(R.id.region_list);
        assertEquals(4, regions.getCount());
        assertTrue(regions.isItemChecked(0));
        assertEquals("Streaming Off", ((ListView) activity.findViewById(R.id.service_list)).getItemAtPosition(0));
    }
}
