/*
 * Serves POST requests that compute statistics for an area of a map layer and returns them as JSON
 * text. doPost reads the form parameters and routes each request. Flood-frequency requests go to a
 * GDAL raster pipeline, crop-loss layers go to WFS GetFeature queries against a map server, and
 * data names not starting with 'flood' go to a vegetation-index raster pipeline. The raster
 * pipelines write the client's GML to a cache file, clip a source raster to the bounding box,
 * blank the pixels outside the GML features, run an external statistics program and read its JSON
 * back. The WFS paths sum loss and area per crop code in CropStatistic entries and serialize them
 * as rows. Tool locations, cache and temp folders and the host name are reloaded from
 * NDVIDownload.properties on each call that needs them, and failures come back as a
 * JavaScript-style object with success 'false' rather than as an HTTP error.
 */
package edu.branovex.csiss.geobrain.utils;

import edu.branovex.csiss.geobrain.utils.type.CropStatistic;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Properties;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.text.StringEscapeUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps no per-request fields: all state lives in locals and in cache files whose names carry a
 * per-call timestamp and random suffix.
 */
public class GetStatistics extends HttpServlet {
	 private static final long serialVersionUID = 1L;
	 
    /**
     * Replaces the default GET handling with an empty body, so a GET gets a response with no
     * content instead of an error status.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    
    	
    }
    
    /**
     * context_xml is a GML feature collection and bound_str is 'west,south,east,north'. data names
     * the layer, and the length of selfips selects the kind of area. workid, selstate, selcounty,
     * selasd and selregion are only logged.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    	System.out.println("In GetStatistics");
    	String contextgml = request.getParameter("context_xml");
        String boundstr = request.getParameter( "bound_str");
        String data = request.getParameter( "data");
        String workid = request.getParameter( "workid");
        String selfips = request.getParameter( "selfips");
        String selstate = request.getParameter( "selstate");
        String selcounty = request.getParameter( "selcounty");  
        String selasd = request.getParameter( "selasd");
        String selregion = request.getParameter( "selregion");  
        
        
    	
    	// Each non-null parameter is echoed to standard output for tracing; none of these checks
    	// affects routing.
    	if (boundstr != null) {
    		System.out.println("GetStatistics:boundstr=" + boundstr);
    	}
    	if (data != null) {
    		System.out.println("GetStatistics:data=" + data);
    	}
    	if (workid != null) {
    		System.out.println("GetStatistics:workid=" + workid);
       	}    	
    	if (selfips != null) {
    		System.out.println("GetStatistics:selfips=" + selfips);
    	}
    	if (selstate != null) {
    		System.out.println("GetStatistics:sestate=" + selstate);
    	}
    	if (selcounty != null) {
    		System.out.println("GetStatistics:selcounty=" + selcounty);
    	}
    	if (selasd != null) {
    		System.out.println("GetStatistics:selasd=" + selasd);
    	}
    	if (selregion != null) {
    		System.out.println("GetStatistics:selregion=" + selregion);
    	}   
    	System.out.println("In GetStatistics - get anything?");
    	
    	// Starts empty, so a branch that assigns nothing sends an empty body; only a null result
    	// is replaced by an error object below.
    	String responsestr = "";
    	// 'flood:flood_frequency' goes to the raster pipeline. Other 'flood' names with a selfips
    	// of two or more characters go to the area query, and the rest may only try the polygon
    	// query. Anything else, including a null data, goes to processVegetationIndexes2.
    	if (data!= null && data.startsWith("flood")) {
    		if (data.equals("flood:flood_frequency")) {
    			responsestr = processFloodFrequency(contextgml, boundstr, data);
    		} else if (selfips != null && selfips.length() >= 2) {
	    		//selfips is a state or county or asd or agr_region
	    		String layername=data.substring("flood:".length());
	    		// layername is data without the 'flood:' prefix, e.g. 'flood:CONUS_Cotton' gives
	    		// 'CONUS_Cotton', which must also name a mapfile in the mapfile folder.
	    		System.out.println("layername=" + layername);
	    		
	    		// Only layers with the CONUS_ prefix are queried; any other layer leaves
	    		// responsestr empty.
	    		if (layername.startsWith("CONUS_")) {
	    			if (contextgml != null && selfips=="0") {
	    				System.out.println("contetgml=" + contextgml);
	    				responsestr = processCropLossByCrops2(layername, contextgml);
	    			} else {
	    				// Filters features on the attribute that matches the length of selfips;
	    				// returns null when the layer fails the mapfile folder check.
	    				responsestr = processCropLossByCrops(layername, selfips);
	    			}
	        	}
	    		
	    		// Only the mapfile check yields null; a failed WFS call already returns its own
	    		// error object.
	    		if (responsestr == null) {
	    			responsestr =  "{success:'false', msg:'Error in creating response'}";
	    		}
	    			
    		} else {
     		
	    		String layername=data.substring("flood:".length());
	    		
	    		System.out.println("layername=" + layername);
	        	// Without an area code the polygon query is the only option, and it runs only when
	        	// selfips is the string "0" and a GML document was sent.
	        	if (layername.startsWith("CONUS_") && contextgml != null && "0".equals(selfips)) {
	        		System.out.println("contetgml=" + contextgml);
	        		
	        		responsestr = this.processCropLossByCrops2(layername, contextgml);
	        	}
	        	
	        	// When the condition above is false, responsestr is still the empty string, not
	        	// null, so this replacement does not apply and an empty body is sent.
	        	if (responsestr == null) {
	    			responsestr =  "{success:'false', msg:'Error in creating response'}";
	    		}
	        	
	        	if (contextgml != null) {
	        		System.out.println("contetgml=" + contextgml);
	        	}
    		}
    	} else {
    		responsestr = processVegetationIndexes2(contextgml, boundstr, data);
    	}
    	
    	
    
    	// The body carries JSON text, but its declared type is text/html.
    	response.setContentType("text/html");
    	
    	System.out.println(responsestr);
    	
    	PrintWriter out = response.getWriter();
    	
    	out.println(responsestr);
    
    	// Closing the writer flushes and commits the response.
    	out.close();
    	        
    }

    /**
     * Clips a fixed flood-frequency raster to boundstr, blanks the pixels outside the GML features
     * and returns the JSON that the statistics tool writes. data is not read. boundstr is parsed
     * before the try, so a null or short value throws out of this method instead of producing an
     * error object.
     */
    String processFloodFrequency(String contextgml, String boundstr, String data) {
    	String responsestr =  "{success:'false', msg:'Error in process vegtation index data'}";;
    	Properties p = new Properties();
    	try {
    		// Any failure to find or read the properties file ends the call with an error object;
    		// try-with-resources closes the stream either way.
    		try (FileInputStream in = new FileInputStream(getServletContext().getRealPath("/NDVIDownload.properties"))) { p.load(in); }
    	} catch(Exception e) {
    		e.printStackTrace();
    		responsestr =  "{success:'false', msg:'Error in reading NDVIDownload.properties'}";
    		return responsestr;
    	}
    	
    	// Missing keys become empty strings rather than null, so the string building below never
    	// meets a null.
    	String GDAL_RASTERIZE = p.getProperty("GDALRASTERIZEDIR","");
    	String GDALWARP = p.getProperty("GDALWARPDIR","");
    	
    	String GDAL_STATISTICS2 = p.getProperty("GDALSTATISTICS2DIR","");
    
    	// add lines here to obtain configuration directories
    	String NDVI_DATA_CACHE=p.getProperty("NASS_DATA_CACHE","");
    	// TMPDIR is the working directory for every external command run below.
    	String TEMPDIR=p.getProperty("TMPDIR","");
    	
   
    	// boundarr[0..3] are west, south, east and north, and they feed gdalwarp -te as xmin ymin
    	// xmax ymax; fewer than four parts throws ArrayIndexOutOfBoundsException and a non-number
    	// throws NumberFormatException.
    	String boundarr[]=boundstr.split(",");
    	double westv=Double.parseDouble(boundarr[0]);
    	double southv=Double.parseDouble(boundarr[1]);
    	double eastv=Double.parseDouble(boundarr[2]);
    	double northv=Double.parseDouble(boundarr[3]);
    	
    	ProcessInfo pi=null;
    	File dir = new File(TEMPDIR);  	
    	
    	
    	// rstr joins a yyyyMMddHHmmss timestamp and the absolute value of a random int, e.g.
    	// '<timestamp>_12345', so each request gets its own GML, raster, JSON and CSV file names.
    	SimpleDateFormat datef = new SimpleDateFormat("yyyyMMddHHmmss");
    	Calendar now = Calendar.getInstance();
    	String datestr=datef.format(now.getTime());
    	Random randomGen = new Random();
    	int rint = randomGen.nextInt();
    	rint=Math.abs(rint);
    	String rstr = datestr + "_" + Integer.toString(rint);

    	try {
	    	    
    		String originaltifname="flood_frequency.tif";
    		String originaltif="/media/dssev21/flood/display/tif/" + originaltifname;
	    	 	      	
	    	
	    	// replaceAll puts the suffix in front of the extension: 'flood_frequency.tif' becomes
	    	// 'flood_frequency_stat_clip_' + rstr + '.tif', and the same stem gives the .json and
	    	// .csv names.
	    	String tifname=originaltifname.replaceAll(".tif","_stat_clip_" + rstr + ".tif");
			String jsonname=originaltifname.replaceAll(".tif", "_stat_clip_" + rstr + ".json");
			String csvname=originaltifname.replaceAll(".tif", "_stat_clip_" + rstr + ".csv");
			// The GML file lives in the cache's gml folder, which must already exist;
			// createNewFile throws IOException otherwise, and the catch below reports it.
			String gmlfilename=NDVI_DATA_CACHE + "/gml/" + rstr + ".xml";
	    	
	    	File gmlfileName = new File(gmlfilename);
	    	BufferedWriter bw=null;
	    	// bw is set only when the file already exists or createNewFile returns true; if it
	    	// stays null, the write below throws and the catch reports the failure.
	    	if (!gmlfileName.exists()) {
	    		if(gmlfileName.createNewFile()) bw=new BufferedWriter(new FileWriter(gmlfileName));     	    		
	    	} else {
	    		bw=new BufferedWriter(new FileWriter(gmlfileName));     	    		
	    	}
	    	// The client's GML is copied as sent so that gdal_rasterize can read its 'features'
	    	// layer; a null contextgml throws here.
	    	try { bw.write(contextgml); }
	    	finally { bw.close(); }
	     	  
	    	// A raster with this name already in the cache skips warping and rasterizing; because
	    	// the name carries rstr, this happens only when the same name was produced before.
	    	File tiffileName = new File(NDVI_DATA_CACHE + "/" + tifname);
			if (!tiffileName.exists()) {
					
				// Source and target use the same Albers equal-area definition, so gdalwarp only
				// crops to the -te box. The box is read in those projected metres. -srcnodata None
				// and -dstnodata None keep every pixel value as data.
				String gdalwarpcmd = GDALWARP + " -s_srs \"+proj=aea +lat_1=29.5 +lat_2=45.5 +lat_0=23 +lon_0=-96 +x_0=0 +y_0=0 +ellps=GRS80 +datum=NAD83 +units=m +no_defs\"" +  
	    		" -t_srs \"+proj=aea +lat_1=29.5 +lat_2=45.5 +lat_0=23 +lon_0=-96 +x_0=0 +y_0=0 +ellps=GRS80 +datum=NAD83 +units=m +no_defs\""+
	    		" -q -srcnodata None -dstnodata None -te " + westv + " " +
	    		southv + " " + eastv + " " + northv + " ";
							
	    		// Output pixels are 10 by 10 target units, which are metres under +units=m.
	    		gdalwarpcmd = gdalwarpcmd + "-tr 10.0 -10.0 ";
								
				gdalwarpcmd =gdalwarpcmd + originaltif +
				" " + NDVI_DATA_CACHE + "/" + tifname;
					
				// A nonzero exit aborts the pipeline, and stderr is flattened onto one line for
				// the error message.
				pi=SysRun.runSysProcess(gdalwarpcmd,null, dir, false);
				if (pi.exitVal != 0) throw new Exception("Warp Error: " + pi.stderr.replaceAll("\n", "")); 
				
				// With -i and -burn 0, gdal_rasterize writes 0 into every pixel not covered by the
				// polygons of the GML layer 'features'. It edits the clipped raster in place, so
				// it must run after the warp has created that file.
				String gdalrasterizecmd=GDAL_RASTERIZE + " -i" + " -burn 0" +
				" " + gmlfilename + " -l features " + NDVI_DATA_CACHE + "/" + tifname;
				
				pi=SysRun.runSysProcess(gdalrasterizecmd,null, dir, false);
				if (pi.exitVal != 0) throw new Exception("Rasterize Error: " + pi.stderr.replaceAll("\n", ""));
					
				
			} else {
				System.out.println("For flood_frequency: " + NDVI_DATA_CACHE + "/" + tifname + " exists!");
			}
					
			File jsonfileName = new File(NDVI_DATA_CACHE + "/" + jsonname);
			
			System.out.println("Generate statistics information in csv file " + NDVI_DATA_CACHE + "/" + csvname + " and " +
					NDVI_DATA_CACHE + "/" + jsonname);
			// Passes the type FLOODFREQUENCY and an extra raster with -m, names the JSON (-j) and
			// CSV (-c) outputs, and gives the clipped raster last.
			String gdalstatcmd = GDAL_STATISTICS2 + " -t FLOODFREQUENCY -m /media/dssev23/NASSCDL1/2017_tm_cdls.img " + 
					" -j " + NDVI_DATA_CACHE + "/" + jsonname + " -c " + NDVI_DATA_CACHE + "/" + csvname + " " +
					NDVI_DATA_CACHE + "/" + tifname;
			System.out.println("excute cmd: " + gdalstatcmd);
			
             
			
			pi=SysRun.runSysProcess(gdalstatcmd,null, dir, false);
			if (pi.exitVal != 0) throw new Exception("Rasterize Error: " + pi.stderr.replaceAll("\n", ""));
			
			responsestr="";
			// The JSON file is joined line by line with no separator, so line breaks in the tool's
			// output vanish from the response.
			BufferedReader br=new BufferedReader(new FileReader(jsonfileName));
			String line = null;
			while ((line = br.readLine()) != null) {
				responsestr = responsestr + line;
			}
			br.close();
    	    
	    } catch(Exception e) {
	    	e.printStackTrace();
	    	// Any exception in the pipeline, including a failed command, becomes an error object
	    	// carrying its message.
	    	responsestr =  "{success:'false', msg:'" + e.getMessage() + "'}";
	    	System.out.println(e.getMessage());
	    }
    	
    	return responsestr;
    }
    
