/*
 * Tests clipping a CDL mosaic by box, county or state, exporting a drawn or boundary area as GML
 * or a zipped shapefile, and a one-county WFS query, all on the running web app. The mosaic is
 * written once for the class and removed after it, so gdalinfo can check every clip against known
 * cell values. Export replies name a file, which DownloadTIFFFile then serves.
 */
package edu.branovex.csiss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GetCDL, ExportAOI and GetGML on the map server front's boundary WFS.
 */
public class MapServerJobsTest extends WebApp {
	/**
	 * One square, 100000 to 200000 across and 2000000 to 2100000 up, used as a drawn area and
	 * later as the cached file of county 19015.
	 */
	static final String DRAWN = "<wfs:FeatureCollection xmlns:wfs=\"http://www.opengis.net/wfs\"><gml:featureMember xmlns:gml=\"http://www.opengis.net/gml\">"
			+ "<feature:features xmlns:feature=\"http://mapserver.gis.umn.edu/mapserver\" fid=\"OpenLayers.Feature.Vector_1\"><feature:geometry><gml:Polygon>"
			+ "<gml:outerBoundaryIs><gml:LinearRing><gml:coordinates decimal=\".\" cs=\",\" ts=\" \">100000,2000000 100000,2100000 200000,2100000 "
			+ "200000,2000000 100000,2000000</gml:coordinates></gml:LinearRing></gml:outerBoundaryIs></gml:Polygon></feature:geometry></feature:features>"
			+ "</gml:featureMember></wfs:FeatureCollection>";

	/** A CDL mosaic over Iowa, 0.1 degree cells, each cell's value its column number plus one. */
	@BeforeClass
	public static void mosaic() throws Exception {
		// Forty rows by seventy columns of 0.1 degree from -97,44 cover -97 to -90 and 40 to 44;
		// the column whose west edge is -94 is column 30, value 31.
		int[][] rows = new int[40][70];
		for (int[] row : rows)
			for (int c = 0; c < 70; c++) row[c] = c + 1;
		WebApp.raster("/usr/local/apache2/cgi-bin/cdl/mosaic_2006.tif", "EPSG:4326", -97, 44, 0.1, rows);
	}

	static String info(File tif) throws Exception {
		return WebApp.run("gdalinfo", "-stats", tif.getPath());
	}

	@Test
	public void cdlClippedToABox() throws Exception {
		// The box -94 to -93 takes columns 30 to 39, whose values are 31 to 40.
		String info = info(WebApp.download("GetCDL?year=2006&bbox=-94,42,-93,43", ".tif"));
		assertTrue(info.contains("Size is 10, 10"));
		assertTrue(info.contains("Origin = (-94.0000"));
		assertTrue(info.contains("STATISTICS_MINIMUM=31") && info.contains("STATISTICS_MAXIMUM=40"));
		assertTrue(WebApp.get("GetCDL?year=2009&bbox=-94,42,-93,43").startsWith("The input year should be 2006, 2007 or 2008."));
		assertTrue(WebApp.get("GetCDL?year=2006").startsWith("You are calling GetCDL web service."));
	}

	@Test
	public void cdlClippedToACountyOrAState() throws Exception {
		String county = info(WebApp.download("GetCDL?year=2006&fips=19169", ".tif"));
		// -93.697 lies in column 33, since (-93.697 + 97) / 0.1 = 33.03, so the lowest value is
		// 34.
		assertTrue(county, county.contains("Origin = (-93.697"));
		assertTrue(county.contains("STATISTICS_MINIMUM=34"));
		String state = info(WebApp.download("GetCDL?year=2006&fips=19", ".tif"));
		assertTrue(state.contains("Size is 65, 31"));
		// 0 is below every mosaic value (1 to 70), so some cells of the state's box get no mosaic
		// value.
		assertTrue(state.contains("STATISTICS_MINIMUM=0") && state.contains("STATISTICS_MAXIMUM=69"));
		assertEquals("Error: Could not get the extent of GML.", WebApp.get("GetCDL?year=2006&fips=55025").trim());
	}

	static String filename(String reply) {
		assertTrue(reply, reply.startsWith("{success:true, filename:'"));
		return reply.substring(reply.indexOf('\'') + 1, reply.lastIndexOf('\''));
	}

	/**
	 * Fetches the file a reply names through DownloadTIFFFile, as a zip, and lists its entries
	 * with unzip -l.
	 */
	static String zipList(String reply) throws Exception {
		return WebApp.run("unzip", "-l", WebApp.download("DownloadTIFFFile?filename=" + filename(reply), ".zip").getPath());
	}

	@Test
	public void exportDrawnAreaOrBoundary() throws Exception {
		// selfips=0 takes the area from context_xml; each request appends its own output format.
		String drawn = "ExportAOI?selfips=0&context_xml=" + URLEncoder.encode(DRAWN, "UTF-8") + "&aoioutputformat=";
		assertEquals(DRAWN, WebApp.get("DownloadTIFFFile?filename=" + filename(WebApp.get(drawn + "GML"))));
		// (?s) lets .* cross the lines of the listing; the four Veg_ parts must appear in this
		// order.
		assertTrue(zipList(WebApp.get(drawn + "SHP")).matches("(?s).*Veg_\\d+\\.shp.*Veg_\\d+\\.shx.*Veg_\\d+\\.prj.*Veg_\\d+\\.dbf.*"));
		assertEquals("{success:false, msg:'The output format is not supported.'}", WebApp.get(drawn + "KML").trim());

		// Four digits give a STASD_A feature, two a state and five a county.
		assertTrue(WebApp.get("DownloadTIFFFile?filename=" + filename(WebApp.get("ExportAOI?selfips=1950&aoioutputformat=GML")))
				.contains("<tiger:STASD_A>1950</tiger:STASD_A>"));
		assertTrue(zipList(WebApp.get("ExportAOI?selfips=19&aoioutputformat=SHP")).contains("conus_states_d.shp"));
		assertTrue(WebApp.get("DownloadTIFFFile?filename=" + filename(WebApp.get("ExportAOI?selfips=19169&aoioutputformat=GML")))
				.contains("<tiger:NAME>Story</tiger:NAME>"));

		Files.writeString(WebApp.place("/NASS_DATA_CACHE/gmlt/19015.gml"), DRAWN);
		// The reply names the cached file itself.
		assertEquals("{success:true, filename:'/NASS_DATA_CACHE/gmlt/19015.gml'}", WebApp.get("ExportAOI?selfips=19015&aoioutputformat=GML").trim());
		assertTrue(zipList(WebApp.get("ExportAOI?selfips=19015&aoioutputformat=SHP")).contains(".dbf"));
	}

	@Test
	public void boundaryFeatureThroughGetGml() throws Exception {
		String gml = WebApp.get("GetGML?version=1.0.0&service=WFS&request=GetFeature&typename=conus_counties_d&outputformat=GML2&filter="
				+ URLEncoder.encode("<Filter><PropertyIsEqualTo><PropertyName>FIPS</PropertyName><Literal>19015</Literal></PropertyIsEqualTo></Filter>", "UTF-8"));
		assertTrue(gml.contains("<tiger:NAME>Boone</tiger:NAME>"));
		// Splitting gives one piece more than there are member tags, so exactly one feature
		// matched.
		assertEquals(1, gml.split("<gml:featureMember>").length - 1);
	}
}
