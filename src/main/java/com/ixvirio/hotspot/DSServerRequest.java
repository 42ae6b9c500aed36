/*
 * Builds HTTPS requests to a remote location and provider web service, sends them with the Apache
 * HttpClient, and turns the XML replies into maps or lists of maps. Each public method reads the
 * server host from app resources, puts the call's fields in the URL, and appends the hotspot's
 * uuid and sig. It then runs the request on a new client with a 5 s connect and 10 s read timeout.
 * Replies are parsed with a SAX handler, or with DOM for the upload. Errors are logged and
 * returned as null, or as -1 for the upload, never thrown. Calls share no state beyond the context
 * and hotspot given to the constructor.
 */
package com.ixvirio.hotspot;

import android.content.Context;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

class DSServerRequest {
	/**
	 * Supplies the uuid and signature added to every request, so it must be non-null before any
	 * request method runs.
	 */
	private Hotspot mHotspot = null;
	/**
	 * Used only to read host names and the cpid integer from app resources.
	 */
	private Context mContext = null;

	public  DSServerRequest(Context context, Hotspot hotspot) {
		mContext = context;
		mHotspot = hotspot;
	}

	/** 
	 * Request for DS LocationSearch method.
	 *
	 * Returns @list of items returned or @null on failure.
	 */
	@SuppressWarnings("unchecked") public
	List<HashMap<String,Object>> locationSearch(
			String bssid,
			double  lat,        // 100.0 for latitudes and 1000.0 for longitudes mean undefined.
			double  lon,
			double  minlat,
			double  minlon,
			double  maxlat,
			double  maxlon,
			int     minScore,
			int     pageSize,
			int     pageNum,
			boolean extended,
			int     width,
			int     height,
			int     clusterDistance) {
		// Collects the result items while the SAX parser walks the reply; getData hands them back
		// afterwards.
		LocationXMLListHandler handler = new LocationXMLListHandler();
		String server = mContext.getResources().getString(R.string.map_server);
		// Uses the map_server host as given, unlike the other calls, which prefix "api." to
		// wsapi_domain.
		String url = "https://" + server + "/location/rest?method=ds.location.search&version=2";
		if (bssid != null)
			url += "&bssid=" + bssid;
		// The comparison is exact, so only the sentinel value itself is left out: 100.0 is
		// skipped, while 99.999 is sent as lat.
		if (lat != EasyWiFiConsts.LATITUDE_UNKNOWN)
			url += "&lat=" + lat;
		if (lon != EasyWiFiConsts.LONGITUDE_UNKNOWN)
			url += "&long=" + lon;

		if (minlat != EasyWiFiConsts.LATITUDE_UNKNOWN)
			url += "&min_lat=" + minlat;
		if (minlon != EasyWiFiConsts.LONGITUDE_UNKNOWN)
			url += "&min_long=" + minlon;
		if (maxlat != EasyWiFiConsts.LATITUDE_UNKNOWN)
			url += "&max_lat=" + maxlat;
		if (maxlon != EasyWiFiConsts.LONGITUDE_UNKNOWN)
			url += "&max_long=" + maxlon;

		// -1 leaves the paging parameter out of the URL; any other value, including 0, is sent.
		if (pageSize != -1)
			url += "&page_size=" + pageSize;
		if (pageNum != -1)
			url += "&page=" + pageNum;

		if (width != -1)
			url += "&width=" + width;
		if (height != -1)
			url += "&height=" + height;

		// Always sent, as 1 or 0, unlike the optional fields above.
		url += "&extended=" + ( (extended) ? 1 : 0 );
		// These two have no sentinel and are sent for every call.
		url += "&min_quality=" + minScore + "&clusterDistance=" + clusterDistance;
		// Identity and signature go last; the signature is read from the hotspot at call time.
		url += "&uuid=" + mHotspot.hotspotUuid() + "&sig=" + mHotspot.hotspotGetSig();

		// Connect timeout is 5000 ms and socket read timeout 10000 ms; a fresh client is built for
		// each call.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient client= new DefaultHttpClient(httpParameters);
		HttpGet request = new HttpGet(url);
		try
		{
			HttpResponse response = client.execute(request);
			InputStream data=response.getEntity().getContent();
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// Empties the handler first so the returned list holds only items from this reply.
			handler.clear();
			xr.setContentHandler(handler);
			InputSource isrc = new InputSource(data);
			xr.parse(isrc);
			// The HTTP status is not checked here, so any body that parses as XML yields the
			// handler's list.
			return handler.getData();
		}catch(Exception e)	{
			// Network, timeout and parse errors all end here and give null.
			Hotspot.hotspotLog("Hotspot",  "Exception processing request: " + e);
			return null;
		}
	}

