/*
 * Samples each UID's cumulative byte counters from TrafficStats, turns them into increases against
 * a stored snapshot, and inserts those increases into a mobile or wifi table through the content
 * resolver. The enqueue methods add an operation name to a queue, and
 * processNextOperationFromQueue runs the entries one at a time under isOperationInProcess. Each
 * run reads the counters, compares them with the previous snapshot from lastApplicationsStatsCache
 * or the last-traffic table, stores the new snapshot, and credits the gap between interface totals
 * and per-UID sums to a pseudo-UID. Interface baselines live in preferences "last_mobile" and
 * "last_wifi".
 */
package com.ixvirio.databooster.controller.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.util.SparseArray;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.DBLogger;
import com.ixvirio.databooster.controller.NetworkUtil;
import com.ixvirio.databooster.controller.db.LastTrafficTable;
import com.ixvirio.databooster.controller.db.MobileTrafficTable;
import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.ixvirio.databooster.controller.db.WifiTrafficTable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * TrafficStatsCollector collects data usage statistics per application.
 * </p>
 */
final public class TrafficStatsCollector {
    private static final DBLogger logger = DBLogger.getLogger(TrafficStatsCollector.class.getSimpleName());

    /**
     * Directory whose entry names getStatsUIDs parses as UIDs.
     */
    private static final String UIDS_DIR_PATH = "/proc/uid_stat/";
    /**
     * 10240 bytes, the YouTube increase that must be exceeded before media or OS bytes are moved
     * onto it in processYoutubeTraffic.
     */
    private static final long TEN_KB = 1024 * 10;
    /**
     * Specific UIDs for android.
     */
    public final static int UID_OS = 1;
    /**
     * getStatsUIDs adds UID_SYSTEM and UID_MEDIA whether or not the directory lists them, and
     * processYoutubeTraffic looks for UID_MEDIA.
     */
    public final static int UID_SYSTEM = 1000;
    public final static int UID_MEDIA = 1013;
    public final static int UID_UNINSTALLED = 2;
    /**
     * Pseudo-UID that collectStatsIncrease credits with the unattributed remainder while
     * NetworkUtil reports tethering. getStatsUIDs also adds it.
     */
    public final static int UID_TETHERED = 3;
    private static final String YOUTUBE_PACKAGE_NAME = "com.google.android.youtube";
    /**
     * Returned by getCurrentSimId, so every row this class writes carries the same sim code.
     */
    private static final String SIM_VALUE = "sim123";
    /**
     * NetworkType.getFromValue maps this string and MOBILE_VALUE back to their constants.
     */
    private static final String WIFI_VALUE = "wifiValue";
    private static final String MOBILE_VALUE = "mobileValue";
    /**
     * Read and written only inside synchronized(this). While true, processNextOperationFromQueue
     * starts nothing new.
     */
    private boolean isOperationInProcess;
    private final Context context;
    /**
     * FIFO of operation names. The head stays in the list while it runs and is removed only after
     * it finishes, so later enqueues line up behind it.
     */
    private List<String> operationsQueue;
    /**
     * Null until isStatsBugPresent reads the "doublingBugPresent" preference, then the cached
     * value. collectStatsIncrease sets it to true when it detects doubled values.
     */
    private Boolean isBugPresent = null;
    /**
     * List of applications stats. Used for db query optimization.
     */
    private List<ApplicationStats> lastApplicationsStatsCache;

    /**
     * Network type constant
     */
    public static enum NetworkType {
        MOBILE(MOBILE_VALUE), WIFI(WIFI_VALUE);

        private final String value;

        private NetworkType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Any other string, null included, gives null.
         */
        public static NetworkType getFromValue(String value) {
            if (MOBILE_VALUE.equals(value)) {
                return MOBILE;
            } else if (WIFI_VALUE.equals(value)) {
                return WIFI;
            }
            return null;
        }
    }

    /**
     * @param context The context of the application
     */
    public TrafficStatsCollector(Context context) {
        this.context = context;
        operationsQueue = new ArrayList<String>();
    }

    /**
     * <p>
     * Collecting traffic statistics for current network type. Applications
     * stats for mobile and wifi networks are stored in the separate tables
     * </p>
     */
    public void enqueueStatsCollecting() {
        synchronized (this) {
            // "collect" picks the network type when it runs, not when it is queued. It is the only
            // operation that also sends the stats-changed broadcast.
            operationsQueue.add("collect");
        }
        // Runs on the caller's thread. If another thread is already processing, this returns at
        // once and that thread reaches the new entry through its recursive call.
        processNextOperationFromQueue();
    }

