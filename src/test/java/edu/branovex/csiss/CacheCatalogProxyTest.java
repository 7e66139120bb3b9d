/*
 * Checks the cache download, catalog, resource and URL-fetching servlets through the running web
 * app, plus two helpers called directly. Fixture files are written under the cache or product
 * paths before each request. The proxy tests read back a GML file served by the app's own REST
 * route. The helper tests run CypherUtil in memory and capture the lines GenerateLegendValue
 * prints.
 */
package edu.branovex.csiss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import edu.branovex.csiss.geobrain.utils.GenerateLegendValue;
import edu.branovex.csiss.geobrain.utils.crypt.CypherUtil;

/**
 * DownloadTIFFFile, CheckDataAvailability, GetData, GetResource,
 * RetrieveGML, RequestProxy, CypherUtil and GenerateLegendValue.
 */
public class CacheCatalogProxyTest extends WebApp {
	/**
	 * Root of the product folders that the availability and catalog servlets search.
	 */
	static final String PRODUCTS = "/media/dssiv02/disk5/products/";

	/**
	 * Writes the text as the file at the path WebApp.place returns for it.
	 */
	static Path write(String file, String text) throws Exception {
		return Files.writeString(WebApp.place(file), text);
	}

	@Test
	public void downloadFromTheCacheOnly() throws Exception {
		write("/NASS_DATA_CACHE/tmp/cached.txt", "cached file");
		assertEquals("cached file", WebApp.get("DownloadTIFFFile?filename=/NASS_DATA_CACHE/tmp/cached.txt"));
		// Paths outside /NASS_DATA_CACHE, including those reaching out through '..', are reported
		// as missing, with the name HTML-escaped.
		assertEquals("/etc/passwd does not exist", WebApp.get("DownloadTIFFFile?filename=/etc/passwd").trim());
		assertEquals("/NASS_DATA_CACHE/../etc/passwd does not exist",
				WebApp.get("DownloadTIFFFile?filename=/NASS_DATA_CACHE/../etc/passwd").trim());
		assertEquals("/NASS_DATA_CACHE/a&amp;b.tif does not exist", WebApp.get("DownloadTIFFFile?filename=/NASS_DATA_CACHE/a%26b.tif").trim());
	}

	@Test
	public void availabilityOfWeeklyAndDailyProducts() throws Exception {
		write(PRODUCTS + "weekly/ndvi/2011/ndvi_10_2011.03.08_2011.03.14.tif", "x");
		write(PRODUCTS + "daily/ndvi/2011/NDVI2011.03.08.tif", "x");
		// The weekly name matches weekly/ndvi/2011/ndvi_10_2011.03.08_2011.03.14.tif and the daily
		// one daily/ndvi/2011/NDVI2011.03.08.tif, the two files written above; week 11 has no
		// file.
		assertEquals("{success:'true', availability:'1'}",
				WebApp.get("CheckDataAvailability?data=Weekly_NDVI_10_2011.03.08_2011.03.14").trim());
		assertEquals("{success:'true', availability:'0'}",
				WebApp.get("CheckDataAvailability?data=Weekly_NDVI_11_2011.03.15_2011.03.21").trim());
		assertEquals("{success:'true', availability:'1'}", WebApp.get("CheckDataAvailability?data=Daily_NDVI_2011.03.08").trim());
		// A name without its dates gives a failure message.
		assertTrue(WebApp.get("CheckDataAvailability?data=Weekly_NDVI").startsWith("{success:'false', msg:"));
	}

	@Test
	public void requestedDatesAgainstTheCatalog() throws Exception {
		// Catalog of known names, split by commas and new lines; the trailing comma after the
		// first name still leaves it matched.
		write(PRODUCTS + "data.txt", "Weekly_NDVI_10_2011.03.08_2011.03.14.tif,\nDaily_NDVI_2011.03.08.tif");
		// The weekly date week(start_end) and the daily date MM/DD/YYYY are turned into the
		// catalog's name form, e.g. 03/08/2011 into 2011.03.08.
		assertEquals("{success:true, data:'Weekly_NDVI_10_2011.03.08_2011.03.14.tif'}",
				WebApp.get("GetData?type=NDVI&period=Weekly&date=10(2011.03.08_2011.03.14)"));
		assertEquals("{success:true, data:'Daily_NDVI_2011.03.08.tif'}", WebApp.get("GetData?type=NDVI&period=Daily&date=03/08/2011"));
		// A name absent from the catalog comes back as nodata, built the same way, with the type
		// escaped.
		assertEquals("{success:false, nodata:'Weekly_NDVI_11_2011.03.15_2011.03.21.tif'}",
				WebApp.get("GetData?type=NDVI&period=Weekly&date=11(2011.03.15_2011.03.21)"));
		assertEquals("{success:false, nodata:'Daily_A&amp;B_2011.03.08.tif'}", WebApp.get("GetData?type=A%26B&period=Daily&date=03/08/2011"));
	}

