/*
 * Forwards every received intent, extras included, to AddNetworkService by retargeting that same
 * intent object and starting the service; ADD_NETWORK_ACTION names the action it is meant for.
 */
package com.ixvirio.databooster.controller.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvirio.databooster.controller.services.AddNetworkService;

public class AddNetworkReceiver extends BroadcastReceiver {
    public static final String ADD_NETWORK_ACTION = "com.ixvirio.databooster.AddNetworkReceiver.ADD_NETWORK_ACTION";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(intent.setClass(context, AddNetworkService.class));
    }
}
