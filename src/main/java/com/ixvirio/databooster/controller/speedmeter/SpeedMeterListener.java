package com.ixvirio.databooster.controller.speedmeter;

/**
 * Interface for listening to speed test events.
 */
public interface SpeedMeterListener {

    /**
     * will be called when test starts.
     */
    void onTestStarted();

    /**
     * will be called when speed test results are acquired. 
     * @param speed average speed in bytes per second.
     */
    void onTestComplete(long speed);

    /**
     * will be called when little portion of test is completed.
     * @param speed current speed in bytes per second.
     */
    void onProgress(long speed);

    /**
     * Called when a test produces no result. The msg value may be null.
     */
    void onFailure(String msg);
}