    public void enqueueStatsCollectingForNetworkType(NetworkType networkType) {
        synchronized (this) {
            if (networkType == NetworkType.WIFI) {
                operationsQueue.add("collectWifi");
            } else if (networkType == NetworkType.MOBILE){
                operationsQueue.add("collectMobile");
            }
        }
        processNextOperationFromQueue();
    }

    private void processNextOperationFromQueue() {
        String operation = null;
        synchronized (this) {
            // The head is only read here. It is removed later, after the work is done.
            if (!isOperationInProcess && operationsQueue.size() >= 1) {
                isOperationInProcess = true;
                operation = operationsQueue.get(0);
            }
        }
        if (operation != null) {
            try {
                if ("collectWifi".equals(operation)) {
                    collectForNetworkType(NetworkType.WIFI);
                } else if ("collectMobile".equals(operation)) {
                    collectForNetworkType(NetworkType.MOBILE);
                } else if ("collect".equals(operation)) {
                    defineNetworkTypeAndCollect();
                }
            } catch (Exception e) {
                logger.i(e.toString());
            }
            synchronized (this) {
                operationsQueue.remove(0);
                isOperationInProcess = false;
            }
            // Recurses once per entry until the queue is empty or another thread holds the flag.
            processNextOperationFromQueue();
        }
    }

    private void defineNetworkTypeAndCollect() {
        // With no active network, nothing is collected and no broadcast is sent.
        NetworkType networkType = getCurrentNetworkType();
        if (networkType != null) {
            collectForNetworkType(networkType);
            sendStatsChangedBroadcast();
        }
    }

    private void collectForNetworkType(NetworkType networkType) {
        long statsDate = System.currentTimeMillis();
        String sim = getCurrentSimId();
        saveApplicationsStats(networkType, statsDate, sim);
    }

    private List<ApplicationStats> getCurrentApplicationsStats(long statsDate, String sim) {
        Collection<Integer> uids = getStatsUIDs();
        List<ApplicationStats> applicationsStats = new ArrayList<ApplicationStats>();
        // Read once before the loop so every UID in this sample is halved or not alike.
        boolean bugPresent = isStatsBugPresent();
        for (int uid : uids) {
            // Receive plus transmit totals for the UID. UIDs at zero are left out of the list and
            // so are also missing from the next baseline.
            long bytes = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
            if (bytes > 0) {
                if (bugPresent) {
                    // For example, 8000 bytes read with the flag set are stored as 4000.
                    bytes = bytes / 2;
                }
                applicationsStats.add(ApplicationStats.newApplicationStats(uid, bytes, statsDate, sim));
            }
        }
        return applicationsStats;
    }

    private void saveApplicationsStats(NetworkType networkType, long statsDate, String sim) {
        List<ApplicationStats> applicationsStats = getCurrentApplicationsStats(statsDate, sim);

        // With no baseline yet, the first run only records one: the per-UID snapshot and both
        // interface totals. It writes no increase rows.
        if (PreferencesResolver.getBoolean(context.getContentResolver(), "initialAppStatsCollected", false)) {
            // The old snapshot must be loaded before collectLastStats overwrites the cache with
            // the current list.
            SparseArray<ApplicationStats> lastApplicationsStats = getLastApplicationsStats();
            collectLastStats(applicationsStats);
            collectStatsIncrease(applicationsStats, lastApplicationsStats, networkType, sim);
        } else { // first launch processing - stats get collected, flag
                 // activated
            collectLastStats(applicationsStats);
            long totalAll = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
            long totalMobile = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
            PreferencesResolver.putLong(context.getContentResolver(), "last_mobile", totalMobile);
            // "last_wifi" holds the total over all interfaces, because getWifiTrafficOS later
            // subtracts it from a later all-interface total.
            PreferencesResolver.putLong(context.getContentResolver(), "last_wifi", totalAll);
            PreferencesResolver.putBoolean(context.getContentResolver(), "initialAppStatsCollected", true);
        }
    }

