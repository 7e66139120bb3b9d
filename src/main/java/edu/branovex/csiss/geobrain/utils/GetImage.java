/*
 * Turns a cached raster file into colored PNG images, and optionally a KML overlay, for an HTTP
 * client. doGet checks the request, reads its settings from NDVIDownload.properties, and resolves
 * the data name against the cache directory. A name ending in "gz" is listed with tar and each
 * member is handled; any other name is handled as a single GeoTIFF. Each raster may be reprojected
 * to EPSG:4326 over the requested bbox with gdalwarp, then colored with gdaldem color-relief,
 * converted with gdal_translate and given a transparent white background. A request with a bbox
 * gets a KML file, and a request without one gets plain text listing the PNG URLs or the last
 * error.
 */
package edu.branovex.csiss.geobrain.utils;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Declares no fields, so all per-request state lives in doGet locals, and requests share only the
 * properties file and the directories it names.
 */
public class GetImage extends HttpServlet {
	/**
     * Destruction of the servlet. <br>
     */
    public void destroy() {
            super.destroy();
    }
    
    /**
     * The doGet method of the servlet. <br>
     *
     * This method is called when a form has its tag value method equals to get.
     * 
     * @param request the request send by the client to the server
     * @param response the response send by the server to the client
     * @throws ServletException if an error occurred
     * @throws IOException if an error occurred
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // Only dataurl is required; bbox and projection must come together, and projection alone
        // is accepted but ignored because every branch tests bbox first.
        String dataurl = request.getParameter("dataurl");
        String bboxstr = request.getParameter("bbox");
        String projection = request.getParameter("projection");
        
        //setted in NDVIDownload.properties
        Properties props = new Properties();
        // The settings file is read again on every request, so edits to it take effect without a
        // restart.
        props.load(new FileInputStream(this.getServletContext().getRealPath("/NDVIDownload.properties")));
        
        
        // Every configured path falls back to an empty string when its key is missing, which
        // leaves relative paths in the commands built later.
        String nass_data_cache = props.getProperty("NASS_DATA_CACHE", "");
        // This rejects two cases: a missing dataurl, and a bbox with no projection, since the
        // reprojection branches need projection to build the gdalwarp source SRS.
        if(dataurl == null || (bboxstr != null && projection == null)){
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        String[] temps = dataurl.split("/");
        // These checks run before any file name or bbox value is pasted into a command string. The
        // file name may not contain whitespace, control characters or shell punctuation, the bbox
        // must be comma-separated numbers, and the projection may not contain quotes, backslashes,
        // dollar, backtick, percent or bang.
        if(!isPlainArgument(temps[temps.length - 1]) || !isNumericList(bboxstr)
                || (projection != null && !isQuotableArgument(projection))){
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        // dataname is the full path of the requested file inside the cache directory, and every
        // later step derives its file names from it.
        String dataname = nass_data_cache + "/" + temps[temps.length - 1];
        Vector<String> datalist = new Vector<String>();
        Vector<String> pnglist = new Vector<String>();
        String responsestr = "";
        String[] bboxv = null;
        
        //Return URL header
        String returnurlbase = props.getProperty("RETURNULR", "");
        
        // The test is a plain suffix match on "gz", so a ".tar.gz" or ".tgz" archive goes down the
        // archive branch and anything else is treated as a single GeoTIFF.
        if(dataname.endsWith("gz")){
            
            // The archive is only listed, never extracted. Each member name is later prefixed with
            // "/" and read as an absolute path, so the listed files must already exist there.
            String command = "tar tfz " + dataname;
            String tmpdir = props.getProperty("TMPDIR", "");
            File dir = new File(tmpdir);
            ProcessInfo process = null;
            try{
                process = SysRun.runSysProcess(command, null, dir, false);
                if(process.exitVal != 0){
                    System.out.println("run tar Error: " + process.stderr);
                    responsestr = process.stderr;
                    throw new Exception("run tar Error: " + process.stderr);
                }
            }
            catch(Exception e){
                System.out.println("run tar Exception: " + e.getMessage());
                responsestr = e.getMessage();
            }
            
            // When runSysProcess throws, process stays null and the loop below runs zero times.
            // When tar exits non-zero, its stdout is still split and processed.
            String result = process == null ? "" : process.stdout;
            // An empty listing gives no lines instead of one empty line, so no empty member name
            // reaches the substring calls.
            String[] tarLines = result.isEmpty() ? new String[0] : result.split("\n");
            
            int len1 = tarLines.length;
            for(int j = 0; j < len1; j++){
                System.out.println(tarLines[j]);
                //Direclt request data without re-projection
                if(bboxstr == null){
                    // Derives the product type from the text before the first underscore of the
                    // base name, for example "data/NDVI_2010_clip.tif" gives "NDVI". A base name
                    // with no underscore makes indexOf return -1, and substring then throws.
                    int iPos = tarLines[j].lastIndexOf("/");
                    String tif_name = tarLines[j].substring(iPos + 1);
                    iPos = tif_name.indexOf("_");
                    String type = tif_name.substring(0, iPos);
                    String gdaldemdir = props.getProperty("GDALDEMDIR", "");
                    int len = tarLines[j].length();
                    // Drops the last four characters, assumed to be ".tif", and appends
                    // "_color.tif", so "a/NDVI_x.tif" becomes "a/NDVI_x_color.tif" next to the
                    // source file.
                    String colortifname = tarLines[j].substring(0, len - 4) + "_color" + ".tif";

                    String ndvidir = props.getProperty("NDVIDIR", "");
                    String colortextname = "";
                    // The color table is chosen case-insensitively. The seven NDVI-style types
                    // share color.txt, VCI, MVCI and CropFraction each have their own table, and
                    // any other prefix uses color_rndvi.txt. NDVIDIR is joined with no separator,
                    // so it must end with one.
                    if(type.equalsIgnoreCase("NDVI")
                            || type.equalsIgnoreCase("SPNDVI")
                            || type.equalsIgnoreCase("SPNDVI5")
                            || type.equalsIgnoreCase("SPNDVI7")
                            || type.equalsIgnoreCase("SMNDVI")
                            || type.equalsIgnoreCase("SMNDVI5")
                            || type.equalsIgnoreCase("SMNDVI7")){
                        colortextname = ndvidir + "color.txt";
                    }
                    else if(type.equalsIgnoreCase("VCI")){
                        colortextname = ndvidir + "color_vci.txt";
                    }
                    else if(type.equalsIgnoreCase("MVCI")){
                        colortextname = ndvidir + "color_mvci.txt";
                    }
                    else if(type.equalsIgnoreCase("CropFraction")){
                        colortextname = ndvidir + "color_cropfraction.txt";
                    }
                    else{
                        colortextname = ndvidir + "color_rndvi.txt";
                    }
                    System.out.println(colortextname);
                    
                    // Both input and output get a leading "/" because tar lists member paths
                    // without it.
                    command = gdaldemdir + " color-relief " + "/" + tarLines[j] + " " + colortextname + " " + "/" + colortifname;
                    process = null;
                    try{
                        process = SysRun.runSysProcess(command, null, dir, false);
                        if(process.exitVal != 0){
                            System.out.println("run gdaldem Error: " + process.stderr);
                            responsestr = "Error: " + process.stderr;
                            throw new Exception("run gdaldem Error: " + process.stderr);
                        }
                        // Only rasters that gdaldem colored without error are queued for PNG
                        // conversion. A failure sets responsestr and skips the member, and the
                        // loop goes on.
                        datalist.add("/" + colortifname);
                    }
                    catch(Exception e){
                        System.out.println("run gdaldem Exception: " + e.getMessage());
                        responsestr = "Error: " + e.getMessage();
                    }
                    
                }
                //Request data in other projections require reprojection
                else{
                    // bboxv keeps the last split bbox after the loop, and the KML step reuses it
                    // as the overlay bounds.
                    bboxv = bboxstr.split(",");
                    int iPos = tarLines[j].lastIndexOf("/");
                    String tif_name = tarLines[j].substring(iPos + 1);
                    iPos = tif_name.indexOf("_");
                    String type = tif_name.substring(0, iPos);
                    
                    //Reproject to EPSG:4326
                    String reftifname = tarLines[j].replaceAll(".tif", "_ref.tif");
                    
                    process = null;
                    String gdalwarpdir = props.getProperty("GDALWARPDIR", "");
                    String gdalwarpcmd;
                    // Any projection other than EPSG:102004 goes to gdalwarp as a quoted -s_srs
                    // string. The four bbox values go to -te in order xmin ymin xmax ymax in the
                    // target EPSG:4326 degrees, and output pixels with no source data get the
                    // value 255.
                    if(!projection.equals("EPSG:102004")){
                        gdalwarpcmd = gdalwarpdir + " -s_srs \"" + projection + "\" -t_srs " 
                            + "\"EPSG" + ":4326\"" + " -srcnodata None -dstnodata 255 -te " + bboxv[0] + " " + bboxv[1] + " " + bboxv[2] + " " + bboxv[3] + " " + "/" + tarLines[j] + " " + "/" + reftifname;
                    }
                    else{
                        // For EPSG:102004 an explicit PROJ Albers equal-area definition on NAD83
                        // replaces the code as the source SRS. The rest of the command matches the
                        // other branch.
                        gdalwarpcmd = gdalwarpdir + " -s_srs \"+proj=aea +lat_1=29.5 +lat_2=45.5 +lat_0=23 +lon_0=-96 +x_0=0 +y_0=0 +ellps=GRS80 +datum=NAD83 +units=m +no_defs\"" + " -t_srs " 
                            + "\"EPSG" + ":4326\"" + " -srcnodata None -dstnodata 255 -te " + bboxv[0] + " " + bboxv[1] + " " + bboxv[2] + " " + bboxv[3] + " " + "/" + tarLines[j] + " " + "/" + reftifname;
                    }                                    
                    try{
                        // A gdalwarp failure only records the error. The gdaldem step below still
                        // runs on the reprojected name, and its own failure then keeps the raster
                        // out of datalist.
                        process = SysRun.runSysProcess(gdalwarpcmd, null, dir, false);
                        if(process.exitVal != 0){
                            System.out.println("run gdalwarp Error: " + process.stderr);
                            responsestr = "Error: " + process.stderr;
                            throw new Exception("run gdalwarp Error: " + process.stderr);
                        }
                    }
                    catch(Exception e){
                        System.out.println("run gdalwarp Exception: " + e.getMessage());
                        responsestr = "Error: " + e.getMessage();
                    }
                    
                    // In this branch the colored file comes from the reprojected file, so
                    // "NDVI_x.tif" goes through "NDVI_x_ref.tif" to "NDVI_x_ref_color.tif".
                    String gdaldemdir = props.getProperty("GDALDEMDIR", "");
                    int len = reftifname.length();
                    String colortifname = reftifname.substring(0, len - 4) + "_color" + ".tif";

                    String ndvidir = props.getProperty("NDVIDIR", "");
                    String colortextname = "";
                    if(type.equalsIgnoreCase("NDVI")
                            || type.equalsIgnoreCase("SPNDVI")
                            || type.equalsIgnoreCase("SPNDVI5")
                            || type.equalsIgnoreCase("SPNDVI7")
                            || type.equalsIgnoreCase("SMNDVI")
                            || type.equalsIgnoreCase("SMNDVI5")
                            || type.equalsIgnoreCase("SMNDVI7")){
                        colortextname = ndvidir + "color.txt";
                    }
                    else if(type.equalsIgnoreCase("VCI")){
                        colortextname = ndvidir + "color_vci.txt";
                    }
                    else if(type.equalsIgnoreCase("MVCI")){
                        colortextname = ndvidir + "color_mvci.txt";
                    }        
                    else if(type.equalsIgnoreCase("CropFraction")){
                        colortextname = ndvidir + "color_cropfraction.txt";
                    }            
                    else{
                        colortextname = ndvidir + "color_rndvi.txt";
                    }

                    System.out.println(colortextname);
                    
                    // Colors the reprojected raster, not the original member, with the same table
                    // rules as the no-bbox path.
                    String gdaldemcmd = gdaldemdir + " color-relief " + "/" + reftifname + " " + colortextname + " " + "/" + colortifname;
                    try{
                        process = SysRun.runSysProcess(gdaldemcmd, null, dir, false);
                        if(process.exitVal != 0){
                            System.out.println("run gdaldem Error: " + process.stderr);
                            responsestr = "Error: " + process.stderr;
                            throw new Exception("run gdaldem Error: " + process.stderr);
                        }
                        // As in the no-bbox path, the colored file is queued only when gdaldem
                        // succeeds.
                        datalist.add("/" + colortifname);
                    }
                    catch(Exception e){
                        System.out.println("run gdaldem Exception: " + e.getMessage());
                        responsestr = "Error: " + e.getMessage();
                    }

                }
            }
            
        }
        //tif request
        else{
            //apply color
            String gdaldemdir = props.getProperty("GDALDEMDIR", "");
            // A single file is used as the absolute cache path as it stands, with no "/" prefix,
            // unlike archive members.
            String tifname = dataname;
            System.out.println(tifname);
            //Direclt request data without re-projection
            if(bboxstr == null){
                // Takes the type from the file name after the last slash, so the cache directory
                // name does not affect it. An underscore must be present, as with archive members.
                int iPos = tifname.lastIndexOf("/");
                String tif_name = tifname.substring(iPos + 1);
                iPos = tif_name.indexOf("_");
                String type = tif_name.substring(0, iPos);
                int len = tifname.length();
                // Same derivation as for archive members: for example "cache/VCI_2012.tif" gives
                // "cache/VCI_2012_color.tif" in the cache directory.
                String colortifname = tifname.substring(0, len - 4) + "_color" + ".tif";

                String ndvidir = props.getProperty("NDVIDIR", "");
                String colortextname = "";
                if(type.equalsIgnoreCase("NDVI")
                            || type.equalsIgnoreCase("SPNDVI")
                            || type.equalsIgnoreCase("SPNDVI5")
                            || type.equalsIgnoreCase("SPNDVI7")
                            || type.equalsIgnoreCase("SMNDVI")
                            || type.equalsIgnoreCase("SMNDVI5")
                            || type.equalsIgnoreCase("SMNDVI7")){
                    colortextname = ndvidir + "color.txt";
                }
                else if(type.equalsIgnoreCase("VCI")){
                    colortextname = ndvidir + "color_vci.txt";
                }
                else if(type.equalsIgnoreCase("MVCI")){
                    colortextname = ndvidir + "color_mvci.txt";
                }        
                else if(type.equalsIgnoreCase("CropFraction")){
                    colortextname = ndvidir + "color_cropfraction.txt";
                }                
                else{
                    colortextname = ndvidir + "color_rndvi.txt";
                }
                
                System.out.println(colortextname);
                
                // The command runs with TMPDIR as its working directory, but both paths come from
                // the cache path, so the output does not land in TMPDIR unless the cache path is
                // relative.
                String gdaldemcmd = gdaldemdir + " color-relief " + tifname + " " + colortextname + " " + colortifname;
                ProcessInfo process = null;
                String tmpdir = props.getProperty("TMPDIR", "");
                File dir = new File(tmpdir);
                try{
                    process = SysRun.runSysProcess(gdaldemcmd, null, dir, false);
                    if(process.exitVal != 0){
                        System.out.println("run gdaldem Error: " + process.stderr);
                        responsestr = "Error: " + process.stderr;
                        throw new Exception("run gdaldem Error: " + process.stderr);
                    }
                    // At most one entry is added here, so on success the response holds a single
                    // URL.
                    datalist.add(colortifname);
                }
                catch(Exception e){
                    System.out.println("run gdaldem Exception: " + e.getMessage());
                    responsestr = "Error: " + e.getMessage();
                }
                
            }
            //Request data in other projections require re-projection
            else{
                // Reprojection of a single file follows the archive-member logic but uses the
                // cache path directly.
                bboxv = bboxstr.split(",");
                int iPos = tifname.lastIndexOf("/");
                String tif_name = tifname.substring(iPos + 1);
                iPos = tif_name.indexOf("_");
                String type = tif_name.substring(0, iPos);
                //Reproject to EPSG:4326
                
                String reftifname = tifname.replaceAll(".tif", "_ref.tif");
                ProcessInfo process = null;
                String tmpdir = props.getProperty("TMPDIR", "");
                File dir = new File(tmpdir);
                String gdalwarpdir = props.getProperty("GDALWARPDIR", "");
                String gdalwarpcmd;
                // The projection choice matches the archive branch: EPSG:102004 is replaced by the
                // explicit Albers PROJ string, and other values pass through quoted.
                if(!projection.equals("EPSG:102004")){
                    gdalwarpcmd = gdalwarpdir + " -s_srs \"" + projection + "\" -t_srs " 
                        + "\"EPSG" + ":4326\"" + " -srcnodata None -dstnodata 255 -te " + bboxv[0] + " " + bboxv[1] + " " + bboxv[2] + " " + bboxv[3] + " " + tifname + " " + reftifname;
                }
                else{
                    gdalwarpcmd = gdalwarpdir + " -s_srs \"+proj=aea +lat_1=29.5 +lat_2=45.5 +lat_0=23 +lon_0=-96 +x_0=0 +y_0=0 +ellps=GRS80 +datum=NAD83 +units=m +no_defs\"" + " -t_srs " 
                        + "\"EPSG" + ":4326\"" + " -srcnodata None -dstnodata 255 -te " + bboxv[0] + " " + bboxv[1] + " " + bboxv[2] + " " + bboxv[3] + " " + tifname + " " + reftifname;
                }
                
                try{
                    // A warp failure is recorded but not fatal, and the coloring attempt below
                    // still follows.
                    process = SysRun.runSysProcess(gdalwarpcmd, null, dir, false);
                    if(process.exitVal != 0){
                        System.out.println("run gdalwarp Error: " + process.stderr);
                        responsestr = "Error: " + process.stderr;
                        throw new Exception("run gdalwarp Error: " + process.stderr);
                    }
                }
                catch(Exception e){
                    System.out.println("run gdalwarp Exception: " + e.getMessage());
                    responsestr = "Error: " + e.getMessage();
                }
                
                int len = reftifname.length();
                // Builds the name of the colored output from the reprojected file name, as in the
                // archive branch.
                String colortifname = reftifname.substring(0, len - 4) + "_color" + ".tif";

                String ndvidir = props.getProperty("NDVIDIR", "");
                String colortextname = "";
                if(type.equalsIgnoreCase("NDVI")
                            || type.equalsIgnoreCase("SPNDVI")
                            || type.equalsIgnoreCase("SPNDVI5")
                            || type.equalsIgnoreCase("SPNDVI7")
                            || type.equalsIgnoreCase("SMNDVI")
                            || type.equalsIgnoreCase("SMNDVI5")
                            || type.equalsIgnoreCase("SMNDVI7")){
                    colortextname = ndvidir + "color.txt";
                }
                else if(type.equalsIgnoreCase("VCI")){
                    colortextname = ndvidir + "color_vci.txt";
                }
                else if(type.equalsIgnoreCase("MVCI")){
                    colortextname = ndvidir + "color_mvci.txt";
                }        
                else if(type.equalsIgnoreCase("CropFraction")){
                    colortextname = ndvidir + "color_cropfraction.txt";
                }            
                else{
                    colortextname = ndvidir + "color_rndvi.txt";
                }
                
                System.out.println(colortextname);
                
                // Applies the chosen color table to the reprojected file, writing the "_ref_color"
                // raster beside it.
                String gdaldemcmd = gdaldemdir + " color-relief " + reftifname + " " + colortextname + " " + colortifname;
                try{
                    process = SysRun.runSysProcess(gdaldemcmd, null, dir, false);
                    if(process.exitVal != 0){
                        System.out.println("run gdaldem Error: " + process.stderr);
                        responsestr = "Error: " + process.stderr;
                        throw new Exception("run gdaldem Error: " + process.stderr);
                    }
                    // Queues the one colored raster for the PNG loop only when gdaldem exits
                    // cleanly.
                    datalist.add(colortifname);
                }
                catch(Exception e){
                    System.out.println("run gdaldem Exception: " + e.getMessage());
                    responsestr = "Error: " + e.getMessage();
                }

            }
            
        }
        
        //get png
        int len = datalist.size();
        // Runs once per colored GeoTIFF: it reads the size, converts the file to PNG, makes white
        // transparent and records the public name. len is fixed before the loop and also sets
        // where commas go.
        for(int i = 0; i < len; i++){
            String tifname = datalist.get(i);
            // replaceAll swaps every "tif" in the whole path for "png", so "/d/NDVI_x_color.tif"
            // becomes "/d/NDVI_x_color.png" in the same directory.
            String pngname = tifname.replaceAll("tif", "png");

            String[] pngParts = pngname.split("/");
            // Only the bare PNG file name goes into the returned URL and the KML, so RETURNULR
            // must point at a location that serves that directory.
            String tmppngname = pngParts[pngParts.length - 1];

            String gdaltranslatedir = props.getProperty("GDALTRANSLATEDIR", "");
            String tmpdir = props.getProperty("TMPDIR", "");
            
            //get image size
            String fileinfo = GetTIFInfo.getTIFInfo(tifname);
            // GetTIFInfo is expected to return comma-separated "key:value" fields, of which only
            // "cols:" and "rows:" are read. If either is absent it stays 0, the product is 0, and
            // the image is converted at full size.
            String[] fieldarr = fileinfo.split(",");
            int cols = 0;
            int rows = 0;
            for(String field : fieldarr){
                if(field.startsWith("cols:")){
                    cols = Integer.parseInt(field.substring(5));
                }
                if(field.startsWith("rows:")){
                    rows = Integer.parseInt(field.substring(5));
                }
            }
            // Images below 600 by 600 pixels (360000 total) are converted at full size. Larger
            // ones are scaled so the longer side is 600. The product is taken as a long so large
            // rasters cannot overflow int.
            String command;
            //small image
            if((long)rows * cols < 360000){
                command = gdaltranslatedir + " -of PNG " + tifname + " " + pngname;
            }
            //large image
            else{
                // Example: cols 1200 and rows 800 give 960000, which is large, and cols is not
                // less than rows, so the output is 600 wide by (int)(800*600.0/1200) = 400 high. A
                // tall 500 by 1500 image becomes 200 wide by 600 high.
                int pngw = cols;
                int pngh = rows;
                if(cols < rows){
                    pngw = (int)(cols * 600.0 / rows);
                    pngh = 600;
                }
                else{
                    pngw = 600;
                    pngh = (int)(rows * 600.0 / cols);
                }
                command = gdaltranslatedir + " -of PNG -outsize " + pngw + " " + pngh + " " + tifname + " " + pngname;
            }

            File dir = new File(tmpdir);
            ProcessInfo process = null;
            try{
                process = SysRun.runSysProcess(command, null, dir, false);
                if(process.exitVal != 0){
                    System.out.println("run gdal_translate Error: " + process.stderr);
                    responsestr = "Error: " + process.stderr;
                    throw new Exception("run gdal_translate Error: " + process.stderr);
                }
                //set the background color to transparent
                AddTransparency.SetTransparency(pngname, pngname, new Color(255, 255, 255));
                // Transparency is applied in place, since input and output are the same path. The
                // URL is added only after both conversion steps succeed. An earlier error message
                // in responsestr is not cleared, so the URL is appended after it.
                responsestr += returnurlbase + tmppngname;
                // Puts a comma after every URL except the last index, so three rasters give
                // "u0,u1,u2". Any later failure replaces the whole string with its error.
                if(len > 1){
                    if(i < len - 1)
                        responsestr += ",";
                }
                // pnglist receives exactly the PNGs that were produced, so it controls whether a
                // KML is written and which overlays it has.
                pnglist.add(tmppngname);
            }
            catch(Exception e){
                System.out.println(e.getMessage());
                // A failure here replaces responsestr with only this error, discarding URLs
                // gathered for earlier rasters.
                responsestr = "Error: " + e.getMessage();
            }            
            
        }
        
        //KML
        if(bboxstr != null && !pnglist.isEmpty()){
            // Takes the folder name from the first PNG's prefix, for example
            // "NDVI_2010_clip_color.png" gives "NDVI Data Layer". The name must contain an
            // underscore.
            int iPos = pnglist.get(0).indexOf("_");
            String type = pnglist.get(0).substring(0, iPos);
            String name = type + " " + "Data Layer";
            
            String kmlxml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + " \n";
            kmlxml += "<kml xmlns=\"http://earth.google.com/kml/2.2\">" + " \n";
            kmlxml += "    <Folder>" + " \n";
            kmlxml += "        <name>";
            kmlxml += name;
            kmlxml += "</name>" + " \n";
            kmlxml += "        <description>NASS</description>" + " \n";
            for(int k = 0; k < pnglist.size(); k++){
                // Each layer name is the text before the character that precedes "clip":
                // "NDVI_2010_clip_color.png" has "clip" at index 10, giving "NDVI_2010". A name
                // without "clip" at position 1 or later gives a negative end index, and substring
                // then throws.
                int index = pnglist.get(k).indexOf("clip");
                String layername = pnglist.get(k).substring(0, index - 1);
                kmlxml += "        <GroundOverlay>" + " \n";
                kmlxml += "            <name>" + layername + "</name>" + " \n";
                kmlxml += "            <description></description>" + " \n";
                kmlxml += "            <Icon>" + " \n";
                kmlxml += "                <href>" + returnurlbase + pnglist.get(k) + "</href>\n";
                kmlxml += "            </Icon>" + " \n";
                kmlxml += "            <LatLonBox>" + " \n";
                // Every overlay uses the same request bbox as its LatLonBox, matching the -te
                // extent used for the warp: index 3 is north, 1 south, 2 east and 0 west.
                kmlxml += "                <north>" + bboxv[3] + "</north>" + " \n";
                kmlxml += "                <south>" + bboxv[1] + "</south>" + " \n";
                kmlxml += "                <east>" + bboxv[2] + "</east>" + " \n";
                kmlxml += "                <west>" + bboxv[0] + "</west>" + " \n";
                kmlxml += "                <rotation>0</rotation>" + " \n";
                kmlxml += "            </LatLonBox>" + " \n";
                kmlxml += "        </GroundOverlay>" + " \n";
            }
            kmlxml += "    </Folder>" + " \n";
            kmlxml += "</kml>";
            // Names the KML with a random non-negative integer so that separate requests usually
            // write separate files in the cache's kml directory.
            Random random = new Random();
            int randomInt = Math.abs(random.nextInt());
            String randomStr = Integer.toString(randomInt);
            String kmlFileName = randomStr + ".kml";
            //kml cache
            File kmlFile = new File(nass_data_cache + "/kml", kmlFileName);
            BufferedWriter writer = null;
            try{
            // A new file is created when none exists, and an existing file with the same random
            // name is overwritten. An IOException during the write is only logged.
            if(!kmlFile.exists()){
                if(kmlFile.createNewFile()){
                    writer = new BufferedWriter(new FileWriter(kmlFile));
                }
            }
            else{
                writer = new BufferedWriter(new FileWriter(kmlFile));
            }

            writer.write(kmlxml);
            writer.close();
            }
            catch(IOException e){
                System.out.println(e.getMessage());
            }

            // The file length is logged, and the variable is then reused as the per-read byte
            // count while copying.
            int length = (int)kmlFile.length();
            System.out.println("File length: " + length);
            // The KML is sent as a download with its random file name. It is copied in 4096-byte
            // chunks straight from the cached file, not from kmlxml.
            ServletOutputStream outputstream = response.getOutputStream();
            response.setContentType("application/octet-stream");
            response.setHeader("Content-Disposition", "attachment; filename=\"" + kmlFileName + "\"");
            byte[] buffer = new byte[4096];
            
            // Reading back the file written above means the stream carries exactly what reached
            // disk.
            DataInputStream input = new DataInputStream(new FileInputStream(kmlFile));
            while((input != null) && (length = input.read(buffer)) != -1){
            	outputstream.write(buffer, 0, length);
            }
            
            input.close();
            outputstream.flush();
            outputstream.close();
        }
        else{
            // This text branch covers every request without a bbox, and also a bbox request that
            // produced no PNG. The client gets either the comma-separated URLs or the last
            // recorded error.
            System.out.println("Response String: " + responsestr);
            response.setContentType("text/html");
            PrintWriter out = response.getWriter();
            out.println(responsestr);
            out.close();
        }
     
    }
    
    /**
     * The doPost method of the servlet. <br>
     *
     * This method is called when a form has its tag value method equals to
     * post.
     * 
     * @param request the request send by the client to the server
     * @param response the response send by the server to the client
     * @throws ServletException if an error occurred
     * @throws IOException if an error occurred
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		// POST requests get the same handling as GET, reading the same request parameters.
		doGet(request, response);
    }
    
    /**
     * Initialization of the servlet. <br>
     *
     * @throws ServletException if an error occur
     */
    public void init() throws ServletException {
    }    

