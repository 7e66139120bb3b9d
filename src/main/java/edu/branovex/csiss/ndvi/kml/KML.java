/*
 * Builds a KML document for NDVI image overlays. WriteKML passes the raw request parameter map to
 * a Parameters object created with this instance's server URL. generateNDVIKML then writes one
 * GroundOverlay per entry in that object's list, and places them all in a single Folder.
 */
package edu.branovex.csiss.ndvi.kml;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KML {
    /**
     * Values the rb-auto request parameter may take; KMLServlet compares the parsed parameter
     * against these two constants to choose which week parameters it requires.
     */
    public static final int YEAR_WEEK_FLAG = 1;
    public static final int WEEK_YEAR_FLAG = 2;

    private static Logger log = LogManager.getLogger(KML.class);

    /**
     * Stays null when the no-argument constructor is used, and is handed to Parameters as it is.
     */
    private String serverURL;

    public KML() {
    }

    public KML(String serverURL) {
        this.serverURL = serverURL;
    }

    /**
     * Joins the pieces in a fixed order: XML declaration, kml root, folder, overlays, then the
     * closing tags. An empty list still yields a well-formed document with an empty folder.
     */
    public String generateNDVIKML(Parameters params) {
        //kml header define
        String kmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        String kmlHead = "<kml xmlns=\"http://earth.google.com/kml/2.2\">";
        String kmlFolderHead = "<Folder><name>NDVI KML</name>";
        String kmlFolderTail = "</Folder>";
        String kmlTail = "</kml>";
        String kmlGroundOverlays = "";
        //get parameter list
        for (int i = 0; i < params.getArray().size(); i++) {
        	//one ground overlay per time span, all sharing the same bounding box
            String[] box = params.getBbox();
            KMLParameters temp = params.getArray().get(i);
            
            // Each overlay's LatLonBox reads box[0] as west, box[1] as south, box[2] as east and
            // box[3] as north. For example, a box of 12,13,14,15 gives west 12, south 13, east 14
            // and north 15.
            kmlGroundOverlays =
                    kmlGroundOverlays + "<GroundOverlay><name>NDVI (" +
                            temp.getStartTime() + " - " + temp.getEndTime() +
                            ")</name>" +
                            "<description>NDVI real time (from " +
                            temp.getRealStartTime() + " to " +
                            temp.getRealEndTime() + ")</description>" +
                            "<TimeSpan>" + "<begin>" + temp.getStartTime() +
                            "</begin>" + "<end>" + temp.getEndTime() + "</end></TimeSpan>" +
                            "<Icon>" + "<href>" + temp.getUrl() + "</href>" +
                            "</Icon>" +
                            "<LatLonBox>" + "<east>" + box[2] + "</east>" +
                            "<south>" + box[1] + "</south>" + "<west>" +
                            box[0] + "</west>" + "<north>" + box[3] +
                            "</north>" + "</LatLonBox>" +
                            "</GroundOverlay>";
        }
        kmlString = kmlString + kmlHead + kmlFolderHead + kmlGroundOverlays +
                kmlFolderTail + kmlTail;

        return kmlString;
    }

    //parse all the parameters
    public Parameters parseParameters(Map<String,String[]> parameters){
        // Parsing is delegated to Parameters, so its rules for the map decide what the list and
        // bounding box contain.
        Parameters params = new Parameters(serverURL);
        params.parseParameters(parameters);
        return params;
    }
    
    //build kml string
    public String WriteKML(Map<String,String[]> parameters) {
    	
        Parameters params = parseParameters(parameters);
        return generateNDVIKML(params);
    }
    
}
