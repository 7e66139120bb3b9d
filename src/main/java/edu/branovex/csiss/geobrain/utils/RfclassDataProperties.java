/*
 * Loads web-application settings, mostly directory and script paths, from a properties file under
 * the servlet context root, and serves them through getters. load must run before any getter is
 * used; until then every field is null. Several directory values get a trailing File.separator
 * during load. The cache getters build subdirectory paths by appending a fixed name and a
 * separator to NASS_DATA_CACHE.
 */
package edu.branovex.csiss.geobrain.utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.servlet.ServletContext;

public class RfclassDataProperties {

	/**
	 * Root of the per-format caches. After load it always ends with File.separator, which the
	 * cache getters below rely on.
	 */
	private String NASS_DATA_CACHE;
	private String GDALWARPDIR;
	private String GDALRASTERIZEDIR;
	private String GDALTRANSLATEDIR;
	private String GDALDEMDIR;
	private String OGR2OGRDIR;
	private String NDVIDIR;
	private String TMPDIR;
	private String RETURNULR;
	private String DATADIR;
	private String DATADIR_DAILY;
	private String GENERATEDATEBYWEEKDIR;
	private String RNDVIGTIFDIR;
	private String ERRORPNGDIR;
	private String MVCIGTIFDIR;
	private String GDALSTATISTICSDIR;
	private String GDALSTATISTICS2DIR;
	private String OGRINFODIR;
	private String GDALLOCATIONINFODIR;
	private String NDVICHARTGENERATORDIR;
	private String FLOODDATADIR;
	private String CROPFRACTIONDATADIR;
	private String LEGENDPATH;
	private String HOSTSERVERNAME;
	private String FLOODFREQUENCYMAP;
    private String NATIVEPROJ;
    
	public String getNASS_DATA_CACHE() {
		return NASS_DATA_CACHE;
	}
	
	public String getGDALWARPDIR() {
		return GDALWARPDIR;
	}


	public String getGDALRASTERIZEDIR() {
		return GDALRASTERIZEDIR;
	}


	public String getGDALTRANSLATEDIR() {
		return GDALTRANSLATEDIR;
	}

	
	public String getGDALDEMDIR() {
		return GDALDEMDIR;
	}


	public String getOGR2OGRDIR() {
		return OGR2OGRDIR;
	}


	public String getNDVIDIR() {
		return NDVIDIR;
	}


	public String getTMPDIR() {
		return TMPDIR;
	}


	public String getRETURNULR() {
		return RETURNULR;
	}


	public String getDATADIR() {
		return DATADIR;
	}

	public String getDATADIR_DAILY() {
		return DATADIR_DAILY;
	}


	public String getGENERATEDATEBYWEEKDIR() {
		return GENERATEDATEBYWEEKDIR;
	}


	public String getRNDVIGTIFDIR() {
		return RNDVIGTIFDIR;
	}


	public String getERRORPNGDIR() {
		return ERRORPNGDIR;
	}


	public String getMVCIGTIFDIR() {
		return MVCIGTIFDIR;
	}
	

	public String getGDALSTATISTICSDIR() {
		return GDALSTATISTICSDIR;
	}


	public String getGDALSTATISTICS2DIR() {
		return GDALSTATISTICS2DIR;
	}


	public String getOGRINFODIR() {
		return OGRINFODIR;
	}


	public String getGDALLOCATIONINFODIR() {
		return GDALLOCATIONINFODIR;
	}


	public String getNDVICHARTGENERATORDIR() {
		return NDVICHARTGENERATORDIR;
	}
	
	public String getFLOODDATADIR() {
		return FLOODDATADIR;
	}

		
	public String getCROPFRACTIONDATADIR() {
		return CROPFRACTIONDATADIR;
	}


	public String getLEGENDPATH() {
		return LEGENDPATH;
	}


	public String getHOSTSERVERNAME() {
		return HOSTSERVERNAME;
	}


	public String getFLOODFREQUENCYMAP() {
		return FLOODFREQUENCYMAP;
	}


	public String getNATIVEPROJ() {
		return NATIVEPROJ;
	}


	/**
	 * With NASS_DATA_CACHE "/data/nass/", this returns "/data/nass/byfips/" on Unix. Each sibling
	 * getter follows the same pattern with its own subdirectory name.
	 */
	public String getBYFIPS_DATA_CACHE(){
		return NASS_DATA_CACHE + "byfips" + File.separator;
	}
	
	public String getGML_DATA_CACHE(){
		return NASS_DATA_CACHE + "gml" + File.separator;
	}
	
	public String getKML_DATA_CACHE(){
		return NASS_DATA_CACHE + "kml" + File.separator;
	}

	public String getFLOOD_DATA_CACHE(){
		return NASS_DATA_CACHE + "flood" + File.separator;
	}
	
