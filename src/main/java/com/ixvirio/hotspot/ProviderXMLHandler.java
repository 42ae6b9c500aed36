/*
 * A SAX handler that builds a list of provider maps from a provider response. An rsp element whose
 * status lacks "ok" sets the error flag and drops the list, after which every callback returns at
 * once and getData returns null. Each provider element starts a map filled from its attributes and
 * from the text of its child elements, and the map is kept only when hasCredential is false.
 */
package com.ixvirio.hotspot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ProviderXMLHandler extends DefaultHandler {
	private ArrayList <Map<String, Object>> providers = new ArrayList <Map<String, Object>>();
	
	private StringBuilder text = null;
	private Map<String, Object> prov = null;
	private boolean mError = false;
	
	public ArrayList <Map<String, Object>> getData() { return providers; };

	@Override
	public void startElement(String uri, String name, String qName,
			Attributes atts) {
		if (mError) return;

		name = name.trim();
		
		if (name.equals("rsp")) {
			String status = atts.getValue("status");
			// A substring match: any status value containing "ok" is accepted.
			if (!status.contains("ok")) {
				mError = true;
				providers = null;
			}
		} else if (name.equals("provider")) {
			prov = new HashMap<String, Object>();
			prov.put("type", atts.getValue("type"));
			String id = atts.getValue("id");
			if (id != null) {
				// A non-numeric id or auth_type makes the Integer constructor throw, and nothing
				// here catches it, so it reaches the parser.
				prov.put("provId", new Integer(id));
			}
			String auth = atts.getValue("auth_type");
			if (auth != null) {
				prov.put("authType", new Integer(auth));
			}
			String cred = atts.getValue("has_credential");
			// Also a substring match; a missing attribute counts as false, so the key is always
			// present for the check in endElement.
			if (cred != null && cred.contains("true")) {
				prov.put("hasCredential", new Boolean(true));				
			} else {
				prov.put("hasCredential", new Boolean(false));								
			}
		} else if (name.equals("name") || name.equals("description") ||
				name.equals("help") || name.equals("username_label") ||
				name.equals("label") || name.equals("url")) {
			// Each text element gets a new buffer, so its value holds only the characters that
			// arrive after this start tag.
			text = new StringBuilder(); 
		}   
	}
	
	@Override
	public void endElement(String uri, String name, String qName) {
		if (mError) return;

		name = name.trim();
		if (name.equals("name")) {
			prov.put("name", text.toString());
		} else if (name.equals("description")) {
			prov.put("description", text.toString());
		} else if (name.equals("help")) {
			prov.put("help", text.toString());
		} else if (name.equals("username_label")) {
			prov.put("usernameLabel", text.toString());
		} else if (name.equals("label")) {
			// The label and url texts are stored under the tncLabel and tncUrl keys.
			prov.put("tncLabel", text.toString());
		} else if (name.equals("url")) {
			prov.put("tncUrl", text.toString());
		} else if (name.equals("provider")) {
			// Providers that already have a credential are left out of the result.
			Boolean hc = (Boolean) prov.get("hasCredential");
			if (!hc.booleanValue())
				providers.add(prov);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (mError) return;
		try {
			if (text != null)
				text.append(ch, start, length);
		} catch(Exception e) {
			Hotspot.hotspotLog("HotspotProvider", "Exception in characters() " + e);
		}
		
	}
}