   /**
    * Uses the same cache, clip and mask steps as processVegetationIndexes2. In addition, it forces
    * a fixed projection and pixel size when warping and sends a numeric type code to the first
    * statistics tool. That tool's standard output becomes the response and is saved as the JSON
    * file.
    */
   String processVegetationIndexes(String contextgml, String boundstr, String data) {
	   // data is pasted into file paths and command lines below, so only letters, digits, '_', '.'
	   // and '-' are accepted; a null data skips this check and fails later inside the try.
	   if (data != null && !isPlainDataName(data)) {
		   return "{success:'false', msg:'Invalid data parameter'}";
	   }
	   String responsestr =  "{success:'false', msg:'Error in process vegtation index data'}";;
	   	Properties p = new Properties();
	   	try {
	   		try (FileInputStream in = new FileInputStream(getServletContext().getRealPath("/NDVIDownload.properties"))) { p.load(in); }
	   	} catch(Exception e) {
	   		e.printStackTrace();
	   		responsestr =  "{success:'false', msg:'Error in reading NDVIDownload.properties'}";
	   		return responsestr;
	   	}
	   	
	   	String GDAL_RASTERIZE = p.getProperty("GDALRASTERIZEDIR","");
	   	String GDALWARP = p.getProperty("GDALWARPDIR","");
	   	String GDAL_STATISTICS = p.getProperty("GDALSTATISTICSDIR","");
	   
	   	// add lines here to obtain configuration directories
	   	String NDVI_DATA_CACHE=p.getProperty("NASS_DATA_CACHE","");
	   	// DATADIR is the root for non-daily data; the daily branch swaps in DATADIR_DAILY. The
	   	// root is joined without a separator, so it must end with '/'.
	   	String NDVI_DATA_PATH=p.getProperty("DATADIR","");
	   	String TEMPDIR=p.getProperty("TMPDIR","");
   
	   	// As in processFloodFrequency, these parses run outside the try, so a bad boundstr throws
	   	// to the caller.
	   	String boundarr[]=boundstr.split(",");
	   	double westv=Double.parseDouble(boundarr[0]);
	   	double southv=Double.parseDouble(boundarr[1]);
	   	double eastv=Double.parseDouble(boundarr[2]);
	   	double northv=Double.parseDouble(boundarr[3]);
	   	
	   	ProcessInfo pi=null;
	   	File dir = new File(TEMPDIR);  	
   	
   	
	   	SimpleDateFormat datef = new SimpleDateFormat("yyyyMMddHHmmss");
	   	Calendar now = Calendar.getInstance();
	   	String datestr=datef.format(now.getTime());
	   	Random randomGen = new Random();
	   	int rint = randomGen.nextInt();
	   	rint=Math.abs(rint);
	   	String rstr = datestr + "_" + Integer.toString(rint);

	   	try {
	   		
	   		 // data is split on '_', with the period first and the type second; see
	   		 // processVegetationIndexes2 for a worked example.
	   		 String[] arr = data.split("_");
	    	   
	   		 String type; 
	    	 String originaltifname;
	   	     String originaltif;
	    	 String period = arr[0].toLowerCase();
	    	 // The comparison ignores case, so 'Daily' also takes this branch; any other period
	    	 // follows the five-part form.
	    	 if (period.equalsIgnoreCase("daily")) {
	    		 NDVI_DATA_PATH=p.getProperty("DATADIR_DAILY","");
	    		 
	    		 String type_u = arr[1];
	    		 type=arr[1].toLowerCase();
	    		 String date = arr[2];
	    		 String year = arr[2].substring(0,4);
	    		 // The daily file name keeps the type's case as sent and has no separator before
	    		 // the date, while its folder uses the lower-case type.
	    		 originaltifname=type_u + date + ".tif";
	    		 originaltif = NDVI_DATA_PATH + period + "/" + type + "/" + year + "/" + originaltifname;
	    		 
	    	 } else {
	    		 type=arr[1].toLowerCase();
	    		 String week = arr[2];
	    		 String begindate = arr[3];
	    		 String enddate = arr[4];
	    		 String year = arr[3].substring(0,4);
	    		 // Non-daily names are rebuilt with the lower-case type, so files on disk must use
	    		 // that case.
	    		 originaltifname=type + "_" + week + "_" + begindate + "_" + enddate + ".tif";
	    		 originaltif = NDVI_DATA_PATH + period + "/" + type + "/" + year + "/" + originaltifname;
	    	 }
	    	
		     String tifname=originaltifname.replaceAll(".tif","_stat_clip_" + rstr + ".tif");
			 String jsonname=originaltifname.replaceAll(".tif", "_stat_clip_" + rstr + ".json");
			 String csvname=originaltifname.replaceAll(".tif", "_stat_clip_" + rstr + ".csv");
			 String gmlfilename=NDVI_DATA_CACHE + "/gml/" + rstr + ".xml";
	    	
	    	 File gmlfileName = new File(gmlfilename);
	    	 BufferedWriter bw=null;
	    	 if (!gmlfileName.exists()) {
	    		if(gmlfileName.createNewFile()) bw=new BufferedWriter(new FileWriter(gmlfileName));     	    		
	    	 } else {
	    		bw=new BufferedWriter(new FileWriter(gmlfileName));     	    		
	    	 }
	    	 try { bw.write(contextgml); }
	    	 finally { bw.close(); }
	     	  
	    	 // The clip and mask run only when this request's raster is not already in the cache.
	    	 File tiffileName = new File(NDVI_DATA_CACHE + "/" + tifname);
			 if (!tiffileName.exists()) {
					
				 // Both -s_srs and -t_srs name the same Albers definition, so the -te box is read
				 // in its metres, as in processFloodFrequency.
				 String gdalwarpcmd = GDALWARP + " -s_srs \"+proj=aea +lat_1=29.5 +lat_2=45.5 +lat_0=23 +lon_0=-96 +x_0=0 +y_0=0 +ellps=GRS80 +datum=NAD83 +units=m +no_defs\"" +  
	    		" -t_srs \"+proj=aea +lat_1=29.5 +lat_2=45.5 +lat_0=23 +lon_0=-96 +x_0=0 +y_0=0 +ellps=GRS80 +datum=NAD83 +units=m +no_defs\""+
	    		" -q -srcnodata None -dstnodata None -te " + westv + " " +
	    		southv + " " + eastv + " " + northv + " ";
							
				// Sets the output pixel width and height to these fixed values; the negative
				// second value is passed as given.
				gdalwarpcmd = gdalwarpcmd + "-tr 231.656358263944270 -231.656358263943645 ";
								
				gdalwarpcmd =gdalwarpcmd + originaltif +
				" " + NDVI_DATA_CACHE + "/" + tifname;
					
				pi=SysRun.runSysProcess(gdalwarpcmd,null, dir, false);
				if (pi.exitVal != 0) throw new Exception("Warp Error: " + pi.stderr.replaceAll("\n", "")); 
				
				String gdalrasterizecmd=GDAL_RASTERIZE + " -i" + " -burn 0" +
				" " + gmlfilename + " -l features " + NDVI_DATA_CACHE + "/" + tifname;
				
				pi=SysRun.runSysProcess(gdalrasterizecmd,null, dir, false);
				if (pi.exitVal != 0) throw new Exception("Rasterize Error: " + pi.stderr.replaceAll("\n", ""));
					
			 } else {
				 System.out.println(NDVI_DATA_CACHE + "/" + tifname + " exists!");
		
			 }
					
			// The JSON and CSV names share rstr with the raster, so a cache hit needs both files
			// from a run with the same names.
			File jsonfileName = new File(NDVI_DATA_CACHE + "/" + jsonname);
			File csvfileName = new File(NDVI_DATA_CACHE + "/" + csvname);
			
			// When both files exist, the stored JSON is returned without running the tool.
			if (jsonfileName.exists() && csvfileName.exists()) {
				
				responsestr="";
				BufferedReader br=new BufferedReader(new FileReader(jsonfileName));
				String line = null;
				while ((line = br.readLine()) != null) {
					responsestr = responsestr + line;
				}
				br.close();
				return responsestr;
			}
			
			System.out.println("Generate statistics information in csv file " + NDVI_DATA_CACHE + "/" + csvname + " and " +
					NDVI_DATA_CACHE + "/" + jsonname);
			
			String typecode;
			// Type codes sent to the tool: ndvi 0, vci 1, mvci 2, rndvi 3, and any other type 4.
			if (type.equals("ndvi")) {
				typecode = "0";
			} else if (type.equals("vci")) {
				typecode = "1";
			} else if (type.equals("mvci")) {
				typecode = "2";
			} else if (type.equals("rndvi")) {
				typecode = "3";
			} else {
				typecode = "4";
			}
			
			String gdalstatcmd = GDAL_STATISTICS + " " + typecode +
					" " + NDVI_DATA_CACHE + "/" + tifname;
			
            
			pi=SysRun.runSysProcess(gdalstatcmd,null, dir, false);
			if (pi.exitVal != 0) throw new Exception("Rasterize Error: " + pi.stderr.replaceAll("\n", ""));
	
			// Here the tool's standard output is the result, unlike processVegetationIndexes2,
			// which reads a file that its tool writes.
			responsestr=pi.stdout;
			
			// Saves the output under the JSON name so that the cache check above can find it,
			// provided a matching CSV file also exists.
			BufferedWriter jsonWriter=new BufferedWriter(new FileWriter(jsonfileName));
			jsonWriter.write(responsestr);
			jsonWriter.close();
		
	   	} catch(Exception e) {
	   		e.printStackTrace();
	   		responsestr =  "{success:'false', msg:'" + e.getMessage() + "'}";
	   		System.out.println(e.getMessage());
	   	}
   	
	   	return responsestr;
   }
   
