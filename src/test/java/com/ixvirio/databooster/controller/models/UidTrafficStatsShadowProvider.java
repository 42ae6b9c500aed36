/*
 * Supplies Robolectric with one extra shadow mapping, for android.net.TrafficStats, and empties
 * the counters of ShadowUidTrafficStats whenever Robolectric resets providers between tests.
 */
package com.ixvirio.databooster.controller.models;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.annotation.Priority;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

/**
 * Puts ShadowUidTrafficStats before the framework's TrafficStats shadow (a higher priority wins)
 * and clears its counters between tests. Listed in META-INF/services of the test resources.
 */
@Priority(1)
public class UidTrafficStatsShadowProvider implements ShadowProvider {

    @Override
    public void reset(ClassTracker classTracker) {
        ShadowUidTrafficStats.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        // Names no packages of its own to instrument; only the class mapping below is supplied.
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        // One entry, from the shadowed class name to the shadow class name.
        return Collections.<Map.Entry<String, String>>singletonList(new AbstractMap.SimpleEntry<String, String>(
                "android.net.TrafficStats", ShadowUidTrafficStats.class.getName()));
    }
}
