/*
 * Configures the speed meter for background mobile tests with a 20,000 ms timer and timeout cap
 * and a 24 MiB download cap, alongside the base five-second read limit.
 */
package com.ixvirio.databooster.controller.speedmeter;

public class BackgroundMobileSpeedTest extends AbstractSpeedMeter {
    private static final long TEST_DURATION = 20 * 1000;//20s
    private static final long MAX_DOWNLOAD_SIZE = 24 * 1024 * 1024;//24MB

    public BackgroundMobileSpeedTest(SpeedMeterListener speedMeterListener) {
        super(speedMeterListener);
    }
    
    @Override
    protected long getMaxDuration() {
        return TEST_DURATION ;
    }

    @Override
    protected long getMaxDownloadSize() {
        return MAX_DOWNLOAD_SIZE;
    }

}