   /**
    * Clips the vegetation-index raster named by data to boundstr in the raster's own projection
    * and resolution. It then blanks the pixels outside the GML features and returns the JSON file
    * written by the second statistics tool. doPost calls it for every data value that does not
    * start with 'flood'.
    */
   String processVegetationIndexes2(String contextgml, String boundstr, String data) {
	   // Only letters, digits, '_', '.' and '-' pass, because data becomes part of paths and
	   // command lines; for example 'weekly_NDVI_23_B_E' passes, while a value with '/' or a space
	   // returns this error at once.
	   if (data != null && !isPlainDataName(data)) {
		   return "{success:'false', msg:'Invalid data parameter'}";
	   }
	   String responsestr =  "{success:'false', msg:'Error in process vegtation index data'}";;
	   	Properties p = new Properties();
	   	try {
	   		try (FileInputStream in = new FileInputStream(getServletContext().getRealPath("/NDVIDownload.properties"))) { p.load(in); }
	   	} catch(Exception e) {
	   		e.printStackTrace();
	   		responsestr =  "{success:'false', msg:'Error in reading NDVIDownload.properties'}";
	   		return responsestr;
	   	}
	   	
	   	String GDAL_RASTERIZE = p.getProperty("GDALRASTERIZEDIR","");
	   	String GDALWARP = p.getProperty("GDALWARPDIR","");
	   	String GDAL_STATISTICS2 = p.getProperty("GDALSTATISTICS2DIR","");
	   
	   	// add lines here to obtain configuration directories
	   	String NDVI_DATA_CACHE=p.getProperty("NASS_DATA_CACHE","");
	   	String NDVI_DATA_PATH=p.getProperty("DATADIR","");
	   	String TEMPDIR=p.getProperty("TMPDIR","");
   
	   	// Parsed before the try: boundstr must hold four comma-separated numbers, or the exception
	   	// leaves this method.
	   	String boundarr[]=boundstr.split(",");
	   	double westv=Double.parseDouble(boundarr[0]);
	   	double southv=Double.parseDouble(boundarr[1]);
	   	double eastv=Double.parseDouble(boundarr[2]);
	   	double northv=Double.parseDouble(boundarr[3]);
	   	
	   	ProcessInfo pi=null;
	   	File dir = new File(TEMPDIR);  	
   	
   	
	   	SimpleDateFormat datef = new SimpleDateFormat("yyyyMMddHHmmss");
	   	Calendar now = Calendar.getInstance();
	   	String datestr=datef.format(now.getTime());
	   	Random randomGen = new Random();
	   	int rint = randomGen.nextInt();
	   	rint=Math.abs(rint);
	   	String rstr = datestr + "_" + Integer.toString(rint);

	   	try {
	   		
	   		 // Example: for 'weekly_VCI_23_B_E', with B at least four characters, arr is [weekly,
	   		 // VCI, 23, B, E] and type is 'vci'. The file is 'vci_23_B_E.tif' in DATADIR +
	   		 // 'weekly/vci/' + the first four characters of B. Missing parts throw inside the try
	   		 // and become an error object.
	   		 String[] arr = data.split("_");
	    	   
	   		 String type; 
	    	 String originaltifname;
	   	     String originaltif;
	    	 String period = arr[0].toLowerCase();
	    	 if (period.equalsIgnoreCase("daily")) {
	    		 // Daily data such as 'daily_NDVI_D' uses the DATADIR_DAILY root and reads 'NDVI'
	    		 // + D + '.tif' from its 'daily/ndvi/' folder, in a subfolder named by the first
	    		 // four characters of D.
	    		 NDVI_DATA_PATH=p.getProperty("DATADIR_DAILY","");
	    		 
	    		 String type_u = arr[1];
	    		 type=arr[1].toLowerCase();
	    		 String date = arr[2];
	    		 String year = arr[2].substring(0,4);
	    		 originaltifname=type_u + date + ".tif";
	    		 originaltif = NDVI_DATA_PATH + period + "/" + type + "/" + year + "/" + originaltifname;
	    		 
	    	 } else {
	    		 type=arr[1].toLowerCase();
	    		 String week = arr[2];
	    		 String begindate = arr[3];
	    		 String enddate = arr[4];
	    		 String year = arr[3].substring(0,4);
	    		 originaltifname=type + "_" + week + "_" + begindate + "_" + enddate + ".tif";
	    		 originaltif = NDVI_DATA_PATH + period + "/" + type + "/" + year + "/" + originaltifname;
	    	 }
	    	
		     // Same suffixing as in processFloodFrequency: the rstr tag goes in front of each
		     // extension.
		     String tifname=originaltifname.replaceAll(".tif","_stat_clip_" + rstr + ".tif");
			 String jsonname=originaltifname.replaceAll(".tif", "_stat_clip_" + rstr + ".json");
			 String csvname=originaltifname.replaceAll(".tif", "_stat_clip_" + rstr + ".csv");
			 // One GML file per request under the cache's gml folder; the folder must exist.
			 String gmlfilename=NDVI_DATA_CACHE + "/gml/" + rstr + ".xml";
	    	
	    	 File gmlfileName = new File(gmlfilename);
	    	 BufferedWriter bw=null;
	    	 if (!gmlfileName.exists()) {
	    		if(gmlfileName.createNewFile()) bw=new BufferedWriter(new FileWriter(gmlfileName));     	    		
	    	 } else {
	    		bw=new BufferedWriter(new FileWriter(gmlfileName));     	    		
	    	 }
	    	 // contextgml must be non-null, because the rasterize step reads its 'features' layer
	    	 // from this file.
	    	 try { bw.write(contextgml); }
	    	 finally { bw.close(); }
	     	  
	    	 File tiffileName = new File(NDVI_DATA_CACHE + "/" + tifname);
			 if (!tiffileName.exists()) {
					
				 // Only -te is given, so the output keeps the source projection and pixel size,
				 // and the bounds must be in the source raster's coordinates.
				 String gdalwarpcmd = GDALWARP + " -q -srcnodata None -dstnodata None -te " + westv + " " +
			    		southv + " " + eastv + " " + northv + " ";
								
				gdalwarpcmd =gdalwarpcmd + originaltif +
				" " + NDVI_DATA_CACHE + "/" + tifname;
					
				pi=SysRun.runSysProcess(gdalwarpcmd,null, dir, false);
				if (pi.exitVal != 0) throw new Exception("Warp Error: " + pi.stderr.replaceAll("\n", "")); 
				
				// Blanks the pixels outside the drawn features in place, as in
				// processFloodFrequency, so it must follow the warp.
				String gdalrasterizecmd=GDAL_RASTERIZE + " -i" + " -burn 0" +
				" " + gmlfilename + " -l features " + NDVI_DATA_CACHE + "/" + tifname;
				
				pi=SysRun.runSysProcess(gdalrasterizecmd,null, dir, false);
				if (pi.exitVal != 0) throw new Exception("Rasterize Error: " + pi.stderr.replaceAll("\n", ""));
					
			 } else {
				 System.out.println(NDVI_DATA_CACHE + "/" + tifname + " exists!");
		
			 }
					
			File jsonfileName = new File(NDVI_DATA_CACHE + "/" + jsonname);
			File csvfileName = new File(NDVI_DATA_CACHE + "/" + csvname);
			
			// A JSON and CSV pair with the same names is returned as-is and the tool does not run.
			if (jsonfileName.exists() && csvfileName.exists()) {
				
				responsestr="";
				BufferedReader br=new BufferedReader(new FileReader(jsonfileName));
				String line = null;
				while ((line = br.readLine()) != null) {
					responsestr = responsestr + line;
				}
				br.close();
				return responsestr;
			}
			
			System.out.println("Generate statistics information in csv file " + NDVI_DATA_CACHE + "/" + csvname + " and " +
					NDVI_DATA_CACHE + "/" + jsonname);
			
			String typecode;
			if (type.equals("ndvi")) {
				typecode = "0";
			} else if (type.equals("vci")) {
				typecode = "1";
			} else if (type.equals("mvci")) {
				typecode = "2";
			} else if (type.equals("rndvi")) {
				typecode = "3";
			} else {
				typecode = "4";
			}
			
			
			// Sends the upper-case type (e.g. 'vci' becomes 'VCI') and the JSON and CSV paths; the
			// File objects are concatenated as their paths.
			String gdalstatcmd = GDAL_STATISTICS2 + " -t " + type.toUpperCase() + " -j " +
					jsonfileName + " -c " + csvfileName +  " " + NDVI_DATA_CACHE+"/"+tifname;
			
			
			pi=SysRun.runSysProcess(gdalstatcmd,null, dir, false);
			if (pi.exitVal != 0) throw new Exception("Rasterize Error: " + pi.stderr.replaceAll("\n", ""));
	
			// the statistics tool writes its result into the json file
			responsestr="";
			
			// Reads the file the tool wrote and joins its lines without separators; a missing file
			// throws FileNotFoundException, which the catch reports.
			BufferedReader br=new BufferedReader(new FileReader(jsonfileName));
			String line = null;
			while ((line = br.readLine()) != null) {
				responsestr = responsestr + line;
			}
			br.close();
		
	   	} catch(Exception e) {
	   		e.printStackTrace();
	   		responsestr =  "{success:'false', msg:'" + e.getMessage() + "'}";
	   		System.out.println(e.getMessage());
	   	}
   	
	   	return responsestr;
  }
   
