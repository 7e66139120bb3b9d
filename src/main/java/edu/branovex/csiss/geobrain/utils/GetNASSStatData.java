/*
 * Serves county crop statistics for a year, a county FIPS code and a commodity code. doGet checks
 * the parameters in turn: all present, year from 2006 to 2008, and FIPS exactly five digits. It
 * answers the first failed check with an HTML help or error text. Otherwise it splits the FIPS
 * code into state and county numbers and returns what QueryPGSQL.getCropStatistics gives. doPost
 * delegates to doGet, and every reply goes through printResponse.
 */
package edu.branovex.csiss.geobrain.utils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetNASSStatData extends HttpServlet {
        
        @Override
        public void destroy() {
                 super.destroy();
        }
        
        public void doGet(HttpServletRequest request, HttpServletResponse response)
                                throws ServletException, IOException {

        	String year = request.getParameter("year");
        	String fips = request.getParameter("fips");
        	String commcode = request.getParameter("commcode");
        	
        	String responsestr = "";
        	
        	// If any parameter is missing, the reply is a usage page with an example request and
        	// where to find commodity and FIPS codes.
        	if( year == null || fips == null || commcode == null){
        		
        		responsestr = "You are calling GetNASSStatData web service. <br/>";
        		responsestr += "The format of the request should be like: <br/>";
        		responsestr += "<a>http://203.0.113.10/NDVIDownload/GetNASSStatData?year=2008&fips=01049&commcode=11199199</a> <br/>";
        		responsestr += "Please find the Commodity code at <a href=\"http://www.nass.usda.gov/Data_and_Statistics/County_Data_Files/Frequently_Asked_Questions/commcodes.html\">http://www.nass.usda.gov/Data_and_Statistics/County_Data_Files/Frequently_Asked_Questions/commcodes.html</a> <br/>";
        		responsestr += " FIPS code at <a href=\"http://www.nass.usda.gov/Data_and_Statistics/County_Data_Files/Frequently_Asked_Questions/county_list.txt\">http://www.nass.usda.gov/Data_and_Statistics/County_Data_Files/Frequently_Asked_Questions/county_list.txt</a>";

			printResponse(response, responsestr);
        		
        		return;
        	}
        	
        	// Years are compared as exact strings, so 2008 passes but 08, or 2008 with surrounding
        	// spaces, does not.
        	if( !year.equals("2006") && !year.equals("2007") && !year.equals("2008")){
        		
        		responsestr = "The input year should be 2006, 2007 or 2008. Other years will be added soon.";

			printResponse(response, responsestr);
          	return;
			}
        	
        	// The length check plus the digits-only pattern accept exactly five digits, so the
        	// parseInt calls below cannot fail.
        	if( fips.length() != 5 || !fips.matches("[0-9]+")){
        		
        		responsestr = "Please check FIPS code, it should be state FIPS (i.e. 01) plus county FIPS (i.e. 049) - 01049.";
                        printResponse(response, responsestr);
			return;
        	}
        	
        	
        		// The first two digits are the state and the last three the county. For example,
        		// 01049 gives state 1 and county 49, with the leading zeros dropped by the int
        		// conversion.
        		int statefips = Integer.parseInt(fips.substring(0, 2));
        		int countyfips = Integer.parseInt(fips.substring(2));

        		// commcode is not validated beyond being present; it goes to the query unchanged.
        		responsestr = QueryPGSQL.getCropStatistics( year, statefips, countyfips, commcode);

        		printResponse(response, responsestr);
        		return;
        }

        public void doPost(HttpServletRequest request,
                        HttpServletResponse response) throws ServletException, IOException {

        	doGet(request, response);
        }

        public void init() throws ServletException {
        }

		
		/**
		 * Logs the text, writes it as one line of text/html and closes the writer, so it must be
		 * the last output of a request.
		 */
		public void printResponse( HttpServletResponse response, String str) throws IOException{
			
			PrintWriter responseout = response.getWriter();
			System.out.println( str);
			response.setContentType( "text/html" );
			responseout.println( str);
			responseout.close();
			return;
		}
        
}
