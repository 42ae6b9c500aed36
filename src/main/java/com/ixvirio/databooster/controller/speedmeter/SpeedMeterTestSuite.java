/*
 * Runs download speed tests against a list of URLs one at a time, moving to the next URL whenever
 * a test fails. Each SpeedMeterTask gets a wrapping listener that knows its URL index. That
 * listener passes progress and completion straight to the caller, forwards the start event only
 * for the first URL, and sends failures to handleFailure. handleFailure either starts the next URL
 * or, after the last one, reports the failure to the caller. The task field always holds the most
 * recently started task.
 */
package com.ixvirio.databooster.controller.speedmeter;

import android.content.Context;

import com.ixvirio.databooster.controller.DBLogger;
import com.ixvirio.databooster.controller.NetworkUtil;

/**
 * Class for testing speed. During construction at least one url should be
 * passed.
 */
public class SpeedMeterTestSuite {

    private String[] urls;
    private SpeedMeterTask task;
    private static final DBLogger logger = DBLogger.getLogger(SpeedMeterTestSuite.class.getSimpleName());

    /**
     * Basic constructor for speed test suite.
     * @param urls list of url strings.
     */
    public SpeedMeterTestSuite(String... urls) {
        this.urls = urls;
    }

    /**
     * Run the test suite.
     * @param listener listener bean.
     * @param c context.
     */
    public void runTestSuite(SpeedMeterListener listener, Context c) {
        // An empty URL list and an unavailable network lead to the same failure report, and no
        // task is started.
        if (urls.length > 0 && NetworkUtil.isNetworkAvailable(c)) {
            runUrl(0, listener);
        } else {
            listener.onFailure("At least one url should be in the url array.");
        }
    }

    public void stopTestSuite() {
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Replacing the task field means stopTestSuite cancels only the task for the URL currently
     * being tried.
     */
    private void runUrl(final int part, final SpeedMeterListener speedMeterListener) {
        logger.d("SpeedMeterTask started with " + urls[part]);
        task = new SpeedMeterTask(getInternalListener(part, speedMeterListener));
        task.execute(urls[part]);
    }

    private SpeedMeterListener getInternalListener(final int part, final SpeedMeterListener speedMeterListener) {
        return new SpeedMeterListener() {

            @Override
            public void onTestStarted() {
                // Every SpeedMeterTask reports a start from onPreExecute, so without this check a
                // fallback URL would announce a second start to the caller.
                if (part == 0) {
                    speedMeterListener.onTestStarted();
                }
            }

            @Override
            public void onTestComplete(long speed) {
                speedMeterListener.onTestComplete(speed);
            }

            @Override
            public void onProgress(long speed) {
                speedMeterListener.onProgress(speed);
            }

            @Override
            public void onFailure(String msg) {
                handleFailure(part, speedMeterListener, msg);
            }
        };
    }

    /**
     * With three URLs, a failure on part 2 gives next = 3, which is not less than 3, so the caller
     * receives msg. Tasks cancelled by their timer or by an exception report null as msg.
     */
    private void handleFailure(final int part, final SpeedMeterListener speedMeterListener, String msg) {
        logger.e("Speed test with " + urls[part] + " failed : " + msg);
        int next = part + 1;
        if (next < urls.length) {
            runUrl(next, speedMeterListener);
        } else {
            speedMeterListener.onFailure(msg);
        }
    }
}
