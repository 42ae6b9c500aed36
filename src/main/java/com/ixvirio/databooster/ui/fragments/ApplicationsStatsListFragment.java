/*
 * Sets up a list fragment that removes its list view's overscroll header and footer drawables once
 * the activity is created. The two setters are found by reflection and called only on API levels
 * above 8. Any failure to find or call them is logged, and the list is left unchanged.
 */
package com.ixvirio.databooster.ui.fragments;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import com.ixvirio.databooster.controller.DBLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ApplicationsStatsListFragment extends ListFragment {

    private static final DBLogger LOGGER = DBLogger.getLogger(ApplicationsStatsListFragment.class.getSimpleName());

    public ApplicationsStatsListFragment() {}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ListView lv = getListView();
        makeTransparent(lv);
    }

    /*
     * Removes the list's overscroll header and footer drawables (looked up by reflection).
     */
    private void makeTransparent(ListView lv) {
        // SDK_INT > 8 means API 9 or newer; on older versions the method does nothing.
        if (Build.VERSION.SDK_INT > 8) {
            try {
                Method footer = ListView.class.getMethod("setOverscrollFooter", Drawable.class);
                Method header = ListView.class.getMethod("setOverscrollHeader", Drawable.class);

                try {
                    // The cast passes null as one argument; a bare null would be taken as the
                    // varargs array itself, so invoke would get no arguments and fail.
                    footer.invoke(lv, (Object) null);
                    header.invoke(lv, (Object) null);
                }
                catch (IllegalArgumentException e) {
                    LOGGER.e(e);
                }
                catch (IllegalAccessException e) {
                    LOGGER.e(e);
                }
                catch (InvocationTargetException e) {
                    LOGGER.e(e);
                }
            }
            catch (SecurityException e) {
                LOGGER.e(e);
            }
            catch (NoSuchMethodException e) {
                LOGGER.e(e);
            }
        }
    }

}
