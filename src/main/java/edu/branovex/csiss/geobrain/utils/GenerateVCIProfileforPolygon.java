/*
 * Builds a command line for an external Java chart-generator jar and runs it, producing a PNG
 * chart and a CSV file for a rectangular area over a range of years and weeks. doGet reads the
 * request parameters and checks that the weeks and the four bound values parse as numbers. It
 * joins the year span into a comma list, maps profiletype to a -mode value, and reads paths from
 * NDVIDownload.properties. It then runs the command through SysRun and writes back a
 * JavaScript-style object holding either the two output URLs or an error message. doPost sends
 * every request to doGet.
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

public class GenerateVCIProfileforPolygon extends HttpServlet{
	
	private static final long serialVersionUID = 1L;
	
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
    	// type and period become directory names in the data path, so anything other than letters,
    	// digits or underscore is rejected here. A missing parameter makes matches throw
    	// NullPointerException before the try block, so the exception leaves the servlet.
    	if (!type.matches("\\w+") || !period.matches("\\w+")) {
    		throw new IllegalArgumentException("Invalid type or period: " + type + ", " + period);
    	}
    	beginweek = beginweek.trim();
    	endweek = endweek.trim();
    	// The parsed values are discarded; parsing only forces a NumberFormatException for
    	// non-integer weeks before the trimmed text goes into the command.
    	Integer.parseInt(beginweek);
    	Integer.parseInt(endweek);
    	String type_l = type.toLowerCase();
    	String period_l = period.toLowerCase();
    	
    	
    	String xmin="";
    	String ymin="";
    	String xmax="";
    	String ymax="";
    	
    	// bound_str: xmin,ymin,xmax,ymax
    	String boundstr = request.getParameter("bound_str");
    	System.out.println(boundstr);
    	// Expects xmin,ymin,xmax,ymax; fewer than four parts throws
    	// ArrayIndexOutOfBoundsException, and extra parts are ignored.
    	String[] arr = boundstr.split(",");
    	xmin = arr[0].trim();
    	ymin = arr[1].trim();
    	xmax = arr[2].trim();
    	ymax = arr[3].trim();
    	// As with the weeks, these parses only reject non-numeric bounds; the trimmed strings, not
    	// the doubles, are passed on.
    	Double.parseDouble(xmin);
    	Double.parseDouble(ymin);
    	Double.parseDouble(xmax);
    	Double.parseDouble(ymax);
    	
    	int ibeginyear = Integer.parseInt(beginyear);
    	int iendyear = Integer.parseInt(endyear);
    	String year_range ="";
    	int icount = 0;
    	// Example: beginyear N and endyear N+2 give "N,N+1,N+2"; an endyear below beginyear leaves
    	// year_range empty.
    	for(int i=ibeginyear; i<=iendyear;i++)
    	{
    		// icount only serves to omit the comma before the first year.
    		if(icount==0)
    			year_range = year_range+Integer.toString(i);
    		else
    			year_range = year_range+","+Integer.toString(i);
    		icount++;
    	}
    	String mode;
    	// A null profiletype throws NullPointerException here; any value other than the three
    	// known ones selects MIXTURE_MODE.
    	if(profiletype.equals("annual")) mode = "MULTIPLE_MODE";
    	else if(profiletype.equals("median")) mode = "AVERAGE_MODE";
    	else if(profiletype.equals("crossyear"))mode = "WEEK_MODE"; 
    	else mode = "MIXTURE_MODE";
		// The properties are reloaded on every request from the web application's root; a missing
		// file throws an IOException out of doGet.
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(getServletContext().getRealPath (
				"/NDVIDownload.properties"))) {
			p.load(in);
		}  
		ProcessInfo pi = null;
		String tmpdir = p.getProperty("TMPDIR","");
		// TMPDIR is only used as the working directory of the child process.
		File dir = new File(tmpdir);
		
		Random r1 = new Random();
		// One random number names both outputs, so the PNG and the CSV share a base name, which
		// the response URLs rebuild later.
		int rint = Math.abs(r1.nextInt());
		String rstr = Integer.toString(rint);
		String nass_data_cache = p.getProperty("NASS_DATA_CACHE","");
		String profilename = nass_data_cache+"/profile/"+rstr+".png";
		String csvname = nass_data_cache+"/profile/"+rstr+".csv";	
		String datadir = p.getProperty("DATADIR","");
		
		// Daily data uses the DATADIR_DAILY root instead of DATADIR; both roots get the
		// lower-cased period and type appended, e.g. period "Weekly" and type "VCI" give root +
		// "weekly/vci/".
		if(period.equalsIgnoreCase("daily"))
		{
			datadir = p.getProperty("DATADIR_DAILY","");
			datadir = datadir+period_l+"/"+type_l+"/";
		}
		else
			datadir = datadir+period_l+"/"+type_l+"/";
		
		try{
			String ndvichartgeneratordir = p.getProperty("NDVICHARTGENERATORDIR","");
			// The second argument of getProperty is the fallback used when the key is absent.
			String ndvichartCmdRetrieveNDVI = p.getProperty("NDVICHARTCPPRETRIEVENDVI","/home/exampleuser/my/work/nepal/javaprogs/cpp/retrieveNDVI");
			String ndvichartCmdRetrieveNDVIBBox = p.getProperty("NDVICHARTCPPRETRIEVENDVIBBOX","/home/exampleuser/my/work/nepal/javaprogs/cpp/retrieveNDVIBBox");
			String ndvichartTempDirectory  = p.getProperty("NDVICHARTTEMPDIRECTORY","/home/exampleuser/my/work/nepal/temp/ndvichart/");
			
			// NDVICHARTGENERATORDIR must name the jar file itself, since it follows "java -jar"
			// directly.
			String ndvichartgeneratorcmd = "java -jar " + ndvichartgeneratordir;
			// The four branches build the same argument list and differ only in the -mode value,
			// except that median also passes -inputAlgorithm MEDIAN.
			if(profiletype.equals("annual"))
			{
				ndvichartgeneratorcmd = ndvichartgeneratorcmd+ " -mode "+mode
						  + " -tempChartDirectory "+ ndvichartTempDirectory
						  + " -cmdRetrieveNDVI " + ndvichartCmdRetrieveNDVI 
						  + " -cmdRetrieveNDVIBBox " + ndvichartCmdRetrieveNDVIBBox  
						  + " -inputDataDirectory "+ datadir
						  + " -locationMode AEA "
						  + "-inputXmin "+ xmin
						  + " -inputYMin "+ ymin
						  + " -inputXMax "+ xmax
						  + " -inputYMax "+ ymax
						  + " -outputChartPath "+ profilename
						  + " -outputCSVPath "+ csvname
						  + " -inputBeginWeek "+ beginweek
						  + " -inputEndWeek "+endweek
						  + " -inputYearRange "+year_range
						  + " -retrieveMode THREE_AVE"
						  + " -outputImageWidth 700"
						  + " -outputImageHeight 400";
			}
			else if(profiletype.equals("median"))
			{
				ndvichartgeneratorcmd = ndvichartgeneratorcmd+ " -mode "+mode
						  + " -tempChartDirectory "+ ndvichartTempDirectory
						  + " -cmdRetrieveNDVI " + ndvichartCmdRetrieveNDVI 
						  + " -cmdRetrieveNDVIBBox " + ndvichartCmdRetrieveNDVIBBox 
						  + " -inputDataDirectory "+ datadir
						  + " -locationMode AEA "
						  + "-inputXmin "+ xmin
						  + " -inputYMin "+ ymin
						  + " -inputXMax "+ xmax
						  + " -inputYMax "+ ymax
						  + " -outputChartPath "+ profilename
						  + " -outputCSVPath "+ csvname
						  + " -inputBeginWeek "+ beginweek
						  + " -inputEndWeek "+endweek
						  + " -inputYearRange "+year_range
						  + " -inputAlgorithm MEDIAN"
						  + " -retrieveMode THREE_AVE"
						  + " -outputImageWidth 700"
						  + " -outputImageHeight 400";				
				
			}
			else if(profiletype.equals("crossyear"))
			{
				ndvichartgeneratorcmd = ndvichartgeneratorcmd+ " -mode "+mode
				  + " -tempChartDirectory "+ ndvichartTempDirectory
				  + " -cmdRetrieveNDVI " + ndvichartCmdRetrieveNDVI 
				  + " -cmdRetrieveNDVIBBox " + ndvichartCmdRetrieveNDVIBBox  
				  + " -inputDataDirectory "+ datadir
				  + " -locationMode AEA "
				  + "-inputXmin "+ xmin
				  + " -inputYMin "+ ymin
				  + " -inputXMax "+ xmax
				  + " -inputYMax "+ ymax
				  + " -outputChartPath "+ profilename
				  + " -outputCSVPath "+ csvname
				  + " -inputBeginWeek "+ beginweek
				  + " -inputEndWeek "+endweek
				  + " -inputYearRange "+year_range
				  + " -retrieveMode THREE_AVE"
				  + " -outputImageWidth 700"
				  + " -outputImageHeight 400";
			}
			else
			{
				ndvichartgeneratorcmd = ndvichartgeneratorcmd+ " -mode "+mode
				  + " -tempChartDirectory "+ ndvichartTempDirectory
				  + " -cmdRetrieveNDVI " + ndvichartCmdRetrieveNDVI 
				  + " -cmdRetrieveNDVIBBox " + ndvichartCmdRetrieveNDVIBBox  
				  + " -inputDataDirectory "+ datadir
				  + " -locationMode AEA "
				  + "-inputXmin "+ xmin
				  + " -inputYMin "+ ymin
				  + " -inputXMax "+ xmax
				  + " -inputYMax "+ ymax
				  + " -outputChartPath "+ profilename
				  + " -outputCSVPath "+ csvname
				  + " -inputBeginWeek "+ beginweek
				  + " -inputEndWeek "+endweek
				  + " -inputYearRange "+year_range
				  + " -retrieveMode THREE_AVE"
				  + " -outputImageWidth 700"
				  + " -outputImageHeight 400";				
			}	
			
			
			System.out.println(ndvichartgeneratorcmd);			
			// A non-zero exit value is treated as failure, with the tool's stderr as the message.
			pi = SysRun.runSysProcess(ndvichartgeneratorcmd, null, dir, false);		
			if (pi.exitVal != 0) {
				// The throw below lands in the catch block, which replaces this reply with one
				// built from the exception message.
				responsestr = "{success:false, msg:'" + pi.stderr + "'}";
				throw new Exception("run ndvichartgeneratorcmd Error: " + pi.stderr);				
			}
			String responseprofilename  =  rstr+".png";
			String responsecsvname  =  rstr+".csv";
			System.out.println("Response profile: "+profilename);
			System.out.println("Response csvfile: "+csvname);
			
			// The configured base URL must end with "/" because "profile/" is appended directly;
			// the key is spelled RETURNULR.
			String returnurl = p.getProperty("RETURNULR","");
			String returnprofileurl = returnurl+"profile/" + responseprofilename;	
			String returncsvurl = returnurl+"profile/" + responsecsvname;
			// The reply is a JavaScript object literal with unquoted keys and single-quoted
			// values, not strict JSON, e.g. {success:true, profileurl:'<base>profile/123.png',
			// csvurl:'<base>profile/123.csv'}.
			responsestr = "{success:true, profileurl:'" + returnprofileurl+"', csvurl:'"+returncsvurl+"'}";
			System.out.println("Response: " + responsestr);						
		}
		catch(Exception e)
		{
			e.printStackTrace();
			responsestr = "{success:false, msg:'" + e.getMessage() + "'}";
			System.out.println(e.getMessage());
		}		
		// Success and failure replies both go out as text/html with the default status.
		response.setContentType("text/html");
		System.out.println(responsestr);
		PrintWriter out = response.getWriter();
		out.println(responsestr);
		out.close();
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
}
