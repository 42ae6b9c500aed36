/*
 * Parses a SAX response into one metadata record that can be read back as a typed object or a map.
 * A root rsp element whose status lacks "ok" sets an error flag, after which every callback does
 * nothing and no record is created. Otherwise rsp creates the record, meta-data attributes fill
 * its name, location and ratings, and a tags element collects character data that is split on
 * commas when the element closes. getDataMap then copies only the fields that were actually
 * supplied.
 */
package com.ixvirio.hotspot;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class MetadataXMLHandler extends DefaultHandler
{
	private HistoryMetadata metadata = null;
	private	StringBuilder text = null;
	
	/**
	 * Once set, every later callback returns early, so getData keeps returning null.
	 */
	private	boolean mError = false;

	public MetadataXMLHandler()
	{
	}
	
	public HistoryMetadata getData()
	{
		return metadata;
	}
	
	public	HashMap<String, Object> getDataMap()
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		if (metadata.location != null)
		{
			map.put("location", metadata.location);
		}
		if (metadata.name != null)
		{
			map.put("name", metadata.name);
		}
		// -1.0 is the unset default from HistoryMetadata, so a missing rating leaves the key out;
		// rating="4.5" yields "rating" -> 4.5.
		if (metadata.rating != -1.0)
		{
			map.put("rating", new Double(metadata.rating));
		}
		if (metadata.userRating != -1.0)
		{
			map.put("user_rating", new Double(metadata.userRating));
		}
		if (metadata.tags != null)
		{
			map.put("tags", metadata.tags);
		}
		
		return map;
	}

    public void startElement(String uri, String name, String qName, Attributes atts)
    {
    	if (!mError)
    	{
	    	name = name.trim();
	    	
	    	if ( name.equals("rsp") )
	    	{
	    		// Any status containing "ok" counts as success.
	    		if (!atts.getValue("status").contains("ok"))
	    		{
	    			mError = true;
	    		}
	    		else 
	    		{
	    			metadata = new HistoryMetadata();
	    		}
	    	}
	    	else if ( name.equals("meta-data") )
	    	{
	    		metadata.name = atts.getValue("name");
	    		metadata.location = atts.getValue("Location");
	    		String v = atts.getValue("rating");
	    		// Missing or empty values keep the -1.0 default; non-numeric text makes
	    		// parseDouble throw.
	    		if (( v != null ) && (v.length() > 0))
	    		{
	    			metadata.rating = Double.parseDouble(v);
	    		}
	    		v = atts.getValue("rating");
	    		if (( v != null ) && (v.length() > 0))
	    		{
	    			metadata.rating = Double.parseDouble(v);
	    		}
	    		v = atts.getValue("user_rating");
	    		if (( v != null ) && (v.length() > 0))
	    		{
	    			metadata.userRating = Double.parseDouble(v);
	    		}
	    	}
	    	else
	    	if ( name.equals("tags") )
	    	{
	    		// characters() only buffers once this exists, so text outside tags before this
	    		// point is dropped.
	    		text = new StringBuilder();
	    	}
    	}
    }
    
    public void endElement(String uri, String name, String qName)
    {
    	if (!mError)
    	{
	    	name = name.trim();
	    	
	    	if ( name.equals("tags") )
	    	{
	    		if ((text != null) && (text.toString().length() > 0))
	    		{
	    			// No trimming is done: "a, b" gives "a" and " b".
	    			String[] tags = text.toString().split(",");
	    			metadata.tags = new ArrayList<String>();
	    			for (int i = 0; i < tags.length; i++)
	    			{
	    				metadata.tags.add(tags[i]);
	    			}
	    		}
	    	}
    	}
    }

    /**
     * Receive notification of character data.
     *
     * @param ch The characters from the XML document.
     * @param start The start position in the array.
     * @param length The number of characters to read from the array.
     */
    public void characters (char ch[], int start, int length) 
    {
    	if (!mError)
    	{
	    	try
	    	{
	    		if ( text != null )
	    		{
	    			text.append(ch, start, length);
	    		}
	    	} catch (Exception e) 
	    	{
	    		Hotspot.hotspotLog("HotspotMetadata", "Exception in characters() "+e);
	    	}
    	}
    }   
    
	private static class HistoryMetadata
	{
		String location;
		String name;
		double rating = -1.0;
		ArrayList<String> tags;
		double userRating = -1.0;
		
		public	String	toString()
		{
			return "location="+name+" rating="+rating+" tags="+tags;
		}
	}
}
