/*
 * Serves a small JAX-RS resource under /data: a greeting, a fixed success text for /data/gml, and
 * the text of a file from a shapefile cache for /data/gml/{pdir}/{pfile}. Each file request
 * rereads the cache root from NDVIDownload.properties in the web application root and builds the
 * shp subdirectory from it. It keeps the resolved file inside that directory and returns its UTF-8
 * content, with failures answered as 404 or 500.
 */
package edu.branovex.csiss.geobrain.rest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;

@Path("/data")
public class DataRestServer {
	
	private ServletContext context;
	private String rootDirectory;
	private URI contextUri;
	private String NASS_DATA_CACHE;
	
    @Context private HttpServletRequest servletRequest;

    @Context
    public void setServletContext(ServletContext scontext) {
    	System.out.println("servlet context set here");
    	this.context = scontext;
        this.rootDirectory = this.context.getRealPath("/");
        this.contextUri = URI.create(servletRequest.getRequestURL().toString()).
                resolve(servletRequest.getContextPath());
        System.out.println("contextUri=" + this.contextUri);
    }

	
	
	@GET
	public String getMsg() {
		return "Hello World !! - Jersey 2";
	}
	
	@GET
	@Path("/gml") 
    public Response GetGmlLandingPage() {
		System.out.println("here");
		
		String result = "Success";
		
		return Response.status(200).entity(result).build();
	}
	
	
	
    @GET
    @Path("/gml/{pdir}/{pfile}") 
    public Response GetImportedGML( @PathParam("pdir") String pdir, @PathParam("pfile") String pfile ) {
    			
    	System.out.println("here....." + this.context.getRealPath("."));
    	
		Properties properties = new Properties();
		FileInputStream inputStream = null;
		try {
			// The properties are reloaded on every call, so the cache location can change without
			// redeploying.
			inputStream = new FileInputStream(this.context.getRealPath("/NDVIDownload.properties"));
	    	properties.load(inputStream);
	    	this.NASS_DATA_CACHE = properties.getProperty("NASS_DATA_CACHE", "");  
			inputStream.close();
			inputStream = null;
		} catch (IOException e) {
			// 404
			e.printStackTrace();
			// A missing or unreadable properties file is reported as 404, not 500.
			String errormsg = "Resource " + pfile + " is not found - Exception: " + e.getMessage();
			return Response.status(404).entity(errormsg).build();
	    } finally{
	    	// Any failure of this second close is swallowed, including when the stream was already
	    	// closed and set to null above.
	    	try { inputStream.close(); } catch (Exception e) { }
	    }		
		
		
		String SHP_DATA_CACHE = this.NASS_DATA_CACHE + "shp" + File.separator;
		// Keeps exactly one separator before shp, e.g. both /cache and /cache/ give /cache/shp/.
		if(this.NASS_DATA_CACHE.endsWith(File.separator)){
			// OK
		}else{
			SHP_DATA_CACHE = this.NASS_DATA_CACHE + File.separator + "shp" + File.separator;
		}
		
		String gmlfilename = SHP_DATA_CACHE + pdir + File.separator + pfile;	
		System.out.println("gmlfilename=" + gmlfilename);
		String content = "";
		try {
			// Both paths are made canonical so that segments such as .. in pdir or pfile are
			// resolved before the containment check; a file outside the shp directory gets the
			// same 404 as a missing one.
			File baseDir = new File(SHP_DATA_CACHE).getCanonicalFile();
			File file = new File(gmlfilename).getCanonicalFile();
			if (!file.toPath().startsWith(baseDir.toPath())) {
				String errormsg = "Resource " + pfile + " is not found";
				return Response.status(404).entity(errormsg).build();
			}
			content = FileUtils.readFileToString(file, "UTF-8");

		} catch (IOException e) {
			e.printStackTrace();
			// Read failures, including a file that does not exist, become 500.
			String errormsg = "Resource " + pfile + " may be corrupted - Exception: " + e.getMessage();
			return Response.status(500).entity(errormsg).build();
		}catch (Exception e) {
			String errormsg = "Resource " + pfile + " error - Exception: " + e.getMessage();
			return Response.status(500).entity(errormsg).build();
		}
	
		
		return Response.status(200).entity(content).build();		
    }
    
    
	
}
