/*
 * Checks the statistics servlets end to end by posting form requests to the running web app and
 * reading its JSON replies. Each test first writes fixture rasters or polygon layers at the data
 * paths the servlets read. It then builds a drawn area with area() or feature squares with box(),
 * and compares the rows, counts and error texts that come back. post() calls WebApp.start() before
 * every request rather than relying on a setup method, so each test reaches the app the same way.
 */
package edu.branovex.csiss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * GetStatistics, GetCrossStatistics and GetFloodStatistics.
 */
public class AreaStatisticsTest extends WebApp {
	/**
	 * Shared Jackson mapper; it only parses replies, so one instance serves all tests.
	 */
	static final ObjectMapper JSON = new ObjectMapper();

	/** The area a user draws, as the client sends it (layer features). */
	static String area(double west, double south, double east, double north) {
		// Ring of the rectangle in GML 2 coordinate text, with pairs split by spaces and x and y
		// by a comma. It runs south-west, south-east, north-east, north-west and back to the first
		// corner so the ring is closed; e.g. area(0,0,1,2) gives 0.0,0.0 1.0,0.0 1.0,2.0 0.0,2.0
		// 0.0,0.0.
		String ring = west + "," + south + " " + east + "," + south + " " + east + "," + north + " " + west + "," + north + " " + west + "," + south;
		// Wraps the ring in the WFS FeatureCollection shape the servlets read from context_xml, as
		// one Polygon with only an outer boundary.
		return "<wfs:FeatureCollection xmlns:wfs=\"http://www.opengis.net/wfs\"><gml:featureMember xmlns:gml=\"http://www.opengis.net/gml\">"
				+ "<feature:features xmlns:feature=\"http://mapserver.gis.umn.edu/mapserver\" fid=\"OpenLayers.Feature.Vector_1\"><feature:geometry>"
				+ "<gml:Polygon><gml:outerBoundaryIs><gml:LinearRing><gml:coordinates decimal=\".\" cs=\",\" ts=\" \">" + ring
				+ "</gml:coordinates></gml:LinearRing></gml:outerBoundaryIs></gml:Polygon></feature:geometry></feature:features></gml:featureMember></wfs:FeatureCollection>";
	}

	/**
	 * Posts params as a form body to the servlet and returns the trimmed reply. params alternate
	 * name and value, so their count must be even; only values are URL-encoded, so names must
	 * already be form-safe.
	 */
	static String post(String servlet, String... params) throws Exception {
		WebApp.start();
		StringBuilder body = new StringBuilder();
		// Every pair but the first gets a leading '&': post(s, "a", "1 2", "b", "x") sends
		// a=1+2&b=x.
		for (int i = 0; i < params.length; i += 2)
			body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		// curl -s --data sends the body as a form POST and keeps progress output out of the reply.
		return WebApp.run("curl", "-s", "--data", body.toString(), WebApp.BASE + servlet).trim();
	}

	/**
	 * GeoJSON Feature of an axis-aligned square with its south-west corner at west,south and sides
	 * of size; feature is raw JSON member text placed inside properties, e.g. "id":1.
	 */
	static String box(String feature, double west, double south, double size) {
		return "{\"type\":\"Feature\",\"properties\":{" + feature + "},\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[" + west + "," + south + "],["
				+ (west + size) + "," + south + "],[" + (west + size) + "," + (south + size) + "],[" + west + "," + (south + size) + "],[" + west + "," + south + "]]]}}";
	}

