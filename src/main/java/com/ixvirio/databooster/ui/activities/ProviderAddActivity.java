/*
 * Builds a form for one network provider from the Intent's extras, then adds, edits or deletes
 * that provider's credential through an EasyWiFiManager. The auth type decides which of the
 * username and password fields appear. In add mode, Save first shows a terms dialog whose Accept
 * button starts the add. In edit mode, Save sends the edit at once and a Delete button asks for
 * confirmation. Each manager call runs on a background thread behind a progress dialog, then posts
 * a success or failure alert to the UI thread; only the success alerts finish the activity. A
 * busy-call counter shared with onDestroy holds off closing the manager until no call is still
 * running.
 */
package com.ixvirio.databooster.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvirio.databooster.R;
import com.ixvirio.hotspot.EasyWiFiManager;
import com.ixvirio.hotspot.SimpleProgressDialog;

public class ProviderAddActivity extends FlurrySherlockActivity {
	/**
	 * Rebuilt from the Intent's extras in onCreate; its provId is the key passed to every add,
	 * edit and delete call.
	 */
	ProviderListActivity.ProviderEntry mProvider = null;
	/**
	 * Created only when the auth type needs it, so it stays null otherwise; the Save and Accept
	 * handlers check for null and send a null username in that case.
	 */
	EditText mProviderUsername = null;
	EditText mProviderPassword = null;
	/**
	 * Read from the "editing" extra; true shows Save-as-edit plus Delete, false shows Save behind
	 * the terms dialog and builds the web view.
	 */
	boolean mEditing = false;
	private EasyWiFiManager mEasyWiFi = null;
	/**
	 * Number of manager calls still running on worker threads; guarded by this object's lock
	 * together with mDestroyed.
	 */
	private int mBusyCalls = 0;
	private boolean mDestroyed = false;
	/**
	 * Static, so it is shared across instances of this activity; it is set only in add mode and
	 * cleared in onDestroy.
	 */
	static WebView webView = null;
	/**
	 * True while the terms dialog should be on screen; it lets onResume show the dialog again
	 * after onPause dismissed it.
	 */
	private boolean tosShown;
	private AlertDialog tosDialog = null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mEasyWiFi = new EasyWiFiManager(this, null);
        tosShown = false;
        String s = null;
        Intent i = getIntent();
		mProvider = new ProviderListActivity.ProviderEntry();
		s = i.getStringExtra("name");
		// An extra that is missing or empty leaves the entry's default null, so later checks such
		// as the description row treat both cases alike.
		if ((s != null) && (s.length() > 0))
			mProvider.name = s;
		
		s = i.getStringExtra("description");
		if ((s != null) && (s.length() > 0))
			mProvider.description = s;
		
		s = i.getStringExtra("type");
		if ((s != null) && (s.length() > 0))
			mProvider.type = s;
		
		s = i.getStringExtra("help");
		if ((s != null) && (s.length() > 0)) {
			// Rewrites one fixed word in the help text into another before it is shown.
			s = s.replace("devicesape", "ixvirio");
			mProvider.help = s;
		}
		
		// This overrides any label the list screen passed, so the username hint always comes from
		// R.string.username.
		mProvider.usernameLabel = getString(R.string.username); // we want the username label to always be just "Username"
		
		s = i.getStringExtra("tncLabel");
		if ((s != null) && (s.length() > 0)) {
			mProvider.tncLabel = s;
		}
		
		s = i.getStringExtra("tncUrl");
		if ((s != null) && (s.length() > 0)) {
			mProvider.tncUrl = s;
		}
		
		// A missing auth type defaults to 0, which shows neither credential field.
		mProvider.authType = i.getIntExtra("authType", 0);
		mProvider.provId = i.getIntExtra("provId", 0);
		mProvider.hasCredential = i.getBooleanExtra("hasCredential", false);
		
		mEditing = i.getBooleanExtra("editing", false);
		
		boolean mNeedsUsername = false;
		boolean mNeedsPassword = false;
		// Maps the auth type to fields: 0 none, 1 username only, 2 both, 3 password only. Any
		// other value also shows neither.
		if (mProvider.authType == 0) {
			mNeedsUsername = false;
			mNeedsPassword = false;
		} else if (mProvider.authType == 1) {
			mNeedsUsername = true;
			mNeedsPassword = false;
		} else if (mProvider.authType == 2) {
			mNeedsUsername = true;
			mNeedsPassword = true;
		} else if (mProvider.authType == 3) {
			mNeedsUsername = false;
			mNeedsPassword = true;		
		}
		
