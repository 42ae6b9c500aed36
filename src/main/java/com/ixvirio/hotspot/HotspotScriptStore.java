/*
 * Keeps per-SSID scripts and credential IDs in the "script-store" shared preferences, and
 * usernames and passwords in a KeyStore file named creds.keystore in the app's "ixvirio"
 * directory. The constructor sets up both stores; a non-Context argument leaves both
 * uninitialized, and every method then answers with false, null or -1. Each credential becomes two
 * key entries named from the credential ID and wrapped in CredKey. CredKey's getEncoded output is
 * DES-encrypted with a key built from Hotspot.deviceId, and extractSecret reverses that on read.
 * Every set or delete rewrites the whole keystore file through credStoreSave.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

 /**
  * Secure data store, which does the following:
  * 
  * <ul>
  * <li> Store/get/delete credentials in/from the custom KeyStore.
  * <li> Store/clear/get scripts in/from the shared preferences store.
  * </ul>
  * 
  * The expected order of operations, for an individual application is
  * to first set/store the script, based on the SSID, and then set/store
  * the credentials, based on the credential-id.
  * 
  * Credential storage is encrypted by the credStoreCredSet() method. Decryption
  * is ONLY performed after invoking the credStoreGetUsername() or 
  * credStoreGetPassword() method, to return decrypted account and password 
  * credential values.
  */
public class HotspotScriptStore {
	// Credential-relevant variables
	private static final String KEYSTORE_FILE = "creds.keystore";

	// Script-relevant variables
	private static final String SCRIPT_STORE = "script-store";
	
	/**
	 * Appended to Hotspot.deviceId before hashing, so the keystore password depends on both the
	 * device ID and this constant.
	 */
	private static final String CREDS_PASSWORD_RANDOM_STRING = "CREDS_PASSWORD_SALT_PLACEHOLDER";
	/**
	 * Every credential entry is protected with this one password, the md5 result of a fixed string
	 * taken as characters.
	 */
	private static final char[] KEY_PASSWORD = HotspotUtil.md5("KEY_PASSWORD_PLACEHOLDER").toCharArray();
	
	private KeyStore keyStore;					// Used for credential storage.
	/**
	 * Derived from the device ID in credStoreInit. If the ID changes, an existing file no longer
	 * loads and is replaced by an empty store.
	 */
	private char[] keyStorePassword;			
	private File keyStoreFile;
	private SharedPreferences mPrefs;			// Used for script storage.
	/**
	 * One editor is kept for the object's whole life, and every script write commits through it.
	 */
	private SharedPreferences.Editor mPrefsEditor;
	private Context mContext;
	
	/**
	 * Default constructor.
	 * 
	 * @param context Activity/Service context used to access core utils.
	 */
	public HotspotScriptStore(Object context) {
		try {
			// On a failed cast, the constructor returns before either init runs, leaving mPrefs
			// and keyStore null.
			this.mContext = (Context)context;
		} catch (ClassCastException e) {
			return;
		}
		
		scriptStoreInit();
		credStoreInit();
	}
	
	/**
	 * Initialize the script store.
	 */
	private void scriptStoreInit() {

		mPrefs = mContext.getSharedPreferences(SCRIPT_STORE, Context.MODE_PRIVATE);
		if (mPrefs != null) {
			mPrefsEditor = mPrefs.edit();
		}
	}
	
	/**
	 * Store and save the credential ID and script for a particular SSID.
	 * To re-verify that the script was saved, use the scriptStoreGetScript() 
	 * and scriptStoreGetCredentialId() methods.
	 * 
	 * @param ssid The SSID to which the credential = script pairing should be set.	
	 * @param script The proper script.
	 * @param credentialId The credential ID associated with the script.
	 * 
	 * @return True if the setting is successful, otherwise false.
	 */
	public boolean scriptStoreSet(String ssid, String script, int credentialId) {

		if (mPrefs == null) {
			return false;
		} else {
			// Keys are the SSID plus a fixed suffix; for example, SSID "Cafe" gives "Cafe-script"
			// and "Cafe-credential-id". Storing the same SSID again overwrites both.
			mPrefsEditor.putString(ssid + "-script", script);
			mPrefsEditor.putInt(ssid + "-credential-id", credentialId);
			// commit's result is ignored, so true means only that the preferences were available.
			mPrefsEditor.commit();
			return true;
		}
	}
	
