package com.ixvirio.databooster.controller.speedmeter;

import android.os.AsyncTask;

import com.ixvirio.databooster.controller.DBLogger;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

/**
 * An {@link AsyncTask} measuring download speed from a given URL. The test is cancelled after
 * {@link #TEST_DELAY} milliseconds.
 */
public class SpeedMeterTask extends AsyncTask<String, Long, Long> {
    /**
     * This limit is in nanoseconds, so it allows 5 s of accumulated read time.
     */
    private static final long DEFAULT_TIME_LIMIT = 5000000000L;
    /** The buffer size for the reading of the payload. */
    private static final int DEFAULT_BUFFER_SIZE = 4096;
    /** Period of time to wait between publishing two speed values. */
    private static final long DEFAULT_UPDATE_PERIOD = 500000000L;
    private static final long BILLION = 1000000000L;
    /**
     * The wall-clock limit is in milliseconds and includes connecting. Speed meter classes also
     * reuse it as a UI timeout.
     */
    public static final long TEST_DELAY = 20000;
    private static final DBLogger logger = DBLogger.getLogger(SpeedMeterTask.class.getSimpleName());
    private final SpeedMeterListener speedMeterListener;
    private TimerTask cancelTestTask = new TimerTask() {
        @Override
        public void run() {
            // A stalled read or connect ends at the connection timeouts, not at this interrupt.
            SpeedMeterTask.this.cancel(true);
        }
    };

    /**
     * Basic constructor for SpeedMeterTask.
     * @param speedMeterListener the listener to be updated by the new speed.
     */
    public SpeedMeterTask(SpeedMeterListener speedMeterListener) {
        this.speedMeterListener = speedMeterListener;
    }

    @Override
    protected void onPreExecute() {
        if (speedMeterListener != null) {
            speedMeterListener.onTestStarted();
        }
    }

    @Override
    protected Long doInBackground(String... params) {
        Long result = null;
        try {
            result = testDownloadSpeed(params[0]);
        } catch (Exception e) {
            logger.e("Exception at testDownloadSpeed:", e);
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, and that reports
            // the failure on the UI thread.
            cancel(true);
        }
        return result;
    }

    @Override
    protected void onCancelled() {
        // A test cancelled by the timer or after an exception is reported as a failure without a
        // message.
        if (speedMeterListener != null) {
            speedMeterListener.onFailure(null);
        }
    }

    @Override
    protected void onProgressUpdate(Long... value) {
        if (speedMeterListener != null) {
            speedMeterListener.onProgress(value[0]);
        }
    }

    @Override
    protected void onPostExecute(Long result) {
        if (speedMeterListener != null) {
            if (isCancelled()) {
                speedMeterListener.onFailure(null);
            } else {
                speedMeterListener.onTestComplete(result);
            }
        }
    }

    /**
     * Tests downloading speed from given resource.
     * @param urlString URL to download
     * @return downloading speed in bytes per second.
     * @throws Exception
     */
    private long testDownloadSpeed(String urlString) throws Exception {
        final byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        long downloadSpeed = 0;
        long totalBytesRead = 0;
        long startReadAt;
        long totalReadTime = 0;
        long intervalSpeedDuration = 0;
        Timer cancelTestTimer = new Timer();
        cancelTestTimer.schedule(cancelTestTask, TEST_DELAY);
        int bytesJustRead;
        logger.d("Starting test for: " + urlString);
        final URL url = new URL(urlString);
        final URLConnection connection = url.openConnection();
        connection.setConnectTimeout((int) TEST_DELAY);
        connection.setReadTimeout((int) TEST_DELAY);
        BufferedInputStream data = new BufferedInputStream(connection.getInputStream(), DEFAULT_BUFFER_SIZE);
        try {
            startReadAt = System.nanoTime();
            // Only the time spent inside read() is counted toward the limit, not the time between
            // reads.
            while ((!isCancelled() && totalReadTime < DEFAULT_TIME_LIMIT)) {
                bytesJustRead = data.read(buffer);
                if (bytesJustRead == -1) {
                    break; // reached end of data stream
                }

                long readDuration = System.nanoTime() - startReadAt;
                intervalSpeedDuration += readDuration;
                totalReadTime += readDuration;
                totalBytesRead += bytesJustRead;
                // Speeds are published only once more than 0.5 s of read time has gathered since
                // the last publish. A stream that ends sooner publishes nothing.
                if (intervalSpeedDuration > DEFAULT_UPDATE_PERIOD) {
                    intervalSpeedDuration = 0;
                    // The cumulative average. For example, 1,000,000 bytes in 0.8e9 ns gives
                    // 1,250,000 bytes per second.
                    downloadSpeed = BILLION * (totalBytesRead) / (totalReadTime);
                    publishProgress(downloadSpeed);
                }

                startReadAt = System.nanoTime();
            }
            if (totalReadTime > 0) {
                downloadSpeed = BILLION * (totalBytesRead) / (totalReadTime);
            }
        } finally {
            data.close();
            // The timer must be cancelled so its thread does not fire cancel on a finished task.
            cancelTestTimer.cancel();
        }
        return downloadSpeed;
    }
}
