/*
 * Shows data usage for a chosen period as a mobile/Wi-Fi pie chart, plus a per-app list for one
 * network at a time, with each network having its own list fragment. The period is kept as a
 * Period ordinal in default shared preferences. onStart restores it before onResume rebuilds
 * everything, and picking a period in the dialog saves it and rebuilds again. Rebuilding asks the
 * DataUsageCalculator singleton to recalculate, then reads its totals for the chart and the list
 * adapter. A foreground flag written through PreferencesResolver lets handleStatsChange rerun this
 * work on a background task only while the screen is resumed.
 */
package com.ixvirio.databooster.ui.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.DBLogger;
import com.ixvirio.databooster.controller.NetworkUtil;
import com.ixvirio.databooster.controller.Period;
import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.ixvirio.databooster.controller.models.DataFormatter;
import com.ixvirio.databooster.controller.models.DataUsageCalculator;
import com.ixvirio.databooster.controller.models.TrafficStatsCollector;
import com.ixvirio.databooster.ui.adapters.AppsTrafficStatsSimpleAdapter;
import com.ixvirio.databooster.ui.views.PieChart;
import com.flurry.android.FlurryAgent;

/**
 *         On this screen user see all load applications.<br/>
 *         1) Statistic separated by content for mobile and wifi<br/>
 *         2) Total mobile data amount<br/>
 *         3) Total wifi data amount<br/>
 */
public class DataUsageDetailsActivity extends BaseActivity {

   private static final DBLogger L = DBLogger.getLogger(DataUsageDetailsActivity.class.getSimpleName());
   /**
    * Passed to LruCache without overriding sizeOf, so the limit counts entries, not bytes: 4 ×
    * 1024 × 1024 = 4,194,304 entries.
    */
   private static final int CACHE_SIZE = 4 * 1024 * 1024 ;
   private static final int DIALOG_SELECT_PERIOD = 101;
   /**
    * Key written through PreferencesResolver. It is true from onResume to onPause, and
    * handleStatsChange reads it to decide whether to recalculate.
    */
   private static final String IS_DETAILS_ACTIVITY_IN_FOREGROUND = "isDetailsActivityInForeground";
   /**
    * Default shared preferences key holding the Period ordinal. Reordering the Period constants
    * changes which period a saved value maps to.
    */
   private static final String PREF_LAST_SELECTED_PERIOD = "lastSelectedPeriod";

   private ListFragment mobileListFragment;
   private ListFragment wifiListFragment;
   /**
    * Shared by every adapter built in initAppsStatsListFragments, so app names and icons outlive
    * adapter rebuilds and tab switches.
    */
   private final LruCache<Integer, AppsTrafficStatsSimpleAdapter.AppNameIcon> appCache =
         new LruCache<Integer, AppsTrafficStatsSimpleAdapter.AppNameIcon>(CACHE_SIZE);
   private TrafficStatsCollector.NetworkType selectedNetworkType;
   private MenuItem periodMenu;

