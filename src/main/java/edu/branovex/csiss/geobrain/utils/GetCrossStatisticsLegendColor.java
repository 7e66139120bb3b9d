/*
 * Serves a JSON table of legend colors for a category legend file, with four alpha-adjusted hex
 * strings per color. doPost passes the request parameters to process. process reads LEGENDPATH
 * from a properties file and checks that the requested file stays inside that folder. It then
 * parses the file's nested keyword/END blocks, where parseLegends, processClass and the block
 * methods below it share one BufferedReader, each reading lines up to its own END. If the file
 * can't be resolved or parsed, process falls back to a 256-entry color list read from JSON, then
 * writes metaData, success, results and rows into one JSON object.
 */
package edu.branovex.csiss.geobrain.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import edu.branovex.csiss.geobrain.utils.type.MapClass;
import edu.branovex.csiss.geobrain.utils.type.MapLabel;
import edu.branovex.csiss.geobrain.utils.type.MapLeader;
import edu.branovex.csiss.geobrain.utils.type.MapStyle;
import edu.branovex.csiss.geobrain.utils.type.MapValidation;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetCrossStatisticsLegendColor extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
    public GetCrossStatisticsLegendColor() {
        super();
    }

	/**
	 * GET is routed to doPost, so both methods take the same parameters and give the same output.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	/**
	 * Any of the five parameters may be missing; process then uses a default alpha, or a file name
	 * made from the literal text "null", which fails to open and leads to the default color table.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		System.out.println("In GetCrossStatisticsLegendColor");
		
		// The category is appended to LEGENDPATH as plain text, so it is a path relative to that
		// prefix, not a separate name.
		String category = request.getParameter("category"); //category file name
		String bgalpha = request.getParameter("bgalpha");
		String borderalpha = request.getParameter("borderalpha");
		String hoverbgalpha = request.getParameter("hoverbgalpha");
		String hoverborderalpha = request.getParameter("hoverborderalpha");
		
		if( category!=null ) System.out.println("GetCrossStatisticsLegendColor:category="+category);
		if( bgalpha!=null ) System.out.println("GetCrossStatisticsLegendColor:bgalpha="+bgalpha);
		if( borderalpha!=null ) System.out.println("GetCrossStatistics:borderalpha="+borderalpha);
		if( hoverbgalpha!=null ) System.out.println("GetCrossStatistics:hoverbgalpha="+hoverbgalpha);
		if( hoverborderalpha!=null ) System.out.println("GetCrossStatistics:hoverborderalpha="+hoverborderalpha);
		
		System.out.println("In GetCrossStatisticsLegendColor - get anything?");
		
		//process the data to produce the json file
		String responsestr = process(category, bgalpha, borderalpha,
				hoverbgalpha, hoverborderalpha);
		
		// The body is JSON text even though the content type is declared as text/html.
		response.setContentType("text/html");
		System.out.println(responsestr);
		PrintWriter out = response.getWriter();
		out.println(responsestr);
		out.close();
		return;
	}

	/**
	 * Builds the JSON response string; the defaults are background 1.0, border 0.9, hover
	 * background 0.6 and hover border 0.7. A non-numeric alpha makes Double.parseDouble throw
	 * NumberFormatException, which is not caught here.
	 */
	private String process(String category, String bgalpha, String borderalpha,
			String hoverbgalpha, String hoverborderalpha) {
		
		String catlegendfile = category;  //this also need path to look for it
		double bga = 1.0;
		double ola = 0.9;
		double hbga = 0.6;
		double hola = 0.7;
		// Alpha values are used as given, with no clamping; colorToHex assumes a fraction from 0
		// to 1.
		if( bgalpha!=null && bgalpha.length()>0 )
			bga = Double.parseDouble(bgalpha);
		if( borderalpha!=null && borderalpha.length()>0 )
			ola = Double.parseDouble(borderalpha);
		if( hoverbgalpha!=null && hoverbgalpha.length()>0 )
			hbga = Double.parseDouble(hoverbgalpha);
		if( hoverborderalpha!=null && hoverborderalpha.length()>0 )
			hola = Double.parseDouble(hoverborderalpha);
		
		
		//need to connect to the properties to get the folder
		InputStream is = null;
		String LEGENDPATH = "";
		// If the properties file can't be read, the error is only printed and LEGENDPATH stays
		// empty, so the legend path is resolved against the working directory.
		try {
			Properties p = new Properties(); //set properties values
			System.out.println("propertyfile="+getServletContext().getRealPath("/NDVIDownload.properties"));
			is = new FileInputStream(getServletContext().getRealPath("/NDVIDownload.properties"));
			p.load(is);
			
			LEGENDPATH = p.getProperty("LEGENDPATH", "");

			System.out.println("catelegendfile=" + LEGENDPATH + catlegendfile);
			// The stream is nulled after the normal close so that the finally block does not close
			// it a second time.
			is.close();
			is = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
					is = null;
				} catch (Exception e2) { }
			}
		}	
		
		// Returns null when the file would fall outside the legend folder or canonicalization
		// fails; that null skips parsing and selects the default table below.
		catlegendfile = resolveLegendFile(LEGENDPATH, category);
		
		//parse lengend
		Vector<MapClass> legends = (catlegendfile != null) ? parseLegends(catlegendfile) : null;
		Vector<Color> colors = null;
		Vector<String> names = new Vector<String>();
		// A null list means the file could not be resolved or one of its blocks failed, so the
		// default table is used with names "0", "1", ... matching each index.
		if (legends == null) {
			//need to default to load the 256 color table
			colors = loadDefault256();
			for (int i=0; i<colors.size(); i++) {
				names.add(Integer.toString(i));
			}
		}
		else {
			colors = new Vector<Color>();
			// Each CLASS gives one row in file order, with its name and the COLOR stored in its
			// style.
			for (MapClass legend : legends) {
				MapStyle style = legend.getStyle();
				Color color = style.getColor();
				colors.add(color);
				names.add(legend.getName());
				System.out.println("Name: " + legend.getName() +","+ color.getRed() +","+ color.getGreen() +","+ color.getBlue());
			}
		}
		
		//generate store
        ObjectMapper mapper = new ObjectMapper();       
        // metaData tells the client-side reader which keys hold the record id, the row array, the
        // total count and the success flag, and lists the six row fields with their types and
        // headers.
        ObjectNode root = mapper.createObjectNode(); 
        {
        	ObjectNode metaObj = root.putObject("metaData");
        	{
	        	metaObj.put("idProperty", "id");
	        	metaObj.put("root", "rows");
	        	metaObj.put("totalProperty", "results");
	        	metaObj.put("successProperty", "success");
	        	ArrayNode fieldsArr = metaObj.putArray("fields");
	        	{
	        		ObjectNode obj = fieldsArr.addObject();
        			obj.put("name", "id");
        			obj.put("type", "int");
        			obj.put("header", "ID");
	        		obj = fieldsArr.addObject();
	        		obj.put("name", "name");
	        		obj.put("type", "string");
	        		obj.put("header", "Name");
	        		obj = fieldsArr.addObject();
	        		obj.put("name", "bgcolor");
	        		obj.put("type", "string");
	        		obj.put("header", "background color");
	        		obj = fieldsArr.addObject();
	        		obj.put("name", "olcolor");
	        		obj.put("type", "string");
	        		obj.put("header", "outline color");
	        		obj = fieldsArr.addObject();
	        		obj.put("name", "hbgcolor");
	        		obj.put("type", "string");
	        		obj.put("header", "hover background color");
	        		obj = fieldsArr.addObject();
	        		obj.put("name", "holcolor");
	        		obj.put("type", "string");
	        		obj.put("header", "hover outline color");
	        	}
        	}
        	
	        root.put("success", true);
	        // results always equals the number of rows written below.
	        root.put("results", colors.size());
	        ArrayNode rowsArr = root.putArray("rows");
	        // Each row uses one color at four alphas; for example, red (255,0,0) with the defaults
	        // gives bgcolor "#ff0000ff", olcolor "#ff0000e6", hbgcolor "#ff000099" and holcolor
	        // "#ff0000b2".
	        for (int i=0; i<colors.size(); i++) {
	        	ObjectNode obj = rowsArr.addObject();
	        	obj.put("id", i);
	        	obj.put("name", names.get(i));
	        	obj.put("bgcolor", colorToHex(colors.get(i), bga));
	        	obj.put("olcolor", colorToHex(colors.get(i), ola));
	        	obj.put("hbgcolor", colorToHex(colors.get(i), hbga));
	        	obj.put("holcolor", colorToHex(colors.get(i), hola));
	        }
        }
        return root.toString();

	}

	/**
	 * Returns legendPath+name unchanged if its canonical form lies inside the base folder, and
	 * null otherwise. The base folder is the working directory when legendPath is empty,
	 * legendPath itself when it ends in a separator, or else its parent folder, since legendPath
	 * then acts as a file-name prefix. Example: "/data/legend/" plus "../x" canonicalizes to
	 * "/data/x", which fails the check.
	 */
	private static String resolveLegendFile(String legendPath, String name) {
		String path = legendPath + name;
		try {
			File base;
			if (legendPath.length() == 0) {
				base = new File(".");
			} else if (legendPath.endsWith("/") || legendPath.endsWith(File.separator)) {
				base = new File(legendPath);
			} else {
				base = new File(legendPath).getAbsoluteFile().getParentFile();
				if (base == null) base = new File(".");
			}
			String basePath = base.getCanonicalPath();
			// The trailing separator stops a sibling such as "/data/legend2/a" from passing as
			// inside "/data/legend".
			if (!basePath.endsWith(File.separator)) basePath += File.separator;
			String filePath = new File(path).getCanonicalPath();
			// The caller gets the uncanonicalized path, not filePath.
			if (filePath.startsWith(basePath)) return path;
			System.out.println("Error: legend file is outside of the legend folder: " + path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Only CLASS lines, blank lines and # comments are allowed at the top level, and each CLASS
	 * passes the shared reader to processClass, which reads through its END. Any failure returns
	 * null for the whole file rather than a partial list. A file with no CLASS blocks returns an
	 * empty list, which produces zero rows instead of the default table.
	 */
	private Vector<MapClass> parseLegends(String catlegendfile) {
		Vector<MapClass> ret = new Vector<MapClass>();
		boolean status = true;
		File legendfile = new File(catlegendfile);
		FileReader        fr = null;
		BufferedReader    br = null;
		try {
			fr = new FileReader(legendfile);
			br = new BufferedReader(fr);
			
			//then start read line by line 
			String line = null;
			String tline = null;
			while ((line = br.readLine())!=null) {
				tline = line.trim();
				System.out.println(tline);
				if( tline.length()==0 || tline.startsWith("#") ) //start with # is comment. ignore it
					continue;
				
				if( tline.equalsIgnoreCase("class")==false ) {
					System.out.println("Error: Encountering tag other than CLASS in "+catlegendfile);
					System.out.println("     Processing line: "+tline);
					status = false;
					break;
				}
				System.out.println("Processed 1");
				//PROCESS CLASS
				MapClass legend = new MapClass();
				// The assignment keeps processClass's result in status, so a failed block both
				// ends the loop and makes the method return null.
				if( (status=processClass(br, legend))==false ) break;
				ret.add(legend);
			}
			// Closing here and setting the readers to null makes the finally block a no-op on the
			// normal path.
			br.close();
			br = null;
        	fr.close();
        	fr = null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			status = false;
		} catch (IOException e) {
			e.printStackTrace();
			status = false;
		} finally {
			if (br!=null) {
				try {
					br.close();
					br = null;
				} catch (Exception e) { }
			}
			if (fr!=null) {
				try{
					fr.close();
					fr = null;
				} catch (Exception e) { }
			}
		}
		System.out.println("STATUS:"+status+";Got: "+ret.size());
		if( status == false ) {
			return null;
		}
		return ret;
	}

	//Start with CLASS, end with END
	private boolean processClass(BufferedReader br, MapClass legend) {
		boolean status = true;
		try {		
			String line = null;
			String tline = null;
			while ((line = br.readLine())!=null) {
				tline = line.trim();
				System.out.println(tline);
				if( tline.length()==0 || tline.startsWith("#") ) //start with # is comment. ignore it
					continue;
				else if( tline.equalsIgnoreCase("end") )
					return status;
				else if( startsWith(tline, "backgroundcolor ", true) ) { }
				else if( startsWith(tline, "color ", true) ) { }
				else if( startsWith(tline, "expression ", true) ) { }
				else if( startsWith(tline, "group ", true) ) { }
				else if( startsWith(tline, "keyimage ", true) ) { }
				else if( tline.equalsIgnoreCase("label") ) { //start processing label ... 
					// A false result from the nested block stops this block too, and false is
					// returned through status.
					if( (status=processLabel(br, legend.getLabel()) )==false ) break;
				}
				else if( tline.equalsIgnoreCase("leader") ) {//start processing leader ...
					if( (status=processLeader(br, legend.getLeader()) )==false ) break;
				}
				else if( startsWith(tline, "maxscaledenom ", true) ) { }
				else if( startsWith(tline, "maxsize ", true) ) { }
				else if( startsWith(tline, "minscaledenom ", true) ) { }
				else if( startsWith(tline, "minsize ", true) ) { }
				else if( startsWith(tline, "name ", true) ) {
					// Drops the keyword, trims, and strips one leading and one trailing double
					// quote, so NAME "Corn" becomes Corn.
					String name = tline.substring("name ".length()).trim();
					name = name.replaceAll("^\"|\"$", "");					
					legend.setName(name);
				}
				else if( startsWith(tline, "outlinecolor ", true) ) { }
				else if( startsWith(tline, "size ", true) ) { }
				else if( startsWith(tline, "status ", true) ) { }
				else if( tline.equalsIgnoreCase("style") ) { //start processing style....)
					// The COLOR set in this STYLE is the value process later reads through
					// legend.getStyle().
					if( (status=processStyle(br, legend.getStyle()) )==false ) break;
				}
				else if( startsWith(tline, "symbol ", true) ) { }
				else if( startsWith(tline, "template ", true) ) { }
				else if( startsWith(tline, "text ", true) ) { }
				else if( tline.equalsIgnoreCase("validation") ) { //start processing validation ... 
					if( (status=processValidation(br, legend.getValidation())) == false ) break;
				}
				else {
					System.out.println("Error: Encountering UNKNOWN tag in processing CLASS");
					System.out.println("     Processing line: "+tline);
					status = false;
					break;
				}
			}
			return status;
		}
		catch (Exception e) {
			e.printStackTrace();
			status = false;
		}
		return status;
	}
	
	/**
	 * Same line loop as processClass; only a nested STYLE is parsed, into the label's own style,
	 * so label styles don't change the colors that process outputs.
	 */
	private boolean processLabel(BufferedReader br, MapLabel label) {
		boolean status = true;
		try {		
			String line = null;
			String tline = null;
			while ((line = br.readLine())!=null) {
				tline = line.trim();
				System.out.println(tline);
				if( tline.length()==0 || tline.startsWith("#") ) //start with # is comment. ignore it
					continue;
				else if( tline.equalsIgnoreCase("end") )
					return status;
				else if( startsWith(tline, "align ", true) ) { }
				else if( startsWith(tline, "angle ", true) ) { }
				else if( startsWith(tline, "antialias ", true) ) { }
				else if( startsWith(tline, "backgroundcolor ", true) ) { } 
				else if( startsWith(tline, "backgroundshadowcolor ", true) ) { } 
				else if( startsWith(tline, "backgroundshadowsize ", true) ) { } 
				else if( startsWith(tline, "buffer ", true) ) { } 
				else if( startsWith(tline, "color ", true) ) { }
				else if( startsWith(tline, "encoding ", true) ) { }
				else if( startsWith(tline, "expression ", true) ) { }
				else if( startsWith(tline, "font ", true) ) { }
				else if( startsWith(tline, "force ", true) ) { }
				else if( startsWith(tline, "maxlength ", true) ) { }
				else if( startsWith(tline, "maxoverlapangle ", true) ) { }
				else if( startsWith(tline, "maxscaledenom ", true) ) { }
				else if( startsWith(tline, "maxsize ", true) ) { }
				else if( startsWith(tline, "mindistance ", true) ) { }
				else if( startsWith(tline, "minfeaturesize ", true) ) { }
				else if( startsWith(tline, "minscaledenom ", true) ) { }
				else if( startsWith(tline, "minsize ", true) ) { }
				else if( startsWith(tline, "offset ", true) ) { }
				else if( startsWith(tline, "outlinecolor ", true) ) { }
				else if( startsWith(tline, "outlinewidth ", true) ) { }
				else if( startsWith(tline, "partials ", true) ) { }
				else if( startsWith(tline, "position ", true) ) { }
				else if( startsWith(tline, "priority ", true) ) { }
				else if( startsWith(tline, "repeatdistance ", true) ) { }
				else if( startsWith(tline, "shadowcolor ", true) ) { }
				else if( startsWith(tline, "shadowsize ", true) ) { }
				else if( startsWith(tline, "size ", true) ) { }
				else if( tline.equalsIgnoreCase("style") ) { //start processing style....)
					if( (status=processStyle(br, label.getStyle()) )==false ) break;
				}
				else if( startsWith(tline, "text ", true) ) { }
				else if( startsWith(tline, "type ", true) ) { }
				else if( startsWith(tline, "wrap ", true) ) { }
				else {
					System.out.println("Error: Encountering UNKNOWN tag in processing LABEL");
					System.out.println("     Processing line: "+tline);
					status = false;
					break;
				}
			}
			return status;
		}
		catch (Exception e) {
			e.printStackTrace();
			status = false;
		}
		return status;
	}
	
	/**
	 * Accepts GRIDSTEP and MAXDISTANCE without reading them, and parses a nested STYLE into the
	 * leader's style; any other keyword fails the block.
	 */
	private boolean processLeader(BufferedReader br, MapLeader leader) {
		boolean status = true;
		try {		
			String line = null;
			String tline = null;
			while ((line = br.readLine())!=null) {
				tline = line.trim();
				System.out.println(tline);
				if( tline.length()==0 || tline.startsWith("#") ) //start with # is comment. ignore it
					continue;
				else if( tline.equalsIgnoreCase("end") )
					return status;
				else if( startsWith(tline, "gridstep ", true) ) { }
				else if( startsWith(tline, "maxdistance ", true) ) { }
				else if( tline.equalsIgnoreCase("style") ) { //start processing style....)
					if( (status=processStyle(br, leader.getStyle()) )==false ) break;
				}
				else {
					System.out.println("Error: Encountering UNKNOWN tag in processing LEADER");
					System.out.println("     Processing line: "+tline);
					status = false;
					break;
				}
			}
			return status;
		}
		catch (Exception e) {
			e.printStackTrace();
			status = false;
		}
		return status;
	}
	
	//kick out text between VALIDATION and END
	private boolean processValidation(BufferedReader br, MapValidation validation) {
		boolean status = true;
		try {		
			String line = null;
			String tline = null;
			while ((line = br.readLine())!=null) {
				tline = line.trim();
				System.out.println(tline);
				if( tline.length()==0 || tline.startsWith("#") ) //start with # is comment. ignore it
					continue;
				else if( tline.equalsIgnoreCase("end") )
					return status;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			status = false;
		}
		return status;
	}

	/**
	 * Only BACKGROUNDCOLOR, COLOR, COLORRANGE, DATARANGE and OUTLINECOLOR values are kept. A bad
	 * value in any of them fails the whole file. Number parse errors thrown by the helpers land in
	 * the catch below and also return false.
	 */
	private boolean processStyle(BufferedReader br, MapStyle style) {
		boolean status = true;
		try {		
			String line = null;
			String tline = null;
			while ((line = br.readLine())!=null) {
				tline = line.trim();
				System.out.println(tline);
				
				if( tline.length()==0 || tline.startsWith("#") ) //start with # is comment. ignore it
					continue;
				else if( tline.equalsIgnoreCase("end") )
					return status;
				else if( startsWith(tline, "angle ", true) ) { }
				else if( startsWith(tline, "angleitem ", true) ) { }
				else if( startsWith(tline, "antialias ", true) ) { }
				else if( startsWith(tline, "backgroundcolor ", true) ) {
					// The rest of the line after the keyword is passed to parseColor, which trims
					// it.
					int len = "backgroundcolor ".length();
					String ccstr = tline.substring(len);
					Color color = parseColor(ccstr);
					if( color == null ) {
						System.out.println("Error in get color from '" + tline + "'");
						status = false;
						break;
					}
					else {
						style.setBgColor(color);
					}
				}
				else if( startsWith(tline, "color ", true) ) {
					int len = "color ".length();
					String ccstr = tline.substring(len);
					Color color = parseColor(ccstr);
					if( color == null ) {
						System.out.println("Error in get color from '" + tline + "'");
						status = false;
						break;
					}
					else {
						style.setColor(color);
					}
				}
				else if( startsWith(tline, "colorrange ", true) ) {
					int len = "colorrange ".length();
					String ccstr = tline.substring(len);
					Color[] colors = parseColorRange(ccstr);
					if( colors == null ) {
						System.out.println("Error in get colorrange from '" + tline + "'");
						status = false;
						break;
					}
					else {
						style.setColorRange(colors);
					}
				}
				else if( startsWith(tline, "datarange ", true) ) { 
					int len = "datarange ".length();
					String ccstr = tline.substring(len);
					// An input such as "0 100" becomes {0.0, 100.0}; a non-numeric token throws
					// and is caught below.
					Double[] data = parseDataRange(ccstr);
					if( data == null ) {
						System.out.println("Error in get datarange from '" + tline + "'");
						status = false;
						break;
					}
					else {
						style.setDataRange(data);
					}
				}
				else if( startsWith(tline, "gap ", true) ) { }
				else if( startsWith(tline, "geomtransform ", true) ) { }
				else if( startsWith(tline, "initialgap ", true) ) { }
				else if( startsWith(tline, "linecap ", true) ) { }
				else if( startsWith(tline, "linejoin ", true) ) { }
				else if( startsWith(tline, "linejoinmaxsize ", true) ) { }
				else if( startsWith(tline, "maxscaledenom ", true) ) { }
				else if( startsWith(tline, "maxsize ", true) ) { }
				else if( startsWith(tline, "maxwidth ", true) ) { }
				else if( startsWith(tline, "minscaledenom ", true) ) { }
				else if( startsWith(tline, "minsize ", true) ) { }
				else if( startsWith(tline, "minwidth ", true) ) { }
				else if( startsWith(tline, "offset ", true) ) { }
				else if( startsWith(tline, "opacity ", true) ) { }
				else if( startsWith(tline, "outlinecolor ", true) ) {
					int len = "outlinecolor ".length();
					String ccstr = tline.substring(len);
					Color color = parseColor(ccstr);
					
					if( color == null ) {
						System.out.println("Error in get color from '" + tline + "'");
						status = false;
						break;
					}
					else {
						style.setOutlineColor(color);
					}
				}
				else if( startsWith(tline, "outlinewidth ", true) ) { }
				else if( startsWith(tline, "pattern ", true) ) { }
				else if( startsWith(tline, "polaroffset ", true) ) { }
				else if( startsWith(tline, "rangeitem ", true) ) { }
				else if( startsWith(tline, "size ", true) ) { }
				else if( startsWith(tline, "symbol ", true) ) { }
				else if( startsWith(tline, "width ", true) ) { }
				else {
					// An unknown keyword inside a STYLE fails the whole file, just as in the other
					// blocks.
					System.out.println("Error: Encountering UNKNOWN tag other in processing STYLE");
					status = false;
					break;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			status = false;
		}
		return status;
	}
	
	/**
	 * Reads a JSON array from the web application's /data/legend/256color.json and builds one
	 * Color per element from rgb.r, rgb.g and rgb.b. A missing key reads as 0 through
	 * path().asInt(). A root that is not an array gives an empty list, and any exception is
	 * swallowed, keeping whatever colors were read before it.
	 */
	Vector<Color> loadDefault256() {
		Vector<Color> ret = new Vector<Color>();
		//get color from the json

		String relativeWebPath = "/data/legend/256color.json";
		String absoluteDiskPath = getServletContext().getRealPath(relativeWebPath);
		System.out.println("fullpath="+absoluteDiskPath);
		
        ObjectMapper mapper = new ObjectMapper();
        try {
			File colorfile = new File(absoluteDiskPath);
			JsonNode root = mapper.readTree(colorfile);
			if( root.isArray() ) {
				for( JsonNode adata : root ) {
					JsonNode rgbdata = adata.path("rgb");
					int r = rgbdata.path("r").asInt();
					int g = rgbdata.path("g").asInt();
					int b = rgbdata.path("b").asInt();
					
					// The Color constructor throws IllegalArgumentException for a component
					// outside 0 to 255, which the generic catch swallows, ending the list at that
					// element.
					Color color = new Color(r, g, b);
					ret.add(color);
				}
			} //if is array
		} catch (JsonProcessingException e) {
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Scales the alpha fraction by 255.99 and truncates it, so 1.0 gives 255 (ff), 0.9 gives 230
	 * (e6) and 0.6 gives 153 (99). The color's own alpha is ignored, and the result is lowercase
	 * #rrggbbaa.
	 */
	private String colorToHex(Color color, double falpha) {
		int alpha = (int)(falpha*255.99);
		return String.format("#%02x%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue(), alpha);
	}
	
	//only support format 1 0 0, or #FF0022 or FF0022AA; [fieldA] is rejected
	private Color parseColor(String sstr) {
		String str = sstr.trim(); //no need delete quote since there should be no
		String strs[] = str.split(" ");
		if( strs.length == 3 ) {
			int r = Integer.parseInt(strs[0]);
			int g = Integer.parseInt(strs[1]);
			int b = Integer.parseInt(strs[2]);
			return new Color(r,g,b);
		}
		else if ( strs.length == 1 ) {
			String astr = strs[0].trim();
			if( astr.startsWith("[") ) {
				System.out.println("Warning (Unupported format): '"+astr+"' is possible in [attribute]. Not supported in this program.");
				return null;
			}
			else {
				return parseHexColor(astr);
			}
		}
		System.out.println("Error (Not a valid string): " + sstr);
		return null;
	}
	
	/**
	 * Accepts an optional '#' before 8 hex digits (RGBA) or 6 (opaque RGB); for example,
	 * "FF0022AA" gives r=255, g=0, b=34, a=170. Any other length returns null, and non-hex digits
	 * throw NumberFormatException.
	 */
	private Color parseHexColor(String sstr) {
		String astr = sstr;
		if( astr.startsWith("#") ) {
			astr = astr.substring(1);
		}
		if( astr.length()==8 ) {
			int r = Integer.parseInt(astr.substring(0, 2), 16);
			int g = Integer.parseInt(astr.substring(2, 4), 16);
			int b = Integer.parseInt(astr.substring(4, 6), 16);
			int a = Integer.parseInt(astr.substring(6, 8), 16);			
			return new Color(r, g, b, a);
		}
		else if ( astr.length()==6 ) {
			int r = Integer.parseInt(astr.substring(0, 2), 16);
			int g = Integer.parseInt(astr.substring(2, 4), 16);
			int b = Integer.parseInt(astr.substring(4, 6), 16);			
			return new Color(r, g, b);
		}
		System.out.println("Error (Unknown format): '"+astr+"' with length="+astr.length());
		return null;
	}
	
	/**
	 * Accepts either six space-separated decimal components or two hex tokens, returning {start,
	 * end}; any other token count returns null.
	 */
	private Color[] parseColorRange(String sstr) {
		Color[] ret = new Color[2];
		String str = sstr.trim(); //no need delete quote since there should be no
		String strs[] = str.split(" ");
		if( strs.length == 6 ) {
			int r1 = Integer.parseInt(strs[0]);
			int g1 = Integer.parseInt(strs[1]);
			int b1 = Integer.parseInt(strs[2]);
			int r2 = Integer.parseInt(strs[3]);
			int g2 = Integer.parseInt(strs[4]);
			int b2 = Integer.parseInt(strs[5]);
			ret[0] = new Color(r1,g1,b1);
			ret[1] = new Color(r2,g2,b2);
			return ret;
		}
		else if( strs.length == 2 ) {
			// Unlike the six-number form, a malformed hex endpoint returns null instead of
			// throwing, unless it has non-hex digits of a valid length.
			ret[0] = parseHexColor(strs[0].trim());
			ret[1] = parseHexColor(strs[1].trim());
			if (ret[0] == null || ret[1]==null)
				return null;
			else
				return ret;
		}
		System.out.println("Error (Not a valid string): " + sstr);
		return null;
	}
	
    /**
     * Needs exactly two tokens separated by single spaces; a token that isn't a number throws
     * NumberFormatException to the caller.
     */
    private Double[] parseDataRange(String str) {
    	String astr = str.trim(); //no need delete quote since there should be no
    	String strs[] = astr.split(" ");
    	if( strs.length == 2 ) {
    		Double ret[] = new Double[2];
    		ret[0] = Double.parseDouble(strs[0].trim());
    		ret[1] = Double.parseDouble(strs[1].trim());
    		return ret;
    	}
    	else {
    		System.out.println("Error: expected data range of two values separated by space. But received '"+str+"'");
    		return null;
    	}
    }

	/**
	 * Prefix test that returns true when both arguments are null and false when only one is. With
	 * ignoreCase true, "COLOR 255 0 0" matches "color ". A tab after the keyword does not match,
	 * because every prefix passed in ends in a space.
	 */
	private static boolean startsWith(String str, String prefix, boolean ignoreCase) {
        if( str == null || prefix == null ) {
            return (str == null && prefix == null);
        }
        if (prefix.length() > str.length()) {
            return false;
        }
        return str.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }
}
