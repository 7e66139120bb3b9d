/*
 * Exports an area of interest as GML or a zipped shapefile and replies with a short object literal
 * that names the produced file or carries an error message. Paths come from
 * NDVIDownload.properties: the conversion tool, the cache folder that receives outputs, and the
 * working directory for external commands. A nonzero selfips code selects a county, district or
 * state boundary. If that boundary is not cached under the gmlt folder, it is fetched from a WFS
 * service straight into the output file; otherwise the cached GML is served or converted. A code
 * of "0" saves the client-supplied context_xml as GML and converts it the same way.
 */
package edu.branovex.csiss.geobrain.utils;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;

public class ExportAOI extends HttpServlet {



	private static final long serialVersionUID = 9161216854893545683L;

	/**
	 * Destruction of the servlet. <br>
	 */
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

		// The properties are reloaded on every request, so edits apply without a restart; a
		// missing file makes doGet throw.
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(getServletContext().getRealPath("/NDVIDownload.properties"))) {
			p.load(in);
		}

		String OGR2OGR = p.getProperty("OGR2OGRDIR", "");
		String NASS_DATA_CACHE = p.getProperty("NASS_DATA_CACHE", "");
		String TEMPDIR = p.getProperty("TMPDIR", "");		


		// The trailing separator lets the names below be built by plain concatenation inside the
		// cache folder.
		if (!NASS_DATA_CACHE.endsWith(File.separator)){
			NASS_DATA_CACHE += File.separator;
		}

		String contextgml = request.getParameter("context_xml");
		String fips = request.getParameter("selfips");
		String outputfmt = request.getParameter("aoioutputformat");

		// The random suffix names this request's files, e.g. Veg_12345.gml and Veg_12345.zip in
		// the cache folder.
		Random r1 = new Random();
		int rint = Math.abs(r1.nextInt());
		String rstr = "Veg_" + Integer.toString(rint);
		String outputfilename = NASS_DATA_CACHE+rstr;
		String gmlfilename = NASS_DATA_CACHE+rstr+".gml";

		String responsestr = null;
		// Only GML or SHP (any case) is accepted; any other format is answered with an error
		// before any file is written.
		if (outputfmt.equalsIgnoreCase("GML")){
			outputfilename = outputfilename+".gml";
		}
		else if(outputfmt.equalsIgnoreCase("SHP"))
			outputfilename = outputfilename+".zip";
		else{
			responsestr = "{success:false, msg:'The output format is not supported.'}";
			response.setContentType("text/html");
			response.getWriter().println(responsestr);
			return;
		}

		ProcessInfo pi = null;
		File dir = new File(TEMPDIR);

		if (!fips.equalsIgnoreCase("0")){
			//use WFS to get district gml
			gmlfilename = NASS_DATA_CACHE+"gmlt/"+fips+".gml";
			//the boundary files are read from the gmlt folder only
			if (!new File(gmlfilename).toPath().normalize().startsWith(NASS_DATA_CACHE+"gmlt"))
				throw new IOException("The input code is wrong, please check.");

			// gmlfilename now points to the cached boundary, e.g. /data/gmlt/06.gml for cache
			// /data/ and code 06. The check above rejects a code such as ../x whose normalized
			// path leaves gmlt.
			File gmlfileName = new File(gmlfilename);

			// On a cache miss, the download is written to this request's Veg_ output file and the
			// gmlt folder is left unchanged.
			if (!gmlfileName.exists()){				
				String urlstr;
				// GML requests use the wms_conustiger endpoint with bare layer names. Shapefile
				// requests use the cdlgeoserver WFS with tiger: layers and SHAPE-ZIP output, so
				// the download is already the zip the client receives.
				if (outputfmt.equalsIgnoreCase("GML")){
					urlstr = p.getProperty("HOSTSERVERNAME", "") + "/cgi-bin/wms_conustiger?version=1.0.0&service=WFS&request=GetFeature&typename=";
				}
				else{
					urlstr = p.getProperty("HOSTSERVERNAME", "") + "/cdlgeoserver/wfs?version=1.0.0&service=WFS&request=GetFeature&typename=";

				}


				// The code's length selects the layer and attribute: 5 digits match county FIPS, 4
				// match STASD_A, and 2 match STATE_FIPS. Any other length throws out of doGet.
				if (fips.length()==5){
					//county
					if (outputfmt.equalsIgnoreCase("GML")){
						urlstr += "conus_counties_d&filter=";
					urlstr += "<Filter><PropertyIsEqualTo><PropertyName>FIPS</PropertyName><Literal>";

					}
					else{
						urlstr += "tiger:conus_counties_d&filter=";
						urlstr += "<Filter><PropertyIsEqualTo><PropertyName>FIPS</PropertyName><Literal>";
					}
					
				}
				else if (fips.length()==4){
					//asd
					if (outputfmt.equalsIgnoreCase("GML")){
						urlstr += "usa_asds_d&filter=";
						urlstr += "<Filter><PropertyIsEqualTo><PropertyName>STASD_A</PropertyName><Literal>";

					}
					else{
						urlstr += "tiger:usa_asds_d&filter=";
						urlstr += "<Filter><PropertyIsEqualTo><PropertyName>STASD_A</PropertyName><Literal>";
					}
					
				}
				else if (fips.length()==2){
					//state
					if (outputfmt.equalsIgnoreCase("GML")){
						urlstr += "conus_states_d&filter=";
					urlstr+="<Filter><PropertyIsEqualTo><PropertyName>STATE_FIPS</PropertyName><Literal>";

					}
					else{
						urlstr += "tiger:conus_states_d&filter=";
						urlstr+="<Filter><PropertyIsEqualTo><PropertyName>STATE_FIPS</PropertyName><Literal>";
					}
					
				}

				else{
					throw new IOException("The input code is wrong, please check.");
				}

				// The code is XML-escaped and then URL-encoded before it is placed inside the
				// filter literal.
				urlstr += URLEncoder.encode(StringEscapeUtils.escapeXml10(fips), "UTF-8");
				
				urlstr+="</Literal></PropertyIsEqualTo></Filter>";
				
				if (outputfmt.equalsIgnoreCase("GML"))
					urlstr +="&outputformat=GML2";
				else
					urlstr +="&outputformat=SHAPE-ZIP"; 

				System.out.println("getFeature Request: "+urlstr);

				URL u = new URL(urlstr);
				HttpURLConnection  huc =  (HttpURLConnection)u.openConnection (); 

				// On any non-200 status the body is not read and no output file is created; only
				// the error reply is set.
				if (huc.getResponseCode()==HttpURLConnection.HTTP_OK){

					BufferedInputStream in = new BufferedInputStream(huc.getInputStream());
					FileOutputStream fos = new FileOutputStream(outputfilename);

					int bytesRead=0;
					byte [] buffer = new byte[2048];

					while ((bytesRead = in.read(buffer)) > 0) {
						fos.write(buffer, 0, bytesRead);
					}

					fos.flush();
					System.out.println("Finished downloading "+urlstr+" to "+outputfilename);

					in.close();
					fos.close();
				}
				else{

					responsestr = "{success:false, msg:'Failed to get gml.'}";
				}
			}
			else{ //gmlfile exists
				// For a cache hit in GML, the reply names the cached file itself and nothing is
				// copied.
				if (outputfmt.equalsIgnoreCase("GML"))
					outputfilename = gmlfilename;
				else{
					//reporject and output shapefile
					String shpfilename = outputfilename.replaceAll(".zip", ".shp");
					String shxfilename = outputfilename.replaceAll(".zip", ".shx");
					String prjfilename = outputfilename.replaceAll(".zip", ".prj");
					String dbffilename = outputfilename.replaceAll(".zip", ".dbf");

					//use a_srs, assume the gml file always use aea
					String[] ogr2ogrcmd = { OGR2OGR, "-f", "ESRI Shapefile", "-a_srs", "+proj=aea +lat_1=29.5 +lat_2=45.5 +lat_0=23 +lon_0=-96 +x_0=0 +y_0=0 +ellps=GRS80 +datum=NAD83 +units=m +no_defs", shpfilename, gmlfilename };

					// The conversion writes Veg_12345.shp with its .shx, .prj and .dbf beside it;
					// -a_srs labels the data with the Albers definition without transforming
					// coordinates. zip -jq then packs the four files into Veg_12345.zip without
					// folder paths. zip runs even after a nonzero conversion exit, and a later
					// failure or exception message replaces an earlier one.
					try {

						System.out.println("Transform GML to SHP: "+String.join(" ", ogr2ogrcmd));
						pi = SysRun.runSysProcess(ogr2ogrcmd, null, dir, false);
						if (pi.exitVal!=0)
							responsestr="{success:false, msg:'Failed to reproject gml file.'}";

						//compress all file
						String zipcmd = "zip -jq "+outputfilename +" "+shpfilename+" "+shxfilename+" "+prjfilename+" "+dbffilename;


						System.out.println("Compress SHP: "+zipcmd);

						pi = SysRun.runSysProcess(zipcmd, null, dir, false);
						if (pi.exitVal!=0)
							responsestr="{success:false, msg:'Failed to compress ESRI Shapefile.'}";
					} catch (Exception e) {
						responsestr = "{success:false, msg:'"+e.getMessage()+"'}";
					}

				}

			}
		}//not state direct the context gml to shapefile
		else{

			// With code "0", the client's context_xml is written to the new Veg_ GML file,
			// replacing any earlier content.
			File gmlfileName = new File(gmlfilename);
			BufferedWriter bw = null;
			if (!gmlfileName.exists()){
				if (gmlfileName.createNewFile())
					bw = new BufferedWriter(new FileWriter(gmlfileName));
			}
			else{
				bw = new BufferedWriter(new FileWriter(gmlfileName));
			}


			bw.write(contextgml);
			bw.close();

			System.out.println("Save GML string to "+gmlfilename);


			// For shapefile output, the sibling names are derived from the .gml name and the same
			// conversion-then-zip sequence runs, here as a single command string.
			if (outputfmt.equalsIgnoreCase("GML"))
				outputfilename = gmlfilename;
			else{
				String shpfilename = gmlfilename.replaceAll(".gml", ".shp");
				String shxfilename = gmlfilename.replaceAll(".gml", ".shx");
				String prjfilename = gmlfilename.replaceAll(".gml", ".prj");
				String dbffilename = gmlfilename.replaceAll(".gml", ".dbf");



				String ogr2ogrcmd = OGR2OGR+" -f \"ESRI Shapefile\" -a_srs \"+proj=aea +lat_1=29.5 +lat_2=45.5 +lat_0=23 +lon_0=-96 +x_0=0 +y_0=0 +ellps=GRS80 +datum=NAD83 +units=m +no_defs\" "+shpfilename+" "+gmlfilename;
				try {

					System.out.println("Transform GML to SHP: "+ogr2ogrcmd);
					pi = SysRun.runSysProcess(ogr2ogrcmd, null, dir, false);
					if (pi.exitVal!=0)
						responsestr="{success:false, msg:'Failed to reproject gml file.'}";

					//compress all file
					String zipcmd = "zip -jq "+outputfilename +" "+shpfilename+" "+shxfilename+" "+prjfilename+" "+dbffilename;

					System.out.println("Compress SHP: "+zipcmd);
					pi = SysRun.runSysProcess(zipcmd, null, dir, false);
					if (pi.exitVal!=0)
						responsestr="{success:false, msg:'Failed to compress ESRI Shapefile.'}";

				} catch (Exception e) {
					responsestr = "{success:false, msg:'"+e.getMessage()+"'}";
				}


			}
		}

		// A null responsestr means no step reported failure; the reply carries the full
		// server-side path, e.g. {success:true, filename:'/data/Veg_12345.zip'}.
		if (responsestr == null)
			responsestr = "{success:true, filename:'"+outputfilename+"'}";

		//response

		System.out.println(responsestr);
		// Success and error replies alike are sent as text/html.
		response.setContentType("text/html");
		
		System.out.println(responsestr);
		PrintWriter out = response.getWriter();
		out.println(responsestr);
		out.close();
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
		doGet(request, response);

	}

}