    /**
     * Maps a two-digit state code to the name used by the STATE_NAME filter in processCropLoss;
     * the match is on the exact string, so '1' is not '01', and null throws.
     */
    String getState(String statefips) {
    	if (statefips.equals("01")) {
    		return "Alabama";
    	} else if (statefips.equals("19")) {
    		return "Iowa";
    	} else if (statefips.equals("04")) {
    		return "Arizona";
    	} else if (statefips.equals("05")) {
    		return "Arkansas";
    	} else if (statefips.equals("06")) {
    		return "California";
    	} else if (statefips.equals("22")) {
    		return "Louisiana";
    	} else {
    		return "Indiana";
    	}
    }
    
    /**
     * Sends two WFS GetFeature requests for one area, one for corn and one for soybean. It sums
     * the Loss_BU and Area_Acre values of each reply into two JSON rows: value 1 for corn and
     * value 2 for soybean. The length of selfips picks the attribute: 4 gives STASD_A, 3 gives
     * AGRREGION, 2 gives STATE_NAME, and any other length gives FIPS.
     */
    String processCropLoss(String layername, String selfips) {
    	 
    	String responsestr = null;
    	String featureatt = "FIPS";
    	int slen = selfips.length();
    	if (slen == 4) {
    		featureatt = "STASD_A";
    	} else if (slen == 3) {
    		featureatt = "AGRREGION";
    	}
    	
    	// The Filter value is a percent-encoded '<Filter><PropertyIsEqualTo>' comparing featureatt
    	// with selfips; each crop has its own mapfile and type name, built from layername plus
    	// '_Corn' or '_Soybean'.
    	String requesturlCorn = getHostServerName() + "/cgi-bin/mapserv?map=/media/dssev21/flood/yield/mapfile/" + layername + "_Corn.map&service=WFS&version=1.1.0&request=GetFeature&TypeName=" + layername + "_Corn" + "&&Filter=%3CFilter%3E%3CPropertyIsEqualTo%3E%3CPropertyName%3E" + featureatt + "%3C/PropertyName%3E%3CLiteral%3E" + selfips + "%3C/Literal%3E%3C/PropertyIsEqualTo%3E%3C/Filter%3E";
    	String requesturlSoybean = getHostServerName() + "/cgi-bin/mapserv?map=/media/dssev21/flood/yield/mapfile/" + layername + "_Soybean.map&service=WFS&version=1.1.0&request=GetFeature&TypeName=" + layername + "_Soybean" + "&&Filter=%3CFilter%3E%3CPropertyIsEqualTo%3E%3CPropertyName%3E" + featureatt + "%3C/PropertyName%3E%3CLiteral%3E" + selfips + "%3C/Literal%3E%3C/PropertyIsEqualTo%3E%3C/Filter%3E";
    	    	
    	// Two-character codes switch the comparison to the state name, e.g. '19' filters
    	// STATE_NAME equal to 'Iowa'.
    	if (slen == 2) {
    		String statename = getState(selfips);
    		featureatt = "STATE_NAME";
    		requesturlCorn = getHostServerName() + "/cgi-bin/mapserv?map=/media/dssev21/flood/yield/mapfile/" + layername + "_Corn.map&service=WFS&version=1.1.0&request=GetFeature&TypeName=" + layername +  "_Corn"+ "&&Filter=%3CFilter%3E%3CPropertyIsEqualTo%3E%3CPropertyName%3E" + featureatt + "%3C/PropertyName%3E%3CLiteral%3E" + statename + "%3C/Literal%3E%3C/PropertyIsEqualTo%3E%3C/Filter%3E";
    		requesturlSoybean = getHostServerName() + "/cgi-bin/mapserv?map=/media/dssev21/flood/yield/mapfile/" + layername + "_Soybean.map&service=WFS&version=1.1.0&request=GetFeature&TypeName=" + layername +  "_Soybean" + "&&Filter=%3CFilter%3E%3CPropertyIsEqualTo%3E%3CPropertyName%3E" + featureatt + "%3C/PropertyName%3E%3CLiteral%3E" + statename + "%3C/Literal%3E%3C/PropertyIsEqualTo%3E%3C/Filter%3E";
    	}
 
    	InputStream iscorn =null;
    	InputStream issoy = null;
    	try {
                        double totalloss_corn=0.00;
                        // Totals start at zero, so a reply with no matching features still
                        // produces a row with 0.0.
                        double totalacre_corn=0.00;
        		
            	URL url = new URL(requesturlCorn );
               
            	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                // openStream performs the HTTP GET. A network, parse or number error jumps to the
                // catch, which reports only 'No valid fips code'.
                iscorn = url.openStream();
                
                Document doc = dBuilder.parse(iscorn);
                //optional
                doc.getDocumentElement().normalize();
                
                XPath xPath =  XPathFactory.newInstance().newXPath();

                String expression = "//" + "CONUS_2013_Corn" + "/" + "Loss_BU";
                System.out.println("Trying " + expression);
                System.out.println("URL " + requesturlCorn);
               
                NodeList cornLossNodes = (NodeList) xPath.compile(expression).evaluate(
                        doc, XPathConstants.NODESET);
                                                  
                // Each matched element's text is parsed as a double and added, so a non-numeric
                // value fails the whole request.
                for (int i = 0; i < cornLossNodes.getLength(); i++) {
                    Node nNode = cornLossNodes.item(i);
                 
                    System.out.println("\nCurrent Element :" + nNode.getNodeName());
                    
                    double value1 = Double.parseDouble(nNode.getTextContent());
                    totalloss_corn = totalloss_corn + value1;
                    
                    System.out.println("value=" + nNode.getTextContent());
                }
                
               
                String expression2 = "//" + "CONUS_2013_Corn" + "/" + "Area_Acre";
                
                NodeList cornAcreNodes = (NodeList) xPath.compile(expression2).evaluate(
                        doc, XPathConstants.NODESET);
                                                  
                for (int j = 0; j < cornAcreNodes.getLength(); j++) {
                    Node nNode = cornAcreNodes.item(j);
                    
                    double value2 = Double.parseDouble(nNode.getTextContent());
                    totalacre_corn = totalacre_corn + value2;
                    
                    System.out.println("value2=" + nNode.getTextContent());
                }
                
                System.out.println("totalloss:" + totalloss_corn);
                System.out.println("totalloss:" + totalacre_corn);
                
                // totalCount is fixed at 2 for the corn and soybean rows, and each row has a fixed
                // color string.
                JSONObject obj=new JSONObject();
				obj.put("totalCount",new Integer(2));
				obj.put("filename","none");
				obj.put("success","true");
				
    
				JSONArray arr=new JSONArray();
				
				JSONObject obj1=new JSONObject();
		        obj1.put("value",new Integer(1));
		        obj1.put("count",totalloss_corn);
		        obj1.put("category","corn");
		        obj1.put("color","#00ffff");
		        obj1.put("acreage", totalacre_corn);
		       
		        arr.add(obj1);
		        
		        // soybeans
		        double totalloss_soybean=0.00;              
                double totalacre_soybean=0.00;
                        
            	URL url2 = new URL(requesturlSoybean );
               
            	DocumentBuilderFactory dbFactory2 = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder2 = dbFactory2.newDocumentBuilder();
                
                issoy = url2.openStream();
                
                Document doc2 = dBuilder2.parse(issoy);
                //optional
                doc2.getDocumentElement().normalize();
                
                XPath xPath2 =  XPathFactory.newInstance().newXPath();

                String expression3 = "//" + layername + "_Soybean" + "/" + "Loss_BU";
                System.out.println("Trying " + expression3);
                System.out.println("URL " + requesturlCorn);
               
                NodeList soybeanLossNodes = (NodeList) xPath2.compile(expression3).evaluate(
                        doc2, XPathConstants.NODESET);
                                                  
                for (int k = 0; k < soybeanLossNodes.getLength(); k++) {
                    Node nNode = soybeanLossNodes.item(k);
                 
                    System.out.println("\nCurrent Element :" + nNode.getNodeName());
                    
                    double value1 = Double.parseDouble(nNode.getTextContent());
                    totalloss_soybean = totalloss_soybean + value1;
                    
                    System.out.println("value=" + nNode.getTextContent());
                }
                
               
                String expression4 = "//" + layername + "_Soybean" + "/" + "Area_Acre";
                
                NodeList soybeanAcreNodes = (NodeList) xPath2.compile(expression4).evaluate(
                        doc2, XPathConstants.NODESET);
                                                  
                for (int m = 0; m < soybeanAcreNodes.getLength(); m++) {
                    Node nNode = soybeanAcreNodes.item(m);
                    
                    double value2 = Double.parseDouble(nNode.getTextContent());
                    totalacre_soybean = totalacre_soybean + value2;
                    
                    System.out.println("value2=" + nNode.getTextContent());
                }
                
                System.out.println("totalloss:" + totalloss_soybean);
                System.out.println("totalloss:" + totalacre_soybean);
                
				
                obj1=new JSONObject();
		        obj1.put("value",new Integer(2));
		        obj1.put("count",totalloss_soybean);
		        obj1.put("category","soybean");
		        obj1.put("color","#00ff00");
		        obj1.put("acreage", totalacre_soybean);
		       
		        arr.add(obj1);
		        
				obj.put("rows",arr);	
		
				responsestr = obj.toJSONString();
				
				obj.put("rows",arr);		
				responsestr = obj.toJSONString();
				
				// Closing and nulling the streams on success keeps the finally block from closing
				// them again.
				iscorn.close();
				iscorn = null;
				issoy.close();
				issoy = null;
				
    	} catch(Exception e) {
    		
    		responsestr = "{success:'false', msg:'No valid fips code'}";
    		
    	} finally {
    		// The finally block covers the error path; failures to close are ignored.
    		if (iscorn != null) {
    			try {
    				iscorn.close();
    				iscorn = null;
    			} catch (Exception e) {
    				iscorn = null;
    			}
    		}
    		if (issoy != null) {
    			try {
    				issoy.close();
    				issoy = null;
    			} catch (Exception e) {
    				issoy = null;
    			}
    		}
    	}
    	 
    	 return responsestr;

    }
    
