/*
 * Runs the download, preview and WMS tile servlets against fixture rasters and checks the files
 * they produce with gdalinfo, tar and ImageIO. A one-time setup writes 10x10 rasters that each
 * hold a single value, so clip statistics and derived index values can be worked out by hand.
 * download() sends a DownloadData request over the fixed bound and drawn area, url() pulls the
 * file link out of the reply, and info() fetches that file and reads its statistics. The last test
 * runs SysRun directly on commands with large output.
 */
package edu.branovex.csiss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import edu.branovex.csiss.geobrain.utils.ProcessInfo;
import edu.branovex.csiss.geobrain.utils.SysRun;

/**
 * DownloadData, GetImage and the WMS servlets Process*data, on rasters
 * in the native projection (EPSG:5070, Albers): a 10 km square of 1 km cells at 0,2000000.
 */
public class DownloadsTest extends WebApp {
	/**
	 * Product root, and the week-9 span of 2016 used by most requests.
	 */
	static final String P = "/media/dssiv02/disk5/products/";
	static final String WEEK = "9_2016.03.08_2016.03.14";
	/** A 4 km square inside the rasters, as the client draws it. */
	static final String AREA = AreaStatisticsTest.area(2000, 2002000, 6000, 2006000);

	/**
	 * Writes a 10x10 raster of one value in Albers with 1 km cells, spanning 0..10000 and
	 * 2000000..2010000.
	 */
	static void albers(String tif, int value) throws Exception {
		int[][] rows = new int[10][10];
		for (int[] row : rows) java.util.Arrays.fill(row, value);
		WebApp.raster(tif, "EPSG:5070", 0, 2010000, 1000, rows);
	}

	@BeforeClass
	public static void rasters() throws Exception {
		albers(P + "weekly/ndvi/2016/ndvi_" + WEEK + ".tif", 200);
		albers(P + "weekly/ndvi/2016/ndvi_10_2016.03.15_2016.03.21.tif", 150);
		albers(P + "weekly/ndvi/2015/ndvi_9_2015.03.10_2015.03.16.tif", 100);
		albers(P + "weekly/mean/mean_9.tif", 160);
		albers(P + "weekly/median/median_9.tif", 80);
		albers(P + "daily/ndvi/2016/NDVI2016.03.09.tif", 90);
		albers("/media/dssiv02/disk5/cropfraction/2016/CropFraction_1_2016.tif", 40);
	}

	static String download(String type, String... params) throws Exception {
		// The bound 0,2000000,8000,2008000 takes the south-west 8x8 cells; the drawn AREA is
		// always encoded into the query.
		StringBuilder query = new StringBuilder("DownloadData?type=" + type + "&bound_str=0,2000000,8000,2008000&context_xml=" + URLEncoder.encode(AREA, "UTF-8"));
		for (int i = 0; i < params.length; i += 2) query.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		return WebApp.get(query.toString()).trim();
	}

	/**
	 * Checks that the reply is a success link into the cache and returns the text between its
	 * first pair of single quotes.
	 */
	static String url(String reply) {
		assertTrue(reply, reply.startsWith("{success:true, url:'" + WebApp.BASE + "DownloadTIFFFile?filename=/NASS_DATA_CACHE/"));
		return reply.split("'")[1];
	}

	static String info(String url, String suffix) throws Exception {
		// Fetches the link's path relative to BASE into a file with the given suffix and runs
		// gdalinfo -stats on it.
		return WebApp.run("gdalinfo", "-stats", WebApp.download(url.substring(WebApp.BASE.length()), suffix).getPath());
	}

	@Test
	public void areaClippedDownloads() throws Exception {
		String one = info(url(download("NDVI", "period", "Weekly", "projection", "EPSG:5070", "dateselector", "Weekly_NDVI_" + WEEK)), ".tif");
		assertTrue(one.contains("Size is 8, 8") && one.contains("Origin = (0.0000"));
		// 16 cells inside the area keep 200, the 48 outside are 255
		assertTrue(one.contains("STATISTICS_MINIMUM=200") && one.contains("STATISTICS_MEAN=241.25"));

		// Two dates in dateselector produce a .tar.gz holding one clip per date, named with
		// compact dates.
		String tar = url(download("NDVI", "period", "Weekly", "projection", "EPSG:5070",
				"dateselector", "Weekly_NDVI_" + WEEK + ",Weekly_NDVI_10_2016.03.15_2016.03.21"));
		assertTrue(tar.endsWith(".tar.gz"));
		String list = WebApp.run("tar", "tzf", WebApp.download(tar.substring(WebApp.BASE.length()), ".tar.gz").getPath());
		assertTrue(list.contains("NDVI_9_20160308_20160314_clip_") && list.contains("NDVI_10_20160315_20160321_clip_"));

		// The daily date MM/DD/YYYY picks NDVI2016.03.09, reprojected to geographic degrees.
		String daily = info(url(download("NDVI", "period", "Daily", "projection", "EPSG:4326", "datefield", "03/09/2016")), ".tif");
		assertTrue(daily.contains("ID[\"EPSG\",4326]") && daily.contains("Origin = (-95.97"));
		assertTrue(daily.contains("STATISTICS_MAXIMUM=90"));
		// Week 11 has no raster, so gdalwarp's error comes back in the reply.
		assertTrue(download("NDVI", "period", "Weekly", "projection", "EPSG:5070", "dateselector", "Weekly_NDVI_11_2016.03.22_2016.03.28")
				.startsWith("{success:false, msg:'run gdalwarp Error: "));

		// a projection in WKT reaches gdalwarp as one argument
		String wkt = "GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563]],PRIMEM[\"Greenwich\",0],UNIT[\"degree\",0.0174532925199433]]";
		// The WKT text, with its quotes and commas, still yields an EPSG:4326 result.
		assertTrue(info(url(download("NDVI", "period", "Weekly", "projection", wkt, "dateselector", "Weekly_NDVI_" + WEEK)), ".tif").contains("ID[\"EPSG\",4326]"));
		// an area that can't be reprojected ends the request
		assertEquals("{success:false, msg:'Failed to reproject gml file.'}", WebApp.get("DownloadData?type=NDVI&period=Weekly&projection=EPSG:4326"
				+ "&bound_str=0,2000000,8000,2008000&dateselector=Weekly_NDVI_" + WEEK + "&context_xml=none").trim());
	}

