/*
 * Wraps a bound connection to the hotspot service behind plain method calls. The constructor asks
 * Android to bind, and HotspotServiceConnection fills mService when the binder arrives, clears it
 * when the service goes away, and notifies the optional EasyWiFiManagerCallbacks each time. Every
 * public method forwards to mService in the same way: while mService is null the call raises
 * NullPointerException, which is rethrown as HotspotServiceUnavailableException, and a
 * RemoteException is logged and a default value is returned. Callers should wait for
 * serviceConnected before calling anything, and call close when done so the binding is released.
 */
package com.ixvirio.hotspot;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;
import java.util.Map;

/**
 * This class provides access to EasyOpen related controls and information.
 *
 */
public class EasyWiFiManager {

	/**
	 * Exception thrown when the EasyOpen service is not running.
	 *
	 */
	public static final class HotspotServiceUnavailableException extends RuntimeException {

		/**
		 * This exception is unchecked, so the forwarding methods can throw it without declaring
		 * it. Code that may run before the binding completes, or after the service disconnects,
		 * has to catch it itself.
		 */
		private static final long serialVersionUID = 1L;

	}

	/**
	 * This is the log tag for the debug lines written each time a remote call fails with
	 * RemoteException.
	 */
	private static final String TAG = "EasyWiFiManager";

	/* interface to the service side */
	private IHotspotService mService = null;

	/* interface to the Android service framework */
	private HotspotServiceConnection mConnection = null;

	/* context used to bind/unbind with the EasyWiFi service */
	private Context mContext = null;

	/* callback object */
	private EasyWiFiManagerCallbacks mCallbacks = null;

	/*
	 * Binds to the hotspot service in the caller's own package.
	 */
	public EasyWiFiManager(Context ctx, EasyWiFiManagerCallbacks callbacks) {
		// The same context is used later by close to unbind, so it must stay valid for as long as
		// this manager is bound.
		mContext = ctx;

		// One connection object is kept for the whole life of the manager, because unbindService
		// must be given the same instance that bindService received.
		mConnection = new HotspotServiceConnection();

		/* establish connection with the service */
		Intent i = new Intent("com.ixvirio.hotspot.HotspotService");
		// Limiting the intent to the caller's own package means only a service in the calling app
		// can answer this action. If the app declares no such service, no connection arrives and
		// every method throws HotspotServiceUnavailableException.
		i.setPackage(ctx.getPackageName());
		// bindService returns at once and the binder arrives later through onServiceConnected, so
		// mService is still null when the constructor returns. BIND_AUTO_CREATE starts the service
		// if it is not already running.
		mContext.bindService(i, mConnection, Context.BIND_AUTO_CREATE);

		// callbacks may be null, because both connection handlers check for null before notifying.
		mCallbacks = callbacks;
	}

	/*
	 * Closes binding with the service.
	 */
	public void close() {
		// mConnection is set to null after unbinding, so a second call to close does nothing
		// instead of unbinding the same connection twice.
		if (mConnection != null) {
			mContext.unbindService(mConnection);
			mConnection = null;
		}
	}

	/*
	 * Determines if it is OK to disconnect/logout form the AP.
	 *
	 * @return boolean whether it is OK to disconnect/logout form the AP
	 */
	public boolean canLogout() {
		// false is the result only when the remote call throws RemoteException. A null mService
		// never reaches this return, because it raises HotspotServiceUnavailableException instead.
		boolean ret = false;
		try {
			ret = mService.canLogout();
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			// This catch covers mService being null, either before onServiceConnected has run or
			// after onServiceDisconnected cleared it. Any other NullPointerException raised during
			// the call is turned into the same exception.
			throw new HotspotServiceUnavailableException();
		}
		return ret;
	}

