/*
 * Initializes ACRA crash reporting with this application instance when the process starts, and
 * only then runs the base onCreate.
 */
package com.ixvirio.databooster.controller.application;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "ACRA_FORM_KEY_PLACEHOLDER")
/**
 * Databooster application used for acra lib initializing
 * 
 */
public class DataSaverApplication extends Application {

    @Override
    public void onCreate() {
        ACRA.init(this);// initialize acra lib
        super.onCreate();
    }

}
