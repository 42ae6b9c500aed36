/*
 * Shows a dialog listing every app that can receive a plain-text send intent, and opens the chosen
 * app with a prefilled message. The constructor reads two package lists from remote settings.
 * onCreate builds the rows through getShareDestinationItemsList, which drops skipped and repeated
 * packages, and hands them to the inner adapter. Tapping a row logs an analytics event, builds a
 * new intent for that package with createShareIntent, starts it and dismisses the dialog. The
 * pressed-row color comes from the title color read in onCreate.
 */
package com.ixvirio.databooster.ui.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.models.RemoteSettingsHelper;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareDialog extends Dialog {

    /**
     * Keys looked up in the remote settings; when a key is missing, the string resource of the
     * same name is used instead.
     */
    private static final String SHARE_SUBJECT = "ShareSubject";
    private static final String SHARE_TEXT = "ShareText";
    private static final String SHARE_TWITTER_TEXT = "ShareTwitterText";
    /**
     * Analytics event name for each share tap; a null constructor argument becomes "share".
     */
    private final String flurryEvent2Track;
    /**
     * Both lists are read once in the constructor, so this dialog instance keeps the settings
     * values it started with.
     */
    private final ArrayList<String> skipDestinationsList, twitterLikePackagesList;
    /**
     * Default text color of the dialog title, set in onCreate; it stays 0 when the title view is
     * not a TextView, and the adapter then uses a fixed fallback color for pressed rows.
     */
    private int color;
    private PackageManager packageManager;

    public ShareDialog(Context context, String flurryEvent2Track) {
        super(context);
        packageManager = context.getPackageManager();
        skipDestinationsList = getSkipDestinationsList(context);
        twitterLikePackagesList = getTwitterLikePackagesList(context);
        this.flurryEvent2Track = flurryEvent2Track == null ? "share" : flurryEvent2Track;
    }

    /**
     * Splits the remote setting on the separator ";;", so "a.b;;c.d" gives [a.b, c.d]; a missing
     * or empty setting gives an empty list.
     */
    private ArrayList<String> getSkipDestinationsList(Context context) {
        String skipList = RemoteSettingsHelper.getRemoteSettings(context).getString("skipShareApplications", null);
        ArrayList<String> list;
        if (!TextUtils.isEmpty(skipList)) {
            String[] skipArr = skipList.split(";;");
            list = new ArrayList<String>(Arrays.asList(skipArr));
        } else {
            list = new ArrayList<String>();
        }
        return list;
    }

    /**
     * Parses the "twitterLikeShareApplications" setting the same way as the skip list.
     */
    private ArrayList<String> getTwitterLikePackagesList(Context context) {
        String packagesList = RemoteSettingsHelper.getRemoteSettings(context).getString("twitterLikeShareApplications", null);
        ArrayList<String> list;
        if (!TextUtils.isEmpty(packagesList)) {
            String[] packagesArr = packagesList.split(";;");
            list = new ArrayList<String>(Arrays.asList(packagesArr));
        } else {
            list = new ArrayList<String>();
        }
        return list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.dialog_share);
        setTitle(R.string.ShareDestination);
        ArrayList<ShareDestinationItem> items = getShareDestinationItemsList();        
        ListView list = (ListView)findViewById(R.id.dialog_share_list);
        list.setAdapter(new ShareDestinationAdapter(getContext(), R.layout.share_item, items));
        
        // findViewById can return null or a view of another type here; instanceof is false for
        // null, so color then stays 0.
        View title = findViewById(android.R.id.title);
        if (title instanceof TextView)
            color = ((TextView)title).getTextColors().getDefaultColor();
    }

    private ArrayList<ShareDestinationItem> getShareDestinationItemsList() {
        // The empty package name selects the subject-and-text branch, but only the action and MIME
        // type decide which activities match.
        Intent sendIntent = createShareIntent("");
        List<ResolveInfo> packages = getContext().getPackageManager().queryIntentActivities(sendIntent, 0);
        ArrayList<ShareDestinationItem> items = new ArrayList<ShareDestinationItem>();
        ArrayList<String> usedPackages = new ArrayList<String>();
        // The query can return several activities from one package; usedPackages keeps only the
        // first, so each app appears once, and the click later targets the package rather than a
        // specific activity.
        for (ResolveInfo pack: packages)
            if (!skipDestinationsList.contains(pack.activityInfo.packageName)) {
                if (!usedPackages.contains(pack.activityInfo.packageName)) {
                    items.add(new ShareDestinationItem(
                            packageManager.getApplicationLabel(pack.activityInfo.applicationInfo), 
                            pack.activityInfo.packageName, 
                            packageManager.getApplicationIcon(pack.activityInfo.applicationInfo)));
                    usedPackages.add(pack.activityInfo.packageName);
                }
            }
        return items;
    }
    
    /**
     * Packages in the twitter-like list get only the twitter text and no subject; all others get a
     * subject plus the normal text. Remote values override the resource strings. A non-empty
     * "linkForSharing" is appended after a space, so text "Try it" with link L becomes "Try it L".
     */
    private Intent createShareIntent(String packageName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        
        Resources resources = getContext().getResources();
        SharedPreferences remotePrefs = RemoteSettingsHelper.getRemoteSettings(getContext());
        String text;
        if (twitterLikePackagesList.contains(packageName))
            text = remotePrefs.getString(SHARE_TWITTER_TEXT, resources.getString(R.string.ShareTwitterText));
        else {
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, remotePrefs.getString(SHARE_SUBJECT, resources.getString(R.string.ShareSubject)));
            text = remotePrefs.getString(SHARE_TEXT, resources.getString(R.string.ShareText));
        }
        String addLink = remotePrefs.getString("linkForSharing", null);
        if (!TextUtils.isEmpty(addLink))
            text += " " + addLink;
        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        return intent;
    }
    
    private class ShareDestinationAdapter extends ArrayAdapter<ShareDestinationItem> {

        public ShareDestinationAdapter(Context context, int textViewResourceId,
                List<ShareDestinationItem> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, but the icon, name, listener and background are set again
            // on every call, so a row never keeps the previous item's click target.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = getLayoutInflater();
                v = vi.inflate(R.layout.share_item, null);
            }

            ShareDestinationItem obj = getItem(position);
            ImageView icon = (ImageView) v.findViewById(R.id.share_icon);
            icon.setImageDrawable(obj.icon);
            final CharSequence appName = obj.name;
            TextView name = (TextView) v.findViewById(R.id.share_name);
            name.setText(appName);
            final String packageName = obj.packageName;
            
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Map<String, String> params = new HashMap<String, String>();
                    // The destination is recorded as "Name (package)", for example "Mail
                    // (com.x.mail)".
                    params.put("destination", String.format("%s (%s)", appName, packageName));
                    FlurryAgent.onEvent(flurryEvent2Track, params);
                    Intent intent = createShareIntent(packageName);
                    // setPackage limits the send to the chosen app. If no activity is found, the
                    // exception is swallowed, and the dialog is dismissed in either case.
                    intent.setPackage(packageName);
                    try {
                        getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {}
                    ShareDialog.this.dismiss();
                }
            });

            // Only the pressed state has a drawable, so rows that are not pressed have no
            // background color.
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_pressed}, 
                    new ColorDrawable(color == 0 ? 0xFF1E90FF : color));
            v.setBackgroundDrawable(drawable);

            return v;
        }
    }
    
    private class ShareDestinationItem {
        public ShareDestinationItem(CharSequence name, String packageName, Drawable icon) {
            super();
            this.name = name;
            this.packageName = packageName;
            this.icon = icon;
        }
        
        final CharSequence name;
        final String packageName;
        final Drawable icon;
    }
}