	@Test
	public void derivedIndicesMadeWhenMissing() throws Exception {
		// Each row holds type, folder and expected minimum; the values fit 200/100, 200/80 and
		// (200-160)/160×100 from the fixtures.
		String[][] derived = { { "RNDVI", "rndvi", "2" }, { "RMNDVI", "rmndvi", "2.5" }, { "MVCI", "mvci", "25" } };
		for (String[] d : derived) {
			// The derived raster is not among the fixtures; the request is expected to make it at
			// this path.
			File made = WebApp.place(P + "weekly/" + d[1] + "/2016/" + d[1] + "_" + WEEK + ".tif").toFile();
			String clip = info(url(download(d[0], "period", "Weekly", "projection", "EPSG:5070", "dateselector", "Weekly_" + d[0] + "_" + WEEK)), ".tif");
			assertTrue(d[0], clip.contains("STATISTICS_MINIMUM=" + d[2]));
			assertTrue(made.exists());
			// The mapfile written beside the raster includes a legend file.
			assertTrue(Files.readString(new File(made.getPath().replace(".tif", ".map")).toPath()).contains("INCLUDE \"/usr/local/apache2/cgi-bin/ndvi/Legend_"));
		}
	}

	@Test
	public void cropFractionMaskedInTheRequestedProjection() throws Exception {
		// Dropping the north-west corner from the ring leaves the triangle south-west, south-east,
		// north-east, about half of the square.
		String triangle = AreaStatisticsTest.area(1000, 2001000, 9000, 2009000).replace(" 9000.0,2009000.0 1000.0,2009000.0", " 9000.0,2009000.0");
		String reply = WebApp.get("DownloadData?type=CropFraction&period=Weekly&ifccroptype=cf1&year=2016&projection=EPSG:4326&bound_str=0,2000000,10000,2010000&context_xml="
				+ URLEncoder.encode(triangle, "UTF-8")).trim();
		String clip = info(url(reply), ".tif");
		// Cells inside keep 40 and those outside are 255, so the mean falls between the two.
		assertTrue(clip.contains("ID[\"EPSG\",4326]") && clip.contains("STATISTICS_MINIMUM=40") && clip.contains("STATISTICS_MAXIMUM=255"));
		double mean = Double.parseDouble(clip.replaceAll("(?s).*STATISTICS_MEAN=([0-9.]+).*", "$1"));
		assertTrue("about half inside the triangle: " + mean, mean > 100 && mean < 200);
	}

	@Test
	public void previewsAndKml() throws Exception {
		String tif = url(download("NDVI", "period", "Weekly", "projection", "EPSG:5070", "dateselector", "Weekly_NDVI_" + WEEK));
		// GetImage colours the clip and answers with the link to the PNG beside it.
		String png = WebApp.get("GetImage?dataurl=" + URLEncoder.encode(tif, "UTF-8")).trim();
		assertEquals(tif.replace(".tif", "_color.png"), png);
		BufferedImage image = ImageIO.read(WebApp.download(png.substring(WebApp.BASE.length()), ".png"));
		assertEquals(0, image.getRGB(0, 0) >>> 24); // outside the area: transparent
		// Pixel 3,3 lies within the area's cells 2..5, so it is opaque.
		assertEquals(255, image.getRGB(3, 3) >>> 24);

		String tar = url(download("NDVI", "period", "Weekly", "projection", "EPSG:5070",
				"dateselector", "Weekly_NDVI_" + WEEK + ",Weekly_NDVI_10_2016.03.15_2016.03.21"));
		// A tar gives one PNG link per clip, joined by commas.
		assertEquals(2, WebApp.get("GetImage?dataurl=" + URLEncoder.encode(tar, "UTF-8")).trim().split(",").length);

		// With bbox and projection the reply is KML whose overlay image is a _ref_color.png and
		// whose north edge is the bbox north.
		String kml = WebApp.get("GetImage?bbox=-96,40.9,-95.8,41.1&projection=EPSG:5070&dataurl=" + URLEncoder.encode(tif, "UTF-8"));
		String href = kml.replaceAll("(?s).*<href>([^<]*)</href>.*", "$1");
		assertTrue(href, href.startsWith(WebApp.BASE + "DownloadTIFFFile?filename=/NASS_DATA_CACHE/") && href.endsWith("_ref_color.png"));
		assertTrue(kml.contains("<north>41.1</north>"));
		assertTrue(ImageIO.read(WebApp.download(href.substring(WebApp.BASE.length()), ".png")).getWidth() > 0);
	}