	@Test
	public void vegetationIndexInsideAnArea() throws Exception {
		// 4x4 grid shared by both products; the expected rows below fit a grid whose top-left
		// corner is -94,43 with 0.25-degree cells, spanning -94..-93 and 42..43.
		int[][] rows = { { 10, 20, 30, 40 }, { 50, 60, 70, 80 }, { 90, 100, 110, 120 }, { 130, 140, 150, 160 } };
		WebApp.raster("/media/dssiv02/disk5/products/weekly/ndvi/2011/ndvi_10_2011.03.08_2011.03.14.tif", "EPSG:4326", -94, 43, 0.25, rows);
		WebApp.raster("/media/dssiv02/disk5/products/daily/ndvi/2011/NDVI2011.03.08.tif", "EPSG:4326", -94, 43, 0.25, rows);
		// The north-west half-degree square covers the top-left 2x2 cells, so the rows are 10, 20,
		// 50 and 60, each counted once.
		String drawn = area(-94, 42.5, -93.5, 43);
		assertEquals("[{\"value\":10,\"count\":1},{\"value\":20,\"count\":1},{\"value\":50,\"count\":1},{\"value\":60,\"count\":1}]",
				JSON.readTree(post("GetStatistics", "data", "weekly_NDVI_10_2011.03.08_2011.03.14", "bound_str", "-94,42,-93,43", "context_xml", drawn)).get("rows").toString());
		// The south-east square covers cells 110, 120, 150 and 160: four rows, the first being
		// 110.
		JsonNode daily = JSON.readTree(post("GetStatistics", "data", "daily_NDVI_2011.03.08", "bound_str", "-94,42,-93,43", "context_xml", area(-93.5, 42, -93, 42.5)));
		assertEquals(4, daily.get("totalCount").asInt());
		assertEquals(110, daily.at("/rows/0/value").asInt());
		// A data name whose date part holds path steps is refused with the error text instead of
		// being looked up.
		assertEquals("{success:'false', msg:'Invalid data parameter'}",
				post("GetStatistics", "data", "weekly_NDVI_10_../../x", "bound_str", "-94,42,-93,43", "context_xml", drawn));
	}

	@Test
	public void floodFrequencyByCropClass() throws Exception {
		// 20x20 flood-frequency grid of 100 m cells: the first ten rows hold 1 and the rest 3, so
		// each value takes half of the 2 km square.
		int[][] frequency = new int[20][20];
		for (int r = 0; r < 20; r++)
			for (int c = 0; c < 20; c++) frequency[r][c] = r < 10 ? 1 : 3;
		WebApp.raster("/media/dssev21/flood/display/tif/flood_frequency.tif", "EPSG:5070", 0, 2002000, 100, frequency);
		// Crop-class grid of 1 km cells over the same square: its west column is class 1 and its
		// east column class 5.
		WebApp.raster("/media/dssev23/NASSCDL1/2017_tm_cdls.img", "EPSG:5070", 0, 2002000, 1000, new int[][] { { 1, 5 }, { 1, 5 } });
		// The area is the west 1 km column, so every flooded cell falls on class 1 and each
		// frequency gives one row of equal count.
		JsonNode stats = JSON.readTree(post("GetStatistics", "data", "flood:flood_frequency", "bound_str", "0,2000000,1000,2002000",
				"context_xml", area(0, 2000000, 1000, 2002000)));
		assertEquals("[{\"value\":1,\"category\":1,\"count\":10000},{\"value\":3,\"category\":1,\"count\":10000}]", stats.get("rows").toString());
	}

