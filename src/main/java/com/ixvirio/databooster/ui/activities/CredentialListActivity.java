/*
 * Lists the user's saved credentials from the EasyWiFi service and lets them open one for editing
 * or add a new account. Each resume shows a cancelable progress dialog and connects an
 * EasyWiFiManager if needed. Once connected, a worker thread reads the credential list into
 * CredentialEntry objects and hands an adapter to the UI thread; an empty or missing list instead
 * opens ProviderListActivity and closes this screen. queryInterrupted, set by pause or by
 * cancelling the dialog, tells the worker to drop its result. The manager reference is guarded by
 * the activity's lock because pause may close it while the worker reads.
 */
package com.ixvirio.databooster.ui.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.ixvirio.databooster.R;
import com.ixvirio.hotspot.EasyWiFiManager;
import com.ixvirio.hotspot.EasyWiFiManagerCallbacks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Activity for displaying a list of user's credentials and allowing editing/adding.
 */
public class CredentialListActivity extends SherlockListActivity {

    /**
     * Written by the worker thread in parseCredentialList; null until the first read returns a
     * list.
     */
    ArrayList<CredentialEntry> credentials = null;

    private ProgressDialog mProgress = null;
    /**
     * Created in onResume and closed and cleared in onPause or onDestroy.
     */
    private EasyWiFiManager mEasyWiFi = null;
    /**
     * Set when the loading dialog is cancelled or the screen pauses, and read by the worker thread.
     * Reset on resume and when a query ends.
     */
    private boolean queryInterrupted = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the inflated views.
        setTheme(R.style.Theme_Sherlock);
    	super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.credential_list);

        Button button = (Button) findViewById(R.id.credential_list_layout_add_button);
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showAddAccountActivity();
            }
        });

        // The Done button is shown only when the launching intent sets
        // show_registration_done_button. It opens a screen in this package by class name and
        // closes the list.
        if (getIntent().getBooleanExtra("show_registration_done_button", false)) {
            Button doneButton = (Button) findViewById(R.id.credential_list_layout_done_button);
            doneButton.setVisibility(View.VISIBLE);

            doneButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent();
                    i.setClassName(getPackageName(), 
                            "com.ixvirio.offloader.HotspotUsageScreenActivity");
                            startActivity(i);
                            finish();
                }
            });
        } // else keep Done button hidden
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is raised before the manager is closed, so a running worker skips its UI
        // update.
        queryInterrupted = true;
        // Uses the same lock as parseCredentialList, so the worker never calls credentialList on a
        // manager that is being closed.
        synchronized (this) {
            if (mEasyWiFi != null) {
                mEasyWiFi.close();
                mEasyWiFi = null;
            }
        }

        hideProgress();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mEasyWiFi != null) {
            mEasyWiFi.close();
            mEasyWiFi = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears an interruption left by the last pause so this resume's query can proceed.
        queryInterrupted = false;
        // show progress
        showProgress();
        // Initialize the EasyWiFiManager and wait for the callback
        if (mEasyWiFi != null) {
            // An existing manager is used directly; otherwise the query starts from the
            // serviceConnected callback.
            onResumeContinued();
        }
        else {
            mEasyWiFi = new EasyWiFiManager(this, new EasyWiFiManagerCallbacks() {
              public void serviceConnected() { onResumeContinued(); }

              public void serviceDisconnected() { }
            } );
        }
    }

    /**
     * Runs the query off the main thread; it is called directly or from serviceConnected.
     */
    public void onResumeContinued() {
       new Thread(new Runnable() {
        public void run() {

          // The flag is checked both before and after the service call, so an interruption during
          // the read still discards the result.
          if (!queryInterrupted) {

            parseCredentialList();

            if (!queryInterrupted) {
            // A null list (no manager, or no list from the service) and an empty list both lead to
            // the provider list.
            if (credentials != null && credentials.size() > 0) {
                final ArrayAdapter<CredentialEntry> arrayAdapter = new ArrayAdapter<CredentialEntry>(CredentialListActivity.this, 
                        android.R.layout.simple_list_item_1, credentials);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            setListAdapter(arrayAdapter);
                        }
                        
                    });
                    hideProgress();
                } else {
                    showAddAccountActivity();
                    finish();
                }

            } // query not in interrupted
          }

          // Reset when the worker ends, whether or not it was interrupted.
          queryInterrupted = false;
        }
      }).start();

    }

    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Rows hold the CredentialEntry objects that were given to the adapter.
        CredentialEntry cred = (CredentialEntry)l.getItemAtPosition(position);
        
        // open a ProviderAdd activity for the selected provider
        Intent i = new Intent();
        i.setClassName(getPackageName(), ProviderAddActivity.class.getName());
        // Optional text fields are sent only when present, under the same keys that
        // parseCredentialList reads from the service map.
        if (cred.name != null) 
          i.putExtra("name", cred.name);
        
        if (cred.description != null)
          i.putExtra("description", cred.description);
        
        if (cred.type != null)
          i.putExtra("type", cred.type);
        
        if (cred.help != null)
          i.putExtra("help", cred.help);
        
        if (cred.usernameLabel != null)
          i.putExtra("usernameLabel", cred.usernameLabel);
        
        if (cred.tncLabel != null)
          i.putExtra("tncLabel", cred.tncLabel);
        
        if (cred.tncUrl != null)
          i.putExtra("tncUrl", cred.tncUrl);
        
        // authType and provId are always sent; a credential whose map lacks them sends 0, the int
        // default.
        i.putExtra("authType", cred.authType);
        i.putExtra("provId", cred.provId);
        // editing true marks this as an existing credential, unlike the add path through
        // ProviderListActivity.
        i.putExtra("editing", true); // send the editing flag
        startActivity(i);
    }

    // open ProviderListActivity, which will list all available providers and allow user to add a new one
    private void showAddAccountActivity() {
        Intent i = new Intent(this, ProviderListActivity.class);
        startActivity(i);
    }
    
    /**
     * Converts the service's list of maps into CredentialEntry objects, one per element and in the
     * same order. Returns early, leaving credentials unchanged, if the manager has been closed.
     */
    private void parseCredentialList() {
      List<?> creds;
      synchronized (this) {
        if (mEasyWiFi == null)
          return;
        creds = mEasyWiFi.credentialList();
      }
      if (creds != null) {
                credentials = new ArrayList<CredentialEntry>();
          
                int credSize = creds.size();
          
                for (int i = 0; i < credSize; i++) {
                  // Each element is cast to a Map and each value to String or Integer; a value of
                  // another type throws ClassCastException.
                  Map<?, ?> cred = (Map<?, ?>) creds.get(i);
                  CredentialEntry entry = new CredentialEntry();
                  entry.name = (String) cred.get("name");
                  entry.description = (String) cred.get("description");
                  entry.type = (String) cred.get("type");
                  entry.help = (String) cred.get("help");
                  entry.usernameLabel = (String) cred.get("usernameLabel");
                  entry.tncLabel = (String) cred.get("tncLabel");
                  entry.tncUrl = (String) cred.get("tncUrl");

                  if (cred.get("authType") != null)
                    entry.authType = (Integer) cred.get("authType");
                  if (cred.get("provId") != null)
                    entry.provId = (Integer) cred.get("provId");

                  credentials.add(entry);
                }
      }
      else {
        // A null list from the service clears earlier results, so the worker takes the empty path.
        credentials = null;
      }
    }

    private void showProgress() {
      // Only one dialog exists at a time; repeated resumes keep the current one.
      if (mProgress == null) {
        // The dialog is indeterminate and cancelable; cancelling clears the reference and marks
        // the query interrupted.
        mProgress = ProgressDialog.show(this, null, 
                                      getString(R.string.loading),
                                      true, true,
                                      new OnCancelListener() {
                                          public void onCancel(DialogInterface dialog) {
                                                            mProgress = null;
                                                            queryInterrupted = true;
                                                        } 
                                        } );
            }
    }

    /**
     * Called from onPause and from the worker thread; it does nothing when no dialog is showing.
     */
    private void hideProgress() {
            if (mProgress != null) {
                    mProgress.dismiss();
                    mProgress = null;
            }
    }

    
    /**
     * Holds one credential's fields as read from the service map.
     */
    private static class CredentialEntry {
      String name;
      String description;
      String type;
      String help;
      String usernameLabel;
      String tncLabel;
      String tncUrl;
      int authType;
      int provId;

      /**
       * ArrayAdapter shows toString for each row, so the list displays the name.
       */
      @Override
      public String toString() {
        return name;
      }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow closes the screen.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }  
}
