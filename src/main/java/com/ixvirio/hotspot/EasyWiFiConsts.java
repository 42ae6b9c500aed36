/*
 * Holds shared constants: string identifiers and out-of-range sentinels for unknown coordinates,
 * which request code compares against exactly to leave fields out.
 */
package com.ixvirio.hotspot;

public final class EasyWiFiConsts {
	public static final String SERVICE = "com.ixvirio.hotspot.HotspotService";
	public static final String DEVICE_REGISTERED = "com.ixvirio.hotspot.deviceRegistered";
	public static final String DEVICE_UNREGISTERED = "com.ixvirio.hotspot.deviceUnregistered";
	public static final double LATITUDE_UNKNOWN = 100.0;
	public static final double LONGITUDE_UNKNOWN = 1000.0;
	public static final double ALTITUDE_UNKNOWN = -10000000.0;
}
