/*
 * Wraps another SharedPreferences and forwards writes, listener registration, contains and getAll
 * to it unchanged, while the typed getters read the raw stored object from getAll and convert it.
 * A Boolean or Number is cast, a String is parsed, and anything that cannot be converted falls
 * back to the caller's default with a logged warning. Because edit returns the wrapped editor,
 * values are still stored with their own types; only reading becomes lenient.
 */
package com.ixvirio.databooster.controller.models;

import android.content.SharedPreferences;

import com.ixvirio.databooster.controller.DBLogger;

import java.util.Map;
import java.util.Set;

/**
 * This decorator class for {@link SharedPreferences} tolerates the situation
 * where a key's value does not match the type being retrieved via
 * SharedPreferences's getters. Numeric getters accept any {@link Number}
 * value, and {@code String} values are parsed into the requested type.
 * Values that cannot be converted yield the default value and a logged
 * warning. {@link #getString(String, String)} converts non-string values
 * using {@code toString()}.
 * @see SharedPreferences
 */
public class TolerantSharedPreferencesDecorator implements SharedPreferences
{
    private static final DBLogger L = DBLogger
        .getLogger(TolerantSharedPreferencesDecorator.class.getSimpleName());
    
    /**
     * The wrapped preferences; every read and write ends up here.
     */
    private final SharedPreferences prefs;
    
    public TolerantSharedPreferencesDecorator(SharedPreferences prefs)
    {
        this.prefs = prefs;
    }
    
    @Override
    public boolean contains(String key)
    {
        return prefs.contains(key);
    }
    
    @Override
    public Editor edit()
    {
        return prefs.edit();
    }
    
    @Override
    public Map<String, ?> getAll()
    {
        return prefs.getAll();
    }
    
    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case, so a stored "yes" or
     * "1" yields false rather than the default; a non-String value such as an Integer logs a
     * warning and keeps the default.
     */
    @Override
    public boolean getBoolean(String key, boolean defValue)
    {
        if (contains(key))
        {
            // The raw object is read from getAll rather than a typed getter, since the wrapped
            // typed getters fail with a ClassCastException when the stored type differs.
            Object value = getAll().get(key);
            
            if (value instanceof Boolean)
            {
                defValue = (Boolean) value;
            }
            
            else
            {
                if (value instanceof String)
                {
                    try
                    {
                        defValue = Boolean.parseBoolean((String)value);
                        return defValue;
                    }
                    
                    catch (Exception e)
                    {
                        L.e(e);
                    }
                }
                
                L.w("Value for key " + key + " is " + value +
                    " and cannot be parsed as a boolean");
            }
        }
        
        return defValue;
    }
        
    @Override
    public float getFloat(String key, float defValue)
    {
        if (contains(key))
        {
            Object value = getAll().get(key);
            
            // Any Number works: a stored Integer 3 returns 3.0f, and a Long or Double is narrowed
            // to float.
            if (value instanceof Number)
            {
                defValue = ((Number) value).floatValue();
            }
            
            else
            {
                if (value instanceof String)
                {
                    try
                    {
                        defValue = Float.parseFloat((String) value);
                        // Returns at once on a successful parse, so the warning below is logged
                        // only for values that fail.
                        return defValue;
                    }
                    
                    catch (Exception e)
                    {
                        L.e(e);
                    }
                }
                
                // Reached for a null value, a non-numeric type, or an unparsable String such as
                // "abc"; all of them return the default.
                L.w("Value for key " + key + " is " + value + 
                    " and cannot be parsed as a float");
            }
        }
        
        return defValue;
    }
    
    @Override
    public int getInt(String key, int defValue)
    {
        if (contains(key))
        {
            Object value = getAll().get(key);
            
            if (value instanceof Number)
            {
                // intValue truncates and narrows: a stored Float 2.7 gives 2, and a Long above the
                // int range wraps around.
                defValue = ((Number) value).intValue();
            }
            
            else
            {
                if (value instanceof String)
                {
                    try
                    {
                        // parseInt rejects decimals, so a stored "4.2" logs an error and a warning
                        // and returns defValue.
                        defValue = Integer.parseInt((String) value);
                        return defValue;
                    }
                    
                    catch (Exception e)
                    {
                        L.e(e);
                    }
                }
                
                L.w("Value for key " + key + " is " + value +
                    " and cannot be parsed as an int");
            }
        }
        
        return defValue;
    }
    
    @Override
    public long getLong(String key, long defValue)
    {
        if (contains(key))
        {
            Object value = getAll().get(key);
            
            if (value instanceof Number)
            {
                // A stored Float 3.9 gives 3, while an Integer widens unchanged.
                defValue = ((Number) value).longValue();
            }
            
            else
            {
                if (value instanceof String)
                {
                    try
                    {
                        // parseLong accepts an optional sign but no spaces or decimal point, so "
                        // 7" falls back to defValue.
                        defValue = Long.parseLong((String) value);
                        return defValue;
                    }
                    
                    catch (Exception e)
                    {
                        L.e(e);
                    }
                }
                
                L.w("Value for key " + key + " is " + value + 
                    " and cannot be parsed as a long");
            }
        }
        
        return defValue;
    }
    
    @Override
    public String getString(String key, String defValue)
    {
        // A missing key returns defValue; a present key never does, because every stored value
        // maps either to a string or to null.
        if (contains(key))
        {
            Object value = getAll().get(key);
            
            // good case
            if (value instanceof String)
            {
                defValue = (String) value;
            }
            
            // the same as SharedPreferences with a null value
            else if (null == value)
            {
                defValue = null;
            }
            
            // catch all: convert using toString() and warn the caller
            else
            {
                L.w("Value for key " + key + " is " + value +
                    " and is not a string. Converting to a string.");
                // For example, a stored Integer 5 becomes "5", and a Boolean becomes "true" or
                // "false".
                defValue = value.toString();
            }
        }
        
        return defValue;
    }
    
    @Override
    public Set<String> getStringSet(String key, Set<String> defValues)
    {
        // string sets are not supported by this decorator
        return null;
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(
            OnSharedPreferenceChangeListener listener)
    {
        // Registered on the wrapped preferences, so listeners also fire for writes made through
        // the editor returned by edit.
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(
            OnSharedPreferenceChangeListener listener)
    {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

}
