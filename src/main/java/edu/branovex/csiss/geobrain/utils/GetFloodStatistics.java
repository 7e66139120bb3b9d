/*
 * Computes flood periods at one point by running an external Python script and returning its
 * output as a JSON-like list of rows. doPost builds start and end dates from the year and day
 * parameters and takes x and y from strxy. It runs the script through SysRun with TMPDIR as the
 * working directory and a random output path under NASS_DATA_CACHE/flood. An exit code of 2, or a
 * missing result file, yields a 'no product' message, while a zero exit reads the tab-separated
 * .txt output into rows. doGet writes nothing.
 */
package edu.branovex.csiss.geobrain.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetFloodStatistics extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
	}

	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		
		String responsestr = "";
		
		String beginyear = request.getParameter("beginyear");
		String endyear = request.getParameter("endyear");		
		String beginday = request.getParameter("beginday");
		String endday = request.getParameter("endday");
		
		String strxy = request.getParameter("strxy");
	
		
		// Year and day strings are concatenated as given. For example, beginyear 2019 and beginday
		// 001 give 2019001.
		String begindate = beginyear+beginday;
		String enddate = endyear+endday;
		


		// strxy must hold at least two comma-separated values: the first is passed as -x and the
		// second as -y.
		String[] arrlonlat = strxy.split(",");
		String locx = arrlonlat[0];
		String locy = arrlonlat[1];
		
		Properties p = new Properties();
		p.load(new FileInputStream(getServletContext().getRealPath(
				"/NDVIDownload.properties")));
		ProcessInfo pi = null;
		
		String  tmpdir = p.getProperty("TMPDIR", "");
		File dir = new File(tmpdir);
		
		
		//generate a random number as a part of the filename        
        Random r1 = new Random();
        // The random number names this request's output file. The script receives the path without
        // an extension, and the result is read back with .txt appended.
        int rint = Math.abs( r1.nextInt() );
        String rstr = Integer.toString( rint );
		
		String nass_data_cache = p.getProperty("NASS_DATA_CACHE", "");
		String filename_flood_statistics = nass_data_cache +"/flood/"+ rstr;
		
		
		try {
			String[] floodstatisticscmd = { "python3", "/home/jdoe/python_test/flood/test/floodDuration.py",
					"-x", locx, "-y", locy, "-s", begindate, "-e", enddate, "-o", filename_flood_statistics };

			System.out.println( String.join(" ", floodstatisticscmd));
			
			pi = SysRun.runSysProcess(floodstatisticscmd, null, dir, false);
			
			// Exit code 2 is reported to the client as no flood product. Any other non-zero code
			// is thrown, caught below, and leaves responsestr empty, so only a blank line is sent.
			if (pi.exitVal != 0) {
					if(pi.exitVal == 2)
						responsestr = "{success:false, msg:'No DFO MODIS Flood Water product'}";
					else
						throw new Exception("run floodstatisticscmd error: "+ pi.stderr);
			}
			else{
			
				filename_flood_statistics =  filename_flood_statistics+".txt";
				
				
				File f = new File(filename_flood_statistics);
				if (f.exists()) {
	
					FileReader fr = new FileReader(filename_flood_statistics);
					BufferedReader br = new BufferedReader(fr);
					String line = "";
					
					ArrayList<String> RecordList = new ArrayList<String>();
					while ((line = br.readLine()) != null) {
						RecordList.add(line);
					}
					br.close();
					fr.close();
					
					
					int i = 0;
					
					int count = RecordList.size();
	
					responsestr = String.format("{success:true, totalCount:%d, rows:[", count);
					
					for (i = 0; i < count; i++) {
						String record = RecordList.get(i);
						// Each line holds duration, begin date and end date separated by tabs. For
						// example, the values 5, 2019001 and 2019006 become {value:0,
						// begindate:"2019001", enddate:"2019006", duration:"5"}, where value is
						// the zero-based line index.
						String[] dataarr = record.split("\t");
						// Only the last row omits the trailing comma, so the array stays well
						// formed.
						if(i < count-1)
							responsestr = responsestr+ String.format("{value:%d, begindate:\"%s\", enddate:\"%s\", duration:\"%s\"},", i, dataarr[1], dataarr[2], dataarr[0]);
						else
							responsestr = responsestr+ String.format("{value:%d, begindate:\"%s\", enddate:\"%s\", duration:\"%s\"}", i, dataarr[1], dataarr[2], dataarr[0]);
						
					}
					responsestr = responsestr + "]}\n";
				}
				else {
					responsestr = "{success:false, msg:'No DFO MODIS Flood Water product'}";
				}
			}

		}
		catch (Exception e) {
			// Errors are only logged; the response is still written below with whatever
			// responsestr holds.
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
		
		response.setContentType( "text/html" );
		System.out.println(responsestr);
    	PrintWriter out = response.getWriter();
        out.println( responsestr );
        out.close();

	}

}
