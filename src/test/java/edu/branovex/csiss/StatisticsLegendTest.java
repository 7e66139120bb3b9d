/*
 * Tests county crop statistics read from PostgreSQL, and legend colours read from a map file in
 * the cache, on the running web app. The crop rows carry their own commodity code, and the legend
 * file is set up with WebApp.place, so a missing legend file can be asked for as well.
 */
package edu.branovex.csiss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * GetNASSStatData on the PostgreSQL database nassstat, and GetCrossStatisticsLegendColor.
 */
public class StatisticsLegendTest extends WebApp {

	@Test
	public void countyCropStatistics() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost/nassstat", "postgres", "<DB_PASSWORD>")) {
			// Rows of earlier runs are removed first; the rows inserted here stay in the table
			// afterwards.
			c.createStatement().execute("DELETE FROM crop WHERE CommCode='99999901'");
			// Nine parameters per row: year, state, county, then planted, harvested, yield,
			// production, and the state and county codes.
			PreparedStatement ins = c.prepareStatement("INSERT INTO crop VALUES (?,?,?,'Test corn',?,?,?,?,?,?,'99999901')");
			// State 1 and county 49 answer fips 01049; state 19 and county 13 answer 19013.
			Object[][] rows = { { 2008, "Alabama", "DeKalb", 100, 90, 120, 10800, 1, 49 },
					{ 2008, "Iowa", "Black Hawk", 510295, 497092, 147, 73007187, 19, 13 },
					{ 2007, "Iowa", "Black Hawk", 5, 4, 3, 12, 19, 13 } };
			for (Object[] row : rows) {
				for (int i = 0; i < row.length; i++) ins.setObject(i + 1, row[i]);
				ins.executeUpdate();
			}
		}
		assertEquals("Year:\t2008<br/>State: Alabama<br/>County: DeKalb<br/>Commodity: Test corn<br/>Planted: 100<br/>"
				+ "Harvested: 90<br/>Yield: 120<br/>Production: 10800", WebApp.get("GetNASSStatData?year=2008&fips=01049&commcode=99999901").trim());
		// The 2007 row for the same county must not be picked for 2008.
		assertTrue(WebApp.get("GetNASSStatData?year=2008&fips=19013&commcode=99999901").contains("County: Black Hawk<br/>Commodity: Test corn<br/>Planted: 510295"));
		// No 2006 row gives an empty body, not an error.
		assertEquals("", WebApp.get("GetNASSStatData?year=2006&fips=19013&commcode=99999901").trim());
		assertTrue(WebApp.get("GetNASSStatData?year=2009&fips=19013&commcode=99999901").startsWith("The input year should be 2006, 2007 or 2008."));
		assertTrue(WebApp.get("GetNASSStatData?year=2008&fips=1013&commcode=99999901").startsWith("Please check FIPS code"));
	}

	@Test
	public void legendColorsOrTheDefaultPalette() throws Exception {
		// Colours inside the LABEL and LEADER blocks must not be taken for the class; the COLOR of
		// Water carries its own alpha.
		Files.writeString(WebApp.place("/NASS_DATA_CACHE/legend/landcover.map"), String.join("\n", "# two classes",
				"CLASS", "  NAME \"Forest land\"", "  STYLE", "    COLOR 0 128 0", "    ANTIALIAS TRUE", "    DATARANGE 0 100",
				"    GEOMTRANSFORM \"bbox\"", "    LINEJOINMAXSIZE 3", "  END", "  LABEL", "    ANTIALIAS TRUE", "    STYLE", "      COLOR 1 2 3",
				"    END", "  END", "  LEADER", "    STYLE", "      COLOR #FF0000", "    END", "  END", "  VALIDATION", "    'x' '.'", "  END",
				"END", "CLASS", "  NAME Water", "  STYLE", "    COLOR #0000FF80", "  END", "END", ""));
		ObjectMapper mapper = new ObjectMapper();
		JsonNode legend = mapper.readTree(WebApp.get("GetCrossStatisticsLegendColor?category=landcover.map&bgalpha=0.6"));
		assertEquals(2, legend.get("results").asInt());
		assertEquals("Forest land", legend.at("/rows/0/name").asText());
		// bgalpha 0.6 × 255 = 153 = 0x99 becomes the alpha, and COLOR 0 128 0 gives 008000.
		assertEquals("#00800099", legend.at("/rows/0/bgcolor").asText());
		assertEquals("#008000e6", legend.at("/rows/0/olcolor").asText());
		assertEquals("Water", legend.at("/rows/1/name").asText());
		// The alpha 80 from the file is replaced by 99, and the hex comes back lowercased.
		assertEquals("#0000ff99", legend.at("/rows/1/bgcolor").asText());

		JsonNode palette = mapper.readTree(WebApp.get("GetCrossStatisticsLegendColor?category=missing.map"));
		assertEquals(256, palette.get("results").asInt());
		assertEquals(256, palette.get("rows").size());
		assertEquals("#ff0000ff", palette.at("/rows/9/bgcolor").asText());
		// A category that climbs out of the legend folder also gets the default palette.
		assertEquals(256, mapper.readTree(WebApp.get("GetCrossStatisticsLegendColor?category=../legend/../../etc/passwd")).get("results").asInt());
	}
}
