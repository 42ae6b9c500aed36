/*
 * Shows an About dialog containing the UUID that HotspotSettings returns for the host activity's
 * Wi-Fi manager. Tapping the UUID copies the text currently displayed to the clipboard, and the
 * close view dismisses the dialog. When the first lookup yields text starting with "Unavailable",
 * a single delayed lookup replaces it.
 */
package com.ixvirio.databooster.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.models.HotspotSettings;
import com.ixvirio.databooster.ui.activities.EasyWifiPreferenceActivity;

public class AboutDialog extends Dialog {

	/**
	 * Kept as the concrete activity type because getEasyWifiManager is needed for each UUID
	 * lookup.
	 */
	private EasyWifiPreferenceActivity context;

	public AboutDialog(EasyWifiPreferenceActivity context) {
		super(context);
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_about);
		setTitle(R.string.AboutTitle);
		final TextView uuidView = (TextView) findViewById(R.id.about_uuid);
		// The click handler copies the displayed text, which the retry below may update.
		final String uuid = HotspotSettings.getInstance(context).getUUID(context.getEasyWifiManager());
		uuidView.setText(uuid);
		uuidView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ClipboardManager cm =
						(ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setText(uuidView.getText());
				Toast.makeText(context, "UUID copied to clipboard", Toast.LENGTH_SHORT).show();
			}
		});
		// UUID may not be ready yet, retry once after a short delay
		if (uuid.startsWith("Unavailable")) {
			// The Handler is created in onCreate on the UI thread, so the delayed runnable runs
			// there and may update the view. It fires once, after 2500 ms.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					uuidView.setText(HotspotSettings.getInstance(context).getUUID(context.getEasyWifiManager()));
				}
			}, 2500l);
		}
		View close = findViewById(R.id.about_close);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dismiss();
			}
		});
	}

}
