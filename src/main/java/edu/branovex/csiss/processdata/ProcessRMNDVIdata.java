/*
 * Serves a WMS map image for one relative NDVI layer, building that layer on first request. doGet
 * parses the layer name into period, type, week and date parts and uses them to locate an NDVI
 * raster and a weekly median raster under a fixed products folder. If the output GeoTIFF is
 * missing, it runs an external command to derive it and writes a MapServer map file for it. In
 * every successful case, it then forwards the WMS GetMap request to the configured mapserv host
 * and streams the image back.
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

public class ProcessRMNDVIdata extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Derives all file paths from the LAYERS value, builds the output at most once, then proxies
	 * the GetMap call. Any failure is caught at the end, so errors never propagate to the
	 * container.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			Properties hostproperties = new Properties();
			// A missing or unreadable properties file throws here, and the catch block answers
			// with a 500.
			hostproperties.load(new FileInputStream(getServletContext().getRealPath("/NDVIDownload.properties")));
			String serverURL = hostproperties.getProperty("HOSTSERVERNAME", "") + "/cgi-bin/mapserv?";
			String layername = request.getParameter("LAYERS");
			String mapname = request.getParameter("MAP");
			String format = request.getParameter("FORMAT");
			String transparent = request.getParameter("TRANSPARENT");
			String srs = request.getParameter("SRS");
			String bbox = request.getParameter("BBOX");
			String width = request.getParameter("WIDTH");
			String height = request.getParameter("HEIGHT");

			// LAYERS must hold at least five underscore-separated parts. For example,
			// weekly_rndvi_23_20200601_20200607 gives period weekly, type rndvi, week 23 and the
			// two dates. That yields the output path
			// products/weekly/rndvi/2020/rndvi_23_20200601_20200607.tif.
			String[] arr = layername.split("_");
			for (int i = 0; i < 5; i++) {
				// Each part is used as a path segment and inside a shell-style command, so the
				// parts are restricted to plain characters before any path is built.
				if (!isPlainNameComponent(arr[i]))
					throw new Exception("Error: invalid layer name!");
			}
			String period = arr[0].toLowerCase();
			String type = arr[1].toLowerCase();
			String week = arr[2];
			String begindate = arr[3];
			String enddate = arr[4];
			// The output and input folders are grouped by the first four characters of begindate.
			String year = begindate.substring(0,4);


			// normalize() removes any ".." steps before the check. Path.startsWith then compares
			// whole path components, so a sibling folder whose name merely begins with "products"
			// does not pass.
			String data_dir = "/media/dssiv02/disk5/products";
			// the map file is written and served from the data folder only
			if (!new File(mapname).toPath().normalize().startsWith(data_dir))
				throw new Exception("Error: invalid map file!");

			String tif_out_name = type + "_" +week + "_"+begindate+ "_" + enddate+".tif";
			String tif_out = data_dir + "/" + period + "/" + type + "/"
							+  year + "/" + tif_out_name;
			String tif_out_dir = data_dir + "/" + period + "/" + type + "/"
							+  year + "/";
			
			File outputtiffile = new File(tif_out);

			// The existing output GeoTIFF acts as the cache marker. When it is present, the map
			// file at mapname is assumed to exist already, and the code goes straight to the
			// MapServer call.
			if (!outputtiffile.exists()) {
				Properties p = new Properties();
				p.load(new FileInputStream(getServletContext()
						.getRealPath("/NDVIDownload.properties")));
				//prepare data
				String tif1_name = "ndvi_"+week+"_"+begindate+"_"+enddate+".tif";
				String tif1 = data_dir + "/" + period + "/" + "ndvi" + "/"
								+ year + "/" + tif1_name;
				String median_name = "median_"+week+".tif";
				String mediantif =  data_dir + "/" + period + "/" + "median" + "/" + median_name;
				
				
				System.out.println(tif1);
				System.out.println(mediantif);
				System.out.println(tif_out);
				File inputtif1file = new File(tif1);
				File inputmedianfile = new File(mediantif);
				
				// If either input raster is missing, the configured error PNG is streamed as the
				// response and then an exception is thrown. Because the stream has been flushed,
				// the response is committed and the catch block skips sendError.
				if (!(inputtif1file.exists() && inputmedianfile.exists())) {
					String errorpng = p.getProperty("ERRORPNGDIR", "");
					File file = new File(errorpng);
					InputStream inputstream = null;
					byte buffer[] = new byte[1024];
					int len = 0;
					inputstream = new FileInputStream(file);
					ServletOutputStream outputstream = response.getOutputStream();
					while ((len = inputstream.read(buffer)) != -1) {
						outputstream.write(buffer, 0, len);
					}
					inputstream.close();
					outputstream.flush();
					outputstream.close();
					throw new Exception("Error: NDVI file does not exist!");
				}
				
				ProcessInfo pi = null;

				String tmpdir = p.getProperty("TMPDIR", "");
				File dir = new File(tmpdir);

				File outputtifdir = new File(tif_out_dir);

				// The year folder is created through SysRun in the configured temp directory, and
				// a non-zero result stops processing.
				if (!outputtifdir.isDirectory()) {
					int iReturn = SysRun.mkdir(tif_out_dir, dir);
					if (iReturn != 0)
						throw new Exception("run mkdir Error");
				}

				String rndvigtifdir = p.getProperty("RNDVIGTIFDIR", "");
				// The command line is the configured executable followed by the NDVI input, the
				// median input and the output path, joined with spaces. The validated name parts
				// therefore cannot split an argument.
				String rndvigtifcmd = rndvigtifdir + " " + tif1 + " "
						+ mediantif + " " + tif_out;

				System.out.println(rndvigtifcmd);
				// A non-zero exit aborts before any map file is written, and the exception carries
				// the process stderr.
				pi = SysRun.runSysProcess(rndvigtifcmd, null, dir, false);
				if (pi.exitVal != 0)
					throw new Exception("run rndvigtif Error: " + pi.stderr);

				// The map text holds one MAP block with a single raster LAYER and a LEGEND block.
				// DATA gives only the file name, and MapServer resolves it against SHAPEPATH,
				// which is the same year folder the output was written to.
				String mapcontent = "";

				// header of the map
				mapcontent += "MAP" + "\n";
				mapcontent += " NAME " + "\"" + layername + "\"" + "\n";
				mapcontent += " STATUS ON" + "\n";
				mapcontent += " SIZE 600 400" + "\n";
				mapcontent += " UNITS DD" + "\n";
				String shapepath = data_dir + "/" + period + "/" + type + "/"
						+  year;

				mapcontent += " SHAPEPATH " + "\"" + shapepath + "\"" + "\n";

				// The same extent is written for both the map and the layer.
				String xmin = "-3987459.135";
				String ymin = "168311.354";
				String xmax = "4472862.725";
				String ymax = "4177587.947";
				mapcontent += " EXTENT " + xmin + " " + ymin + " " + xmax + " "
						+ ymax + "\n";
				mapcontent += " PROJECTION" + "\n";
				mapcontent += "  \"init=epsg:102004\"" + "\n";
				mapcontent += " END" + "\n";

				mapcontent += " #background color" + "\n";
				mapcontent += " IMAGECOLOR 255 255 255" + "\n";
				mapcontent += " MAXSIZE 4096" + "\n";

				// layer info
				mapcontent += " LAYER" + "\n";
				mapcontent += "  NAME " + "\"" + layername + "\"" + "\n";
				mapcontent += "  DATA " + "\"" + tif_out_name + "\"" + "\n";
				mapcontent += "  METADATA" + "\n";
				mapcontent += "     \"wms_title\" " + "\"" + layername + "\"" + "\n";
				mapcontent += "     \"wms_srs\" \"EPSG:4326 EPSG:102004\"" + "\n";
				mapcontent += "  END" + "\n";

				mapcontent += "  STATUS ON" + "\n";
				mapcontent += "  TYPE RASTER" + "\n";
				mapcontent += "  OFFSITE 255 255 255" + "\n";
				mapcontent += "  CLASSITEM \"[pixel]\"" + "\n";
				String legendName = "/usr/local/apache2/cgi-bin/ndvi/Legend_rndvi.map";
				mapcontent += "  INCLUDE " + "\"" + legendName + "\"" + "\n";
				mapcontent += "  PROJECTION" + "\n";
				mapcontent += "   \"init=epsg:102004\"" + "\n";
				mapcontent += "  END" + "\n";
				mapcontent += "  EXTENT " + xmin + " " + ymin + " " + xmax + " "
						+ ymax + "\n";
				mapcontent += " END" + "\n";

				mapcontent += " LEGEND" + "\n";
				mapcontent += "  STATUS ON" + "\n";
				mapcontent += "  KEYSIZE 16 10" + "\n";
				mapcontent += "  TRANSPARENT ON" + "\n";
				mapcontent += "  LABEL" + "\n";
				mapcontent += "   # TYPE TRUETYPE" + "\n";
				mapcontent += "   # FONT 'arial'" + "\n";
				mapcontent += "   SIZE small" + "\n";
				mapcontent += "  #OUTLINECOLOR 128 128 128" + "\n";
				mapcontent += "  #IMAGECOLOR 255 255 255" + "\n";
				mapcontent += "  END" + "\n";
				mapcontent += " END" + "\n";// end LEGEND

				mapcontent += "END";// end MAP

				File mapfile = new File(mapname);
				BufferedWriter br = null;
				// createNewFile returns false when the file already exists, so an existing map
				// file at mapname is left as it is rather than overwritten.
				if (mapfile.createNewFile() == true) {
					br = new BufferedWriter(new FileWriter(mapfile));
					br.write(mapcontent);
					br.close();
				}

			}

			// call mapserver here
			String strURL = serverURL + "LAYERS=" + URLEncoder.encode(layername, "UTF-8") + "&MAP="
					+ URLEncoder.encode(mapname, "UTF-8")
					+ "&SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap&FORMAT="
					+ URLEncoder.encode(format, "UTF-8") + "&TRANSPARENT=" + URLEncoder.encode(transparent, "UTF-8") + "&SRS=" + URLEncoder.encode(srs, "UTF-8")
					+ "&BBOX=" + URLEncoder.encode(bbox, "UTF-8") + "&WIDTH=" + URLEncoder.encode(width, "UTF-8") + "&HEIGHT=" + URLEncoder.encode(height, "UTF-8");

			// Every client parameter is URL-encoded before being appended, and the fixed SERVICE,
			// VERSION and REQUEST values pin the call to a WMS 1.1.1 GetMap.
			URL realUrl = new URL(strURL);
			// 打开和URL之间的连接
			URLConnection conn = realUrl.openConnection();
			// 设置通用的请求属性
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");

			// 建立实际的连接
			conn.connect();

			// The MapServer reply body is copied to the client unchanged in 1 KB chunks. No
			// content type is set here.
			InputStream inStream = conn.getInputStream();
			ServletOutputStream outputstream = response.getOutputStream();
			byte buffer[] = new byte[1024];
			int len = 0;
			while ((len = inStream.read(buffer)) != -1) {
				outputstream.write(buffer, 0, len);
			}
			inStream.close();
			outputstream.flush();
			outputstream.close();
		} catch (Exception e) {
			// A 500 with the exception message is sent only when nothing has been committed yet,
			// such as after the error PNG has already been streamed.
			System.out.println(e.getMessage());
			if (!response.isCommitted())
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}

	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

	}

	/**
	 * Accepts only non-empty strings of ASCII letters, digits, hyphens and dots that do not start
	 * with a dot. For example, "20200601" passes, while ".", "..", "a/b" and "" fail.
	 */
	private static boolean isPlainNameComponent(String s) {
		if (s.isEmpty() || s.startsWith("."))
			return false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			boolean asciiAlnum = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
			if (!asciiAlnum && c != '-' && c != '.')
				return false;
		}
		return true;
	}

}