    private void collectStatsIncrease(List<ApplicationStats> applicationsStats,
            SparseArray<ApplicationStats> lastApplicationsStats, NetworkType networkType, String sim) {
        List<ApplicationStats> appStatsIncrease = new ArrayList<ApplicationStats>();
        // Sum of the positive per-UID increases, compared below with the interface increase.
        long collectedBytes = 0L;

        for (ApplicationStats stats : applicationsStats) {
            long currentBytes = stats.bytes;
            ApplicationStats lastStats = lastApplicationsStats.get(stats.uid);
            // A UID missing from the snapshot (first counted this round) starts from 0.
            long lastBytes = lastStats == null ? 0L : lastStats.bytes;
            // A counter that fell below its baseline contributes nothing this round. Its new value
            // still becomes the next baseline through the earlier collectLastStats call.
            if (lastBytes <= currentBytes) {
                long increaseBytes = currentBytes - lastBytes;
                if (increaseBytes > 0) {
                    collectedBytes = collectedBytes + increaseBytes;
                    ApplicationStats increaseStats = ApplicationStats.newApplicationStats(stats.uid, increaseBytes,
                            stats.date, stats.simCode);
                    appStatsIncrease.add(increaseStats);
                }
            }
        }
        // Besides returning the increase, this advances the stored interface baseline when the
        // total grew.
        long totalStatsIncrease = getTotalStatsIncrease(networkType);
        // the doubled values check runs once, until the flag is stored
        if (!PreferencesResolver.getBoolean(context.getContentResolver(), "doublingBugChecked", false)) {
            // Per-UID sums above 1.5 times the interface total are taken as double counting. For
            // example, apps 9000 and total 5000 gives 9000 > 7500, so each app increase is halved
            // and 4500 is used, leaving 500 of the total for the OS.
            if (isDoubledValuesBug(collectedBytes, totalStatsIncrease)) {
                PreferencesResolver.putBoolean(context.getContentResolver(), "doublingBugPresent", true);
                isBugPresent = true;
                for (ApplicationStats wrongStats : appStatsIncrease) {
                    wrongStats.bytes = wrongStats.bytes / 2;
                }
                collectedBytes = collectedBytes / 2;
                // The snapshot stored earlier this round held unhalved counters. Re-reading now,
                // with isBugPresent true, stores halved ones, so the next baseline matches halved
                // readings.
                collectLastStats(getCurrentApplicationsStats(System.currentTimeMillis(), sim));
            }
            PreferencesResolver.putBoolean(context.getContentResolver(), "doublingBugChecked", true);
        }
        // Example: a mobile total up by 5000 with apps summing 3000 leaves 2000 for the OS or
        // tethering UID.
        long osBytesIncrease = totalStatsIncrease - collectedBytes;
        // When apps exceed a nonzero total, the per-app rows are dropped and the whole total goes
        // to one pseudo-UID. Example: total 1000 and apps 1400 give -400, replaced by 1000. A zero
        // total keeps the negative value, so nothing is added below.
        if (osBytesIncrease < 0 && totalStatsIncrease != 0) {
            logger.w("Application stats error occured. Stats unexpectedly increased");
            osBytesIncrease = totalStatsIncrease;
            appStatsIncrease.clear();
        }
        if (osBytesIncrease > 0) {
            if (NetworkUtil.isTehthering(context)) {
                appStatsIncrease.add(ApplicationStats.newApplicationStats(UID_TETHERED, osBytesIncrease,
                        System.currentTimeMillis(), sim));
            } else {
                appStatsIncrease.add(ApplicationStats.newApplicationStats(UID_OS, osBytesIncrease,
                        System.currentTimeMillis(), sim));
            }
        }
        if (appStatsIncrease.size() > 0) {
            // Runs before the insert so the moved bytes are in the rows that get written.
            processYoutubeTraffic(appStatsIncrease);
            collectApplicationsStats(appStatsIncrease, networkType);
        }
    }

    private boolean isDoubledValuesBug(long totalAppsBytes, long totalBytes) {
        // The comparison is done in double, and strictly: apps exactly at 1.5 times the total are
        // not flagged.
        return totalAppsBytes > 1.5 * totalBytes;
    }

    /**
     * Precondition: the list must not be empty. The first entry becomes the inserted row and the
     * rest go as UNION SELECT text. The given list is left whole: it is held in the cache as the
     * next baseline.
     */
    private void collectLastStats(List<ApplicationStats> applicationsStats) {
        // getLastApplicationsStats reads this cache on the next run of this instance instead of
        // querying the table.
        lastApplicationsStatsCache = applicationsStats;
        ContentValues vals = new ContentValues();
        // The first entry is written as plain columns whatever its byte count. Only the remaining
        // entries pass the zero-byte filter in getLastStatsUnionStatsQuery.
        vals.putAll(applicationsStats.get(0).toContentValues());
        vals.put("statsUnionQuery",
                getLastStatsUnionStatsQuery(applicationsStats.subList(1, applicationsStats.size())));
        // One insert carries the first row's columns plus the "statsUnionQuery" text for the rest.
        // The provider behind LastTrafficTable decides how to apply them.
        context.getContentResolver().insert(new LastTrafficTable().getContentUri(), vals);

    }

