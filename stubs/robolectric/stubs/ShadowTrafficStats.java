/*
 * Stand-in for the device's traffic counters (host, not rebuilt): a Robolectric shadow of
 * TrafficStats, named in robolectric.properties, whose bytes received by an app are what the
 * device has counted so far (setUidRxBytes) instead of Robolectric's "unsupported".
 */
package stubs;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(TrafficStats.class)
public class ShadowTrafficStats {
    private static final Map<Integer, Long> rxBytes = new HashMap<>();

    public static void setUidRxBytes(int uid, long bytes) {
        rxBytes.put(uid, bytes);
    }

    @Implementation
    protected static long getUidRxBytes(int uid) {
        return rxBytes.getOrDefault(uid, 0L);
    }
}
