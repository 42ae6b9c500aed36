package com.ixvirio.hotspot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects one map per credential element. Keys: type, provId, authType, name,
 * description, help, usernameLabel, tncLabel, tncUrl.
 */
public class CredentialXMLHandler extends DefaultHandler {
	/** 
	 * Cloudcard XML response looks like:
	 * 
	 * <rsp status="ok">
     *   <credential type="8021x/user_pass" prov_id="1" auth_type="25">
     *     <name>EAP-TTLS/PAP</name>
     *     <description>Supports legacy password authentication</description>
     *     <help>Helpful text for end user</help>
     *     <username_label>You may sign in with email address or a user name.</username_label>
     *     <tnc type="terms_and_conditions">
     *     	<label>Test</label>
     *     	<url>terms page URL</url>
     *     </tnc>
     *   </credential>
     *   <credential type="8021x/client_cert" prov_id="1" auth_type="29">
     *     <name>EAP-TTLS/PAP</name>
     *     <description>Supports client certificate authentication, faster and more secure authentication</description>
     *     <help>Helpful text for end user</help>
     *     <tnc type="terms_and_conditions">
     *     	<label>Test</label>
     *     	<url>terms page URL</url>
     *     </tnc>
     *   </credential>
     *   <credential type="8021x/user_pass" prov_id="2" auth_type="25">
     *     <name>EAP-TTLS/PAP (No TNC)</name>
     *     <description>....dit</description>
     *     <help>Helpful text for end user</help>
     *     <username_label>You may sign in with email address or a user name.</username_label>
     *   </credential>
	 * </rsp> 
	 */

	private ArrayList<Map<String, Object>> credentials = new ArrayList<Map<String, Object>>();
	private int mEwfnCPID;

	private StringBuilder text = null;
	private HashMap<String, Object> cred = null;
	private boolean mError = false;
	
	/**
	 * Credentials whose prov_id equals this id are left out of the result.
	 */
	public CredentialXMLHandler(int EwfnCPID) {
		mEwfnCPID = EwfnCPID;
	}
	
	/**
	 * Returns null after a response whose status does not contain "ok".
	 */
	public ArrayList<Map<String, Object>> getData() {
		return credentials;
	}

	@Override
	public void startElement(String uri, String name, String qName,
			Attributes atts) {
		if (mError) 
			return;
		
		name = name.trim();
		if (name.equals("rsp")) {
			String status = atts.getValue("status");
			// This is a substring match. Once the error flag is set, every later callback returns
			// straight away.
			if (!status.contains("ok")) {
				mError = true;
				credentials = null;
				// And expect no more...
			}
		} else if (name.equals("credential")) {
			cred = new HashMap<String, Object>();
			cred.put("type", atts.getValue("type"));
			String provId = atts.getValue("prov_id");
			if (provId != null)
				cred.put("provId", new Integer(provId));
			String authType = atts.getValue("auth_type");
			if (authType != null)
				cred.put("authType", new Integer(authType));
		} else if (name.equals("name") ||
				   name.equals("description") ||
				   name.equals("help") ||
				   name.equals("username_label") ||
				   name.equals("label") ||
				   name.equals("url") ) {
			// A fresh buffer is started for each text element. Characters arriving after that
			// element closes go into a buffer that has already been stored, so they are lost.
			text = new StringBuilder();
		}
	}

	@Override
	public void endElement(String uri, String name, String qName) {
		if (mError) 
			return;
		
		name = name.trim();
		if (name.equals("name")) {
			cred.put("name", text.toString());
		} else if (name.equals("description")) {
			cred.put("description", text.toString());
		} else if (name.equals("help")) {
			cred.put("help", text.toString());
		} else if (name.equals("username_label")) {
			cred.put("usernameLabel", text.toString());
		} else if (name.equals("label")) {
			// label and url are stored under tnc-prefixed keys. A label or url anywhere inside the
			// credential also lands here.
			cred.put("tncLabel", text.toString());
		} else if (name.equals("url")) {
			cred.put("tncUrl", text.toString());
		} else if (name.equals("credential")) {		
			Integer val = (Integer)cred.get("provId");
			// A credential with no prov_id is dropped as well.
			if ( val == null || val.intValue() == mEwfnCPID) {
				// So, Cloudcard has specified the CP ID for EWFN -
				// we don't need to return that...
			} else {
				credentials.add(cred);
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (mError) 
			return;
		
		try {
			if (text != null)
				text.append(ch, start, length);
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotCredential", "Exception in characters() " + e);
		}
	}
	
}