	public String getSHP_DATA_CACHE(){
		return NASS_DATA_CACHE + "shp" + File.separator;
	}
	
	
	/**
	 * Fills every field from the properties file. A missing key yields "" rather than null.
	 * Returns "" on success or "ERROR: " plus the exception message on any failure, after printing
	 * the stack trace.
	 */
	public String load(ServletContext context) {
		Properties p = new Properties();
		
		FileInputStream is = null;

		try {
			is = new FileInputStream(context.getRealPath("/NDVIDownload.properties"));
			p.load( is );
			
			NASS_DATA_CACHE = p.getProperty("NASS_DATA_CACHE", "");
			// Appending the separator only when it is absent gives exactly one trailing separator.
			// An empty or missing value becomes the bare separator, for example "/".
			if (!NASS_DATA_CACHE.endsWith(File.separator))
				NASS_DATA_CACHE += File.separator;
			
			//e.g., /usr/bin/
			GDALWARPDIR = p.getProperty("GDALWARPDIR", "");
			// The tool directories are stored exactly as written, with no separator appended,
			// unlike the data directories.
			GDALRASTERIZEDIR = p.getProperty("GDALRASTERIZEDIR", "");
			GDALTRANSLATEDIR = p.getProperty("GDALTRANSLATEDIR", "");
			GDALDEMDIR = p.getProperty("GDALDEMDIR", "");
			OGR2OGRDIR = p.getProperty("OGR2OGRDIR", "");
			
			NDVIDIR = p.getProperty("NDVIDIR", "");
			if (!NDVIDIR.endsWith(File.separator))
				NDVIDIR += File.separator;

			TMPDIR = p.getProperty("TMPDIR", "");
			if (!TMPDIR.endsWith(File.separator))
				TMPDIR += File.separator;
			
			
			// Stored as written, with no trimming or separator handling.
			RETURNULR = p.getProperty("RETURNULR", "");

			
			//should be weekly data
			DATADIR = p.getProperty("DATADIR", "");
			if (!DATADIR.endsWith(File.separator))
				DATADIR += File.separator;
			
			DATADIR_DAILY = p.getProperty("DATADIR_DAILY", "");
			if (!DATADIR_DAILY.endsWith(File.separator))
				DATADIR_DAILY += File.separator;

			
			// Stored as written, like the script entries below.
			GENERATEDATEBYWEEKDIR = p.getProperty("GENERATEDATEBYWEEKDIR", "");
			
			//e.g., ./rm_RNDVI.sh
			RNDVIGTIFDIR = p.getProperty("RNDVIGTIFDIR", "");

			//e.g., ./NoDataAvail.png
			ERRORPNGDIR = p.getProperty("ERRORPNGDIR", "");

			//e.g., ./generateMVCForWeek_r.sh
			MVCIGTIFDIR = p.getProperty("MVCIGTIFDIR", "");

			//e.g., ./generateGDALStatistics.sh
			GDALSTATISTICSDIR = p.getProperty("GDALSTATISTICSDIR", "");

			//e.g., ./generateGDALStatistics2.sh
			GDALSTATISTICS2DIR = p.getProperty("GDALSTATISTICS2DIR", "");

			//e.g., ./generateCSVFromShp_wf.sh
			OGRINFODIR = p.getProperty("OGRINFODIR", "");

			//e.g., ./generateGDALLocationInfo.sh
			GDALLOCATIONINFODIR = p.getProperty("GDALLOCATIONINFODIR", "");

			//e.g., NDVIChartGenerator.jar,EMRChartGenerator.jar
			NDVICHARTGENERATORDIR = p.getProperty("NDVICHARTGENERATORDIR", "");
			
			// The flood, crop-fraction and legend paths get the same trailing-separator rule as
			// the data directories.
			FLOODDATADIR = p.getProperty("FLOODDATADIR", "");
			if (!FLOODDATADIR.endsWith(File.separator))
				FLOODDATADIR += File.separator;

			CROPFRACTIONDATADIR = p.getProperty("CROPFRACTIONDATADIR", "");
			if (!CROPFRACTIONDATADIR.endsWith(File.separator))
				CROPFRACTIONDATADIR += File.separator;
			
			LEGENDPATH = p.getProperty("LEGENDPATH", "");
			if (!LEGENDPATH.endsWith(File.separator))
				LEGENDPATH += File.separator;
			
			HOSTSERVERNAME = p.getProperty("HOSTSERVERNAME", "");
			
			FLOODFREQUENCYMAP = p.getProperty("FLOODFREQUENCYMAP", "");
			
			NATIVEPROJ = p.getProperty("NATIVEPROJ","");
	        
			// Setting the stream to null after closing means the finally block does nothing useful
			// on success. Its close call throws, and the catch there ignores that exception.
			is.close(); is = null;
		} catch (Exception e) {
			e.printStackTrace();
			// Fields assigned before the failure keep their new values. The remaining fields keep
			// whatever they held before, which is null on a first call.
			return "ERROR: " + e.getMessage();
		} finally {
			try {
				// On a failure path this closes the stream if it was opened. Any exception from
				// the close is ignored, so it cannot replace the returned error string.
				is.close();
			} catch (Exception e1) {}
		}
		// The empty string signals success. Callers can tell failure by the "ERROR: " prefix.
		return ""; 
	}
}
