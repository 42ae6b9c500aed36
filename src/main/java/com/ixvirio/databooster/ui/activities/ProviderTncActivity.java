package com.ixvirio.databooster.ui.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ixvirio.databooster.R;

public class ProviderTncActivity extends FlurrySherlockActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.provider_tnc);

        // The web view is a static field shared with ProviderAddActivity and may be null, in which
        // case the layout is shown without it.
        WebView webView = ProviderAddActivity.webView;
        if (webView != null) {

            // A view can have only one parent, and addView throws if the shared web view is still
            // attached to the earlier screen's layout, so it is detached first.
            ViewGroup previousParent = (ViewGroup) webView.getParent();
            if (previousParent != null) {
                previousParent.removeView(webView);
            }

            RelativeLayout parent = (RelativeLayout) findViewById(R.id.mainlayout);
            parent.addView(webView);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // check if the back button is pressed and the web view can go back a page
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (ProviderAddActivity.webView != null) &&
                ProviderAddActivity.webView.canGoBack()) {
            // Back steps through the shared web view's page history before it is allowed to close
            // this screen.
            ProviderAddActivity.webView.goBack();
            // back has been handled
            ret = true;
        } else {
            // let the superclass handle all other events
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
}
