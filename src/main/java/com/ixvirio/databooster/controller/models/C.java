package com.ixvirio.databooster.controller.models;

/**
 * Some constants.
 */
final class C {

    /** The operation related keys/tags. */
    public static class operation {

        /** Traffic stats collection operations. */
        public static final String COLLECT = "collect";

        /** Traffic stats collection operations. */
        public static final String COLLECT_MOBILE = "collectMobile";

        /** Traffic stats collection operations. */
        public static final String COLLECT_WIFI = "collectWifi";

        /** Traffic stats collection operations. */
        public static final String DUMP = "dump";

        /** Traffic stats collection operations. */
        public static final String DUMP_RELATIVE = "dumpRelative";
    }

    /** The keys of data used inside the values of the entries. */
    public static class values {

        /** Value for application uid. */
        public static final String UID = "uid";

        /** Value for sim marker (whether the measure is collected from a sim or a fallback value). */
        public static final String SIM = "sim";

        /** Value for measurement calendar date. */
        public static final String DATE = "date";

        /** Value for general number of bytes. */
        public static final String BYTES = "bytes";

        /** Value for mobile number of bytes. */
        public static final String BYTES_MOBILE = "bytesMobile";

        /** Value for wi-fi number of bytes. */
        public static final String BYTES_WIFI = "bytesWifi";
    }

    /** The keys for stored entries. */
    public static class key {

        /** Key for last mobile measurement. */
        public static final String LAST_MOBILE = "last_mobile";

        /** Key for last wi-fi measurement. */
        public static final String LAST_WIFI = "last_wifi";
    }

    /** Preferences related settings. */
    public static class prefs {
        /** Key for the preference setting of app stats collected for the first time. */
        public static final String INITIAL_APP_STATS_COLLECTED = "initialAppStatsCollected";

        /** Key for the preference setting of the completion of initial traffic dump operation. */
        public static final String INITIAL_TRAFFIC_STATS_DUMP_DONE = "isInitialTrafficStatsDumpDone";

        /** Key for the preference setting to control using relative or absolute current stats. */
        public static final String TRAFFIC_STATS_RELATIVE = "isTrafficStatsRelative";
    }

    /** Remote configuration settings. */
    public static class remote {

        /** The default settings filename. */
        public static final String DEFAULT_SETTINGS_FILENAME = "default_settings.properties";

        /** The preference key for remote settings. */
        public static final String REMOTE_SETTINGS = "remoteSettings";

        /** The key for defaults loaded from static file. */
        public static final String KEY_DEFAULTS_LOADED = "defaultsLoaded";

        /** The key for the last update time. */
        public static final String PREF_KEY_LAST_UPDATE = "lastUpdate";

        /** The key for the update period. */
        public static final String PREF_KEY_UPDATE_PERIOD_SECONDS = "updatePeriodSeconds";
    }
}
