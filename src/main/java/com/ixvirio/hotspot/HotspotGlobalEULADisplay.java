/*
 * Shows the global terms text, kept as a base64 resource, in a WebView, while subclasses supply
 * the layout, the accept and decline buttons and the WebView through abstract hooks. onCreate sets
 * up the action bar and optional title icon, then calls setContentView, loadContents and
 * endOnCreate in that order, so the hooks' views must exist once setContentView returns.
 * loadContents first shows a prefix of the text sized to the screen so something appears quickly,
 * then loads the full text and enables the buttons when it finishes. A progress dialog covers the
 * later loads and is dismissed when a page finishes or the activity stops.
 */
package com.ixvirio.hotspot;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.Timer;
import java.util.TimerTask;

public abstract class HotspotGlobalEULADisplay extends SherlockFragmentActivity {

	private SimpleProgressDialog mProgress = null;

	/** Called when the activity is first created. */
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("unused")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
			requestWindowFeature(Window.FEATURE_NO_TITLE); 
		}
		setTheme(R.style.Theme_Sherlock);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.eula_title);

		// show the app logo in the title here
		if (getResources().getBoolean(
				R.bool.display_app_logo_in_title_all_platforms)) {
		    // toggle window features only on API < 11
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
				// Window features must be requested before content is set, so this has to stay
				// ahead of the setContentView call below.
				requestWindowFeature(Window.FEATURE_LEFT_ICON);
			}
		}

		setContentView();

		// show the app logo in the title here
		if (getResources().getBoolean(
				R.bool.display_app_logo_in_title_all_platforms)) {
	        // toggle window features only on API < 11
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
				// The icon drawable can only be set once the feature was requested and the content
				// view exists.
				getWindow().setFeatureDrawableResource(
						Window.FEATURE_LEFT_ICON, R.drawable.easywifi);
			}
		}

		loadContents();
		endOnCreate();
	}

	public abstract void setContentView();

	public abstract void endOnCreate();

	public abstract Button getAcceptButton();

	public abstract Button getDeclineButton();

	public abstract WebView getWebView();

	private void loadContents() {
		// The activity stays hidden until the first page finishes, where setVisible(true) shows
		// it.
		setVisible(false);
		final WebView wv = getWebView();
		WebSettings settings = wv.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		// Get the terms from the common resource
		final String tos = getResources().getString(R.string.global_tc_text);

		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {

				try {
					setVisible(true);
				} catch (NullPointerException npe) {
					return;
				}

				if (doSecondLoad) {

					// Swapping the client means the next page finish takes this path rather than
					// the outer one, and clicked links load inside the WebView behind a progress
					// dialog.
					wv.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view,
								String url) {
							view.loadUrl(url);
							showProgressDialog();
							return true;
						}

						@Override
						public void onPageFinished(WebView view, String url) {
							if (mProgress != null) {
								mProgress.dismiss();
								mProgress = null;
							}
							// Only the loaded text has a data URL, so the buttons are enabled for
							// it and not for linked pages; clearing history stops back from
							// returning to the shortened prefix.
							if (url.startsWith("data")) {
								wv.clearHistory();
								/* Officially let the buttons 'work' */
								Button button = getAcceptButton();
								if (button != null) {
									button.setEnabled(true);
								}
								button = getDeclineButton();
								if (button != null) {
									button.setEnabled(true);
								}
							}
						}
					});
					// Load the full text after a short delay
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							// The Timer runs on its own thread, and the WebView is touched only
							// from the UI thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									wv.loadData(tos, "text/html", "base64");
								}
							});
						}
					}, 500);
					showProgressDialog();
				} else {
					/* Officially let the buttons 'work' */
					Button button = getAcceptButton();
					if (button != null) {
						button.setEnabled(true);
					}
					button = getDeclineButton();
					if (button != null) {
						button.setEnabled(true);
					}
				}
			}
		});

		Display d = getWindowManager().getDefaultDisplay();
		int width = d.getWidth();
		int height = d.getHeight();
		try {
			// The prefix length grows with screen area: 240x320 gives 76800, under 80000, so 500
			// characters load; 480x800 gives 384000, so 1300 load. Each length is a multiple of
			// four, so the prefix keeps whole base64 groups.
			int area = width * height;
			doSecondLoad = true;
			if (area < 80000) {
				wv.loadData(tos.substring(0, 500), "text/html", "base64");
			} else if (area < 200000) {
				wv.loadData(tos.substring(0, 1000), "text/html", "base64");
			} else if (area < 400000) {
				wv.loadData(tos.substring(0, 1300), "text/html", "base64");
			} else {
				wv.loadData(tos.substring(0, 4000), "text/html", "base64");
			}
		} catch (IndexOutOfBoundsException ie) {
			// Text shorter than the chosen prefix is loaded whole in one step, and the first page
			// finish enables the buttons directly.
			doSecondLoad = false;
			wv.loadData(tos, "text/html", "base64");
		}

	}

    private void showProgressDialog() {
        if (!isFinishing()){
            try {
                // Cancelling the dialog closes the whole activity.
                mProgress = SimpleProgressDialog.show(HotspotGlobalEULADisplay.this, null, null, true,
                        true, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        });
            }catch (Exception e) {
                mProgress = null;
            }
        }
    }

	/**
	 * This allows a user to press the back button and move an item in backwards
	 * in a webview instead of exiting the activity
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back moves through the WebView's history before it leaves the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && getWebView() != null
				&& getWebView().canGoBack()) {
			getWebView().goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Set in loadContents before the first load and read in the first onPageFinished to decide
	 * whether the full text still has to follow.
	 */
	private boolean doSecondLoad;

	@Override
	public void onStop() {
		super.onStop();
		// Any open dialog is dismissed and loading stops once the activity leaves the screen.
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
		WebView webView = getWebView();
		if (webView != null) {
			webView.stopLoading();
		}
	}
	
	@Override 
	protected void onPause() {
        super.onPause();
        HotspotUtil.callWebViewOnPause(getWebView());
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        HotspotUtil.callWebViewOnResume(getWebView());
    }
	

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's home button finishes the activity.
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
