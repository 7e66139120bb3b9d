/*
 * Serves KML downloads over HTTP GET. doGet first runs valid on the parameter map, then builds the
 * KML text through KML.WriteKML, using a server URL read from a properties file. It writes that
 * text to a randomly named file under the cache folder and streams the file back as an attachment.
 * valid calls the per-parameter checks in a fixed order, and the rb-auto value decides which week
 * parameters must be present. Any exception, from validation, the properties file or file I/O, is
 * returned to the client as an HTML-escaped message.
 */
package edu.branovex.csiss.ndvi.kml;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KMLServlet extends HttpServlet {

    private static final long serialVersionUID = 8943233273641771839L;
    /**
     * Usage text appended to every validation message, so the client sees a valid request for each
     * of the two modes.
     */
    private static String error = "Example: http://localhost:8080" +
    		"/kml/NDVIKMLService?rb-auto=1&bound_str=12,13,14,15&startYear=2000&startWeek=3&endYear=2000&endWeek=5\n"+
    		"Example: http://localhost:8080" +
    		"/kml/NDVIKMLService?rb-auto=2&bound_str=12,13,14,15&startYear=2000&endYear=2004&Week=5";
    private static Logger log = LogManager.getLogger(KMLServlet.class);
    
    
    public KMLServlet() {
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    public void doGet(HttpServletRequest request,
                      HttpServletResponse response) throws ServletException,
            IOException {
        try {
            Map<String,String[]> parameters = request.getParameterMap();
            valid(parameters); //check the input parameters and throw error if necessary.
            Properties properties = new Properties();
            // The properties file is read from the web application root on every request; if it is
            // absent, FileInputStream throws and the catch block reports the message.
            properties.load(new FileInputStream(this.getServletContext().getRealPath("/NDVIDownload.properties")));
            // With HOSTSERVERNAME unset, the URL becomes the relative path "/cgi-bin/mapserv?".
            KML kml = new KML(properties.getProperty("HOSTSERVERNAME", "") + "/cgi-bin/mapserv?");
            String kmlText = kml.WriteKML(parameters);
            System.out.println(kmlText);
            //return kml file
            Random random = new Random();
            // The file name is just the decimal text of a random integer plus ".kml", so a
            // repeated number reuses the same path.
            int rint = Math.abs(random.nextInt());
            String rstr = Integer.toString(rint);
            String kmlfilename = rstr + ".kml";

            String nass_data_cache = properties.getProperty("NASS_DATA_CACHE", "");
            File kmlfileName = new File(nass_data_cache+"/kml",kmlfilename);
            
            BufferedWriter br = null;
            // A new file is created when none exists; an existing file of the same name is
            // overwritten with the new KML.
            if(!kmlfileName.exists()){
            	if(kmlfileName.createNewFile())
            		br = new BufferedWriter(new FileWriter(kmlfileName));
            }else{
            	br = new BufferedWriter(new FileWriter(kmlfileName));
        	}
            br.write(kmlText);
            br.close();
            
            // length first holds the file size for the log line, then is reused as the byte count
            // of each read in the copy loop.
            int length = (int) kmlfileName.length(); 
            System.out.println( "File length: " + length);       
            
            ServletOutputStream outputstream = response.getOutputStream();        
            // The octet-stream type together with the attachment header makes the client save the
            // data under the random .kml name rather than display it.
            response.setContentType("application/octet-stream");
            response.setHeader("Content-Disposition","attachment; filename=\"" + kmlfilename + "\"" );

            byte[] buffer = new byte[4096];
            try (DataInputStream in = new DataInputStream(new FileInputStream(kmlfileName))) {
            
            // Copies the file in chunks of up to 4096 bytes until read returns -1;
            // try-with-resources closes the input even when a write fails.
            while ((in != null) && ((length = in.read(buffer)) != -1))
            {
                    outputstream.write(buffer,0,length);
            }
            }
            outputstream.flush();
            outputstream.close();
        } catch (Exception e) {
            System.out.println(e.getMessage());
            response.setContentType("text/html");
            PrintWriter out = response.getWriter();
            out.println(StringEscapeUtils.escapeHtml4(e.getMessage()));
            out.close();
        }
    }

    //check the input parameters and throw error if necessary.
    public void validFlag(Map<String,String[]> params) throws Exception{
    	// The parameter must be present and single-valued before it is parsed, so the later parse
    	// never indexes into a missing or empty array.
    	if(params.get("rb-auto")==null)
    		throw new IllegalArgumentException("Error: parameter rb-auto should not be null.\n"+error);
    	
    	if(params.get("rb-auto").length!=1)
    		throw new IllegalArgumentException("Error: parameter rb-auto should be only one parameter.\n"+error);
		
    	// A non-numeric value such as "a" throws NumberFormatException from parseInt, not the
    	// message below; doGet reports either one.
    	if(Integer.parseInt(params.get("rb-auto")[0])!=KML.YEAR_WEEK_FLAG&&Integer.parseInt(params.get("rb-auto")[0])!=KML.WEEK_YEAR_FLAG)
    		throw new IllegalArgumentException("Error: the value of parameter rb-auto should be 1 or 2.\n"+error);
    }
    
    public void validBbox(Map<String,String[]> params) throws Exception{
    	if(params.get("bound_str")==null)
    		throw new IllegalArgumentException("Error: parameter bound_str should not be null.\n"+error);
    	
    	if(params.get("bound_str").length!=1)
    		throw new IllegalArgumentException("Error: parameter bound_str should be only one parameter.\n"+error);
		
    	// Only the count of comma-separated parts is checked, not whether they are numbers.
    	// "1,2,3," splits to three parts because split drops trailing empty strings, so it is
    	// rejected.
    	String[] arr = params.get("bound_str")[0].split(",");
    	if(arr.length!=4)
    		throw new IllegalArgumentException("Error: the value of parameter bound_str should be 4 parameters.\n"+error);
    	
    }
    
    /**
     * The year checks test only presence and a single value; the content is not parsed here.
     */
    public void validStartYear(Map<String,String[]> params) throws Exception{
    	if(params.get("startYear")==null)
    		throw new IllegalArgumentException("Error: parameter startYear should not be null.\n"+error);
    	
    	if(params.get("startYear").length!=1)
    		throw new IllegalArgumentException("Error: parameter startYear should be only one parameter.\n"+error);
		
    	
    }
    
    public void validEndYear(Map<String,String[]> params) throws Exception{
    	if(params.get("endYear")==null)
    		throw new IllegalArgumentException("Error: parameter endYear should not be null.\n"+error);
    	
    	if(params.get("endYear").length!=1)
    		throw new IllegalArgumentException("Error: parameter endYear should be only one parameter.\n"+error);
		
    	
    }
    
    public void validStartWeek(Map<String,String[]> params) throws Exception{
    	if(params.get("startWeek")==null)
    		throw new IllegalArgumentException("Error: parameter startWeek should not be null.\n"+error);
    	
    	if(params.get("startWeek").length!=1)
    		throw new IllegalArgumentException("Error: parameter startWeek should be only one parameter.\n"+error);
		
    	
    }
    
    public void validEndWeek(Map<String,String[]> params) throws Exception{
    	if(params.get("endWeek")==null)
    		throw new IllegalArgumentException("Error: parameter endWeek should not be null.\n"+error);
    	
    	if(params.get("endWeek").length!=1)
    		throw new IllegalArgumentException("Error: parameter endWeek should be only one parameter.\n"+error);
		
    	
    }
    
    /**
     * Declared without throws because it raises only IllegalArgumentException, which is unchecked.
     */
    public void validWeek(Map<String,String[]> params){
    	if(params.get("Week")==null)
    		throw new IllegalArgumentException("Error: parameter Week should not be null.\n"+error);
    	
    	if(params.get("Week").length!=1)
    		throw new IllegalArgumentException("Error: parameter Week should be only one parameter.\n"+error);
		
    	
    }
    
    /**
     * The checks run in this order, and the first failure stops the rest, so the client sees one
     * error at a time.
     */
    public void valid(Map<String,String[]> params) throws Exception{
    	validFlag(params);
    	validBbox(params);
    	validStartYear(params);
    	validEndYear(params);
    	// Parsing again cannot fail here because validFlag has already accepted the value as 1 or
    	// 2. Mode 1 needs startWeek and endWeek; mode 2 needs Week.
    	if(Integer.parseInt(params.get("rb-auto")[0])==KML.YEAR_WEEK_FLAG){
    		validStartWeek(params);
    		validEndWeek(params);
    	}else if(Integer.parseInt(params.get("rb-auto")[0])==KML.WEEK_YEAR_FLAG){
    		validWeek(params);
    	}
    	
    }
    
}
