/*
 * Wraps the platform telephony service through reflection, looking up each method and constant by
 * name on android.telephony.TelephonyManager at call time. The constructor stores the class and
 * the service object, and later calls share them; if getting the service fails, the service stays
 * null and the instance queries degrade. String queries return null, or partial text, when a call
 * fails. Yes/no queries instead throw their own checked exception, so callers can tell an unknown
 * state apart from false. Network-type codes go through two static tables: one maps a code to a
 * 2G/3G/4G class, and one maps it to a GSM or CDMA family for isNetworkTypeGSM.
 */
package com.ixvirio.hotspot;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TelephonyManager {
	private static final String TAG = "com.ixvirio.hotspot.TelephonyManager";
	/**
	 * Both fields are filled by the constructor, and methods check only mTelephonyManager; because
	 * mClass is assigned first, a non-null service implies a non-null class.
	 */
	private Class<?> mClass = null;
	private Object mTelephonyManager = null;
	
	/* Network type constants */
	static final int NETWORK_TYPE_UNKNOWN = 0;
	/**
	 * Codes compared against the integer returned by the reflected getNetworkType; any code not
	 * listed falls to the unknown branch of both mapping tables.
	 */
	static final int NETWORK_TYPE_GPRS = 1;
	static final int NETWORK_TYPE_EDGE = 2;
	static final int NETWORK_TYPE_UMTS = 3;
	static final int NETWORK_TYPE_CDMA = 4;
	static final int NETWORK_TYPE_EVDO_0 = 5;
	static final int NETWORK_TYPE_EVDO_A = 6;
	static final int NETWORK_TYPE_1xRTT = 7;
	static final int NETWORK_TYPE_HSDPA = 8;
	static final int NETWORK_TYPE_HSUPA = 9;
	static final int NETWORK_TYPE_HSPA = 10;
	static final int NETWORK_TYPE_IDEN = 11;
	static final int NETWORK_TYPE_EVDO_B = 12;
	static final int NETWORK_TYPE_LTE = 13;
	static final int NETWORK_TYPE_EHRPD = 14;
	static final int NETWORK_TYPE_HSPAP = 15;

	/* Radio technology constants */
	static final int RADIO_TECHNOLOGY_UNKNOWN = 0;
	/**
	 * Results of getRadioTechnology; an unknown result makes isNetworkTypeGSM throw instead of
	 * answering.
	 */
	static final int RADIO_TECHNOLOGY_GSM = 1;
	static final int RADIO_TECHNOLOGY_CDMA = 2;
	
	/* Network class constants */
	static final int NETWORK_CLASS_UNKNOWN = 0;
	/**
	 * Results of getNetworkClass, ordered from 2G to 4G, with 0 for any unmapped code.
	 */
	static final int NETWORK_CLASS_2_G = 1;
	static final int NETWORK_CLASS_3_G = 2;
	static final int NETWORK_CLASS_4_G = 3;

	/**
	 * Checked exceptions thrown by the yes/no queries when the answer cannot be read; as inner,
	 * non-static classes they are created from an instance of this wrapper.
	 */
	class SimStateUnknownException extends Exception {
		private static final long serialVersionUID = 1L;

		SimStateUnknownException() {
			super();
		}

	}

	class RoamingStateUnknownException extends Exception {
		private static final long serialVersionUID = 1L;

		RoamingStateUnknownException() {
			super();
		}

	}
	
	class PhoneTypeUnknownException extends Exception {
		private static final long serialVersionUID = 1L;

		PhoneTypeUnknownException() {
			super();
		}

	}
	
	class NetworkTypeUnknownException extends Exception {
		private static final long serialVersionUID = 1L;

		NetworkTypeUnknownException() {
			super();
		}

	}
	
	/**
	 * Throws only when the platform class itself is absent. Any other failure, such as
	 * getSystemService throwing, is swallowed and leaves mTelephonyManager null, so later queries
	 * return null or throw their unknown-state exceptions.
	 */
	TelephonyManager(Context context) throws ClassNotFoundException {
		// Look for class
		try {
			mClass = Class.forName("android.telephony.TelephonyManager");
			mTelephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE);
		} catch (ClassNotFoundException e) {
			throw e;
		} catch (Exception e) {
			// forget it
		}
	}
	
	/**
	 * Returns the line 1 phone number of the device or null. 
	 * If there is no line 1 number, the device ID is used 
	 * as a fall-back user identifier, prepended by an "I".
	 * @return: The line 1 phone number of the device, or 
	 * 			null.
	 */
	String getLine1Number() {
		String result = null;
		if (mTelephonyManager != null) {
			try {
				Method method = mClass.getMethod("getLine1Number", new Class[] {});
				result = (String) method.invoke(mTelephonyManager, new Object[] {});
				if (result == null || result.length() == 0) {
					result = getDeviceId();
					if (result != null) {
						if (result.length() > 0) {
							result = "I" + result;
						}
					}
				}
			} catch (Exception e) {
				// Do nothing.  Return null.
			}
		}
		Hotspot.hotspotLog(TAG, "line 1 number = " + result);
		return result;
	}
	
	/**
	 * Returns the platform device ID via reflection, or null when the service is missing or the
	 * call fails; getLine1Number reuses it as its fallback.
	 */
	String getDeviceId() {
		String result = null;
		if (mTelephonyManager != null) {
			try {
				Method method = mClass.getMethod("getDeviceId", new Class[] {});
				result = (String) method.invoke(mTelephonyManager, new Object[] {});
			} catch (Exception e) {
				result = null;
			}
		}
		Hotspot.hotspotLog(TAG, "device id = " + result);
		return result;
	}
	
	String getNetworkOperatorName() {
		String result = null;
		
		if (mTelephonyManager != null) {
			try {
				// Builds "SIM name/network name [SIM code/network code]" in four steps, so names A
				// and B with codes 1 and 2 give A/B [1/2]. A failure midway keeps the text built
				// so far, and string concatenation appends a null part as the text null.
				Method method = mClass.getMethod("getSimOperatorName", new Class[] {});
				result = (String) method.invoke(mTelephonyManager, new Object[] {});
				method = mClass.getMethod("getNetworkOperatorName", new Class[] {});
				result += "/" + (String) method.invoke(mTelephonyManager, new Object[] {});
				method = mClass.getMethod("getSimOperator", new Class[] {});
				result += " [" + (String) method.invoke(mTelephonyManager, new Object[] {});
				method = mClass.getMethod("getNetworkOperator", new Class[] {});
				result += "/" + (String) method.invoke(mTelephonyManager, new Object[] {});
				result += "]";
			} catch (Exception e) {
				// Keep whatever was gathered before the failure
			}
		}
		Hotspot.hotspotLog(TAG, "operator name = " + result);
		return result;
	}
	
	/**
	 * The value is the SIM serial number read through getSimSerialNumber, or null on any failure.
	 */
	String getICCID() {
		String result = null;
		
		if (mTelephonyManager != null) {
			try {
				Method method = mClass.getMethod("getSimSerialNumber", new Class[] {});
				result = (String) method.invoke(mTelephonyManager, new Object[] {});
			} catch (Exception e) {
				result = null;
			}
		}
		Hotspot.hotspotLog(TAG, "ICCID = " + result);
		return result;
	}
	
	/**
	 * Compares the reflected getSimState result with the platform SIM_STATE_ABSENT constant, both
	 * read at run time, so no platform value is hard-coded. Each lookup or call failure is logged
	 * and turned into SimStateUnknownException.
	 */
	boolean isSimAbsent() throws SimStateUnknownException {
		int sim_state = 0;
		
		if (mTelephonyManager == null) {
			throw new SimStateUnknownException();
		}
		
		Method method;
		try {
			method = mClass.getMethod("getSimState", new Class[] {});
		} catch (SecurityException e) {
			Hotspot.hotspotLog(TAG, "isSimAbsent: SecurityException: getMethod");
			throw new SimStateUnknownException();
		} catch (NoSuchMethodException e) {
			Hotspot.hotspotLog(TAG, "isSimAbsent: NoSuchMethodException: getMethod");
			throw new SimStateUnknownException();
		}
		
		try {
			sim_state = (Integer) method.invoke(mTelephonyManager, new Object[] {});
		} catch (IllegalArgumentException e) {
			Hotspot.hotspotLog(TAG, "isSimAbsent: IllegalArgumentException: invoke");
			throw new SimStateUnknownException();
		} catch (IllegalAccessException e) {
			Hotspot.hotspotLog(TAG, "isSimAbsent: IllegalAccessException: invoke");
			throw new SimStateUnknownException();
		} catch (InvocationTargetException e) {
			Hotspot.hotspotLog(TAG, "isSimAbsent: InvocationTargetException: invoke");
			throw new SimStateUnknownException();
		}
		
		Field field;
		try {
			field = mClass.getField("SIM_STATE_ABSENT");
		} catch (NoSuchFieldException e) {
			Hotspot.hotspotLog(TAG, "isSimAbsent: NoSuchFieldException: SIM_STATE_ABSENT");
			throw new SimStateUnknownException();
		}
		
		int SIM_STATE_ABSENT = 0;
		try {
			// The field is static, so getInt ignores the object passed in; mClass only fills the
			// parameter.
			SIM_STATE_ABSENT = field.getInt(mClass);
		} catch (IllegalArgumentException e) {
			Hotspot.hotspotLog(TAG, "isSimAbsent: IllegalArgumentException: getInt");
			throw new SimStateUnknownException();
		} catch (IllegalAccessException e) {
			Hotspot.hotspotLog(TAG, "isSimAbsent: IllegalAccessException: getInt");
			throw new SimStateUnknownException();
		}
		
		boolean result;
		if (sim_state == SIM_STATE_ABSENT) {
			result = true;
		} else {
			result = false;
		}
		Hotspot.hotspotLog(TAG, "isSimAbsent = " + result);
		return result;
	}
	
	/**
	 * Unlike the other yes/no queries, one catch covers method lookup, invocation and unboxing,
	 * and the exception text is logged.
	 */
	boolean isNetworkRoaming() throws RoamingStateUnknownException {
		boolean result;
		
		if (mTelephonyManager == null) {
			throw new RoamingStateUnknownException();
		}
		
		Method method;
		try {
			method = mClass.getMethod("isNetworkRoaming", new Class[] {});
			result = (Boolean) method.invoke(mTelephonyManager, new Object[] {});
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "isNetworkRoaming Exception " + e);
			throw new RoamingStateUnknownException();
		}
		Hotspot.hotspotLog(TAG, "isNetworkRoaming = " + result);
		return result;
	}
	
	/**
	 * Follows the same pattern as isSimAbsent: true only when getPhoneType equals the
	 * PHONE_TYPE_GSM value read by reflection. Any other phone type gives false, and any lookup or
	 * call failure gives PhoneTypeUnknownException.
	 */
	boolean isPhoneTypeGSM() throws PhoneTypeUnknownException {
		int phone_type = 0;
		
		if (mTelephonyManager == null) {
			throw new PhoneTypeUnknownException();
		}
		
		Method method;
		try {
			method = mClass.getMethod("getPhoneType", new Class[] {});
		} catch (SecurityException e) {
			Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: SecurityException: getMethod");
			throw new PhoneTypeUnknownException();
		} catch (NoSuchMethodException e) {
			Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: NoSuchMethodException: getMethod");
			throw new PhoneTypeUnknownException();
		}
		
		try {
			phone_type = (Integer) method.invoke(mTelephonyManager, new Object[] {});
		} catch (IllegalArgumentException e) {
			Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: IllegalArgumentException: invoke");
			throw new PhoneTypeUnknownException();
		} catch (IllegalAccessException e) {
			Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: IllegalAccessException: invoke");
			throw new PhoneTypeUnknownException();
		} catch (InvocationTargetException e) {
			Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: InvocationTargetException: invoke");
			throw new PhoneTypeUnknownException();
		}
		
		Field field;
		try {
			field = mClass.getField("PHONE_TYPE_GSM");
		} catch (NoSuchFieldException e) {
			Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: NoSuchFieldException: PHONE_TYPE_GSM");
			throw new PhoneTypeUnknownException();
		}
		
		int PHONE_TYPE_GSM = 0;
		try {
			PHONE_TYPE_GSM = field.getInt(mClass);
		} catch (IllegalArgumentException e) {
			Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: IllegalArgumentException: getInt");
			throw new PhoneTypeUnknownException();
		} catch (IllegalAccessException e) {
			Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: IllegalAccessException: getInt");
			throw new PhoneTypeUnknownException();
		}
		
		boolean result;
		if (phone_type == PHONE_TYPE_GSM) {
			result = true;
		} else {
			result = false;
		}
		Hotspot.hotspotLog(TAG, "isPhoneTypeGSM = " + result);
		return result;
	}
	
	/**
	 * Returns the SIM operator code from getSimOperator, the value shown first in brackets by
	 * getNetworkOperatorName, or null on failure; unlike the other getters it does not log.
	 */
	String getCarrierCode() {
		String result = null;
		
		if (mTelephonyManager != null) {
			Method method;
			try {
				method = mClass.getMethod("getSimOperator", new Class[] {});
				result = (String) method.invoke(mTelephonyManager, new Object[] {});
			} catch (Exception e) {
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * Maps a network-type code to a generation class: 13 (LTE) gives 3 (4G), 8 (HSDPA) gives 2
	 * (3G), and an unlisted code such as 20 gives 0.
	 */
	static int getNetworkClass(int networkType) {
    	int result;

    	switch (networkType) {
    		case NETWORK_TYPE_GPRS:
    		case NETWORK_TYPE_EDGE:
    		case NETWORK_TYPE_CDMA:
    		case NETWORK_TYPE_1xRTT:
    		case NETWORK_TYPE_IDEN:
    			result = NETWORK_CLASS_2_G;
    			break;
    		case NETWORK_TYPE_UMTS:
    		case NETWORK_TYPE_EVDO_0:
    		case NETWORK_TYPE_EVDO_A:
    		case NETWORK_TYPE_HSDPA:
    		case NETWORK_TYPE_HSUPA:
    		case NETWORK_TYPE_HSPA:
    		case NETWORK_TYPE_EVDO_B:
    		case NETWORK_TYPE_EHRPD:
    		case NETWORK_TYPE_HSPAP:
    			result = NETWORK_CLASS_3_G;
    			break;
    		case NETWORK_TYPE_LTE:
    			result = NETWORK_CLASS_4_G;
    			break;
    		case NETWORK_TYPE_UNKNOWN:
    		default:
    			result = NETWORK_CLASS_UNKNOWN;
    			break;
    	}

    	return result;
    }
	
	/**
	 * Maps a network-type code to a radio family. Codes 1, 2, 3, 8, 9, 10, 13 and 15 give GSM (1);
	 * codes 4 to 7, 11, 12 and 14 give CDMA (2); anything else gives 0.
	 */
	private static int getRadioTechnology(int networkType) {
    	int result;

    	switch (networkType) {
    		case NETWORK_TYPE_GPRS:
    		case NETWORK_TYPE_EDGE:
    		case NETWORK_TYPE_UMTS:
    		case NETWORK_TYPE_HSDPA:
    		case NETWORK_TYPE_HSUPA:
    		case NETWORK_TYPE_HSPA:
    		case NETWORK_TYPE_LTE:
    		case NETWORK_TYPE_HSPAP:
    			result = RADIO_TECHNOLOGY_GSM;
    			break;    			
    		case NETWORK_TYPE_CDMA:
    		case NETWORK_TYPE_EVDO_0:
    		case NETWORK_TYPE_EVDO_A:
    		case NETWORK_TYPE_1xRTT:
    		case NETWORK_TYPE_IDEN:
    		case NETWORK_TYPE_EVDO_B:
    		case NETWORK_TYPE_EHRPD:
    			result = RADIO_TECHNOLOGY_CDMA;
    			break;
    		case NETWORK_TYPE_UNKNOWN:
    		default:
    			result = RADIO_TECHNOLOGY_UNKNOWN;
    			break;
    	}

    	return result;
    }

	/**
	 * Reads the current network-type code through reflection, logging and turning a missing
	 * service or any lookup or call failure into NetworkTypeUnknownException.
	 */
	private int getNetworkType() throws NetworkTypeUnknownException {
		int networkType = 0;
		
		if (mTelephonyManager == null) {
			throw new NetworkTypeUnknownException();
		}
		
		Method method;
		try {
			method = mClass.getMethod("getNetworkType", new Class[] {});
		} catch (SecurityException e) {
			Hotspot.hotspotLog(TAG, "getNetworkType: SecurityException: getMethod");
			throw new NetworkTypeUnknownException();
		} catch (NoSuchMethodException e) {
			Hotspot.hotspotLog(TAG, "getNetworkType: NoSuchMethodException: getMethod");
			throw new NetworkTypeUnknownException();
		}
		
		try {
			networkType = (Integer) method.invoke(mTelephonyManager, new Object[] {});
		} catch (IllegalArgumentException e) {
			Hotspot.hotspotLog(TAG, "getNetworkType: IllegalArgumentException: invoke");
			throw new NetworkTypeUnknownException();
		} catch (IllegalAccessException e) {
			Hotspot.hotspotLog(TAG, "getNetworkType: IllegalAccessException: invoke");
			throw new NetworkTypeUnknownException();
		} catch (InvocationTargetException e) {
			Hotspot.hotspotLog(TAG, "getNetworkType: InvocationTargetException: invoke");
			throw new NetworkTypeUnknownException();
		}
		
		return networkType;
	}
	
	/**
	 * Answers true for the GSM family and false for CDMA. An unmapped code such as 0 throws
	 * NetworkTypeUnknownException, so the caller gets no answer rather than a false one.
	 */
	boolean isNetworkTypeGSM() throws NetworkTypeUnknownException {
		int networkType;
		try {
			networkType = getNetworkType();
		} catch (NetworkTypeUnknownException e) {
			Hotspot.hotspotLog(TAG, "isNetworkTypeGSM: SecurityException: getMethod");
			throw new NetworkTypeUnknownException();
		}
		
		int radioTech = getRadioTechnology(networkType);
		if (radioTech == RADIO_TECHNOLOGY_UNKNOWN) {
			throw new NetworkTypeUnknownException();
		}
		
		boolean result = false;
		if (radioTech == RADIO_TECHNOLOGY_GSM) {
			result = true;
		}
		
		return result;
	}
}
