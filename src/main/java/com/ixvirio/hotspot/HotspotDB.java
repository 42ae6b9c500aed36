/*
 * Manages the on-device SQLite database of hotspot profiles that maps scanned SSIDs to priority
 * and security settings. The constructor unpacks the copy packaged in the app's assets on first
 * use. dbOpen then prefers a copy on external storage and falls back to the one in the app's
 * database directory, and every successful open must be followed by dbClose. Static helpers run
 * without an open instance: they fetch zipped copies over HTTP into temporary files, and the
 * rename methods move those files into place. SharedPreferences under SETTINGS_BUNDLE hold the
 * dates and interval that decide when to check for updates, and all query and edit methods share
 * the single mDB handle under the instance lock.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HotspotDB {
	private static final String TAG = "HotspotDB";
	private static final String DATABASE_TABLE = "profile";
	public static final String DATABASE_NAME = "profile.db";
	public static final String SETTINGS_BUNDLE = "hotspotdb";
	public static final String SETTINGS_INTERNAL_DB_DATE = "internal-db-date";
	public static final String SETTINGS_LAST_CHECK_DATE = "last-check-date";
	public static final String SETTINGS_UPDATE_CHECK_INTERVAL = "update-check-interval";
	/**
	 * Static, so each constructor call overwrites it for every instance. It is true when unpacking
	 * the packaged database from assets failed.
	 */
	private static boolean mInitialDbCorrupt = false;
	/**
	 * Null before dbOpen and after dbClose. The profile methods test it, while the transaction and
	 * meta methods rely on their catch blocks when it is null.
	 */
	private SQLiteDatabase mDB = null;
	private Context mContext = null;
	/**
	 * Set by query and edit failures and cleared by a successful open or by clearErrors. Callers
	 * can poll it after a batch of calls whose own return values do not report failure.
	 */
	private boolean mErrors = false;
	/**
	 * Set by openExternal and cleared by openInternal, so it always describes the handle opened
	 * most recently.
	 */
	private boolean mUsingExternal = false;
	/**
	 * Read once from resources at construction. When true, the internal copy is opened read-only
	 * and its update interval is copied into preferences.
	 */
	private boolean mExternalDbEnabled = false;
	/**
	 * Used as a divisor of the total block count, not as a percentage, so 10 keeps one tenth free;
	 * a value of 20 would keep one twentieth.
	 */
	private static final int MIN_FREEBLOCK_PERCENT = 10;
	/**
	 * Passed to setSoTimeout, so it limits how long a read waits for data, in milliseconds.
	 */
	private static final int SOCKET_TIMEOUT_VALUE = 60000; // Milliseconds

	/**
	 * Creates a new HotspotDB object.
	 * 
	 * The HotspotDB class is intended to provide all access to the hotspot
	 * database for ephemeral profile matching. The HotspotDB can choose to use
	 * either the internal version of the database or optionally it can
	 * download an external version via http, extract it to the SDCARD, and
	 * then utilize it as the database of ephemeral profiles for matching.
	 * 
	 * In this context, "internal" database refers to the database that is
	 * packaged into the apk and which is set up from the assets on first use.
	 * 
	 * In this context, "external" database refers to the database that is
	 * downloaded from a remote server and extracted to the SDCARD. When the
	 * external database is deleted, or if it is not present, the internal
	 * database is then used.
	 * 
	 * @param ctx
	 *            the Context
	 * @param force
	 *            whether or not to delete any existing database - if true the
	 *            internal DB will be re-installed
	 */
	public HotspotDB(Context ctx, boolean force) {
		mContext = ctx;
		mExternalDbEnabled = mContext.getResources().getBoolean(
				R.bool.external_db_enabled);
		// Runs before any open so that openInternal finds a file; the success result is stored
		// inverted as the corrupt flag.
		mInitialDbCorrupt = !doInitialDbSetup(force);
	}

	/**
	 * Returns true at once when force is false and the file exists with a non-zero length.
	 * Otherwise it unzips the asset into the database path and returns false on any failure, so
	 * the constructor can flag the copy as corrupt.
	 */
	private boolean doInitialDbSetup(boolean force) {
		File dbFile = mContext.getDatabasePath(DATABASE_NAME);
		if (dbFile != null) {
			File dbDirPath = dbFile.getParentFile();
			if (dbDirPath != null) {
				// The database directory may not exist yet on first run, and FileOutputStream
				// below cannot create missing directories.
				dbDirPath.mkdirs();
			}
		}

		if (force) {
			Hotspot.hotspotLog(TAG, "Deleting existing profile db");
			if (dbFile != null) {
				// With force the file is rebuilt from the asset even when the existing one looks
				// valid.
				dbFile.delete();
			}
		} else if ((dbFile == null) || (dbFile.exists() == false)
				|| (dbFile.length() <= 0)) {
			Hotspot.hotspotLog(TAG, "profile db does not exist / is invalid ");
		} else {
			return true;
		}

		OutputStream out = null;
		InputStream in = null;
		ZipInputStream zin = null;
		Hotspot.hotspotLog(TAG, "Trying to create internal db from zip file: " + dbFile);
		try {
			in = mContext.getAssets().open(DATABASE_NAME);
			zin = new ZipInputStream(in);
			// Fetched again because dbFile may have been null in the checks above; a null here
			// makes FileOutputStream throw, which the catch turns into false.
			dbFile = mContext.getDatabasePath(DATABASE_NAME);
			out = new FileOutputStream(dbFile);
			byte buf[] = new byte[1024];
			// Only the first zip entry is read, so the asset must hold the database as that entry.
			zin.getNextEntry();
			int len;
			// The loop stops at the first non-positive count, which is -1 at the end of the entry.
			while ((len = zin.read(buf, 0, 1024)) > 0) {
				out.write(buf, 0, len);
			}
		} catch (Throwable t) {
			Hotspot.hotspotLog(TAG, "doInitialDbSetup throwable: " + t.toString());
			return false;
		} finally {
			// Each stream is closed in its own try so a failing close does not skip the others.
			if (out != null) {
				try {
					out.close();
				} catch (IOException ioe) {
				}
			}
			if (zin != null) {
				try {
					zin.close();
				} catch (IOException ioe) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {
				}
			}
		}

		Hotspot.hotspotLog(TAG, "initial db setup completed");
		return true;
	}

	/**
	 * Close the HotspotDB object. To be used in conjunction with dbOpen. This
	 * closes the database and must be called to successfully release resources.
	 * 
	 */
	public synchronized void dbClose() {
		try {
			if (mDB != null) {
				// Ending without setTransactionSuccessful rolls the transaction back, so
				// uncommitted addProfile or deleteProfile work is discarded rather than left on a
				// closed handle.
				if (mDB.inTransaction() == true) {
					Hotspot.hotspotLog(TAG,
							"Close while transaction active; rolling back");
					mDB.endTransaction();
				}
				mDB.close();
				// Nulling the handle lets dbOpen and the profile methods detect the closed state.
				mDB = null;
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in dbClose: " + e);
		}
	}

	private static String getExternalStorageDirectory(Context ctx) {
		String dbDirPath = null;
		// getExternalFilesDir is looked up by reflection so the code still runs on a Context
		// without it. Any failure, including a null result whose getAbsolutePath throws, falls
		// back to an ixvirio folder under the storage root.
		Class c = ctx.getClass();
		try {
			Method m = c.getMethod("getExternalFilesDir", new Class[] { String.class });
			File dbDir = (File) m.invoke(ctx, new Object[] { null });
			dbDirPath = dbDir.getAbsolutePath();
		} catch (Exception e) {
			File dbDir = Environment.getExternalStorageDirectory();
			if ((dbDir != null) && (dbDir.getAbsolutePath() != null)) {
				dbDirPath = dbDir.getAbsolutePath() + "/ixvirio";
			}
		}
		// May be null when neither route yields a path; every caller treats null as no external
		// storage.
		return dbDirPath;
	}

	/**
	 * Checks if an external DB is available on the SDCARD.
	 * 
	 * @param ctx
	 *            the Context
	 * @return whether or not the external DB is present
	 */
	public static boolean isExternalDbAvailable(Context ctx) {
		String dbDirPath;
		if ((dbDirPath = getExternalStorageDirectory(ctx)) == null) {
			return false;
		}

		// The extracted copy lives in a databases subfolder of that directory, for example
		// <dir>/databases/profile.db.
		File checkDbFile = new File(dbDirPath + "/databases", DATABASE_NAME);
		return checkDbFile.exists();
	}

	/**
	 * Checks if the external DB zip file is available on the SDCARD.
	 * 
	 * @param ctx
	 *            the Context
	 * @return whether or not the external DB zip is present
	 */
	public static boolean isExternalDbZipAvailable(Context ctx) {
		String dbDirPath;
		if ((dbDirPath = getExternalStorageDirectory(ctx)) == null) {
			return false;
		}

		// The downloaded zip sits next to the extracted file as profile.db.zip.
		File checkDbFile = new File(dbDirPath + "/databases", DATABASE_NAME
				+ ".zip");
		return checkDbFile.exists();
	}

	private boolean openExternal() {
		String dbDirPath;

		// isExternalDbAvailable only checks that the file exists, so a damaged file still reaches
		// openDatabase.
		if (isExternalDbAvailable(mContext) == false) {
			return false;
		}

		dbDirPath = getExternalStorageDirectory(mContext) + "/databases";
		try {
			// Opened for writing with NO_LOCALIZED_COLLATORS, so the file does not need Android's
			// locale metadata table.
			mDB = SQLiteDatabase.openDatabase(dbDirPath + "/" + DATABASE_NAME,
					null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (SQLiteException e) {
			// A file that fails to open is removed, so dbOpen falls through to the internal copy
			// now and handleExternalDbSetup can fetch it again later.
			HotspotDB.deleteExternalDb(mContext);
			return false;
		}

		mUsingExternal = true;
		mErrors = false;
		return true;
	}

	private boolean openInternal() {
		File checkDbFile = mContext.getDatabasePath(DATABASE_NAME);
		if (checkDbFile == null) {
			return false;
		}

		try {
			int flags = 0;
			// When external downloads are enabled the internal copy is opened read-only, so
			// addProfile and the delete methods fail on it and report through their usual error
			// paths; otherwise it is opened for writing.
			if (mExternalDbEnabled)
				flags |= SQLiteDatabase.OPEN_READONLY;
			flags |= SQLiteDatabase.NO_LOCALIZED_COLLATORS;
			mDB = SQLiteDatabase.openDatabase(checkDbFile.getPath(), null,
					flags);
		} catch (Exception ex) {
			Hotspot.hotspotLog(TAG, "openInternal exception: " + ex);
			return false;
		}

		mUsingExternal = false;
		mErrors = false;

		// The period from the __update table is copied into preferences, where
		// isUpdatedInternalDbCheckNeeded reads it later without an open database. A result of -1
		// means the table or row is missing and keeps the previously stored value.
		if (mExternalDbEnabled) {
			int interval = getDbUpdateCheckInterval();
			if (interval != -1) {
				SharedPreferences settings = mContext.getSharedPreferences(
						SETTINGS_BUNDLE, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt(SETTINGS_UPDATE_CHECK_INTERVAL, interval);
				editor.commit();
			}
		}

		return true;
	}

	/**
	 * Returns whether dbOpen was successful. To be used in conjunction with
	 * dbClose. This method attempts to open external or fall back on the
	 * internal DB if possible. It is guaranteed to be successful if the
	 * internal DB is good or the external DB is good. If the external database
	 * can't be opened, then the HotspotDB falls back on internal. The flag
	 * usingExternal() indicates whether the external database is being used -
	 * this could be false even if external database download is truned on,
	 * because it is not available or it is invalid. It is the responsibility
	 * of the caller to call dbClose on successful open.
	 * 
	 * After this method, check usingExternal() to determine whether the
	 * external DB is being used.
	 * 
	 * @return indicates whether DB open was successful
	 */
	public synchronized boolean dbOpen() {
		try {
			// Short-circuit order: openInternal runs only when openExternal fails, so a usable
			// external copy always wins.
			if ((openExternal() == false) && (openInternal() == false)) {
				Hotspot.hotspotLog(TAG, "dbOpen - could not open any database");
				return false;
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in dbOpen: " + e);
			mErrors = true;
			return false;
		}

		Hotspot.hotspotLog(TAG, "dbOpen - " + mUsingExternal);
		return true;
	}

	public synchronized boolean errors() {
		return mErrors;
	}

	public synchronized void clearErrors() {
		mErrors = false;
	}

	/**
	 * The transaction wrappers only log exceptions, including the NullPointerException thrown when
	 * no database is open, so callers cannot tell from them whether a transaction started.
	 */
	public synchronized void transStart() {
		try {
			mDB.beginTransaction();
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in transStart: " + e);
		}
	}

	public synchronized void transEnd() {
		try {
			mDB.endTransaction();
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in transEnd: " + e);
		}
	}

	/**
	 * Must be called before transEnd for the work to commit; without it transEnd rolls back.
	 */
	public synchronized void transSuccessful() {
		try {
			mDB.setTransactionSuccessful();
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in transSuccessful: " + e);
		}
	}

	public synchronized boolean inTransaction() {
		boolean res = false;
		try {
			res = mDB.inTransaction();
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in inTransaction: " + e);
		}
		return res;
	}

	/**
	 * Reads the jid column of the first meta row. It returns null for an empty table, and also on
	 * failure, which also sets mErrors.
	 */
	public synchronized String getLastUpdateId() {
		Cursor cur = null;
		String jid = null;

		try {
			String[] cols = { "jid" };
			String sel = null;
			cur = mDB.query("meta", cols, sel, null, null, null, null, null);

			if ((cur.getCount() > 0) && (cur.moveToFirst() == true)) {
				jid = cur.getString(cur.getColumnIndex("jid"));
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in getLastUpdateId: " + e);
			mErrors = true;
			jid = null;
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		return jid;
	}

	public synchronized void setLastUpdateId(String jid) {
		String cmd;
		try {
			// Clearing first keeps meta at a single row. The new row always has initial_db 0, so
			// getIsInitialDb reports false after any call here.
			cmd = "DELETE FROM meta;";
			mDB.execSQL(cmd);

			cmd = "INSERT INTO meta (jid, initial_db) VALUES (?, "
					+ 0 + ");";
			mDB.execSQL(cmd, new Object[] { jid });
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in setLastUpdateId: " + e);
		}
	}

	/**
	 * True only when the first meta row holds exactly 1 in initial_db; an empty table or a failure
	 * gives false.
	 */
	public synchronized boolean getIsInitialDb() {
		Cursor cur = null;

		try {
			String[] cols = { "initial_db" };
			String sel = null;
			cur = mDB.query("meta", cols, sel, null, null, null, null, null);

			if ((cur.getCount() > 0) && (cur.moveToFirst() == true)) {
				return cur.getInt(cur.getColumnIndex("initial_db")) == 1;
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in getIsInitialDb: " + e);
			mErrors = true;
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		return false;
	}

	public synchronized void sdcardPresent() {
		try {
			// The old handle is closed first so reopening does not leak it; the external copy is
			// preferred now that storage may be mounted.
			dbClose();
			if (openExternal() == false) {
				openInternal();
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in sdcardPresent: " + e);
		}
	}

	public synchronized void sdcardGone() {
		try {
			// Switches to the internal copy because the external file is no longer reachable;
			// sdcardEjected below does the same apart from logging.
			dbClose();
			if (openInternal()) {
				Hotspot.hotspotLog(TAG, "Opened internal database");
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in sdcardGone: " + e);
		}
	}

	public synchronized void sdcardEjected() {
		try {
			dbClose();
			openInternal();
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in sdcardEjected: " + e);
		}
	}

	public synchronized boolean usingExternal() {
		return mUsingExternal;
	}

	public synchronized boolean initialDbCorrupt() {
		return mInitialDbCorrupt;
	}

	public synchronized boolean externalDbEnabled() {
		return mExternalDbEnabled;
	}

	public static boolean externalDbEnabled(Context ctx) {
		return ctx.getResources().getBoolean(R.bool.external_db_enabled);
	}

	/**
	 * Returns false when there is no external path or StatFs cannot read it; otherwise applies the
	 * one-tenth free-space floor after subtracting the planned size.
	 */
	static boolean isExternalSpaceAvailable(Context ctx, int sizeBytes) {
		String dbDirPath;

		if ((dbDirPath = getExternalStorageDirectory(ctx)) == null) {
			return false;
		}

		StatFs statfs;
		try {
			statfs = new StatFs(dbDirPath);
		} catch (Exception e) {
			return false;
		}

		int freeblocks = statfs.getAvailableBlocks();
		if (sizeBytes > 0) {
			// Integer division rounds the planned size down to whole blocks, and a size of 0 skips
			// the subtraction.
			int dbBlocks = sizeBytes / statfs.getBlockSize();
			freeblocks -= dbBlocks;
		}

		// Example: with 100000 total blocks the floor is 10000, so 15000 available blocks minus a
		// 6000-block database leaves 9000 and the result is false.
		if (freeblocks < (statfs.getBlockCount() / MIN_FREEBLOCK_PERCENT)) {
			return false;
		}

		return true;
	}

	static boolean isInternalSpaceAvailable(Context ctx, int sizeBytes) {
		// Measures the volume holding the app's data directory, the parent of the files directory,
		// with the same floor as the external check.
		File dbDir = ctx.getFilesDir().getParentFile();

		StatFs statfs;
		try {
			statfs = new StatFs(dbDir.getAbsolutePath());
		} catch (Exception e) {
			return false;
		}

		int freeblocks = statfs.getAvailableBlocks();
		if (sizeBytes > 0) {
			int dbBlocks = sizeBytes / statfs.getBlockSize();
			freeblocks -= dbBlocks;
		}

		if (freeblocks < (statfs.getBlockCount() / MIN_FREEBLOCK_PERCENT)) {
			return false;
		}

		return true;
	}

	public static boolean isSpaceAvailable(Context ctx, int sizeBytes) {
		// The volume checked follows the external-download flag, matching where the database would
		// be written.
		if (externalDbEnabled(ctx)) {
			return isExternalSpaceAvailable(ctx, sizeBytes);
		} else {
			return isInternalSpaceAvailable(ctx, sizeBytes);
		}
	}

	/**
	 * Sends a HEAD request, so only headers are fetched, and returns the Last-Modified value, or
	 * null on any failure or a missing header.
	 */
	private static String getProfileDbLastModifiedDate(Context ctx) {
		String url;
		String server = ctx.getResources().getString(R.string.profile_server);
		url = "http://" + server + "/0/"
				+ ctx.getResources().getString(R.string.regional_profile_selector)
				+ DATABASE_NAME + ".zip";

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_VALUE);
		HttpClient httpclient = new DefaultHttpClient(params);
		HttpHead httphead = new HttpHead(url);

		String newDate = null;

		try {
			HttpResponse response = httpclient.execute(httphead);
			Header h = response.getFirstHeader("last-modified");
			if (h != null) {
				newDate = h.getValue();
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in getProfileUpdate " + e);
		}

		return newDate;
	}

	private static boolean downloadExternalDb(Context ctx) {
		// Returns false without downloading when the zip is already present; handleExternalDbSetup
		// extracts an existing zip instead of calling this.
		if (HotspotDB.isExternalDbZipAvailable(ctx) == true) {
			return false;
		}

		int cpid = ctx.getResources().getInteger(R.integer.ewfn_cpid);
		String url;

		String server = ctx.getResources().getString(R.string.profile_server);

		String dbDirPath;
		if ((dbDirPath = getExternalStorageDirectory(ctx)) == null) {
			return false;
		}

		File outFile = new File(dbDirPath + "/databases", DATABASE_NAME + ".zip");
		File outDir = outFile.getParentFile();
		if (outDir != null) {
			outDir.mkdirs();
		}

		url = "http://" + server + "/" + cpid + "/" + DATABASE_NAME + ".zip";

		OutputStream out = null;
		InputStream in = null;

		Hotspot.hotspotLog(TAG, "Checking " + url);
		try {
			// The output file is opened before the request, so an unwritable storage location
			// fails without any network traffic.
			out = new BufferedOutputStream(new FileOutputStream(outFile));
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception opening output stream: " + e);
			return false;
		}

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_VALUE);
		HttpClient httpclient = new DefaultHttpClient(params);
		HttpGet httpget = new HttpGet(url);

		try {
			Hotspot.hotspotLog(TAG, "Executing GET request for " + url);
			HttpResponse response = httpclient.execute(httpget);
			Hotspot.hotspotLog(TAG, "Getting response from server");
			in = response.getEntity().getContent();
			byte buf[] = new byte[10000];
			int nr;

			Hotspot.hotspotLog(TAG, "Begin writing to file");

			// The zip is saved as received; extractExternalDb unpacks it later.
			while ((nr = in.read(buf)) > -1) {
				out.write(buf, 0, nr);
			}

			Hotspot.hotspotLog(TAG, "Done writing to file");
		} catch (Throwable t) {
			// A partial zip is deleted so the next run downloads again instead of extracting it.
			outFile.delete();
			Hotspot.hotspotLog(TAG, "Throwable in downloadExternalDb " + t);
			return false;
		} finally {
			try {
				// Closing the buffered stream writes its remaining bytes. A failure there deletes
				// the file and makes the result false even after a complete read, because a return
				// in finally replaces the normal one.
				out.close();
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				try {
					outFile.delete();
					return false;
				} catch (Exception ex) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Deletes the external DB from the SDCARD.
	 * 
	 * @param ctx
	 *            the Context
	 * @return whether or not DB deletion was successful
	 */
	public static boolean deleteExternalDb(Context ctx) {
		try {
			String dbDirPath;
			// Returns true whenever a storage path exists, whether or not a file was actually
			// removed.
			if ((dbDirPath = getExternalStorageDirectory(ctx)) != null) {
				File extDbFile = new File(dbDirPath + "/databases",
						DATABASE_NAME);
				extDbFile.mkdirs();
				extDbFile.delete();
				return true;
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "deleteExternalDb exception: " + e);
		}
		return false;
	}

	/**
	 * Returns the cpid of one profile row with a non-zero cpid, as SQLite picks it under limit 1,
	 * or -1 when none exists or the query fails. Failures here do not set mErrors.
	 */
	public int getExternalDbCpid() {
		Cursor cur = null;

		int cpid = -1;
		try {
			String[] cols = { "cpid" };
			String sel = null;

			sel = "cpid!=0";

			cur = mDB.query(DATABASE_TABLE, cols, sel, null, null, null, null,
					"1");

			if ((cur.getCount() > 0) && (cur.moveToFirst() == true)) {
				cpid = cur.getInt(cur.getColumnIndex("cpid"));
			}
		} catch (Exception e) {
			cpid = -1;
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		return cpid;
	}

	/**
	 * Unzips the first entry of the downloaded zip into profile.db.tmp beside it and keeps the
	 * zip. renameExternalDb must follow before isExternalDbAvailable or openExternal can see the
	 * result.
	 */
	public static void extractExternalDb(Context ctx) {
		String dbDirPath;
		if ((dbDirPath = getExternalStorageDirectory(ctx)) == null) {
			return;
		}

		File inFile = new File(dbDirPath + "/databases", DATABASE_NAME
				+ ".zip");

		File outFile = null;

		OutputStream out = null;
		InputStream in = null;
		ZipInputStream zin = null;

		try {
			in = new BufferedInputStream(new FileInputStream(inFile));
			zin = new ZipInputStream(in);
			outFile = new File(dbDirPath + "/databases", DATABASE_NAME + ".tmp");
			out = new BufferedOutputStream(new FileOutputStream(outFile));
			byte buf[] = new byte[10000];
			int len;

			zin.getNextEntry();

			Hotspot.hotspotLog(TAG, "Begin DB extraction");
			// read returns -1 at the end of the entry, which ends the copy.
			while ((len = zin.read(buf, 0, 10000)) > -1) {
				out.write(buf, 0, len);
			}
			Hotspot.hotspotLog(TAG, "Completed DB extraction");
			out.flush();
			out.close();
			zin.close();
			in.close();
		} catch (Exception e) {
			// A partial temporary file is removed so renameExternalDb cannot promote it; no
			// failure is reported to the caller.
			if ((outFile != null) && (outFile.exists())) {
				outFile.delete();
			}
		}
	}

	public static void renameExternalDb(Context ctx) {
		String dbDirPath;

		if ((dbDirPath = getExternalStorageDirectory(ctx)) == null) {
			return;
		}

		dbDirPath = dbDirPath + "/databases";
		File outFile = new File(dbDirPath, DATABASE_NAME + ".tmp");
		File saveFile = new File(dbDirPath, DATABASE_NAME);
		// The renameTo result is ignored; when no temporary file exists nothing changes.
		outFile.renameTo(saveFile);
	}

	/*
	 * Returns null when failing and a date string when okay, meaning that the
	 * download succeeded
	 */
	private static String downloadInternalDb(Context ctx) {
		String server = ctx.getResources().getString(R.string.profile_server);
		// The download goes to profile.db.tmp so the live file stays usable until renameInternalDb
		// swaps it in.
		File outFile = ctx.getDatabasePath(DATABASE_NAME + ".tmp");
		if (outFile == null) {
			return null;
		}
		String url = "http://" + server + "/0/"
				+ ctx.getResources().getString(R.string.regional_profile_selector)
				+ DATABASE_NAME + ".zip";

		OutputStream out = null;
		InputStream in = null;
		ZipInputStream zin = null;

		Hotspot.hotspotLog(TAG, "Checking " + url);
		try {
			out = new BufferedOutputStream(new FileOutputStream(outFile));
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception opening output stream: " + e);
			return null;
		}

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_VALUE);
		HttpClient httpclient = new DefaultHttpClient(params);
		HttpGet httpget = new HttpGet(url);

		String dbDate;

		try {
			Hotspot.hotspotLog(TAG, "Executing GET request for " + url);
			HttpResponse response = httpclient.execute(httpget);
			Hotspot.hotspotLog(TAG, "Getting response from server");
			in = response.getEntity().getContent();

			// The Last-Modified value is required because it becomes the stored
			// SETTINGS_INTERNAL_DB_DATE that later checks compare against.
			Header h = response.getFirstHeader("last-modified");
			if (h == null) {
				Hotspot.hotspotLog(TAG,
						"No last-modified header in request - assume it failed");
				return null;
			}
			dbDate = h.getValue();

			// Unlike the external download, the response is unzipped while streaming, so the
			// temporary file holds the database itself and not a zip.
			zin = new ZipInputStream(in);

			byte buf[] = new byte[10000];
			int nr;

			zin.getNextEntry();

			Hotspot.hotspotLog(TAG, "Begin writing to file");

			while ((nr = zin.read(buf)) > -1) {
				out.write(buf, 0, nr);
			}

			Hotspot.hotspotLog(TAG, "Done writing to file");
		} catch (Throwable t) {
			outFile.delete();
			Hotspot.hotspotLog(TAG, "Throwable in downloadInternalDb " + t);
			return null;
		} finally {
			try {
				// A failure while closing deletes the temporary file and makes the result null,
				// overriding the date returned from the try block.
				out.close();
				if (zin != null) {
					zin.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				try {
					outFile.delete();
					return null;
				} catch (Exception ex) {
					return null;
				}
			}
		}

		return dbDate;
	}

	public static void renameInternalDb(Context ctx) {
		File outFile = ctx.getDatabasePath(DATABASE_NAME + ".tmp");
		// Both paths come from getDatabasePath, so the rename stays within the app's database
		// directory; a missing temporary file leaves the live one unchanged.
		File saveFile = ctx.getDatabasePath(DATABASE_NAME);
		if ((outFile == null) || (saveFile == null)) {
			return;
		}

		outFile.renameTo(saveFile);
	}

	/**
	 * Compares the server's Last-Modified date with the date of the installed copy. That date is
	 * the stored SETTINGS_INTERNAL_DB_DATE string if present, otherwise the build_time resource
	 * read as seconds since the epoch.
	 */
	private static boolean isNewInternalDbAvailable(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(SETTINGS_BUNDLE,
				Context.MODE_PRIVATE);
		String _curDate = sp.getString(SETTINGS_INTERNAL_DB_DATE, null);
		Date curDate = null;
		// The pattern matches the HTTP date format, and Locale.US keeps day and month names in
		// English whatever the device language.
		SimpleDateFormat df = new SimpleDateFormat(
				"EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

		if (_curDate == null) {
			int buildTime = ctx.getResources().getInteger(R.integer.build_time);
			// Example: a build_time of 1500 becomes 1500000 milliseconds. The long cast is applied
			// before multiplying, so large values do not overflow int.
			curDate = new Date(((long) buildTime) * 1000);
		}

		String _newDate = null;

		_newDate = getProfileDbLastModifiedDate(ctx);

		if (_newDate == null) {
			return false;
		}

		Date newDate = null;
		try {
			if (_curDate != null) {
				curDate = df.parse(_curDate);
			}
			newDate = df.parse(_newDate);
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception parsing date: " + e);
			return false;
		}

		// The last-check time is recorded only after both dates have parsed. A failed HEAD request
		// or parse therefore leaves the next call free to try again at once.
		Calendar c = Calendar.getInstance();
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(SETTINGS_LAST_CHECK_DATE, c.getTimeInMillis());
		editor.commit();

		// after is strict, so equal dates mean no update.
		return newDate.after(curDate);
	}

	private static boolean isUpdatedInternalDbCheckNeeded(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(SETTINGS_BUNDLE,
				Context.MODE_PRIVATE);
		// A zero or missing last-check time means no check has completed yet, so one is due.
		long lastCheckTime = sp.getLong(SETTINGS_LAST_CHECK_DATE, 0);
		if (lastCheckTime == 0) {
			return true;
		}

		// Defaults to 10080 minutes, seven days, when openInternal has never stored a period.
		int intervalMinutes = sp.getInt(SETTINGS_UPDATE_CHECK_INTERVAL,
				(7 * 24 * 60));

		Calendar c = Calendar.getInstance();
		long timeNow = c.getTimeInMillis();

		// Example: with the default the window is 10080 * 60 * 1000 = 604800000 ms, so a check
		// recorded at time T is due again from T + 604800000 onward.
		long expiryTime = intervalMinutes * 60 * 1000 + lastCheckTime;
		if (timeNow >= expiryTime) {
			Hotspot.hotspotLog(TAG, "Internal DB check interval expired, check now");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads period from the first row of __update; isUpdatedInternalDbCheckNeeded treats it as
	 * minutes. Returns -1 for a missing table, an empty table or any error.
	 */
	private int getDbUpdateCheckInterval() {
		Cursor cur = null;
		int interval = -1;

		try {
			String[] cols = { "period" };
			String sel = null;

			cur = mDB.query("__update", cols, sel, null, null, null, null, null);

			if ((cur.getCount() > 0) && (cur.moveToFirst() == true)) {
				interval = cur.getInt(cur.getColumnIndex("period"));
			}
		} catch (Exception e) {
			return -1;
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		return interval;
	}

	/**
	 * Checks for new update of the internal DB and downloads it.
	 * 
	 * @param ctx
	 *            the Context
	 * @return whether or not the internal DB was downloaded and its date
	 *         stored
	 */
	public static boolean handleInternalDbUpdate(Context ctx) {
		// Updates of the internal copy are tied to the external-download flag, so with it off this
		// never contacts the server.
		if (externalDbEnabled(ctx) == false) {
			return false;
		}

		if (isUpdatedInternalDbCheckNeeded(ctx) == false) {
			return false;
		}

		boolean res = false;

		// The loop body runs at most once: it either returns after a failed download or breaks
		// after storing the date. The download is left as profile.db.tmp, and the date stored here
		// is what the next comparison uses.
		while (isNewInternalDbAvailable(ctx) == true) {
			String dbDate = HotspotDB.downloadInternalDb(ctx);
			if (dbDate == null) {
				Hotspot.hotspotLog(TAG, "Internal DB download failed");
				return res;
			}

			SharedPreferences sp = ctx.getSharedPreferences(SETTINGS_BUNDLE,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(SETTINGS_INTERNAL_DB_DATE, dbDate);
			editor.commit();
			Hotspot.hotspotLog(TAG, "internal DB updated: " + dbDate);
			res = true;
			break;
		}

		return res;
	}

	/**
	 * Check if external DB exists on SDCARD. If not, download it from a remote
	 * server. After downloading, extract it into the SDCARD. This requires
	 * external storage to be readable and writable by the app.
	 * 
	 * @param ctx
	 *            the Context
	 * @return whether or not external DB exists on SDCARD either before or after
	 *         this call
	 */
	public static boolean handleExternalDbSetup(Context ctx) {
		boolean res = false;

		// The while acts as a guarded if: it runs once only when the feature is on, no extracted
		// file exists and the free-space floor holds, and it always exits after one pass.
		while ((externalDbEnabled(ctx) == true)
				&& (isExternalDbAvailable(ctx) == false)
				&& (HotspotDB.isExternalSpaceAvailable(ctx, 0) == true)) {
			// A zip left from an earlier run is extracted instead of being downloaded again.
			if (isExternalDbZipAvailable(ctx) == true) {
				HotspotDB.extractExternalDb(ctx);
			} else {
				res = HotspotDB.downloadExternalDb(ctx);
				if (res == false) {
					Hotspot.hotspotLog(TAG, "External DB download failed");
					break;
				}

				HotspotDB.extractExternalDb(ctx);
			}

			// res becomes true once extraction has been attempted; extractExternalDb returns
			// nothing to check, and renameExternalDb is still needed before the file is used.
			res = true;
			break;
		}

		return res;
	}

	/**
	 * Add a profile in the database. This method should be called from within a
	 * transaction to improve performance. To start the transaction, transStart
	 * should be called.
	 * 
	 * @param ssid
	 *            profile ssid
	 * @param prio
	 *            profile priority
	 * @param wildcard
	 *            set wildcard to 1 if this should be a wildcard match
	 * @param psk
	 *            psk string, or null if none
	 * @param wep
	 *            wep key, or null if none
	 * @param cpid
	 *            profile cpid identifier
	 * 
	 * @return false if the database is not open, true otherwise
	 */
	public synchronized boolean addProfile(String ssid, int prio, int wildcard,
			String psk, String wep, int cpid) {
		// res is false only for a closed database. A failing insert leaves it true and sets
		// mErrors instead, so batch callers check errors() afterwards.
		boolean res = true;
		String cmd;
		Object[] args;

		if (mDB == null) {
			return false;
		}

		try {
			// INSERT OR REPLACE overwrites a row that conflicts on a unique constraint instead of
			// failing.
			cmd = "INSERT OR REPLACE INTO " + DATABASE_TABLE;
			// A WEP key takes precedence: when both wep and psk are given, only wep_key0 is
			// written. Columns left out get their table defaults.
			if (wep != null) {
				cmd += " (ssid,priority,wildcard,wep_key0,cpid) ";
				cmd += " VALUES (?, ?, ?, ?, ?);";
				args = new Object[] { ssid, prio, wildcard, wep, cpid };
			} else if (psk != null) {
				cmd += " (ssid,priority,wildcard,psk,cpid) ";
				cmd += " VALUES (?, ?, ?, ?, ?);";
				args = new Object[] { ssid, prio, wildcard, psk, cpid };
			} else {
				cmd += " (ssid,priority,wildcard,cpid) ";
				cmd += " VALUES (?, ?, ?, ?);";
				args = new Object[] { ssid, prio, wildcard, cpid };
			}

			mDB.execSQL(cmd, args);
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in addProfile " + e);
			mErrors = true;
		}

		return res;
	}

	/**
	 * Delete a profile in the database. This method should be called from
	 * within a transaction to improve performance. To start the transaction,
	 * transStart should be called.
	 * 
	 * @param ssid
	 *            SSID of profile to delete. Set to null if all profiles with
	 *            the same cpid should be deleted.
	 * @param cpid
	 *            cpid
	 * 
	 * @return indicates whether the profile was successfully deleted
	 */
	public synchronized boolean deleteProfile(String ssid, int cpid) {
		String cmd;
		boolean res = false;

		if (mDB == null) {
			return res;
		}

		try {
			if (ssid != null) {
				// cpid is an int concatenated into the SQL, while ssid is bound as a parameter.
				// Unlike addProfile, a failure here returns false without setting mErrors.
				cmd = "DELETE FROM " + DATABASE_TABLE + " WHERE cpid=" + cpid
						+ " and ssid=?;";
				mDB.execSQL(cmd, new Object[] { ssid });
			} else {
				cmd = "DELETE FROM " + DATABASE_TABLE + " WHERE cpid="
						+ cpid + ";";
				mDB.execSQL(cmd);
			}

			res = true;
		} catch (Exception e) {
			res = false;
		}

		return res;
	}

	public synchronized boolean clearProfiles() {
		String cmd;
		boolean res = false;

		if (mDB == null) {
			return res;
		}

		try {
			// Removes every profile row; the meta table and its update id are left as they are.
			cmd = "DELETE FROM " + DATABASE_TABLE + ";";
			mDB.execSQL(cmd);
			res = true;
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in clearProfiles " + e);
			mErrors = true;
		}

		return res;
	}

	private synchronized ProfileXMLHandler.HotspotProfile getProfileWildcard(SSID ssid,
			boolean fetchsecureonly) {
		if ((mDB == null) || (ssid == null)) {
			return null;
		}

		ProfileXMLHandler.HotspotProfile hp = null;
		Cursor cur = null;

		try {
			String[] cols = { "ssid", "cpid", "priority", "psk", "wep_key0",
					"input" };
			String sel = null;

			// The stored ssid acts as the LIKE pattern and the scanned SSID as the value, so a
			// stored row "CafeNet%" matches a scan of "CafeNet-Guest". LIKE also treats _ as a
			// single-character wildcard.
			sel = "wildcard='1' and ? like ssid";
			cur = mDB.query(DATABASE_TABLE, cols, sel,
					new String[] { ssid.getString() }, null, null, null, null);

			// Only the first returned row is used; if it fails the security filter below, other
			// matching rows are not tried.
			if ((cur != null) && (cur.getCount() > 0) && (cur.moveToFirst() == true)) {
				hp = new ProfileXMLHandler.HotspotProfile();
				// The result carries the scanned SSID rather than the stored pattern, so callers
				// see the network they asked about.
				hp.ssid = ssid.getString();

				hp.cpid = cur.getInt(cur.getColumnIndex("cpid"));
				hp.priority = cur.getInt(cur.getColumnIndex("priority"));
				hp.psk = cur.getString(cur.getColumnIndex("psk"));
				hp.wepkey = cur.getString(cur.getColumnIndex("wep_key0"));
				int hidden = cur.getInt(cur.getColumnIndex("input"));
				hp.hidden = (hidden != 0);

				/*
				 * Without fetchsecureonly only open profiles are returned;
				 * with it only secured ones
				 */
				if (fetchsecureonly == false) {
					if ((hp.psk != null) && (hp.psk.length() > 0)) {
						hp = null; /* this is a secure profile */
					} else if ((hp.wepkey != null) && (hp.wepkey.length() > 0)) {
						hp = null; /* this is a secure profile */
					}
				} else {
					/* This should be a secure profile */
					if (((hp.psk == null) || (hp.psk.length() == 0))
							&& ((hp.wepkey == null) || (hp.wepkey.length() == 0))) {
						hp = null; /* discard */
					}
				}
			}
		} catch (Exception e) {
			hp = null;
			Hotspot.hotspotLog(TAG, "Exception in getProfileWildcard " + e);
			mErrors = true;
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		return hp;
	}

	/**
	 * Query a profile from the database for a specific SSID. If there is no
	 * exact match for the SSID in the database then it uses wildcard
	 * (LIKE-statement) based match.
	 * 
	 * @param ssid
	 *            SSID to query.
	 * @param fetchsecureonly
	 *            set to true if the method should return null if the candidate
	 *            match is open/unsecured.
	 * 
	 * @return A hotspotProfile object containing the profile and security
	 *         information. Returns null if there was no profile that could
	 *         be fetched.
	 */
	public synchronized ProfileXMLHandler.HotspotProfile getProfile(SSID ssid,
			boolean fetchsecureonly) {
		if ((mDB == null) || (ssid == null)) {
			Hotspot.hotspotLog(TAG, "getProfile: null due to BAD PARAMETER");
			return null;
		}

		ProfileXMLHandler.HotspotProfile hp = null;
		Cursor cur = null;

		try {
			String[] cols = { "ssid", "cpid", "priority", "psk", "wep_key0",
					"input" };
			String sel = null;

			// Exact match first. The wildcard lookup runs only when no exact row exists, so an
			// exact row rejected by the security filter returns null without falling back.
			sel = "ssid=?";
			cur = mDB.query(DATABASE_TABLE, cols, sel,
					new String[] { ssid.getString() }, null, null, null, null);

			if ((cur != null) && (cur.getCount() > 0) && (cur.moveToFirst() == true)) {
				hp = new ProfileXMLHandler.HotspotProfile();
				hp.ssid = cur.getString(cur.getColumnIndex("ssid"));
				hp.cpid = cur.getInt(cur.getColumnIndex("cpid"));
				hp.priority = cur.getInt(cur.getColumnIndex("priority"));
				hp.psk = cur.getString(cur.getColumnIndex("psk"));
				hp.wepkey = cur.getString(cur.getColumnIndex("wep_key0"));
				int hidden = cur.getInt(cur.getColumnIndex("input"));
				hp.hidden = (hidden != 0);

				// With fetchsecureonly false only rows with an empty psk and an empty wep_key0
				// survive; with it true only rows that have either one set survive.
				if (fetchsecureonly == false) {
					if ((hp.psk != null) && (hp.psk.length() > 0)) {
						hp = null; /* this is a secure profile */
					} else if ((hp.wepkey != null) && (hp.wepkey.length() > 0)) {
						hp = null; /* this is a secure profile */
					}
				} else {
					if (((hp.psk == null) || (hp.psk.length() == 0))
							&& ((hp.wepkey == null) || (hp.wepkey.length() == 0))) {
						hp = null;
					}
				}
			} else {
				if (cur != null) {
					// Closed and nulled before the nested query so finally does not close it
					// twice; the nested synchronized call re-enters this object's lock, which Java
					// allows.
					cur.close();
					cur = null;
				}
				hp = getProfileWildcard(ssid, fetchsecureonly);
			}
		} catch (Exception e) {
			hp = null;
			Hotspot.hotspotLog(TAG, "Exception in getProfile " + e);
			mErrors = true;
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		return hp;
	}

	public synchronized ArrayList<ProfileXMLHandler.HotspotProfile> getHiddenProfiles() {
		if (mDB == null) {
			Hotspot.hotspotLog(TAG, "getHiddenProfiles: null due to BAD PARAMETER");
			return null;
		}

		ArrayList<ProfileXMLHandler.HotspotProfile> hiddenProfiles = new ArrayList<ProfileXMLHandler.HotspotProfile>();
		Cursor cur = null;

		try {
			ProfileXMLHandler.HotspotProfile hp = null;

			String[] cols = { "ssid", "cpid", "priority", "psk", "wep_key0",
					"input" };
			String sel = null;

			// Selects rows whose input flag is 1, the value also mapped to hp.hidden. It returns
			// null rather than an empty list when none match.
			sel = "input==1";
			cur = mDB.query(DATABASE_TABLE, cols, sel, null, null, null, null,
					null);

			if ((cur == null) || (cur.getCount() < 1)) {
				if (cur != null) {
					cur.close();
					cur = null;
				}
				return null;
			}

			// Each row is copied before moving on; the isLast check ends the loop after the final
			// row, and isAfterLast also guards it.
			cur.moveToFirst();
			while (cur.isAfterLast() == false) {
				hp = new ProfileXMLHandler.HotspotProfile();
				hp.ssid = cur.getString(cur.getColumnIndex("ssid"));
				hp.cpid = cur.getInt(cur.getColumnIndex("cpid"));
				hp.priority = cur.getInt(cur.getColumnIndex("priority"));
				hp.psk = cur.getString(cur.getColumnIndex("psk"));
				hp.wepkey = cur.getString(cur.getColumnIndex("wep_key0"));
				int hidden = cur.getInt(cur.getColumnIndex("input"));
				hp.hidden = (hidden != 0);

				hiddenProfiles.add(hp);
				if (cur.isLast() == true) {
					break;
				}
				cur.moveToNext();
			}

		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in getHiddenProfile " + e);
			mErrors = true;
			// On failure the partial list is dropped and null is returned, the same as for no
			// matches, so errors() tells the two cases apart.
			hiddenProfiles = null;
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		return hiddenProfiles;
	}

	/**
	 * Query profiles from the database for a specific CPID.
	 * 
	 * @param cpid
	 *            CPID to query.
	 * 
	 * @return ArrayList of hotspotProfile objects with all available
	 *         information on the profile. Returns null if there were no
	 *         profiles that could be fetched.
	 */
	public synchronized ArrayList<ProfileXMLHandler.HotspotProfile> getProfilesForCpid(int cpid) {
		// A negative cpid is rejected before querying, and null is also returned when no rows
		// match.
		if ((mDB == null) || (cpid < 0)) {
			Hotspot.hotspotLog(TAG, "getProfilesForCpid: null due to BAD PARAMETER");
			return null;
		}

		ArrayList<ProfileXMLHandler.HotspotProfile> profileArrList = new ArrayList<ProfileXMLHandler.HotspotProfile>();
		Cursor cur = null;

		try {
			ProfileXMLHandler.HotspotProfile hp = null;

			String[] cols = { "ssid", "cpid", "priority", "psk", "wep_key0",
					"input" };
			String sel = null;

			// cpid is an int concatenated into the selection, and rows come back in SQLite's
			// default order.
			sel = "cpid==" + cpid;
			cur = mDB.query(DATABASE_TABLE, cols, sel, null, null, null, null,
					null);

			if ((cur == null) || (cur.getCount() < 1)) {
				if (cur != null) {
					cur.close();
				}
				return null;
			}

			cur.moveToFirst();
			while (cur.isAfterLast() == false) {
				hp = new ProfileXMLHandler.HotspotProfile();
				hp.ssid = cur.getString(cur.getColumnIndex("ssid"));
				hp.cpid = cur.getInt(cur.getColumnIndex("cpid"));
				hp.priority = cur.getInt(cur.getColumnIndex("priority"));
				hp.psk = cur.getString(cur.getColumnIndex("psk"));
				hp.wepkey = cur.getString(cur.getColumnIndex("wep_key0"));
				int hidden = cur.getInt(cur.getColumnIndex("input"));
				hp.hidden = (hidden != 0);

				profileArrList.add(hp);
				if (cur.isLast() == true) {
					break;
				}
				cur.moveToNext();
			}

		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in getProfilesForCpid " + e);
			mErrors = true;
			profileArrList = null;
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		return profileArrList;
	}
}
