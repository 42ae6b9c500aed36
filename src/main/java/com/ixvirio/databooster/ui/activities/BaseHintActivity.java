/*
 * Base for hint screens chosen by a HintType passed in the launch intent. processIntent runs on
 * create and on each new intent. A type found in the static hintTypeLayout map gets its layout
 * through processHint; anything else sends the user to PerformanceActivity. Subclasses fill the
 * map in static initializers, override processHint to populate the views, and attach the shared
 * click listeners below to their buttons.
 */
package com.ixvirio.databooster.ui.activities;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.ixvirio.databooster.controller.models.DataUsageHintsHelper.HintType;
import com.ixvirio.databooster.controller.models.GlobalFuncsHelper;
import com.ixvirio.databooster.controller.services.DataboosterService.NotificationDataPlan;
import com.ixvirio.databooster.ui.dialogs.ShareDialog;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseHintActivity extends FlurrySherlockActivity {

    /**
     * Static, so one map is shared by this class and every subclass; entries put by any subclass's
     * static initializer are visible to all.
     */
    protected static final Map<HintType, Integer> hintTypeLayout =
            new HashMap<HintType, Integer>();

    public static final String INTENT_HINT_TYPE = "hintType";


    
    /**
     * Listeners for subclasses to attach; share opens the dialog built in onCreateDialog.
     */
    protected OnClickListener shareClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            showDialog(DIALOG_SHARE);
        }
    };

    protected OnClickListener rateUsClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            GlobalFuncsHelper.rateUs(BaseHintActivity.this);
        }
    };

    protected OnClickListener wifiSettingsClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The Flurry event is logged before the settings screen opens.
            FlurryAgent.onEvent("viewWifiSettings");
            GlobalFuncsHelper.startWifiSettings(BaseHintActivity.this);
        }
    };

    protected OnClickListener boostSettingsClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            FlurryAgent.onEvent("viewDataBoosterSettings");
            startActivity(new Intent(BaseHintActivity.this, PersonalHotspotSettingsActivity.class));
        }
    };

    private static final int DIALOG_SHARE = 101;

    // region ActivityLifeCycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        processIntent(getIntent());
    }

    @Override
    protected void onResume() {
        // Cancels each NotificationDataPlan notification by its id before resuming, so opening a
        // hint clears them.
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        for (NotificationDataPlan notification : NotificationDataPlan.values()) {
            mNotificationManager.cancel(notification.id());
        }
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, such as a subclass reading extras, see this
        // intent rather than the one that created the activity.
        setIntent(intent);
        processIntent(intent);
    }
    
    private void processIntent(Intent startIntent) {
        HintType hintType = (HintType) startIntent.getSerializableExtra(INTENT_HINT_TYPE);
        // A missing extra yields null, which is not a key here, so it also redirects.
        if (!hintTypeLayout.containsKey(hintType)) {
            // wrong hint type - go to home page
            redirectToHome();
        } else {
            processHint(hintType);
        }
    }
    
    
    // endregion ActivityLifeCycle

    protected void processHint(HintType hintType) {
    	
    	// Subclass overrides call this first so the views they look up exist.
    	setContentView(hintTypeLayout.get(hintType));
    }
    

    /**
     * Finishes so that Back does not return to the rejected hint.
     */
    protected void redirectToHome() {
        Intent intent = new Intent(this, PerformanceActivity.class);
        startActivity(intent);
        finish();
    }

    // region Dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
        // Only DIALOG_SHARE builds a dialog; any other id returns null.
        Dialog dialog;
        switch (id) {
            case DIALOG_SHARE:
                dialog = new ShareDialog(this, "shareFromHints");
                break;
            default:
                dialog = null;
        }
        return dialog;
    }
    // endregion Dialogs
}