	/*
	 * Gains access to the network.
	 */
	public void login () {
		try {
			mService.login();
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
	}
	
	/*
	 * Tests whether we have network access on the current network.
	 */
	public void testNetwork () {
		try {
			mService.testNetwork();
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
	}
	
	/*
	 * Logs out of the current network.
	 */
	public void logout () {
		try {
			mService.logout();
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
	}

	/*
	 * Determines if the account exists
	 *
	 * @param username the user name
	 * @param password the user password
	 *
	 * @return int account status, -1 on failure
	 */
	public int accountExists(String username, String password) {
		// -1 survives as the result only when the remote call throws RemoteException. Otherwise
		// the service's own status is returned unchanged.
		int ret = -1;
		try {
			ret = mService.accountExists(username, password);
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		return ret;
	}

	/*
	 * Create an account
	 *
	 * @param username the user name @param password the user password
	 *
	 * @return int error code, 999 on failure
	 */
	public int accountCreate(String username, String password, boolean tcAccept) {
		// 999 marks a failed remote call here and in accountEdit. Any other value comes straight
		// from the service.
		int ret = 999;
		try {
			ret = mService.accountCreate(username, password, tcAccept);
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		return ret;
	}

	/*
	 * Edit account settings
	 *
	 * @return int error code, 999 on failure
	 */
	public int accountEdit(int opt) {
		int ret = 999;
		try {
			ret = mService.accountEdit(opt);
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		return ret;
	}

	/*
	 * Adds a device to a account
	 *
	 * @return boolean false on failure
	 */
	public boolean accountAddDevice() {
		boolean ret = false;
		try {
			ret = mService.accountAddDevice();
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		return ret;
	}

	/* credentialAdd API
	 * Add a new credential.
	 * @return boolean false on failure
	 */
	public boolean credentialAdd (int providerID, String name, String password){
		// This and the other two credential methods return false when the remote call throws, so
		// callers cannot tell a failed call from a refusal by the service.
		boolean ret = false;
		try {
			ret = mService.credentialAdd(providerID, name, password);
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		return ret;
	}

	/* credentialDelete API
	 * Delete a credential.
	 * @return boolean false on failure
	 */
	public boolean credentialDelete (int credentialID){
		boolean ret = false;
		try {
			ret = mService.credentialDelete(credentialID);
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		return ret;
	}

	/* credentialEdit API
	 * edit credential details.
	 * @return boolean false on failure
	 */
	public boolean credentialEdit (int credentialID, String name, String password){
		boolean ret = false;
		try {
			ret = mService.credentialEdit(credentialID, name, password);
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		return ret;
	}

	/* getEasyWiFiNetworkEnabled API
	*/
	public boolean getEasyWiFiNetworkEnabled () {
		boolean ret = false;
		try {
			ret = mService.getEasyWiFiNetworkEnabled();
		} catch (RemoteException e) {
			Log.d (TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		return ret;
	}
	
	/* setEasyWiFiNetworkEnabled API
	*/
	public boolean setEasyWiFiNetworkEnabled (boolean enable, boolean journal) {
		boolean ret = false;
		try {
			ret = mService.setEasyWiFiNetworkEnabled (enable, journal);
		} catch (RemoteException e) {
			Log.d (TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		return ret;		
	}
	
	/* isRadioControlEnabled API
	*/
	public boolean isRadioControlEnabled () {
		boolean ret = false;
		try {
			ret = mService.isRadioControlEnabled();
		} catch (RemoteException e) {
			Log.d (TAG, "call failed: " + e);
			// Unlike most methods, a RemoteException here is also turned into
			// HotspotServiceUnavailableException after it is logged. Callers therefore never
			// receive the false default from a failed remote call.
			throw new HotspotServiceUnavailableException();
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		return ret;
	}
	
	/* setRadioControlEnabled API
	*/
	public void setRadioControlEnabled (boolean enable) {
		try {
			mService.setRadioControlEnabled (enable);
		} catch (RemoteException e) {
			Log.d (TAG, "call failed: " + e);
			// As in isRadioControlEnabled, a failed remote call throws here rather than returning
			// silently as the other void methods do.
			throw new HotspotServiceUnavailableException();
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
	}

	/* getCommunityMessageEnabled API
	*/
	public boolean getCommunityMessageEnabled () {
		boolean ret = false;
		try {
			ret = mService.getCommunityMessageEnabled();
		} catch (RemoteException e) {
			Log.d (TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		return ret;
	}
	
	/* setCommunityMessageEnabled API
	*/
	public boolean setCommunityMessageEnabled (boolean enable) {
		boolean ret = false;
		try {
			ret = mService.setCommunityMessageEnabled (enable);
		} catch (RemoteException e) {
			Log.d (TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		return ret;		
	}
	
	/* mapIsBroken API
	*/
	public boolean mapIsBroken () {
		boolean ret = false;
		try {
			ret = mService.mapIsBroken();
		} catch (RemoteException e) {
			Log.d (TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		return ret;				
	}
	
	/* uuid API
	*/
	public String uuid () {
		// null is returned on RemoteException, and the same holds for the other String, Map and
		// List results in this class. Callers must check for null before using any of them.
		String ret = null;
		try {
			ret = mService.uuid();
		} catch (RemoteException e) {
			Log.d (TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		return ret;						
	}
	
	/* version API
	 */
	public String version () {
		String ret = null;
		try {
			ret = mService.version();
		} catch (RemoteException e) {
			Log.d (TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		return ret;						
	}
	
	/* metaData API
	 */
	public Map metaData(String bssid, int venueId){
		Map ret = null;
		try {
			ret = mService.metaData(bssid, venueId);
		} catch (RemoteException e ) {
			Log.d(TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		return ret;
	}

	/* metaDataUpload API
	 */
	public float metaDataUpload (String bssid, int venueId, String name, String location, int rating,
			List tags, String comment,
			String reportIssue, String reportMessage, int reportCommentId){

		// -1 is the failure value for the upload result. It is returned only when the remote call
		// throws RemoteException.
		float ret = -1;
		try {
			ret = mService.metaDataUpload(bssid, venueId, name, location, rating, tags,
					comment, reportIssue, reportMessage, reportCommentId);
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		return ret;

	}

	/* locationSearch API
	 */
	public List locationSearch(String bssid, double latitude, 
			double longitude, double minLat, double minLong, 
			double maxLat, double maxLong, int minScore, 
			int pageSize, int pageNum, boolean extended, int width, int height, int clusterDistance){

		// All fourteen arguments are passed to the service in the same order. The bounding
		// coordinates and paging values are not checked on this side.
		List ret = null;
		try {
			ret = mService.locationSearch(bssid, latitude, longitude, minLat, 
					minLong, maxLat, maxLong, minScore,
					pageSize, pageNum, extended, width, height, clusterDistance);
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		return ret;
		
	}

	/* history API
	 */
	public List history () {
		List ret = null;
		try {
			ret = mService.history();
		} catch (RemoteException e) {
			Log.d (TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		return ret;
	}
	
	/* credentialList API
	 */
	public List credentialList () {
		List ret = null;
		try {
			ret = mService.credentialList();
		} catch (RemoteException e) {
			Log.d (TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		return ret;
	}

	/* providerList API
	 */
	public List providerList(String query) {
		
		List ret = null;
		try {
			ret = mService.providerList(query);
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		return ret;
	}
	
	/*
	 * Hide the notification
	 */
	public void hideServiceNotification () {
		try {
			mService.hideServiceNotification();
		} catch (RemoteException e) {
			Log.d (TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		
	}
	
	/* 
	 * Show the notification
 	 */
	public void showServiceNotification () {
		try {
			mService.showServiceNotification();
		} catch (RemoteException e) {
			Log.d (TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}		
	}
	
    /*
     * Post a new notification
     */
    public void postServiceNotification (String msg, int icon, int action) {
		try {
			mService.postServiceNotification(msg, icon, action);
		} catch (RemoteException e) {
			Log.d (TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}	    	
    }

	/**
	 * Whatever Location is given is passed to the service unchanged. clearLocationFix is the
	 * matching call that removes it.
	 */
	public void setLocationFix (Location location) {	
		try {
			mService.setLocationFix (location);
		} catch (RemoteException e) {
			Log.d (TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}		
	}
	
    public void clearLocationFix () {
		try {
			mService.clearLocationFix();
		} catch (RemoteException e) {
			Log.d (TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
    	}		    	
    }
	
    public boolean isBlacklisted (String ssid, String bssid) {
    	boolean ret = false;
		try {
			ret = mService.isBlacklisted(ssid, bssid);
		} catch (RemoteException e) {
			Log.d (TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
    	}		    	
    	return ret;
    }
	    
    /*
     * Set the caller context (BSS_REG state)
     */
	public void setRegistration (int state) {
		try {
			mService.setRegistration(state);
		} catch (RemoteException e) {
			Log.d (TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}		
	}
	
	/*
	 * Force registration change
	 */
	
	public void register (int currentState) {
		try {
			mService.register(currentState);
		} catch (RemoteException e) {
			Log.d (TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}				
	}
	/*
	 * Retrieve the current scan results
	 */
	
	public List <Hotspot.WiFiNetwork> scanList (boolean includeSecure) {
		// The typed list comes straight from the service. A null result means the remote call
		// failed, not that the scan found nothing.
		List <Hotspot.WiFiNetwork> ret = null;
		try {
			ret = mService.scanList(includeSecure);
		} catch (RemoteException e) {
			Log.d (TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}		
        return ret;
	}
	
	/*
	 * Call the Connection Manager to AutoConnect
	 */
	
	public void autoConnect (boolean clearList) {
		try {
			mService.autoConnect(clearList);
		} catch (RemoteException e) {
			Log.d (TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}		
		
	}
	
	public boolean autoConnecting () {
		boolean ret = false;
		try {
			ret = mService.autoConnecting();
		} catch (RemoteException e) {
			Log.d (TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		return ret;
	}
	
	public void connectTo (String ssid, String bssid, boolean blacklistOnFailure) {
		try {
			mService.connectTo(ssid, bssid, blacklistOnFailure);
		} catch (RemoteException e) {
			Log.d (TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}		
		
	}

	public void disableNetwork (String ssid, String bssid) {
		try {
			mService.disableNetwork(ssid, bssid);
		} catch (RemoteException e) {
			Log.d (TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}	
	}

	public String getTC (String ssid, String bssid) {
		// null is returned for a failed remote call. Any non-null text comes from the service for
		// the given ssid and bssid.
		String ret = null;
		try {
			ret = mService.getTC(ssid, bssid);
		} catch (RemoteException e) {
			Log.d (TAG, "call failed: " + e);		
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		return ret;
	}

	public boolean acceptTC (String ssid, String bssid) {
		boolean ret = false;
		try {
			ret = mService.acceptTC(ssid, bssid);
		} catch (RemoteException e) {
			Log.d (TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		return ret;
	}

	public void triggerWiFiScan () {
		try {
			mService.triggerWiFiScan();
		} catch (RemoteException e) {
			Log.d (TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
	}
	
	public boolean isInProfileDB (String ssid, String bssid) {
		boolean ret = false;
		try {
			ret = mService.isInProfileDB(ssid, bssid);
		} catch (RemoteException e) {
			Log.d (TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		return ret;
	}
	

	
	/**
	 * Android delivers these two callbacks on the application's main thread. They are the only
	 * place where mService is assigned.
	 */
	private class HotspotServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// asInterface turns the raw binder into the typed IHotspotService proxy. From this
			// point on, the forwarding methods stop throwing HotspotServiceUnavailableException
			// for a null service.
			mService = IHotspotService.Stub.asInterface(service);

			// The callback runs only after mService is assigned, so code inside serviceConnected
			// can call the manager's methods at once.
			if (mCallbacks != null) {
				mCallbacks.serviceConnected();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing mService makes every later forwarding call throw
			// HotspotServiceUnavailableException. This lasts until onServiceConnected runs again,
			// which Android does when a service that is still bound restarts.
			mService = null;

			if (mCallbacks != null) {
				mCallbacks.serviceDisconnected();
			}

		}

	}
}