    /**
     * Accepts any string with no whitespace, no control characters and none of the listed quoting,
     * redirection, grouping, glob or expansion characters. An empty string passes.
     */
    private static boolean isPlainArgument(String s) {
        for (char c : s.toCharArray()) {
            if (Character.isWhitespace(c) || Character.isISOControl(c)
                    || "\"'`$\\;&|<>(){}[]*?!#~%^".indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Less strict than isPlainArgument because the value is later wrapped in double quotes:
     * spaces, plus signs and colons pass, as in "EPSG:4326" or a PROJ string. Only the characters
     * that could end or expand inside those quotes are rejected.
     */
    private static boolean isQuotableArgument(String s) {
        for (char c : s.toCharArray()) {
            if (Character.isISOControl(c) || "\"`$\\%!".indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null list counts as valid because bbox is optional. Each comma-separated part must contain
     * only allowed characters and parse as a double, so "-96,30,-90,35" passes and "1,2,x" fails.
     */
    private static boolean isNumericList(String s) {
        if (s == null) {
            return true;
        }
        // split drops trailing empty strings, so "1,2," is checked as two parts, while an empty
        // part in the middle fails to parse. The count of parts is not checked here, but the
        // commands later index four values.
        for (String part : s.split(",")) {
            if (!isPlainArgument(part)) {
                return false;
            }
            try {
                Double.parseDouble(part);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }
    
}
