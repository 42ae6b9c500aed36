/*
 * Keeps each subclass screen tied to the booster service and to one shared options menu. While the
 * screen is in the foreground it listens for the stats-changed broadcast and passes it to
 * handleStatsChange. onResume and onPause send the service RESUME and PAUSE actions, so collection
 * switches between foreground and background modes. onCreateOptionsMenu builds either the inflated
 * menu or an overflow sub-menu and stores it in optionsMenu. The boost item's title is recomputed
 * from HotspotSettings whenever the menu is built, prepared or toggled.
 */
package com.ixvirio.databooster.ui.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.ViewConfiguration;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.models.GlobalFuncsHelper;
import com.ixvirio.databooster.controller.models.HotspotSettings;
import com.ixvirio.databooster.controller.receivers.HotspotStatusReceiver;
import com.ixvirio.databooster.controller.services.DataboosterService;
import com.ixvirio.databooster.ui.dialogs.ShareDialog;
import com.ixvirio.hotspot.HotspotUtil;

public abstract class BaseActivity extends EasyWifiActivity {
    /** id for sub menu */
    protected static final int SUB_MENU_ID = 63;

    /**
     * Request code for showDialog; onCreateDialog maps it to a ShareDialog.
     */
    private static final int DIALOG_SHARE = 201;

    // region ActivityLifeCycle
    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so the two calls must stay paired;
        // unregistering a receiver that was never registered throws.
        registerReceiver(statsChangedReceiver, new IntentFilter(
                "com.ixvirio.databooster.action.STATS_CHANGED"));
        
        // Sends the RESUME action; it pairs with the PAUSE intent sent from onPause.
        startDataboosterServiceForegroundCollect();