	/**
	 * Get the script associated with the specified SSID.
	 * 
	 * @param ssid The SSID to which the credential = script pairing might exist.	
	 * 
	 * @return The proper script for the SSID, otherwise null.
	 */
	public String scriptStoreGetScript(String ssid) {
		
		return (mPrefs == null) ? null : mPrefs.getString(ssid + "-script", null);
	}
	
	/**
	 * Get the credential ID associated with the specified SSID.
	 * 
	 * @param ssid The SSID to which the credential = script pairing might exist.	
	 * 
	 * @return The proper credential ID, otherwise -1.
	 */
	public int scriptStoreGetCredentialId(String ssid) {
		
		// A stored -1 reads the same as no mapping.
		return (mPrefs == null) ? -1 : mPrefs.getInt(ssid + "-credential-id", -1);
	}

	/**
	 * Clear all scripts, but *not* any credential info.
	 * 
	 * @return True if the clear is successful, otherwise false.
	 */
	public boolean scriptStoreClearScripts() {
		
		if (mPrefs == null) {
			return false;
		} else {
			// Clears the whole "script-store" file; credentials live in the keystore file and are
			// untouched.
			mPrefsEditor.clear();
			mPrefsEditor.commit();
			return true;
		}
	}
	
	/**
	 * Initialize the credential store.
	 */
	private void credStoreInit() {

		try {
			// The platform's default KeyStore type is used for both loading and storing, so the
			// file's format follows the device.
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		} catch (KeyStoreException e) {
			// give up, there's nothing we can do anyway
			return;
		}

		// Both the password and the file path must be fixed before the load below; credStoreSave
		// reuses them.
		keyStorePassword = HotspotUtil.md5(Hotspot.deviceId + CREDS_PASSWORD_RANDOM_STRING).toCharArray();
		keyStoreFile = new File(mContext.getFileStreamPath("ixvirio").getAbsolutePath()
				                 + "/" + KEYSTORE_FILE);
     
		try {
		    // A null stream creates an empty keystore when no file exists yet; an existing file
		    // must open with keyStorePassword.
		    keyStore.load(keyStoreFile.exists() ? new FileInputStream(keyStoreFile) : null, 
                       keyStorePassword);
		} catch (NoSuchAlgorithmException e) {
		    // new keystore, won't happen, because if none exists we won't attempt to 
		    //  load from an input stream
		} catch (CertificateException e) {
		    // new keystore, won't happen, because if none exists we won't attempt to 
		    //  load from an input stream
		} catch (IOException e1) {
		    // unreadable or empty keystore file (e.g. password changed), start with an empty one
		    try {
		        // A wrong password or a corrupt file raises IOException. The store then restarts
		        // empty, and the old file is overwritten at the next save. If even an empty load
		        // fails, keyStore becomes null and every credential method returns false or null.
		        keyStore.load(null, keyStorePassword);
		    } catch (Exception e2) {
		        keyStore = null;
		    }
		} 
	}
	
	/**
	 * Save the entire credential store. This method should not be called by
	 * external entities. Rather, this method should be called from specific 
	 * "set" and "delete" methods to ensure that the correct data is actually
	 * persisted.
	 * 
	 * @return True if the save is successful, otherwise false.
	 */
	private boolean credStoreSave() {

		boolean success = false;
		if (keyStoreFile != null) {
			// Creates the file first if needed; if that fails, nothing is written and the
			// in-memory entries stay unsaved.
			if (!keyStoreFile.exists()) {
				try {
					keyStoreFile.createNewFile();
				} catch (IOException e) {
					// if we can't create it, we can't save
					// Also, no need to log
					return success;
				}
			}
			FileOutputStream out;
			try {
				// FileOutputStream truncates the file, so the whole keystore is written out again
				// on each save.
				out = new FileOutputStream(keyStoreFile);
			} catch (FileNotFoundException e) {
				// again, not much we can do now, just give up
				return success;
			}

			try{	
				keyStore.store(out, keyStorePassword);
				
				// Set only after store returns normally; any exception leaves false.
				success = true;
				
			} catch (KeyStoreException e) {
				// Won't happen, see keyStore.load()
			} catch (NoSuchAlgorithmException e) {
				// needs to X_X if this happens
			} catch (CertificateException e) {
				// needs to X_X if this happens
			} catch (IOException e) {
				// can't write to the filesystem, not much we can do
			}
		}
		
		return success;
	}
	