	@Test
	public void cropLossByBoundaryOrDrawnArea() throws Exception {
		// Attribute text shared by the three Iowa features: state, agricultural region and
		// district codes.
		String iowa = "\"STASD_A\":\"1950\",\"AGRREGION\":\"101\",\"STATE_FIPS\":\"19\"";
		// Four fields: two corn (GRIDCODE 1) and one soybean (GRIDCODE 5) in Iowa, plus one
		// soybean in Illinois; Loss_BU and Area are the values the rows sum.
		WebApp.layer("/media/dssev21/flood/yield/shp/CONUS_2016_Cotton.shp", "EPSG:5070", String.join(",",
				box("\"GRIDCODE\":1,\"Loss_BU\":100.5,\"Area\":10,\"FIPS\":\"19169\"," + iowa, -93.6, 42, 0.1),
				box("\"GRIDCODE\":1,\"Loss_BU\":50,\"Area\":5,\"FIPS\":\"19015\"," + iowa, -94, 42, 0.1),
				box("\"GRIDCODE\":5,\"Loss_BU\":20,\"Area\":2,\"FIPS\":\"19169\"," + iowa, -93.4, 42, 0.1),
				box("\"GRIDCODE\":5,\"Loss_BU\":7,\"Area\":1,\"FIPS\":\"17001\",\"STASD_A\":\"1710\",\"AGRREGION\":\"102\",\"STATE_FIPS\":\"17\"", -91, 40, 0.1)));
		// Minimal MapServer mapfile for the cotton layer, with OWS requests enabled and all
		// attributes put into GML, so the servlet can query the features and read their fields.
		Files.writeString(WebApp.place("/media/dssev21/flood/yield/mapfile/CONUS_2016_Cotton.map"), String.join("\n", "MAP", "EXTENT -2500000 200000 2500000 3200000",
				"PROJECTION", "\"init=epsg:5070\"", "END", "WEB", "METADATA", "\"ows_enable_request\" \"*\"", "\"ows_srs\" \"EPSG:5070\"", "END", "END",
				"LAYER", "NAME \"CONUS_2016_Cotton\"", "TYPE POLYGON", "DATA \"/media/dssev21/flood/yield/shp/CONUS_2016_Cotton\"",
				"PROJECTION", "\"init=epsg:5070\"", "END", "METADATA", "\"gml_include_items\" \"all\"", "\"gml_types\" \"auto\"", "END", "END", "END", ""));
		// Row templates: count takes the summed Loss_BU and acreage the summed Area, both printed
		// as decimals.
		String corn = "{\"color\":\"#FFD400\",\"count\":%s,\"acreage\":%s,\"category\":\"Corn\",\"value\":1}";
		String soybeans = "{\"color\":\"#267300\",\"count\":%s,\"acreage\":%s,\"category\":\"Soybeans\",\"value\":5}";
		// Iowa total: corn 100.5+50 = 150.5 over 10+5 = 15, soybeans 20 over 2; the Illinois field
		// is left out.
		String both = "[" + String.format(corn, "150.5", "15.0") + "," + String.format(soybeans, "20.0", "2.0") + "]";
		// The state, region and district codes each select the same three Iowa fields; the code is
		// the assert message.
		for (String fips : new String[] { "19", "101", "1950" })
			assertEquals(fips, both, JSON.readTree(post("GetStatistics", "data", "flood:CONUS_2016_Cotton", "selfips", fips)).get("rows").toString());
		// County 19169 drops the corn field of 19015: corn 100.5 over 10, soybeans unchanged.
		assertEquals("[" + String.format(corn, "100.5", "10.0") + "," + String.format(soybeans, "20.0", "2.0") + "]",
				JSON.readTree(post("GetStatistics", "data", "flood:CONUS_2016_Cotton", "selfips", "19169")).get("rows").toString());
		// A county with no fields gives a total count of 0.
		assertEquals(0, JSON.readTree(post("GetStatistics", "data", "flood:CONUS_2016_Cotton", "selfips", "19001")).get("totalCount").asInt());
		// a drawn area (Albers metres) around the two Story county fields, clear of the Boone one
		assertEquals("[" + String.format(corn, "100.5", "10.0") + "," + String.format(soybeans, "20.0", "2.0") + "]", JSON.readTree(post("GetStatistics",
				"data", "flood:CONUS_2016_Cotton", "selfips", "0", "context_xml", area(190000, 2110000, 230000, 2130000))).get("rows").toString());
		// With selfips 0 the drawn area decides, and XML without a polygon is rejected.
		assertEquals("{success:'false', msg:'No valid polygon'}", post("GetStatistics", "data", "flood:CONUS_2016_Cotton", "selfips", "0", "context_xml", "<x/>"));
	}

