package com.ixvirio.hotspot;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileNotFoundException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {
	static Context mContext = null;

	private Hotspot mHotspot = null;
	private WiFiManager mWm = null;
	private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
	private HotspotBlacklist mBlacklist = null;
	private HotspotOftSeenStore mOftSeenStore = null;

	private class HotspotBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			// Handing the work to singleThreadPool lets onReceive return immediately.
			singleThreadPool.submit(new Runnable() {

				public void run() {
					try {
						// A missing class here is ignored, and handling continues either way.
						new StrictMode().permitAll();
					} catch (ClassNotFoundException ce) {
					}

					String packageName = intent.getPackage();

					// Only intents addressed to this app's own package are handled; a null package
					// counts as foreign.
					if (packageName == null ||
					    !packageName.equals(context.getPackageName())) {
						Hotspot.hotspotLog("HotspotService", "HotspotBroadcastReceiver: foreign intent, returning");
						return;
					}

					String action = intent.getAction();
					Hotspot.hotspotLog("HotspotService", "Received: " + action);

					if (action.equals("com.ixvirio.hotspot.LOGIN_STARTED")) {
						// Each action maps to a fixed state code; LOGIN_NEED_TC_ACCEPT uses 11 out
						// of sequence, so keep the values when reordering branches.
						handleHotspotState(0,
								intent);
					} else if (action.equals("com.ixvirio.hotspot.LOGIN_FAILED")) {
						handleHotspotState(1,
								intent);
					} else if (action.equals("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT")) {
						handleHotspotState(2,
								intent);
					} else if (action.equals("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED")) {
						handleHotspotState(
								3, intent);
					} else if (action.equals("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT")) {
						handleHotspotState(
								11, intent);
					} else if (action.equals("com.ixvirio.hotspot.LOGIN_SUCCESSFUL")) {
						handleHotspotState(
								4, intent);
					} else if (action.equals("com.ixvirio.hotspot.LOGOUT_FAILED")) {
						handleHotspotState(5,
								intent);
					} else if (action.equals("com.ixvirio.hotspot.LOGOUT_STARTED")) {
						handleHotspotState(6,
								intent);
					} else if (action.equals("com.ixvirio.hotspot.LOGOUT_COMPLETED")) {
						handleHotspotState(
								7, intent);
					} else if (action.equals("com.ixvirio.hotspot.ALIVE")) {
						handleHotspotState(8, intent);
					} else if (action.equals("com.ixvirio.hotspot.NOT_ALIVE")) {
						handleHotspotState(9, intent);
					} else if (action.equals("com.ixvirio.hotspot.ALIVE_STARTED")) {
						handleHotspotState(10,
								intent);
					} else if (action.equals("com.ixvirio.hotspot.REGISTRATION_CHANGE")) {
						String regState = intent.getStringExtra("registered");

						if (regState.equals("unknown")) {
							// Re-registration is not started while a registration result is still
							// pending.
							if (!mRegistrationResultPending) {
								new Thread() {
									@Override
									public void run() {
										try {
											mHotspot.hotspotReRegisterDevice();
										} finally {
											// Decrementing in finally keeps mOutstandingThreads
											// balanced even if re-registration throws.
											mOutstandingThreads.decrementAndGet();
										}
									}
								}.start();
								mOutstandingThreads.incrementAndGet();
							}
						}

						Hotspot.hotspotLog("HotspotService",
								"Registration state: " + regState);
						registrationStateChanged(regState);
						// Every registration change restarts the alive-check timer.
						mAliveCheckStart = HotspotUtil.timeNow();
					} else if (action.equals("com.ixvirio.hotspot.SOFTWARE_UPDATE")) {
						displayUpdateNotification(R.drawable.status_alert,
								intent);
					} else if (action.equals("com.ixvirio.hotspot.CONFIG_UPDATE")) {
						Hotspot.hotspotLog("HotspotService", "NEW CONFIG: " + mHotspotPolicy.toString());

						// check for specific entries in the new policy
						// which might indicate some actions may need to
						// be taken
						try {
							// Reads the previously stored policy so each setting can be diffed
							// against the new one. If none exists, every diff below is skipped,
							// but the carrier check still runs.
							HotspotPolicy oldPolicy = new HotspotPolicy(mContext, true);

							Hotspot.hotspotLog("HotspotService", "OLD CONFIG: " + oldPolicy.toString());

							/*
							 * if the grey shade value changes we clear the
							 * T&C state and the permanent blacklist
							 */

							if (oldPolicy.getValueInteger("max-grey-shade") !=
							    mHotspotPolicy.getValueInteger("max-grey-shade")) {
								Hotspot.hotspotLog("HotspotService", "Grey shade from server changed - clear permanent blacklist");
								// A grey-shade change clears both the T&C state and the permanent
								// blacklist.
								clearTCState();

								mBlacklist.clearBlacklist(true);
							}

							// we need to turn on/off the radio control module
							// based on the "passive" setting

							if (oldPolicy.getValueInteger("passive") !=
							    mHotspotPolicy.getValueInteger("passive")) {
								int configmode = mHotspotPolicy.getValueInteger("passive");

								boolean passiveModeDefault = mContext.getResources().getBoolean(R.bool.passive_mode_default);

								boolean mode;

								// A negative "passive" value falls back to the resource default; 1
								// means passive, and any other value (0, 2, ...) means not
								// passive.
								if (configmode < 0)
									mode = passiveModeDefault;
								else if (configmode == 1)
									mode = true;
								else
									mode = false;

								// update the stored passive mode if it differs
								if (mode != passiveMode()) {

									setPassiveMode(mode);
									Hotspot.hotspotLog("HotspotService", "X-Radio Passive mode changed to: " + mode);
								}

								// Entering passive mode discards learned hotspot history and trims
								// the preferred list.
								if (mode == true) {
									mOftSeenStore.reset();
									trimPreferredList(-1, false);
								}

								// turn passive mode on = turn radio control off
								boolean radioControlState = !mode;

								// Radio control is always the inverse of passive mode.
								turnRadioControl(radioControlState);
							}

							if (oldPolicy.getValueInteger("rssi-limit-min") !=
							    mHotspotPolicy.getValueInteger("rssi-limit-min") ||
							    oldPolicy.getValueInteger("rssi-limit-max") !=
							    mHotspotPolicy.getValueInteger("rssi-limit-max")) {
								setRssiRange(
								             mHotspotPolicy.getValueInteger("rssi-limit-min"),
								             mHotspotPolicy.getValueInteger("rssi-limit-max"));

								Hotspot.hotspotLog("HotspotService", "mRssiMin/mRssiMax changed: min is " + mRssiMin + " max is " + mRssiMax);
							}

							// Rescheduling happens only when the poll period changed while Wi-Fi
							// is off and radio control is on.
							if ((oldPolicy.getValueInteger("radio-control-policy-poll-period") !=
							    mHotspotPolicy.getValueInteger("radio-control-policy-poll-period")) &&
							    mWm.isWifiEnabled() == false && isRadioControlOn()) {
								schedulePeriodicRadioControlCheck(context);
							}

							// we need to act on a change in usage of X-Radio
							if ((oldPolicy.getValueInteger("radio-control-enable-disable")) !=
							    mHotspotPolicy.getValueInteger("radio-control-enable-disable")) {
								int radioStateFromSrv = mHotspot.hotspotGetRadioControlEnableDisable();

								// A server value of 0 means off and any other value means on;
								// radio control is toggled only when its current state differs.
								if (radioStateFromSrv == 0) {
									if (isRadioControlOn() == true) {
										turnRadioControl(false);
									}
								} else {
									if (isRadioControlOn() == false) {
										turnRadioControl(true);
									}
								}
							}

							// look for newly removed partner networks and remove
							// any potential stored preferred networks if we have them
							String pold = oldPolicy.getValueString("preferred-partners-networks");

							String pnew = mHotspotPolicy.getValueString("preferred-partners-networks");

							// Partner lists are compared entry by entry with exact string matches
							// after splitting on commas, with no per-entry trimming. For example,
							// old "A,B,C" and new "A,C" remove only B. A null new list removes
							// every old entry, and a null old list removes nothing.
							if (pold != null && pnew != null) {
								if (!pold.equals(pnew)) {
									String[] oldssids = pold.trim().split(",");
									String[] newssids = pnew.trim().split(",");

									for (String ossid : oldssids) {
										boolean found = false;
										for (String s : newssids) {
											if (s.equals(ossid)) {
												found = true;
												break;
											}
										}

										if (!found) {
											Hotspot.hotspotLog("HotspotService", "removed from partner preferred networks " + ossid);

											removeFromPreferredList(ossid, false);
										}
									}
								}
							} else if (pold != null) {
								String[] oldssids = pold.trim().split(",");

								// all gone, remove
								for (String ossid : oldssids) {
									Hotspot.hotspotLog("HotspotService", "removed from partner preferred networks " + ossid);

									removeFromPreferredList(ossid, false);
								}
							}

						} catch (FileNotFoundException e) {
							Hotspot.hotspotLog("HotspotService", "No old config exists");
						}

						if (!HotspotUtil.isCarrierAllowed(mContext)) {
							hideNotification(true);
							hideTCNotification();
							hidePostLoginNotification();
							// announce that the carrier is not allowed
							Intent intent1 = new Intent("com.ixvirio.hotspot.HotspotService.InvalidCarrier");
							intent1.setPackage(mContext.getPackageName());

							sendBroadcast(intent1);
						} else {
							if (!selectWiFiManager()) {
							}
						}
					}
				}

			});
		}

		/**
		 * Every action added here needs a matching branch in onReceive, or it is received and
		 * silently ignored.
		 */
		public void register() {
			IntentFilter intentFilter = new IntentFilter();

			intentFilter.addAction("com.ixvirio.hotspot.LOGIN_STARTED");
			intentFilter.addAction("com.ixvirio.hotspot.LOGIN_FAILED");
			intentFilter.addAction("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT");
			intentFilter.addAction("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED");
			intentFilter.addAction("com.ixvirio.hotspot.LOGIN_SUCCESSFUL");
			intentFilter.addAction("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT");
			intentFilter.addAction("com.ixvirio.hotspot.LOGOUT_FAILED");
			intentFilter.addAction("com.ixvirio.hotspot.LOGOUT_STARTED");
			intentFilter.addAction("com.ixvirio.hotspot.LOGOUT_COMPLETED");
			intentFilter.addAction("com.ixvirio.hotspot.ALIVE");
			intentFilter.addAction("com.ixvirio.hotspot.NOT_ALIVE");
			intentFilter.addAction("com.ixvirio.hotspot.ALIVE_STARTED");
			intentFilter.addAction("com.ixvirio.hotspot.REGISTRATION_CHANGE");
			intentFilter.addAction("com.ixvirio.hotspot.SOFTWARE_UPDATE");
			intentFilter.addAction("com.ixvirio.hotspot.CONFIG_UPDATE");

			// Registration is with the local broadcast manager, so only broadcasts sent through it
			// within this app arrive.
			LocalBroadcastManager.getInstance(mContext).registerReceiver(this, intentFilter);
		}

		public void unregister() {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(
			                                                               this);
		}
	}

	private boolean mRegistrationResultPending;

	private long mAliveCheckStart;

	private int mRssiMin;
	private int mRssiMax;

	private final ExecutorService singleThreadPool;
	private HotspotPolicy mHotspotPolicy;

	private static class ProfileUpdate {
		String id;
		int total;
		int count;
	}

	private class SecurityUnknownException extends Exception {

		static final long serialVersionUID = 1L;
	}

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				// msg.obj must be an Intent; arg1 is passed through unchanged.
				onHandleIntent((Intent) msg.obj, msg.arg1);
			} catch (Exception e) {
				// Any exception is logged rather than propagated, so one bad intent cannot stop
				// the handler's looper.
				Hotspot.hotspotLog("HotspotService", "ServiceHandler:handleMessage: " + e.toString());
			} finally {
				// Each handled message, including a failed one, decrements mOutstandingThreads
				// once.
				mOutstandingThreads.decrementAndGet();
			}
		}
	}
}
