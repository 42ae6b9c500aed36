/*
 * SAX handler that turns a list of location elements into one map per location. startElement
 * resets per-location state on each location and collects attributes, and text elements fill a
 * buffer through characters. endElement either stores the buffered text or, at the end of a
 * location, builds the map with a GeoPoint-based OverlayItem and appends it to points. Results
 * accumulate across parses until clear is called.
 */
package com.ixvirio.hotspot;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses an XML list of location entries. Each entry is saved as a map
 * of its fields, including an OverlayItem for the location.
 */
public class LocationXMLListHandler extends DefaultHandler {

    /**
     * Maps are appended in document order; getData returns this same list, and clear swaps in a
     * new one rather than emptying it, so a list handed out earlier keeps its contents.
     */
    private List<HashMap<String, Object>> points = new ArrayList<HashMap<String, Object>>();

    private String type;
    private double latitude;
    private double longitude;
    private String locName;
    private String locTitle;
    private String locScore;
    private String locSsid;
    private boolean locExtended;

    /**
     * Non-null only between the start and end of a text element, so characters outside those
     * elements are dropped.
     */
    private StringBuilder text;

    /* venue location related fields. */
    private Integer venue_id = null;
    private String venue_name = null;
    private String venue_address = null;
    private String venue_location = null;
    private List<String> venue_tags = null;
    private String venue_rating = null;
    private String venue_user_rating = null;

    public void clear() {
        points = new ArrayList<HashMap<String, Object>>();
    }

    public List<HashMap<String, Object>> getData() {
        return points;
    }

    @Override
    public void startElement(String uri, String name, String qName, Attributes atts) {
        // Matching uses the name argument (the local name), trimmed, not qName.
        String trimmedName = name.trim();

        if (trimmedName.equals("location")) {
            type = atts.getValue("type");
            // Fields are reset on every location so values from the previous location, including
            // venue data, never carry over into the next map.
            locName = locTitle = locScore = locSsid = null;
            venue_id = null;
            venue_tags = null;
            venue_name = venue_address = venue_location = venue_rating = venue_user_rating = null;
            // lat and long are required: a missing attribute or a non-numeric value throws and
            // ends the parse.
            latitude = Double.parseDouble(atts.getValue("lat"));
            longitude = Double.parseDouble(atts.getValue("long"));

            locExtended = false;
            String extAttr = atts.getValue("extended");
            // Only a value parsing to 1 marks the location extended; an absent attribute means
            // false, and a non-numeric value throws.
            if (extAttr != null && Integer.parseInt(extAttr) == 1) {
                locExtended = true;
            }
        } else if (trimmedName.equals("subtitle") ||
                   trimmedName.equals("title") ||
                   trimmedName.equals("score") ||
                   trimmedName.equals("ssid") ||
                   trimmedName.equals("bssid")) {
            text = new StringBuilder();
        } else if (trimmedName.equals("venue")) {
            String val = null;

            val = atts.getValue("venue_id");
            if (val != null) {
                venue_id = Integer.parseInt(val);
            }
            venue_name = atts.getValue("venue_name");
            venue_address = atts.getValue("venue_address");
            venue_location = atts.getValue("venue_location");

            val = atts.getValue("venue_tags");
            if (val != null) {
                // Tags are split on commas with no trimming, so "a, b" gives "a" and " b".
                String[] tags = val.split(",");
                venue_tags = new ArrayList<String>();
                for ( String tag : tags) {
                    venue_tags.add(tag);
                }
            }

            venue_rating = atts.getValue("venue_rating");
            venue_user_rating = atts.getValue("venue_user_rating");
        }
    }

    @Override
    public void endElement(String uri, String name, String qName) {
        String trimmedName = name.trim();

        if (trimmedName.equals("subtitle")) {
            locName = text.toString();
            text = null;
        } else if (trimmedName.equals("title")) {
            locTitle = text.toString();
            text = null;
        } else if (trimmedName.equals("ssid")) {
            // The ssid text goes through HotspotUtil.unhexString before it is stored.
            locSsid = HotspotUtil.unhexString(text.toString());
            text = null;
        } else if (trimmedName.equals("score")) {
            locScore = text.toString();
            text = null;
        } else if (trimmedName.equals("location")) {
            HashMap<String, Object> point = new HashMap<String, Object>();

            // GeoPoint takes microdegrees as int, so 52.5 becomes 52500000; the cast truncates
            // toward zero, dropping any finer fraction.
            GeoPoint gp = new GeoPoint((int) (latitude * 1E6),
                                       (int) (longitude * 1E6));
            OverlayItem overlayitem = new OverlayItem(gp,
                                                      locTitle,
                                                      locName);
            point.put("type", type);
            point.put("lat", latitude);
            point.put("long", longitude);
            point.put("title", locTitle);
            point.put("subtitle", locName);
            point.put("score", locScore);

            // Stored as the strings "true" or "false", not a Boolean.
            if (locExtended == true) {
                point.put("extended", "true");
            } else {
                point.put("extended", "false");
            }

            point.put("ssid", locSsid);
            point.put("overlayitem", overlayitem);


            /* set venue location related fields if exists. */
            if (venue_id != null) {
                 point.put("venue_id", venue_id);
            }
            if (venue_name != null) {
                 point.put("venue_name", venue_name);
            }
            if (venue_address != null) {
                 point.put("venue_address", venue_address);
            }
            if (venue_location != null) {
                 point.put("venue_location", venue_location);
            }
            if (venue_tags != null) {
                 point.put("venue_tags", venue_tags);
            }
            if (venue_rating != null) {
                 point.put("venue_rating", venue_rating);
            }
            if (venue_user_rating != null) {
                 point.put("venue_user_rating", venue_user_rating);
            }

            points.add(point);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may deliver one element's text in several chunks, so each chunk is appended.
        try {
            if (text != null) {
                text.append(ch, start, length);
            }
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotLocation", "Exception in characters() " + e);
        }
    }
}
