/*
 * Serves a chart request by turning request parameters into a command line for an external chart
 * generator, run with `java -jar`, that writes a PNG chart and a CSV file for one point over a
 * range of years and weeks. The servlet reads configuration from a properties file in the web
 * application root. It runs the generator in TMPDIR and replies with URLs to both outputs. Any
 * failure inside the main try block becomes a `success:false` reply with the exception message.
 */
package edu.branovex.csiss.geobrain.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GenerateVCIProfile extends HttpServlet {
	private static final long serialVersionUID = 1L;

	// request values are put into a command line, so only plain tokens are accepted
	private static boolean isSafeArg(String value) {
		// A null value passes, and so does an empty one. Only letters, digits, dot, underscore and
		// hyphen are allowed, so "-77.25" passes and "1 2" fails on the space.
		return value == null || value.matches("[A-Za-z0-9._\\-]*");
	}

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		
		String responsestr = "";
			
		String profiletype = request.getParameter("profiletype");
		String beginyear = request.getParameter("beginyear");
		String endyear = request.getParameter("endyear");
		String beginweek = request.getParameter("beginweek");
		String endweek = request.getParameter("endweek");
		String type = request.getParameter("type");
		String period = request.getParameter("period");
		// These calls run before the try block, so a missing type or period parameter throws out
		// of doGet and no reply text is written.
		String type_l = type.toLowerCase();
		String period_l = period.toLowerCase();
		
		String locx = "";
		String locy = "";
		
		String strxy = request.getParameter("strxy");
		String projection = "";
		
		// An empty strxy means geographic input from the longitude and latitude parameters.
		// Otherwise strxy holds "x,y": "1250.5,-300" gives locx "1250.5" and locy "-300". A value
		// without a comma throws here, outside the try block.
		if(strxy.isEmpty()) {
			// latlon
			locx = request.getParameter("longitude");
			locy = request.getParameter("latitude");
			projection = "EPSG:4326";
		}
		else {
			// AEA
			String[] arrlonlat = strxy.split(",");
			locx = arrlonlat[0];
			locy = arrlonlat[1];
			projection = "EPSG:102004";
		}
		
		//convert year
		int ibeginyear = Integer.parseInt(beginyear);
		int iendyear = Integer.parseInt(endyear);
				
		String year_range = "";
		int icount = 0;
		for(int i=ibeginyear; i<=iendyear; i++)
		{
			if(icount==0)
				year_range += Integer.toString(i);
			else
				year_range+= ("," + Integer.toString(i));
			
			icount++;
		}
		
		
		String mode;
		// Any profiletype other than the three named values falls through to MIXTURE_MODE.
		if (profiletype.equals("annual"))
			mode = "MULTIPLE_MODE";
		else if(profiletype.equals("median"))
			mode = "AVERAGE_MODE";
		else if (profiletype.equals("crossyear"))
			mode = "WEEK_MODE";
		else
			mode = "MIXTURE_MODE";
		
		Properties p = new Properties();
		// The file is opened through the servlet context's real path. An IOException here
		// propagates out of doGet instead of producing a JSON-style reply.
		try (FileInputStream in = new FileInputStream (getServletContext().getRealPath("/NDVIDownload.properties"))) {
			p.load(in);
		}
		
    	ProcessInfo pi = null;  
		
    	//get a tempfile name
 	    String tmpdir = p.getProperty("TMPDIR", "");
 	    // Used only as the working directory of the generator process.
 	    File dir = new File(tmpdir); 
 	
 	    Random r1=new Random();
 	    // One random number names both outputs, so the PNG and the CSV share a base name and the
 	    // reply can point at both.
 	    int rint = Math.abs(r1.nextInt());
 	    String rstr = Integer.toString(rint);
		
 	    String nass_data_cache = p.getProperty("NASS_DATA_CACHE", "");
 	    
 	    // Outputs land under the cache directory's profile folder. The reply URLs below assume
 	    // that folder.
 	    String profilename = nass_data_cache + "/profile/" + rstr + ".png";
 	    String csvname = nass_data_cache + "/profile/" + rstr + ".csv";
 	    
 	    String datadir = p.getProperty("DATADIR", "");
 	    // Daily data uses its own base directory. Both branches append "period/type/" in lower
 	    // case, so "Weekly" and "NDVI" give base + "weekly/ndvi/". No separator is inserted, so
 	    // the configured base must end with one.
 	    if(period.equalsIgnoreCase("daily"))
 	    {
 	    	datadir = p.getProperty("DATADIR_DAILY", "");
 	    	datadir = datadir + period_l + "/" + type_l + "/";
 	    }
 	    else
	 		datadir = datadir + period_l + "/" + type_l + "/";

	 
	    // Everything from validation to running the process is caught below and turned into a
	    // success:false reply.
	    try {
		    // Checks these six values because they are concatenated into the command. The command
		    // is one space-separated string, so any space in a value would split it into extra
		    // arguments.
		    if(!isSafeArg(locx) || !isSafeArg(locy) || !isSafeArg(beginweek) || !isSafeArg(endweek)
		    		|| !isSafeArg(type_l) || !isSafeArg(period_l))
		    {
		    	throw new Exception("invalid request parameter");
		    }
		     
		    String ndvichartgeneratordir = p.getProperty("NDVICHARTGENERATORDIR", "");
		    String ndvichartCmdRetrieveNDVI = p.getProperty("NDVICHARTCPPRETRIEVENDVI", "/home/appuser/my/work/nepal/javaprogs/cpp/retrieveNDVI");
		    String ndvichartCmdRetrieveNDVIBBox = p.getProperty("NDVICHARTCPPRETRIEVENDVIBBOX", "/home/appuser/my/work/nepal/javaprogs/cpp/retrieveNDVIBBox");
		    String ndvichartTempDirectory = p.getProperty("NDVICHARTTEMPDIRECTORY", "/home/appuser/my/work/nepal/temp/ndvichart/");
		    
		    // The eight branches below differ only in the -locationMode word (LATLON or AEA) and
		    // the -inputAlgorithm MEDIAN flag added for median profiles. Annual, crossyear and the
		    // fallback pass the same options apart from -mode. All branches ask for a 700 by 400
		    // image.
		    String ndvichartgeneratorcmd = "java -jar " + ndvichartgeneratordir;
		    if(projection.equals("EPSG:4326"))
		    {
			    // latlon
			    if(profiletype.equals("annual"))
			    {
			    	ndvichartgeneratorcmd += (" -mode " + mode + " -tempChartDirectory " + ndvichartTempDirectory + 
			    			" -cmdRetrieveNDVI " + ndvichartCmdRetrieveNDVI + 
			    			" -cmdRetrieveNDVIBBox " + ndvichartCmdRetrieveNDVIBBox + 
			    			" -inputDataDirectory " + datadir + " -locationMode "
			    		+ "LATLON "+ "-inputX "+ locx +" -inputY " + locy + 
			    		" -outputChartPath " + profilename + " -outputCSVPath " + csvname  + 
			    		" -inputBeginWeek " + beginweek + " -inputEndWeek " + endweek +
			    		" -inputYearRange " + year_range +
			    		" -outputImageWidth 700" + " -outputImageHeight 400");
			    }
			    else if(profiletype.equals("median"))
			    {
			    	ndvichartgeneratorcmd += (" -mode " + mode + " -tempChartDirectory " + ndvichartTempDirectory + 
			    			" -cmdRetrieveNDVI " + ndvichartCmdRetrieveNDVI + 
			    			" -cmdRetrieveNDVIBBox " + ndvichartCmdRetrieveNDVIBBox + 
			    			" -inputDataDirectory " + datadir + " -locationMode "
			    		+ "LATLON "+ "-inputX "+ locx +" -inputY " + locy + 
			    		" -outputChartPath " + profilename +  " -outputCSVPath " + csvname  + 
			    		" -inputBeginWeek " + beginweek + " -inputEndWeek " + endweek +
			    		" -inputYearRange " + year_range +
			    		" -inputAlgorithm MEDIAN" +
			    		" -outputImageWidth 700" + " -outputImageHeight 400");
			    }
			    else if(profiletype.equals("crossyear"))
			    {
			    	ndvichartgeneratorcmd += (" -mode " + mode + " -tempChartDirectory " + ndvichartTempDirectory + 
			    			" -cmdRetrieveNDVI " + ndvichartCmdRetrieveNDVI + 
			    			" -cmdRetrieveNDVIBBox " + ndvichartCmdRetrieveNDVIBBox + 
			    			" -inputDataDirectory " + datadir + " -locationMode "
			    		+ "LATLON "+ "-inputX "+ locx +" -inputY " + locy + 
			    		" -outputChartPath " + profilename +  " -outputCSVPath " + csvname  + 
			    		" -inputBeginWeek " + beginweek + " -inputEndWeek " + endweek +
			    		" -inputYearRange " + year_range +
			    		" -outputImageWidth 700" + " -outputImageHeight 400");
			    }
			    else
			    {
			    	ndvichartgeneratorcmd += (" -mode " + mode + " -tempChartDirectory " + ndvichartTempDirectory + 
			    			" -cmdRetrieveNDVI " + ndvichartCmdRetrieveNDVI + 
			    			" -cmdRetrieveNDVIBBox " + ndvichartCmdRetrieveNDVIBBox + 
			    			" -inputDataDirectory " + datadir + " -locationMode "
			    		+ "LATLON "+ "-inputX "+ locx +" -inputY " + locy + 
			    		" -outputChartPath " + profilename +  " -outputCSVPath " + csvname  + 
			    		" -inputBeginWeek " + beginweek + " -inputEndWeek " + endweek +
			    		" -inputYearRange " + year_range +
			    		" -outputImageWidth 700" + " -outputImageHeight 400");
			    }
		    }
		    else
		    {
			    // aea
			    if(profiletype.equals("annual"))
			    {
				    ndvichartgeneratorcmd += (" -mode " + mode + " -tempChartDirectory " + ndvichartTempDirectory + 
				    			" -cmdRetrieveNDVI " + ndvichartCmdRetrieveNDVI + 
				    			" -cmdRetrieveNDVIBBox " + ndvichartCmdRetrieveNDVIBBox + 
				    			" -inputDataDirectory " + datadir + " -locationMode "
		    		+ "AEA "+ "-inputX "+ locx +" -inputY " + locy + 
		    		" -outputChartPath " + profilename + " -outputCSVPath " + csvname  + 
		    		" -inputBeginWeek " + beginweek + " -inputEndWeek " + endweek +
		    		" -inputYearRange " + year_range +
		    		" -outputImageWidth 700" + " -outputImageHeight 400");
			    }
			    else if(profiletype.equals("median"))
			    {
				    ndvichartgeneratorcmd += (" -mode " + mode + " -tempChartDirectory " + ndvichartTempDirectory + 
				    			" -cmdRetrieveNDVI " + ndvichartCmdRetrieveNDVI + 
				    			" -cmdRetrieveNDVIBBox " + ndvichartCmdRetrieveNDVIBBox + 
				    			" -inputDataDirectory " + datadir + " -locationMode "
		    		+ "AEA "+ "-inputX "+ locx +" -inputY " + locy + 
		    		" -outputChartPath " + profilename +  " -outputCSVPath " + csvname  + 
		    		" -inputBeginWeek " + beginweek + " -inputEndWeek " + endweek +
		    		" -inputYearRange " + year_range +
		    		" -inputAlgorithm MEDIAN" +
		    		" -outputImageWidth 700" + " -outputImageHeight 400");
				    
			    }	
			    else if(profiletype.equals("crossyear"))
			    {
			    	ndvichartgeneratorcmd += (" -mode " + mode + " -tempChartDirectory " + ndvichartTempDirectory + 
			    			" -cmdRetrieveNDVI " + ndvichartCmdRetrieveNDVI + 
			    			" -cmdRetrieveNDVIBBox " + ndvichartCmdRetrieveNDVIBBox + 
			    			" -inputDataDirectory " + datadir + " -locationMode "
			    		+ "AEA "+ "-inputX "+ locx +" -inputY " + locy + 
			    		" -outputChartPath " + profilename +  " -outputCSVPath " + csvname  + 
			    		" -inputBeginWeek " + beginweek + " -inputEndWeek " + endweek +
			    		" -inputYearRange " + year_range +
			    		" -outputImageWidth 700" + " -outputImageHeight 400");
			    }
			    else
			    {
			    	ndvichartgeneratorcmd += (" -mode " + mode + " -tempChartDirectory " + ndvichartTempDirectory + 
			    			" -cmdRetrieveNDVI " + ndvichartCmdRetrieveNDVI + 
			    			" -cmdRetrieveNDVIBBox " + ndvichartCmdRetrieveNDVIBBox + 
			    			" -inputDataDirectory " + datadir + " -locationMode "
			    		+ "AEA "+ "-inputX "+ locx +" -inputY " + locy + 
			    		" -outputChartPath " + profilename +  " -outputCSVPath " + csvname  + 
			    		" -inputBeginWeek " + beginweek + " -inputEndWeek " + endweek +
			    		" -inputYearRange " + year_range +
			    		" -outputImageWidth 700" + " -outputImageHeight 400");
			    }
		    }
		    
		    System.out.println(ndvichartgeneratorcmd);
		    // Returns a ProcessInfo whose exitVal and stderr are read below.
		    pi = SysRun.runSysProcess(ndvichartgeneratorcmd, null, dir, false);
		    // A non-zero exit code counts as failure. Zero is taken as success without checking
		    // that the PNG or CSV exists.
		    if(pi.exitVal != 0)
		    {
			    	// chart generator failed
					 	
	 				responsestr = "{success:false, msg:'" +pi.stderr +"'}";
	 	            // The catch block builds the reply from this exception's message, so the
	 	            // client sees the prefix plus the generator's stderr.
	 	            throw (new Exception("run ndvichartgeneratorcmd Error: " + pi.stderr));
		    }
		    else
		    {
			    //determine profile url 
			    String responseprofilename = rstr + ".png";
			    String responsecsvname = rstr + ".csv";
			    
			    System.out.println("Response profile: " + profilename);
			    System.out.println("Response csvfile: " + csvname);
			    
			    String returnurl = p.getProperty("RETURNULR", "");
			    // The base URL gets "profile/" plus only the file name, matching the folder the
			    // files were written to under NASS_DATA_CACHE. The base URL therefore needs a
			    // trailing separator.
			    String returnprofileurl = returnurl + "profile/"+ responseprofilename;
			    String returncsvurl = returnurl + "profile/"+ responsecsvname;
			    
			    // The reply uses unquoted keys and single-quoted values, so it is JavaScript
			    // object text rather than strict JSON.
			    responsestr = "{success:true, profileurl:'" +returnprofileurl +
			    "', csvurl:'" + returncsvurl + "'}";
		        System.out.println("Response: " + responsestr);
		    }
     }catch (Exception e)  {  
            e.printStackTrace();
            
			// Covers the validation failure, the generator failure above and any runtime error
			// inside the try block.
			responsestr = "{success:false, msg:'" +e.getMessage() +"'}";
            System.out.println(e.getMessage());
     } 
		
		
		// Reached on both outcomes of the try block, so every handled request gets exactly one
		// reply line.
		response.setContentType("text/html");
		System.out.println(responsestr);
		PrintWriter out = response.getWriter();
		out.println(responsestr);
		out.close();
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// POST reads the same query or form parameters and follows the same path as GET.
		doGet(request, response);
	}
}
