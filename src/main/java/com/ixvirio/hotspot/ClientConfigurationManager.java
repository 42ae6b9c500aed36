/*
 * Holds one shared instance that reads config.txt from the app's external files directory into a
 * Properties table. It answers integer, boolean and string lookups from that table and falls back
 * to Android resources of the same name. Every getInstance call replaces the stored context and
 * reloads the file, so lookups use whatever the latest call saw. Resource lookups search
 * effectivePackageName, or the default package while that is null. A value found nowhere comes
 * back as -1, false or null.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.content.res.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class ClientConfigurationManager {

	private static final String TAG = "ClientConfigurationManager";
	private static final String CONFIG_FILE_NAME = "config.txt";
	private static final String DEFAULT_PACKAGE_NAME = "com.ixvirio.databooster";

	/**
	 * This is read at every resource lookup, so setting it affects later lookups without a reload.
	 */
	public static String effectivePackageName = null;
	private static ClientConfigurationManager me;

    /**
     * Returns null instead of throwing when the argument is not a Context.
     */
    public static ClientConfigurationManager getInstance(Object acontext) {
        ClientConfigurationManager instance = null;
        try {
            instance = getInstance((Context) acontext);
        } catch(ClassCastException cce) {

        }
        return instance;
    }

	public static ClientConfigurationManager getInstance(Context acontext) {
		if (me == null)
			me = new ClientConfigurationManager();

		me.context = acontext;
		me.loadInstance();
		return me;
	}

	private Context context;
	private Properties configTable;

	private ClientConfigurationManager() {
		super();
	}

	/**
	 * configTable changes only when the file exists. A read error sets it to null, which forces
	 * resource fallback, while a missing file or directory leaves any table from an earlier call
	 * in place.
	 */
	private void loadInstance() {
		File externalFilesDir = context.getExternalFilesDir(null);
		if (externalFilesDir != null) {
			File configFile = new File(externalFilesDir, CONFIG_FILE_NAME);
			
			if (configFile.exists()) {
				try {
					Hotspot.hotspotLog(TAG, "Reading config file");
					FileInputStream fileIn = new FileInputStream( configFile );
					configTable = new Properties();
					configTable.load( fileIn );
					Hotspot.hotspotLog(TAG, "Config file successfully read");
				} 
				catch(IOException fnfe) {
					configTable = null;
					Hotspot.hotspotLog(TAG, "Got IOException while reading config file: " + fnfe.getMessage());
				}
			}
		}
	}

	/**
	 * With configFileOnly set, only the file is consulted, and -1 comes back when the key is
	 * absent or unparsable; otherwise those cases fall back to resources. For example, timeout=abc
	 * in the file gives -1 with configFileOnly true and the resource value with it false. A
	 * configured -1 looks the same as a missing value.
	 */
	public int getConfiguredIntegerParameter(String parameterName, boolean configFileOnly) {
		int ret = -1;
		if ( !configFileOnly && (configTable == null)) {
			ret = getConfiguredIntegerParameterFromResources(parameterName);
		} else if (configTable != null) {
			String s = configTable.getProperty(parameterName);
			if (s != null) {
				try {
					ret = Integer.parseInt(s);
				} catch (NumberFormatException nfe) {
					Hotspot.hotspotLog(TAG, "Got NumberFormatException while reading config file");
					if (!configFileOnly) {
						ret = getConfiguredIntegerParameterFromResources(parameterName);	
					}
				}
			} else {
				if (!configFileOnly) {
					ret = getConfiguredIntegerParameterFromResources(parameterName);
				}
			}

		} else {
			if (!configFileOnly) {
				ret = getConfiguredIntegerParameterFromResources(parameterName);
			}
		}
		return ret;
	}

	/**
	 * This always falls back to resources. Boolean.parseBoolean yields true only for "true" in any
	 * letter case, so a file value such as yes gives false without consulting resources.
	 */
	public boolean getConfiguredBooleanParameter(String parameterName) {
		boolean ret;
		if (configTable == null) {
			ret = getConfiguredBooleanParameterFromResources(parameterName);
		} else {
			String s;
			if ((s = configTable.getProperty(parameterName)) != null) {
				ret = Boolean.parseBoolean(s);
			} else {
				ret = getConfiguredBooleanParameterFromResources(parameterName);	
			}
		}
		return ret;
	}

	public String getConfiguredStringParameter(String parameterName, boolean configFileOnly) {
		String ret;
		if (!configFileOnly && (configTable == null)) {
			ret = getConfiguredStringParameterFromResources(parameterName);
		} else if (configTable != null) {
			ret = configTable.getProperty(parameterName);
			if (ret == null) {
				if (!configFileOnly) {
					ret = getConfiguredStringParameterFromResources(parameterName);	
				}
			}
		} else {
			if (!configFileOnly) {
				ret = getConfiguredStringParameterFromResources(parameterName);
			} else {
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * getIdentifier returns 0 for an unknown name, and getInteger then throws NotFoundException,
	 * which maps to -1. The boolean and string helpers below follow the same path to false and
	 * null.
	 */
	private int getConfiguredIntegerParameterFromResources(String parameterName) {
		int id = context.getResources().getIdentifier(parameterName, "integer", 
				effectivePackageName != null ? effectivePackageName : DEFAULT_PACKAGE_NAME);
		int ret;
		ret = -1;
		try {
			ret = context.getResources().getInteger(id);
		} catch (Resources.NotFoundException nfe) {
			ret = -1;
		}	
		return ret;
	}
	
	private boolean getConfiguredBooleanParameterFromResources(String parameterName) {
		int id = context.getResources().getIdentifier(parameterName, "bool", 
				effectivePackageName != null ? effectivePackageName : DEFAULT_PACKAGE_NAME);
		boolean ret;
		ret = false;
		try {
			ret = context.getResources().getBoolean(id);	
		} catch (Resources.NotFoundException nfe) {
			ret = false;
		}
		return ret;
	}

	private String getConfiguredStringParameterFromResources(String parameterName) {
		int id = context.getResources().getIdentifier(parameterName, "string", 
				effectivePackageName != null ? effectivePackageName : DEFAULT_PACKAGE_NAME);
		String ret = null;
		try {
			ret = context.getResources().getString(id);
		} catch (Resources.NotFoundException nfe) {
			ret = null;
		}
		return ret;
	}
}
