/*
 * Creates, configures and shows a SimpleProgressDialog in one static call, in the shape of
 * ProgressDialog.show. It returns the dialog so that the caller can dismiss it later.
 */
package com.ixvirio.hotspot;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A ProgressDialog that callers may dismiss from a worker thread: Dialog.dismiss posts the
 * dismissal to the dialog's own handler when called off its thread.
 */
public class SimpleProgressDialog extends ProgressDialog {

	public SimpleProgressDialog(Context context) {
		super(context);
	}

	public static SimpleProgressDialog show(Context context, CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable,
			OnCancelListener cancelListener) {
		SimpleProgressDialog dialog = new SimpleProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		// show comes after every setter, so the dialog first appears with its title, message and
		// cancel behaviour already in place.
		dialog.show();
		return dialog;
	}
}
