package com.ixvirio.hotspot;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.Toast;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

// This code of the class holds the handler for hotspot state changes, along with a helper
// that computes the QoS failure limit. The members listed below are declared elsewhere in the class
// and are used by this code:
//   private synchronized boolean selectWiFiManager()
//   private boolean isInScanList(String bssid)
//   private void startGps(String bssid)
//   private boolean autoConnectEnabled()
//   private synchronized void checkServiceThread()
//   private static void signalWaitObject()
//   private void setQosTest()
//   private void setProfileUpdate()
//   public void sendStickyBroadcast(Intent intent)
//   public synchronized void postNotification(String msg, int icon, int action)
//   protected void displayPostLoginNotification(String msg, String title, String url, int icon)
//   protected void displayTCNotification(String msg, String title, int icon, Bundle action_bundle)
//   protected void hideTCNotification()
//   private boolean isInProfileDb(String ssid, String bssid)
//   public void addToBlacklist(String ssid, String bssid)
//   private void reapplyBlacklist()
//   public void deleteFromBlacklist(String ssid, String bssid)
//   public boolean isInBlacklist(String ssid)
//   public boolean isInPermanentBlacklist(String ssid, String bssid)
//   public boolean isInPermanentBlacklist(String ssid)
//   public boolean isInLoginFailList(String ssid, String bssid)
//   public boolean isCurrentConnectionBlacklisted()
//   private void cancelConnectionTimer()
//   private void _disableNetwork(String ssid, String bssid, boolean keepTCNotification)
//   String _getTC(String ssid, String bssid)
//   static boolean isSignupComplete(Context ctx)
//   protected boolean getGlobalTCAccepted()
//   private synchronized void doDbUpdateCheck()
//   private void updatePassiveModeReportTime(long t)
//   private boolean isConfigDisabled(String ssid, boolean secure)
//   private static void cancelRadioMonitorAlarm()
//   void schedulePeriodicQosTest(Context context)
//   void cancelQosTest(Context context)
//   public static void setCurrentQosScore(Context c, double score)
//   private void cancelRadioControlScans()
//   private void setCurrentNetwork(String ssid, String bssid)
//   private void setTCNetwork(String ssid, String bssid, Bundle bundle, int scanStrikes)
//   private void setBypassBlacklist(boolean bypass)
//   private boolean bypassBlacklist()
//   private boolean manualConnect()
//   private boolean passiveMode()
//   private void setRemainingScreenUnlockScans(int value)
//   private int remainingScreenUnlockScans()
//   private void setRemainingExternalTriggerScans(int value)
//   private int remainingExternalTriggerScans()
//   private void setRemainingPowerDisconnectScans(int value)
//   private int remainingPowerDisconnectScans()
//   private int remainingRadioControlScans()
//   private void setQosFailures(int value)
//   private void setCurrentStatus(int value)
//   public static String getFailedQosBssid(Context c)
public class HotspotService extends Service {

	static Context mContext = null;
	
	private HotspotSessionReporter mSessionReporter;
	
	private Hotspot mHotspot = null;
	
	private WiFiManager mWm = null;
	
	private boolean mDisconnectOccurred = false;
	
	/**
	 * Device scan results
	 */
	private ScanList mScanList = null;
	
	/*
	 * # of worker threads active
	 */
	private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
		
	/**
	 * Blacklist
	 */
	private HotspotBlacklist mBlacklist = null;

	/**
	 * OFT store
	 */
	private HotspotOftSeenStore mOftSeenStore = null;
	
	private String mCurrentSsid = null;
	private String mCurrentBssid = null;
	
	private static Object mAutoConnectWaitObj = new Object();
	private boolean mAutoConnectRunning = false;
	private Hotspot.WiFiNetwork mCurrentAutoConnectNetwork = null;

	private WifiManager.WifiLock mWifiLock;
	private long mAliveCheckStart;
	private boolean doingPeriodicAliveCheck = false;
	private boolean doingPassiveModeReport = false;
	private Timer mAliveCheckTimer;
	private Thread mAliveCheckThread;

	private HotspotAnalytics mAnalytics;
	private String mLastPostLoginMessage;
	private String mLastPostLoginTitle;
	private String mLastPostLoginURL;
	
	private HotspotPolicy mHotspotPolicy;
    
