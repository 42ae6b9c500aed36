/*
 * Declares the calls clients make on the hotspot service, together with a Binder Stub that the
 * service extends. The Stub attaches itself under a fixed descriptor. asInterface asks a binder
 * for the local object under that descriptor and casts it, so calls go straight to the service
 * object with no marshalling. The RemoteException on every method follows the IInterface
 * convention.
 */
package com.ixvirio.hotspot;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;

/**
 * Interface of HotspotService as seen by EasyWiFiManager. Plain Java, not AIDL: the service and
 * its callers live in one process, so asInterface hands back the service's own Stub.
 */
public interface IHotspotService extends IInterface {

	/**
	 * Because it is a Binder, an implementation is itself the object a bound service can return,
	 * and it is the IBinder a client passes to asInterface.
	 */
	public static abstract class Stub extends Binder implements IHotspotService {
		private static final String DESCRIPTOR = "com.ixvirio.hotspot.IHotspotService";

		public Stub() {
			// attachInterface records this object with the descriptor, and that record is what
			// makes queryLocalInterface on it return itself.
			attachInterface(this, DESCRIPTOR);
		}

		public static IHotspotService asInterface(IBinder obj) {
			// A null binder, as before a connection is made, gives null instead of throwing.
			if (obj == null) {
				return null;
			}
			// queryLocalInterface gives null for a binder that has no local interface under this
			// descriptor, so the caller gets null there as well; for a Stub it returns the Stub
			// itself.
			return (IHotspotService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			// The object is its own binder, which matches the attachInterface call in the
			// constructor.
			return this;
		}
	}

	public String uuid() throws RemoteException;

	public String version() throws RemoteException;

	public boolean canLogout() throws RemoteException;

	public void login() throws RemoteException;

	public void testNetwork() throws RemoteException;

	public void logout() throws RemoteException;

	public int accountExists(String username, String password) throws RemoteException;

	public boolean accountAddDevice() throws RemoteException;

	public int accountCreate(String username, String password, boolean opt) throws RemoteException;

	public int accountEdit(int opt) throws RemoteException;

	public boolean credentialAdd(int id, String username, String password) throws RemoteException;

	public boolean credentialDelete(int id) throws RemoteException;

	public boolean credentialEdit(int id, String username, String password) throws RemoteException;

	/**
	 * Like metaData, history, credentialList and providerList, this returns a raw collection type,
	 * so callers cast its elements; only scanList declares an element type.
	 */
	public List locationSearch(String bssid, double latitude, double longitude, double minLat,
			double minLong, double maxLat, double maxLong, int minScore, int pageSize, int pageNum,
			boolean extended, int width, int height, int clusterDistance) throws RemoteException;

	public Map metaData(String bssid, int venueId) throws RemoteException;

	public float metaDataUpload(String bssid, int venueId, String name, String location,
			int rating, List tags, String comment, String reportIssue, String reportMessage,
			int reportCommentId) throws RemoteException;

	public boolean getEasyWiFiNetworkEnabled() throws RemoteException;

	public boolean setEasyWiFiNetworkEnabled(boolean enabled, boolean journal) throws RemoteException;

	public boolean isRadioControlEnabled() throws RemoteException;

	public void setRadioControlEnabled(boolean enable) throws RemoteException;

	public boolean getCommunityMessageEnabled() throws RemoteException;

	public boolean setCommunityMessageEnabled(boolean enable) throws RemoteException;

	public boolean mapIsBroken() throws RemoteException;

	public List history() throws RemoteException;

	public List credentialList() throws RemoteException;

	public List providerList(String query) throws RemoteException;

	public void hideServiceNotification() throws RemoteException;

	public void showServiceNotification() throws RemoteException;

	public void postServiceNotification(String msg, int icon, int action) throws RemoteException;

	public void setLocationFix(Location l) throws RemoteException;

	public void clearLocationFix() throws RemoteException;

	public boolean isBlacklisted(String ssid, String bssid) throws RemoteException;

	public void setRegistration(int state) throws RemoteException;

	public void register(int currentState) throws RemoteException;

	public List<Hotspot.WiFiNetwork> scanList(boolean includeSecure) throws RemoteException;

	public void autoConnect(boolean clearList) throws RemoteException;

	public boolean autoConnecting() throws RemoteException;

	public void connectTo(String ssid, String bssid, boolean bypassBlacklist) throws RemoteException;

	public void disableNetwork(String ssid, String bssid) throws RemoteException;

	public String getTC(String ssid, String bssid) throws RemoteException;

	public boolean acceptTC(String ssid, String bssid) throws RemoteException;

	public void triggerWiFiScan() throws RemoteException;

	public boolean isInProfileDB(String ssid, String bssid) throws RemoteException;
}
