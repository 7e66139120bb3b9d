/*
 * Tests three things on the running web app: the upload of an area of interest, the REST path that
 * serves cached files, and the GML conversion of a daily flood shapefile. Inputs go through
 * WebApp.layer or WebApp.place, so every file a test writes is removed when it ends, and what
 * stood there is put back. url takes the address out of a success reply so that curl can fetch the
 * served file through port 8081.
 */
package edu.branovex.csiss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * ImportAOI, DataRestServer and AddFloodData, the URLs they answer fetched
 * through the map server front (HOSTSERVERNAME).
 */
public class ImportFloodTest extends WebApp {

	/** A triangle (or its outline) with its right angle at west,south, as a GeoJSON feature. */
	static String polygon(String type, double west, double south) {
		// For -94, 42 the ring runs -94,42 to -93,42 to -93,43 and back to its first point, which
		// closes it.
		String ring = "[[" + west + "," + south + "],[" + (west + 1) + "," + south + "],[" + (west + 1) + "," + (south + 1) + "],[" + west + "," + south + "]]";
		return "{\"type\":\"Feature\",\"properties\":{\"id\":1},\"geometry\":"
				+ (type.equals("Polygon") ? "{\"type\":\"Polygon\",\"coordinates\":[" + ring + "]}" : "{\"type\":\"LineString\",\"coordinates\":" + ring + "}") + "}";
	}

	/**
	 * Starts the server itself, since curl does not go through WebApp.get, and posts the file as
	 * the multipart field named file.
	 */
	static String upload(File file) throws Exception {
		WebApp.start();
		return WebApp.run("curl", "-s", "-F", "file=@" + file.getPath(), WebApp.BASE + "ImportAOI").trim();
	}

	static String url(String reply) {
		assertTrue(reply, reply.startsWith("{success:true, url:'http://localhost:8081/"));
		return reply.substring(reply.indexOf('\'') + 1, reply.lastIndexOf('\''));
	}

	@Test
	public void importAnAreaAndServeItBack() throws Exception {
		File dir = Files.createTempDirectory("aoi").toFile();
		WebApp.layer(dir + "/x.shp", "EPSG:4326", polygon("Polygon", -94, 42));
		WebApp.run("zip", "-jq", dir + "/x.zip", dir + "/x.shp", dir + "/x.shx", dir + "/x.dbf", dir + "/x.prj");
		String url = url(upload(new File(dir, "x.zip")));
		// The folder and the file name must be the same word, as in gml/abc/abc.gml.
		assertTrue(url.matches("http://localhost:8081/NDVIDownload/rest/data/gml/(\\w+)/\\1\\.gml"));
		String gml = WebApp.run("curl", "-s", url);
		// 164520.3 is not the uploaded -94, so this holds only where the import rewrote the
		// coordinates.
		assertTrue(gml.contains("<ogr:features ") && gml.contains("<gml:posList>164520.3"));

		WebApp.layer(dir + "/y.gml", "EPSG:4326", polygon("Polygon", 100000, 2000000));
		assertTrue(WebApp.run("curl", "-s", url(upload(new File(dir, "y.gml")))).contains("100000 2000000"));

		WebApp.layer(dir + "/l.shp", "EPSG:4326", polygon("LineString", -94, 42));
		WebApp.run("zip", "-jq", dir + "/l.zip", dir + "/l.shp", dir + "/l.shx", dir + "/l.dbf", dir + "/l.prj");
		assertEquals("{success:false, msg:'The geometry type of the Shapefile must be polygon.'}", upload(new File(dir, "l.zip")));
		// Only .shp and .dbf go into this archive, leaving out .shx and .prj.
		WebApp.run("zip", "-jq", dir + "/n.zip", dir + "/x.shp", dir + "/x.dbf");
		assertTrue(upload(new File(dir, "n.zip")).startsWith("{success:false, msg:'The .shp, .shx, .dbf, and .prj files"));
	}

	@Test
	public void restServesOnlyTheCache() throws Exception {
		Files.writeString(WebApp.place("/NASS_DATA_CACHE/shp/area/a.gml"), "<a/>");
		Files.writeString(WebApp.place("/NASS_DATA_CACHE/outside.gml"), "outside");
		assertEquals("<a/>", WebApp.get("rest/data/gml/area/a.gml"));
		// The encoded slashes reach the server as ../../outside.gml, which from shp/area would
		// lead to the file placed above; the reply must be not found.
		assertEquals("Resource ../../outside.gml is not found", WebApp.get("rest/data/gml/area/..%2F..%2Foutside.gml"));
	}

	@Test
	public void dailyFloodLayerAsGml() throws Exception {
		File year = new File("/media/dssev21/flood/mfw/2015");
		// Any day 262 files are moved aside and none is written, so the last request finds no
		// parts.
		WebApp.place(year + "/MFW_2015262.shp");
		WebApp.layer(year + "/MFW_2015261.shp", "EPSG:4326", polygon("Polygon", -94, 42));
		String reply = WebApp.get("AddFloodData?year=2015&day=261").trim();
		assertEquals("{success:true, url:'http://localhost:8081/flood/2015/MFW_2015261.gml'}", reply);
		assertTrue(WebApp.run("curl", "-s", url(reply)).contains("<ogr:features "));
		// A second request must give the same reply and leave this content in place, so an
		// existing GML is served as it stands; place on the .shp name also removes this .gml
		// afterwards.
		Files.writeString(new File(year, "MFW_2015261.gml").toPath(), "<kept/>");
		assertEquals(reply, WebApp.get("AddFloodData?year=2015&day=261").trim());
		assertEquals("<kept/>", WebApp.run("curl", "-s", url(reply)));
		assertTrue(WebApp.get("AddFloodData?year=2015&day=262").startsWith("{success:false, msg:'The .shp, .shx, .dbf, and .prj files"));
	}
}
