/*
 * Fetches a KML document for a lat/long bounding box over HTTP on the calling thread, parses its
 * Placemark elements with a SAX handler, and turns complete ones into HouseEntry objects.
 * readFromUrl builds the query, runs it, passes the stream to parseXML and reports one outcome to
 * the listener: newHouseItems on success, or newError for any exception, including parse failures
 * rethrown as RuntimeException. The connection manager is shut down in every case. The call blocks
 * until both the download and the parse finish.
 */
package com.evreren.tfondo.client.map;

import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Downloads the houses (KML placemarks) inside a bounding box given by
 * lat/long parameters and passes them to a listener.
 */
public class GeonameManager {

  private final String TAG = "GeonameManager";
  
  /** KML service url */
  private static final String WS_URL = "http://next.funda.nl/GoogleEarth/kml.aspx";
          
  /** Listener to return the house information to */
  private GeonameListener listener;
  
  /**
   * Constructor for the house loader
   * @param _listener Listener which receives the houses or an error
   */
  public GeonameManager(GeonameListener _listener) { 
    listener = _listener;
  }
  
  /** Reads the houses inside the given bounding box and passes them to the listener */
  public void readFromUrl(double lat1, double lat2, double lng1, double lng2) {
    
    StringBuffer sb = new StringBuffer();
    sb.append(WS_URL);
    // BBOX lists longitude before latitude; for example lat1 52.0, lat2 52.1, lng1 4.3, lng2 4.4
    // give ?BBOX=4.3,52.0,4.4,52.1, each value written by Double.toString.
    sb.append("?BBOX=" + lng1 + "," + lat1 + "," + lng2 + "," + lat2 );
    String httpUrl = sb.toString();

    HttpParams params = new BasicHttpParams();
    // Only connection setup is limited, to 5000 ms; no timeout is set here for reading the
    // response.
    HttpConnectionParams.setConnectionTimeout(params, 5000);
    HttpClient httpclient = new DefaultHttpClient(params);

    try {
      
      HttpGet httpGet = new HttpGet(httpUrl);
      
      HttpResponse response = httpclient.execute(httpGet);
      
      // The parser reads the entity stream to its end before the listener is called.
      HouseItems houseItems = parseXML(response.getEntity().getContent()); 
      
      listener.newHouseItems(houseItems); 
    } 
    catch (Exception e) {
      e.printStackTrace();
      // Connect errors, HTTP errors and RuntimeExceptions from parseXML all end here; if the
      // exception has no message, the text contains null.
      listener.newError("Network error:" + e.getMessage() + ". Please try again later");
    } 
    finally {
      // Closes the connection, and with it the response stream.
      httpclient.getConnectionManager().shutdown();
    }
  }
  
  /**
   * Holds the raw text of one placemark's child elements while the parser streams; every field
   * starts as an empty string so that appends always have a value to extend.
   */
  class Placemark {
	  String name = "";
	  String description = "";
	  String coordinates = "";
	  String address = "";
	  String styleurl = "";
  }
  