	/**
	 * Stores the credentials with dual, creds.keystore entries (username/password)
	 * which are each separately encrypted.
	 * 
	 * @param username The username to store.
	 * @param password The password to store.
	 * @param credentialId The ID associated with the credential.
	 * 
	 * @return True if the operation succeeded, otherwise false.
	 */
	public boolean credStoreCredSet(String username, String password, int credentialId) {
		if (keyStore == null) return false;
		try {
			// Username and password become separate entries, both under KEY_PASSWORD and with no
			// certificate chain. For example, ID 7 gives "7-username" and "7-password", and
			// setting again replaces them.
			keyStore.setKeyEntry(credentialId + "-username", 
				                  new CredKey(username), 
				                  KEY_PASSWORD, 
				                  null);
			keyStore.setKeyEntry(credentialId + "-password", 
	                new CredKey(password), 
	                KEY_PASSWORD, 
	                null);
		} catch (KeyStoreException e) {
			// won't happen; see keyStore.load()
			return false;
		}

		// The entries have already changed in memory, so false here means only that the file write
		// failed.
		return credStoreSave();
	}

    /**
     * Delete the credentials.
     * 
     * @param credentialId The ID associated with the credential.
     * 
     * @return True if the operation succeeded, otherwise false.
     */
    public boolean credStoreCredDelete(int credentialId) {
        if (keyStore == null) return false;
        boolean saved = false;
        try {
            keyStore.deleteEntry(credentialId + "-username");
            keyStore.deleteEntry(credentialId + "-password");
        } catch (KeyStoreException e) {
            // won't happen; see keyStore.load()
        	return saved;
        }
        
        // Both removals are written in a single save.
        saved = credStoreSave();
        return saved;
    }
	
	/**
	 * Get the username credential.
	 * 
	 * @param credentialId The ID associated with the credential.
	 * 
	 * @return The proper username if it was stored, otherwise null.
	 */
	public String credStoreGetUsername(int credentialId) {		
		if (keyStore == null) return null;
			
		Key key = null;
		try {
		    // A missing alias yields a null key, which extractSecret turns into null.
		    key = keyStore.getKey(credentialId + "-username", KEY_PASSWORD);
		} catch (UnrecoverableKeyException e) {
		    // if we ever see these errors we should have a backup plan
			return null;
		} catch (KeyStoreException e) {
			// if we ever see these errors we should have a backup plan
			return null;
		} catch (NoSuchAlgorithmException e) { // this one would be REALLY bad

			// if we ever see these errors we should have a backup plan
			return null;
		}
		return extractSecret(key);
	}
	
	/**
	 * Get the password credential.
	 * 
	 * @param credentialId The ID associated with the credential.
	 * 
	 * @return The proper password if it was stored, otherwise null.
	 */
	public String credStoreGetPassword(int credentialId) {
		// Same lookup as credStoreGetUsername, under the "-password" alias.
		if (keyStore == null) return null;
			
		Key key = null;
		try {
	        key = keyStore.getKey(credentialId + "-password", KEY_PASSWORD);
	    } catch (UnrecoverableKeyException e) {
	        // if we ever see these errors we should have a backup plan
	    	return null;
	    } catch (KeyStoreException e) {
	        // if we ever see these errors we should have a backup plan
	    	return null;
	    } catch (NoSuchAlgorithmException e) { // this one would be REALLY bad
	        // if we ever see these errors we should have a backup plan
	    	return null;
	    }
	    return extractSecret(key);
    }
    