    /**
     * Sends one WFS GetFeature request for layername, filtered by area code, and groups the
     * returned features by their GRIDCODE crop code. Loss_BU and Area are summed per code into one
     * row each. Returns null when the layer fails the mapfile folder check, and doPost turns that
     * into an error object.
     */
    String processCropLossByCrops(String layername, String selfips) {
	 
 	   String responsestr = null;
 	   String featureatt = "FIPS";
 	   String requesturl ="";
 	
 	   // Attribute by code length: 2 gives STATE_FIPS (set below), 3 gives AGRREGION, 4 gives
 	   // STASD_A, and any other length gives FIPS. For example, '19' filters STATE_FIPS equal to
 	   // 19 and a five-character code filters FIPS.
 	   int slen = selfips.length();   	
 	   if (slen == 4) {
 		   featureatt = "STASD_A";
 	   } else if (slen == 3) {
 		   featureatt = "AGRREGION";
 	   }
 	   //the layer names a mapfile of the mapfile folder; the values are sent encoded
 	   if (!inMapfileFolder(layername)) return null;
 	   // layername is URL-encoded in the map path and type name. selfips is XML-escaped first
 	   // because it sits inside the Literal element, and is then URL-encoded. featureatt only
 	   // takes the fixed names above.
 	   requesturl = getHostServerName() + "/cgi-bin/mapserv?map=/media/dssev21/flood/yield/mapfile/" + URLEncoder.encode(layername, StandardCharsets.UTF_8) + ".map&service=WFS&version=1.1.0&request=GetFeature&TypeName=" + URLEncoder.encode(layername, StandardCharsets.UTF_8) + "&&Filter=%3CFilter%3E%3CPropertyIsEqualTo%3E%3CPropertyName%3E" + featureatt + "%3C/PropertyName%3E%3CLiteral%3E" + URLEncoder.encode(StringEscapeUtils.escapeXml10(selfips), StandardCharsets.UTF_8) + "%3C/Literal%3E%3C/PropertyIsEqualTo%3E%3C/Filter%3E";
 	    
 	   // State codes rebuild the URL to compare STATE_FIPS with selfips, encoded in the same way.
 	   if (slen == 2) {
 		 featureatt = "STATE_FIPS";
 		 requesturl = getHostServerName() + "/cgi-bin/mapserv?map=/media/dssev21/flood/yield/mapfile/" + URLEncoder.encode(layername, StandardCharsets.UTF_8) + ".map&service=WFS&version=1.1.0&request=GetFeature&TypeName=" + URLEncoder.encode(layername, StandardCharsets.UTF_8) + "&Filter=%3CFilter%3E%3CPropertyIsEqualTo%3E%3CPropertyName%3E" + featureatt + "%3C/PropertyName%3E%3CLiteral%3E" + URLEncoder.encode(StringEscapeUtils.escapeXml10(selfips), StandardCharsets.UTF_8) + "%3C/Literal%3E%3C/PropertyIsEqualTo%3E%3C/Filter%3E";
 		 System.out.println("REQUESTURL=" + requesturl);
 	   }
 	 
 	   ArrayList<CropStatistic> cropStats = new ArrayList<CropStatistic>();
 	   InputStream is =null;
 	   try {
    		  	
         	URL url = new URL(requesturl );
            
         	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
             DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
             is = url.openStream();
             
             Document doc = dBuilder.parse(is);
             //optional
             doc.getDocumentElement().normalize();
             
             XPath xPath =  XPathFactory.newInstance().newXPath();

             //CONUS_2016_Cotton/Loss_BU
             //CONUS_2016_Cotton/Area
             //CONUS_2016_Cotton/GRIDCODE
             String expression = "/FeatureCollection/featureMember";
             System.out.println("Trying " + expression);
             System.out.println("URL " + requesturl);
            
             // Each featureMember under the root FeatureCollection is one feature; its child
             // element named after the layer holds the attributes.
             NodeList nodeList = (NodeList) xPath.compile(expression).evaluate(
                     doc, XPathConstants.NODESET);
             
             if (nodeList != null)
             	System.out.println("Found featuremembers:" + nodeList.getLength());
             
             if (nodeList != null) {
             	for (int i = 0; i < nodeList.getLength(); i++) {
             		Node msNode = nodeList.item(i);
             		// The layer element is matched by local name, so 'ms:CONUS_Cotton' matches
             		// layername 'CONUS_Cotton'; a feature without it is skipped.
             		Node sNode = getChildNodeWithNameIgnorePrefix(layername, msNode);
             		if (sNode != null && sNode instanceof Element) {
             			Node cropCodeNode = getChildNodeWithNameIgnorePrefix("GRIDCODE", sNode);
             			CropStatistic cstat = null;
             			// GRIDCODE picks or creates the CropStatistic for its crop, and a feature
             			// without GRIDCODE adds nothing. A non-integer GRIDCODE throws
             			// NumberFormatException and fails the whole request.
             			if (cropCodeNode != null) {
             				int cropCode = Integer.parseInt(cropCodeNode.getTextContent());
             				cstat = this.getCropStatistic(cropCode, cropStats);
             			}
             			// Loss and area are added separately, so a feature lacking one still
             			// counts toward the other. For example, two features with GRIDCODE 1 and
             			// losses 3.5 and 2.0 give one row with a count of 5.5.
             			if (cstat != null) {
             				Node cropLossNode = getChildNodeWithNameIgnorePrefix("Loss_BU", sNode);
             				if (cropLossNode != null) {
                            	double cropLoss = Double.parseDouble(cropLossNode.getTextContent());
                             	cstat.setTotalLoss(cstat.getTotalLoss() + cropLoss);
                             }
                             Node cropAreaNode = getChildNodeWithNameIgnorePrefix("Area", sNode);
                             if (cropAreaNode != null) {
                             	double cropArea = Double.parseDouble(cropAreaNode.getTextContent());
                             	cstat.setTotalArea(cstat.getTotalArea() + cropArea);
                             }
             			}
             		}
             	}
             }
             
            
            // totalCount is the number of distinct crop codes, which equals the number of rows.
            JSONObject obj=new JSONObject();
 			obj.put("totalCount",new Integer(cropStats.size()));  //total number of crop categories involved
 			obj.put("filename","none");
 			obj.put("success","true");
 			

 			JSONArray arr=new JSONArray();
 			
 			// Rows keep the order in which each crop code was first seen; category and color come
 			// from CDLUtils by crop code.
 			for (CropStatistic cstat:cropStats) {
 				JSONObject obj1=new JSONObject();
 				obj1.put("value",new Integer(cstat.getCropCode()));  // crop code
 		        obj1.put("count",cstat.getTotalLoss());
 		        obj1.put("category", CDLUtils.getCategoryValue(cstat.getCropCode()));
 		        obj1.put("color",CDLUtils.GetColorValue(cstat.getCropCode()));
 		        obj1.put("acreage", cstat.getTotalArea());
 		        arr.add(obj1);		
 			}
 			
            obj.put("rows",arr);
            responsestr = obj.toJSONString();
            is.close();
            is = null;
 			
 		} catch (Exception e) {
 			
 		  // Every failure, including network and parse errors, gives this same message.
 		  responsestr = "{success:'false', msg:'No valid fips code'}";
 		  
 	   } finally {
 		   if (is != null) {
 			  try {
 		  		is.close();
 		  		is = null;
 		  	  } catch (Exception e) {
 		  	  	 is = null;
 		  	  }
 		   }
 	   }
 	    
 	    return responsestr;

   }
   
   
   /**
    * Uses the same crop grouping and output as processCropLossByCrops. The difference is that
    * features are selected by a spatial Within filter built from the first polygon in the client's
    * GML, not by an area code.
    */
   String processCropLossByCrops2(String layername, String contextgml) {
	 
	   	   String responsestr = null;
	 	   String requesturl ="";
	 	   
	 	   // null means the GML did not parse or held no polygon at the expected path.
	 	   String filterstr = this.getPolygonFromWfsCollection(contextgml);
	 	   if (filterstr == null) {
	 		   responsestr = "{success:'false', msg:'No valid polygon'}";
	 		   return responsestr;
	 	   }
	 	   
	 	   // The serialized Polygon element goes inside
	 	   // '<Filter><Within><PropertyName>Geometry</PropertyName>…</Within></Filter>', so only
	 	   // features lying inside it are returned, and the whole filter is URL-encoded below.
	 	   filterstr = "<Filter><Within><PropertyName>Geometry</PropertyName>" + filterstr + "</Within></Filter>";
	 	   String filterstrencode = null;
	 	   try {
	 		  filterstrencode = URLEncoder.encode(filterstr, "UTF-8");
	 	   } catch (Exception e) {
	 		   e.printStackTrace();
	 		   responsestr = "{success:'false', msg:'No valid polygon'}";
		 	   return responsestr;
	 	   }
	 	   
	 	   // A failed mapfile check returns null here rather than an error object; doPost replaces
	 	   // it with its generic error.
	 	   if (!inMapfileFolder(layername)) return null;
	 	   requesturl = getHostServerName() + "/cgi-bin/mapserv?map=/media/dssev21/flood/yield/mapfile/" + URLEncoder.encode(layername, StandardCharsets.UTF_8) + ".map&service=WFS&version=1.1.0&request=GetFeature&TypeName=" + URLEncoder.encode(layername, StandardCharsets.UTF_8) + "&Filter=" + filterstrencode;
	 	   ArrayList<CropStatistic> cropStats = new ArrayList<CropStatistic>();
	 	   InputStream is =null;
	 	   try {
	                             
		         	URL url = new URL(requesturl );
		            
		         	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		             DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		             is = url.openStream();
		             
		             Document doc = dBuilder.parse(is);
		             //optional
		             doc.getDocumentElement().normalize();
		             
		             XPath xPath =  XPathFactory.newInstance().newXPath();

		             //CONUS_2016_Cotton/Loss_BU
		             //CONUS_2016_Cotton/Area
		             //CONUS_2016_Cotton/GRIDCODE
		             String expression = "/FeatureCollection/featureMember";
		             System.out.println("Trying " + expression);
		             System.out.println("URL " + requesturl);
		            
		             NodeList nodeList = (NodeList) xPath.compile(expression).evaluate(
		                     doc, XPathConstants.NODESET);
		             
		             if (nodeList != null)
		             	System.out.println("Found featuremembers:" + nodeList.getLength());
		             
		             if (nodeList != null) {
		             	for (int i = 0; i < nodeList.getLength(); i++) {
		             		Node msNode = nodeList.item(i);
		             		// Feature parsing and totals follow processCropLossByCrops line for
		             		// line; see the notes there.
		             		Node sNode = getChildNodeWithNameIgnorePrefix(layername, msNode);
		             		if (sNode != null && sNode instanceof Element) {
		             			Node cropCodeNode = getChildNodeWithNameIgnorePrefix("GRIDCODE", sNode);
		             			CropStatistic cstat = null;
		             			if (cropCodeNode != null) {
		             				int cropCode = Integer.parseInt(cropCodeNode.getTextContent());
		             				cstat = this.getCropStatistic(cropCode, cropStats);
		             			}
		             			if (cstat != null) {
		             				Node cropLossNode = getChildNodeWithNameIgnorePrefix("Loss_BU", sNode);
		             				if (cropLossNode != null) {
		                            	double cropLoss = Double.parseDouble(cropLossNode.getTextContent());
		                             	cstat.setTotalLoss(cstat.getTotalLoss() + cropLoss);
		                             }
		                             Node cropAreaNode = getChildNodeWithNameIgnorePrefix("Area", sNode);
		                             if (cropAreaNode != null) {
		                             	double cropArea = Double.parseDouble(cropAreaNode.getTextContent());
		                             	cstat.setTotalArea(cstat.getTotalArea() + cropArea);
		                             }
		             			}
		             		}
		             	}
		             }
		             
		            
		            JSONObject obj=new JSONObject();
		 			obj.put("totalCount",new Integer(cropStats.size()));  //total number of crop categories involved
		 			obj.put("filename","none");
		 			obj.put("success","true");
		 			

		 			JSONArray arr=new JSONArray();
		 			
		 			for (CropStatistic cstat:cropStats) {
		 				JSONObject obj1=new JSONObject();
		 				obj1.put("value",new Integer(cstat.getCropCode()));  // crop code
		 		        obj1.put("count",cstat.getTotalLoss());
		 		        obj1.put("category", CDLUtils.getCategoryValue(cstat.getCropCode()));
		 		        obj1.put("color",CDLUtils.GetColorValue(cstat.getCropCode()));
		 		        obj1.put("acreage", cstat.getTotalArea());
		 		        arr.add(obj1);		
		 			}
		 			
		            obj.put("rows",arr);
		            responsestr = obj.toJSONString();
		            is.close();
		            is = null;
		 			
		 		} catch (Exception e) {
		 			
		 		  responsestr = "{success:'false', msg:'No valid fips code'}";
		 		  
		 	   } finally {
		 		   if (is != null) {
		 			  try {
		 		  		is.close();
		 		  		is = null;
		 		  	  } catch (Exception e) {
		 		  	  	 is = null;
		 		  	  }
		 		   }
		 	   }
		 	    
		 	    return responsestr;

	}

    
    /**
     * Serializes node without an XML declaration or indentation, so the text can be embedded in a
     * larger filter string; on TransformerException it returns whatever was written, possibly an
     * empty string.
     */
    String nodeToString(Node node) {
		  StringWriter sw = new StringWriter();
		  try {
		  Transformer t = TransformerFactory.newInstance().newTransformer();
		  t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		  t.setOutputProperty(OutputKeys.INDENT, "no");
		  t.transform(new DOMSource(node), new StreamResult(sw));
		  } catch (TransformerException te) {
		  System.out.println("nodeToString Transformer Exception");
		  }
		  return sw.toString();
    }
    
