/*
 * Replaces TrafficStats' per-UID byte counters in tests with values set through setUidRxBytes,
 * kept in one static map that the provider's reset empties between tests. The service's scheduler
 * thread reads these counters while the test thread writes them, so every access is synchronized
 * on the class.
 */
package com.ixvirio.databooster.controller.models;

import android.net.TrafficStats;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * Robolectric's TrafficStats shadow with per-UID counters that tests can set. A UID not set is
 * UNSUPPORTED, as in the shadow it extends. Registered by UidTrafficStatsShadowProvider, so all
 * tests keep one sandbox (a shadow named in @Config would make a second one).
 */
@Implements(TrafficStats.class)
public class ShadowUidTrafficStats extends ShadowTrafficStats {

    /**
     * Keyed by UID and shared by every reader and thread in the sandbox until reset is called.
     */
    private static final Map<Integer, Long> UID_BYTES = new HashMap<Integer, Long>();

    /** Received bytes of uid; its sent bytes read as 0. */
    public static synchronized void setUidRxBytes(int uid, long bytes) {
        UID_BYTES.put(uid, bytes);
    }

    static synchronized void reset() {
        UID_BYTES.clear();
    }

    @Implementation
    protected static synchronized long getUidRxBytes(int uid) {
        Long bytes = UID_BYTES.get(uid);
        return bytes == null ? TrafficStats.UNSUPPORTED : bytes;
    }

    @Implementation
    protected static synchronized long getUidTxBytes(int uid) {
        return UID_BYTES.containsKey(uid) ? 0L : TrafficStats.UNSUPPORTED;
    }
}