	/**
	 * Handle hotspot state changes
	 * @param state
	 * @param i
	 */
	private void handleHotspotState(int state, Intent i) {
		try {
			int status = -1;
			boolean complete = false;

			cancelConnectionTimer();

			String ssid = i.getStringExtra("ssid");
			String bssid = i.getStringExtra("bssid");
			
			long aliveCheckLatency = -1;

			switch (state) {
			case 0: {
				if (!isInScanList(bssid))
					mScanList.updatePendingResult(bssid);
				if (mAutoConnectRunning) 
					Hotspot.hotspotLog("HotspotService", "AC login started - notify");
				status = 0;
				if (ssid != null && !isInPermanentBlacklist(ssid) && !doingPeriodicAliveCheck) {
					postNotification(getString(R.string.wifi_logging_in) + " "  + HotspotUtil.unhexString(ssid), R.drawable.status_updating, 0);
					setCurrentQosScore(mContext, 0);
				}
				
				mDisconnectOccurred = false;
			}
				break;

			case 1: {
			    
				if ((mWifiLock != null) && mWifiLock.isHeld()) {
					mWifiLock.release();
				}
				
				if (mCurrentAutoConnectNetwork != null)
					mCurrentAutoConnectNetwork.status = 4;
				status = 3;
				String msg;
				if (ssid != null) {
					msg = getString(R.string.wifi_login_failed) + " "  + HotspotUtil.unhexString(ssid);
				} else {
					msg = getString(R.string.wifi_login_failed_no_ssid);
				}
				// only show the notification if we don't find out we have disconnected after failing to log in
				if( !mDisconnectOccurred){
					postNotification(msg, R.drawable.status_offline, 1);
				}
				
				Hotspot.hotspotLog("HotspotService", "LOGIN FAILED - mDisconnectOccurred " + mDisconnectOccurred +
				                         " bypassBlacklist " + bypassBlacklist());
				if(!mDisconnectOccurred || (mDisconnectOccurred && isConfigDisabled(mCurrentSsid, false))){
					if (i.getBooleanExtra("blacklisted", false)) {
						if (!isInPermanentBlacklist(ssid, bssid))
							_disableNetwork(ssid, bssid, false);
					} else {
						if (!bypassBlacklist())
							addToBlacklist(ssid, bssid);
					}
				}
				
				if (mAutoConnectRunning)
					Hotspot.hotspotLog("HotspotService", "AC login failed");
				else
					setBypassBlacklist(false);
					
				setCurrentNetwork(null, null);
				setQosFailures( 0 );
				
				complete = true;
			}
				break;

			case 2: {
				
				if ((mWifiLock != null) && mWifiLock.isHeld()) {
					mWifiLock.release();
				}
				
				if (mCurrentAutoConnectNetwork != null)
					mCurrentAutoConnectNetwork.status = 2;
				status = 2;

				// support manual login for configured products
				if (!mContext.getResources().getBoolean(
						R.bool.wifi_manual_login_for_no_account) || isInProfileDb(ssid, bssid)) {

					postNotification(getString(R.string.wifi_no_account) + " "
							+ HotspotUtil.unhexString(ssid), R.drawable.status_offline,
							1);
				} else {
					postNotification(getString(R.string.wifi_manual_login) + " "
							+ HotspotUtil.unhexString(ssid), R.drawable.status_offline,
							3);
				}

				if (!bypassBlacklist())
					addToBlacklist(ssid, bssid);
				if (mAutoConnectRunning)
					Hotspot.hotspotLog("HotspotService", "AC login no account");
				else
					setBypassBlacklist(false);

				setCurrentNetwork(null, null);
				setQosFailures( 0 );

				complete = true;
			}

				break;

			case 3:
			case 4: {
				mHotspot.hotspotSaveState();

				if (!bypassBlacklist() && !doingPeriodicAliveCheck) {
				    mSessionReporter.updateSessionStartValues(System.currentTimeMillis()/1000, ssid, bssid);
		            setQosTest();
		            cancelQosTest(mContext);
		            schedulePeriodicQosTest(mContext);
				
					if (HotspotUtil.isWifiAppEnabled(mContext)) {
						SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
						SharedPreferences.Editor prefedit = prefs.edit();

						prefedit.putInt("wifi-connection-count", prefs.getInt("wifi-connection-count", 0) + 1);
						prefedit.commit();
					}

					long period = mHotspot.hotspotGetAliveCheckPeriod();
					if (period <= 0) {
						period = 300L;
					}
					mSessionReporter.schedulePeriodicAliveCheck(period);
				}
				
				if ((mWifiLock != null) && mWifiLock.isHeld()) {
					mWifiLock.release();
				}
				
				setTCNetwork(null, null, null, 0);
				
				// Start a location fix for this access point
				if (!doingPeriodicAliveCheck) {
					startGps(bssid);
				}
				
				hideTCNotification();
				
				if (mCurrentAutoConnectNetwork != null)
					mCurrentAutoConnectNetwork.status = 1;
				status = 1;

				if (ssid != null) {
					String ssidString = HotspotUtil.unhexString(ssid);
					postNotification(getString(R.string.wifi_logged_in) + " " + ssidString,
							R.drawable.status_online, 2);
					
					deleteFromBlacklist(ssid, null);
					
					String rawmsg = mHotspot.hotspotGetPostLoginMessage(ssidString.getBytes(), bssid);
					if(rawmsg != null && rawmsg.length() > 0){
	                    try{
	                        String msg = null;
	                        String url = null;
	                        String elements[] = rawmsg.split("\u0001");
	                        if(elements != null) {
	                            if(elements.length > 0) msg = elements[0];
	                            if(elements.length > 1) url = elements[1];
	                        }
	                        if(msg != null) {
	                            String title = ssidString;
	                            int idx = msg.indexOf(": ");
	                            if (idx >= 0){
	                                title = msg.substring(0,idx);
	                                msg = msg.substring(idx+2);
	                            }
	                            
	                            if ((mLastPostLoginMessage == null) && (mLastPostLoginTitle == null) && (mLastPostLoginURL == null)) {
	                                displayPostLoginNotification(msg, title, url, R.drawable.post_login_icon);
	                            } else {
	                                if (doingPeriodicAliveCheck) {
	                                	if( ((mLastPostLoginMessage != null) && !mLastPostLoginMessage.equals(msg)) ||
	                                			((mLastPostLoginTitle != null) && !mLastPostLoginTitle.equals(title)) ||
	                                					((mLastPostLoginURL != null) && !mLastPostLoginURL.equals(url)) ) {
	                                		displayPostLoginNotification(msg, title, url, R.drawable.post_login_icon);
	                                	}
	                                } else {
	                                    displayPostLoginNotification(msg, title, url, R.drawable.post_login_icon);	                                    
	                                }
	                            }
	                        }
	                    } catch(Exception e) {
	                        Hotspot.hotspotLog("HotspotService", "Exception processing DNS message: " + rawmsg + " => " + e.toString());
	                    }
	                } else {
	                    Hotspot.hotspotLog("HotspotService", "Null/zero length venue message from server");
	                }

					HashMap<String, String> haparms = new HashMap<String, String>();
					haparms.put("ssid", ssid);
					mAnalytics.sendEvent("wifi connected", haparms);
				}
				
				if (!mAutoConnectRunning)
					setBypassBlacklist(false);

				updatePassiveModeReportTime(HotspotUtil.timeNow() + 86400000L);
				Hotspot.hotspotLog("HotspotService", "Passive mode: report success, set delay to 86400000");
				
				mAnalytics.eventsSent();

				doDbUpdateCheck();
				
				setProfileUpdate();
				
				complete = true;
			}

				break;

			case 5: {
				status = 3;
				postNotification(getString(R.string.wifi_logout_failed) + " "
						+ HotspotUtil.unhexString(ssid), R.drawable.status_online,
						2);

				complete = true;

			}

				break;

			case 6: {
				status = 4;
				postNotification(getString(R.string.wifi_logging_out) + " "
						+ HotspotUtil.unhexString(ssid), R.drawable.status_updating,
						0);

				setCurrentNetwork(null, null);
				setQosFailures( 0 );

			}

				break;

			case 7: {
				status = 5;
				postNotification(getString(R.string.wifi_logged_out) + " "
						+ HotspotUtil.unhexString(ssid), R.drawable.status_updating,
						1);

				complete = true;
			}

				break;

			case 8: {
				mAliveCheckThread = null;
				if (mAliveCheckTimer != null) {
					mAliveCheckTimer.cancel();
					mOutstandingThreads.decrementAndGet();
					mAliveCheckTimer = null;
				}
				
				if (selectWiFiManager()) {
					WifiInfo wi = mWm.getConnectionInfo();
					if (HotspotUtil.isWifiConnected(mContext, wi)) {
						status = 1;
						aliveCheckLatency = HotspotUtil.timeNow() - mAliveCheckStart;				
					} else
						status = 7;
						
					if (isCurrentConnectionBlacklisted()) {
						Hotspot.hotspotLog("HotspotService", "Network is alive - clear its blacklist");					
						deleteFromBlacklist(new SSID(wi).getString(), null);
					}
					
					if (ssid != null && status == 1 && getGlobalTCAccepted() 
						&& !passiveMode()&& mHotspot.hotspotEasywifiNetworkIsEnabled() 
						&& autoConnectEnabled())
						postNotification(getString(R.string.wifi_logged_in) + " "
								+ HotspotUtil.unhexString(ssid), R.drawable.status_online,
								2);
					
					updatePassiveModeReportTime(HotspotUtil.timeNow() + 86400000L);
					Hotspot.hotspotLog("HotspotService", "Passive mode: report success, set delay to 86400000");
					
					mAnalytics.eventsSent();

					complete = true;
				}
			}
				break;

			case 9: {
				mAliveCheckThread = null;
				if (mAliveCheckTimer != null) {
					mAliveCheckTimer.cancel();
					mOutstandingThreads.decrementAndGet();
					mAliveCheckTimer = null;
				}

				status = 3;

				if (isCurrentConnectionBlacklisted() && !isInLoginFailList(ssid, bssid)) {
					Hotspot.hotspotLog("HotspotService", "Network is not alive - reapply blacklist");
					reapplyBlacklist();
				}

				if (!mDisconnectOccurred && HotspotUtil.isWifiConnected(mContext, null)) {
					if (!bypassBlacklist())
						addToBlacklist(ssid, bssid);
				}
				
				if (!doingPassiveModeReport)
					postNotification(getString(R.string.wifi_limited_connectivity), R.drawable.status_offline, 0);

				updatePassiveModeReportTime(HotspotUtil.timeNow() + 300000L);
				Hotspot.hotspotLog("HotspotService", "Passive mode: report failure, set delay to 300000");
				
				complete = true;
			}
				break;

			case 10: {
				if (ssid != null && bssid != null) {
					if (!isInScanList(bssid))
						mScanList.updatePendingResult(bssid);
				}
			}
			status = 8;
				break;

			case 11: {
			    
				if ((mWifiLock != null) && mWifiLock.isHeld()) {
					mWifiLock.release();
				}
				
				Hotspot.hotspotLog("HotspotService", "LOGIN_NEED_TC_ACCEPT");

				status = 3;
				if (mCurrentAutoConnectNetwork != null)
					mCurrentAutoConnectNetwork.status = 3;
				if (mAutoConnectRunning) 
					Hotspot.hotspotLog("HotspotService", "AC login need terms - notify");
				
				if (!isSignupComplete(mContext)) {
					Hotspot.hotspotLog("HotspotService", "Blacklist T&C network before signup is complete");
			        addToBlacklist(ssid, bssid);
			        complete = true;
				} else {
					Toast.makeText(mContext, getResources().getString(R.string.wifi_available_check_notice), Toast.LENGTH_LONG).show();
					
					Bundle b = new Bundle();
					b.putString("ssid", ssid);
					b.putString("bssid", bssid);

					// terms message and optional URL, separated by \u0001
					String rawmsg = _getTC(HotspotUtil.unhexString(ssid), bssid);
					if (rawmsg != null) {
						StringTokenizer tok = new StringTokenizer(rawmsg, "\u0001");
						String url = null;
						try {
							String tcmsg = tok.nextToken();
							if (tok.hasMoreTokens())
								url = tok.nextToken();
							if (tcmsg != null)
								b.putString("msg", tcmsg);
							if (url != null)
								b.putString("url", url);
						} catch (NoSuchElementException e) {
							Hotspot.hotspotLog("HotspotService", "invalid message from DNS: " + rawmsg);
						} catch (Exception e) {
							Hotspot.hotspotLog("HotspotService", "Exception processing DNS message: " + rawmsg + " => " + e.toString());
						}
					}

					setTCNetwork(ssid, bssid, b, 0);
					Hotspot.hotspotLog("HotspotService", "Calling postNotification with bundle " + b);

					displayTCNotification(getString(R.string.hotspot_tc_notification), HotspotUtil.unhexString(ssid), R.drawable.post_login_icon, b);
					if (!isInBlacklist(ssid)) {
						_disableNetwork(ssid, bssid, true);
					} else {
						postNotification(getString(R.string.wifi_connected), R.drawable.status_offline, 0);
						setCurrentNetwork(null, null);
					}
					
					complete = true;
				}
				
			}
				break;

			default: {
			    if ((mWifiLock != null) && mWifiLock.isHeld()) {
					mWifiLock.release();
				}
				status = -1;
			}
				break;
			}

			Intent in = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");

			if (status == 1) {
				in.putExtra("periodic", doingPeriodicAliveCheck);
				
				/*
				 * update our last connected
				 */
				mOftSeenStore.setLastConnected(ssid, bssid);

				if (ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_control_monitor_success")) {			
					Hotspot.hotspotLog("HotspotService", "X-Radio Cancelling radio monitor alarm");
					cancelRadioMonitorAlarm();
				}

				if (ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_enable_at_user_activity") &&
						remainingScreenUnlockScans() != -1) {
					Hotspot.hotspotLog("HotspotService", "X-Radio Cancelling screen unlock timeout scan sequence");				
					setRemainingScreenUnlockScans(-1);
				}
				
				boolean externalTriggered = remainingExternalTriggerScans() != -1;
				if (externalTriggered) {
					Hotspot.hotspotLog("HotspotService", "X-Radio Cancelling external trigger timeout scan sequence");				
					setRemainingExternalTriggerScans(-1);
					
					if (HotspotUtil.externalTriggerNeedsConnectingResponse) {					
						HotspotExternalRadioTriggerDispositionResponse.getInstance(mContext).sendDispositionResponse("Honored");
						HotspotUtil.externalTriggerNeedsScanningResponse = false;
						HotspotUtil.externalTriggerNeedsConnectingResponse = false;
					}					
				}
				
				if (!doingPeriodicAliveCheck){
					in.putExtra("doWiFiCallingSequence", true);
					in.putExtra("external", externalTriggered);
				}
									
				if (ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_control_use_connection_timeout_at_power_connect_disconnect") &&
					remainingPowerDisconnectScans() != -1) {					
					Hotspot.hotspotLog("HotspotService", "X-Radio Cancelling power disconnected timeout scan sequence");				
					setRemainingPowerDisconnectScans(-1);
				}
					
				if (remainingRadioControlScans() != -1) {
					Hotspot.hotspotLog("HotspotService",	"X-Radio Cancelling timeout scan sequence");
					cancelRadioControlScans();
				}				
			}
			
			if (state == 4 || state == 3 || state == 11 || state == 1) {
				 doingPeriodicAliveCheck = false;
			}
			
			if (state == 8 || state == 9) {
				doingPassiveModeReport = false;
			}

			setCurrentStatus(status);
			
			in.putExtra("status", status);
			in.putExtra("manualconnect", manualConnect());
			in.putExtra("passive", passiveMode());
			if (mCurrentSsid != null)
				in.putExtra("ssid", mCurrentSsid);
			if (mCurrentBssid != null)
				in.putExtra("bssid", mCurrentBssid);
			if (aliveCheckLatency > -1)
				in.putExtra("alivelatency", aliveCheckLatency);

			if (status == 1) {
				mOftSeenStore.setLastConnected(ssid, bssid);
			}
			sendStickyBroadcast(in);
			Hotspot.hotspotLog("HotspotService", "Hotspot Status: " + in);
			
			if (mAutoConnectRunning) {
				try {
					synchronized(mAutoConnectWaitObj) {
						mAutoConnectWaitObj.notify();
					}
				} catch (Exception e) {
					Hotspot.hotspotLog("HotspotService", "runAutoConnect: Exception " + e);
				}
			}
			
			if (complete) {
				mOutstandingThreads.decrementAndGet();
				checkServiceThread();
				signalWaitObject();
			}
		} catch (Exception e) {}
	}

    private int getQosMaxFailures( String ssid, String bssid ) {

        int max_failures;
        String last_failed_bssid = getFailedQosBssid(mContext);
        
        boolean bssid_failure = ( (last_failed_bssid != null) && last_failed_bssid.equals(bssid) );
        
        if( bssid_failure || mBlacklist.isProfileInstalled(ssid, bssid) || (mBlacklist.getBlacklistCount(ssid, bssid) > 0) ) {
            max_failures = mHotspotPolicy.getValueInteger("qos-max-failures-after-blacklist");
            if( max_failures < 0 ) max_failures = 2; // default-min
        } else {
            max_failures = mHotspotPolicy.getValueInteger("qos-max-failures-before-blacklist");
            if( max_failures < 0 ) max_failures = 3; // default
        }
        return max_failures;
    }
}
