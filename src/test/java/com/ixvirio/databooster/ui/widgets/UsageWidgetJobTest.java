package com.ixvirio.databooster.ui.widgets;

import static com.ixvirio.databooster.controller.models.DataUsagePeriodJobTest.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.db.MobileTrafficTable;
import com.ixvirio.databooster.controller.db.PreferencesResolver;
import com.ixvirio.databooster.controller.db.WifiTrafficTable;
import com.ixvirio.databooster.ui.activities.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The data-boost widget: ring, percentage, quality and plan progress on update and on
 * REFRESH_DATABOOST_WIDGET; a tap opens the app.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageWidgetJobTest {

    private static final long MB = 1024L * 1024L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private void setMonthlyPlan(long bytes) {
        PreferencesResolver.putLong(resolver, "com.ixvirio.databooster.pref.dataplandataamountbytes", bytes);
        PreferencesResolver.putInt(resolver, "com.ixvirio.databooster.pref.dataplanfirstday", 1);
        PreferencesResolver.putString(resolver, "com.ixvirio.databooster.pref.dataplantype", "dataPlanTypeMonthly");
    }

    @Test
    public void widgetDrawsSplitAndPlanOnUpdateAndRefreshAndTapOpensTheApp() {
        setMonthlyPlan(1000 * MB);
        insert(resolver, new WifiTrafficTable().getContentUri(), 10050, 300 * MB, System.currentTimeMillis());
        insert(resolver, new MobileTrafficTable().getContentUri(), 10050, 100 * MB, System.currentTimeMillis());

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(DataBoostQualityWidgetProvider.class, R.layout.databoost_quality_widget);
        View widget = widgets.getViewFor(id);
        Bitmap ring = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.databoost_quality_widget_scale)).getDrawable()).getBitmap();
        assertEquals(84, ring.getWidth());
        assertEquals("300 MB", text(widget, R.id.databoost_quality_widget_wifi));
        assertEquals("100 MB", text(widget, R.id.databoost_quality_widget_mobile));
        assertEquals("75%", text(widget, R.id.databoost_quality_widget_percentage));
        assertEquals("Excellent", text(widget, R.id.databoost_quality_widget_quality));
        assertEquals(10, ((ProgressBar) widget.findViewById(R.id.databoost_quality_widget_progress)).getProgress());
        assertEquals("1000 MB", text(widget, R.id.databoost_quality_widget_data_plan_bytes));
        assertEquals(View.GONE, widget.findViewById(R.id.databoost_quality_widget_set_data_plan).getVisibility());

        insert(resolver, new MobileTrafficTable().getContentUri(), 10050, 200 * MB, System.currentTimeMillis());
        app.sendBroadcast(new Intent("com.ixvirio.databooster.action.REFRESH_DATABOOST_WIDGET"));
        shadowOf(Looper.getMainLooper()).idle();
        widget = widgets.getViewFor(id);
        assertEquals("50%", text(widget, R.id.databoost_quality_widget_percentage));
        assertEquals("Very good", text(widget, R.id.databoost_quality_widget_quality));
        assertEquals(30, ((ProgressBar) widget.findViewById(R.id.databoost_quality_widget_progress)).getProgress());

        widget.findViewById(R.id.databoost_quality_widget_root).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("startedByWidgetClicked", false));
    }

    @Test
    public void widgetWithoutWifiWarnsAndShowsThePlanOverage() {
        setMonthlyPlan(1000 * MB);
        insert(resolver, new MobileTrafficTable().getContentUri(), 10050, 1100 * MB, System.currentTimeMillis());

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        View widget = widgets.getViewFor(
                widgets.createWidget(DataBoostQualityWidgetProvider.class, R.layout.databoost_quality_widget));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.databoost_quality_widget_warning).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.databoost_quality_widget_percentage).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.databoost_quality_widget_progress).getVisibility());
        assertEquals(View.VISIBLE,
                widget.findViewById(R.id.databoost_quality_widget_data_plan_overrided_layout).getVisibility());
        assertEquals("100 MB " + app.getString(R.string.QualityBoostOverUsage),
                text(widget, R.id.databoost_quality_widget_data_plan_bytes));
    }
}