	@Test
	public void wmsTilesOfDerivedIndices() throws Exception {
		// Each derived index is served twice, to check how its raster is remade.
		String[][] derived = { { "RNDVI", "rndvi" }, { "RMNDVI", "rmndvi" }, { "MVCI", "mvci" } };
		for (String[] d : derived) {
			Path map = WebApp.place(P + "weekly/" + d[1] + "/2016/" + d[1] + "_" + WEEK + ".map");
			// Mapfile text after the change, compared once both calls are done.
			String kept = null;
			for (int call = 0; call < 2; call++) {
				if (call == 1) { // the raster is made again where its mapfile stands: that mapfile is left as it is
					kept = "# kept\n" + Files.readString(map);
					Files.writeString(map, kept);
					Files.delete(Path.of(map.toString().replace(".map", ".tif")));
				}
				// The WMS request names the mapfile; the tile is 100 px wide and its centre takes
				// the legend colour.
				byte[] tile = WebApp.getBytes("Process" + d[0] + "data?LAYERS=weekly_" + d[0] + "_" + WEEK + "&MAP=" + map
						+ "&SRS=EPSG:102004&BBOX=0,2000000,10000,2010000&WIDTH=100&HEIGHT=100&FORMAT=image/png&TRANSPARENT=true");
				BufferedImage image = ImageIO.read(new java.io.ByteArrayInputStream(tile));
				assertEquals(d[0], 100, image.getWidth());
				assertEquals(d[0], 0x009600, image.getRGB(50, 50) & 0xffffff); // the legend's top class
			}
			assertEquals(kept, Files.readString(map));
		}
		// A week without data returns the bytes of NoDataAvail.png unchanged.
		byte[] none = WebApp.getBytes("ProcessMVCIdata?LAYERS=weekly_MVCI_11_2016.03.22_2016.03.28&MAP=" + P + "weekly/mvci/2016/mvci_11.map"
				+ "&SRS=EPSG:102004&BBOX=0,2000000,10000,2010000&WIDTH=100&HEIGHT=100&FORMAT=image/png&TRANSPARENT=true");
		assertArrayEquals(Files.readAllBytes(new File("/NASS_DATA_CACHE/resource/NoDataAvail.png").toPath()), none);

		String tile = "&SRS=EPSG:102004&BBOX=0,2000000,10000,2010000&WIDTH=100&HEIGHT=100&TRANSPARENT=true&LAYERS=weekly_MVCI_" + WEEK;
		String map = P + "weekly/mvci/2016/mvci_" + WEEK + ".map";
		// the values reach the map server encoded
		byte[] png8 = WebApp.getBytes("ProcessMVCIdata?MAP=" + map + "&FORMAT=" + URLEncoder.encode("image/png; mode=8bit", "UTF-8") + tile);
		assertEquals(100, ImageIO.read(new java.io.ByteArrayInputStream(png8)).getWidth());
		// a mapfile is written in the data folder only, and a failure is an error
		WebApp.place(P + "weekly/mvci/2016/mvci_" + WEEK + ".tif");
		Path outside = WebApp.place("/NASS_DATA_CACHE/tmp/outside.map");
		assertTrue(WebApp.get("ProcessMVCIdata?MAP=" + outside + "&FORMAT=image/png" + tile).contains("HTTP ERROR 500"));
		assertTrue(!Files.exists(outside));
	}

	/**
	 * The 60 s timeout ends the test should the command never finish.
	 */
	@Test(timeout = 60000)
	public void commandsThatWriteMuchToStderrEnd() throws Exception {
		// 300000 x characters go to stderr before echo writes to stdout; the command can only end
		// if stderr is read while it runs.
		ProcessInfo pi = SysRun.runSysProcess("head -c 300000 /dev/zero | tr '\\0' x >&2; echo done", null, null, false);
		assertEquals("done\n", pi.stdout);
		// The stderr text is one character longer than the 300000 written.
		assertEquals(300001, pi.stderr.length());
		// 300000 bytes on stdout with the last argument true; only the exit value is checked.
		assertEquals(0, SysRun.runSysProcess("head -c 300000 /dev/zero", null, null, true).exitVal);
	}
}