   private Period selectedPeriod;
   /**
    * Set in finish(). While it is true, fragment show and hide are skipped; onResume clears it.
    */
   private boolean isFinished;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.data_usage_details);
      getSupportActionBar().setTitle(R.string.HeaderLabelDataUsage);

      // The initial tab follows the current connection: Wi-Fi if connected to Wi-Fi, otherwise
      // mobile.
      selectedNetworkType = NetworkUtil.isWifiConnected(this)
              ? TrafficStatsCollector.NetworkType.WIFI
              : TrafficStatsCollector.NetworkType.MOBILE;

      FragmentManager fragmentManager = getSupportFragmentManager();
      // Both list fragments come from the layout; selectFragment later shows one and hides the
      // other.
      wifiListFragment = (ListFragment) fragmentManager.findFragmentById(R.id.wifi_stats_fragment);
      mobileListFragment = (ListFragment) fragmentManager.findFragmentById(R.id.mobile_stats_fragment);

   }

   @Override
   protected void onStart() {
      super.onStart();

      initHeaderViews();
      // Sets selectedPeriod before onResume, which needs it for daysCount() in
      // reinitViewComponents. The menu may not exist yet here, so onCreateOptionsMenu repeats this
      // call to set the icon.
      changeSelectedPeriod(Period.values()[getLastSelectedPeriod()]);
   }

   private void initHeaderViews() {
      TextView appsStatsMobileHeader = (TextView) findViewById(R.id.data_usage_apps_stats_header_mobile);
      appsStatsMobileHeader.setTag(TrafficStatsCollector.NetworkType.MOBILE);
      TextView appsStatsWifiHeader = (TextView) findViewById(R.id.data_usage_apps_stats_header_wifi);
      appsStatsWifiHeader.setTag(TrafficStatsCollector.NetworkType.WIFI);

      View.OnClickListener appsStatsTabClickListener = new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            // The tags set above identify the header; any view not tagged MOBILE counts as Wi-Fi.
            selectedNetworkType = v.getTag() == TrafficStatsCollector.NetworkType.MOBILE
                  ? TrafficStatsCollector.NetworkType.MOBILE
                  : TrafficStatsCollector.NetworkType.WIFI;
            // Rebuilds the list for the new network, which itself ends with selectFragment, then
            // switches fragments again.
            initAppsStatsListFragments();
            selectFragment();
         }
      };

      appsStatsMobileHeader.setOnClickListener(appsStatsTabClickListener);
      appsStatsWifiHeader.setOnClickListener(appsStatsTabClickListener);
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Marks the screen visible so handleStatsChange will recalculate; onPause clears the flag.
      PreferencesResolver.putBoolean(getContentResolver(), IS_DETAILS_ACTIVITY_IN_FOREGROUND, true);
      reinitViewComponents();
      FlurryAgent.onEvent("viewDetails");
      overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
      // Re-enables fragment transactions, which finish() turns off.
      isFinished = false;
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case DIALOG_SELECT_PERIOD:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.StatsPeriodSelectorTitle);
            // The clicked index becomes Period.values()[item], so R.array.StatsPeriods must list
            // periods in enum order. Activity-managed dialogs are built once per id, so the
            // initially checked item comes from selectedPeriod at first creation.
            builder.setSingleChoiceItems(getResources().getStringArray(R.array.StatsPeriods),
                  selectedPeriod.ordinal(),
                  new DialogInterface.OnClickListener() {

                     @Override
                     public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();
                        changeSelectedPeriod(Period.values()[item]);
                        // changeSelectedPeriod only stores the choice and sets the icon; this call
                        // rebuilds the chart and list for it.
                        reinitViewComponents();
                     }
                  });
            dialog = builder.create();
            break;
         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   private int getLastSelectedPeriod() {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
      // Falls back to ALL when nothing has been saved yet.
      return prefs.getInt(PREF_LAST_SELECTED_PERIOD, Period.ALL.ordinal());
   }

   private void changeSelectedPeriod(Period item) {
      selectedPeriod = item;

      // periodMenu stays null until onCreateOptionsMenu runs; the period is still saved below in
      // that case.
      if (null != periodMenu) {
         if (selectedPeriod == Period.DAY) {
            periodMenu.setIcon(R.drawable.ic_calendar_1);
         } else if (selectedPeriod == Period.WEEK) {
            periodMenu.setIcon(R.drawable.ic_calendar_7);
         } else if (selectedPeriod == Period.MONTH) {
            periodMenu.setIcon(R.drawable.ic_calendar_30);
         } else {
            // Any period other than DAY, WEEK or MONTH uses the plain calendar icon.
            periodMenu.setIcon(R.drawable.ic_calendar);
         }
      }

      // commit() writes synchronously, so the saved period is in place before this method returns.
      PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
            .edit()
            .putInt(PREF_LAST_SELECTED_PERIOD, selectedPeriod.ordinal())
            .commit();
   }

   private void reinitViewComponents() {
      // The order matters: the chart and list read totals that recalculate() leaves in the
      // calculator singleton.
      recalculate();
      initPieChartView();
      initAppsStatsListFragments();
   }

   private void recalculate() {
      int lastDays = selectedPeriod.daysCount();
      DataUsageCalculator calc = DataUsageCalculator.getInstance();
      // Results stay inside the singleton and are read back through its getters. This runs on the
      // main thread from reinitViewComponents and off it from RecalculateTask.
      calc.recalculate(getContentResolver(), DataUsageCalculator.CalculationPlan.TOTALS_AND_BOTH_INTERFACES, lastDays);
   }

   private void initPieChartView() {
      PieChart pieChart = (PieChart) findViewById(R.id.data_usage_chart);

      TextView pieChartValueMobile = (TextView) findViewById(R.id.data_usage_chart_value_mobile);
      TextView pieChartPercentageMobile = (TextView) findViewById(R.id.data_usage_chart_percantage_mobile);
      TextView pieChartValueWifi = (TextView) findViewById(R.id.data_usage_chart_value_wifi);
      TextView pieChartPercentageWifi = (TextView) findViewById(R.id.data_usage_chart_percantage_wifi);

      DataUsageCalculator calc = DataUsageCalculator.getInstance();

      // With no traffic at all, zeros are shown instead of dividing by a zero total.
      if (calc.getTotalMobileBytesClear() + calc.getTotalWifiBytes() <= 0) {
         pieChart.setMobileRelativeValue(0);
         pieChartValueMobile.setText("0 B");
         pieChartPercentageMobile.setText("0%");
         pieChartValueWifi.setText("0 B");
         pieChartPercentageWifi.setText("0%");
      } else {
         // The mobile share rounds down. For example, 300 mobile and 700 Wi-Fi bytes give
         // 300*100/1000 = 30%, and Wi-Fi shows 70%. 1 and 2 bytes give 33% and 67%, because Wi-Fi
         // is computed as 100 minus the mobile value.
         int relativeTo100MobileValue = (int) (calc.getTotalMobileBytesClear() * 100L
               / (calc.getTotalMobileBytesClear() + calc.getTotalWifiBytes()));
         pieChart.setMobileRelativeValue(relativeTo100MobileValue);

         pieChartValueMobile.setText(DataFormatter.getHumanReadableTrafficUsage(calc.getTotalMobileBytesClear()));
         pieChartPercentageMobile.setText(relativeTo100MobileValue + "%");

         pieChartValueWifi.setText(DataFormatter.getHumanReadableTrafficUsage(calc.getTotalWifiBytes()));
         pieChartPercentageWifi.setText((100 - relativeTo100MobileValue) + "%");
      }
   }

   private void initAppsStatsListFragments() {
      DataUsageCalculator calc = DataUsageCalculator.getInstance();

      Cursor cursor;
      // Cursor for the selected network over the same day range that recalculate() used.
      if (selectedNetworkType == TrafficStatsCollector.NetworkType.MOBILE) {
         cursor = calc.getAppsMobileStatsCursor(getContentResolver(), selectedPeriod.daysCount());
      } else {
         cursor = calc.getAppsWifiStatsCursor(getContentResolver(), selectedPeriod.daysCount());
      }

      LinearLayout appsStatsHeaderLayout = (LinearLayout) findViewById(R.id.data_usage_apps_stats_header);
      TextView appsStatsMobileHeader = (TextView) findViewById(R.id.data_usage_apps_stats_header_mobile);
      TextView appsStatsWifiHeader = (TextView) findViewById(R.id.data_usage_apps_stats_header_wifi);

      // A new adapter is built on each call; only appCache carries over between them.
      AppsTrafficStatsSimpleAdapter appsTrafficStatsAdapter = new AppsTrafficStatsSimpleAdapter(this, appCache);

      if (selectedNetworkType == TrafficStatsCollector.NetworkType.MOBILE) {
         appsTrafficStatsAdapter.setShownProgressResId(R.id.app_stats_progress_mobile);
         appsStatsHeaderLayout.setBackgroundResource(R.drawable.tab_left_selected);
         // The total comes from the last recalculate(), so it matches the chart.
         appsTrafficStatsAdapter.setTotalBytes(calc.getTotalMobileBytesClear());
         appsStatsMobileHeader.setTextColor(getResources().getColor(R.color.MobileLabelGradientEnd));
         appsStatsWifiHeader.setTextColor(getResources().getColor(R.color.UsageLabelGray));
         mobileListFragment.setListAdapter(appsTrafficStatsAdapter);

      } else {
         appsTrafficStatsAdapter.setShownProgressResId(R.id.app_stats_progress_wifi);
         appsStatsHeaderLayout.setBackgroundResource(R.drawable.tab_right_selected);
         appsTrafficStatsAdapter.setTotalBytes(calc.getTotalWifiBytes());
         appsStatsWifiHeader.setTextColor(getResources().getColor(R.color.WifiLabelGradientEnd));
         appsStatsMobileHeader.setTextColor(getResources().getColor(R.color.UsageLabelGray));
         wifiListFragment.setListAdapter(appsTrafficStatsAdapter);
      }
      // Items are loaded only after the adapter has been attached to the fragment.
      appsTrafficStatsAdapter.updateItems(cursor);
      selectFragment();

   }

   private void showFragmentWithAnimation(Fragment fragment, int inAnimation, int outAnimation) {
      // Skipped once finish() has been called, so no transaction targets a finishing activity.
      if (!isFinished) {
         try {
            FragmentManager fragMgr = getSupportFragmentManager();
            FragmentTransaction transaction = fragMgr.beginTransaction();
            transaction.setCustomAnimations(inAnimation, outAnimation);
            // Fragments declared in the layout are already added and only need showing; any other
            // fragment is added to data_usage_container.
            if (fragment.isAdded()) {
               transaction.show(fragment);
            } else {
               transaction.add(R.id.data_usage_container, fragment);
            }
            // commitAllowingStateLoss lets the commit go through after the state has been saved,
            // for example when RecalculateTask finishes late. An IllegalStateException is only
            // logged.
            transaction.commitAllowingStateLoss();
         } catch (IllegalStateException e) {
            L.e(e);
         }
      }
   }

   private void hideFragmentWithAnimation(Fragment fragment, int inAnimation, int outAnimation) {
      if (!isFinished) {
         try {
            FragmentManager fragMgr = getSupportFragmentManager();
            FragmentTransaction transaction = fragMgr.beginTransaction();
            transaction.setCustomAnimations(inAnimation, outAnimation);
            transaction.hide(fragment);
            transaction.commitAllowingStateLoss();
         } catch (IllegalStateException e) {
            L.e(e);
         }
      }
   }

   private void selectFragment() {
      // Hides the other fragment first, then shows the chosen one. Mobile slides in from the left
      // and Wi-Fi from the right.
      if (selectedNetworkType == TrafficStatsCollector.NetworkType.MOBILE) {
         hideFragmentWithAnimation(wifiListFragment, R.anim.slide_in_right, android.R.anim.slide_out_right);
         showFragmentWithAnimation(mobileListFragment, android.R.anim.slide_in_left, R.anim.slide_out_left);
      } else {
         hideFragmentWithAnimation(mobileListFragment, android.R.anim.slide_in_left, R.anim.slide_out_left);
         showFragmentWithAnimation(wifiListFragment, R.anim.slide_in_right, android.R.anim.slide_out_right);
      }
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Clears the flag so that stats changes while hidden don't trigger recalculation.
      PreferencesResolver.putBoolean(getContentResolver(), IS_DETAILS_ACTIVITY_IN_FOREGROUND, false);
   }

   @Override
   protected void handleStatsChange() {
      // The flag is read back through the content resolver. It is true only between onResume and
      // onPause.
      if (PreferencesResolver.getBoolean(getContentResolver(), IS_DETAILS_ACTIVITY_IN_FOREGROUND)) {
         new RecalculateTask().execute();
      }
   }

   /**
    * Runs the recalculation off the main thread, then refreshes the chart and list on the main
    * thread in onPostExecute, once the new totals are in the singleton.
    */
   private class RecalculateTask extends AsyncTask<Void, Void, Void> {

      @Override
      protected Void doInBackground(Void... params) {
         recalculate();
         return null;
      }

      @Override
      protected void onPostExecute(Void res) {
         initPieChartView();
         initAppsStatsListFragments();
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // The drawable id doubles as the item id that onOptionsItemSelected matches.
      periodMenu = menu.add(Menu.NONE, R.drawable.ic_calendar, Menu.NONE, getResources().getString(R.string.period));
      periodMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      // Sets the icon for the saved period now that periodMenu exists.
      changeSelectedPeriod(Period.values()[getLastSelectedPeriod()]);
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case R.drawable.ic_calendar:
            showDialog(DIALOG_SELECT_PERIOD);
            break;
         default:
            break;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   public void finish() {
      super.finish();
      // Set after super.finish(), so later fragment transactions are skipped until onResume.
      isFinished = true;
   }
}
