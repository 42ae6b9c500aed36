/*
 * Lets the user search network providers and open one in ProviderAddActivity to add a credential.
 * Screen setup waits until the EasyWiFiManager reports that its service is connected. Each search
 * runs on a worker thread. The worker hands off to the UI thread to read the query and show a
 * progress dialog, waits on a shared lock, then fetches and converts the provider list. Cancelling
 * the progress dialog sets a flag that makes the worker drop its results.
 */
package com.ixvirio.databooster.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.ixvirio.databooster.R;
import com.ixvirio.hotspot.EasyWiFiManager;
import com.ixvirio.hotspot.EasyWiFiManagerCallbacks;
import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.SimpleProgressDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProviderListActivity extends SherlockListActivity {
    private ProviderEntry selectedProvider = null;
    private EditText mSearchBox = null;
    private String mSearchQuery = null;
    private ArrayAdapter<ProviderEntry> mArrayAdapter = null;
    private EasyWiFiManager mEasyWiFi = null;
    private SimpleProgressDialog mProgress = null;
    /**
     * Lock used to hand the search text from the UI thread to the worker thread in _doListUpdate.
     */
    private Object waitObj = new Object();
    /**
     * Set when the progress dialog is cancelled; the worker checks it before and after the query.
     * It is cleared at the end of each search and in onResume.
     */
    private boolean queryInterrupted = false;

    public void onCreate(Bundle savedInstanceState) {
    	setTheme(R.style.Theme_Sherlock);
        super.onCreate(savedInstanceState);
        
        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        setContentView(R.layout.provider_list);
		
		// The search box and button are wired up only in serviceConnected, so no search can start
		// before the manager's service is available.
		mEasyWiFi = new EasyWiFiManager(this, new EasyWiFiManagerCallbacks() {
			public void serviceConnected() {
				onCreateContinued();
            }

            public void serviceDisconnected() {
            }
		});
	}
	
	public void onCreateContinued() {
        mSearchBox = (EditText)findViewById(R.id.provider_list_search_box);
        mSearchBox.setHint(getString(R.string.enter_search_query));
        mSearchBox.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = true;
				// Only the key-up of Enter starts a search; every other key event returns false so
				// the box still handles normal typing.
				if((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
					InputMethodManager iman = (InputMethodManager)getSystemService(
							Context.INPUT_METHOD_SERVICE);
					//Hide the keyboard
					iman.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					doListUpdate();
				} else {
					ret = false;
				}
				return ret;
			}
		});

        Button searchButton = (Button)findViewById(R.id.provider_list_search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				doListUpdate();
			}
		});
	}

	public void onResume() {
        super.onResume();
        queryInterrupted = false;
	}
	
    public void onDestroy() {
        super.onDestroy();
        
        if (mEasyWiFi != null) {
            mEasyWiFi.close();
        }
    }

	public void onPause() {
		super.onPause();
		hideProgress();
	}
	
	private void doListUpdate() {
		new Thread(new Runnable() {
			public void run() {
				_doListUpdate();
			}
		}).start();
	}

	private void _doListUpdate() {
		try {
			// The worker holds waitObj from before it posts the UI task until wait() releases it.
			// The UI task's notify therefore cannot run until the worker is already waiting, and
			// the notify is not lost.
			synchronized (waitObj) {
			runOnUiThread(new Runnable() {
	        	public void run() {
	        		showProgress();

	        		mSearchQuery = mSearchBox.getText().toString();
	        		Hotspot.hotspotLog("HotspotProviderList", "mSearch = " + mSearchQuery);

					// * Notify the other thread that the query has been read.
					synchronized (waitObj) {
						waitObj.notify();
					}
	        	}
			});

			//* Put this thread in wait state, as the UI thread is waiting to notify us.
			try {
				synchronized (waitObj) {
					waitObj.wait();
				}
			} catch (Exception e) {
				Hotspot.hotspotLog("HotspotProviderList", "Exception " + e);
			}
			}

			// A cancel during the wait skips the query, and a cancel during the query discards its
			// results. In both cases hideProgress is skipped because cancelling has already
			// cleared the dialog.
			if (!queryInterrupted) {
				final ArrayList <ProviderEntry> providers = parseProviderList(mSearchQuery);

				if (!queryInterrupted) {
					if(providers != null) {
						runOnUiThread(new Runnable() {
							public void run() {
								// The first search creates the adapter over the new list. Later
								// searches refill that same adapter in place.
								if (mArrayAdapter != null) {
									mArrayAdapter.clear();
									for (ProviderEntry provider : providers) {
										mArrayAdapter.add(provider);
									}
									mArrayAdapter.notifyDataSetChanged();
								} else {
									mArrayAdapter = new ArrayAdapter<ProviderEntry>(ProviderListActivity.this, android.R.layout.simple_list_item_1, providers);
									setListAdapter(mArrayAdapter);
								}
							}
						});
					}
					hideProgress();
				}
			}
			// Any exception in the steps above, including a bad cast in parseProviderList, lands
			// in the catch below and ends the search without updating the list.
			queryInterrupted = false;
        } catch (Exception e) {
        	// Ignore exceptions from touching the UI after the activity has ended
        }
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		ProviderEntry prov = (ProviderEntry)(l.getItemAtPosition(position));
		selectedProvider = prov;

		// provId -1 marks the "no results" placeholder from parseProviderList, so tapping it opens
		// nothing.
		if(prov.provId == -1) {
			//Do nothing. Just make sure the user cannot add this credential.
		} else if (prov.provId != -1) {
			Intent i = new Intent();
			i.setClassName(getPackageName(), ProviderAddActivity.class.getName());
			
			if (prov.name != null)
				i.putExtra("name", prov.name);
			
			if (prov.description != null)
				i.putExtra("description", prov.description);
			
			if (prov.type != null)
				i.putExtra("type", prov.type);
			
			if (prov.help != null)
				i.putExtra("help", prov.help);
			
			if (prov.usernameLabel != null)
				i.putExtra("usernameLabel", prov.usernameLabel);
			
			if (prov.tncLabel != null)
				i.putExtra("tncLabel", prov.tncLabel);
			
			if (prov.tncUrl != null)
				i.putExtra("tncUrl", prov.tncUrl);
			
			i.putExtra("authType", prov.authType);
			
			i.putExtra("provId", prov.provId);
			
			i.putExtra("hasCredential", prov.hasCredential);
			
			// This screen only ever opens the add form; editing is false for every entry launched
			// from here.
			i.putExtra("editing", false);
			
			startActivity(i);
		}
	}

	public ProviderEntry getSelectedProvider() {
		return selectedProvider;
	}

	public static class ProviderEntry {
		String name = null;
		String description = null;
		String help = null;
		String usernameLabel = null;
		String tncLabel = null;
		String tncUrl = null;
		String type = null;
		int authType = 0;
		int provId = 0;
		boolean hasCredential = false;
		
		/**
		 * The list adapter displays each row's toString, so rows show the provider name.
		 */
		public String toString() {
			return name;
		}
	}

	private ArrayList <ProviderEntry> parseProviderList(String query) {
		ArrayList <ProviderEntry> providers = new ArrayList<ProviderEntry>();
		List<?> provs = mEasyWiFi.providerList(query);
		// A null or empty result becomes one placeholder row named "no results" with provId -1, so
		// the list never shows empty after a search.
		if ((provs == null) || (provs.size() == 0)) {
			ProviderEntry entry = new ProviderEntry();
			entry.name = getString(R.string.no_results_found);
			entry.provId = -1;
			providers.add(entry);
		} else {
			int provSize = provs.size();
			for(int i = 0; i < provSize; ++i) {
				// Each element is cast to a Map and each value to String, Integer or Boolean. A
				// key that is absent leaves the default: 0, 0 or false. Because provId then stays
				// 0 rather than -1, such an entry can still be tapped.
				Map <?, ?> prov = (Map<?, ?>) provs.get(i);
				ProviderEntry entry = new ProviderEntry();
				entry.name = (String) prov.get("name");
				entry.description = (String) prov.get("description");
				entry.type = (String) prov.get("type");
				entry.help = (String) prov.get("help");
				entry.usernameLabel = (String) prov.get("usernameLabel");
				entry.tncLabel = (String) prov.get("tncLabel");
				entry.tncUrl = (String) prov.get("tncUrl");
				if (prov.get("authType") != null)
					entry.authType = (Integer) prov.get("authType");
				if (prov.get("provId") != null)
					entry.provId = (Integer) prov.get("provId");
				if (prov.get("hasCredential") != null)
					entry.hasCredential = (Boolean) prov.get("hasCredential");
				providers.add(entry);
			}
		}
		return providers;
	}

	private void showProgress() {
		// Only one progress dialog is shown at a time. Its cancel listener clears the reference
		// and marks the running query as interrupted.
		if(mProgress == null) {
			mProgress = SimpleProgressDialog.show(this, null, null, true, true, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mProgress = null;
					queryInterrupted = true;
				}
			});
		}
	}

	private void hideProgress() {
		// Posted to the UI thread so it can be called from the worker thread as well as from
		// onPause.
		runOnUiThread(new Runnable() {
        	public void run() {
        		if (mProgress != null) {
        			mProgress.dismiss();
        			mProgress = null;
        		}
        	}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				// Up finishes this activity, and the event is still passed on to the superclass.
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