  /**
   * Collects every Placemark first and then filters and converts them, so any parser or I/O
   * failure stops the method before a HouseItems is built.
   */
  private HouseItems parseXML(InputStream in)  {
	  /* Get a SAXParser from the SAXPArserFactory. */
	  
	  final ArrayList<Placemark> places = new ArrayList<Placemark>(10);

	  SAXParserFactory spf = SAXParserFactory.newInstance();
	  // Namespace awareness makes the parser fill in localName, which every element test in the
	  // handler compares against.
	  spf.setNamespaceAware(true);
	  try {
	      SAXParser sp = spf.newSAXParser();

	      /* Get the XMLReader of the SAXParser we created. */
	      XMLReader xr = sp.getXMLReader();
	      /* Do not resolve external entities from the downloaded document. */
	      try {
	    	  xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	  xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	      } catch (SAXException e) {
	    	  Log.w(TAG, "Could not disable external entities", e);
	      }
	      /* Create a new ContentHandler and apply it to the XML-Reader*/
	      xr.setContentHandler(new DefaultHandler() {
	    	  // Each flag marks an open tracked element; characters appends text only to the first
	    	  // open one, in the order name, description, coordinates, address, styleUrl.
	    	  boolean inplacemark = false; 
	    	  boolean inname = false;
	    	  boolean indescription = false;
	    	  boolean incoordinates = false;
	    	  boolean inaddress = false;
	    	  boolean instyleurl = false;
	    	  
	    	  Placemark curPlacemark = null;
	    	  
	    	  @Override
	    	  public void startDocument() throws SAXException {
	    		  super.startDocument();
	    	  }


	    	  @Override
	    	  public void startElement(String uri, String localName,
	    	    String name, Attributes atts) throws SAXException {
	    	    super.startElement(uri, localName, name, atts);
	    	    
	    	    // The child tags count only between Placemark tags, so for example a name element
	    	    // at document level is ignored.
	    	    if (localName.compareTo("Placemark") == 0) {
	    	    	curPlacemark = new Placemark();
    	    		inplacemark = true;
	    	    } else if (localName.compareTo("name") == 0) {
	    	    	if (inplacemark)
	    	    		inname = true;
	    	    } else if (localName.compareTo("description") == 0) {
	    	    	if (inplacemark)
	    	    		indescription = true;
	    	    } else if (localName.compareTo("coordinates") == 0) {
	    	    	if (inplacemark)
	    	    		incoordinates = true;
	    	    } else if (localName.compareTo("address") == 0) {
  	    	    	if (inplacemark)
  	    	    		inaddress = true;
	    	    } else if (localName.compareTo("styleUrl") == 0) {
  	    	    	if (inplacemark)
  	    	    		instyleurl = true;
	    	    }
	    	    
	    	  }
	    	  @Override
	    	  public void endElement(String uri, String localName, 
	    	    String name) throws SAXException {
	    	    super.endElement(uri, localName, name);
	    	    if (localName.equals("Placemark")) {
	    	    	inplacemark = false;
	    	    	// Every closing Placemark is added, even one with empty fields; incomplete
	    	    	// ones are removed only after parsing.
	    	    	places.add(curPlacemark);
	    	    	curPlacemark = null;
	    	    } else if (localName.equals("name"))
	    	    	inname = false;
	    	    else if (localName.equals("description"))
	    	    	indescription = false;
	    	    else if (localName.equals("coordinates"))
	    	    	incoordinates = false;
	    	    else if (localName.equals("address"))
	    	    	inaddress = false;
	    	    else if (localName.equals("styleUrl"))
	    	    	instyleurl = false;
	    	  }
	    	  @Override
	    	  public void characters(char[] ch, int start, int length)
	    	    throws SAXException {
	    	    super.characters(ch, start, length);
	    	    // SAX may split one element's text across several calls, so the fields are
	    	    // appended to rather than assigned.
	    	    String text = new String(ch, start, length);
	    	    if (inplacemark) {
		    	    if (inname) {
		    	    	curPlacemark.name += text;
		    	    } else  if (indescription) {
		    	    	curPlacemark.description += text;
		    	    } else if (incoordinates) {
		    	    	curPlacemark.coordinates += text;
		    	    	Log.d(TAG, "coor: " + curPlacemark.coordinates);
		    	    } else if (inaddress) {
		    	    	curPlacemark.address += text;
		    	    } else if (instyleurl) {
		    	    	curPlacemark.styleurl += text;
		    	    }
	    	    }
	    	  }
	    	});
	      
	      
	      /* Parse the xml-data from our URL. */
	      xr.parse(new InputSource(in));
	      /* Parsing has finished. */
	    } catch (Exception e) {
	      Log.e("xml_perf", "SAX parsing failed", e);
	      // A cut-off or broken feed is an error for readFromUrl, not a shorter list.
	      throw new RuntimeException(e.getMessage(), e);
	    }
	   Log.d(TAG, "Finished SAX parsing (" + places.size() + " entries)");
	   
	   HouseItems houses = new HouseItems();
	   
	   // A placemark is kept only if all five fields have text; the rest are dropped without any
	   // error.
	   for (Placemark pm : places) {
		   // validate fields even more
		   if (pm.name != null && pm.description != null && pm.coordinates != null 
				   && pm.address != null && pm.styleurl != null 
				   && pm.name.length() != 0 && pm.description.length() != 0 && pm.coordinates.length() != 0 
				   && pm.address.length() != 0 && pm.styleurl.length() != 0) { 
		   // KML coordinates read longitude,latitude, so 4.9,52.3 gives co[0]=4.9 and co[1]=52.3;
		   // with limit 2, everything after the first comma ends up in co[1].
		   String []co = pm.coordinates.split(",", 2);
		   if (co.length == 2) {
			   // styleUrl codes are compared ignoring case; any other code keeps TYPE_ALL.
			   int type = HouseEntry.TYPE_ALL;
			   if (pm.styleurl.equalsIgnoreCase("#wa"))
				   type = HouseEntry.TYPE_APPARTEMENT;
			   else if (pm.styleurl.equalsIgnoreCase("#ww"))
				   type = HouseEntry.TYPE_WOONHUIS;
			   else if (pm.styleurl.equalsIgnoreCase("#wg"))
				   type = HouseEntry.TYPE_GARAGE;
			   else if (pm.styleurl.equalsIgnoreCase("#wb"))
				   type = HouseEntry.TYPE_BOUWGROND;
			   // co[1], the latitude in KML order, is passed before co[0], the longitude. Double
			   // parsing trims surrounding whitespace, but non-numeric text throws
			   // NumberFormatException, which reaches readFromUrl's catch.
			   houses.add(new HouseEntry(pm.name, pm.description, pm.address, new Double(co[1]), new Double(co[0]), type));
		   }
		   }
	   }
	   
	   return houses;
  }
}