    /**
     * Decrypts the Key's encoded value (when a cipher is available) and
     * returns it as a string.
     * 
     * @param key Key containing the "secret" value.
     * @return the actual secret string, if it exists
     * 
     */
    private static String extractSecret(Key key) {
    	String secret = null; 
    	
	    if (key != null) { 
	        try {
	        	// Reading CredKey.cipher runs CredKey's static initializer on first use, which
	        	// builds the cipher and key from Hotspot.deviceId.
	        	if (CredKey.cipher != null) {
	        		// The cipher object is shared. init resets it to decrypt mode here, and
	        		// CredKey.getEncoded resets it to encrypt mode, so each use must finish before
	        		// the other starts.
	        		CredKey.cipher.init(Cipher.DECRYPT_MODE, CredKey.cipherKey);
	        		byte[] decryptedText = CredKey.cipher.doFinal(key.getEncoded());
	        		// Bytes become a String with the platform default charset, the same one
	        		// getEncoded used to turn the payload into bytes.
	        		secret = new String(decryptedText);
	        	} else {
	        		// No cipher available, so the value was stored unencrypted.
	        		secret = new String(key.getEncoded());
	        	}
	        } catch (InvalidKeyException e) {
	            // This should NEVER happen. The key is 'hard-coded', but valid.
	        } catch (IllegalBlockSizeException e) {
	            // This should NEVER happen. The block size is 'hard-coded', but valid.
	        } catch (BadPaddingException e) {
	            // This happens when the data are bad. We don't care.
	        }
	    } 
	     
	    // Any decryption failure leaves secret null, so callers see null just as for a missing
	    // entry.
	    return secret;
    }
	
    /**
     * Custom Key implementation for keeping credentials in the KeyStore.
     * Encrypts Strings and keeps them in the return value of getEncoded().
     * 
     */
    private static final class CredKey implements Key {
    	private static final long serialVersionUID = 1L;
        /**
         * The payload is kept as plain text in this object; encryption happens on each getEncoded
         * call.
         */
        private String payload;

        private static Cipher cipher;
        private static Key cipherKey;

        static {
            // DES takes an 8-byte key, so the first eight characters of "eu" followed by the
            // device ID are used. For example, device ID "123456789" gives "eu123456".
            String cipherKeyString = ("eu" + Hotspot.deviceId).substring(0, 8);
            cipherKey = new SecretKeySpec(cipherKeyString.getBytes(), "DES");
            try {
                // PKCS5 padding rounds the output up to the next multiple of 8 bytes: a 5-byte
                // password encrypts to 8 bytes, and an 8-byte one to 16.
                cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            } catch (NoSuchAlgorithmException e) {
                // should never happen
            } catch (NoSuchPaddingException e) {
                // should never happen
            }
        }

        CredKey(String payload) {
            this.payload = payload;
        }

        @Override
        public String getAlgorithm() {
            return "DES";
        }
            
        @Override
        public byte[] getEncoded() {
            byte[] encryptedText = null;
            try {
                if (CredKey.cipher != null) {
                    // TODO: should state be reset after we're done with it?
                    CredKey.cipher.init(Cipher.ENCRYPT_MODE, CredKey.cipherKey);
                    // ECB with a fixed key is deterministic, so the same payload always encrypts
                    // to the same bytes.
                    encryptedText = CredKey.cipher.doFinal(payload.getBytes());
                } else {
                    // Without a cipher, the raw bytes are returned, and extractSecret reads them
                    // back the same way.
                    encryptedText = payload.getBytes();
                }
            } catch (InvalidKeyException e1) {
                // This should NEVER happen. The key is 'hard-coded', but valid.
            } catch (IllegalBlockSizeException e) { 
                // This should NEVER happen. The block size is 'hard-coded', but valid.
            } catch (BadPaddingException e) {
                // This should NEVER happen. Padding is 'hard-coded' and correct.
            }
            // null when encryption threw one of the caught exceptions.
            return encryptedText;
        }
        @Override
        public String getFormat() {
            // RAW tells the KeyStore that getEncoded returns the key bytes unwrapped.
            return "RAW";
        }
    }
}