        setContentView(R.layout.provider_add_with_credential);
        
        // The views below are appended to this layout in order: name, optional description,
        // credential fields, Save, optional Delete, optional help.
        LinearLayout ll = (LinearLayout)findViewById(R.id.provider_add_layout);
        
        {
        	// Provider name
        	TextView mProviderName = new TextView(this);
        	mProviderName.setText(getString(R.string.provider_name) + " " + mProvider.name);
        	ll.addView(mProviderName);
        }
        
        if (mProvider.description != null) {
        	// Provider description
        	TextView mProviderDesc = new TextView(this);
        	mProviderDesc.setText(getString(R.string.provider_description) + " " + mProvider.description);
            ll.addView(mProviderDesc);
        }
        
        if (mNeedsUsername) {
            mProviderUsername = new EditText(this);
            if(mProvider.usernameLabel != null) {
            	mProviderUsername.setHint(mProvider.usernameLabel);
            } else {
            	mProviderUsername.setHint(getString(R.string.username));
            }
            mProviderUsername.setSingleLine();
            
            ll.addView(mProviderUsername);
        }
        
        if (mNeedsPassword) {
            mProviderPassword = new EditText(this);
            mProviderPassword.setHint(getString(R.string.password));
            mProviderPassword.setSingleLine();
            mProviderPassword.setTransformationMethod(new PasswordTransformationMethod());
            // OR-ing in the password variation keeps the base input class already set on the field
            // and also turns off suggestions for the typed password.
            mProviderPassword.setInputType(mProviderPassword.getInputType() | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            ll.addView(mProviderPassword);
        }
        
        {
            // Save button, plus a Delete button when editing
            Button mButton = new Button(this);
            Button mButtonDelete = null;
            if (mEditing) {
            	mButtonDelete = new Button(this);
            	// Set button text
            	mButtonDelete.setText(getString(R.string.delete));
            }
            mButton.setText(getString(R.string.save));   
            
            
            // The terms web view is built only when adding, since only the add path shows the
            // terms dialog.
            if (!mEditing) {
            	webView = new WebView(this);
                webView.getSettings().setJavaScriptEnabled(true);

                Display d = getWindowManager().getDefaultDisplay(); 
                // The zoom is raised only on displays larger than 500000 pixels. For example,
                // 800x800 = 640000 qualifies, while 480x800 = 384000 keeps the default zoom.
                if(d.getWidth() * d.getHeight() > 500000){
                	webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
                }

                webView.setWebViewClient(new WebViewClient() {
                  @Override
                  public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                  }
                });
                
                if(mProvider.tncUrl != null) {
                	webView.loadUrl(mProvider.tncUrl);
                } else {
                	// Without a terms URL, a small fixed page is shown so the view is never left
                	// blank.
                	webView.loadData("<html><body><h1>No URL</h1></body></html>", "text/html", "utf-8");
                }
            }

            // Save edits directly, or ask for terms acceptance before adding
            mButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {  
                	if (mEditing) {
                		// do the editing thing
                		String u = null, p = null;
                		// A field that was never created because of the auth type yields a null
                		// value here rather than an empty string.
                		if ((mProviderUsername != null) && (mProviderUsername.getText() != null)) {
                			u = mProviderUsername.getText().toString().trim();
                		}
                		if ((mProviderPassword != null) && (mProviderPassword.getText() != null)) {
                			p = mProviderPassword.getText().toString().trim();
                		}
                		
                    	// Shown before the worker starts and dismissed by the worker itself, off
                    	// the UI thread, once the call returns.
                    	final SimpleProgressDialog progress = SimpleProgressDialog.show(ProviderAddActivity.this, null, null, true, true, null);

                        final String username = u;
                        final String password = p;
                        
                        // Counted before the thread starts, so an onDestroy that runs during the
                        // call sees a nonzero count and leaves closing to callEnded.
                        callStarted();
                        new Thread() {
                            @Override
                            public void run() {
                            	final boolean ret;
                            	// The finally block releases the count even if credentialEdit
                            	// throws, so the manager can still be closed afterwards.
                            	try {
                            		ret = mEasyWiFi.credentialEdit(mProvider.provId, username, password);
                            	} finally {
                            		callEnded();
                            	}
                            	progress.dismiss();
                                // The result alert touches views, so it is posted back to the UI
                                // thread.
                                runOnUiThread(
                                    new Runnable() {
                                        public void run() {
                                        	if (ret)
                                        		credentialEditSuccess();
                                        	else
                                        		credentialEditFailed();
                                        }
                                    });
                            }
                        }.start();                		
                	} else {
                		// Set before showing, so a pause and resume brings the dialog back until
                		// Accept or Decline clears the flag.
                		tosShown = true;
                		tosDialog = showTosMessage();
                	}
                }
            });
            ll.addView(mButton);
            
            if (mButtonDelete != null) {
                mButtonDelete.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	showDeleteConfirmation();
                    }                   
                });
            	ll.addView(mButtonDelete);
            }
        }
        
        if (mProvider.help != null) {
            TextView mProviderHelp = new TextView(this);
            mProviderHelp.setText(mProvider.help);
            ll.addView(mProviderHelp);
       }
     }		
		
	protected void onResume() {
		super.onResume();
		
		// Re-shows the terms dialog that onPause dismissed, for example after the user returns
		// from the terms page opened by View. On the first resume the flag is still false from
		// onCreate.
		if(tosShown) {
			tosDialog = showTosMessage();
		}		
	}

	protected void onPause() {
		super.onPause();
		
		// Dismisses the dialog when the activity pauses, but leaves tosShown as it is so onResume
		// can rebuild the dialog.
		if(tosDialog != null) {
			tosDialog.dismiss();
			tosDialog = null;
		}		
	}
	
	protected void onDestroy() {
		super.onDestroy();
		
		// Sets mDestroyed and checks the count under the same lock as callStarted and callEnded.
		// The manager is therefore closed by whichever comes last: here if no call is running, or
		// by the final callEnded. For example, with one call in flight the count is 1, this skips
		// close, and callEnded drops it to 0 and closes.
		synchronized (this) {
			mDestroyed = true;
	        if (mBusyCalls == 0 && mEasyWiFi != null) {
	            mEasyWiFi.close();
	        }
		}
        
		webView = null;
	}

	private synchronized void callStarted() {
		mBusyCalls++;
	}

	/**
	 * Runs on worker threads. Closing happens here only after onDestroy has set mDestroyed, so a
	 * call finishing while the activity is alive leaves the manager open.
	 */
	private synchronized void callEnded() {
		mBusyCalls--;
		if (mDestroyed && mBusyCalls == 0 && mEasyWiFi != null) {
			mEasyWiFi.close();
		}
	}
	
	public void credentialAddFailed() {
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
        dlgAlert.setMessage(getString(R.string.failed_to_add_credential_to_account));
        dlgAlert.setTitle(getString(R.string.error));
        dlgAlert.setPositiveButton(getString(R.string.ok), null);
        dlgAlert.setCancelable(true);
    	try {
    		dlgAlert.create().show();
    	} catch (WindowManager.BadTokenException e) { 
    		
    	}
	}
	
	public void credentialAddSuccess() {			
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
        dlgAlert.setMessage(getString(R.string.credential_added_successfully));
        dlgAlert.setTitle(getString(R.string.added));
        // Only the success alerts finish the activity from OK; the failure alerts just close and
        // leave the form open so the user can retry.
        dlgAlert.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Close the activity
                        finish();
                    }
                });
        dlgAlert.setCancelable(true);
    	try {
    		dlgAlert.create().show();
    	} catch (WindowManager.BadTokenException e) { 
    		
    	}		
	}
	
	public void credentialDeleteFailed() {
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
        dlgAlert.setMessage(getString(R.string.failed_to_delete_credential));
        dlgAlert.setTitle(getString(R.string.error));
        dlgAlert.setPositiveButton(getString(R.string.ok), null);
        dlgAlert.setCancelable(true);
    	try {
    		dlgAlert.create().show();
    	} catch (WindowManager.BadTokenException e) { 
    		
    	}
		
	}
	
	public void credentialDeleteSuccess() {			
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
        dlgAlert.setMessage(getString(R.string.credential_removed_successfully));
        dlgAlert.setTitle(getString(R.string.removed));
        dlgAlert.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Close the activity
                        finish();
                    }
                });
        dlgAlert.setCancelable(true);
    	try {
    		dlgAlert.create().show();
    	} catch (WindowManager.BadTokenException e) { 
    		
    	}				
	}

	public void credentialEditFailed() {
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
        dlgAlert.setMessage(getString(R.string.failed_to_update_credential));
        dlgAlert.setTitle(getString(R.string.error));
        dlgAlert.setPositiveButton(getString(R.string.ok), null);
        dlgAlert.setCancelable(true);
    	try {
    		dlgAlert.create().show();
    	} catch (WindowManager.BadTokenException e) { 
    		
    	}

	}
	
	public void credentialEditSuccess() {			
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
        dlgAlert.setMessage(getString(R.string.credential_updated_successfully));
        dlgAlert.setTitle(getString(R.string.updated));
        dlgAlert.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Close the activity
                        finish();
                    }
                });
        dlgAlert.setCancelable(true);
    	try {
    		dlgAlert.create().show();
    	} catch (WindowManager.BadTokenException e) { 
    		
    	}			
	}

	/**
	 * Builds and shows the terms dialog and returns it so onPause can dismiss it. The dialog is
	 * not cancelable, so only its buttons close it.
	 */
	private AlertDialog showTosMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		String msg = null;
		
		// Without a provider label, a default acceptance message is used, and the View button
		// below is also left out.
		if (mProvider.tncLabel != null) {
			msg = mProvider.tncLabel;
		} else {
			msg = getString(R.string.default_tc_accept);
		}
		builder.setMessage(msg);
		builder.setCancelable(false);
		
		builder.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
		    	tosShown = false;
				
				// The credential values are read when Accept is tapped, so edits made while the
				// dialog was up are included.
				String u = null, p = null;
        		if ((mProviderUsername != null) && (mProviderUsername.getText() != null)) {
        			u = mProviderUsername.getText().toString().trim();
        		}
        		
        		if ((mProviderPassword != null) && (mProviderPassword.getText() != null)) {
        			p = mProviderPassword.getText().toString().trim();
        		}
		    	dialog.cancel();		    	
		    	final SimpleProgressDialog progress = SimpleProgressDialog.show(ProviderAddActivity.this, null, null, true, true, null);

                final String username = u;
                final String password = p;
                
                // Counted the same way as an edit, so onDestroy during the add defers closing the
                // manager to callEnded.
                callStarted();
                new Thread() {
                    @Override
                    public void run() {
                    	final boolean ret;
                    	try {
                    		ret = mEasyWiFi.credentialAdd(mProvider.provId, username, password);
                    	} finally {
                    		callEnded();
                    	}
                    	progress.dismiss();
                        runOnUiThread(
                            new Runnable() {
                                public void run() {
                                	if (ret)
                                		credentialAddSuccess();
                                	else
                                		credentialAddFailed();
                                }
                            });
                    }
                }.start();                
			}
		});

		builder.setNeutralButton(getString(R.string.decline), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				// Declining only clears the flag and closes the dialog; no call is made and the
				// form stays open.
				tosShown = false;
				dialog.cancel();
			}
		});

		if (mProvider.tncLabel != null) {
			// Opens the terms page in a separate activity without closing this dialog's flag, so
			// onResume shows the dialog again on return.
			builder.setNegativeButton(getString(R.string.view), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Open the terms page
					Intent i = new Intent();
					i.setClassName(getPackageName(), ProviderTncActivity.class.getName());
					startActivity(i);
				}
			});
		}
		
		AlertDialog alert = builder.create();
		alert.show();
		return alert;
	}

	/**
	 * Shows a non-cancelable yes/no dialog; Yes deletes the credential for mProvider.provId on a
	 * worker thread. The return value is always false.
	 */
	private boolean showDeleteConfirmation() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(getString(R.string.network_will_be_removed_confirm));
		builder.setCancelable(false);
		
		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
		    	dialog.cancel();		    	
		    	final SimpleProgressDialog progress = SimpleProgressDialog.show(ProviderAddActivity.this, null, null, true, true, null);

                // Bracketed by callStarted and callEnded like the add and edit calls, so the
                // manager stays open until the delete returns.
                callStarted();
                new Thread() {
                    @Override
                    public void run() {
                    	final boolean ret;
                    	try {
                    		ret = mEasyWiFi.credentialDelete(mProvider.provId);
                    	} finally {
                    		callEnded();
                    	}
                    	progress.dismiss();
                        runOnUiThread(
                            new Runnable() {
                                public void run() {
                                	if (ret)
                                		credentialDeleteSuccess();
                                	else
                                		credentialDeleteFailed();
                                }
                            });
                    }
                }.start();                
			}
		});

		builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
		
		return false;
	}
}
