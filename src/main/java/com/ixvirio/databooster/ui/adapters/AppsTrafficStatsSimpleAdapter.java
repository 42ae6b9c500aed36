/*
 * Backs a list of per-app data usage rows: updateItems reads a cursor of uid and byte totals,
 * folds them into buckets per uid, turns each bucket into a row with a label, icon and share of
 * the total, sorts the rows by bytes and refreshes the list. Labels and icons come from a
 * caller-supplied LruCache keyed by uid, so the PackageManager is queried only on a cache miss.
 * setTotalBytes must be called before updateItems, because each row's percentage divides by
 * totalBytes, which starts at 0. getView fills a row and sizes one of two progress bars, mobile or
 * Wi-Fi, from that percentage.
 */
package com.ixvirio.databooster.ui.adapters;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.DBLogger;
import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.ixvirio.databooster.controller.models.DataFormatter;
import com.ixvirio.databooster.controller.models.TrafficStatsCollector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppsTrafficStatsSimpleAdapter extends BaseAdapter {
	private static final DBLogger L = DBLogger
			.getLogger(AppsTrafficStatsSimpleAdapter.class.getSimpleName());

	private final Context context;
	private List<ApplicationItem> items;
	private long totalBytes;
	/**
	 * Installed uids, loaded once on the first non-empty cursor and reused for the adapter's
	 * lifetime.
	 */
	private Collection<Integer> appsUIDS;
	/**
	 * Id of the progress bar to show; the mobile bar is chosen in the constructor, and any other
	 * value shows the Wi-Fi bar.
	 */
	private int shownProgressResId;
	/**
	 * Supplied by the caller, so cached names and icons can outlive this adapter and be used by
	 * other holders of the same cache.
	 */
	private final LruCache<Integer, AppNameIcon> appCache;

	public AppsTrafficStatsSimpleAdapter(Context context, LruCache<Integer, AppNameIcon> appCache) {
		this.context = context;
		this.appCache = appCache;
		setShownProgressResId(R.id.app_stats_progress_mobile);
		items = new ArrayList<AppsTrafficStatsSimpleAdapter.ApplicationItem>();
	}

	/**
	 * Rebuilds the items from the cursor, sorted by traffic descending.
	 * @param cursor
	 *            - Provides applications traffic statistics.
	 */
	public void updateItems(Cursor cursor) {
		// The list is rebuilt from scratch on each call; uids that do not resolve to a label drop
		// out because createAppItem returns null for them.
		items.clear();
		SparseArray<Long> appStats = createAppStatsArray(cursor);

		for (int i = 0; i < appStats.size(); i++) {
			ApplicationItem item = createAppItem(appStats.keyAt(i),
					appStats.valueAt(i));
			if (item != null) {
				items.add(item);
			}
		}

		// Sorts by bytes descending; Collections.sort is stable, so rows with equal bytes keep the
		// SparseArray order, which is ascending uid.
		Collections.sort(items, new Comparator<ApplicationItem>() {
			@Override
			public int compare(ApplicationItem lhs, ApplicationItem rhs) {
				return lhs.bytes > rhs.bytes ? -1 : (lhs.bytes < rhs.bytes) ? 1
						: 0;
			}
		});

		notifyDataSetChanged();
	}

	/**
	 * Sums traffic per uid; media and own app, system uids and unknown uids
	 * are each grouped into a shared bucket. Closes the cursor.
	 */
	private SparseArray<Long> createAppStatsArray(Cursor cursor) {
		SparseArray<Long> appStats = new SparseArray<Long>();
		if (cursor != null) {
			final int uidColIndex = cursor.getColumnIndex("uid");
			final int bytesColIndex = cursor.getColumnIndex("applicationTotal");
			try {
				if (cursor.moveToFirst()) {
					// Loaded lazily, so a null or empty cursor never triggers the installed-uid
					// lookup.
					if (appsUIDS == null) {
						appsUIDS = TrafficStatsCollector
								.getInstalledUids(context);
					}
					while (!cursor.isAfterLast()) {
						int uid = cursor.getInt(uidColIndex);
						long bytes = cursor.getLong(bytesColIndex);

						// Order of checks matters: this app's own uid is merged into the media
						// bucket before the installed-uid test could list it on its own. For
						// example, rows of 300 bytes for the media uid and 200 for this app give
						// one media entry of 500.
						if (uid == TrafficStatsCollector.UID_MEDIA
								|| (uid == context.getApplicationInfo().uid)) {
							appStats
									.put(TrafficStatsCollector.UID_MEDIA, appStats.get(TrafficStatsCollector.UID_MEDIA, Long
											.valueOf(0))
											+ bytes);
						} else if (uid >= 1000 && uid < 2000) {
							// Uids from 1000 to 1999 are summed into a single system bucket.
							appStats.put(TrafficStatsCollector.UID_SYSTEM, appStats.get(TrafficStatsCollector.UID_SYSTEM, Long
									.valueOf(0))
									+ bytes);
						} else if (appsUIDS.contains(uid) || uid == TrafficStatsCollector.UID_OS || uid == TrafficStatsCollector.UID_TETHERED) {
							// Put, not added: if the cursor holds two rows for the same listed
							// uid, only the last row's bytes are kept.
							appStats.put(uid, bytes);
						} else {
							// Any uid not matched above is summed into the UID_UNINSTALLED bucket.
							appStats.put(TrafficStatsCollector.UID_UNINSTALLED, appStats.get(TrafficStatsCollector.UID_UNINSTALLED, Long.valueOf(0)) + bytes);
						}
						cursor.moveToNext();
					}
				}
			} finally {
				// Runs even if reading throws, so this method closes the cursor in every case and
				// the caller must not use it afterwards.
				PreferencesResolver.closeCursorSafely(cursor);
			}
		}
		return appStats;
	}

	private ApplicationItem createAppItem(int uid, long bytes) {
		ApplicationItem item = null;
		PackageManager packageManager = context.getPackageManager();
		CharSequence applicationName;
		Drawable icon;
		
		// A cache hit skips both the special-bucket names and the PackageManager lookup.
		AppNameIcon appNameIcon = appCache.get(uid);
		if (appNameIcon != null) {
			applicationName = appNameIcon.name();
			icon = appNameIcon.icon();
		} else {
			switch (uid) {
			case TrafficStatsCollector.UID_SYSTEM:
				applicationName = context.getResources().getString(
						R.string.android_system);
				icon = null;
				break;
			case TrafficStatsCollector.UID_OS:
				applicationName = context.getResources().getString(
						R.string.android_os);
				icon = null;
				break;
			case TrafficStatsCollector.UID_TETHERED:
				applicationName = context.getResources().getString(
						R.string.android_tethered);
				icon = null;
				break;
			case TrafficStatsCollector.UID_MEDIA:
				applicationName = context.getResources().getString(
						R.string.android_media);
				icon = null;
				break;
			case TrafficStatsCollector.UID_UNINSTALLED:
				applicationName = context.getResources().getString(
						R.string.uninstalled);
				icon = null;
				break;
			default:
				// Only the first package sharing the uid supplies the label and icon; a uid with
				// no package returns null and its row is dropped.
				String[] packages = packageManager.getPackagesForUid(uid);
				if (packages == null || packages.length < 1) {
					return null;
				}

				ApplicationInfo appInfo = null;
				try {
					appInfo = packageManager.getApplicationInfo(packages[0], 0);
				} catch (PackageManager.NameNotFoundException e) {
					L.w("Name not found for uid : " + uid
							+ " with bytes = " + bytes);
				}
				// A missing package was only logged above; returning null here drops the row, and
				// nothing is cached, so the lookup is tried again on the next update.
				if (appInfo == null) {
					return null;
				}
				applicationName = packageManager.getApplicationLabel(appInfo);
				icon = packageManager.getApplicationIcon(appInfo);
				break;
			}
			// The label is stored as a String, so any styling spans in the CharSequence are not
			// kept for later cache hits.
			appCache.put(uid, new AppNameIcon(applicationName.toString(), icon));
		}

		// The percentage is computed in long arithmetic and truncated: 250 bytes of a 1000-byte
		// total give 100*250/1000 = 25, and anything under 1% gives 0.
		item = new ApplicationItem(applicationName, icon, bytes,
				(int) (100 * bytes / totalBytes));
		return item;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row, not attached to the parent, and fills it from the item at
		// this position.
		View view = LayoutInflater.from(context).inflate(
				R.layout.app_traffic_stats, null);
		initViewComponents(position, view);
		return view;
	}

	private void initViewComponents(int index, View view) {
		ApplicationItem item = items.get(index);

		TextView nameView = (TextView) view.findViewById(R.id.app_stats_name);
		nameView.setText(item.name);

		ImageView iconView = (ImageView) view.findViewById(R.id.app_stats_icon);
		if (item.icon != null) {
			iconView.setImageDrawable(item.icon);
		} else {
			iconView.setImageResource(android.R.drawable.sym_def_app_icon);
		}

		ProgressBar progress;
		ProgressBar hiddenProgress;

		// check which progress bar to show
		if (shownProgressResId == R.id.app_stats_progress_mobile) {
			progress = (ProgressBar) view
					.findViewById(R.id.app_stats_progress_mobile);
			hiddenProgress = (ProgressBar) view
					.findViewById(R.id.app_stats_progress_wifi);
		} else {
			progress = (ProgressBar) view
					.findViewById(R.id.app_stats_progress_wifi);
			hiddenProgress = (ProgressBar) view
					.findViewById(R.id.app_stats_progress_mobile);
		}

		// Both bars live in the row layout; only the one chosen by shownProgressResId stays
		// visible.
		hiddenProgress.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The shorter screen side is used so the bar length does not change with orientation. On a
		// 720x1280 screen the full width is (int)(720*0.71) = 511 pixels, and 25% gives 511*25/100
		// = 127; 0% would give 0, raised to the 7-pixel minimum.
		int widthPixels = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels
				: metrics.heightPixels;
		int progress100persentWidth = (int) (widthPixels * 0.71F);
		int progressWidth = (progress100persentWidth * item.percentage) / 100;
		// keep a minimum visible width of 7 pixels
		if (progressWidth < 7) {
			progressWidth = 7;
		}

		// The cast requires the bar to sit in a RelativeLayout in the row layout; the width is
		// applied through its layout params.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progress
				.getLayoutParams();
		params.width = progressWidth;
		progress.setLayoutParams(params);

		TextView trafficPercentage = (TextView) view
				.findViewById(R.id.app_stats_traffic_percentage);
		trafficPercentage.setText(item.percentage + "%");

		TextView trafficValue = (TextView) view
				.findViewById(R.id.app_stats_traffic_value);
		trafficValue.setText(DataFormatter
				.getHumanReadableTrafficUsage(item.bytes));
	}

	/**
	 * Sets the total used for percentages; non-positive values become 1.
	 * 
	 * @param bytes
	 */
	public void setTotalBytes(long bytes) {
		// Keeps the percentage division in createAppItem from dividing by zero.
		totalBytes = bytes > 0 ? bytes : 1;
	}

	/**
	 * Affects only rows drawn after the call; the list is not refreshed here.
	 */
	public void setShownProgressResId(int resId) {
		shownProgressResId = resId;
	}

	/**
	 * One list row: its label, icon (null means the default app icon is drawn), total bytes and
	 * truncated share of the total.
	 */
	private static class ApplicationItem {
		private CharSequence name;
		private Drawable icon;
		private long bytes;
		private int percentage;

		ApplicationItem(CharSequence name, Drawable icon, long bytes,
				int percentage) {
			this.name = name;
			this.icon = icon;
			this.bytes = bytes;
			this.percentage = percentage;
		}
	}

	
	/**
	 * Cache value holding a uid's label and icon; the icon is null for the special buckets such as
	 * system, media and tethered.
	 */
	public static class AppNameIcon {
		private final String name;
		private final Drawable icon;
		
		public AppNameIcon(String name, Drawable icon) {
			this.name = name;
			this.icon = icon;
		}
		
		public String name() {
			return name;
		}
		
		public Drawable icon() {
			return icon;
		}
	}
}
