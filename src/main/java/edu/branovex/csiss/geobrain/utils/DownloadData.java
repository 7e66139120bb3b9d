/*
 * Serves a clip-and-download request: doGet reads the request parameters and sends them to
 * downloadCropFraction when type is CropFraction, or otherwise to downloadVIs, then writes the
 * HTML-escaped reply string. Both download paths load NDVIDownload.properties from the web app
 * root for tool paths and folders. They write the posted GML polygon into the cache's gml folder
 * under a random name and may reproject it with ogr2ogr. They then cut a source GeoTIFF to the
 * bounds with gdalwarp and mask everything outside the polygon with gdal_rasterize. downloadVIs
 * can first build missing derived index rasters and their map files from NDVI inputs.
 */
package edu.branovex.csiss.geobrain.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Holds no fields: every request loads its own Properties and works on its own random file names,
 * so concurrent requests share only the files on disk.
 */
public class DownloadData extends HttpServlet {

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
	 * @param request
	 *            the request send by the client to the server
	 * @param response
	 *            the response send by the server to the client
	 * @throws ServletException
	 *             if an error occurred
	 * @throws IOException
	 *             if an error occurred
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// type and period must be present, because equals is called on both; a missing parameter
		// throws NullPointerException before any work is done.
		String type = request.getParameter("type");
		String period = request.getParameter("period");
		String date ="";
		// The date parameter depends on period: Daily reads datefield and any other period reads
		// dateselector. The value may hold several comma-separated dates.
		if (period.equals("Daily")) {
			date = request.getParameter("datefield");
		}else {
			date = request.getParameter("dateselector");
		}
		String contextgml = request.getParameter("context_xml");
		String projection = request.getParameter("projection");
		String boundstr = request.getParameter("bound_str");
		String year = request.getParameter("year");
		String croptype = request.getParameter("ifccroptype");
		String responsestr = "";
		// Only the exact, case-sensitive value CropFraction takes the crop path; every other type,
		// unknown ones included, goes to downloadVIs.
		if (type.equals("CropFraction")) {
			responsestr = downloadCropFraction(type, croptype, year, contextgml, projection, boundstr);
		}else {
			responsestr = downloadVIs(type, period, date, contextgml, projection, boundstr);
		}
		response.setContentType("text/html");
		// The log shows the raw reply. On the wire, escapeHtml4 turns characters such as
		// ampersands, angle brackets and double quotes into entities, while single quotes and
		// braces pass through unchanged.
		System.out.println(responsestr);
		PrintWriter out = response.getWriter();
		out.println(StringEscapeUtils.escapeHtml4(responsestr));
		out.close();
	}

	/**
	 * The doPost method of the servlet. <br>
	 * 
	 * This method is called when a form has its tag value method equals to
	 * post.
	 * 
	 * @param request
	 *            the request send by the client to the server
	 * @param response
	 *            the response send by the server to the client
	 * @throws ServletException
	 *             if an error occurred
	 * @throws IOException
	 *             if an error occurred
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// POST is handled exactly as GET and reads the same parameter names.
		doGet(request, response);
	}

	/**
	 * Initialization of the servlet. <br>
	 * 
	 * @throws ServletException
	 *             if an error occurs
	 */
	public void init() throws ServletException {
	}

	/**
	 * Builds one clipped GeoTIFF per requested date and returns the reply string. The bounds come
	 * from bound_str as west,south,east,north in the native projection, and they are replaced by
	 * the GML extent when the GML is reprojected. Any failure after the properties load ends the
	 * whole request with a success:false reply, so later dates are not processed.
	 */
	private String downloadVIs(String type, String period, String date,
			String contextgml, String projection, String boundstr) {
		// boundstr needs at least four comma-separated numbers; fewer throws
		// ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException, both
		// before any file is written.
		String[] boundarr = boundstr.split(",");
		double westv = Double.parseDouble(boundarr[0]);
		double southv = Double.parseDouble(boundarr[1]);
		double eastv = Double.parseDouble(boundarr[2]);
		double northv = Double.parseDouble(boundarr[3]);

		Vector<String> datelist = new Vector<String>();
		// Each comma-separated piece becomes one date. An empty date string still yields one empty
		// entry, which then fails to parse inside the loop and produces a success:false reply.
		String[] dates = date.split(",");
		int iLen = dates.length;
		for (int i = 0; i < iLen; i++) {
			datelist.add(dates[i]);
		}

		Random r1 = new Random();
		// rstr keys this request's GML files and the tar name. Math.abs leaves Integer.MIN_VALUE
		// negative, so in that one case the name starts with a minus sign.
		int rint = Math.abs(r1.nextInt());
		String rstr = Integer.toString(rint);
		Properties p = new Properties();
		try {
			// getRealPath maps the web-app-root file to disk. If the file cannot be read, the bare
			// exception message is returned instead of the success:false form.
			p.load(new FileInputStream(getServletContext().getRealPath("/NDVIDownload.properties")));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return e1.getMessage();
		} catch (IOException e1) {
			e1.printStackTrace();
			return e1.getMessage();
		}
		// NATIVEPROJ is uppercased, and the request projection is uppercased in the test below, so
		// the comparison ignores case: epsg:4326 and EPSG:4326 match.
		String nativeProjection = p.getProperty("NATIVEPROJ", "EPSG:4326").toUpperCase();  //For WGS84
		String nass_data_cache = p.getProperty("NASS_DATA_CACHE", "");
		// Tells gdalwarp, through -te_srs, which projection the four bound values are in. It
		// starts as the native projection and switches to the request projection when the GML is
		// reprojected.
		String boundsProjection = nativeProjection;
		// The cache's gml subfolder must already exist; only the file itself is created here, and
		// createNewFile throws when the parent folder is missing.
		String gmlfilename = nass_data_cache + "/gml/" + rstr + ".xml";
		File gmlfileName = new File(gmlfilename);
		BufferedWriter br = null;
		try {
			// An existing file with the same random name is overwritten. If createNewFile returns
			// false, br stays null and the write below throws, which the catch turns into a
			// success:false reply.
			if (!gmlfileName.exists()) {
				if (gmlfileName.createNewFile())
					br = new BufferedWriter(new FileWriter(gmlfileName));
			}
			else {
				br = new BufferedWriter(new FileWriter(gmlfileName));
			}
			// The posted GML is written as given and later becomes the mask source for
			// gdal_rasterize, so it is closed before any tool reads it.
			br.write(contextgml);
			br.close();

			System.out.print("projection=" + projection);
			//Reproject the gml file if projection parameter starts with EPSG code and differs from the native projection.
			if(projection.toUpperCase().startsWith("EPSG") && !projection.toUpperCase().equals(nativeProjection)) {
				String reprojgmlfilename = nass_data_cache + "/gml/" + rstr +"_result.gml";
				String ogr2ogrdir = p.getProperty("OGR2OGRDIR", "");
				// ogr2ogr takes the destination before the source, so the reprojected file comes
				// first and the original GML last. The source projection is NATIVEPROJ, so the
				// posted GML is taken to be in that projection.
				String[] reprojgmlcmd = { ogr2ogrdir, "-f", "GML", "-s_srs", nativeProjection, "-t_srs", projection, reprojgmlfilename, gmlfilename };
				ProcessInfo pi = null;
				String tmpdir = p.getProperty("TMPDIR", "");
			    File dir = new File (tmpdir);
			   	// Tools run with TMPDIR as their working folder; a nonzero exit is a failure and
			   	// aborts before any raster work.
			   	pi = SysRun.runSysProcess(reprojgmlcmd, null, dir, false);
				if(pi.exitVal != 0) {
					throw new Exception("Failed to reproject gml file.");
				}
				// From here on the mask file is the reprojected one, so gdal_rasterize later uses
				// polygons in the request projection.
				gmlfilename = reprojgmlfilename;
				System.out.println("Reporject gml sucessfully, result is " + reprojgmlfilename);
				String gmlextent = GetGMLExtent.getGMLExtent(gmlfilename);
				// GetGMLExtent reports failure by returning text that contains Error: rather than
				// by throwing, so the substring is checked before parsing.
				if (gmlextent.indexOf("Error:") != -1) {
					throw new Exception("Error: Failed to get extetnt of gml file.");
				}
				System.out.println( gmlextent);
				// The extent is read as west,south,east,north and replaces the request bounds. For
				// example, 100,200,300,400 sets westv to 100 and northv to 400, and these values
				// are now in the request projection.
				String[] temparr = gmlextent.split(",");
				westv = Double.parseDouble(temparr[0]);
				southv = Double.parseDouble(temparr[1]);
				eastv = Double.parseDouble(temparr[2]);
				northv = Double.parseDouble(temparr[3]);
				boundsProjection = projection;
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			// A failure while saving or reprojecting the GML returns early, before any raster or
			// archive is made.
			return "{success:false, msg:'" + e.getMessage() + "'}";
		}


		// Used only when more than one date is requested: the tar command collects each clipped
		// file and writes the archive into the cache root.
		String packagefilename = "polygonclip_" + rstr + ".tar.gz";
		Vector<String> packcmd = new Vector<String>(Arrays.asList("tar", "zcf", nass_data_cache + "/" +packagefilename));
		String responsestr = "";
		String responsefile = "";
		String responsefilename = "";
		try {
			int len = datelist.size();
			for(int i=0; i<len; i++) {
				String sDate = datelist.get(i);
				// A fresh timestamp and random number for each date keep output names apart, both
				// between dates of one request and between requests in the same second.
				SimpleDateFormat datef = new SimpleDateFormat("yyyyMMddHHmmss");
				Calendar now = Calendar.getInstance();
				String datestr = datef.format(now.getTime());

				Random ri = new Random();
				int rinti = Math.abs(ri.nextInt());
				String year="", month="", day="";
				String sBegindate ="";
				String sEnddate = "";
				String week="";
				String begin_year="", begin_month="", begin_day="";
				String end_year="", end_month="", end_day="";
				String tifname = "";
				// Daily dates are month/day/year. With type NDVI, 06/15/2020 gives year 2020,
				// month 06, day 15 and a name like NDVI_20200615_clip_<timestamp>_<random>.tif.
				if (period.equals("Daily")) {
					String[] Dates = sDate.split("/");
					year = Dates[2]; 
					month = Dates[0]; 
					day = Dates[1]; 
					tifname = type + "_" + year + month + day +"_clip_" + datestr + "_" + Integer.toString(rinti) + ".tif";
				}
				else {
					// Other periods expect an underscore-separated value whose fields 2, 3 and 4
					// are the week, the begin date and the end date, each date as year.month.day;
					// the first two fields are unused. For a_b_23_2020.06.01_2020.06.07, week is
					// 23, begin is 2020.06.01 and end is 2020.06.07.
					String[] Dates = sDate.split("_");
					week = Dates[2];
					sBegindate = Dates[3];
					sEnddate = Dates[4];
					// The dot is escaped because split takes a regular expression, in which a bare
					// dot matches any character.
					String[] Begindates = sBegindate.split("\\.");
					String[] Enddates = sEnddate.split("\\.");
					begin_year = Begindates[0];
					begin_month = Begindates[1];
					begin_day = Begindates[2];
					end_year = Enddates[0];
					end_month = Enddates[1];
					end_day = Enddates[2];
					String type_new="";
					// This mapping affects only the output file name: NDVI, VCI and MVCI keep
					// their names, RNDVI becomes RVCI, and every other type, RMNDVI included,
					// becomes RMVCI.
					if (type.equals("NDVI") || type.equals("VCI") || type.equals("MVCI")) {
						type_new=type;
					} else if (type.equals("RNDVI")){
						type_new="RVCI";
					} else {
						type_new="RMVCI";
					}
					tifname = type_new + "_" + week + "_" +begin_year + begin_month + begin_day + "_" + end_year +end_month + end_day +"_clip_" + datestr + "_" + Integer.toString(rinti) + ".tif";
				}

				// The gdalwarp arguments are built first, and the input and output paths are
				// appended last in source-then-destination order. -te gives the clip box, read in
				// boundsProjection through -te_srs.
				String gdalwarpdir = p.getProperty("GDALWARPDIR", "");
				Vector<String> gdalwarpcmd = new Vector<String>(Arrays.asList(gdalwarpdir, "-t_srs", projection, "-q", "-srcnodata", "None", "-dstnodata", "None", "-te_srs", boundsProjection, "-te", "" + westv, "" + southv, "" + eastv, "" + northv));
				String datadir = p.getProperty("DATADIR", "");
				// Daily data lives under DATADIR_DAILY, which replaces the DATADIR read above. No
				// separator is inserted before the period, so the path is DATADIR_DAILY +
				// daily/ndvi/2020/NDVI2020.06.15.tif.
				if (period.equals("Daily")) {
					datadir = p.getProperty("DATADIR_DAILY", "");
					String period_l = period.toLowerCase();
					String type_l = type.toLowerCase();
					// inside throws if the normalized path is not under datadir, and its message
					// then becomes the success:false reply.
					gdalwarpcmd.add(inside(datadir, datadir + period_l + "/" + type_l + "/" + year + "/" + type + year + "."+ month + "." + day + ".tif"));
				}
				else {
					String period_l = period.toLowerCase();
					String type_l = type.toLowerCase();
					// RNDVI rasters are computed from two NDVI rasters and cached under datadir.
					// The block runs only when the output TIFF is missing, so later requests reuse
					// the file.
					if (type_l.equals("rndvi")) {
						String tif_out_name = type_l +"_"+ week +"_"+ sBegindate +"_"+ sEnddate +".tif";
						String tif_out= datadir + "/" + period_l + "/" + type_l +"/"+begin_year +"/" + tif_out_name;
						String tif_out_dir= datadir + "/" + period_l + "/" + type_l +"/"+begin_year +"/";

						File outputtiffile=new File(inside(datadir, tif_out));
						if (!outputtiffile.exists()){
							// The current input is the NDVI raster for the same week and dates in
							// the begin year's folder.
							String tif1_name = "ndvi" +"_"+ week +"_"+ sBegindate +"_"+ sEnddate +".tif";
							String tif1 = datadir+"/"+period_l+"/"+ "ndvi" + "/" + begin_year +"/"+ tif1_name;

							String generateDatebyWeekdir = p.getProperty("GENERATEDATEBYWEEKDIR", "");
							// The external date tool is asked for the matching period of the
							// previous year; begin_year must be numeric or parseInt throws.
							int year_int_previous = Integer.parseInt(begin_year)-1;
							String year_previous= String.valueOf(year_int_previous);
							String flag;
							// weekly, in any letter case, gives the week flag; every other period
							// gives biweek.
							if (period_l.equalsIgnoreCase("weekly")) {
									flag = "week";
							} else {
									flag = "biweek";
							}
							String[] generateDatebyWeekcmd = { generateDatebyWeekdir, year_previous, week, flag };

							ProcessInfo pi = null;
							String tmpdir = p.getProperty("TMPDIR", "");
						    File dir = new File (tmpdir);
							pi = SysRun.runSysProcess(generateDatebyWeekcmd, null, dir, false);
						    // generateDatebyWeek signals success with exit code 1
						    if (pi.exitVal !=1 ) throw new Exception("run generateDatebyWeek Error: " + pi.stderr);
						    System.out.println( pi.stdout);

						    // The trimmed stdout must read week_begin_end. Fields are taken by
						    // position, so output with fewer than three parts throws
						    // ArrayIndexOutOfBoundsException.
						    String date_previous = pi.stdout.trim();
						    String[] arr = date_previous.split("_"); 
						    String week_previous = arr[0];
						    String begindate_previous = arr[1];
						    String enddate_previous = arr[2];

						    String tif2_name = "ndvi" +"_"+ week_previous +"_"+ begindate_previous +"_"+ enddate_previous +".tif";
						    // The previous NDVI raster is looked up in the previous year's folder,
						    // under the week and dates that the tool printed.
						    String tif2 = datadir+"/"+period_l+"/"+ "ndvi" + "/" + year_previous +"/"+ tif2_name;
								
							System.out.println(tif1);
						    System.out.println(tif2);
						    System.out.println(tif_out);
							File inputtif1file=new File(tif1);
							File inputtif2file=new File(tif2);
							// Both NDVI inputs must exist before a folder is made or a tool is
							// run, so a missing input leaves nothing on disk.
							if (!inputtif1file.exists() || !inputtif2file.exists() ) throw new Exception("Error: NDVI file does not exist!");
							File outputtifdir=new File(tif_out_dir);
							// The year folder is created through SysRun.mkdir when it is missing,
							// and a nonzero return aborts.
							if (!outputtifdir.isDirectory()){
								int iReturn = SysRun.mkdir(tif_out_dir, dir);
								if (iReturn != 0 ) throw new Exception("run mkdir Error");  
				        	 } 
							String rndvigtifdir = p.getProperty("RNDVIGTIFDIR", "");
							// The tool takes the two inputs first and the output path last.
							String[] rndvigtifcmd = { rndvigtifdir, tif1, tif2, tif_out };
							System.out.println(String.join(" ", rndvigtifcmd));
							pi = SysRun.runSysProcess(rndvigtifcmd, null, dir, false);
							if (pi.exitVal !=0 ) throw new Exception("run rndvigtif Error: " + pi.stderr);

							//output map file
							String layername = period+"_"+type+"_"+week+"_"+sBegindate+"_"+sEnddate;
							// The map-file text is built line by line. It defines one raster layer
							// whose DATA is the output TIFF name, resolved against SHAPEPATH,
							// which is the year folder the TIFF was written to.
							String mapcontent = "";
							mapcontent = mapcontent + "MAP" + "\n";
							mapcontent = mapcontent + " NAME " + "\""+layername+"\"" +"\n";
							mapcontent = mapcontent + " STATUS ON" +"\n";
							mapcontent = mapcontent + " SIZE 600 400" +"\n";
							mapcontent = mapcontent + " UNITS DD" +"\n";
							String shapepath= datadir+"/"+period_l+"/"+type_l+"/"+begin_year;
							mapcontent = mapcontent + " SHAPEPATH " +"\""+shapepath+"\""+"\n";
							// The same fixed extent is written at both map and layer level,
							// together with a fixed projection.
							String xmin="-3987459.135"; String ymin="168311.354"; String xmax="4472862.725"; String ymax="4177587.947";
							mapcontent = mapcontent + " EXTENT " +xmin+ " "+ymin+ " "+ xmax+ " " +ymax +"\n";
							mapcontent = mapcontent + " PROJECTION" +"\n";
							mapcontent = mapcontent + "  \"init=epsg:102004\"" +"\n";
							mapcontent = mapcontent + " END" +"\n";
							mapcontent = mapcontent + " #background color" +"\n";
							mapcontent = mapcontent + " IMAGECOLOR 255 255 255" +"\n";
							mapcontent = mapcontent + " MAXSIZE 4096" +"\n";
							mapcontent = mapcontent + " LAYER" +"\n";
							mapcontent = mapcontent + "  NAME " +"\""+layername+"\""+"\n";
							mapcontent = mapcontent + "  DATA " + "\""+tif_out_name+"\"" + "\n";
							mapcontent = mapcontent + "  METADATA" +"\n";
							mapcontent = mapcontent + "     \"wms_title\" "+"\""+layername+"\""+"\n";
							mapcontent = mapcontent + "     \"wms_srs\" \"EPSG:4326 EPSG:102004\"" +"\n";
							mapcontent = mapcontent + "  END" +"\n";
							mapcontent = mapcontent + "  STATUS ON" +"\n";
							mapcontent = mapcontent + "  TYPE RASTER" +"\n";
							mapcontent = mapcontent + "  OFFSITE 255 255 255" +"\n";
							mapcontent = mapcontent + "  CLASSITEM \"[pixel]\"" + "\n";

							// The RNDVI map includes the RNDVI legend file inside its layer.
							String legendName = "/usr/local/apache2/cgi-bin/ndvi/Legend_rndvi.map";
							mapcontent = mapcontent + "  INCLUDE " + "\"" + legendName + "\"" + "\n";

							mapcontent = mapcontent + "  PROJECTION" +"\n";
							mapcontent = mapcontent + "   \"init=epsg:102004\"" +"\n";
							mapcontent = mapcontent + "  END" +"\n";
							mapcontent = mapcontent + "  EXTENT "+xmin+ " "+ymin+ " "+ xmax+ " " +ymax +"\n";
							mapcontent = mapcontent + " END" +"\n";
							mapcontent = mapcontent + " LEGEND" +"\n";
							mapcontent = mapcontent + "  STATUS ON" +"\n";
							mapcontent = mapcontent + "  KEYSIZE 16 10" +"\n";
							mapcontent = mapcontent + "  TRANSPARENT ON" +"\n";
							mapcontent = mapcontent + "  LABEL" +"\n";
							mapcontent = mapcontent + "   # TYPE TRUETYPE" +"\n";
							mapcontent = mapcontent + "   # FONT 'arial'" +"\n";
							mapcontent = mapcontent + "   SIZE small" +"\n";
							mapcontent = mapcontent + "  #OUTLINECOLOR 128 128 128" +"\n";
							mapcontent = mapcontent + "  #IMAGECOLOR 255 255 255" +"\n";
							mapcontent = mapcontent + "  END" +"\n";
							mapcontent = mapcontent + " END" +"\n";
							mapcontent = mapcontent + "END";

							// The map file sits next to the TIFF and shares its base name, for
							// example rndvi_23_2020.06.01_2020.06.07.map.
							String mapname= datadir+"/"+period_l+"/"+type_l+"/"+begin_year+"/"+  type_l+"_"+week +"_"+ sBegindate +"_"+ sEnddate + ".map";

							File mapfile = new File(mapname);
							// createNewFile returns false when the file already exists, so an
							// existing map file is left unchanged.
							if (mapfile.createNewFile()) {
								br = new BufferedWriter(new FileWriter(mapfile));
								br.write(mapcontent);
								br.close();
							}
						}

					}  
					// RMNDVI follows the same on-demand pattern but pairs the week's NDVI with a
					// per-week median raster. It uses the same tool property as RNDVI.
					if (type_l.equals("rmndvi")) {
						String tif_out_name = type_l +"_"+ week +"_"+ sBegindate +"_"+ sEnddate +".tif";
						String tif_out= datadir+"/"+period_l+"/"+ type_l + "/" + begin_year +"/"+ tif_out_name;
						String tif_out_dir= datadir+"/"+period_l+"/"+ type_l + "/" + begin_year +"/";

						File outputtiffile=new File(inside(datadir, tif_out));
						if (!outputtiffile.exists()){

							String tif1_name = "ndvi" +"_"+ week +"_"+ sBegindate +"_"+ sEnddate +".tif";
							String tif1 = datadir+"/"+period_l+"/"+ "ndvi" + "/" + begin_year +"/"+ tif1_name;
							String median_name ="median"+"_"+week+".tif";
							// The median file name holds only the week, for example median_23.tif,
							// and sits in no year folder, so one median serves every year.
							String mediantif = datadir+"/"+period_l+"/"+ "median"+"/"+median_name;

							System.out.println(tif1);
						    System.out.println(mediantif);
						    System.out.println(tif_out);

							File inputtif1file=new File(tif1);
							File inputmedianfile=new File(mediantif);
							// Both inputs are checked before the output folder is made or the tool
							// runs.
							if (!inputtif1file.exists() || !inputmedianfile.exists() ) throw new Exception("Error: NDVI file does not exist!");

							ProcessInfo pi = null;
							String tmpdir = p.getProperty("TMPDIR", "");
						    File dir = new File (tmpdir);
							File outputtifdir=new File(tif_out_dir);
							if (!outputtifdir.isDirectory()){
								int iReturn = SysRun.mkdir(tif_out_dir, dir);
								if (iReturn != 0 ) throw new Exception("run mkdir Error");  
				        	 } 
							String rndvigtifdir = p.getProperty("RNDVIGTIFDIR", "");
							String[] rndvigtifcmd = { rndvigtifdir, tif1, mediantif, tif_out };
							System.out.println(String.join(" ", rndvigtifcmd));
							pi = SysRun.runSysProcess(rndvigtifcmd, null, dir, false);
							if (pi.exitVal !=0 ) throw new Exception("run rndvigtif Error: " + pi.stderr);


							//output map file
							String layername = period+"_"+type+"_"+week+"_"+sBegindate+"_"+sEnddate;
							// This map text matches the RNDVI one, legend file included; only the
							// layer name and the DATA file differ.
							String mapcontent = "";
							mapcontent = mapcontent + "MAP" + "\n";
							mapcontent = mapcontent + " NAME " + "\""+layername+"\"" +"\n";
							mapcontent = mapcontent + " STATUS ON" +"\n";
							mapcontent = mapcontent + " SIZE 600 400" +"\n";
							mapcontent = mapcontent + " UNITS DD" +"\n";
							String shapepath= datadir+"/"+period_l+"/"+type_l+"/"+begin_year;
							mapcontent = mapcontent + " SHAPEPATH " +"\""+shapepath+"\""+"\n";
							String xmin="-3987459.135"; String ymin="168311.354"; String xmax="4472862.725"; String ymax="4177587.947";
							mapcontent = mapcontent + " EXTENT " +xmin+ " "+ymin+ " "+ xmax+ " " +ymax +"\n";
							mapcontent = mapcontent + " PROJECTION" +"\n";
							mapcontent = mapcontent + "  \"init=epsg:102004\"" +"\n";
							mapcontent = mapcontent + " END" +"\n";
							mapcontent = mapcontent + " #background color" +"\n";
							mapcontent = mapcontent + " IMAGECOLOR 255 255 255" +"\n";
							mapcontent = mapcontent + " MAXSIZE 4096" +"\n";
							mapcontent = mapcontent + " LAYER" +"\n";
							mapcontent = mapcontent + "  NAME " +"\""+layername+"\""+"\n";
							mapcontent = mapcontent + "  DATA " + "\""+tif_out_name+"\"" + "\n";
							mapcontent = mapcontent + "  METADATA" +"\n";
							mapcontent = mapcontent + "     \"wms_title\" "+"\""+layername+"\""+"\n";
							mapcontent = mapcontent + "     \"wms_srs\" \"EPSG:4326 EPSG:102004\"" +"\n";
							mapcontent = mapcontent + "  END" +"\n";
							mapcontent = mapcontent + "  STATUS ON" +"\n";
							mapcontent = mapcontent + "  TYPE RASTER" +"\n";
							mapcontent = mapcontent + "  OFFSITE 255 255 255" +"\n";
							mapcontent = mapcontent + "  CLASSITEM \"[pixel]\"" + "\n";

							String legendName = "/usr/local/apache2/cgi-bin/ndvi/Legend_rndvi.map";
							mapcontent = mapcontent + "  INCLUDE " + "\"" + legendName + "\"" + "\n";

							mapcontent = mapcontent + "  PROJECTION" +"\n";
							mapcontent = mapcontent + "   \"init=epsg:102004\"" +"\n";
							mapcontent = mapcontent + "  END" +"\n";
							mapcontent = mapcontent + "  EXTENT "+xmin+ " "+ymin+ " "+ xmax+ " " +ymax +"\n";
							mapcontent = mapcontent + " END" +"\n";
							mapcontent = mapcontent + " LEGEND" +"\n";
							mapcontent = mapcontent + "  STATUS ON" +"\n";
							mapcontent = mapcontent + "  KEYSIZE 16 10" +"\n";
							mapcontent = mapcontent + "  TRANSPARENT ON" +"\n";
							mapcontent = mapcontent + "  LABEL" +"\n";
							mapcontent = mapcontent + "   # TYPE TRUETYPE" +"\n";
							mapcontent = mapcontent + "   # FONT 'arial'" +"\n";
							mapcontent = mapcontent + "   SIZE small" +"\n";
							mapcontent = mapcontent + "  #OUTLINECOLOR 128 128 128" +"\n";
							mapcontent = mapcontent + "  #IMAGECOLOR 255 255 255" +"\n";
							mapcontent = mapcontent + "  END" +"\n";
							mapcontent = mapcontent + " END" +"\n";
							mapcontent = mapcontent + "END";

							String mapname= datadir+"/"+period_l+"/"+type_l+"/"+begin_year+"/"+  type_l+"_"+week +"_"+ sBegindate +"_"+ sEnddate + ".map";

							File mapfile = new File(mapname);
							if (mapfile.createNewFile()) {
								br = new BufferedWriter(new FileWriter(mapfile));
								br.write(mapcontent);
								br.close();
							}

						}

					}
					// MVCI pairs the week's NDVI with a per-week mean raster, runs the tool from
					// MVCIGTIFDIR, and its map file includes the MVCI legend.
					if (type_l.equals("mvci")) {
						String tif_out_name = type_l +"_"+ week +"_"+ sBegindate +"_"+ sEnddate +".tif";
						String tif_out= datadir+"/"+period_l+"/"+ type_l + "/" + begin_year +"/"+ tif_out_name;
						String tif_out_dir= datadir+"/"+period_l+"/"+ type_l + "/" + begin_year +"/";

						File outputtiffile=new File(inside(datadir, tif_out));
						if (!outputtiffile.exists()){

							String tif1_name = "ndvi" +"_"+ week +"_"+ sBegindate +"_"+ sEnddate +".tif";
							String tif1 = datadir+"/"+period_l+"/"+ "ndvi" + "/" + begin_year +"/"+ tif1_name;
							String mean_name ="mean"+"_"+week+".tif";
							// Like the median, the mean file is keyed by week alone and is shared
							// across years.
							String meantif = datadir+"/"+period_l+"/"+ "mean"+"/"+mean_name;

							System.out.println(tif1);
						    System.out.println(meantif);
						    System.out.println(tif_out);

							File inputtif1file=new File(tif1);
							File inputmeanfile=new File(meantif);
							if (!inputtif1file.exists() || !inputmeanfile.exists() ) throw new Exception("Error: NDVI file does not exist!");


							ProcessInfo pi = null;
							String tmpdir = p.getProperty("TMPDIR", "");
						    File dir = new File (tmpdir);
							File outputtifdir=new File(tif_out_dir);
							if (!outputtifdir.isDirectory()){
								int iReturn = SysRun.mkdir(tif_out_dir, dir);
								if (iReturn != 0 ) throw new Exception("run mkdir Error");  
				        	 } 
							String mvcigtifdir = p.getProperty("MVCIGTIFDIR", "");
							String[] mvcigtifcmd = { mvcigtifdir, tif1, meantif, tif_out };
							System.out.println(String.join(" ", mvcigtifcmd));
							pi = SysRun.runSysProcess(mvcigtifcmd, null, dir, false);
							if (pi.exitVal !=0 ) throw new Exception("run mvcigtif Error: " + pi.stderr);


							//output map file
							String layername = period+"_"+type+"_"+week+"_"+sBegindate+"_"+sEnddate;
							String mapcontent = "";
							mapcontent = mapcontent + "MAP" + "\n";
							mapcontent = mapcontent + " NAME " + "\""+layername+"\"" +"\n";
							mapcontent = mapcontent + " STATUS ON" +"\n";
							mapcontent = mapcontent + " SIZE 600 400" +"\n";
							mapcontent = mapcontent + " UNITS DD" +"\n";
							String shapepath= datadir+"/"+period_l+"/"+type_l+"/"+begin_year;
							mapcontent = mapcontent + " SHAPEPATH " +"\""+shapepath+"\""+"\n";
							String xmin="-3987459.135"; String ymin="168311.354"; String xmax="4472862.725"; String ymax="4177587.947";
							mapcontent = mapcontent + " EXTENT " +xmin+ " "+ymin+ " "+ xmax+ " " +ymax +"\n";
							mapcontent = mapcontent + " PROJECTION" +"\n";
							mapcontent = mapcontent + "  \"init=epsg:102004\"" +"\n";
							mapcontent = mapcontent + " END" +"\n";
							mapcontent = mapcontent + " #background color" +"\n";
							mapcontent = mapcontent + " IMAGECOLOR 255 255 255" +"\n";
							mapcontent = mapcontent + " MAXSIZE 4096" +"\n";
							mapcontent = mapcontent + " LAYER" +"\n";
							mapcontent = mapcontent + "  NAME " +"\""+layername+"\""+"\n";
							mapcontent = mapcontent + "  DATA " + "\""+tif_out_name+"\"" + "\n";
							mapcontent = mapcontent + "  METADATA" +"\n";
							mapcontent = mapcontent + "     \"wms_title\" "+"\""+layername+"\""+"\n";
							mapcontent = mapcontent + "     \"wms_srs\" \"EPSG:4326 EPSG:102004\"" +"\n";
							mapcontent = mapcontent + "  END" +"\n";
							mapcontent = mapcontent + "  STATUS ON" +"\n";
							mapcontent = mapcontent + "  TYPE RASTER" +"\n";
							mapcontent = mapcontent + "  OFFSITE 255 255 255" +"\n";
							mapcontent = mapcontent + "  CLASSITEM \"[pixel]\"" + "\n";

							String legendName = "/usr/local/apache2/cgi-bin/ndvi/Legend_mvci.map";
							mapcontent = mapcontent + "  INCLUDE " + "\"" + legendName + "\"" + "\n";

							mapcontent = mapcontent + "  PROJECTION" +"\n";
							mapcontent = mapcontent + "   \"init=epsg:102004\"" +"\n";
							mapcontent = mapcontent + "  END" +"\n";
							mapcontent = mapcontent + "  EXTENT "+xmin+ " "+ymin+ " "+ xmax+ " " +ymax +"\n";
							mapcontent = mapcontent + " END" +"\n";
							mapcontent = mapcontent + " LEGEND" +"\n";
							mapcontent = mapcontent + "  STATUS ON" +"\n";
							mapcontent = mapcontent + "  KEYSIZE 16 10" +"\n";
							mapcontent = mapcontent + "  TRANSPARENT ON" +"\n";
							mapcontent = mapcontent + "  LABEL" +"\n";
							mapcontent = mapcontent + "   # TYPE TRUETYPE" +"\n";
							mapcontent = mapcontent + "   # FONT 'arial'" +"\n";
							mapcontent = mapcontent + "   SIZE small" +"\n";
							mapcontent = mapcontent + "  #OUTLINECOLOR 128 128 128" +"\n";
							mapcontent = mapcontent + "  #IMAGECOLOR 255 255 255" +"\n";
							mapcontent = mapcontent + "  END" +"\n";
							mapcontent = mapcontent + " END" +"\n";
							mapcontent = mapcontent + "END";

							String mapname= datadir+"/"+period_l+"/"+type_l+"/"+begin_year+"/"+  type_l+"_"+week +"_"+ sBegindate +"_"+ sEnddate + ".map";

							File mapfile = new File(mapname);
							if (mapfile.createNewFile()) {
								br = new BufferedWriter(new FileWriter(mapfile));
								br.write(mapcontent);
								br.close();
							}

						}

					}
					// For every non-daily type, the clip source is type_week_begin_end.tif in the
					// begin year's folder. For rndvi, rmndvi and mvci, this is the raster the
					// blocks above may just have created.
					gdalwarpcmd.add(inside(datadir, datadir + period_l + "/" + type_l + "/" + begin_year  + "/" + type_l + "_" + week + "_" + sBegindate + "_" + sEnddate + ".tif"));
				}
				// The clipped output goes into the cache root under the per-date name, and inside
				// rejects a path that normalizes outside the cache.
				gdalwarpcmd.add(inside(nass_data_cache, nass_data_cache + "/" + tifname));

				String tmpdir = p.getProperty("TMPDIR", "");
			    File dir = new File (tmpdir);
				ProcessInfo pi = null;
				// gdalwarp runs with TMPDIR as its working folder. Its stderr is carried into the
				// thrown message, which the catch puts into the reply.
				pi = SysRun.runSysProcess(gdalwarpcmd.toArray(new String[0]), null, dir, false);
				if(pi.exitVal != 0) {
					// This value is replaced in the catch below, which builds the reply from the
					// exception message.
					responsestr = "{success:false, msg:'" + pi.stderr + "'}";
					throw new Exception("run gdalwarp Error: " + pi.stderr);
				}

				String gdalrasterizedir = p.getProperty("GDALRASTERIZEDIR", "");
				// -i inverts the burn, so 255 is written into every pixel of the clipped TIFF that
				// lies outside the GML features, and the TIFF is changed in place. -l selects the
				// layer named features, which the GML must contain.
				String[] gdalrasterizecmd = { gdalrasterizedir, "-i", "-burn", "255", gmlfilename, "-l", "features", nass_data_cache + "/" + tifname };
				pi = SysRun.runSysProcess(gdalrasterizecmd, null, dir, false);
				if(pi.exitVal != 0) {
					responsestr = "{success:false, msg:'" + pi.stderr + "'}";
					throw new Exception("run gdal_rasterize Error: " + pi.stderr);
				}
				// With a single date, the clipped TIFF itself is the result and the loop ends;
				// with more dates, each TIFF path is appended to the tar command.
				if (len == 1) {
					responsefilename = tifname;
					responsefile = nass_data_cache + "/" + tifname;
					break;
				}
				else {
					packcmd.add(nass_data_cache + "/" + tifname);
				}
				
			}
			// The tar runs once after all dates, with no working folder, and packs the files by
			// their full cache paths.
			if (len > 1) {
				SysRun.runSysProcess(packcmd.toArray(new String[0]), null, null, false);
				responsefilename = packagefilename;
				responsefile = nass_data_cache + "/" + packagefilename;
			}

			System.out.println("Response file: " + responsefile);
			// The url is RETURNULR with only the file name appended. For example, a RETURNULR
			// ending in /cache/ gives /cache/polygonclip_<rstr>.tar.gz for several dates, and the
			// reply echoes the requested projection.
			String returnulr = p.getProperty("RETURNULR", "");
			System.out.println("RETURNURL=" + returnulr);
			returnulr = returnulr + responsefilename;
			responsestr = "{success:true, url:'" + returnulr + "', projection:'" + projection + "'}";
			System.out.println("Response: " + responsestr);
			
			
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception in the loop, including those from inside and from failed tools,
			// becomes a success:false reply; files already made for earlier dates stay in the
			// cache.
			responsestr = "{success:false, msg:'" + e.getMessage() + "'}";
			System.out.println(e.getMessage());
		}
		return responsestr;
	}

	/**
	 * Writes the gml to a file and, if needed, reprojects it and updates the
	 * bound array with the extent of the reprojected gml. Returns the name of
	 * the gml file to mask with, or null on failure.
	 */
	private String saveGmlFile(Properties p, String gmlfilename, String nass_data_cache, String rstr, 
								String contextgml, String projection, double[] bound) {
		// The GML is written first, replacing any file of the same name, and only then is
		// reprojection decided.
		File gmlfileName = new File(gmlfilename);
		BufferedWriter br = null;
		try {
			if (!gmlfileName.exists()) {
				if (gmlfileName.createNewFile())
					br = new BufferedWriter(new FileWriter(gmlfileName));
			}
			else {
				br = new BufferedWriter(new FileWriter(gmlfileName));
			}
			br.write(contextgml);
			br.close();
			
			//Reproject the gml file if projection parameter starts with EPSG code and is not EPSG:102004.
			if(projection.startsWith("EPSG") && !projection.equals("EPSG:102004")) {
				// Unlike downloadVIs, this test is case-sensitive and compares against the fixed
				// EPSG:102004 rather than a configured native projection.
				String reprojgmlfilename = nass_data_cache + "/gml/" + rstr +"_result.gml";
				String ogr2ogrdir = p.getProperty("OGR2OGRDIR", "");
				// The source is the fixed PROJ string, so the posted GML is taken to be in it;
				// ogr2ogr is given the output before the input.
				String[] reprojgmlcmd = { ogr2ogrdir, "-f", "GML", "-s_srs", "+proj=aea +lat_1=29.5 +lat_2=45.5 +lat_0=23 +lon_0=-96 +x_0=0 +y_0=0 +ellps=GRS80 +datum=NAD83 +units=m +no_defs",
						"-t_srs", projection, reprojgmlfilename, gmlfilename };
				ProcessInfo pi = null;
				String tmpdir = p.getProperty("TMPDIR", "");
			    File dir = new File (tmpdir);
			   	pi = SysRun.runSysProcess(reprojgmlcmd, null, dir, false);
				if(pi.exitVal != 0) {
					throw new Exception("Failed to reproject gml file.");
				}
				gmlfilename = reprojgmlfilename;
				System.out.println("Reporject gml sucessfully, result is " + reprojgmlfilename);
				String gmlextent = GetGMLExtent.getGMLExtent(gmlfilename);
				if (gmlextent.indexOf("Error:") != -1) {
					throw new Exception("Error: Failed to get extetnt of gml file.");
				}
				System.out.println( gmlextent);
				String[] temparr = gmlextent.split(",");
				
				// bound is written in place, so the caller's array now holds west,south,east,north
				// of the reprojected GML in the request projection.
				for(int i=0; i < 4; i++)
				{
					bound[i] = Double.parseDouble(temparr[i]);
				}
				// Returns the reprojected name; without reprojection the original name is returned
				// and bound keeps the caller's values.
				return gmlfilename;
			}
			return gmlfilename;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			// Every failure, including the extent error above, yields null, and its message
			// reaches only the log.
			return null;
		}
	}
	
	/**
	 * Clips one crop-fraction raster for a single year and crop type, masks it with the GML and
	 * returns the reply string. It reads from CROPFRACTIONDATADIR and always returns a single
	 * TIFF, never an archive.
	 */
	private String downloadCropFraction(String type, String croptype, String year,
			String contextgml, String projection, String boundstr) {
		String[] boundarr = boundstr.split(",");
		double[] bound = new double[4];
		// boundstr must supply at least four numbers, read as west,south,east,north.
		for(int i=0; i < 4; i++) {
			bound[i] = Double.parseDouble(boundarr[i]);
		}

		Random r1 = new Random();
		int rint = Math.abs(r1.nextInt());
		String rstr = Integer.toString(rint);
		Properties p = new Properties();
		try {
			p.load(new FileInputStream(getServletContext().getRealPath("/NDVIDownload.properties")));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			// As in downloadVIs, an unreadable properties file returns the bare exception message.
			return e1.getMessage();
		} catch (IOException e1) {
			e1.printStackTrace();
			return e1.getMessage();
		}
		String nass_data_cache = p.getProperty("NASS_DATA_CACHE", "");
		String gmlfilename = nass_data_cache + "/gml/" + rstr + ".xml";
		
		// saveGmlFile may overwrite bound with the reprojected extent, and it returns the file to
		// mask with.
		gmlfilename = saveGmlFile(p, gmlfilename, nass_data_cache, rstr, contextgml, 
								projection, bound);
		if (gmlfilename == null) {
			// This failure text is plain, not the success:false form that the other errors use.
			return "Error in saving geometry/gml data";
		}
		
		String responsestr = "";
		String responsefile = "";
		String responsefilename = "";
		try {
			Random ri = new Random();
			int rinti = Math.abs(ri.nextInt());
			
			// substring(2) drops the first two characters of croptype, which must be at least two
			// long. For example, type CropFraction, croptype ab12 and year 2020 give
			// CropFraction_12_2020_clip_<random>.tif.
			String tifname = type + "_" + croptype.substring(2) + "_" + year  +"_clip_" + Integer.toString(rinti) + ".tif";
			String gdalwarpdir = p.getProperty("GDALWARPDIR", "");
			Vector<String> gdalwarpcmd;
			// Both branches read the source in the fixed PROJ string and pass no -te_srs, so the
			// -te box is taken in the target projection. For EPSG:102004 the target is that same
			// PROJ string; for any other value it is the request projection.
			if( !projection.equals("EPSG:102004") )
			{
				gdalwarpcmd = new Vector<String>(Arrays.asList(gdalwarpdir, "-s_srs", "+proj=aea +lat_1=29.5 +lat_2=45.5 +lat_0=23 +lon_0=-96 +x_0=0 +y_0=0 +ellps=GRS80 +datum=NAD83 +units=m +no_defs",
						"-t_srs", projection,
						"-q", "-srcnodata", "None", "-dstnodata", "None", "-te",
						"" + bound[0], "" + bound[1], "" + bound[2], "" + bound[3]));
			}
			else
			{
				gdalwarpcmd = new Vector<String>(Arrays.asList(gdalwarpdir, "-s_srs",
							"+proj=aea +lat_1=29.5 +lat_2=45.5 +lat_0=23 +lon_0=-96 +x_0=0 +y_0=0 +ellps=GRS80 +datum=NAD83 +units=m +no_defs",
							"-t_srs",
							"+proj=aea +lat_1=29.5 +lat_2=45.5 +lat_0=23 +lon_0=-96 +x_0=0 +y_0=0 +ellps=GRS80 +datum=NAD83 +units=m +no_defs",
							"-q", "-srcnodata", "None", "-dstnodata", "None", "-te",
							"" + bound[0], "" + bound[1], "" + bound[2], "" + bound[3]));
			}
			
			String datadir = p.getProperty("CROPFRACTIONDATADIR", "");
			// The source path is CROPFRACTIONDATADIR/year/type_crop_year.tif, for example
			// .../2020/CropFraction_12_2020.tif, and it must normalize inside that folder.
			gdalwarpcmd.add(inside(datadir, datadir + "/" + year + "/" + type + "_" + croptype.substring(2) + "_" + year + ".tif"));
			gdalwarpcmd.add(inside(nass_data_cache, nass_data_cache + "/" + tifname));
			
			String tmpdir = p.getProperty("TMPDIR", "");
		    File dir = new File (tmpdir);
			ProcessInfo pi = null;
			// Clipping and then masking run in the same order as in downloadVIs, with TMPDIR as
			// the working folder.
			pi = SysRun.runSysProcess(gdalwarpcmd.toArray(new String[0]), null, dir, false);
			if(pi.exitVal != 0) {
				responsestr = "{success:false, msg:'" + pi.stderr + "'}";
				throw new Exception("run gdalwarp Error: " + pi.stderr);
			}
			
			String gdalrasterizedir = p.getProperty("GDALRASTERIZEDIR", "");
			// The mask step burns 255 into the clipped TIFF, in place, everywhere outside the GML
			// features.
			String[] gdalrasterizecmd = { gdalrasterizedir, "-i", "-burn", "255", gmlfilename, "-l", "features", nass_data_cache + "/" + tifname };
			pi = SysRun.runSysProcess(gdalrasterizecmd, null, dir, false);
			if(pi.exitVal != 0) {
				responsestr = "{success:false, msg:'" + pi.stderr + "'}";
				throw new Exception("run gdal_rasterize Error: " + pi.stderr);
			}
			
			// The clipped file is returned directly, with nothing packed.
			responsefilename = tifname;
			responsefile = nass_data_cache + "/" + tifname;
			
			System.out.println("Response file: " + responsefile);
			
			String returnulr = p.getProperty("RETURNULR", "");
			returnulr = returnulr + responsefilename;
			responsestr = "{success:true, url:'" + returnulr + "', projection:'" + projection + "'}";
			System.out.println("Response: " + responsestr);	
			
		} catch (Exception e) {
			e.printStackTrace();
			// The catch rebuilds the reply from the exception, so the responsestr values set
			// before each throw never reach the client.
			responsestr = "{success:false, msg:'" + e.getMessage() + "'}";
			System.out.println(e.getMessage());
		}
		return responsestr;		
	}

	/** Answers the file where it lies inside the folder, else throws: parts of its name come from the request. */
	private static String inside(String folder, String file) throws Exception {
		// Both paths are normalized, which removes . and .. parts, and are compared by whole name
		// elements. So /data/a/../b.tif passes for /data, while /data2/b.tif does not. Relative
		// paths are compared as given, without being resolved against the working folder.
		if (!new File(file).toPath().normalize().startsWith(new File(folder).toPath().normalize()))
			throw new Exception("Error: the requested file lies outside its folder.");
		// The path is returned as the caller built it, not in normalized form.
		return file;
	}
}
