package edu.branovex.csiss.geobrain.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;

//
// This program convert the ESRI shape files into GML format using ogr2ogr
//
public class ImportAOI extends HttpServlet {
    private String pOGR2OGR;
    private String pOGRINFO;
    private String pNASS_DATA_CACHE;  // physical path of the NASS data
    private String pSHP_DATA_CACHE;
    private String pTEMPDIR;
    private String pCONTEXTPATH;

    private static final long serialVersionUID = -1635833178671872051L;

    /**
     * Constructor of the object.
     */
    public ImportAOI() {
        super();
    }

    /**
     * Destruction of the servlet. <br>
     */
    public void destroy() {
        super.destroy(); // Just puts "destroy" string in log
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
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        Properties p = new Properties();
        FileInputStream is = null;
        String pfile = getServletContext().getRealPath("/NDVIDownload.properties");
        // Per request, as it may be taken from the request's own URL below
        String pHOSTSERVERNAME;

        try {
            is = new FileInputStream(pfile);
            p.load(is);
            pOGR2OGR = p.getProperty("OGR2OGRDIR", "");

            pOGRINFO = p.getProperty("OGRINFODIR", "");

            // The shapefiles are kept in the "shp" folder under NASS_DATA_CACHE
            pNASS_DATA_CACHE = p.getProperty("NASS_DATA_CACHE", "");
            if (!pNASS_DATA_CACHE.endsWith(File.separator)) {
                pSHP_DATA_CACHE = pNASS_DATA_CACHE + File.separator + "shp" + File.separator;
            } else {
                pSHP_DATA_CACHE = pNASS_DATA_CACHE + "shp" + File.separator;
            }

            pTEMPDIR = p.getProperty("TMPDIR", "");


            pCONTEXTPATH = request.getContextPath();
            pHOSTSERVERNAME = p.getProperty("HOSTSERVERNAME", "");

            is.close();
            is = null;

        } catch (IOException e) {
            e.printStackTrace();
            String errmsg = genJsonResponse(false, "Problem in reading " + pfile + " Exception: " + e.getMessage());
            sendJsonReply(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errmsg);
            return;

        } finally {
            try {
                is.close();
            } catch (Exception e) {
            }
        }

        System.out.println("Host = " + request.getServerName());
        System.out.println("Port = " + request.getServerPort());
        System.out.println("ServletPath = " + request.getServletPath());
        System.out.println("ContextPath = " + request.getContextPath());

        if (pHOSTSERVERNAME.length() < 1) {
            StringBuffer url = request.getRequestURL();  // Get the servlet URL such as "http://localhost:8080/NDVI/getNDVI"
            String uri = request.getRequestURI();   // Get the request URI such as "/NDVI/getNDVI"
            String host = url.substring(0, url.indexOf(uri));   // Get the host name such as "http://localhost:8080"
            pHOSTSERVERNAME = host;
        }
        System.out.println("HOSTNAME=" + pHOSTSERVERNAME);

        String responsestr = "{success:false, result:'Error encountered while uploading file.'}";

        try {

            DiskFileItemFactory fileItemFactory = new DiskFileItemFactory();
            /* 1MB is the max size kept in memory */
            fileItemFactory.setSizeThreshold(1 * 1024 * 1024);


            // Create a random filename and create a folder to store the result
            SimpleDateFormat datef = new SimpleDateFormat("yyyyMMddHHmmss");
            Calendar now = Calendar.getInstance();
            String datestr = datef.format(now.getTime());

            Random r1 = new Random();
            int rint = Math.abs(r1.nextInt());

            String rstr = datestr + "_" + Integer.toString(rint);
            String workingdir = pSHP_DATA_CACHE
                    + rstr;

            System.out.println("workingdir: " + workingdir);
            File workDir = new File(workingdir);
            boolean success = workDir.mkdir();
            if (success) {
                // Directory created
                // TODO: Thread  - Is a directory created by different threads at the same time?
                System.out.println("Directory: " + workingdir + " created");
            } else {
                throw new Exception("Failed to create the working directory.");
            }

            // Set the location of the repository for uploaded files.
            fileItemFactory.setRepository(workDir);

            ServletFileUpload uploadHandler = new ServletFileUpload(fileItemFactory);
            // A file over 5 MB is refused while it is parsed, before it fills the disk
            uploadHandler.setFileSizeMax(5242880);

            List<FileItem> items = uploadHandler.parseRequest(request);
            Iterator<FileItem> iterator = items.iterator();


            while (iterator.hasNext()) {
                FileItem item = iterator.next();

                if (item.isFormField()) {
                    // If item is not a file field, throw error because we require a file field for uploading 
                    throw new Exception("You must use the file field to upload the zipped file.");
                } else {

                    String filename = FilenameUtils.getName(item.getName());
                    String contexttype = item.getContentType();
                    long filesize = item.getSize();
                    System.out.println("File Name = " + filename + ", Content type = " + contexttype + ", File Size = " + filesize);

                    if (filesize > 5242880) {
                        // If the file is larger than 5MB, we reject it.
                        throw new Exception("The zipped file must be no larger than 5 MB in size.");
                    }

                    // The uploaded file is stored under a generated name in the working directory
                    String localname = filename.endsWith("zip") ? "upload.zip" : (filename.endsWith("gml") ? "upload.gml" : "upload");
                    File file = new File(workingdir, localname);
                    item.write(file);


                    ProcessInfo pi = null;
                    File dir = new File(pTEMPDIR);  // fake dir  

                    // Process the uploaded file here
                    if (filename.endsWith("zip")) { // uploaded ESRI Shapefile

                        //
                        // Unzip the uploaded archive into the working directory
                        String unzipcmd = "unzip -oq " + "\"" + workingdir + File.separator + localname + "\"" + " -d " + workingdir;
                        System.out.println("Unzip ESRI shapefile Command: " + unzipcmd);

                        pi = SysRun.runSysProcess(unzipcmd, null, null, false);

                        // unzip exits with 1 on warnings alone
                        if (pi.exitVal != 0 && pi.exitVal != 1) {
                            throw new Exception("Failed to unzip the compressed ShapeFile");
                        }

                        // List the files in the working directory
                        File[] filelist = workDir.listFiles();
                        int filenum = 0;
                        String shpfilename = "";
                        String prjfilename = "";
                        for (int i = 0; i < filelist.length; i++) {
                            if (filelist[i].isFile()) {
                                String files = filelist[i].getName();
                                if (files.endsWith(".shp") || files.endsWith(".shx") || files.endsWith(".dbf") || files.endsWith(".prj")) {
                                    filenum += 1;
                                }
                                if (files.endsWith(".shp")) shpfilename = files;
                                if (files.endsWith(".prj")) prjfilename = files;
                                System.out.println(files);
                            }
                        }

                        if (filenum != 4 || shpfilename.equals("") || prjfilename.equals("")) {
                            throw new Exception("The .shp, .shx, .dbf, and .prj files without directory path must be included in the compressed file.");
                        }

                        if (!isQuotableName(shpfilename)) {
                            throw new Exception("The name of the .shp file contains unsupported characters.");
                        }


                        //
                        // For each shapefile, use ogrinfo to get features information and get its spatial reference systems
                        //   ogrinfo -al -so .\\MexicoBnd\\MexicoBorder.shp
                        String ogrinfocmd = pOGRINFO + " -al -so " + "\"" + workingdir + File.separator + shpfilename + "\"";
                        System.out.println("ogrinfo Command: " + ogrinfocmd);
                        pi = SysRun.runSysProcess(ogrinfocmd, null, dir, false);

                        if (pi.exitVal != 0) {
                            throw new Exception("Failed to get the ESRI Shapefile information file.");
                        }

                        // Parse information and check the geometry type

                        String[] strarr = pi.stdout.split("\n");

                        // Geometry: Polygon
                        // Feature Count: 1
                        // Extent: (279581.334776, 1885360.962065) - (372161.950270, 2446192.557481)

                        for (String line : strarr) {
                            if (line.indexOf("Geometry: ") != -1) {
                                String geometrytype = line.substring(9).trim();

                                if (!geometrytype.equals("Polygon")) {
                                    throw new Exception("The geometry type of the Shapefile must be polygon.");
                                }
                                break;
                            }
                        }

                        // Reproject the shapefile into the Albers equal-area projection
                        String gmlfilename = rstr + ".gml";


                        // ogr2ogr -f GML .\\testogr2ogr\\MRLC09SD_deg.gml .\\GroundTruthSQLQite\\SDMRLC09.shp
                        String ogr2ogrcmd = pOGR2OGR + " -f \"GML\" " + "-t_srs \"+proj=aea +lat_1=29.5 +lat_2=45.5 +lat_0=23 +lon_0=-96 +x_0=0 +y_0=0 +ellps=GRS80 +datum=NAD83 +units=m +no_defs\"" + " -nln features " + "\"" + workingdir + File.separator + gmlfilename + "\" \"" + workingdir + File.separator + shpfilename + "\"";
                        System.out.println("ogr2ogr Command: " + ogr2ogrcmd);
                        pi = SysRun.runSysProcess(ogr2ogrcmd, null, dir, false);

                        if (pi.exitVal != 0) {
                            throw new Exception("Failed to convert the Shapefile to a GML file.");
                        }
                        String gmlurl = pHOSTSERVERNAME + pCONTEXTPATH + "/rest/data/gml/" + rstr + "/" + gmlfilename;
                        responsestr = "{success:true, url:'" + gmlurl + "'}";
                        response.setContentType("text/html");
                        System.out.println(responsestr);
                        PrintWriter out = response.getWriter();
                        out.println(responsestr);
                        out.close();
                        return;

                    } else if (filename.endsWith("gml")) { // uploaded GML
                        //
                        // Use ogrinfo to get features information and get its spatial reference systems
                        //   ogrinfo -al -so .\\MexicoBnd\\MexicoBorder.shp
                        String ogrinfocmd = pOGRINFO + " -al -so " + "\"" + workingdir + File.separator + localname + "\"";
                        System.out.println("ogrinfo Command: " + ogrinfocmd);
                        pi = SysRun.runSysProcess(ogrinfocmd, null, dir, false);

                        if (pi.exitVal != 0) {
                            throw new Exception("Error: Failed to get the GML file information.");
                        }

                        // Parse information and check the geometry type

                        String[] strarr = pi.stdout.split("\n");

                        // Geometry: Polygon
                        // Feature Count: 1
                        // Extent: (279581.334776, 1885360.962065) - (372161.950270, 2446192.557481)

                        for (String line : strarr) {
                            if (line.indexOf("Geometry: ") != -1) {
                                String geometrytype = line.substring(9).trim();

                                if (!geometrytype.equals("Polygon")) {
                                    throw new Exception("Error: The geometry type of the Shapefile must be polygon.");
                                }
                                break;
                            }
                        }

                        // Assign the Albers equal-area projection as the source projection
                        String gmlfilename = rstr + ".gml";


                        // ogr2ogr -f GML .\\testogr2ogr\\MRLC09SD_deg.gml .\\GroundTruthSQLQite\\SDMRLC09.shp
                        String ogr2ogrcmd = pOGR2OGR + " -f \"GML\" " + "-a_srs \"+proj=aea +lat_1=29.5 +lat_2=45.5 +lat_0=23 +lon_0=-96 +x_0=0 +y_0=0 +ellps=GRS80 +datum=NAD83 +units=m +no_defs\"" + " -nln features " + "\"" + workingdir + File.separator + gmlfilename + "\" \"" + workingdir + File.separator + localname + "\"";
                        System.out.println("ogr2ogr Command: " + ogr2ogrcmd);
                        pi = SysRun.runSysProcess(ogr2ogrcmd, null, dir, false);

                        if (pi.exitVal != 0) {
                            throw new Exception("Failed to convert the Shapefile to a GML file.");
                        }

                        String gmlurl = pHOSTSERVERNAME + pCONTEXTPATH + "/rest/data/gml/" + rstr + "/" + gmlfilename;
                        responsestr = "{success:true, url:'" + gmlurl + "'}";
                        response.setContentType("text/html");
                        System.out.println(responsestr);
                        PrintWriter out = response.getWriter();
                        out.println(responsestr);
                        out.close();
                        return;
                    } else {
                        throw new Exception("Only GML or ESRI Shapefile are supported now.");
                    }

                }// End of if (!item.isFormField()) {

            }// End of while (iterator.hasNext()) {
            // No file part: the default error text
            response.setContentType("text/html");
            response.getWriter().println(responsestr);

        } catch (FileUploadException ex) {
            responsestr = "{success:false, msg:'" + (ex instanceof FileUploadBase.FileSizeLimitExceededException ? "The zipped file must be no larger than 5 MB in size." : "Error encountered while parsing the request.") + "'}";
            response.setContentType("text/html");
            System.out.println(responsestr);
            PrintWriter out = response.getWriter();
            out.println(responsestr);
            out.close();
        } catch (Exception ex) {
            responsestr = "{success:false, msg:'" + ex.getMessage() + "'}";
            response.setContentType("text/html");
            System.out.println(responsestr);
            PrintWriter out = response.getWriter();
            out.println(responsestr);
            out.close();
        }

    }// End of doGet

    // A name is quotable when it has none of the characters that keep their meaning inside double quotes
    private static boolean isQuotableName(String name) {
        return name.indexOf('"') < 0 && name.indexOf('$') < 0 && name.indexOf('`') < 0 && name.indexOf('\\') < 0;
    }

    private String genJsonResponse(boolean success, String msg) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode root = mapper.createObjectNode();  // create a new ObjectNode

        root.put("success", success);
        root.put("msg", msg);

        return root.toString();
    }

    private void sendJsonReply(HttpServletResponse response, int status, String jsonstr)
            throws ServletException, IOException {
        response.setStatus(status);
        response.setContentType("application/json");
        PrintWriter out = response.getWriter();
        out.print(jsonstr);
        out.close();
    }

    /**
     * The doPost method of the servlet. <br>
     *
     * This method is called when a form has its tag value method equals to post.
     *
     * @param request the request send by the client to the server
     * @param response the response send by the server to the client
     * @throws ServletException if an error occurred
     * @throws IOException if an error occurred
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        doGet(request, response);

    }

}
