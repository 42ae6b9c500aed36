package com.ixvirio.hotspot;

/**
 * Callback interface to allow for notification about connection establishment with the EasyOpen service.
 *
 */
public interface EasyWiFiManagerCallbacks {

	/*
	 * This method is called after the EasyOpen service has been connected.
	 *
	 */
	public void serviceConnected ();


	/*
	 * This method is called after the EasyOpen service has been disconnected.
	 *
	 */
    public void serviceDisconnected ();

};
