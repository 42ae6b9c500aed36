/*
 * Reads named policies from a property-list configuration file in the app's "ixvirio" directory.
 * The file's root dictionary maps policy names to dictionaries of settings. The active policy name
 * is kept in shared preferences and falls back to "default". Every lookup reparses the whole file,
 * looks the key up in the active policy and then in the default policy. The typed getters turn a
 * missing value, a wrong type or a parse failure into null, -1 or -1.0. The two-argument
 * constructor switches reads to config.old and throws when that file is absent.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.content.SharedPreferences;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FileNotFoundException;

public class HotspotPolicy {

	private static final String TAG = "HotspotPolicy"; 
	
	/** Context provided by Application, in order to access the file system, etc. **/
	private Context mContext;
	
	/** True if the old policy configuration is used. **/
	private boolean mOldPolicy = false;
	
	public final static String DEFAULT_POLICY = "default";
	final private static String SETTINGS_BUNDLE = "policy-settings";
	private static final String SETTINGS_POLICY_NAME = "policy-name";
	
	/**
	 * Constructor to access current policy configuration.
	 */
	HotspotPolicy (Context context) {
		this.mContext = context;
	}

	/**
	 * Constructor to access legacy policy configuration.
	 * 
	 * @param context A valid Activity or Service context.
	 * @param isOldPolicyFormat True if old policy configuration should be accessed.
	 * 
	 * @throws FileNotFoundException If older policy format is not present.
	 */
	HotspotPolicy (Context context, boolean isOldPolicyFormat) throws FileNotFoundException {
		this.mContext = context;
		this.mOldPolicy = isOldPolicyFormat;
		// The existence check runs once, at construction; from then on mOldPolicy makes
		// getConfigFileName point every read at config.old.
		File configFile = new File ( getConfigFileName() );
		if (!configFile.exists()) throw new FileNotFoundException ("No old config");
	}

	/**
	 * Constructor to store the calling context if we need it later.
	 * 
	 * @param context
	 */
	HotspotPolicy(Object context) {
		// The cast throws ClassCastException when the object is not a Context.
		this.mContext = (Context) context;
	}
	
	/**
	 * Build string that list all policies and current active policy.
	 */
	@Override
	public String toString() {
		NSDictionary rootDict;
		String totalReturn = null;
		try {
			// A missing or unparsable file returns null, and so does a root that is not a
			// dictionary, because its cast throws inside the try.
			rootDict = (NSDictionary)PropertyListParser.parse(new File(getConfigFileName()));
		} catch (Exception e1) {
			return totalReturn;
		}

		String[] keys = rootDict.allKeys();
		totalReturn = "Number of Policies: " + keys.length;
		// The current policy is found by its stored name, or else the default policy; with neither
		// present, the listing is null.
		NSDictionary defaultRoot = (NSDictionary) rootDict.objectForKey(getPolicyName());
		if (defaultRoot == null) {
			defaultRoot = (NSDictionary) rootDict.objectForKey(DEFAULT_POLICY);
			if (defaultRoot == null) return null;
		}
		for (String key : keys) {
			NSDictionary keyRoot = (NSDictionary) rootDict.objectForKey(key);
			totalReturn = totalReturn + "\nPolicy: " + key;
			// Identity comparison marks the dictionary chosen above, so when the stored name is
			// missing the default policy is labelled current.
			if (keyRoot == defaultRoot) totalReturn = totalReturn + " (current policy)";
			for (String selfKey: keyRoot.allKeys()) {
				NSObject value = keyRoot.objectForKey(selfKey);
				// Lines starting with '*' show the values in effect: every key of the current
				// policy, plus the default-policy keys the current policy lacks, which
				// getValueObject falls back to. For example, with current {a} and default {a,b},
				// the default's b is starred and its a is not.
				if (keyRoot == defaultRoot) {
					totalReturn = totalReturn + "\n* key=" + selfKey + " value=" + value.toString();
				} else if (key.equals(DEFAULT_POLICY)) {
					if (defaultRoot.objectForKey(selfKey) == null) totalReturn = totalReturn + "\n* key=" + selfKey + " value=" + value.toString();
					else totalReturn = totalReturn + "\n  key=" + selfKey + " value=" + value.toString(); 
				} else {
					totalReturn = totalReturn + "\n  key=" + selfKey + " value=" + value.toString();
				}
			}
		}
		
		return totalReturn;
	}
	
	/**
	 * Get a value from the current policy, falling back to the default policy.
	 * 
	 * @param valueName The name of the Policy value to retrieve.
	 * 
	 * @return The value object, or null.
	 */
	public NSObject getValueObject(String valueName) {
		
		NSDictionary rootDict;
		NSObject returnObject = null;
		try {
			// The file is parsed on every call, so edits on disk take effect at once, at the cost
			// of a full parse per lookup.
			rootDict = (NSDictionary)PropertyListParser.parse(new File(getConfigFileName()));

			if (rootDict == null) return returnObject;
			
			NSDictionary allObjectsDict = (NSDictionary) rootDict.objectForKey(getPolicyName()); 
			// When the stored name is not in the file, the default policy serves every key.
			if (allObjectsDict == null) {
				allObjectsDict = (NSDictionary) rootDict.objectForKey(DEFAULT_POLICY);
				if (allObjectsDict == null) return returnObject;
				returnObject = allObjectsDict.objectForKey(valueName);
			} else {
				returnObject = allObjectsDict.objectForKey(valueName);
				// A key missing from the named policy is retried in the default policy; a key in
				// neither returns null.
				if (returnObject == null) {
					allObjectsDict = (NSDictionary) rootDict.objectForKey(DEFAULT_POLICY);
					if (allObjectsDict == null) return returnObject;
					returnObject = allObjectsDict.objectForKey(valueName);
				}
			}
		} catch (Exception e) {
			return null;
		}
		return returnObject;
	}
	
	/**
	 * Get value and return it as a string.
	 * 
	 * @param valueName The name of the Policy value to retrieve.
	 * 
	 * @return The string value, or null.
	 */
	public String getValueString(String valueName) {
		
		NSString returnString = null;
		try {
			// A value of another plist type makes the cast throw, and the caller sees null as for
			// a missing value.
			returnString = (NSString) getValueObject(valueName);
			if (returnString != null) return returnString.toString();
		} catch (Exception e) {
			return null;
		}
		return null;
	}
	
	/**
	 * Get value and return it as an integer.
	 * 
	 * @param valueName The name of the Policy value to retrieve.
	 * 
	 * @return The integer value, or -1.
	 */
	public int getValueInteger(String valueName) {
		
		NSNumber returnNumber = null;
		try {
			returnNumber = (NSNumber) getValueObject(valueName);
			// intValue truncates fractions. A stored -1 reads the same as an absent value.
			if (returnNumber != null) return returnNumber.intValue();
		} catch (Exception e) {
			return -1;
		}
		return -1;
	}
	
	/**
	 * Get value and return it as a double.
	 * 
	 * @param valueName The name of the Policy value to retrieve.
	 * 
	 * @return The double value, or -1.0.
	 */
	public double getValueDouble(String valueName) {

		double returnValue = -1;
		try {
			NSNumber returnNumber = (NSNumber) getValueObject(valueName);
			if (returnNumber != null) returnValue = returnNumber.doubleValue();
		} catch (Exception e) { 
		}
		// The -1.0 default also covers a value of the wrong type, since the exception is
		// swallowed.
		return returnValue;
	}
	
	/**
	 * Get the absolute path and filename to the current configuration file.
	 * 
	 * @return The path and filename to the current configuration file.
	 */
	public String getConfigFileName() {
		
		if (mOldPolicy) {
			// The File from getFileStreamPath("ixvirio") is used as a directory that holds config
			// or config.old.
			return mContext.getFileStreamPath("ixvirio").toString() + "/config.old";
		}
		else {
			return mContext.getFileStreamPath("ixvirio").toString() + "/config";
		}
	}
	
	/**
	 * Check the specified filename to see if it parses as a valid property list policy.
	 * @param filePath The file to test.
	 * @return True if the policy was valid, otherwise false.
	 */
	public static boolean testConfig(String filePath) {
		boolean result = false;
		try {
			// Only parseability is tested, so any plist root counts as valid, even one that is not
			// a dictionary.
			result = (PropertyListParser.parse(new File(filePath)) != null) ? true : false;
		} catch (Exception e) {
			result = false;
		}
		
		Hotspot.hotspotLog(TAG, "testConfig " + filePath + " result = " + result);
		
		return result;
	}

	/**
	 * Gets the name of the current policy.
	 * 
	 * @return The current policy name.
	 */
	public String getPolicyName() {
		
	    SharedPreferences status = mContext.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
		// Without a stored name, the "default" policy is used.
		return status.getString(SETTINGS_POLICY_NAME, DEFAULT_POLICY);
	}
	
	/**
	 * Sets the current policy name. The name specified must exist in the policy file.
	 * 
	 * @param policyName The policy to set.
	 */
	public void setPolicyName(String policyName) {
		
		SharedPreferences status = mContext.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = status.edit();
        // The name is stored unchecked; a name that is not in the file makes lookups fall back to
        // the default policy.
        prefedit.putString(SETTINGS_POLICY_NAME, policyName);
        prefedit.commit();
	}
}