	@Test
	public void resourceFromResourceHome() throws Exception {
		// Resources resolve against /NASS_DATA_CACHE/resource; a path with '..' is refused and a
		// missing one gives 404.
		write("/NASS_DATA_CACHE/resource/help/about.txt", "resource text");
		assertEquals("resource text", WebApp.get("GetResource?file=help/about.txt&contentType=text/plain"));
		assertTrue(WebApp.get("GetResource?file=../resource/help/about.txt").contains("should not contain double dots"));
		assertTrue(WebApp.get("GetResource?file=help/none.txt").contains("HTTP ERROR 404"));
	}

	@Test
	public void retrieveAndProxyAUrl() throws Exception {
		// The non-ASCII ñ checks that both servlets pass the text through as UTF-8.
		write("/NASS_DATA_CACHE/shp/area/area.gml", "<gml>Doña Ana</gml>");
		// The REST route rest/data/gml/area/area.gml serves the file written under
		// /NASS_DATA_CACHE/shp/area.
		String url = URLEncoder.encode(WebApp.FRONT + "rest/data/gml/area/area.gml", "UTF-8");
		assertEquals("<gml>Doña Ana</gml>", WebApp.get("RetrieveGML?url=" + url));
		assertEquals("<gml>Doña Ana</gml>", WebApp.get("RequestProxy?url=" + url));
		// An appended x names a missing file, and RetrieveGML reports the failure as JSON.
		assertTrue(WebApp.get("RetrieveGML?url=" + url + "x").startsWith("{success:false, msg:'"));
		assertEquals("url is null!", WebApp.get("RequestProxy?url="));
		// only HOSTSERVERNAME is fetched
		String file = URLEncoder.encode("file:///NASS_DATA_CACHE/shp/area/area.gml", "UTF-8");
		// A file: URL is refused by both servlets: RetrieveGML in JSON, RequestProxy with status
		// 403.
		assertEquals("{success:false, msg:'The url is not on http://localhost:8081'}", WebApp.get("RetrieveGML?url=" + file));
		assertTrue(WebApp.get("RequestProxy?url=" + file).contains("HTTP ERROR 403"));
		// a POST's body goes on to the target: a WFS GetFeature of the front's boundary layers
		HttpURLConnection post = (HttpURLConnection) new URL(WebApp.BASE + "RequestProxy?url=" + URLEncoder.encode("http://localhost:8081/geoserver/wfs", "UTF-8")).openConnection();
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "text/xml");
		post.getOutputStream().write(("<wfs:GetFeature service=\"WFS\" version=\"1.0.0\" outputFormat=\"GML2\" xmlns:wfs=\"http://www.opengis.net/wfs\">"
				+ "<wfs:Query typeName=\"conus_states_d\"/></wfs:GetFeature>").getBytes("UTF-8"));
		assertTrue(new String(post.getInputStream().readAllBytes(), "UTF-8").contains("<tiger:STATE_FIPS>19</tiger:STATE_FIPS>"));
	}

	@Test
	public void compressedQueryUrls() {
		CypherUtil cu = new CypherUtil();
		// A query URL with count and startIndex, long enough for compression to shorten it.
		String url = "http://uops.nrsc.gov.in:33333/MetaSearch/irsSearch?format=xml&datasetId=D1&geoBox=1,2,3,4&count=5&startIndex=7";
		String code = cu.compress(url);
		// The code uses only URL-safe characters and round-trips to the URL.
		assertTrue(code.matches("[A-Za-z0-9_-]+") && code.length() < url.length());
		assertEquals(url, cu.decompress(code));
		// extractQueryURL needs the separator between the name and the code, and returns null
		// without it.
		assertEquals(url, cu.extractQueryURL("D1_name" + cu.getSeparator() + code));
		assertEquals(null, cu.extractQueryURL("D1_name" + code));
		// formUniqRequestURL sets count to 1 and startIndex to start plus offset: 6000+3 gives
		// 6003.
		assertEquals(url.replace("count=5", "count=1").replace("startIndex=7", "startIndex=6003"), cu.formUniqRequestURL(url, 6000, 3));
		// When these parameters are absent they are appended, here startIndex 10+0.
		assertEquals("http://h/q?a=1&startIndex=10&count=1", cu.formUniqRequestURL("http://h/q?a=1", 10, 0));
	}

	@Test
	public void legendValues() throws Exception {
		// Captures stdout while main prints; the finally restores System.out even when main
		// throws.
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf));
		try {
			GenerateLegendValue.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] lines = buf.toString().split("\n");
		// 255 lines of index and value from -1.0 to 1.0: line i reads i and -1+i/127, so 127 gives
		// 0.0 and 254 gives 1.0.
		assertEquals(255, lines.length);
		assertArrayEquals(new String[] { "0 -1.0", "127 0.0", "254 1.0" }, new String[] { lines[0], lines[127], lines[254] });
	}
}
