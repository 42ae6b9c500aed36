/*
 * Parses a history response with SAX into a list of maps, one map per connection_data element.
 * startElement creates a map for each connection_data and fills it from the attributes of the
 * device and location elements inside it. endElement copies the buffered text into that map and
 * adds the finished map to the list, while characters feeds the shared text buffer. If the rsp
 * status does not contain "ok", every later callback is ignored and getData returns null.
 */
package com.ixvirio.hotspot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class HistoryXMLHandler extends DefaultHandler {

	/**
	 * The list starts empty, so a response with no connection_data gives an empty list rather than
	 * null. It becomes null only when the status is an error.
	 */
	private List<Map<String, Object>> historyEntries = new ArrayList<Map<String, Object>>();

	/* Internal buffer used to accumulate text data as it arrives. */
	private StringBuilder text = null;

	/* Temporary storage object to hold data entered from this line. */
	private Map<String, Object> hist = null;

	private boolean mError = false;

	/**
	 * This flag separates a device's name element from other name elements, so that only a name
	 * inside device becomes "devicename".
	 */
	private boolean inDevice = false;

	public List<Map<String, Object>> getData() {
		return historyEntries;
	}

	public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts) {
		if (!mError) {
			String element = localName.trim();

			if (element.equals("rsp")) {
				// check the status. If OK, move along, otherwise toss anything
				// we may have found.
				if (!atts.getValue("status").contains("ok")) {
					mError = true;
					historyEntries = null;
				}
			} else if (element.equals("name")) {
				// A fresh buffer is started for each name or ssidAscii element, so text from
				// earlier elements is not carried over.
				text = new StringBuilder();
			} else if (element.equals("ssidAscii")) {
				text = new StringBuilder();
			} else if (element.equals("connection_data")) {
				hist = new HashMap<String, Object>();
				hist.put("timestamp", atts.getValue("timestamp"));
				String temp = atts.getValue("attempt");
				if (temp != null) {
					// A non-numeric attempt makes Integer.parseInt throw NumberFormatException,
					// which escapes this handler and ends the parse.
					hist.put("attempt", Integer.parseInt(temp));
				}
			} else if (element.equals("device")) {
				// device and location have to appear inside a connection_data element, because
				// they write into hist, which is created there.
				hist.put("uuid", atts.getValue("uuid"));
				hist.put("devicetype", atts.getValue("type"));
				inDevice = true;
			} else if (element.equals("location")) {
				hist.put("bssid", atts.getValue("bssid"));
				hist.put("title", atts.getValue("title"));
				hist.put("subtitle", atts.getValue("subtitle"));
				String temp = atts.getValue("score");
				// An attribute that is missing, or whose text contains "null", is left out of the
				// map. Readers must therefore allow for absent keys.
				if (temp != null && !temp.contains("null")) {
					hist.put("score", Integer.parseInt(temp));
				}
				temp = atts.getValue("lat");
				if (temp != null && !temp.contains("null")) {
					hist.put("lat", new Double(temp));
				}
				temp = atts.getValue("long");
				if (temp != null && !temp.contains("null")) {
					// The "long" attribute is stored under the key "lon".
					hist.put("lon", new Double(temp));
				}
				temp = atts.getValue("alt");
				if (temp != null && !temp.contains("null")) {
					hist.put("alt", new Double(temp));
				}
				temp = atts.getValue("venue_id");
				if (temp != null && !temp.contains("null")) {
					hist.put("venue_id", new Integer (temp));
				}
				temp = atts.getValue("venue_name");
				if (temp != null && !temp.contains("null")) {
					hist.put("venue_name", temp);
				}
				temp = atts.getValue("venue_address");
				if (temp != null && !temp.contains("null")) {
					hist.put("venue_address", temp);
				}
				temp = atts.getValue("venue_location");
				if (temp != null && !temp.contains("null")) {
					hist.put("venue_location", temp);
				}
				temp = atts.getValue("venue_rating");
				if (temp != null && !temp.contains("null")) {
					hist.put("venue_rating", new Double(temp));
				}
				temp = atts.getValue("venue_user_rating");
				if (temp != null && !temp.contains("null")) {
					hist.put("venue_user_rating", new Double(temp));
				}
				temp = atts.getValue("venue_tags");
				if (temp != null){
					// For example, "cafe,wifi" becomes the list ["cafe", "wifi"]. Unlike the other
					// attributes, venue_tags is kept even if it contains "null".
					String [] tags = temp.split(",");
					List<String> venue_tags = new ArrayList<String>();

					for (int i = 0; i<tags.length; i++)
					{
						venue_tags.add(tags[i]);
					}

					hist.put("venue_tags", venue_tags);
				}
			}
		}
	}

	public void endElement(String namespaceURI, String localName, String qualifiedName) {
		if (!mError) {
			String element = localName.trim();

			if (element.equals("device")) {
				inDevice = false;
			} else if (element.equals("ssidAscii")) {
				hist.put("ssid", text.toString());
			} else if (element.equals("name")) {
				if (inDevice)
					hist.put("devicename", text.toString());
			} else if (element.equals("connection_data")) {
				// need to add this to the HistoryList here.
				historyEntries.add(hist);
			}
		}
	}

	public void characters(char[] ch, int start, int length) {
		if (!mError) {
			try {
				// text is null until the first name or ssidAscii element starts, so any earlier
				// character data is dropped.
				if (text != null)
					text.append(ch, start, length);
			} catch (Exception e) {
				Hotspot.hotspotLog("HotspotHistory", "Exception in characters() " + e);
			}
		}
	}

}