        // optionsMenu stays null until onCreateOptionsMenu has run, so on the first resume the
        // refresh is left to menu creation itself.
        if (optionsMenu != null) {
            onMainSubmenuPrepare();
        }
    }

    private void startDataboosterServiceForegroundCollect() {
        Intent i = new Intent(this, DataboosterService.class);
        i.setAction("com.ixvirio.databooster.action.RESUME");
        startService(i);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(statsChangedReceiver);
        startDataboosterServiceBackgroundCollect();
    }

    private void startDataboosterServiceBackgroundCollect() {
        Intent i = new Intent(this, DataboosterService.class);
        i.setAction("com.ixvirio.databooster.action.PAUSE");
        startService(i);
    }

    // endregion ActivityLifeCycle

    // region Dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHARE:
                dialog = new ShareDialog(this, "share");
                break;
            default:
                dialog = null;
        }
        return dialog;
    }
    
    private void share() {
        showDialog(DIALOG_SHARE);
    }

    // endregion Dialogs

    // region MenuActions
    protected Menu optionsMenu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        optionsMenu = menu;

        // Before ICE_CREAM_SANDWICH a hardware menu key is assumed, so only newer devices without
        // a permanent key get the overflow sub-menu.
        boolean hasMenuButton =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? ViewConfiguration
                        .get(this).hasPermanentMenuKey() : true;

        if (hasMenuButton) {
            MenuInflater inflater = getSupportMenuInflater();
            inflater.inflate(R.menu.main, menu);

        } else {

            // The sub-menu has an empty title, and its item becomes the always-visible overflow
            // icon; SUB_MENU_ID lets onOptionsItemSelected detect when it is opened.
            SubMenu mainSubMenu =
                    menu.addSubMenu(0, SUB_MENU_ID, 0, "");
            // These are parallel arrays: the ID at index i pairs with the title at the same index,
            // so both must keep the same length and order.
            int[] menuItemsIDs =
                    new int[] {R.id.menu_data_plan, R.id.menu_add_account, R.id.menu_boost_on_off,
                            R.id.menu_rate_us, R.id.menu_settings};
            int[] menuItemsTitles =
                    new int[] {R.string.MenuDataPlan, R.string.MenuAddAccount,
                            R.string.MenuBoostOff, R.string.MenuRateUs, R.string.MenuSettings};
            addItems(mainSubMenu, menuItemsIDs, menuItemsTitles);

            MenuItem subMenuItem = mainSubMenu.getItem();
            subMenuItem.setIcon(R.drawable.abs__ic_menu_moreoverflow_normal_holo_dark);
            subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // Both branches contain menu_boost_on_off. The title names the action the next tap
        // performs: with boost on it shows MenuBoostOff.
        menu.findItem(R.id.menu_boost_on_off).setTitle(getCurrentBoostLabel());
        onMainSubmenuPrepare();
        return true;
    }

    /**
     * Hides the add-account item when HotspotUtil reports the peer app installed and shows it
     * otherwise; it does nothing if the item is absent. optionsMenu must already be set.
     */
    private void onMainSubmenuPrepare() {
        MenuItem addAccountItem = optionsMenu.findItem(R.id.menu_add_account);

        if (addAccountItem != null) {
            if (HotspotUtil.isPeerAppInstalled(this)) {
                addAccountItem.setVisible(false);
            } else {
                if (!addAccountItem.isVisible()) {
                    addAccountItem.setVisible(true);
                }
            }
        }
    }

    /**
     * Adds one item per entry of resIds, taking its title resource from titleIds at the same
     * index; a titleIds shorter than resIds throws ArrayIndexOutOfBoundsException.
     */
    private void addItems(Menu menu, int[] resIds, int[] titleIds) {
        for (int menuIndex = 0; menuIndex < resIds.length; menuIndex++) {
            menu.add(0, resIds[menuIndex], 0, titleIds[menuIndex]);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Tapping the overflow icon refreshes the add-account visibility just before its items
            // are shown.
            case SUB_MENU_ID:
                onMainSubmenuPrepare();
                break;
            case R.id.menu_data_plan:
                Intent intent = new Intent(this, SetDataPlanActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_add_account:
                Intent accountManagementIntent = new Intent(this, CredentialListActivity.class);
                startActivity(accountManagementIntent);
                break;
            // Toggles boost, announces the new state through HotspotStatusReceiver, then retitles
            // the item from the updated setting. For example, enabled becomes disabled and the
            // title changes from MenuBoostOff to MenuBoostOn.
            case R.id.menu_boost_on_off:
            	switchBoosting();            
                HotspotStatusReceiver.sendBoostStatusBroadcast(this, null);
                item.setTitle(getCurrentBoostLabel());
                break;
            case R.id.menu_rate_us:
                GlobalFuncsHelper.rateUs(this);
                break;
            case R.drawable.ic_share:
                share();
                break;
            case R.id.menu_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                break;
        }

        // Every case, handled or not, still reaches the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Flips the stored boost flag and passes the EasyWifi manager so HotspotSettings can apply the
     * change.
     */
    private void switchBoosting() {
        HotspotSettings settings = HotspotSettings.getInstance(getApplicationContext());
        boolean checkValue = !settings.isBoostEnabled();
        settings.enableBoost(checkValue, getEasyWifiManager());
    }

    private int getCurrentBoostLabel() {
        HotspotSettings settings = HotspotSettings.getInstance(getApplicationContext());
        return settings.isBoostEnabled() ? R.string.MenuBoostOff : R.string.MenuBoostOn;
    }

    /**
     * Re-reads the boost state each time the menu is prepared, so a change made elsewhere shows
     * the right label.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_boost_on_off).setTitle(getCurrentBoostLabel());
        return super.onPrepareOptionsMenu(menu);
    }
    
    // endregion MenuActions

    // region BroadcastReceiver
    private BroadcastReceiver statsChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread for each STATS_CHANGED broadcast that arrives between
            // onResume and onPause.
            handleStatsChange();
        }
    };

    // endregion BroadcastReceiver
    
    protected abstract void handleStatsChange();
}
