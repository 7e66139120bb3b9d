/*
 * Serves map images for a ratio-of-NDVI layer through a servlet GET: it splits the LAYERS name
 * into period, type, week and two date tokens, and derives a GeoTIFF path from them under a fixed
 * products folder. When that GeoTIFF is missing, it asks an external tool for the previous year's
 * matching week, runs another tool on the current and previous-year NDVI files to build it, then
 * writes a MapServer mapfile at the MAP path. Every request ends by forwarding a WMS GetMap call
 * to the configured mapserv CGI and streaming its bytes back. Any exception is logged and becomes
 * a 500 unless output was already sent.
 */
package edu.branovex.csiss.processdata;

import edu.branovex.csiss.geobrain.utils.ProcessInfo;
import edu.branovex.csiss.geobrain.utils.SysRun;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.net.URLConnection;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProcessRNDVIdata extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		try {
			// get parameters
			Properties hostproperties = new Properties();
			hostproperties.load(new FileInputStream(getServletContext().getRealPath("/NDVIDownload.properties")));
			// An empty HOSTSERVERNAME leaves a relative URL, so new URL later throws and the
			// request ends in the catch block.
			String serverURL = hostproperties.getProperty("HOSTSERVERNAME", "") + "/cgi-bin/mapserv?";
			String layername = request.getParameter("LAYERS");
			String mapname = request.getParameter("MAP");
			String format = request.getParameter("FORMAT");
			String transparent = request.getParameter("TRANSPARENT");
			String srs = request.getParameter("SRS");
			String bbox = request.getParameter("BBOX");
			String width = request.getParameter("WIDTH");
			String height = request.getParameter("HEIGHT");

			// generate data folder and file names
			String[] arr = layername.split("_");
			// Each of the first five tokens must pass isNameToken; a name with fewer than five
			// parts throws an index exception instead, which the catch block also turns into a
			// 500.
			for (int i = 0; i < 5; i++) {
				if (!isNameToken(arr[i])) {
					throw new Exception("Error: invalid layer name: " + layername);
				}
			}
			String period = arr[0].toLowerCase();
			String type = arr[1].toLowerCase();
			String week = arr[2];
			String begindate = arr[3];
			String enddate = arr[4];
			// For example LAYERS "weekly_rndvi_07_1234A_1234B" gives period weekly, type rndvi,
			// year "1234" and output "rndvi_07_1234A_1234B.tif" under products/weekly/rndvi/1234/.
			String year = begindate.substring(0, 4);

			// Path.startsWith compares whole components after normalize removes "..", so a sibling
			// such as "productsX" or a relative MAP path is rejected.
			String data_dir="/media/dssiv02/disk5/products";
			// the map file is written and served from the data folder only
			if (!new File(mapname).toPath().normalize().startsWith(data_dir))
				throw new Exception("Error: invalid map file!");
			
			String tif_out_name = type + "_" + week + "_" + begindate + "_"
					+ enddate + ".tif";
			String tif_out = data_dir + "/" + period + "/" + type + "/" + year
					+ "/" + tif_out_name;
			String tif_out_dir = data_dir + "/" + period + "/" + type + "/"
					+ year + "/";
			File outputtiffile = new File(tif_out);
			if (!outputtiffile.exists()) {
				
				// calculate rate ndvi
				// data folder of NDVI
				String tif1_name = "ndvi" + "_" + week + "_" + begindate + "_"
						+ enddate + ".tif";
				String tif1 = data_dir + "/" + period + "/" + "ndvi" + "/"
						+ year + "/" + tif1_name;

					// This second load of the same file is what feeds GENERATEDATEBYWEEKDIR,
					// TMPDIR, ERRORPNGDIR and RNDVIGTIFDIR below.
					Properties p = new Properties();
					p.load(new FileInputStream(getServletContext().getRealPath(
							"/NDVIDownload.properties" )));
					String generateDatebyWeekdir = p.getProperty(
							"GENERATEDATEBYWEEKDIR", "");
									
					// A non-numeric year makes parseInt throw, ending the request with a 500; the
					// example above gives "1233".
					String year_previous = String
							.valueOf(Integer.parseInt(year) - 1);
					String flag="";
					if (period.equalsIgnoreCase("weekly"))
						flag = "week";
					else
						flag = "biweek";
					// The tool gets the previous year, the same week number and "week" or
					// "biweek", the latter for any period other than weekly.
					String generateDatebyWeekcmd = generateDatebyWeekdir + " "
							+ year_previous + " " + week + " " + flag;

					ProcessInfo pi = null;
					String tmpdir = p.getProperty("TMPDIR", "");
					File dir = new File(tmpdir);

					// Run generateDatebyWeek	
					pi = SysRun.runSysProcess(generateDatebyWeekcmd, null, dir,
							false);
					// This tool counts as successful only with exit value 1, unlike the later
					// conversion, which must exit with 0.
					if (pi.exitVal != 1) {
						throw new Exception("run generateDatebyWeek Error: "
								+ pi.stderr);
					}
					System.out.println(pi.stdout);
					// Stdout is expected as "week_begin_end"; output with fewer than three parts
					// throws an index exception.
					String date_previous = pi.stdout.trim();
					arr = date_previous.split("_");
					String week_previous = arr[0];
					String begindate_previous = arr[1];
					String enddate_previous = arr[2];

					String tif2_name = "ndvi" + "_" + week_previous + "_"
							+ begindate_previous + "_" + enddate_previous
							+ ".tif";
					String tif2 = data_dir + "/" + period + "/" + "ndvi" + "/"
							+ year_previous + "/" + tif2_name;
				
				System.out.println(tif1);
				System.out.println(tif2);
				System.out.println(tif_out);
				File inputtif1file = new File(tif1);
				File inputtif2file = new File(tif2);
				// When either input is missing the configured error image is streamed and the
				// stream closed, so the response is committed and the catch block skips sendError.
				if (!inputtif1file.exists() || !inputtif2file.exists()) {
					// code for returning error image and throw exception
					String errorpng = p.getProperty("ERRORPNGDIR", "");
					File file = new File(errorpng);
					InputStream inputstream = null;
					byte[] buffer = new byte[1024];
					int len = 0;
					inputstream = new FileInputStream(file);
					ServletOutputStream outputstream = response
							.getOutputStream();
					while (((len = inputstream.read(buffer)) != -1))
						outputstream.write(buffer, 0, len);
					inputstream.close();
					outputstream.flush();
					outputstream.close();
					throw new Exception("Error: NDVI file does not exist!");
				}

				// output folder of rate ndvi
				File outputtifdir = new File(tif_out_dir);
				if (!outputtifdir.isDirectory()) {
					// The folder is created by an external call run in TMPDIR; any non-zero return
					// aborts before the conversion.
					int iReturn = SysRun.mkdir(tif_out_dir, dir);

					if (iReturn != 0) {
						throw new Exception("run mkdir Error");
					}
				}
				
				// convert to tiff
			
				String rndvigtifdir = p.getProperty("RNDVIGTIFDIR", "");
				// Arguments are passed in the order current-year NDVI, previous-year NDVI, output
				// path.
				String rndvigtifcmd = rndvigtifdir + " " + tif1 + " " + tif2
						+ " " + tif_out;
				System.out.println(rndvigtifcmd);

				pi = SysRun.runSysProcess(rndvigtifcmd, null, dir, false);
				if (pi.exitVal != 0) {
					throw new Exception("run rndvigtif Error: " + pi.stderr);
				}

				// generate mapfile
				String mapcontent = "";
				// The mapfile's SHAPEPATH is the output folder, so the layer's DATA, just the file
				// name, resolves to the GeoTIFF written above.
				mapcontent = mapcontent + "MAP" + "\n";
				mapcontent = mapcontent + " NAME " + "\"" + layername + "\""
						+ "\n";
				mapcontent = mapcontent + " STATUS ON" + "\n";
				mapcontent = mapcontent + " SIZE 600 400" + "\n";
				mapcontent = mapcontent + " UNITS DD" + "\n";
				String shapepath = data_dir + "/" + period + "/" + type + "/"
						+ year;
				mapcontent = mapcontent + " SHAPEPATH " + "\"" + shapepath
						+ "\"" + "\n";

				String xmin = "-3987459.135";
				String ymin = "168311.354";
				String xmax = "4472862.725";
				String ymax = "4177587.947";
				// The same extent is repeated on the layer further down.
				mapcontent = mapcontent + " EXTENT " + xmin + " " + ymin + " "
						+ xmax + " " + ymax + "\n";
				mapcontent = mapcontent + " PROJECTION" + "\n";
				mapcontent = mapcontent + "  \"init=epsg:102004\"" + "\n";
				mapcontent = mapcontent + " END" + "\n";
				mapcontent = mapcontent + " #background color" + "\n";
				mapcontent = mapcontent + " IMAGECOLOR 255 255 255" + "\n";
				mapcontent = mapcontent + " MAXSIZE 4096" + "\n";
				mapcontent = mapcontent + " LAYER" + "\n";
				mapcontent = mapcontent + "  NAME " + "\"" + layername + "\""
						+ "\n";
				mapcontent = mapcontent + "  DATA " + "\"" + tif_out_name + "\""
						+ "\n";
				mapcontent = mapcontent + "  METADATA" + "\n";
				mapcontent = mapcontent + "     \"wms_title\" " + "\""
						+ layername + "\"" + "\n";
				mapcontent = mapcontent
						+ "     \"wms_srs\" \"EPSG:4326 EPSG:102004\"" + "\n";
				mapcontent = mapcontent + "  END" + "\n";
				mapcontent = mapcontent + "  STATUS ON" + "\n";
				mapcontent = mapcontent + "  TYPE RASTER" + "\n";
				mapcontent = mapcontent + "  OFFSITE 255 255 255" + "\n";
				// Classes come from the included legend file, keyed on the pixel value.
				mapcontent = mapcontent + "  CLASSITEM \"[pixel]\"" + "\n";
				// include the legend map file
				String legendName = "/usr/local/apache2/cgi-bin/ndvi/Legend_rndvi.map";
				mapcontent = mapcontent + "  INCLUDE " + "\"" + legendName
						+ "\"" + "\n";
				mapcontent = mapcontent + "  PROJECTION" + "\n";
				mapcontent = mapcontent + "   \"init=epsg:102004\"" + "\n";
				mapcontent = mapcontent + "  END" + "\n";
				mapcontent = mapcontent + "  EXTENT " + xmin + " " + ymin + " "
						+ xmax + " " + ymax + "\n";
				mapcontent = mapcontent + " END" + "\n";
				mapcontent = mapcontent + " LEGEND" + "\n";
				mapcontent = mapcontent + "  STATUS ON" + "\n";
				mapcontent = mapcontent + "  KEYSIZE 16 10" + "\n";
				mapcontent = mapcontent + "  TRANSPARENT ON" + "\n";
				mapcontent = mapcontent + "  LABEL" + "\n";
				mapcontent = mapcontent + "   # TYPE TRUETYPE" + "\n";
				mapcontent = mapcontent + "   # FONT 'arial'" + "\n";
				mapcontent = mapcontent + "   SIZE small" + "\n";
				mapcontent = mapcontent + "  #OUTLINECOLOR 128 128 128" + "\n";
				mapcontent = mapcontent + "  #IMAGECOLOR 255 255 255" + "\n";
				mapcontent = mapcontent + "  END" + "\n";
				mapcontent = mapcontent + " END" + "\n";
				mapcontent = mapcontent + "END";
				File mapfile = new File(mapname);
				BufferedWriter br = null;
				// createNewFile succeeds only when no file exists at that path, so an existing map
				// file is left unchanged.
				if (mapfile.createNewFile()) {
					br = new BufferedWriter(new FileWriter(mapfile));
					br.write(mapcontent);
					br.close();
				}
			}

			// get the wms return
			String strURL = serverURL + "LAYERS=" + URLEncoder.encode(layername, "UTF-8") + "&MAP="
					+ URLEncoder.encode(mapname, "UTF-8")
					+ "&SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap&FORMAT="
					+ URLEncoder.encode(format, "UTF-8") + "&TRANSPARENT=" + URLEncoder.encode(transparent, "UTF-8") + "&SRS=" + URLEncoder.encode(srs, "UTF-8")
					+ "&BBOX=" + URLEncoder.encode(bbox, "UTF-8") + "&WIDTH=" + URLEncoder.encode(width, "UTF-8") + "&HEIGHT=" + URLEncoder.encode(height, "UTF-8");
			URL realUrl = new URL(strURL);
			URLConnection conn = realUrl.openConnection();
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.connect();
			InputStream inStream = conn.getInputStream();
			ServletOutputStream outputstream = response.getOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			// The mapserv response is copied through in 1024-byte chunks without inspecting its
			// content type or status.
			while (((len = inStream.read(buffer)) != -1))
				outputstream.write(buffer, 0, len);
			inStream.close();
			outputstream.flush();
			outputstream.close();
		} catch (Exception e) {
			System.out.println(e.getMessage());
			// After bytes have been sent the status can no longer change, so only the log line
			// remains.
			if (!response.isCommitted())
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}

	}

	/**
	 * POST requests get no body and no status set by this method.
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
	}

	/**
	 * Returns true only for a non-empty string whose characters are all Unicode letters or digits,
	 * '-' or '.'; for example "a.b-1" passes while "a/b" and "" fail.
	 */
	private static boolean isNameToken(String s) {
		if (s.length() == 0)
			return false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '-' && c != '.')
				return false;
		}
		return true;
	}

}