    /**
     * Parses the client's GML and returns the first Polygon element as XML text. Returns null when
     * parsing fails or nothing matches the path, and ignores any further polygons.
     */
    String getPolygonFromWfsCollection(String xmlstr) {
    	 
    	   try {
	    	   DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    	   // the document comes from the client; refuse DTDs and external entities
	    	   dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    	   DocumentBuilder db = dbf.newDocumentBuilder();
	    	   InputStream is = new ByteArrayInputStream(xmlstr.getBytes());
	    	   
	    	   Document doc = db.parse(is);
	    	   XPathFactory xpathFactory = XPathFactory.newInstance();
	    	   XPath xpath = xpathFactory.newXPath();
	    	   // An absolute path from the root FeatureCollection: element names must match these
	    	   // steps exactly as written, or no node is found.
	    	   XPathExpression expr = xpath.compile("/FeatureCollection/featureMember/features/geometry/Polygon");
	    	   NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
	    	   if (nodes == null || nodes.getLength() < 1) {
	    		   System.out.println("Error: No polygon is found.");   
	    		   return null;
	    	   }
	    	   if (nodes.getLength() > 1) {
	    		   System.out.println("Warning: More than one polygon are found. The first one is used.");
	    	   }
	    	   Node firstPolygon = nodes.item(0);
	    	   String polygonstr = this.nodeToString(firstPolygon);
	    	   System.out.println("PolygonStr: " + polygonstr);
	    	   return polygonstr;
	    	   
    	   } catch (Exception e) {
    		   e.printStackTrace();
    	   }
    	   
    	   return null;
       }
    