	/**
	 * Request metadata for a particular bssid or venue id. Returns a hashmap containing metadata information.
	 */
	public HashMap<String, Object> metaData(String bssid, int venueId) {
		MetadataXMLHandler handler = new MetadataXMLHandler();
		String domain = mContext.getResources().getString(R.string.wsapi_domain);
		String url = "https://api."+domain+"/location/rest?" +
			"method=ds.location.metadata.get" + "&uuid=" + mHotspot.hotspotUuid() + 
			"&sig=" + mHotspot.hotspotGetSig();
		// A non-null bssid wins; venueId is sent only when bssid is null, whatever its value.
		if (bssid != null) {
			url += "&bssid="+bssid;
		} else {
			url += "&venueId="+venueId;
		}

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient client = new DefaultHttpClient(httpParameters);
		HttpGet request = new HttpGet(url);
		
		try {
			HttpResponse response = client.execute(request);
			InputStream data = response.getEntity().getContent();
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			xr.setContentHandler(handler);
			InputSource isrc = new InputSource(data);
			xr.parse(isrc);
			// Returns the single map the handler built from the reply.
			return handler.getDataMap();
		} catch (Exception e) {
			Hotspot.hotspotLog("metaData", "Exception processing request: " + e);
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Upload metadata for a particular bssid or venue id.
	 * @return nonnegative number for the rating (0 if none was returned), or -1 on failure
	 */
	public float metaDataUpload(String bssid, int venueId, String name, String location, int rating, List tags, String comment, String reportIssue, String reportMessage, int reportCommentId) {
		String domain = mContext.getResources().getString(R.string.wsapi_domain);
		String url = "https://api."+domain+"/location/rest?" +
		"method=ds.location.metadata.upload"+"&uuid="+mHotspot.hotspotUuid()+"&sig="+mHotspot.hotspotGetSig();
		if (bssid != null) {
			url += "&bssid="+bssid;
		} else {
			url += "&venueId="+venueId;
		}

		// Form fields for the POST body; the capacity of 8 matches the eight optional fields
		// below.
		List<NameValuePair> dataList = new ArrayList<NameValuePair>(8);
		
		if (name != null) {
			dataList.add(new BasicNameValuePair("name", name));
		}
		if (location != null) {
			dataList.add(new BasicNameValuePair("location", location));
		}
		// Ratings outside 0..5 are dropped, so a caller can pass -1 to send no rating.
		if (rating >= 0 && rating <= 5) {
			dataList.add(new BasicNameValuePair("rating", Integer.toString(rating)));
		}
		// Joins the tags with commas using each element's toString, e.g. [wifi, free] becomes
		// "wifi,free"; an empty list sends an empty tags field.
		if (tags != null) {
			String tagsString = "";
			int numTags = tags.size();
			for (int i=0; i<numTags; i++) {
				if (i!=0) {
					tagsString += ",";
				}
				tagsString += tags.get(i);
			}
			dataList.add(new BasicNameValuePair("tags", tagsString));
		}

		if (comment != null) {
			dataList.add(new BasicNameValuePair("comment", comment));
		}
		if (reportIssue != null) {
			dataList.add(new BasicNameValuePair("report_issue", reportIssue));
		}
		if (reportMessage != null) {
			dataList.add(new BasicNameValuePair("report_message", reportMessage));
		}
		// Only positive ids are sent; 0 or less means no comment is being reported.
		if (reportCommentId > 0) {
			dataList.add(new BasicNameValuePair("report_comment_id", Integer.toString(reportCommentId)));
		}
		
		// Masks the signature in the log by replacing everything from "&sig=" up to the next "&"
		// with "***".
		Hotspot.hotspotLog("metaDataUpload", "url: "+url.replaceAll("&sig=[^&]*", "&sig=***"));

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient client = new DefaultHttpClient(httpParameters);
		HttpPost request = new HttpPost(url);
		
		try {
		// Fields travel as a UTF-8 form body, while the method name, identity and target stay in
		// the URL.
		request.setEntity(new UrlEncodedFormEntity(dataList,"UTF-8"));
		HttpResponse response = client.execute(request);
		int statusCode = response.getStatusLine().getStatusCode();
		// Any status other than 200 fails at once without reading the body.
		if (statusCode != 200) {
			return -1;
		}

		DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document doc = db.parse(response.getEntity().getContent());
		// Only the first rsp element counts, and its status attribute must be exactly "ok".
		Element rsp = (Element)doc.getElementsByTagName("rsp").item(0);
		if (rsp == null || !rsp.getAttribute("status").equals("ok")) {
			Hotspot.hotspotLog("metaDataUpload", "response not ok");
			return -1;
		}
		// Guards against a missing or empty rating element: <rating>4.5</rating> returns 4.5,
		// while <rating/> falls through to 0.
		if (	rsp.getElementsByTagName("rating") != null &&
				rsp.getElementsByTagName("rating").item(0) != null &&
				rsp.getElementsByTagName("rating").item(0).getFirstChild() != null	) {
			Node element = rsp.getElementsByTagName("rating").item(0).getFirstChild();
			// Text that is not a number throws NumberFormatException, which the catch below turns
			// into -1.
			return Float.valueOf(element.getNodeValue());
		} else {
			// successful call with no rating returned
			return 0f;
		}
		} catch (Exception e) {
			// Encoding, network and parse failures all give -1, the same value as a non-200 or
			// non-ok reply.
			Hotspot.hotspotLog("metaDataUpload", "Exception processing request: " + e);
			e.printStackTrace();
			return -1f;
		}
	}
	
	/**
	 * Returns a list of mappings representing the user's location history,
	 *   or null on failure.
	 */
	public List<Map<String, Object>> history() {
		// Builds the list of history entries as the reply is parsed.
		HistoryXMLHandler handler = new HistoryXMLHandler();
		String domain = mContext.getResources().getString(R.string.wsapi_domain);
		String url = "https://api." + domain + "/location/rest?" +
			"method=ds.location.history" + "&uuid=" + mHotspot.hotspotUuid() + "&sig=" + mHotspot.hotspotGetSig();

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient client = new DefaultHttpClient(httpParameters);
		HttpGet request = new HttpGet(url);
		try	{
			HttpResponse response = client.execute(request);
			InputStream data=response.getEntity().getContent();
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			xr.setContentHandler(handler);
			InputSource isrc = new InputSource(data);
			xr.parse(isrc);
			return handler.getData();
		}catch(Exception e)	{
			Hotspot.hotspotLog("Hotspot", "Exception processing request: " + e);
			return null;
		}
	}

	/** 
	 * Returns a list of mappings representing the user's credential list or null on failure.
	 */
	public List<Map<String,Object>> credentialList() {
		// The cpid resource is passed to the handler, which uses it while building the credential
		// entries.
		int cpid = mContext.getResources().getInteger(R.integer.ewfn_cpid);
		CredentialXMLHandler handler = new CredentialXMLHandler(cpid);
		String domain = mContext.getResources().getString(R.string.wsapi_domain);
		// This call and providerList use the /ws/rest path, not /location/rest.
		String url = "https://api." + domain + "/ws/rest?" + 
			"method=ds.credential.list" + "&uuid=" + mHotspot.hotspotUuid() + "&sig=" + mHotspot.hotspotGetSig();
		
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient client = new DefaultHttpClient(httpParameters);
		HttpGet request = new HttpGet(url);
		try {
			HttpResponse response = client.execute(request);
			InputStream data = response.getEntity().getContent();
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			xr.setContentHandler(handler);
			InputSource isrc = new InputSource(data);
			xr.parse(isrc);
			return handler.getData();
		} catch (Exception e) {
			Hotspot.hotspotLog("Hotspot", "Exception processing request: " + e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Queries the list of service providers matching query, or returns null on failure.
	 */
	@SuppressWarnings("unchecked") public
	List<Map<String,Object>> providerList(String query) {
		// The query parameter is always present; a null query sends it empty, as "&query=".
		String queryStr = "&query=";
		if (query != null) {
			try {
				// Encodes the text for a URL, e.g. "free wifi" becomes "free+wifi"; a failure
				// returns null before any request is made.
				String encQuery = URLEncoder.encode(query, "UTF-8");
				queryStr += encQuery;
			} catch (Exception e) {
				Hotspot.hotspotLog("HotspotProviderList", "Failed to encode URL " + e);
				return null;
			}
		}

		String domain = mContext.getResources().getString(R.string.wsapi_domain);
		String url = "https://api." + domain + "/ws/rest?" +
			"method=ds.providers.query" + 
			"&format=short" + queryStr +
			"&uuid=" + mHotspot.hotspotUuid() + "&sig=" + mHotspot.hotspotGetSig();

		// Logs the full URL with the signature value masked.
		Hotspot.hotspotLog("HotspotProviderList", "URL = " + url.replaceAll("&sig=[^&]*", "&sig=***"));
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient client = new DefaultHttpClient(httpParameters);
		HttpGet request = new HttpGet(url);
		ProviderXMLHandler handler = new ProviderXMLHandler();
		try {
			HttpResponse response = client.execute(request);
			InputStream data = response.getEntity().getContent();
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			xr.setContentHandler(handler);
			InputSource isrc = new InputSource(data);
			xr.parse(isrc);
			// Returns the providers gathered by the handler, or null via the catch on any failure.
			return handler.getData();
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotProviderList", "Exception in providerList " + e);
			return null;
		}
	}
}
