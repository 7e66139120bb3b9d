/*
 * Returns a GeoTIFF cut from a yearly mosaic raster, limited to either a FIPS-coded region or a
 * bounding box. For a FIPS code it downloads the region's boundary as GML through a WFS GetFeature
 * request and takes the extent from GetGMLExtent. For a bounding box it writes a rectangle GML
 * file itself. gdalwarp then clips the mosaic to that extent into a cache file, and gdal_rasterize
 * burns 0 into pixels outside the polygon. The file is streamed back as an attachment. Usage text
 * and errors go out as text/html through printResponse, and doPost sends every request to doGet.
 */
package edu.branovex.csiss.geobrain.utils;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;

public class GetCDL extends HttpServlet {

	/**
	 * Destruction of the servlet. <br>
	 */
	@Override
	public void destroy() {
		super.destroy();
	}

	/**
	 * The doGet method of the servlet. <br>
	 * 
	 * This method is called when a form has its tag value method equals to get.
	 * 
	 * @param request the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @throws ServletException if an error occurred
	 * @throws IOException if an error occurred
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String year = request.getParameter("year");
		String fips = request.getParameter("fips");
		String boundstr = request.getParameter("bbox");
		String responsestr ="";
		// The four cases together require year plus exactly one of fips and bbox; a missing year
		// always gets the usage text, since either fips or bbox is then null or both are present.
		if((year == null && fips == null) ||(year ==null && boundstr==null)||(fips != null && boundstr != null)||(fips == null && boundstr == null))
		{
			responsestr = "You are calling GetCDL web service. <br/>"+
							"The format of the request should be like: <br/>";
			responsestr = responsestr+"<a>http://203.0.113.10/NDVIDownload/GetCDL?year=2006&fips=19015</a><br/>";					
			responsestr = responsestr+"or<br/>";
			responsestr = responsestr+"<a>http://203.0.113.10/NDVIDownload/GetCDL?year=2006&bbox=-94.168,41.855,-93.686,42.227</a><br/>";
			responsestr = responsestr+"Please find FIPS code at <a href=\"http://www.nass.usda.gov/Data_and_Statistics/County_Data_Files/Frequently_Asked_Questions/county_list.txt\">http://www.nass.usda.gov/Data_and_Statistics/County_Data_Files/Frequently_Asked_Questions/county_list.txt</a>";
			printResponse(response, responsestr);
		}
		else{
			// Only these three mosaic years are accepted; every other value gets a message and no
			// raster.
			if(!(year.equals("2006")||year.equals("2007")||year.equals("2008"))){
				responsestr ="The input year should be 2006, 2007 or 2008. Other years will be added soon.";
				printResponse(response, responsestr);		   
			}
			else{						
				// The random number names the temporary GML file for this request.
				Random r1 = new Random();
				int rint = Math.abs(r1.nextInt());
				String rstr = Integer.toString(rint);			
				String nass_data_cache = "/NASS_DATA_CACHE";			
				String gmlfilename = nass_data_cache +"/gml/"+rstr+".xml";
				// The whole-world defaults never reach gdalwarp: both branches below either
				// replace them or return first.
				double westv = -180.0;
				double southv= -90.0;
				double eastv = 180.0;
				double northv = 90.0;
				boolean fipsgml = false;
				String gdalwarpcmd;
				if(fips != null)// the input is fips code
				{
					
					Properties p = new Properties();
					try (FileInputStream in = new FileInputStream(getServletContext().getRealPath("/NDVIDownload.properties"))) {
						p.load(in);
					}
					String urlstr = p.getProperty("HOSTSERVERNAME", "") + "/geoserver/wfs?version=1.0.0&service=WFS&request=GetFeature&typename=";
					// A five-character code queries the county layer on its FIPS attribute, and
					// any other length queries the state layer on STATE_FIPS; e.g. "19015" is
					// treated as a county and "19" as a state.
					if(fips.length()==5)
					{
						urlstr = urlstr + "tiger:conus_counties_d&filter=<Filter><PropertyIsEqualTo><PropertyName>FIPS</PropertyName><Literal>";
					}
					else
					{
						urlstr = urlstr +"tiger:conus_states_d&filter=<Filter><PropertyIsEqualTo><PropertyName>STATE_FIPS</PropertyName><Literal>";
					}
					// The code is XML-escaped and then URL-encoded before it is placed inside the
					// filter's Literal element.
					urlstr = urlstr + URLEncoder.encode(StringEscapeUtils.escapeXml10(fips), "UTF-8");
					urlstr = urlstr+"</Literal></PropertyIsEqualTo></Filter>&outputformat=GML2";
					URL u = new URL(urlstr);
					HttpURLConnection huc = (HttpURLConnection)u.openConnection();
					// the return of the webservice
					if (huc.getResponseCode()== HttpURLConnection.HTTP_OK)
					{						
						BufferedInputStream in = new BufferedInputStream(huc.getInputStream());
						FileOutputStream fos = new FileOutputStream(gmlfilename);				
						int bytesRead = 0;
						byte[] buffer = new byte[2048];
						// Copies the WFS response body into the GML file in 2048-byte chunks.
						while ((bytesRead = in.read(buffer)) > 0) 
						{
							fos.write(buffer, 0, bytesRead);
						}
							
						// clean up
						fos.flush();
						System.out.println("Finished downloading "+urlstr+" to "+gmlfilename);
						in.close();
						fos.close();
						// fipsgml later selects the WFS layer name for gdal_rasterize.
						fipsgml = true;						
					}
					else  // return error message
					{
						responsestr = "Failed to get gml of"+StringEscapeUtils.escapeHtml4(fips)+".";
						printResponse(response, responsestr);
						return;
					}
					// Any result containing "Error:" is passed to the client unchanged; otherwise
					// its first four comma-separated numbers are read as west, south, east, north.
					String gmlextent = GetGMLExtent.getGMLExtent(gmlfilename);
					if(gmlextent.indexOf("Error:")!=-1)
					{
						responsestr = gmlextent;
					}
					else
					{				
						System.out.println(gmlextent);
						String[] boundarr = gmlextent.split(",");
						westv = Double.parseDouble(boundarr[0]);
						southv = Double.parseDouble(boundarr[1]);
						eastv = Double.parseDouble(boundarr[2]);
						northv = Double.parseDouble(boundarr[3]);
					}
					// responsestr is non-empty only when the extent lookup failed.
					if(!responsestr.equalsIgnoreCase("")) {
						printResponse(response, responsestr);
						return;
					}
				}// the input is bbox
				else
				{
					// The bbox order is west,south,east,north, e.g.
					// "-94.168,41.855,-93.686,42.227" gives west -94.168 and north 42.227.
					String[] boundarr = boundstr.split(",");
					westv = Double.parseDouble(boundarr[0]);
					southv = Double.parseDouble(boundarr[1]);
					eastv = Double.parseDouble(boundarr[2]);
					northv = Double.parseDouble(boundarr[3]);	
					// generate a temp gml file for bbox
					File gmlfileName = new File(gmlfilename);
			    	// The rectangle is written as a closed ring of five points starting and ending
			    	// at the west-south corner, inside a feature:features element, which
			    	// gdal_rasterize later reads as the "features" layer.
			    	String contextgml = "<wfs:FeatureCollection xmlns:wfs=\"http://www.opengis.net/wfs\">\n";
					contextgml = contextgml + "<gml:featureMember xmlns:gml=\"http://www.opengis.net/gml\">\n"; 
					contextgml = contextgml + "<feature:features xmlns:feature=\"http://mapserver.gis.umn.edu/mapserver\" fid=\"OpenLayers.Feature.Vector_1508\">";
					contextgml = contextgml + "<feature:geometry><gml:Polygon><gml:outerBoundaryIs><gml:LinearRing><gml:coordinates decimal=\".\" cs=\",\" ts=\" \">";
					contextgml = contextgml + westv+","+southv+ " ";
					contextgml = contextgml + westv+","+northv+ " ";
					contextgml = contextgml + eastv+","+northv+ " ";
					contextgml = contextgml + eastv+","+southv+ " ";
					contextgml = contextgml + westv+","+southv;
					contextgml = contextgml + "</gml:coordinates></gml:LinearRing></gml:outerBoundaryIs></gml:Polygon></feature:geometry>";
					contextgml = contextgml + "</feature:features></gml:featureMember></wfs:FeatureCollection>";
			    	BufferedWriter br = null;

					// The file is opened for writing whether or not it already exists, and
					// FileWriter overwrites any existing content.
					if (!gmlfileName.exists())
					{
						if (gmlfileName.createNewFile())
						{
							br = new BufferedWriter(new FileWriter(gmlfileName));
						}
					}
					else
					{
						br = new BufferedWriter(new FileWriter(gmlfileName));
					}					
					br.write(contextgml);
					br.close();
				}				
				SimpleDateFormat datef=new SimpleDateFormat("yyyyMMddHHmmss");
		        Calendar now = Calendar.getInstance();
		        String datestr = datef.format(now.getTime());
		        Random ri = new Random();
				int rinti = Math.abs(ri.nextInt());
				// The output name combines year, a per-second timestamp and a random number, so
				// requests in the same second are unlikely to collide.
				String tifname = "CDL"+year+"_clip_"+datestr+"_"+Integer.toString(rinti)+".tif";
				// gdalwarp
				gdalwarpcmd = "/opt/local/bin/gdalwarp -q -srcnodata None -dstnodata None -te ";
				gdalwarpcmd = gdalwarpcmd + westv +" "+southv+" "+ eastv+" "+northv+ " ";
				gdalwarpcmd = gdalwarpcmd + "/usr/local/apache2/cgi-bin/cdl/mosaic_"+year+".tif ";
				gdalwarpcmd = gdalwarpcmd + nass_data_cache+"/"+tifname;
				File dir = new File("/var/tmp");
				ProcessInfo pi = null;
				// A failure here only records the message; execution continues to gdal_rasterize,
				// and the check on responsestr decides the reply.
				try {
					pi = SysRun.runSysProcess(gdalwarpcmd, null, dir, false); 
				} catch (Exception e) {
					System.out.println("run gdalwarp Exception: " + e.getMessage());
					responsestr = "Error: "+e.getMessage();
				}
				// pi stays null when runSysProcess threw, so only a completed run is checked for a
				// non-zero exit.
				if (pi != null && pi.exitVal != 0) {
					System.out.println("run gdalwarpError: " + pi.stderr);
					responsestr = "Error: " + pi.stderr;					
				}
				String gdalrasterizecmd="";
				// create the mask
				if(fipsgml)
				{
					// -i inverts the burn, so pixels outside the polygon of the named layer are
					// set to 0 in the clipped file in place; the layer name must match the GML,
					// e.g. conus_counties_d for a five-character FIPS code.
					gdalrasterizecmd = "/opt/local/bin/gdal_rasterize -i -burn 0 "+ gmlfilename+" -l "+(fips.length()==5 ? "conus_counties_d " : "conus_states_d ")+nass_data_cache+"/"+tifname;
				}
				else
				{
					gdalrasterizecmd = "/opt/local/bin/gdal_rasterize -i -burn 0 "+ gmlfilename+" -l features "+nass_data_cache+"/"+tifname;
				}
				try {
					pi = SysRun.runSysProcess(gdalrasterizecmd, null, dir, false); 
				} catch (Exception e) {
					System.out.println("run gdal_rasterize Exception: " + e.getMessage());
					responsestr = "Error: "+e.getMessage();
				}
				if (pi != null && pi.exitVal != 0) {
					System.out.println("run gdal_rasterize Error: " + pi.stderr);
					responsestr = "Error: " + pi.stderr;					
				}
				// An error from either GDAL step, even when the other succeeded, yields a text
				// reply instead of the file.
				if(!responsestr.equalsIgnoreCase(""))
				{
					printResponse(response, responsestr);
				}
				else
				{					
					String responsefile = nass_data_cache+"/"+tifname;
					File tiffileName = new File(responsefile);
					int length = (int)tiffileName.length();
					System.out.println("File length: "+ length);
					// Clearing headers and buffered output first keeps the binary body free of
					// earlier content.
					response.reset();
					response.resetBuffer();
					ServletOutputStream outputstream = response.getOutputStream();
					response.setContentType("application/octet-stream");
					// The suggested filename is the full cache path, not only the tif name.
					response.setHeader("Content-Disposition","attachment; filename=\""+responsefile+"\"");
					byte[] bbuf = new byte[4096];
					DataInputStream inputstream = new DataInputStream(new FileInputStream(tiffileName));
					// length is reused as the byte count of each read; the loop ends when read
					// returns -1.
					while ((inputstream != null) && ((length = inputstream.read(bbuf))!= -1)) {
						outputstream.write(bbuf, 0, length);
					}			
					inputstream.close();
					outputstream.flush();
					outputstream.close();				
				}
			}
		}		
	}

	/**
	 * The doPost method of the servlet. <br>
	 * 
	 * This method is called when a form has its tag value method equals to post.
	 * 
	 * @param request the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @throws ServletException if an error occurred
	 * @throws IOException if an error occurred
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		doGet(request,response);
	}

	/**
	 * Initialization of the servlet. <br>
	 * 
	 * @throws ServletException if an error occurs
	 */
	public void init() throws ServletException {
	}
	/**
	 * Writes the text as text/html and closes the writer, so callers must not write to the
	 * response afterwards.
	 */
	public void printResponse(HttpServletResponse response, String content) throws IOException
	{
		PrintWriter responseout = response.getWriter();
		System.out.println(content);
		response.setContentType("text/html");				
		responseout.println(content);
		responseout.close();		
	}

}
