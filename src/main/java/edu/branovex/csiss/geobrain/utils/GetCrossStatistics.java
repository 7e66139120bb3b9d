/*
 * Answers a grid-store request with JSON statistics for a user's area crossed with a
 * flood-frequency layer. doPost reads the parameters and loads the RfclassDataProperties
 * configuration. With no "data" parameter it returns a fixed sample table. For
 * "flood:flood_frequency" it calls processFloodFrequency. That method saves the area GML, fetches
 * the flood features inside the bounding box over WFS, and converts both to shapefiles with
 * ogr2ogr. It then intersects them and turns the resulting .dbf into JSON through
 * Dbf2Json4ExtDynamicPanel, with optional paging. Every failure path answers with a {success, msg}
 * object from genJsonResponse.
 */
package edu.branovex.csiss.geobrain.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

/**
 * Servlet implementation class GetCrossStatistics
 */
public class GetCrossStatistics extends HttpServlet {

    private static final long serialVersionUID = 1L;
    /**
     * One configuration object per servlet instance, shared by all requests; doPost calls load on
     * it before reading any path or host setting from it.
     */
    private RfclassDataProperties rfclassConf = new RfclassDataProperties();


    /**
     * Constructor
     */
    public GetCrossStatistics() {

    }

    /**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
     * response)
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET is routed to doPost, so both HTTP methods take the same path and read the same
        // parameters.
        doPost(request, response);
    }

    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
     * response)
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        //DEBUG
        for (Map.Entry<String, String[]> ent : request.getParameterMap().entrySet()) {
            // Only the first value of each parameter is printed, even when a key is repeated.
            System.out.println("key:" + ent.getKey() + " value:" + ent.getValue()[0]);
        }

        System.out.println("In GetCrossStatistics");

        String contextgml = request.getParameter("context_xml");
        String boundstr = request.getParameter("bound_str");
        String data = request.getParameter("data");
        String workid = request.getParameter("workid");
        String selfips = request.getParameter("selfips");
        String selstate = request.getParameter("selstate");
        String selcounty = request.getParameter("selcounty");
        String selasd = request.getParameter("selasd");
        String selregion = request.getParameter("selregion");

        String groupdir, groupby, sort, sortdir, pagestart, pagelimit;

        groupdir = request.getParameter("groupDir");
        groupby = request.getParameter("groupBy");
        sortdir = request.getParameter("dir");
        sort = request.getParameter("sort");
        pagestart = request.getParameter("start");
        pagelimit = request.getParameter("limit");

        if (boundstr != null) {
            System.out.println("GetCrossStatistics:boundstr=" + boundstr);
        }

        if (data != null) {
            System.out.println("GetCrossStatistics:data=" + data);
        }

        if (workid != null) {
            System.out.println("GetCrossStatistics:workid=" + workid);
        }
        if (selfips != null) {
            System.out.println("GetCrossStatistics:selfips=" + selfips);
        }
        if (selstate != null) {
            System.out.println("GetCrossStatistics:sestate=" + selstate);
        }

        if (selcounty != null) {
            System.out.println("GetCrossStatistics:selcounty=" + selcounty);
        }

        if (selasd != null) {
            System.out.println("GetCrossStatistics:selasd=" + selasd);
        }

        if (selregion != null) {
            System.out.println("GetCrossStatistics:selregion=" + selregion);
        }

        //Make sure the config is loaded
        String errmsg = this.rfclassConf.load(this.getServletContext());
        // load reports success with an empty string; any text is treated as a load failure and
        // sent back as a 500 JSON error before any processing.
        if (errmsg.length() > 0) {
            this.sendJsonReply(response, 500, false, errmsg);
            return;
        }

        System.out.println("In GetCrossStatistics - get anything?");

        // Default to the sample process.
        String ret = "";
        // Without a data parameter the sample table from process() is returned.
        if (data == null) {
            ret = this.process();
        } else {
            // data must look like "group:layer"; the text after the first colon becomes the WFS
            // type name, e.g. "flood:flood_frequency" gives "flood_frequency".
            int cpos = data.indexOf(":");
            if (cpos == -1) {
                this.sendJsonReply(response, 400, false, "data is not in right format: " + data);
                return;
            }

            String datalayer = data.substring(cpos+1);
            // Only this exact value (case-insensitive) is handled; any other well-formed data
            // value leaves ret empty, and an empty body is written with the default status.
            if (data.equalsIgnoreCase("flood:flood_frequency")) {
                ret = this.processFloodFrequency(contextgml, boundstr,datalayer,workid,selfips,selstate,selcounty,selasd,selregion,
                        groupby,groupdir,sort, sortdir, pagestart, pagelimit);
            }
        }
        System.out.println("RET=" + ret);
        String responsestr = ret;
        // Errors produced inside processFloodFrequency come back as ordinary JSON here, so they
        // are sent with the default status rather than 400 or 500.
        response.setContentType("application/json");
        System.out.println(responsestr);

        PrintWriter out = response.getWriter();
        out.print(responsestr);
        out.close();
    }

    // ----------------------------------------------------
    // HttpResponses
    // ----------------------------------------------------
    private void sendJsonReply(HttpServletResponse response, int status, String jsonstr) throws ServletException, IOException {
        response.setStatus(status);
        response.setContentType("application/json");
        PrintWriter out = response.getWriter();
        out.print(jsonstr);
        out.close();
    }

    // ----------------------------------------------------
    // HttpResponses
    // ----------------------------------------------------
    private void sendJsonReply(HttpServletResponse response, int status, boolean success, String msg) throws ServletException, IOException {
        response.setStatus(status);
        response.setContentType("application/json");
        PrintWriter out = response.getWriter();

        // Builds the body from the success flag and message so clients can read the same fields
        // Ext's reader uses for successProperty.
        String jsonstr = this.genJsonResponse(success, msg);

        out.print(jsonstr);
        out.close();
    }

    /**
     * Builds a fixed Ext JsonStore payload: a metaData block describing four fields, then five
     * rows. The store reads the column layout and reader settings from metaData instead of from
     * client-side configuration.
     */
    private String process() {

        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();

        ObjectNode metaObj, obj;
        ArrayNode fieldsArr, rowsArr;

        // Resulst rows meta info
        metaObj = node.putObject("metaData");
        metaObj.put("idProperty", "id"); // Defines the ID field for the data standard within the metaData block: reserved word for Ext.data.JsonStore
        metaObj.put("root", "rows"); // How to find the array of rows: reserved word for Ext.data.JsonReader
        metaObj.put("totalProperty", "results"); // How to find the total rows: reserved word for Ext.data.JsonReader
        metaObj.put("successProperty", "success"); // How to find the success attribute: reserved word for Ext.data.JsonReader

        fieldsArr = metaObj.putArray("fields");
        obj = fieldsArr.addObject();
        obj.put("name", "id");
        obj.put("type", "int");
        obj.put("header", "ID");

        obj = fieldsArr.addObject();
        obj.put("name", "name");
        obj.put("type", "string");
        obj.put("header", "Name");
        // summaryType tells a grouping summary grid how to total this column: count for name and
        // job, sum for age.
        obj.put("summaryType", "count");

        obj = fieldsArr.addObject();
        obj.put("name", "job");
        obj.put("type", "string");
        obj.put("mapping", "occupation"); // Custom mapping field for Ext.data.JsonReader
        obj.put("header", "Job");
        obj.put("summaryType", "count");

        obj = fieldsArr.addObject();
        obj.put("name", "age");
        obj.put("type", "int");
        obj.put("header", "Age");
        obj.put("summaryType", "sum");


        // Top level response values
        node.put("success", true);
        // results is the total row count the reader reports; it is fixed at 5 to match the five
        // rows added below.
        node.put("results", 5);

        // Rows data array - could also be added in iterator, or retrieved from a database for example
        rowsArr = node.putArray("rows");

        // Row 1
        obj = rowsArr.addObject();
        obj.put("id", 1);
        obj.put("name", "Bill");
        // Rows carry "occupation", not "job", because the job field above maps to that key.
        obj.put("occupation", "Gardener");
        obj.put("age", "18");

        //Row2
        obj = rowsArr.addObject();
        obj.put("id", 2);
        obj.put("name", "Ben");
        obj.put("occupation", "Horticulturist");
        obj.put("age", "22");

        //Row3
        obj = rowsArr.addObject();
        obj.put("id", 3);
        obj.put("name", "Ali");
        obj.put("occupation", "Horticulturist");
        obj.put("age", "24");

        //Row4
        obj = rowsArr.addObject();
        obj.put("id", 4);
        obj.put("name", "Eugene");
        obj.put("occupation", "Gardener");
        obj.put("age", "25");

        //Row5
        obj = rowsArr.addObject();
        obj.put("id", 5);
        obj.put("name", "John");
        obj.put("occupation", "Horticulturist");
        obj.put("age", "32");

        return node.toString();
    }

