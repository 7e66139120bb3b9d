/*
 * Tests the VCI profile services at a point and over a box on the running web app. Weekly rasters
 * with known values are written once for the class. csv fetches both addresses of a success reply,
 * checks that the chart is 700 by 400 pixels and answers the CSV, so each test compares exact
 * numbers.
 */
package edu.branovex.csiss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GenerateVCIProfile and GenerateVCIProfileforPolygon through the chart generator stand-in.
 */
public class ProfileTest extends WebApp {
	static final String QUERY = "beginyear=2012&endyear=2013&beginweek=5&endweek=7&type=VCI&period=weekly";

	/** Weekly VCI rasters of 2012 and 2013, weeks 5 to 7, each one value: (year - 2000) * 10 + week. */
	@BeforeClass
	public static void weeklyRasters() throws Exception {
		// 2012 week 5 gives 12 × 10 + 5 = 125, in vci_5_2012.02.05_2012.02.15.tif; the four 1
		// degree cells of each raster cover -100 to -98 and 42 to 44.
		for (int year = 2012; year <= 2013; year++)
			for (int week = 5; week <= 7; week++) {
				int value = (year - 2000) * 10 + week;
				String dates = year + ".02.0" + week + "_" + year + ".02.1" + week;
				WebApp.raster("/media/dssiv02/disk5/products/weekly/vci/" + year + "/vci_" + week + "_" + dates + ".tif", "EPSG:4326", -100, 44, 1,
						new int[][] { { value, value }, { value, value } });
			}
	}

	static String[] urls(String reply) {
		assertTrue(reply, reply.startsWith("{success:true, profileurl:'"));
		String[] parts = reply.split("'");
		// The first quoted value is the chart and the second the CSV.
		return new String[] { parts[1], parts[3] };
	}

	static String csv(String reply) throws Exception {
		String[] urls = urls(reply);
		File png = File.createTempFile("profile", ".png");
		// Cutting BASE off both addresses works only while they start with it.
		java.nio.file.Files.write(png.toPath(), WebApp.getBytes(urls[0].substring(WebApp.BASE.length())));
		BufferedImage chart = ImageIO.read(png);
		assertEquals(700, chart.getWidth());
		assertEquals(400, chart.getHeight());
		return WebApp.get(urls[1].substring(WebApp.BASE.length()));
	}

	@Test
	public void profileAtAPoint() throws Exception {
		assertEquals("year,week,value\n2012,5,125.0\n2012,6,126.0\n2012,7,127.0\n2013,5,135.0\n2013,6,136.0\n2013,7,137.0\n",
				csv(WebApp.get("GenerateVCIProfile?profiletype=annual&" + QUERY + "&strxy=&longitude=-99.5&latitude=43.5")));
		// the same point in Albers metres (EPSG:5070)
		assertTrue(csv(WebApp.get("GenerateVCIProfile?profiletype=median&" + QUERY + "&strxy=-200800,2270000"))
				.endsWith("median,5,130.0\nmedian,6,131.0\nmedian,7,132.0\n"));
		assertTrue(WebApp.get("GenerateVCIProfile?profiletype=annual&" + QUERY.replace("beginweek=5", "beginweek=x") + "&strxy=&longitude=-99.5&latitude=43.5")
				.startsWith("{success:false, msg:'run ndvichartgeneratorcmd Error: NumberFormatException"));
	}

	@Test
	public void profileOverABox() throws Exception {
		// 1 km Albers cells of 140 and 146, the box off their grid and past the raster: 500 m of it on 140, 1000 m on 146
		WebApp.raster("/media/dssiv02/disk5/products/weekly/vci/2014/vci_5_2014.02.04_2014.02.10.tif", "EPSG:5070", 0, 2002000, 1000,
				new int[][] { { 140, 146 }, { 140, 146 } });
		// Weighted by length inside the box: (500 × 140 + 1000 × 146) / 1500 = 144; the part past
		// 2000 m has no raster.
		assertEquals("year,week,value\n2014,5,144.0\n", csv(WebApp.get("GenerateVCIProfileforPolygon?profiletype=annual&beginyear=2014&endyear=2014"
				+ "&beginweek=5&endweek=5&type=VCI&period=weekly&bound_str=500,2000000,3000,2002000")));
	}
}
