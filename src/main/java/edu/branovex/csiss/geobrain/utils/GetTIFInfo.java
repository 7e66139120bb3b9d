/*
 * Runs gdalinfo with -stats on a raster file and turns its text output into one comma-separated
 * key:value string holding grid size, band statistics, nodata value, spatial reference name and a
 * west/east/south/north box. A static initializer reads the tool path and temp directory from a
 * classpath properties file once, when the class loads, and getTIFInfo reads those statics on
 * every call. Failures are returned in the same string form, as a single msg:'...' entry, rather
 * than thrown.
 */
package edu.branovex.csiss.geobrain.utils;

import java.io.File;
import java.util.Properties;

public class GetTIFInfo {

    /**
     * Executable path from GDALINFODIR, or empty if the key is absent; it stays null if loading
     * the properties throws, because the exception is only printed.
     */
    protected static String GDALINFO;
    /**
     * Directory passed to the process runner; the initializer gives it a trailing separator.
     */
    protected static String TMPDIR;
    private static final String configFileName = "edu" + File.separator + "gmu" + File.separator + "csiss" + File.separator + "geobrain" + File.separator + "utils" + File.separator + "GDALUtils.properties";

    static {
        try {
            Properties configProp = new Properties();
            // Resolved from the classpath root; a missing resource makes getResourceAsStream
            // return null, so load throws and the catch below handles it.
            configProp.load(GetTIFInfo.class.getClassLoader().
                    getResourceAsStream(configFileName));

            GDALINFO = configProp.getProperty("GDALINFODIR", "");
            TMPDIR = configProp.getProperty("TMPDIR", "");
            // For example "/tmp" becomes "/tmp/"; an empty value becomes just the separator.
            if (!TMPDIR.endsWith(File.separator)) {
                TMPDIR += File.separator;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns keys in the order their lines appear, e.g.
     * "cols:512,rows:256,min:0.0,max:255.0,mean:12.3,stddev:4.5,srs:'WGS
     * 84',west:...,east:...,south:...,north:..."; the statistics keys repeat once for each band
     * line that carries them.
     */
    public static String getTIFInfo(String filename) {

        String info = "";
        String cmd;

        // The -stats flag makes gdalinfo compute band statistics, so the
        // Minimum=/Maximum=/Mean=/StdDev= line exists to be parsed.
        cmd = GDALINFO + " -stats " + filename;

        ProcessInfo pi = null;
        File dir = new File(TMPDIR);
        try {
            pi = SysRun.runSysProcess(cmd, null, dir, false);
        } catch (Exception x) {
            return "msg:'" + x.getMessage() + "'";
        }

        // A nonzero exit returns the tool's stderr inside msg quotes.
        if (pi.exitVal != 0) {
            return "msg:'" + pi.stderr + "'";
        }

        //parse stdout
        String[] strarr = pi.stdout.split("\n");

        //get file infomation
        String srs = "";
        // Once set, later GEOGCS lines are ignored, so a projected name found first takes priority
        // over the geographic one; a later PROJCS line still overwrites.
        boolean gotSRS = false;
        // Each default sits on the outer side of the min/max below, so a corner line that is
        // missing or fails to parse makes its default win: with no Upper Left line, west is
        // -10000000 and north is 10000000.
        double ulx = -10000000;
        double uly = 10000000;
        double llx = -10000000;
        double lly = 10000000;
        double urx = 10000000;
        double ury = -10000000;
        double lrx = 10000000;
        double lry = -10000000;

        try {
            for (String str : strarr) {
                // "Size is 512, 256" loses its first 8 characters, giving cols 512 and rows 256;
                // fewer than two numbers throws, and the outer catch then replaces the whole
                // result with msg.
                if (str.startsWith("Size is")) {
                    String svalue = str.substring(8).trim();
                    String[] szs = svalue.split(",");
                    int[] sizes = new int[szs.length];
                    for (int i = 0; i < szs.length; i++) {
                        sizes[i] = Integer.parseInt(szs[i].trim());
                    }
                    info += "cols:" + sizes[0] + ",";
                    info += "rows:" + sizes[1] + ",";
                }
                // A line such as "Minimum=0.000, Maximum=255.000, Mean=12.3, StdDev=4.5" is split
                // by markers; each value is parsed on its own, so a bad one is logged and left out
                // while the others are still added.
                if (str.indexOf("Minimum") != -1) {
                    int bi = str.indexOf("Minimum=");
                    if (bi != -1) {
                        // 8 is the length of "Minimum="; Minimum, Maximum and Mean each need a
                        // following comma to end the number.
                        bi += 8;
                        int ei = str.indexOf(",", bi);
                        if (ei != -1) {
                            try {
                                double min = Double.parseDouble(str.substring(bi, ei));
                                info += "min:" + min + ",";
                            } catch (Exception de) {
                                System.err.println("Parse MinValue Error: " + de.toString());
                            }
                        }
                    }
                    bi = str.indexOf("Maximum=");
                    if (bi != -1) {
                        bi += 8;
                        int ei = str.indexOf(",", bi);
                        if (ei != -1) {
                            try {
                                double max = Double.parseDouble(str.substring(bi, ei));
                                info += "max:" + max + ",";
                            } catch (Exception de) {
                                System.err.println("Parse MaxValue Error: " + de.toString());
                            }
                        }
                    }

                    bi = str.indexOf("Mean=");
                    if (bi != -1) {
                        bi += 5;
                        int ei = str.indexOf(",", bi);
                        if (ei != -1) {
                            try {
                                double mean = Double.parseDouble(str.substring(bi, ei));
                                info += "mean:" + mean + ",";
                            } catch (Exception de) {
                                System.err.println("Parse MeanValue Error: " + de.toString());
                            }
                        }
                    }

                    bi = str.indexOf("StdDev=");
                    if (bi != -1) {
                        bi += 7;
                        try {
                            // StdDev is taken to the end of the line, so any trailing text makes
                            // the parse fail and only a log line is written.
                            double stddev = Double.parseDouble(str.substring(bi));
                            info += "stddev:" + stddev + ",";
                        } catch (Exception de) {
                            System.err.println("Parse StdDev Error: " + de.toString());
                        }
                    }
                }

                if (str.indexOf("NoData Value") != -1) {
                    int bi = str.indexOf("NoData Value=");
                    if (bi != -1) {
                        // 13 is the length of "NoData Value="; the rest of the line must be a
                        // single number.
                        bi += 13;
                        try {
                            double nodata = Double.parseDouble(str.substring(bi));
                            info += "nodatavlaue:" + nodata + ",";
                        } catch (Exception ee) {
                            System.err.println("Parse NoDataValue Error: " + ee.toString());
                        }
                    }
                }

                if (str.indexOf("PROJCS") != -1) {
                    // Takes the first double-quoted text on the line, e.g. PROJCS["WGS 84 / UTM
                    // zone 33N", gives WGS 84 / UTM zone 33N.
                    int bi = str.indexOf("\"");
                    if (bi != -1) {
                        int ei = str.indexOf("\"", bi + 1);
                        if (ei != -1) {
                            try {
                                srs = str.substring(bi + 1, ei);
                                gotSRS = true;
                            } catch (Exception de) {
                                System.err.println("Parse SRS Error: " + de.toString());
                            }
                        }
                    }
                }

                if (str.indexOf("GEOGCS") != -1 && (!gotSRS)) {
                    int bi = str.indexOf("\"");
                    if (bi != -1) {
                        int ei = str.indexOf("\"", bi + 1);
                        if (ei != -1) {
                            try {
                                srs = str.substring(bi + 1, ei);
                                gotSRS = true;
                            } catch (Exception de) {
                                System.err.println("Parse SRS: " + de.toString());
                            }
                        }
                    }
                }

                if (str.indexOf("Upper Left") != -1) {
                    // Only the first parenthesized pair is read, which is the corner in the
                    // raster's own coordinates, e.g. "( 440720.000, 3751320.000)"; a parse failure
                    // leaves the default in place.
                    int bi = str.indexOf("(");
                    if (bi != -1) {
                        int ei = str.indexOf(")", bi + 1);
                        if (ei != -1) {
                            try {
                                String[] parts = str.substring(bi + 1, ei).split(",");
                                ulx = Double.parseDouble(parts[0].trim());
                                uly = Double.parseDouble(parts[1].trim());
                            } catch (Exception de) {
                                System.err.println("Parse Upper Left: " + de.toString());
                            }
                        }
                    }
                }

                if (str.indexOf("Lower Left") != -1) {
                    int bi = str.indexOf("(");
                    if (bi != -1) {
                        int ei = str.indexOf(")", bi + 1);
                        if (ei != -1) {
                            try {
                                String[] parts = str.substring(bi + 1, ei).split(",");
                                llx = Double.parseDouble(parts[0].trim());
                                lly = Double.parseDouble(parts[1].trim());
                            } catch (Exception de) {
                                System.err.println("Parse Lower Left: " + de.toString());
                            }
                        }
                    }
                }


                if (str.indexOf("Upper Right") != -1) {
                    int bi = str.indexOf("(");
                    if (bi != -1) {
                        int ei = str.indexOf(")", bi + 1);
                        if (ei != -1) {
                            try {
                                String[] parts = str.substring(bi + 1, ei).split(",");
                                urx = Double.parseDouble(parts[0].trim());
                                ury = Double.parseDouble(parts[1].trim());
                            } catch (Exception de) {
                                System.err.println("Parse Upper Right: " + de.toString());
                            }
                        }
                    }
                }

                if (str.indexOf("Lower Right") != -1) {
                    int bi = str.indexOf("(");
                    if (bi != -1) {
                        int ei = str.indexOf(")", bi + 1);
                        if (ei != -1) {
                            try {
                                String[] parts = str.substring(bi + 1, ei).split(",");
                                lrx = Double.parseDouble(parts[0].trim());
                                lry = Double.parseDouble(parts[1].trim());
                            } catch (Exception de) {
                                System.err.println("Parse Upper Right: " + de.toString());
                            }
                        }
                    }
                }
            }

            // bounding box enclosing all four corners
            double west = ulx < llx ? ulx : llx;
            double east = urx > lrx ? urx : lrx;
            double south = lly < lry ? lly : lry;
            double north = uly > ury ? uly : ury;

            // The name is wrapped in single quotes because it may contain spaces or commas; north
            // is last and has no trailing comma.
            info += "srs:'" + srs + "',";
            info += "west:" + west + ",";
            info += "east:" + east + ",";
            info += "south:" + south + ",";
            info += "north:" + north;
        } catch (Exception e) {
            // An unhandled failure in the loop, such as a short Size line, drops everything parsed
            // so far.
            return "msg:'" + e.getMessage() + "'";
        }

        return info;
    }
}
