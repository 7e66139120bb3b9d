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

	/** Writes a one-band Byte raster (GeoTIFF, or Erdas Imagine for .img) from rows of values, its top left corner at west,north. */
	public static void raster(String tif, String srs, double west, double north, double cell, int[][] rows) throws Exception {
		File asc = File.createTempFile("raster", ".asc");
		StringBuilder sb = new StringBuilder("ncols " + rows[0].length + "\nnrows " + rows.length
				+ "\nxllcorner " + west + "\nyllcorner " + (north - rows.length * cell) + "\ncellsize " + cell + "\n");
		for (int[] row : rows) {
			for (int v : row) sb.append(v).append(' ');
			sb.append('\n');
		}
		java.nio.file.Files.writeString(asc.toPath(), sb);
		new File(tif).getParentFile().mkdirs();
		run("gdal_translate", "-q", "-of", tif.endsWith(".img") ? "HFA" : "GTiff", "-ot", "Byte", "-a_srs", srs, asc.getPath(), tif);
		asc.delete();
	}

	/** Writes GeoJSON features in EPSG:4326 as a shapefile (or GML, for a .gml name) in the given projection. */
	public static void layer(String file, String srs, String features) throws Exception {
		File src = File.createTempFile("features", ".geojson");
		java.nio.file.Files.writeString(src.toPath(), "{\"type\":\"FeatureCollection\",\"features\":[" + features + "]}");
		new File(file).getParentFile().mkdirs();
		run("ogr2ogr", "-overwrite", "-f", file.endsWith(".gml") ? "GML" : "ESRI Shapefile", "-t_srs", srs, file, src.getPath());
		src.delete();
	}

	/** Runs a command and answers what it printed; fails where it fails. */
	public static String run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
		if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd) + ": " + out);
		return out;
	}

	/** Saves what a request answers to a file. */
	public static File download(String path, String suffix) throws Exception {
		File f = File.createTempFile("download", suffix);
		java.nio.file.Files.write(f.toPath(), getBytes(path));
		return f;
	}
}
