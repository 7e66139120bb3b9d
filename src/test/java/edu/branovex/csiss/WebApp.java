package edu.branovex.csiss;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.rules.ExternalResource;

/**
 * Starts the web app once, as web.xml joins it, on localhost:8080 (the port the settings name),
 * and sends it requests; makes the test rasters with gdal_translate. The tests extend it: what they
 * place in the host layout is taken away when the test (or, from @BeforeClass, the test class)
 * ends, pass or fail, and what stood there before is put back.
 */
public class WebApp {
	public static final String BASE = "http://localhost:8080/NDVIDownload/";
	/** The web app through the map server front, HOSTSERVERNAME of the settings. */
	public static final String FRONT = "http://localhost:8081/NDVIDownload/";
	private static Server server;
	/** Each placed name (folder and name up to its extension) with the folder keeping what stood there; each folder made, with null. */
	private static final List<Path[]> placed = new ArrayList<>();

	@ClassRule
	public static final ExternalResource CLASS_FILES = restorer();
	@Rule
	public final ExternalResource files = restorer();

	static ExternalResource restorer() {
		return new ExternalResource() {
			int mark;

			protected void before() {
				mark = placed.size();
			}

			protected void after() {
				try {
					while (placed.size() > mark) {
						Path[] entry = placed.remove(placed.size() - 1);
						if (entry[1] == null) {
							if (Files.isDirectory(entry[0]))
								try (Stream<Path> left = Files.list(entry[0])) {
									if (left.findAny().isEmpty()) Files.delete(entry[0]);
								}
							continue;
						}
						for (Path f : named(entry[0])) Files.delete(f);
						try (Stream<Path> kept = Files.list(entry[1])) {
							for (Path f : (Iterable<Path>) kept::iterator) Files.move(f, entry[0].resolveSibling(f.getFileName()));
						}
						Files.delete(entry[1]);
					}
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		};
	}

	/** The files in a folder whose names start with the given one. */
	static List<Path> named(Path name) throws IOException {
		try (Stream<Path> files = Files.list(name.getParent())) {
			return files.filter(f -> f.getFileName().toString().startsWith(name.getFileName().toString())).toList();
		}
	}

	/**
	 * Before a test writes a file: makes its folder and moves aside every file of its name (any
	 * extension), all undone when the test ends.
	 */
	public static Path place(String file) throws IOException {
		Path p = Path.of(file).toAbsolutePath(), dir = p.getParent();
		Path name = dir.resolve(p.getFileName().toString().replaceAll("\\.[^.]*$", "") + ".");
		for (Path[] entry : placed)
			if (entry[0].equals(name)) return p;
		List<Path[]> made = new ArrayList<>();
		for (Path d = dir; !Files.exists(d); d = d.getParent()) made.add(0, new Path[] { d, null });
		placed.addAll(made);
		Files.createDirectories(dir);
		Path kept = Files.createTempDirectory("kept");
		for (Path f : named(name)) Files.move(f, kept.resolve(f.getFileName()));
		placed.add(new Path[] { name, kept });
		return p;
	}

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
		Files.writeString(asc.toPath(), sb);
		place(tif);
		run("gdal_translate", "-q", "-of", tif.endsWith(".img") ? "HFA" : "GTiff", "-ot", "Byte", "-a_srs", srs, asc.getPath(), tif);
		asc.delete();
	}

	/** Writes GeoJSON features in EPSG:4326 as a shapefile (or GML, for a .gml name) in the given projection. */
	public static void layer(String file, String srs, String features) throws Exception {
		File src = File.createTempFile("features", ".geojson");
		Files.writeString(src.toPath(), "{\"type\":\"FeatureCollection\",\"features\":[" + features + "]}");
		place(file);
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
		Files.write(f.toPath(), getBytes(path));
		return f;
	}
}
