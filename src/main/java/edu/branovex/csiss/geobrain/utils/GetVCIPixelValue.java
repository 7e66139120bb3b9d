/*
 * Servlet that answers a GET with the raster value at a given location in a stored product. It
 * builds the product's file path from the underscore-separated filename parameter, checks that the
 * path stays inside the configured data directory, runs gdallocationinfo with -geoloc and writes
 * the first "Value: " line as text/html. Settings come from NDVIDownload.properties in the web app
 * root and are read on every request. Problems inside the main try are written as "Error: ..." in
 * the same response.
 */
package edu.branovex.csiss.geobrain.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;

public class GetVCIPixelValue extends HttpServlet {

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {


        String responsestr = "";
        String filename = request.getParameter("filename");
        String locx = request.getParameter("locx");
        String locy = request.getParameter("locy");

        boolean bGotValue = false;
        Properties p = new Properties();
        // This sits outside the try below, so a missing or unreadable properties file throws
        // IOException out of doGet instead of producing an Error reply.
        try (FileInputStream in = new FileInputStream(this.getServletContext().getRealPath("/NDVIDownload.properties"))) {
            p.load(in);
        }

        ProcessInfo pi = null;

        String tmpdir = p.getProperty("TMPDIR", "");
        File dir = new File(tmpdir);

        try {
            // The product names hold no whitespace, so any whitespace, newlines included, is
            // rejected; the path goes into the command as one argument.
            if (filename.matches("(?s).*\\s.*")) {
                throw new IllegalArgumentException("Invalid file name.");
            }
            // A daily name like "Daily_TYPE_2020.123" maps to DATADIR_DAILY +
            // daily/type/2020/TYPE2020.123.tif; too few parts throw an index exception, which the
            // catch turns into an Error reply.
            String[] arrfn = filename.split("_");
            String period = arrfn[0];
            String type = arrfn[1];
            String type_l = type.toLowerCase();
            String period_l = period.toLowerCase();
            String date = "";
            String year = "";

            String week = "";
            String begindate = "";
            String enddate = "";
            String beginyear = "";

            String datadir = p.getProperty("DATADIR", "");
            String basedir;
            // Any period other than daily, in any letter case, takes the weekly branch, which
            // needs five parts.
            if (period.equalsIgnoreCase("daily")) {
                //handle Daily

                date = arrfn[2];
                String[] arrdt = date.split("\\.");
                year = arrdt[0];
                datadir = p.getProperty("DATADIR_DAILY", "");
                basedir = datadir;
                datadir += period_l + "/" + type_l + "/" + year + "/";
                filename = type + date + ".tif";
                filename = datadir + filename;
            } else {
                //handle weekly

                basedir = datadir;
                week = arrfn[2];
                begindate = arrfn[3];
                enddate = arrfn[4];
                String[] arrbd = begindate.split("\\.");
                beginyear = arrbd[0];

                datadir += period_l + "/" + type_l + "/" + beginyear + "/";
                // The weekly file name uses the lowercased type, while the daily one keeps the
                // type as given.
                filename = type_l + "_" + week + "_" + begindate + "_" + enddate + ".tif";
                filename = datadir + filename;
            }

            // Canonical paths collapse ".." segments, so a name that climbs out of the base
            // directory fails here.
            if (!isWithin(basedir, filename)) {
                throw new IllegalArgumentException("Invalid file name.");
            }
            // These parses only check that the values are numbers; the trimmed original text is
            // what goes to the tool.
            Double.parseDouble(locx);
            Double.parseDouble(locy);
            String x = locx.trim();
            String y = locy.trim();

            String gdallocationinfodir = p.getProperty("GDALLOCATIONINFODIR", "");
            // Each item is a separate argument, so the file path and coordinates reach the tool as
            // distinct arguments.
            String[] gdallocationinfocmd = { gdallocationinfodir, "-geoloc", filename, x, y };

            pi = SysRun.runSysProcess(gdallocationinfocmd, null, dir, false);
            if (pi.exitVal != 0) {
                responsestr = "Error: Failed to get value.";
            } else {
                //parse result
                String[] strarr = pi.stdout.split("\n");
                for (String str : strarr) {
                    // Only the first line containing "Value: " is returned, verbatim.
                    if (str.indexOf("Value: ") != -1) {
                        responsestr = str;
                        bGotValue = true;
                        break;
                    }
                }
                if (!bGotValue) {
                    responsestr = "Error: Faitled to get value.";
                }
            }
        } catch (Exception e) {
            // The message is HTML-escaped because the reply is sent as text/html.
            responsestr = "Error: " + StringEscapeUtils.escapeHtml4(e.getMessage());
        }

        response.setContentType("text/html");
        System.out.println(responsestr);
        PrintWriter out = response.getWriter();

        out.println(responsestr);
        out.close();
    }

    /**
     * Resolves both paths to canonical form and compares with a trailing separator, so "/data2/x"
     * is not accepted under base "/data".
     */
    private static boolean isWithin(String base, String path) throws IOException {
        String basePath = new File(base).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return target.startsWith(prefix);
    }

}
