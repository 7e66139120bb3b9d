/*
 * Servlet that reports whether a .tif file exists for the 'data' request parameter and replies
 * with a small object literal as text. POST is handled by doGet. A value starting with 'flood'
 * reports availability '1' with no file check. Any other value is split on underscores to build a
 * path under a directory read from NDVIDownload.properties. It reports '1' only when that path
 * resolves inside the directory and exists. Exceptions, including a missing parameter, reply with
 * success 'false'.
 */
package edu.branovex.csiss.geobrain.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CheckDataAvailability extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Both paths are made canonical, so '..' segments are resolved before the prefix test.
     * Appending the separator keeps a sibling such as '/data2' from matching base '/data'. An
     * empty base stands for the working directory.
     */
    private static boolean isInsideDirectory(String baseDir, File file) throws IOException {
        String base = new File(baseDir.isEmpty() ? "." : baseDir).getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    protected void doGet(HttpServletRequest request,
                         HttpServletResponse response) throws ServletException, IOException {
        String responsestr = "";
        try {

            String data = request.getParameter("data");

            if (data != null) {
                System.out.println("data=" + data);
            }
            if(data!=null && data.startsWith("flood")){
            		responsestr = "{success:'true', availability:'1'}";
            		System.out.println("Data Availability: " + responsestr);
            		
            	}
            	else{
		     // data is "<period>_<type>_<date>" for daily, otherwise "<period>_<type>_<week>_<begindate>_<enddate>"
		     String[] arr=data.split("_");
		     // If there are fewer parts than a branch below indexes, an
		     // ArrayIndexOutOfBoundsException is thrown and reported through the catch block.
		     String period = arr[0].toLowerCase();
		     	 Properties p = new Properties();
		     	 try (FileInputStream in =
                     new FileInputStream(getServletContext()
                         .getRealPath("/NDVIDownload.properties"))) {
		     	     p.load(in);
		     	 }
		     	 String data_dir = p.getProperty("DATADIR", "");
		     	 String tif = null;
		     	 if(period.equalsIgnoreCase("daily")){
		     		// Daily files use their own directory key, and the containment check below
		     		// tests against this directory rather than DATADIR.
		     		data_dir = p.getProperty("DATADIR_DAILY", "");
		     		String type_u=arr[1];
		     		String type = arr[1].toLowerCase();
		    		 String date = arr[2];
		    		 String year = arr[2].substring(0,4);
		     		 // Example: 'daily_Ab_1234xy' gives DATADIR_DAILY +
		     		 // 'daily/ab/1234/Ab1234xy.tif'. The folder uses the lowercased type, while
		     		 // the file name keeps its original case.
		     		 tif = data_dir+period+"/"+type+"/"+year+"/"+type_u+date+".tif";

		     	 }
		     	 else{
		     		String type = arr[1].toLowerCase();
		    		 String week = arr[2];
		    		 String begindate = arr[3];
		    		 String enddate = arr[4];
		    		 String year = arr[3].substring(0,4);
		    		 // Example: 'weekly_Ab_3_1234a_1234b' gives
		    		 // 'weekly/ab/1234/ab_3_1234a_1234b.tif'. The year comes from the first four
		    		 // characters of the begin part.
		    		 tif = data_dir+period+"/"+type+"/"+year+"/"+type+"_"+week+"_"+begindate+"_"+enddate+".tif";		     		 
		     	 }
		    	 File tiffile = new File(tif);
		    	 if(isInsideDirectory(data_dir, tiffile) && tiffile.exists()){
		    		 responsestr = "{success:'true', availability:'1'}";
		    		System.out.println("Data Availability: " + responsestr);
		    	}
		    	else{
		    		responsestr = "{success:'true', availability:'0'}";
		    		System.out.println("Data Availability: " + responsestr);
		    	}
            	}
        } catch (Exception e) {
            e.printStackTrace();
            // When the exception has no message, this produces msg:'null'.
            responsestr = "{success:'false', msg:'" + e.getMessage() + "'}";
            System.out.println(e.getMessage());
        }
        response.setContentType("text/html");
        System.out.println(responsestr);
        PrintWriter out = response.getWriter();
        out.println(responsestr);
        out.close();

    }

    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
     * response)
     */
    protected void doPost(HttpServletRequest request,
                          HttpServletResponse response) throws ServletException, IOException {

        doGet(request, response);
    }

}