    /**
     * Needs a non-empty list; collectStatsIncrease calls it only after checking the size. The
     * target table follows the network type, and anything other than WIFI goes to the mobile
     * table.
     */
    private void collectApplicationsStats(List<ApplicationStats> applicationsStats, NetworkType networkType) {
        ContentValues vals = new ContentValues();
        vals.putAll(applicationsStats.get(0).toContentValues());
        // Removing the head changes the caller's list, so the head row is not repeated in the
        // union text.
        applicationsStats.remove(0);
        vals.put("statsUnionQuery",
                getApplicationsUnionStatsQuery(applicationsStats));
        context.getContentResolver().insert(
                networkType == NetworkType.WIFI ? new WifiTrafficTable().getContentUri()
                        : new MobileTrafficTable().getContentUri(), vals);
    }

    /**
     * Moves the increase of one helper UID onto YouTube's row, preferring media over the OS entry.
     * Only one of them is moved. Example: YouTube 50000 and media 20000 give YouTube 70000 and
     * media 0, and a zero row other than the first is then left out of the union text.
     */
    private void processYoutubeTraffic(List<ApplicationStats> applicationsStats) {
        ApplicationInfo youtubeInfo;
        try {
            youtubeInfo = context.getPackageManager().getApplicationInfo(YOUTUBE_PACKAGE_NAME, 0);
        } catch (PackageManager.NameNotFoundException e) {
            logger.d("Youtube application not installed");
            // Without the package, the list is left untouched.
            return;
        }
        ApplicationStats youtubeStats = null;
        ApplicationStats osStats = null;
        ApplicationStats mediaStats = null;
        for (ApplicationStats appStats : applicationsStats) {
            if (appStats.uid == youtubeInfo.uid) {
                youtubeStats = appStats;
            } else if (appStats.uid == UID_MEDIA) {
                mediaStats = appStats;
            } else if (appStats.uid == UID_OS) {
                osStats = appStats;
            }
        }
        // Strictly greater: an increase of exactly 10240 bytes moves nothing.
        if ((youtubeStats != null) && (youtubeStats.bytes > TEN_KB)) {
            if (mediaStats != null) {
                logger.d("processYoutubeTraffic : media added to youtube = " + mediaStats.bytes);
                youtubeStats.bytes = youtubeStats.bytes + mediaStats.bytes;
                mediaStats.bytes = 0;
            } else if (osStats != null) {
                logger.d("processYoutubeTraffic : OS added to youtube = " + osStats.bytes);
                youtubeStats.bytes = youtubeStats.bytes + osStats.bytes;
                osStats.bytes = 0;
            }
        }
    }

    private SparseArray<ApplicationStats> getLastApplicationsStats() {
        SparseArray<ApplicationStats> applicationsStats = new SparseArray<ApplicationStats>();
        // Only a fresh instance, with no cache, falls through to the table query.
        if (lastApplicationsStatsCache != null) {
            for (ApplicationStats stat : lastApplicationsStatsCache) {
                applicationsStats.put(stat.uid, stat);
            }
            return applicationsStats;
        }
        Cursor cursor = null;
        try {
            cursor = context
                    .getContentResolver()
                    .query(new LastTrafficTable().getContentUri(),
                            new String[] { "uid", "bytes", "sim" }, null, null, null);
            if ((cursor != null) && (cursor.getCount() != 0)) {
                while (cursor.moveToNext()) {
                    int uid = cursor.getInt(cursor.getColumnIndex("uid"));
                    // Rows are rebuilt with date 0 because the query selects only uid, bytes and
                    // sim; collectStatsIncrease compares bytes alone.
                    applicationsStats.put(
                            uid,
                            ApplicationStats.newApplicationStats(uid, cursor.getLong(
                                    cursor.getColumnIndex("bytes")), 0L, cursor
                                    .getString(cursor.getColumnIndex("sim"))));
                }
            }
        } finally {
            // Being in finally, this also runs when the loop throws.
            PreferencesResolver.closeCursorSafely(cursor);
        }
        return applicationsStats;
    }

