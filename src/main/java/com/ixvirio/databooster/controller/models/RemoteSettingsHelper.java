package com.ixvirio.databooster.controller.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.DBLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Helper class for retrieving remote settings from a specific URL and
 * storing these settings in a separate {@link SharedPreferences} of the
 * app (accessed through {@link #getRemoteSettings(Context)}).
 */
public final class RemoteSettingsHelper
{
    private static final DBLogger L = DBLogger.getLogger(RemoteSettingsHelper
        .class.getSimpleName());

    /**
     * Obtains the {@link SharedPreferences} object for accessing the
     * application's remote setttings
     * 
     * @param ctx the context used for obtaining the {@link SharedPreferences}
     * @return the remote settings {@code SharedPreferences}
     */
    public static SharedPreferences getRemoteSettings(Context ctx)
    {
        SharedPreferences rawSharedPrefs = ctx.getSharedPreferences(
            "remoteSettings", Context.MODE_PRIVATE);

        // Settings from properties files are always stored as strings. The decorator lets callers
        // read them back with the typed getters.
        return new TolerantSharedPreferencesDecorator(rawSharedPrefs);
    }

    /**
     * Updates the remote settings. The default application settings (in the
     * assets directory) are loaded the first time this method is called after
     * installation. Then settings are loaded from the remotely-hosted
     * settings file if the update period has passed since the last
     * update. The remotely-hosted file URL is defined by the string resource
     * {@code R.string.remoteSettingsUrl}, so consult and update app_settings.xml
     * to modify it.
     * <p>
     * Each setting in a settings file must be "key=value"; see
     * "assets/default_settings.properties" as an example.
     * 
     * @param ctx the context used to update remote settings
     * @throws IOException if the default settings file in assets cannot be
     *             opened.
     */
    public static void updateRemoteSettings(Context ctx) throws IOException
    {
        SharedPreferences prefs = getRemoteSettings(ctx);

        // Defaults are loaded once. The flag is written only after the defaults were committed, so
        // if opening or reading the asset throws, the flag stays false and the next call retries.
        if (!prefs.getBoolean("defaultsLoaded",
            false))
        {
            // Load default settings from the asset model file
            InputStream stream = ctx.getAssets().open(
                "default_settings.properties");
            updateRemoteSettings(ctx, stream);
            prefs.edit().putBoolean(
                "defaultsLoaded", true).commit();
        }

        // Update last settings if needed
        long interval = System.currentTimeMillis()
            - prefs.getLong("lastUpdate", 0);
        // A missing or unparsable period gives 0, so every call fetches. Example: "3600" fetches
        // only when more than 3,600,000 ms have passed. A missing lastUpdate counts as 0, so the
        // first call always fetches.
        long updatePeriodSec =
            getLongFromStringPreference(prefs,
                "updatePeriodSeconds", 0);

        // updatePeriodSec is a long, so the multiplication is done in long arithmetic.
        if (interval > 1000 * updatePeriodSec)
        {
            String uriStr = ctx.getString(R.string.remoteSettingsUrl);

            if (!TextUtils.isEmpty(uriStr))
            {
                try
                {
                    URI uri = new URI(uriStr);

                    // The fetch runs asynchronously. lastUpdate is recorded when the request
                    // starts, not when it finishes, so a failed download is retried only after a
                    // full period.
                    updateRemoteSettings(ctx, uri);

                    prefs
                        .edit()
                        .putLong("lastUpdate",
                            System.currentTimeMillis()).commit();
                }

                catch (URISyntaxException e)
                {
                    L.e("Could not parse remote settings uri.", e);
                }
            }

            else
            {
                L.w("Remote settings URL is not set or is empty. "
                    + "See app_settings.xml, " + "remoteSettingsUrl value");
            }
        }
    }

    /**
     * Retrieves a long value that is stored as a String preference. If the
     * value is missing or cannot be parsed, a warning is logged and the
     * default value is returned.
     * 
     * @param prefs the SharedPreferences to retieve from
     * @param key the namespace key for the setting
     * @param defaultValue the default value if it could not be found in
     *            preferences
     * @return the parsed long, or {@code defaultValue}
     */
    public static long getLongFromStringPreference(SharedPreferences prefs,
        String key, long defaultValue)
    {
        // An absent key yields null. Long.parseLong then throws and is caught, so even a missing
        // key logs a warning.
        String value = prefs.getString(key, null);

        try
        {
            defaultValue = Long.parseLong(value);
        }
        catch (Exception e)
        {
            L.w("Could not parse long value in remote settings for key "
                + key + " and value " + value, e);
        }

        return defaultValue;
    }

    /**
     * @see #updateRemoteSettings(Context)
     * @param ctx {@code Context} object to obtain an Android
     *        {@link SharedPreferences} object
     * @param uri the URI pointing to the remote host settings
     */
    private static void updateRemoteSettings(final Context ctx, URI uri)
    {
        new AsyncTask<URI, Void, Properties>()
        {
            // This always returns null and there is no onPostExecute. Results only reach the
            // stored preferences written on this background thread.
            protected Properties doInBackground(URI... uris)
            {
                DefaultHttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(uris[0]);

                try
                {
                    HttpResponse httpResponse = client.execute(get);
                    InputStream inputStream = httpResponse.getEntity()
                        .getContent();
                    updateRemoteSettings(ctx, inputStream);
                }

                catch (Exception e)
                {
                    L.e("Retrieving remote settings failed.", e);
                }

                return null;
            }
        }.execute(uri);

    }

    /**
     * Processes the settings file that the remote location gives or default
     * settings file data. See {@link #updateRemoteSettings(Context)} for
     * information about the expected file format. The new settings are added to
     * the app's {@link SharedPreferences} object.
     * 
     * @param ctx {@code Context} object to obtain an Android
     *        {@link SharedPreferences} object
     * @param is an input stream providing the remote or default settings file
     * @throws IOException if there is a problem reading the settings file
     */
    private static void updateRemoteSettings(Context ctx, InputStream is)
        throws IOException
    {
        Properties properties = new Properties();
        // Standard properties syntax applies: "key=value" or "key:value" lines, with # comments.
        // Keys in the file overwrite stored ones, and keys not in the file keep their old values.
        properties.load(is);

        Enumeration<?> keys = properties.propertyNames();
        SharedPreferences.Editor editor = getRemoteSettings(ctx).edit();

        while (keys.hasMoreElements())
        {
            // The cast holds because load() only produces string keys.
            String key = (String) keys.nextElement();
            String value = properties.getProperty(key);
            editor.putString(key, value);
            L.d("Obtained remote key-value pair: (" + key + ", " + value
                + ")");
        }

        // All pairs from one file are committed together in a single batch.
        editor.commit();
    }

    private RemoteSettingsHelper()
    {

    }
}