	@Test
	public void crossStatisticsInPages() throws Exception {
		// Three flood-frequency polygons; the drawn area below reaches the first two, not the one
		// near -90,40.
		WebApp.layer("/media/dssev21/flood/display/shp/flood_frequency.shp", "EPSG:5070", String.join(",",
				box("\"FREQUENCY\":1", -94, 42, 0.5), box("\"FREQUENCY\":3", -93.5, 42, 0.5), box("\"FREQUENCY\":7", -90, 40, 0.5)));
		String drawn = area(190000, 2130000, 220000, 2150000);
		// Index 5 (context_xml) and index 9 (limit) are replaced further down; start 0 with limit
		// 1 asks for one row of the two results.
		String[] request = { "data", "flood:flood_frequency", "bound_str", "150000,2100000,260000,2200000", "context_xml", drawn, "start", "0", "limit", "1" };
		JsonNode page = JSON.readTree(post("GetCrossStatistics", request));
		assertEquals(2, page.get("results").asInt());
		assertEquals(1, page.get("rows").size());
		assertEquals("1", page.at("/rows/0/FREQUENCY").asText());
		// Limit 5 exceeds the two results, so the whole set comes back.
		request[9] = "5";
		assertEquals(2, JSON.readTree(post("GetCrossStatistics", request)).get("rows").size());
		// A narrower area, east of the frequency-1 polygon, saved in the cache so DownloadTIFFFile
		// can serve it.
		Files.writeString(WebApp.place("/NASS_DATA_CACHE/tmp/area.gml"), area(210000, 2130000, 220000, 2150000));
		// context_xml may instead name a URL to fetch the area from; through the front host it
		// finds only the frequency-3 polygon.
		request[5] = "SOURCEURL=" + WebApp.FRONT + "DownloadTIFFFile?filename=/NASS_DATA_CACHE/tmp/area.gml";
		JsonNode source = JSON.readTree(post("GetCrossStatistics", request));
		assertEquals(1, source.get("results").asInt());
		assertEquals("3", source.at("/rows/0/FREQUENCY").asText());
		// only an area of HOSTSERVERNAME is fetched, and errors are JSON
		request[5] = "SOURCEURL=file:///NASS_DATA_CACHE/tmp/area.gml";
		assertEquals("{\"success\":false,\"msg\":\"The source URL is not on http://localhost:8081\"}", post("GetCrossStatistics", request));
		// A data value without a colon-separated second part is reported in JSON.
		assertEquals("{\"success\":false,\"msg\":\"data is not in right format: flood\"}", post("GetCrossStatistics", "data", "flood"));
	}

	@Test
	public void floodEventsAtAPoint() throws Exception {
		// One square that holds the point tested below and one far from it.
		String flood = box("\"id\":1", -94, 42, 0.5);
		String dry = box("\"id\":2", -91, 40, 0.5);
		// Daily layers for days 100 to 103 of 2016: flooded, flooded, dry, flooded.
		String[] days = { flood, flood, dry, flood };
		for (int i = 0; i < days.length; i++)
			WebApp.layer("/media/dssev21/flood/mfw/2016/MFW_2016" + (100 + i) + ".shp", "EPSG:4326", days[i]);
		// 2016 is a leap year, so day 100 is April 9: days 100-101 make one two-day event and day
		// 103, April 12, a one-day event, numbered 0 and 1.
		assertEquals("{success:true, totalCount:2, rows:[{value:0, begindate:\"2016-04-09\", enddate:\"2016-04-10\", duration:\"2\"},"
				+ "{value:1, begindate:\"2016-04-12\", enddate:\"2016-04-12\", duration:\"1\"}]}",
				post("GetFloodStatistics", "strxy", "-93.9,42.1", "beginyear", "2016", "beginday", "090", "endyear", "2016", "endday", "120"));
		// A point outside every polygon yields an empty, successful result.
		assertEquals("{success:true, totalCount:0, rows:[]}",
				post("GetFloodStatistics", "strxy", "-80,30", "beginyear", "2016", "beginday", "090", "endyear", "2016", "endday", "120"));
		// No layers exist for 2014, so the request fails.
		assertEquals("{success:false, msg:'No DFO MODIS Flood Water product'}",
				post("GetFloodStatistics", "strxy", "-93.9,42.1", "beginyear", "2014", "beginday", "001", "endyear", "2014", "endday", "010"));
	}
}