    private String getLastStatsUnionStatsQuery(Collection<ApplicationStats> applicationsStats) {
        StringBuilder builder = new StringBuilder();
        for (ApplicationStats stats : applicationsStats) {
            // Entries with zero bytes are skipped. If none remain, the result is an empty string.
            if (stats.bytes > 0) {
                builder.append(stats.toLastStatsQueryString());
            }
        }
        return builder.toString();
    }

    private String getApplicationsUnionStatsQuery(Collection<ApplicationStats> applicationsStats) {
        StringBuilder builder = new StringBuilder();
        for (ApplicationStats stats : applicationsStats) {
            if (stats.bytes > 0) {
                builder.append(stats.toApplicationsStatsQueryString());
            }
        }
        return builder.toString();
    }

    private long getTotalStatsIncrease(NetworkType networkType) {
        long totalAll = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
        long totalMobile = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
        // The WIFI branch returns the growth of the total over all interfaces, mobile included.
        return (networkType == NetworkType.MOBILE) ? getMobileTrafficIncrease(totalAll, totalMobile)
                : getWifiTrafficOS(totalAll, totalMobile);
    }

    private long getMobileTrafficIncrease(long totalAll, long totalMobile) {
        ContentResolver resolver = context.getContentResolver();
        long lastMobile = PreferencesResolver.getLong(resolver, "last_mobile", 0L);
        // If the counter is below the stored baseline, the baseline becomes 0 and the whole
        // current counter counts as the increase. Example: stored 9000 and now 3000 give an
        // increase of 3000.
        if (lastMobile > totalMobile) {
            lastMobile = 0L;
            PreferencesResolver.putLong(resolver, "last_mobile", 0L);
        }
        long mobileIncreased = totalMobile - lastMobile;
        if (mobileIncreased > 0) {
            // Both baselines advance together, and only when mobile grew. This keeps the next wifi
            // increase from counting this mobile traffic again.
            PreferencesResolver.putLong(resolver, "last_mobile", totalMobile);
            PreferencesResolver.putLong(resolver, "last_wifi", totalAll);
        }
        return mobileIncreased;
    }

    /**
     * <p>
     * Calculation OS increased traffic value. Android does not have API for
     * getting stats for wifi networks. So, wifi value for OS will be =
     * totalTraffic - <appsStats>
     * </p>
     */
    private long getWifiTrafficOS(long totalAll, long totalMobile) {
        ContentResolver resolver = context.getContentResolver();
        long lastWifi = PreferencesResolver.getLong(resolver, "last_wifi", 0L);
        // If the total fell below the stored baseline, the baseline becomes the current mobile
        // total. Example: stored 50000, all 30000 and mobile 10000 give 20000.
        if (lastWifi > totalAll) {
            lastWifi = totalMobile;
            PreferencesResolver.putLong(resolver, "last_wifi", totalMobile);
        }
        long wifiIncreased = totalAll - lastWifi;
        // The baseline moves only on growth, so a zero reading keeps the old one.
        if (wifiIncreased > 0) {
            PreferencesResolver.putLong(resolver, "last_wifi", totalAll);
        }
        return wifiIncreased;
    }

