/*
 * Calls the county list, pixel-value, NDVI KML and REST servlets through GET requests to the
 * running web app and checks their plain-text, KML or error replies. User input echoed in error
 * texts is expected HTML-escaped, e.g. & as &amp;.
 */
package edu.branovex.csiss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * GetCounties, GetVCIPixelValue, NDVIKMLService and the REST landing pages
 * through the running web app.
 */
public class BaseJobsTest extends WebApp {

	@Test
	public void countiesOfAStateByCodeOrName() throws Exception {
		String iowa = WebApp.get("GetCounties?state=19").trim();
		// Counties come as code=name pairs joined by colons: Iowa has 99, from 19001 Adair to
		// 19197 Wright.
		String[] counties = iowa.split(":");
		assertEquals(99, counties.length);
		assertEquals("19001=Adair", counties[0]);
		assertEquals("19197=Wright", counties[98]);
		assertEquals(iowa, WebApp.get("GetCounties?state=Iowa").trim());
		assertTrue(WebApp.get("GetCounties?state=99").startsWith("Error: Failed to find state"));
		// The unknown state name is echoed with its ampersand escaped.
		assertEquals("Error: Failed to find state \"A&amp;B\".", WebApp.get("GetCounties?state=A%26B").trim());
	}

	@Test
	public void pixelValueAtAPoint() throws Exception {
		// 3 columns by 2 rows of 1-degree cells at -100,44, spanning -100..-97 and 42..44.
		WebApp.raster("/media/dssiv02/disk5/products/weekly/vci/2010/vci_10_2010.03.09_2010.03.15.tif", "EPSG:4326", -100, 44, 1,
				new int[][] { { 1, 2, 3 }, { 4, 5, 6 } });
		String name = "Weekly_VCI_10_2010.03.09_2010.03.15";
		// -97.5,42.5 lies in the east column of the south row, value 6; -99.5,43.9 lies in the
		// west column of the north row, value 1.
		assertEquals("Value: 6", WebApp.get("GetVCIPixelValue?filename=" + name + "&locx=-97.5&locy=42.5").trim());
		assertEquals("Value: 1", WebApp.get("GetVCIPixelValue?filename=" + name + "&locx=-99.5&locy=43.9").trim());
		assertEquals("Error: Invalid file name.",
				WebApp.get("GetVCIPixelValue?filename=Daily_../../.._2010.01.01&locx=-97.5&locy=42.5").trim());
		assertEquals("Error: For input string: &quot;1&amp;2&quot;", WebApp.get("GetVCIPixelValue?filename=" + name + "&locx=1%262&locy=42.5").trim());
	}

	@Test
	public void kmlKeepsTheLastWeekOfAYear() throws Exception {
		// Weeks 50 of 2001 to 1 of 2002; splitting on the tag gives 5 parts, the text before the
		// first overlay and four overlays.
		String kml = WebApp.get("NDVIKMLService?rb-auto=1&bound_str=-100,35,-90,45&startYear=2001&startWeek=50&endYear=2002&endWeek=1");
		String[] overlays = kml.split("<GroundOverlay>");
		assertEquals(5, overlays.length);
		assertTrue(overlays[1].contains("<begin>2001-12-18T00:00:00Z</begin><end>2001-12-24T23:59:59Z</end>"));
		// Week 51 runs December 25-31 and keeps its own overlay before the first week of 2002
		// begins on January 1.
		assertTrue(overlays[2].contains("<begin>2001-12-25T00:00:00Z</begin><end>2001-12-31T23:59:59Z</end>"));
		assertTrue(overlays[3].contains("<begin>2002-01-01T00:00:00Z</begin>"));
		assertTrue(overlays[2].contains("layers=weekly_ndvi_51_2001.12.25_2001.12.31"));
		assertTrue(overlays[2].contains("<href>http://localhost:8081/cgi-bin/mapserv?map=/media/dssev09/disk5/products/weekly/ndvi/2001/ndvi_51_2001.12.25_2001.12.31.map&amp;"));
		assertTrue(WebApp.get("NDVIKMLService?rb-auto=3&bound_str=1,2,3,4&startYear=2001&endYear=2002")
				.startsWith("Error: the value of parameter rb-auto should be 1 or 2."));
		// A non-numeric rb-auto gives the parse message, escaped.
		assertEquals("For input string: &quot;1&amp;2&quot;", WebApp.get("NDVIKMLService?rb-auto=1%262&bound_str=1,2,3,4&startYear=2001&endYear=2002").trim());
	}

	@Test
	public void restLandingPages() throws Exception {
		assertEquals("Hello World !! - Jersey 2", WebApp.get("rest/data"));
		assertEquals("Success", WebApp.get("rest/data/gml"));
	}
}
