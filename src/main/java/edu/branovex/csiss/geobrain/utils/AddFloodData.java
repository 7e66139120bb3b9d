/*
 * Publishes a flood layer as GML for a given year and day. doGet loads tool paths and directories
 * from NDVIDownload.properties, checks that year and day are digits, and looks for
 * MFW_<year><day>.gml in the year's flood directory, returning its URL at once if found. Otherwise
 * it requires the matching shapefile components, asks ogrinfo for the geometry type, runs ogr2ogr
 * to write the GML beside the shapefile and returns the new URL. Every outcome inside the main try
 * is written as a one-line object with success true or false; doPost takes the same path.
 */
package edu.branovex.csiss.geobrain.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AddFloodData extends HttpServlet {
		
	private static final long serialVersionUID = 1L;
	
	public void destroy(){
		super.destroy();
	}
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String year = request.getParameter("year");
		String day = request.getParameter("day");
		
		Properties properties = new Properties();
		// If the properties file cannot be opened, the IOException leaves doGet before the main
		// try, so the client gets the container's error instead of a success:false reply.
		try (FileInputStream in = new FileInputStream(this.getServletContext().getRealPath("/NDVIDownload.properties"))) {
			properties.load(in);
		}
		String OGR2OGR = properties.getProperty("OGR2OGRDIR", "");
		String OGRINFO = properties.getProperty("OGRINFODIR", "");
		String TEMPDIR = properties.getProperty("TMPDIR", "");
		
		String flooddatadir = properties.getProperty("FLOODDATADIR", ""); 				
		if(!flooddatadir.endsWith(File.separator)){
			flooddatadir = flooddatadir + File.separator;
		}		
		// Each year has its own subdirectory, e.g. FLOODDATADIR /data/flood gives
		// /data/flood/2015.
		flooddatadir = flooddatadir + year;
		
		
	    /* Let result be initialized with an error message */
		String responsestr = "{success:false, result:'Error encountered while adding flood data layer.'}";
		
		// Any exception thrown in this block, including the validation failure below, becomes a
		// success:false reply whose msg is the exception message.
		try {
			
			// year and day end up in paths, command lines and the response, so only digits are accepted
			if(year == null || !year.matches("\\d+") || day == null || !day.matches("\\d+")){
				throw new Exception("Invalid year or day.");
			}
			
			String filename_prefix = "MFW_";
			String gmlfilename_suffix = ".gml";
			String gmlfilename = filename_prefix + year + day + gmlfilename_suffix; // MFW_2015261.gml
			String filename = filename_prefix + year + day; // MFW_2015261
				
			/********** Check if GML exists in directory ***************/
			
			/* First we check whether the GML file is in directory or not.
		 	 * If yes then there is no need to run ogr2ogr and we return the 
		 	 * url name with the standard suffix.
			 */

			FileSearch fileSearch = new FileSearch();
			File FloodDataDir = new File(flooddatadir); // The directory in which flood data resides.
			fileSearch.searchDirectory(FloodDataDir, gmlfilename);
			int count = fileSearch.getResult().size();

			// A count of zero means no GML with this name was found, so it must be generated;
			// otherwise the existing file is reused and no external tool runs.
			if(count == 0){
				FilenameFilter filter = new FileDemo(filename);
		        File[] filelist = FloodDataDir.listFiles(filter);
		        		        		        
		        int filenum = 0;
		        String shpfilename = "";	
		        String prjfilename = "";
		        // Only regular files count; filenum totals those with any of the four required
		        // extensions, while the last .shp and .prj names seen are kept for the commands.
		        for (int i = 0; i < filelist.length; i++) {
		            if (filelist[i].isFile()) {
		                String files = filelist[i].getName();
		                if(files.endsWith(".shp") || files.endsWith(".shx") ||
		                		files.endsWith(".dbf") || files.endsWith(".prj")){
		                	filenum++;
		                }
		                if(files.endsWith(".shp"))
		                	shpfilename = files; 
		                
		                if(files.endsWith(".prj"))
		                	prjfilename = files;
		                
		                System.out.println(files);
		            }
		        }
		        
		        // All four components must be present, e.g. .shp, .shx and .dbf without a .prj
		        // gives filenum 3 and the request fails.
		        if(filenum != 4 || shpfilename.equals("") || prjfilename.equals("")){
		        	throw new Exception("The .shp, .shx, .dbf, and .prj files must be included in directory.");
		        }
														
				/*****************************************************************/
			    /****************** Run ogr2ogr command **************************/
				
				ProcessInfo pi = null;
				
				// TEMPDIR is the working directory for both external commands.
				File dir = new File(TEMPDIR);    
				
				String ogrinfocmd = OGRINFO + " -al -so " + "\"" + flooddatadir + File.separator + shpfilename + "\"";
				System.out.println("ogrinfo Command: " + ogrinfocmd); 
	
	        	boolean waitForComplete = false;
	        	pi = SysRun.runSysProcess(ogrinfocmd, null, dir, waitForComplete);
	            // Success is judged only by the exit value and standard output held in the
	            // returned ProcessInfo.
	            if(pi.exitVal!=0){
	            	throw new Exception("Failed to get the ESRI Shapefile information file.");
	            }
	            
	            // Only the first output line containing "Geometry: " is checked: "Geometry:
	            // Polygon" passes, while a type such as "Multi Polygon" fails; if no such line
	            // appears, the check passes.
	            String[] strarr = pi.stdout.split("\n");
		        for(String str : strarr){
		        	if(str.indexOf("Geometry: ") != -1){
		        		String geometrytype = str.substring("Geometry:".length()).trim();
		        		if(!geometrytype.equals("Polygon")){
		        			throw new Exception("The geometry type of the Shapefile must be polygon.");
		        		}
		        		break;
		        	}
		        }
		        
		        
				//The ogr2ogr command, note here the file paths need to be inside 
				//a pair of quotes, otherwise white space in the path will fail the command.
				String ogr2ogrcmd = OGR2OGR +  " -f \"GML\"" +
				" -t_srs \"+proj=aea +lat_1=29.5 +lat_2=45.5 +lat_0=23 +lon_0=-96 +x_0=0 +y_0=0 +ellps=GRS80 +datum=NAD83 +units=m +no_defs\"" +
				" -nln features " + "\"" + flooddatadir + File.separator + gmlfilename + "\"" +" " + "\"" + flooddatadir + File.separator + shpfilename + "\"";
				System.out.println("ogr2ogr Command: " + ogr2ogrcmd); 
				
				waitForComplete = false;
				// ogr2ogr reprojects to the Albers equal-area conic projection given in -t_srs and
				// names the output layer features; the GML is written into the flood data
				// directory, where a later search for the same name can find it.
				pi = SysRun.runSysProcess(ogr2ogrcmd, null, dir, waitForComplete);
				if(pi.exitVal!=0){
					throw new Exception("Failed to convert the Shapefile to a GML file.");
				}
				
	        
				 /*****************************************************************/
							
				/* Create response string. */
				String flooddatadir_alias = "/flood/" + year;
				// The URL maps the year directory to the /flood/<year> alias on the configured
				// host, e.g. HOSTSERVERNAME plus /flood/2015/MFW_2015261.gml where the separator
				// is a slash.
				String gmlurl = properties.getProperty("HOSTSERVERNAME", "") + flooddatadir_alias + File.separator + gmlfilename;
								
				/* Let result be initialized with a success message */
				responsestr = "{success:true, url:'" + gmlurl + "'}";
				response.setContentType("text/html");
				
				/* Debugging */
				System.out.println(responsestr);
				
				PrintWriter out = response.getWriter();
				out.println(responsestr);
				out.close();
			}
			
			/*********** Else part of (count == 0) ***************************/
			else{		
				String flooddatadir_alias = "/flood/" + year;
				String gmlurl = properties.getProperty("HOSTSERVERNAME", "") + flooddatadir_alias + File.separator + gmlfilename;
				
				responsestr = "{success:true, url:'" + gmlurl + "'}";
				response.setContentType("text/html");
				
				/* Debugging */
				System.out.println(responsestr);
				PrintWriter out = response.getWriter();
				out.println(responsestr);
				out.close();
			}
			
			
		/******************* Main Try Method ends *********************/
		}
		catch(Exception ex){
			responsestr = "{success:false, msg:'" + ex.getMessage() + "'}";
			response.setContentType("text/html");
			
			/* Debugging */
			System.out.println(responsestr);
			PrintWriter out = response.getWriter();
			out.println(responsestr);
			out.close();
		}
	}
	
	/**
	 * POST requests are handled exactly as GET, reading year and day through getParameter.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }
}