    /**
     * Reloads the properties on every call. A read failure or a missing key yields an empty
     * string, so the URL starts with '/cgi-bin', new URL rejects it, and the caller returns its
     * error object.
     */
    String getHostServerName() {
    	Properties p = new Properties();
    	try {
    		try (FileInputStream in = new FileInputStream(getServletContext().getRealPath("/NDVIDownload.properties"))) { p.load(in); }
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	return p.getProperty("HOSTSERVERNAME", "");
    }

    /** Whether the layer's mapfile lies in the crop-loss mapfile folder. */
    private static boolean inMapfileFolder(String layername) {
    	String folder = "/media/dssev21/flood/yield/mapfile";
    	// normalize removes '.' and '..' segments before the prefix test, so 'CONUS_Cotton' stays
    	// inside while '../x' resolves outside and fails; Path.startsWith compares whole path
    	// components, not characters.
    	return new File(folder + "/" + layername + ".map").toPath().normalize().startsWith(folder);
    }

    /**
     * matches requires the whole name to fit, and '+' makes an empty name fail; e.g.
     * 'weekly_NDVI_23' passes but 'a/b' and 'a b' do not.
     */
    private static boolean isPlainDataName(String name) {
    	return name.matches("[A-Za-z0-9_.\\-]+");
    }
    
    /**
     * Finds the entry for cropcode by linear scan, or appends a new zeroed one. The list therefore
     * works as an insertion-ordered map with each code at most once, and callers add to the
     * returned entry in place.
     */
    CropStatistic getCropStatistic(int cropcode, ArrayList<CropStatistic> list) {
    	CropStatistic ret = null;
    	for (CropStatistic cstat:list) {
    		if (cstat.getCropCode() == cropcode) return cstat;
    	}
    	ret = new CropStatistic();
    	ret.setCropCode(cropcode);
    	ret.setTotalArea(0.0);
    	ret.setTotalLoss(0.0);
    	list.add(ret);
    	return ret;
    }
    
    /**
     * Returns the first direct child whose name equals searchname or ends with ':' + searchname.
     * For example, 'gml:Area' matches 'Area', but 'gml:TotalArea' and 'Area_Acre' do not. Only
     * direct children are checked, and a null node gives null.
     */
    Node getChildNodeWithNameIgnorePrefix(String searchname, Node searchnode) 
	{
	
		if (searchnode == null) return null;
		
		
		NodeList ssNodeList = searchnode.getChildNodes();
		
		if (ssNodeList !=  null) {
    		for (int i = 0; i < ssNodeList.getLength(); i++) {
    			Node wnode = ssNodeList.item(i);
    			String sname = wnode.getNodeName();
    			// A child with a null name ends the search with null instead of being skipped.
    			if (sname == null) return null;
    			if (sname.contains(":")) {
    				if (sname.endsWith(":" + searchname)) {
    					return wnode;
    				}
    			} else if (sname.equals(searchname))  {
    				return wnode;
    			}
    		}

    	}
		
		return null;
	}
    
}
