/*
 * Reports mobile-data and Wi-Fi byte totals for the device by combining kernel interface counters
 * with offsets persisted in shared preferences. Static state is refreshed by interface add and
 * remove events, AP mode switches, and an alarm-driven poll on a background thread that
 * reschedules itself. Each TrafficStats instance takes one snapshot at construction, computing a
 * mobile and a Wi-Fi total from that state. The shared snapshot maps are read and written from
 * several threads, and two lock objects guard them.
 */
package com.ixvirio.hotspot;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class TrafficStats {

	/**
	 * Intent action for the one-shot alarm set by schedulePeriodicCheck; the broadcast is limited
	 * to this app's package.
	 */
	public static final String DO_PERIODIC_MOBILE_STATS_POLL =
		"com.ixvirio.hotspot.DO_PERIODIC_MOBILE_STATS_POLL";

	// ----------------------------------------------------------------
	//
	// Static methods to gather statistics from the system.
	//
	// Byte counts are read per interface from /proc/net/dev.  Mobile totals
	// are built from the initially seen interfaces, interfaces added later
	// (counted as deltas from the moment they appeared), and the traffic of
	// interfaces that have since been removed, which is kept in shared
	// preferences.  While AP mode is enabled, traffic over the Wi-Fi
	// interface is counted as mobile traffic and moved out of the Wi-Fi
	// totals when AP mode is disabled again.
	//

	private static final String STATS_POLLING_FILE = "/proc/net/dev";
	private static final String WIFI_IFACE_FILE = "/proc/net/wireless";
	private static final String TAG = TrafficStats.class.getSimpleName();
	
	private static final String REMOVED_IFACE_DATA_RX = "removed-iface-data-rx";
	private static final String REMOVED_IFACE_DATA_TX = "removed-iface-data-tx";

	private static final String REMOVED_WIFI_RX = "removed-wifi-rx";
	private static final String REMOVED_WIFI_TX = "removed-wifi-tx";

	/**
	 * Most recent read of the counters, replaced on construction, AP mode switches and interface
	 * additions; getMobileStats and getWifiStats read from it first.
	 */
	static private volatile HashMap<String, Stats> latestStats;
	/**
	 * Last read taken by the periodic poll, used as a fallback when an interface is absent from
	 * latestStats, for example after it has gone down.
	 */
	static private volatile HashMap<String, Stats> latestPolledStats;
	/**
	 * Baseline interface set, loaded lazily on first use; entries are removed once their traffic
	 * has been moved into the persisted removed totals.
	 */
	static private volatile HashMap<String, Stats> initialIfaces;
	/**
	 * Counters of interfaces that appeared after the baseline, recorded when they appeared so only
	 * later traffic is counted; set to null rather than left empty.
	 */
	static private volatile HashMap<String, Stats> addedIfaces;
	
	/**
	 * Checked in order, so the first name present in a map is taken as the Wi-Fi interface.
	 */
	static private final String[] WIFI_INTERFACES =
		{ "wlan0", "eth0", "tiwlan0" };

	/**
	 * Filtered out while parsing, so these names never appear in any of the snapshot maps.
	 */
	static private final String[] IGNORED_INTERFACES =
		{
			"lo", "sit0", "dummy0", "usb0", "usb1", "svnet0", "vip0",
			"ifb0", "ifb1", "ip6tnl0", "gre0", "tunl0", "ipddp0",
			"gannet0", "muxtest_net", "tun", "p2p0", "m.wlan0" };
	private static final String[] MOBILE_INTERFACES =
		{	"rmnet0", "pdp0", "rmnet_sdio0", "rmnet_usb0", "ppp0",
			"vsnet0", "ccmni0", "qmi0", "lte0", "wimax0",
			"rmnet1", "rmnet2", "rmnet3", "cdma_rmnet0", "cdma_rmnet4"
		};

	/**
	 * When true, getWifiStats returns the frozen start snapshot and getMobileStats adds the Wi-Fi
	 * traffic since that snapshot.
	 */
	private static boolean AP_MODE = false;
	/**
	 * Wi-Fi totals, already adjusted for removed Wi-Fi traffic, captured when AP mode was turned
	 * on.
	 */
	private static Stats ap_mode_wifi_start;
	
	/**
	 * Any failure leaves both totals null, which the getters report as zero. The lock keeps the
	 * two totals consistent with the same latestStats.
	 */
	public TrafficStats(Context ctx) {
		try {
			latestStats = loadLatestInfo();
			synchronized (latestStatsLock) {
				this.mobileStats = getMobileStats(ctx);
				this.wifiStats = getWifiStats(ctx);
			}
		}
		catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception while loading latest info: " + e);
			latestStats = null;
			mobileStats = null;
			wifiStats = null;
		}
	}
	
	private Stats mobileStats;
	
	private Stats wifiStats;

	/**
	 * Returns 0 when no snapshot exists or the sum went negative; the same clamping applies to the
	 * other three getters.
	 */
	public long getMobileRxBytes() {
		return mobileStats == null || mobileStats.received < 0 ? 0 : mobileStats.received;
	}

	public long getMobileTxBytes() {
		return mobileStats == null || mobileStats.transmitted < 0 ? 0 : mobileStats.transmitted;
	}

	public long getWifiRxBytes() {
		return wifiStats == null || wifiStats.received < 0 ? 0 : wifiStats.received;
	}

	public long getWifiTxBytes() {
		return wifiStats == null || wifiStats.transmitted < 0 ? 0 : wifiStats.transmitted;
	}
	
	static private void initialize() {
		Hotspot.hotspotLog(TAG, "initialize");

		initialIfaces = loadLatestInfo();
	}

	/**
	 * Only schedules the first alarm; later ones are scheduled by doPeriodicPoll after each poll.
	 */
	static void startPeriodicCheck(Context ctx) {
		Hotspot.hotspotLog(TAG, "startPeriodicCheck");

		schedulePeriodicCheck(ctx);
	}

	/**
	 * Sets a single non-repeating RTC alarm at now plus the configured period in seconds, e.g. a
	 * period of 60 gives 60000 ms from now. A configured value of -1 schedules nothing, which also
	 * ends the poll chain.
	 */
	static private void schedulePeriodicCheck(Context ctx) {
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		Intent doAlarm = new Intent(DO_PERIODIC_MOBILE_STATS_POLL);
		doAlarm.setPackage(ctx.getPackageName());
		ClientConfigurationManager ccm = ClientConfigurationManager.getInstance(ctx);
		long pollingTime = ccm.getConfiguredIntegerParameter("traffic_stats_polling_period", false);
		if (pollingTime != -1) {
			am.set(AlarmManager.RTC, HotspotUtil.timeNow() + (1000*pollingTime), PendingIntent.getBroadcast(ctx, 0, doAlarm, 0));
		}
	}

	/**
	 * Reads the counters only while an active network exists, leaving the previous poll in place
	 * otherwise, and always schedules the next alarm so polling continues.
	 */
	static void doPeriodicPoll(final Context ctx) {
		Thread doPeriodicPollThread = new Thread() {
			public void run() {
				ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
				final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
				if (networkInfo != null) {
					TrafficStats.latestPolledStats = loadLatestInfo();
				}
				TrafficStats.schedulePeriodicCheck(ctx);
			}
		};
		doPeriodicPollThread.start();
	}

	/**
	 * Repeated calls with the same value do nothing, because each branch also checks the current
	 * AP_MODE.
	 */
	static void setAPModeEnabled(Context ctx, boolean enabled) {
		if (enabled && !AP_MODE) {
			latestStats = loadLatestInfo();  // Start over with this.
			// getWifiStats is called before AP_MODE is set, so the snapshot holds real counters
			// rather than an earlier frozen copy.
			ap_mode_wifi_start = new Stats(getWifiStats(ctx));
			AP_MODE = true;
		}
		if (!enabled && AP_MODE) {
			latestStats = loadLatestInfo();  // Start over with this.
			synchronized (latestStatsLock) {
				// AP_MODE must be false before getWifiStats runs, otherwise it would return the
				// start snapshot and the difference would be zero.
				AP_MODE = false;
				if (ap_mode_wifi_start != null) {
					Stats sNow = getWifiStats(ctx);
					if (sNow != null) {
						long rx = sNow.received - ap_mode_wifi_start.received;
						long tx = sNow.transmitted - ap_mode_wifi_start.transmitted;
						// Example: start 10000/4000, now 13000/6000 gives 3000/2000, added to both
						// the mobile and the Wi-Fi removed totals so the traffic moves from Wi-Fi
						// to mobile. If either difference is zero or negative, nothing is moved.
						if (rx > 0 && tx > 0) {
							setMobileRxRemovedIfaceStats(ctx, getMobileRxRemovedIfaceStats(ctx) + rx);
							setMobileTxRemovedIfaceStats(ctx, getMobileTxRemovedIfaceStats(ctx) + tx);
							setWifiRxRemovedStats(ctx, getWifiRxRemovedStats(ctx) + rx);
							setWifiTxRemovedStats(ctx, getWifiTxRemovedStats(ctx) + tx);
						}
					}
					ap_mode_wifi_start = null;
				}
			}
		}
	}

	/**
	 * Lock order is latestStatsLock then addedIfacesLock, as interfaceAdded takes them.
	 */
	private static Object latestStatsLock = new Object();
	private static Object addedIfacesLock = new Object();
	/**
	 * Records the counters of newly appeared interfaces as baselines for later deltas. The first
	 * pass takes at most one known mobile name that is new; only if none matches does the second
	 * pass record every new non-Wi-Fi interface.
	 */
	static void interfaceAdded() {
		if (initialIfaces == null) {
			initialize();
		}
		if (addedIfaces == null) {
			addedIfaces = new HashMap<String, Stats>();
		}
		latestStats = loadLatestInfo();
		synchronized (latestStatsLock) {
			synchronized (addedIfacesLock) {
				Set<String> latestIfaces = latestStats.keySet();
				int i;
				for (i = 0; i < MOBILE_INTERFACES.length; ++i) {
					String ifaceName = MOBILE_INTERFACES[i];
					if (latestIfaces.contains(ifaceName) &&
							initialIfaces.get(ifaceName) == null &&
							!addedIfaces.keySet().contains(ifaceName)) {
						addedIfaces.put(ifaceName, latestStats.get(ifaceName));
						break;
					}
				}
				// The loop index reaches the array length only when no break happened, i.e. no
				// known mobile interface was new.
				if (i == MOBILE_INTERFACES.length) {
					// Possible mobile interface not known
					for (String ifaceName : latestIfaces) {
						if (initialIfaces.get(ifaceName) == null &&
								!isWifiInterface(ifaceName)  &&
								!addedIfaces.keySet().contains(ifaceName)) {
							addedIfaces.put(ifaceName, latestStats.get(ifaceName));
						}
					}
				}
				// Callers test addedIfaces for null before iterating, so an empty map is turned
				// into null.
				if (addedIfaces.isEmpty()) {
					addedIfaces = null;
				}
			}
		}
	}

	/**
	 * Moves traffic of vanished interfaces into the persisted mobile removed totals. Added
	 * interfaces are checked first; initial interfaces are checked only if no added one has
	 * vanished.
	 */
	static void interfaceRemoved(Context ctx) {
		HashMap<String, Stats> newLatest = loadLatestInfo();
		boolean found = false;
		if (addedIfaces != null) {
			synchronized (addedIfacesLock) {
				Iterator<String> addedIt = addedIfaces.keySet().iterator();
				while (addedIt.hasNext()) {
					String ifaceName = addedIt.next();
					if (newLatest.get(ifaceName) == null) {
						found = true;
						Stats beforeDevStats = addedIfaces.get(ifaceName);
						Stats newStats = newLatest.get(ifaceName);
						if (newStats != null) {
							long rx = newStats.received - beforeDevStats.received;
							long tx = newStats.transmitted - beforeDevStats.transmitted;
							setMobileRxRemovedIfaceStats(ctx, getMobileRxRemovedIfaceStats(ctx) + rx);
							setMobileTxRemovedIfaceStats(ctx, getMobileTxRemovedIfaceStats(ctx) + tx);
						}
						else if (latestPolledStats != null) {
							// The difference between the last polled counters and the baseline is
							// the traffic seen since the interface appeared.
							Stats polledStats = latestPolledStats.get(ifaceName);
							if (polledStats != null) {
								long rx = polledStats.received - beforeDevStats.received;
								long tx = polledStats.transmitted - beforeDevStats.transmitted;
								setMobileRxRemovedIfaceStats(ctx, getMobileRxRemovedIfaceStats(ctx) + rx);
								setMobileTxRemovedIfaceStats(ctx, getMobileTxRemovedIfaceStats(ctx) + tx);
							}
						}
						// Removing through the iterator keeps the loop valid while the map
						// shrinks.
						addedIt.remove();
					}
				}
				if (addedIfaces.isEmpty()) {
					addedIfaces = null;
				}
			}
		}
		if (!found && initialIfaces != null) {
			synchronized (latestStatsLock) {
				Iterator<String> initialIt = initialIfaces.keySet().iterator();
				while (initialIt.hasNext()) {
					String ifaceName = initialIt.next();
					// Wi-Fi interfaces are skipped because their traffic is handled through the AP
					// mode logic.
					if (newLatest.get(ifaceName) == null && !isWifiInterface(ifaceName)) {
						Stats newStats = latestStats != null ? latestStats.get(ifaceName) : null;
						if (newStats == null && latestPolledStats != null) {
							newStats = latestPolledStats.get(ifaceName);
						}
						if (newStats != null) {
							// Initial interfaces count from zero, so their whole counters are
							// added.
							long rx = newStats.received;
							long tx = newStats.transmitted;
							setMobileRxRemovedIfaceStats(ctx, getMobileRxRemovedIfaceStats(ctx) + rx);
							setMobileTxRemovedIfaceStats(ctx, getMobileTxRemovedIfaceStats(ctx) + tx);
						}
						// Dropping the entry stops getMobileStats from counting it again on top of
						// the persisted total.
						initialIt.remove();
					}
				}
			}
		}
	}

	/**
	 * Clears all four persisted totals, so later sums start again from the raw interface counters.
	 */
	static void onShutDown(Context ctx) {
		setMobileRxRemovedIfaceStats(ctx, 0);
		setMobileTxRemovedIfaceStats(ctx, 0);
		setWifiRxRemovedStats(ctx, 0);
		setWifiTxRemovedStats(ctx, 0);
	}

	/**
	 * Sums, in order: initial known mobile interfaces, deltas of added interfaces, all non-Wi-Fi
	 * interfaces if the sum is still zero, AP mode Wi-Fi traffic, and the persisted removed
	 * totals. Example: rmnet0 at 1000/200, ppp0 added at 50/10 and now 150/40, removed totals
	 * 500/100, gives 1600/330. Returns null when latestStats is null.
	 */
	static private Stats getMobileStats(Context ctx) {
		if (latestStats != null) {
			if (initialIfaces == null) {
				initialize();
			}
			long rx = 0;
			long tx = 0;
			for (int i = 0; i < MOBILE_INTERFACES.length; ++i) {
				String ifaceName = MOBILE_INTERFACES[i];
				Stats initDevStats = initialIfaces.get(ifaceName);
				if (initDevStats != null) {
					Stats l = latestStats.get(ifaceName);
					if (l != null) {
						rx += l.received;
						tx += l.transmitted;
					}
					else if (latestPolledStats != null) {
						Stats p = latestPolledStats.get(ifaceName);
						if (p != null) {
							rx += p.received;
							tx += p.transmitted;
						}
					}
				}
			}
			if (addedIfaces != null) {
				synchronized (addedIfacesLock) {
					for (String ifaceName : addedIfaces.keySet()) {
						Stats beforeDevStats = addedIfaces.get(ifaceName);
						Stats newStats = latestStats.get(ifaceName);
						if (newStats != null) {
							rx += newStats.received - beforeDevStats.received;
							tx += newStats.transmitted - beforeDevStats.transmitted;
						}
						else if (latestPolledStats != null) {
							Stats polledStats = latestPolledStats.get(ifaceName);
							if (polledStats != null) {
								rx += polledStats.received - beforeDevStats.received;
								tx += polledStats.transmitted - beforeDevStats.transmitted;
							}
						}
					}
				}
			}
			// Fallback when no known mobile interface has traffic: every non-Wi-Fi interface from
			// the latest read is counted.
			if (rx == 0 && tx == 0) {
				Set<String> latestIfaces = latestStats.keySet();
				for (String ifaceName : latestIfaces) {
					if (!isWifiInterface(ifaceName)) {
						Stats s = latestStats.get(ifaceName);
						rx += s.received;
						tx += s.transmitted;
					}
				}
			}
			// Second fallback, using the polled read, applied only if the latest read still gave
			// zero.
			if (latestPolledStats != null) {
				if (rx == 0 && tx == 0) {
					Set<String> latestIfaces = latestPolledStats.keySet();
					for (String ifaceName : latestIfaces) {
						if (!isWifiInterface(ifaceName)) {
							Stats s = latestPolledStats.get(ifaceName);
							rx += s.received;
							tx += s.transmitted;
						}
					}
				}
			}
			if (AP_MODE) {
				if (ap_mode_wifi_start != null) {
					String ifaceName = getWifiIfaceName();
					if (ifaceName != null) {
						Stats l = latestStats.get(ifaceName);
						if (l != null) {
							Stats sStart = ap_mode_wifi_start;
							// Wi-Fi traffic since AP mode started counts as mobile. The removed
							// Wi-Fi amount is subtracted because the start snapshot was already
							// reduced by it.
							rx += l.received - getWifiRxRemovedStats(ctx) - sStart.received;
							tx += l.transmitted - getWifiTxRemovedStats(ctx) - sStart.transmitted;
						}
					}
				}
			}
			// Added last, so traffic of removed interfaces and earlier AP sessions is always
			// included.
			rx += getMobileRxRemovedIfaceStats(ctx);
			tx += getMobileTxRemovedIfaceStats(ctx);

			return new Stats(rx,tx);
		}
		return null;
	}

	/**
	 * In AP mode returns a copy of the start snapshot, keeping the Wi-Fi total fixed. Otherwise it
	 * looks up the Wi-Fi interface by known names in the latest and then the polled read, then by
	 * the name from /proc/net/wireless, and reduces it by the persisted removed Wi-Fi totals.
	 */
	static private Stats getWifiStats(Context ctx) {
		Stats s = null;
		if (latestStats != null) {
			if (AP_MODE) {
				if (ap_mode_wifi_start != null) return new Stats(ap_mode_wifi_start);
			}
			if (s == null) {
				for (int i = 0; i < WIFI_INTERFACES.length; ++i) {
					s = latestStats.get(WIFI_INTERFACES[i]);
					if (s != null) break;
				}
			}
			if (s == null) {
				if (latestPolledStats != null) {
					for (int i = 0; i < WIFI_INTERFACES.length; ++i) {
						s = latestPolledStats.get(WIFI_INTERFACES[i]);
						if (s != null) break;
					}
				}
			}
			if (s == null) {
				// Still not found, fall back to the interface listed in
				// /proc/net/wireless.
				String ifaceName = getWifiIfaceName();
				if (ifaceName != null) {
					s = latestStats.get(ifaceName);
					if (s == null && latestPolledStats != null) {
						s = latestPolledStats.get(ifaceName);
					}
				}
			}
			if (s != null) {
				// Subtract the Wi-Fi traffic that was moved over to the mobile
				// totals while in AP mode.
				long rx = getWifiRxRemovedStats(ctx);    // Amount to be subtracted from received.
				long tx = getWifiTxRemovedStats(ctx);    // Amount to be subtracted from transmitted.
				// Example: counters at 5000 rx with 1200 removed report 3800. If the counters are
				// below the stored amounts (e.g. 800 < 1200) the stored amounts are reset and the
				// counters are returned unchanged.
				if (s.received - rx < 0 || s.transmitted - tx < 0) {
					// The counters are below the stored amounts, so reset them.
					setWifiRxRemovedStats(ctx, 0);
					setWifiTxRemovedStats(ctx, 0);
				}
				else {
					s.received -= rx;
					s.transmitted -= tx;
				}
			}
		}
		return s;
	}

	/**
	 * Builds a map from interface name to received and transmitted bytes. A read failure is logged
	 * and yields an empty or partial map rather than an exception.
	 */
	static private HashMap<String, Stats> loadLatestInfo() {
		List<String> results = new ArrayList<String>();
		BufferedReader in = null;
		try {
			FileInputStream fis = new FileInputStream(STATS_POLLING_FILE);
			in = new BufferedReader(new InputStreamReader(fis));
			String line;
			while ((line = in.readLine()) != null) {
					results.add(line);
			}
		}
		catch (IOException ioe) {
			Hotspot.hotspotLog(TAG,
							   "Exception in loadLatestInfo while reading command results: " +
							   ioe);
		}
		finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) { }
			}
		}

		HashMap<String, Stats> interfaces = new HashMap<String, Stats>();

		for(String result : results) {
			StringTokenizer token = new StringTokenizer(result.trim(), ":");
			int nTokens = token.countTokens();
			// Header lines contain no colon, so only lines of the form name:counters are parsed.
			if (nTokens == 2) {
				String ifaceName = token.nextToken().trim();
				if (ignoreInterface(ifaceName)) continue;
				char [] stats = token.nextToken().trim().toCharArray();
				int idx = 0;
				// The counters start with received bytes; the loop below steps over eight more
				// fields (packets, errs, drop, fifo, frame, compressed, multicast, then transmit
				// bytes), leaving start and idx around the transmitted byte count.
				int start = idx;

				// Skip to the first white space (parsing out the received bytes).
				while (stats[idx] != ' ') ++idx;

				// Parse the number into a long for our data.
				long received = 0;
				try {
					// start is 0 here, so idx is also the length of the first field.
					received = Long.parseLong(new String(stats, start, idx));
				}
				catch (NumberFormatException e) {
					received = 0;
				}

				int cnt = 0;
				while (cnt < 8) {
					// First, skip past all the white space.
					while (stats[idx] == ' ') ++idx;
					start = idx;

					// Find the end of the digits.
					++cnt;
					while (stats[idx] != ' ') ++idx;
				}
				long transmitted = 0;
				try {
					transmitted = Long.parseLong(new String(stats, start, idx - start));
				}
				catch (NumberFormatException e) {
					transmitted = 0;
				}

				interfaces.put(ifaceName, new Stats(received, transmitted));
			}
		}
		return interfaces;
	}

	/**
	 * Returns the name from the first line with exactly two colon-separated parts, or null if the
	 * file cannot be read or has no such line. Read errors are ignored.
	 */
	static private String getWifiIfaceName() {
		List<String> results = new ArrayList<String>();
		BufferedReader in = null;
		try {
			FileInputStream fis = new FileInputStream(WIFI_IFACE_FILE);
			in = new BufferedReader(new InputStreamReader(fis));
			String line;
			while ((line = in.readLine()) != null) {
					results.add(line);
			}
		}
		catch (IOException ioe) {
			;
		}
		finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) { }
			}
		}
		for(String result : results) {
			StringTokenizer token = new StringTokenizer(result.trim(), ":");
			int nTokens = token.countTokens();
			if (nTokens == 2) {
				String ifaceName = token.nextToken().trim();
				return ifaceName;
			}
		}
		return null;
	}

	static private boolean ignoreInterface(String ifaceName) {
		for (int i = 0; i < IGNORED_INTERFACES.length; ++i) {
			if (IGNORED_INTERFACES[i].equals(ifaceName)) return true;
		}
		return false;
	}

	/**
	 * Matches the fixed Wi-Fi names first, then the name listed in /proc/net/wireless, which is
	 * read again on each call.
	 */
	static private boolean isWifiInterface(String ifaceName) {
		for (int i = 0; i < WIFI_INTERFACES.length; ++i) {
			if (WIFI_INTERFACES[i].equals(ifaceName)) return true;
		}
		String wifiIface = getWifiIfaceName();
		if (wifiIface != null) {
			return wifiIface.equals(ifaceName);
		}
		return false;
	}

	/**
	 * The four removed-total accessors each store one long in the private "hotspotservice"
	 * preferences, defaulting to 0; writes use commit, so they are saved before the call returns.
	 */
	private static long getMobileRxRemovedIfaceStats(Context ctx) {
		SharedPreferences prefs =
			ctx.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		return prefs.getLong(REMOVED_IFACE_DATA_RX, 0);
	}

	private static void setMobileRxRemovedIfaceStats(Context ctx, long toStore) {
		SharedPreferences prefs =
			ctx.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(REMOVED_IFACE_DATA_RX, toStore);
		prefedit.commit();
	}

	private static long getMobileTxRemovedIfaceStats(Context ctx) {
		SharedPreferences prefs =
			ctx.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		return prefs.getLong(REMOVED_IFACE_DATA_TX, 0);
	}

	private static void setMobileTxRemovedIfaceStats(Context ctx, long toStore) {
		SharedPreferences prefs =
			ctx.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(REMOVED_IFACE_DATA_TX, toStore);
		prefedit.commit();
	}

	private static long getWifiRxRemovedStats(Context ctx) {
		SharedPreferences prefs =
			ctx.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		return prefs.getLong(REMOVED_WIFI_RX, 0);
	}

	private static void setWifiRxRemovedStats(Context ctx, long toStore) {
		SharedPreferences prefs =
			ctx.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(REMOVED_WIFI_RX, toStore);
		prefedit.commit();
	}

	private static long getWifiTxRemovedStats(Context ctx) {
		SharedPreferences prefs =
			ctx.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		return prefs.getLong(REMOVED_WIFI_TX, 0);
	}

	private static void setWifiTxRemovedStats(Context ctx, long toStore) {
		SharedPreferences prefs =
			ctx.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(REMOVED_WIFI_TX, toStore);
		prefedit.commit();
	}

	/**
	 * Mutable byte-count pair; the copy constructor leaves both counts at 0 when given null.
	 */
	static private class Stats {
		long received;
		long transmitted;

		Stats(long received, long transmitted) {
			this.received = received;
			this.transmitted = transmitted;
		}
		Stats(Stats s) {
			if (s != null) {
				this.received = s.received;
				this.transmitted = s.transmitted;
			}
		}
	}
}
