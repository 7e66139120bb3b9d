/*
 * Relays a WFS request to a boundary feature server and passes the reply back to the caller. doGet
 * copies the version, service, request, typename, filter and outputformat parameters into a URL on
 * the BOUNDARYWFS server named in NDVIDownload.properties. It fetches that URL and, on HTTP 200,
 * copies the body to the response; on any other status it sends a short failure text. doPost
 * delegates to doGet.
 */
package edu.branovex.csiss.geobrain.utils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetGML extends HttpServlet {
	

	public void init() throws ServletException {} 

	@Override
	public void destroy() {
		
		super.destroy();
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
					throws ServletException, IOException {
		
			
			
		  String version = request.getParameter("version");
		  String service = request.getParameter("service");
		  String requeststr = request.getParameter("request");
		  String typename = request.getParameter("typename");
		  String filter = request.getParameter("filter");
		  String outputformat = request.getParameter("outputformat");

		  Properties p = new Properties();
		  p.load(new FileInputStream(getServletContext().getRealPath( "/NDVIDownload.properties" )));
		  
		  String bndwfsserver = p.getProperty("BOUNDARYWFS", "https://wfs.example/cgi-bin/ows_boundary_nepal");
		  
		  
		  // build the WFS request URL from the incoming parameters
		  String urlstr = bndwfsserver+"?version="+version;
		  urlstr = urlstr+"&service="+service+"&request="+requeststr;
		  // Only filter is URL-encoded. The other values are appended exactly as received, so they
		  // must already be valid in a query string.
		  urlstr = urlstr+"&typename="+typename+"&filter="+URLEncoder.encode(filter, "UTF-8");
		  urlstr = urlstr+"&outputformat="+outputformat;

		  System.out.println(urlstr);
		  
		
		  URL u = new URL( urlstr);

		  HttpURLConnection huc = (HttpURLConnection)u.openConnection();
		  // Reading the response code here is what sends the request.
		  if (huc.getResponseCode() == HttpURLConnection.HTTP_OK) 
		  {
			  
			  BufferedInputStream in = new BufferedInputStream(huc.getInputStream());
			  
			  response.setContentType( "text/html" );
			  PrintWriter out = response.getWriter();
			
			  int bytesRead = 0;
			  byte[] buffer = new byte[2048];
			  char[] cbuf = new char[2048]; 
			  
			  while ((bytesRead=in.read(buffer)) > 0) {
				  // Each chunk of up to 2048 bytes is decoded to characters on its own, using the
				  // platform default charset, before it is written.
				  cbuf = new String(buffer, 0, bytesRead).toCharArray();
				  out.write(cbuf, 0, cbuf.length);
			  }
			  
			  out.flush();
			  System.out.println("Finished download of file " + u.toString());
			  in.close();
			  out.close();
		  }
		  else{
			  System.out.println("Error: failed to downloaded from " + urlstr);
			  response.setContentType( "text/html" );
			  PrintWriter out = response.getWriter();			
			  
			  // No error status is set, so the caller receives this text as ordinary content.
			  out.println("Failed to get gml from geoserver.");

			  out.close();
		  }
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
         doGet(request, response);
		
	}
	

}
