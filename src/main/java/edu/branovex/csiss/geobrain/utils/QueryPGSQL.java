/*
 * Looks up crop statistics in a local PostgreSQL table and formats the matching rows as an HTML
 * fragment. getCropStatistics loads the driver, opens a connection, builds one query from its four
 * arguments and joins each row's columns with line breaks. main runs it once with fixed values.
 * Every failure comes back as a returned string rather than an exception, so callers must inspect
 * the text.
 */
package edu.branovex.csiss.geobrain.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class QueryPGSQL {

    // Returns the crop statistics of a year, state, county and commodity as an HTML fragment, e.g.
    // Year: 2008 <br />State: Iowa <br />County: Black Hawk <br />Commodity: Corn <br />Planted: 510295 <br />Harvested: 497092 <br />Yield: 147 <br />Production: 73007187
    public static String getCropStatistics(String year, int sfips, int cfips, String commcode) {
        try {
            // Loading the class registers the driver with DriverManager, and the connection below
            // depends on that; if the class is missing, the method returns an error string
            // instead.
            Class.forName("org.postgresql.Driver");
        } catch (ClassNotFoundException cnfe) {
            System.out.println("Couldn't find driver class.");
            cnfe.printStackTrace();
            return "Error: Couldn't find driver class.";
        }

        Connection postGresConn = null;
        try {
            postGresConn = DriverManager.getConnection("jdbc:postgresql://localhost/nassstat", "postgres", "<DB_PASSWORD>");
        } catch (SQLException se) {
            System.out.println("Couldn't connect: print out a stack trace and exit.");
            se.printStackTrace();
            return "Error: Couldn't connect: print out a stack trace and exit.";
        }
        if (postGresConn != null) {
            System.out.println("Successfully connected to Postgres Database");
        } else {
            System.out.println("We should never get here.");
        }

        // Both resources close on exit in reverse order, statement before connection, and closing
        // the statement also closes its result set.
        try (Connection conn = postGresConn; Statement statement = conn.createStatement()) {
            // Single quotes are doubled so the values stay inside their string literals
            String safeCommcode = commcode == null ? null : commcode.replace("'", "''");
            String safeYear = year == null ? null : year.replace("'", "''");
            // The integer codes are written as digits inside quotes, so 4 and 3 give StFips='4'
            // and CoFips='3'; a null year or code becomes the text null inside its quotes.
            String sqlstr = "select Year, State, County, Commodity, Planted, Harvested, Yield, Production from crop where StFips='" + sfips + "' and CoFips='" + cfips + "' and CommCode='" + safeCommcode + "' and Year='" + safeYear + "'";
            System.out.println(sqlstr);
            ResultSet rs = statement.executeQuery(sqlstr);
            // Stays empty and is returned as "" when no row matches.
            String recordstr = "";
            // Each row's fields are appended back to back, so with several rows the Production of
            // one row runs straight into the Year of the next.
            while (rs.next()) {
                String oyear = rs.getString("Year");
                String state = rs.getString("State");
                String county = rs.getString("County");
                String commodity = rs.getString("Commodity");
                String planted = rs.getString("Planted");
                String harvested = rs.getString("Harvested");
                String yield = rs.getString("Yield");
                String production = rs.getString("Production");

                recordstr += "Year:\t" + oyear;
                recordstr += "<br/>";
                recordstr += "State: " + state;
                recordstr += "<br/>";
                recordstr += "County: " + county;
                recordstr += "<br/>";
                recordstr += "Commodity: " + commodity;
                recordstr += "<br/>";
                recordstr += "Planted: " + planted;
                recordstr += "<br/>";
                recordstr += "Harvested: " + harvested;
                recordstr += "<br/>";
                recordstr += "Yield: " + yield;
                recordstr += "<br/>";
                recordstr += "Production: " + production;
            }
            return recordstr;
        } catch (SQLException e) {
            System.out.println("Could not create statement in JDBC");
            e.printStackTrace();
            // Unlike the two earlier failures, this text has no "Error:" prefix.
            return "Could not create statement in JDBC.";
        }

    }

    public static void main(String[] args) {
        String textString = getCropStatistics("2008", 4,3,"11399999");
        System.out.println("Result is " + textString);
    }

}