    /**
     * Used for every error reply and inside sendJsonReply; ObjectNode.toString escapes msg, so
     * quotes in error text stay valid JSON.
     */
    private String genJsonResponse(boolean success, String msg) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();

        node.put("success", success);
        node.put("msg", msg);

        return node.toString();
    }

    private String processFloodFrequency(String contextgml,String boundstr, String datalayer, 
                        String workid, String selfips, String selstate, String selcounty, String selasd,
                        String selregion,String groupby,String groupdir,String sort,String sortdir,String pagestart, String pagelimit) 
                {
        // Returned as is only if nothing below overwrites ret; each normal and error path sets its
        // own value.
        String ret = "{success:false, msg:' Processing data flood:"+datalayer+"'}";
        System.out.println("data=flood:"+datalayer);
        System.out.println("boundstr="+boundstr);
        
        try {
        // bound_str must hold at least four comma-separated numbers in west,south,east,north
        // order; a missing string, a short list or a non-number throws and is turned into an error
        // reply by the catch block.
        String[] boundarr = boundstr.split(",");
        double westv = Double.parseDouble( boundarr[0] );
        double southv = Double.parseDouble( boundarr[1] );
        double eastv = Double.parseDouble( boundarr[2] );
        double northv = Double.parseDouble( boundarr[3] );
              
        ProcessInfo pi = null;
        // Working directory handed to every external ogr2ogr process.
        File dir = new File(rfclassConf.getTMPDIR());

        SimpleDateFormat datef = new SimpleDateFormat("yyyyMMddHHmmss");
        Calendar now = Calendar.getInstance();
        // The run name is a 14-digit timestamp, an underscore and a random integer, so concurrent
        // requests in the same second get different directories and files.
        String datestr = datef.format(now.getTime());
        Random r1 = new Random();
        int rint = Math.abs(r1.nextInt());
        String rstr = datestr + "_" + Integer.toString(rint);

            //Create temporary sub-working directory
            String workingdir = rfclassConf.getFLOOD_DATA_CACHE() + rstr;
            System.out.println("workingdir: " + workingdir);
            File workDir = new File(workingdir);

            // mkdir creates only the last level and fails if the name already exists or the cache
            // parent is missing; the request then stops with an error reply.
            boolean success = workDir.mkdir();
            if (!success) {
                return genJsonResponse(false, " Processing data flood:"+datalayer+" - Error in creating temporary directory "+workingdir);
            }

            System.out.println("Directory: " + workingdir + " created");

            //Save temporary gml file
            String gmlfilename = rfclassConf.getGML_DATA_CACHE() + rstr + ".xml";

            // "SOURCEURL=" is 10 characters long, so substring(10) leaves just the URL; other
            // context_xml text is taken as the GML document itself.
            if (contextgml.startsWith("SOURCEURL=")) {
                String gmlurl = contextgml.substring(10);
                System.out.println("SourceUrl='" + gmlurl + "'");
                //only an area this host hands out (ImportAOI's URLs) is fetched
                if (!gmlurl.startsWith(rfclassConf.getHOSTSERVERNAME() + "/"))
                    throw new Exception("The source URL is not on " + rfclassConf.getHOSTSERVERNAME());
                // Both the connection and read timeouts are 180000 ms (three minutes).
                FileUtils.copyURLToFile(new URL(gmlurl), new File(gmlfilename), 180000, 180000);
            } else {
                FileUtils.writeStringToFile(new File(gmlfilename), contextgml, "UTF-8", false);               
            }

            //Copy the gml file from data layer based on input boundstr. 
            String floodgmlfilename = workingdir + File.separator + "flood_frequency"+".gml";
        
            String wfsrequest = rfclassConf.getHOSTSERVERNAME() + "/cgi-bin/mapserv";
            String osName = System.getProperty("os.name");
            // MapServer's CGI binary carries an .exe suffix on Windows, so the URL path differs by
            // platform.
            if (osName.startsWith("Windows")) { //Need to use .exe
                wfsrequest += ".exe";
            }
            
            // A WFS 1.1.0 GetFeature request for the chosen layer as GML2. The URL-encoded OGC
            // Filter holds a BBOX on msGeometry whose Box coordinates are "west,south east,north"
            // in the native projection. For bounds -80,35,-79,36 the coordinates part reads
            // "-80.0,35.0%20-79.0,36.0".
            wfsrequest += "?map=" + rfclassConf.getFLOODFREQUENCYMAP()+ "&service=WFS&VERSION=1.1.0&request=GetFeature&typeName="+datalayer+"&SRSNAME="+rfclassConf.getNATIVEPROJ()
                    +"&OUTPUTFORMAT=GML2&FILTER=%3CFilter%3E%3CBBOX%3E%3CPropertyName%3EmsGeometry%3C/PropertyName%3E%3CBox%20srsName=%22"
                    +rfclassConf.getNATIVEPROJ()+"%22%3E%3Ccoordinates%3E"+westv+","+southv+"%20"+eastv+","+northv+"%3C/coordinates%3E%3C/Box%3E%3C/BBOX%3E%3C/Filter%3E";
                    
            System.out.println("Downloading from " + wfsrequest);                    
            // The flood features inside the box are saved as flood_frequency.gml in the working
            // directory, so the second conversion can read them.
            FileUtils.copyURLToFile(new URL(wfsrequest), new File(floodgmlfilename), 180000, 180000);       
            
            System.out.println("gmlfilename="+gmlfilename);
            String gml_featurefilename = workingdir + File.separator + "gml_feature"+".shp";
            // Source and target SRS are both the native projection, so ogr2ogr only converts GML
            // to a shapefile without reprojecting; paths are quoted so spaces survive the shell
            // split.
            String cmd1 = rfclassConf.getOGR2OGRDIR() + " -f \"ESRI Shapefile\" -s_srs "+
                    rfclassConf.getNATIVEPROJ()+" -t_srs "+rfclassConf.getNATIVEPROJ()+" "+" \"" + gml_featurefilename + "\" \"" + gmlfilename +"\"" ;
            pi=SysRun.runSysProcess(cmd1, null, dir, false);
            // A non-zero exit stops the chain; stderr newlines become spaces so the message stays
            // one line in the JSON msg.
            if (pi.exitVal != 0) {
                ret =  this.genJsonResponse(false, "Conversion Error 1 -  " + pi.stderr.replaceAll("\n", " "));
                return ret;
            }         
        
            String flood_featurefilename = workingdir + File.separator + "flood_feature"+".shp";
            String cmd2 = rfclassConf.getOGR2OGRDIR() + " -f \"ESRI Shapefile\" -s_srs "+
                    rfclassConf.getNATIVEPROJ()+" -t_srs "+rfclassConf.getNATIVEPROJ()+" "+" \"" + flood_featurefilename + "\" \"" + floodgmlfilename +"\"" ;
            // Must finish before the intersection, which reads flood_feature.shp by path.
            pi = SysRun.runSysProcess(cmd2, null, dir, false);
            if (pi.exitVal != 0) {
                ret = this.genJsonResponse(false, "Conversion Error 2 -  " + pi.stderr.replaceAll("\n", " "));
                return ret;
            }

            System.out.println("cmd1="+cmd1);
            System.out.println("cmd2="+cmd2);       
            //Do a vector intersection of the gml_feature and flood_feature layers.
            String intersect_featurefilename = workingdir + File.separator + "intersect_feature"+".shp";
            // The attribute table of the intersection output; the JSON conversion reads this file,
            // not the .shp.
            String intersect_featuredbfilename = workingdir + File.separator + "intersect_feature"+".dbf";
                    
            // The SQLite dialect lets one query join the two shapefiles. gml_feature is the source
            // datasource's own layer, and flood_feature is reached through its file path. Each
            // output feature is the overlapping geometry with the attributes of both inputs.
            String cmd3 = rfclassConf.getOGR2OGRDIR() + " -dialect SQLITE -sql \"SELECT ST_Intersection(A.geometry, B.geometry) AS geometry, A.*, B.* FROM "
                    + "gml_feature A, '" + flood_featurefilename + "'.flood_feature B WHERE ST_Intersects(A.geometry, B.geometry)\" \"" + intersect_featurefilename + "\" \"" + gml_featurefilename +"\"";
            pi = SysRun.runSysProcess(cmd3, null, dir, false);    
            if (pi.exitVal != 0) {
                ret = this.genJsonResponse(false, "Intersecton Error -  " + pi.stderr.replaceAll("\n", " "));
                return ret;
            }
            
            System.out.println("Intersection done!");
            
            Dbf2Json4ExtDynamicPanel ddp = new Dbf2Json4ExtDynamicPanel();
            
            Map<String, String> extraparams = new HashMap<String, String>();
            int nstart=0;
            // A limit of -1 marks "no paging"; it stays -1 unless a non-blank limit parameter is
            // given.
            int nlimit=-1;
            if (pagestart != null && pagestart.trim().length() > 0) {
                // A non-numeric start or limit throws NumberFormatException, which the catch block
                // turns into an error reply.
                nstart = Integer.parseInt(pagestart.trim());
                extraparams.put("start", pagestart);
            }
            if (pagelimit != null && pagelimit.trim().length() > 0) {
                nlimit = Integer.parseInt(pagelimit.trim());
                extraparams.put("limit", pagelimit);
            }
            
            Map<String, String> extrametaparams = new HashMap<String, String>();
            // Passes the intersection shapefile path along in the reply's metadata under
            // storeSourceData.
            extrametaparams.put("storeSourceData", intersect_featurefilename);
                       
            // Paging is used only for a non-negative start and a positive limit. start=20,
            // limit=10 asks for one page, while a missing limit or limit=0 returns every row.
            if (nstart>=0 && nlimit>0)
                ret = ddp.toJson(intersect_featuredbfilename,  nstart, nlimit, extraparams, extrametaparams);
            else
                ret = ddp.toJson(intersect_featuredbfilename,  extraparams, extrametaparams);

        } catch (Exception ex) {
            ex.printStackTrace();
            // Every exception thrown in the chain, including parse, download and host-check
            // failures, ends here as a {success:false} reply carrying the exception message.
            ret = genJsonResponse(false, ex.getMessage());
        }

        return ret;
       
    }
    
}
