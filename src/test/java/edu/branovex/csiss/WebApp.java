package edu.branovex.csiss;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the web app once, as web.xml joins it, on localhost:8080 (the port the settings name),
 * and sends it requests; makes the test rasters with gdal_translate.
 */
public class WebApp {
	public static final String BASE = "http://localhost:8080/NDVIDownload/";
	private static Server server;

	public static synchronized void start() throws Exception {
		if (server != null) return;
		server = new Server(8080);
		WebAppContext context = new WebAppContext("src/main/webapp", "/NDVIDownload");
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
	}

	public static String get(String path) throws Exception {
		return new String(getBytes(path), "UTF-8");
	}

	public static byte[] getBytes(String path) throws Exception {
		start();
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	/** Writes a one-band GeoTIFF in EPSG:4326 from rows of values, its top left corner at west,north, cells of one degree. */
	public static void raster(String tif, double west, double north, int[][] rows) throws Exception {
		File asc = File.createTempFile("raster", ".asc");
		StringBuilder sb = new StringBuilder("ncols " + rows[0].length + "\nnrows " + rows.length
				+ "\nxllcorner " + west + "\nyllcorner " + (north - rows.length) + "\ncellsize 1\n");
		for (int[] row : rows) {
			for (int v : row) sb.append(v).append(' ');
			sb.append('\n');
		}
		java.nio.file.Files.writeString(asc.toPath(), sb);
		new File(tif).getParentFile().mkdirs();
		Process p = new ProcessBuilder("gdal_translate", "-q", "-ot", "Byte", "-a_srs", "EPSG:4326", asc.getPath(), tif)
				.inheritIO().start();
		if (p.waitFor() != 0) throw new IllegalStateException("gdal_translate failed for " + tif);
		asc.delete();
	}
}
