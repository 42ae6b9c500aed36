/*
 * Measures download throughput of one URL in the background and reports it to a SpeedMeterListener
 * in bytes per second. Subclasses supply a time cap in milliseconds and a byte cap; a Timer
 * cancels the task when the time cap passes, while the read loop also stops after five seconds of
 * measured read time. Progress is published after each half second of read time, and a failure
 * becomes a cancellation carrying the exception message.
 */
package com.ixvirio.databooster.controller.speedmeter;

import android.os.AsyncTask;

import com.ixvirio.databooster.controller.DBLogger;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

public abstract class AbstractSpeedMeter extends AsyncTask<String, Long, Long> {
    private static final DBLogger L = DBLogger.getLogger(SpeedMeterTask.class.getSimpleName());
    private static final long BILLION = 1000000000L;
    private static final long DEFAULT_TIME_LIMIT = 5 * BILLION;// 5s
    private static final long DEFAULT_UPDATE_PERIOD = BILLION / 2;// 0.5s
    private static final int DEFAULT_BUFFER_SIZE = 4096;

    private final SpeedMeterListener speedMeterListener;

    /**
     * Written on the worker thread in doInBackground and read in onCancelled, hence volatile.
     */
    private volatile String failureMessage;

    /**
     * Scheduled once per instance in testDownloadSpeed; cancel marks the task cancelled, which
     * ends the read loop at its next check.
     */
    private TimerTask cancelTestTask = new TimerTask() {

        @Override
        public void run() {
            AbstractSpeedMeter.this.cancel(true);
        }
        
    };

    public AbstractSpeedMeter(SpeedMeterListener speedMeterListener) {
        this.speedMeterListener = speedMeterListener;
    }

    @Override
    protected void onPreExecute() {
        if (speedMeterListener != null) {
            speedMeterListener.onTestStarted();
        }
    }

    @Override
    protected Long doInBackground(String... url) {
        Long result = null;

        try {
            // Only the first URL is tested; an exception leaves the result null and passes its
            // message to onCancelled.
            result = testDownloadSpeed(url[0]);
        } catch (Exception e) {
            L.e("Exception at testDownloadSpeed:", e);
            failureMessage = e.getMessage();
            cancel(true);
        }

        return result;
    }

    @Override 
    protected void onProgressUpdate(Long... values) {
        if (speedMeterListener != null) {
            speedMeterListener.onProgress(values[0]);
        }
    }
    
    @Override
    protected void onPostExecute(Long result) {
        if (speedMeterListener != null) {
            if (isCancelled()) {
                // cancelled test is reported as a failure without a message
                speedMeterListener.onFailure(null);
            } else {
                speedMeterListener.onTestComplete(result);
            }
        }
    }

    @Override
    protected void onCancelled() {
        if (speedMeterListener != null) {
            speedMeterListener.onFailure(failureMessage);
        }
    }

    protected abstract long getMaxDuration();
    
    protected abstract long getMaxDownloadSize();
    
    private long testDownloadSpeed(String testUrl) throws Exception {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        long totalTime = 0;
        long bytesReadTotal = 0;
        long timePublished = 0;

        Timer timer = new Timer();
        timer.schedule(cancelTestTask, getMaxDuration());

        L.d("Starting test for: " + testUrl);
        long speed = 0;
        
        URL url = new URL(testUrl);
        URLConnection connection = url.openConnection();
        // The same millisecond cap, clamped to int range, bounds connecting and each single read.
        connection.setConnectTimeout((int) Math.min(getMaxDuration(), Integer.MAX_VALUE));
        connection.setReadTimeout((int) Math.min(getMaxDuration(), Integer.MAX_VALUE));
        BufferedInputStream is = new BufferedInputStream(connection.getInputStream(), DEFAULT_BUFFER_SIZE);

        try {
            long startTimeLooop = System.nanoTime();

            while (!isCancelled() && totalTime < DEFAULT_TIME_LIMIT) {
                int len = is.read(buffer);
                // The byte cap is checked after a read, so the chunk read once the cap is reached
                // is not counted.
                if (len == -1 || bytesReadTotal >= getMaxDownloadSize()) {
                    break;
                }

                // only the read time is measured, publishing is excluded
                long timeSpan = System.nanoTime() - startTimeLooop;
                timePublished += timeSpan;
                totalTime += timeSpan;
                bytesReadTotal += len;

                if (timePublished > DEFAULT_UPDATE_PERIOD) {
                    timePublished = 0;
                    // Nanoseconds become bytes per second: 3,000,000 bytes over 600,000,000 ns
                    // gives 1e9 * 3e6 / 6e8 = 5,000,000; for a 24 MiB cap the product stays within
                    // long range.
                    speed = BILLION * bytesReadTotal / totalTime;
                    publishProgress(speed);
                }
                startTimeLooop = System.nanoTime();
            }
        } finally {
            is.close();
            // Cancelling the timer keeps a pending cancel from firing after the test has ended.
            timer.cancel();
        }

        // Avoids division by zero when no chunk was counted; the result then stays 0.
        if (totalTime > 0) {
            speed = BILLION * bytesReadTotal / totalTime;
        }
        // Returns the rate over the whole measured read time.
        return speed;
    }

}