    private NetworkType getCurrentNetworkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Any active type other than TYPE_WIFI is treated as MOBILE.
        return activeNetworkInfo == null ? null : (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) ? NetworkType.WIFI
                : NetworkType.MOBILE;
    }

    private void sendStatsChangedBroadcast() {
        Intent intent = new Intent("com.ixvirio.databooster.action.STATS_CHANGED");
        this.context.sendBroadcast(intent);
        // The widget refresh is throttled by a resource period in seconds, times 1000. The default
        // of -1 makes the first call always refresh. Example: with a 60-second period, a refresh
        // 30 seconds ago means no new broadcast.
        if (System.currentTimeMillis()
                - this.context.getResources().getInteger(R.integer.databoost_widget_update_period_seconds) * 1000L > PreferencesResolver
                    .getLong(context.getContentResolver(), "com.ixvirio.databooster.pref.databoostwidgetlastupdatedat", -1L)) {
            Intent updateWidgetIntent = new Intent("com.ixvirio.databooster.action.REFRESH_DATABOOST_WIDGET");
            this.context.sendBroadcast(updateWidgetIntent);
            PreferencesResolver.putLong(context.getContentResolver(), "com.ixvirio.databooster.pref.databoostwidgetlastupdatedat",
                    System.currentTimeMillis());
        }

    }

    /**
     * Mutable holder. Its bytes are changed in place by the halving in collectStatsIncrease and by
     * processYoutubeTraffic.
     */
    private static class ApplicationStats {
        private static final String UNION_SELECT = "UNION SELECT ";
        private static final String AP_SPACE = "' ";
        private static final String COMA_SPACE = ", ";
        private int uid;
        private long bytes;
        private long date;
        private String simCode;

        static ApplicationStats newApplicationStats(int uid, long bytes, long date, String simCode) {
            ApplicationStats stats = new ApplicationStats();
            stats.uid = uid;
            stats.bytes = bytes;
            stats.date = date;
            stats.simCode = simCode;
            return stats;
        }

        ContentValues toContentValues() {
            ContentValues vals = new ContentValues();
            vals.put("uid", uid);
            vals.put("date", date);
            vals.put("bytes", bytes);
            vals.put("sim", simCode);
            return vals;
        }

        String toLastStatsQueryString() {
            // Gives text such as "UNION SELECT 10057, 500, " followed by the sim code in single
            // quotes and a trailing space, so consecutive fragments join directly. Values are
            // concatenated as they are.
            return UNION_SELECT + uid + COMA_SPACE + bytes + COMA_SPACE + "'" + simCode + AP_SPACE;
        }

        String toApplicationsStatsQueryString() {
            // Same as toLastStatsQueryString but with the date placed between bytes and sim,
            // giving four values instead of three.
            return UNION_SELECT + uid + COMA_SPACE + bytes + COMA_SPACE + date + COMA_SPACE + "'" + simCode + AP_SPACE;
        }
    }

    private Boolean isStatsBugPresent() {
        // Read once per instance; the instance that stores the flag also sets it.
        if (isBugPresent == null) {
            isBugPresent = PreferencesResolver.getBoolean(context.getContentResolver(), "doublingBugPresent",
                    false);
        }
        return isBugPresent;
    }

    /**
     * Collect a list of available uids on device
     * @return list of available uids on device
     */
    public static Collection<Integer> getStatsUIDs() {
        File dir = new File(UIDS_DIR_PATH);
        String[] children = dir.list();
        Set<Integer> uids = new HashSet<Integer>();
        // These four are returned even when the directory cannot be listed and dir.list() gives
        // null.
        uids.add(UID_SYSTEM);
        uids.add(UID_MEDIA);
        uids.add(UID_OS);
        uids.add(UID_TETHERED);
        if (children != null) {
            int uid;
            for (int i = 0; i < children.length; i++) {
                uid = Integer.parseInt(children[i]);
                // Keeps 0–1999 and 10000 upward. For example, 1013 and 10057 are kept and 5000 is
                // dropped.
                if ((uid >= 0 && uid < 2000) || (uid >= 10000)) {
                    uids.add(uid);
                }
            }
            return uids;
        }
        return uids;
    }

    private static String getCurrentSimId() {
        return SIM_VALUE;
    }

    /**
     * Collect the list of system uids
     * @return the list of system uids
     */
    public static Collection<Integer> getSystemUIDS() {
        List<Integer> uids = new ArrayList<Integer>();
        // 100 through 1026, which is 927 values.
        for (int i = 100; i < 1027; i++) {
            uids.add(i);
        }
        return uids;
    }

    /**
     * Gets a UIDs string.
     * @param uids The uids collection
     */
    public static String getUIDsStr(Collection<Integer> uids) {
        // Starting with "-1" keeps the result non-empty and lets each UID follow a comma. Example:
        // {1000, 10057} gives "-1,1000,10057".
        StringBuilder uidsBuilder = new StringBuilder("-1");
        for (int uid : uids) {
            uidsBuilder.append(',').append(uid);
        }
        return uidsBuilder.toString();
    }

    /**
     * Gets installed uids.
     * @param context The context of the application
     */
    public static Collection<Integer> getInstalledUids(Context context) {
        Set<Integer> appIds = new HashSet<Integer>();
        // Flags of 0 request the basic application list. Several packages can share a UID, which
        // the set collapses.
        for (ApplicationInfo appInfo : context.getPackageManager().getInstalledApplications(0)) {
            appIds.add(appInfo.uid);
        }
        // The set also merges UIDs that appear both among installed applications and in the
        // 100–1026 range.
        appIds.addAll(getSystemUIDS());
        return appIds;
    }
}
