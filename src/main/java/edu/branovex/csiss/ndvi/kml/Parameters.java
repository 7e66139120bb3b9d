/*
 * Turns an HTTP-style parameter map (name to String[] of values) into a list of KMLParameters, one
 * per week of NDVI imagery, each with display times, calendar dates and a WMS GetMap URL.
 * parseParameters drives the whole path: it reads the mode flag, then the bounding box, then
 * builds the list, and the list step branches on the flag stored just before it. Week numbers go
 * through Time to become a Julian Day Number, and the start date plus six days gives each week's
 * end. Every URL starts with serverURL, so that field must be set through the one-argument
 * constructor before parsing.
 */
package edu.branovex.csiss.ndvi.kml;

import edu.branovex.csiss.time.Time;
import edu.branovex.csiss.time.YMD;

import java.util.ArrayList;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the parsed request (mode flag, split bounding box and built week list) plus the server URL
 * prefix used when building map URLs.
 */
public class Parameters {
	/**
	 * Mode selector compared against KML.WEEK_YEAR_FLAG and KML.YEAR_WEEK_FLAG; any other value
	 * makes parseKMLParameters throw.
	 */
	private int flag;
	/**
	 * Bounding box pieces from splitting "bound_str" on commas; the URLs use the unsplit, escaped
	 * string instead.
	 */
	private String[] bbox;
	/**
	 * Result list, one entry per generated week, in chronological order.
	 */
	private ArrayList<KMLParameters> array;
	/**
	 * Prefix for every GetMap URL, with "map=" appended directly, so it must already end in a
	 * query start or separator; if it was never set, Java concatenation writes the text "null"
	 * there.
	 */
	private String serverURL;
	private static Logger log = LogManager.getLogger(Parameters.class);
	
	public Parameters()
	{
		
	}
	
	/**
	 * Use this constructor before parseParameters, since only it sets serverURL.
	 */
	public Parameters(String serverURL)
	{
		this.serverURL = serverURL;
	}
	
	/**
	 * Leaves serverURL null, so URLs built later from this object begin with "null".
	 */
	public Parameters(int flag, String[] bbox, ArrayList<KMLParameters> array)
	{
		this.flag = flag;
		this.bbox = bbox;
		this.array = array;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public String[] getBbox() {
		return bbox;
	}

	public void setBbox(String[] bbox) {
		this.bbox = bbox;
	}

	public ArrayList<KMLParameters> getArray() {
		return array;
	}

	public void setArray(ArrayList<KMLParameters> array) {
		this.array = array;
	}
	
	/**
	 * Reads the first value of "rb-auto"; a missing key yields null from get and a
	 * NullPointerException on indexing, and non-numeric text throws NumberFormatException, as in
	 * the other parse methods.
	 */
	public int parseFlag(Map<String, String[]> p){
		int flag;
		flag = Integer.parseInt(p.get("rb-auto")[0]);
		return flag;
	}
	
	/**
	 * No trimming is done, so "-10, 20" yields "-10" and " 20".
	 */
	public String[] parseBbox(Map<String, String[]> p){
		String[] str = p.get("bound_str")[0].split(",");
		return str;
	}
	
	public int parseStartYear(Map<String, String[]> p){
		int startYear = Integer.parseInt(p.get("startYear")[0]);
		return startYear;
	}
	
	public int parseEndYear(Map<String, String[]> p){
		int endYear = Integer.parseInt(p.get("endYear")[0]);
		return endYear;
	}
	
	/**
	 * Adds one to the submitted value, so a form value of 0 becomes week 1 for Time.WeekNum2JDN;
	 * the names later subtract one again to show the submitted number.
	 */
	public int parseStartWeek(Map<String, String[]> p){
		int startWeek = Integer.parseInt(p.get("startWeek")[0]) + 1;
		return startWeek;
	}
	
	public int parseEndWeek(Map<String, String[]> p){
		int endWeek = Integer.parseInt(p.get("endWeek")[0]) + 1;
		return endWeek;
	}
	
	public int parseWeek(Map<String, String[]> p){
		int Week = Integer.parseInt(p.get("Week")[0]) + 1;
		return Week;
	}
	
	/**
	 * Builds the week list for the current flag, so setFlag or parseParameters must run first.
	 * Each entry gets start/end times, unpadded real dates such as "2005-3-7", and a URL whose
	 * separators are written as "&amp;" so the whole URL can be placed in XML text.
	 */
	public ArrayList<KMLParameters> parseKMLParameters(Map<String, String[]> p){
		String default_srs;
		String default_format;
		int startYear;
		int endYear;
		int startWeek;
		int endWeek;
		int Week;
		KMLParameters kmlp;
		ArrayList<KMLParameters> kmlpa = new ArrayList<KMLParameters>();
		// Week-of-year mode: the same week in each year from startYear to endYear, one entry per
		// year.
		if(getFlag() == KML.WEEK_YEAR_FLAG){
			startYear = parseStartYear(p);
			endYear = parseEndYear(p);
			Week = parseWeek(p);
			// Equal years are allowed and give a single entry; only a reversed range is rejected.
			if(startYear > endYear){
				log.debug("the parameters is wrong!");
				throw new IllegalArgumentException("the parameters is wrong!");
			}
			else{
				// Runs endYear - startYear + 1 times, e.g. 2003 to 2005 gives three entries.
				for(int i=0;i<endYear-startYear+1;i++){
					kmlp = new KMLParameters();								
					// Week was already raised by one, so form value 0 asks Time for week 1 of that
					// year.
					long jdn = Time.WeekNum2JDN(startYear + i, Week);
					YMD ymdS = Time.JDN2YMD(jdn);
					// The week's last day is the start JDN plus 6, which may fall in the next
					// year.
					YMD ymdE = Time.JDN2YMD(jdn + 6);
					// In this mode the coarse times are whole years: 2004 gives start "2004" and
					// end "2005".
					kmlp.setStartTime(Integer.toString(startYear + i));
					kmlp.setEndTime(Integer.toString(startYear + i + 1));
					kmlp.setRealStartTime(ymdS.getYear() + "-" + ymdS.getMonth() + "-" + ymdS.getDay());
					kmlp.setRealEndTime(ymdE.getYear() + "-" + ymdE.getMonth() + "-" + ymdE.getDay());
					default_srs = "EPSG:4326";
					default_format = "image/png";
					String start_year = Integer.toString(ymdS.getYear());
					String start_month = Integer.toString(ymdS.getMonth());
					String start_day = Integer.toString(ymdS.getDay());
					String end_year = Integer.toString(ymdE.getYear());
					String end_month = Integer.toString(ymdE.getMonth());
					String end_day = Integer.toString(ymdE.getDay());
					// Pads single-digit months and days so 2005-3-7 becomes "2005.03.07" in file
					// and layer names.
					if(ymdS.getMonth() < 10) start_month = "0" + start_month;
					if(ymdS.getDay() < 10) start_day = "0" + start_day;
					if(ymdE.getMonth() < 10) end_month = "0" + end_month;
					if(ymdE.getDay() < 10) end_day = "0" + end_day;
					String start_date = start_year + "." + start_month + "." + start_day;
					String end_date = end_year + "." + end_month + "." + end_day;
					String mapname = "/media/dssev09/disk5/products/";
					String period = "weekly";
					String type = "ndvi";
					// Path pattern: base/weekly/ndvi/<start year>/ndvi_<week-1>_<start date>_<end
					// date>.map, e.g. ndvi_0_2005.01.03_2005.01.09.map; the year folder is the
					// start date's year, not the loop year.
					mapname = mapname + period + "/" + type + "/" + start_year + "/" + type + "_" + (Week-1) + "_" + start_date + "_" + end_date + ".map";
					String layername = period + "_" + type + "_" + (Week-1) + "_" + start_date + "_" + end_date;
					// Layer name repeats the map file stem with a "weekly_" prefix; the bbox is
					// escaped by escapeXml so any ampersands or quotes in it match the "&amp;"
					// separators around it.
					String url = serverURL + "map=" + mapname + "&amp;service=WMS" + "&amp;request=GetMap" + "&amp;version=1.1.1" + "&amp;srs=" + default_srs + "&amp;format=" + default_format + 
							"&amp;transparent=true" + "&amp;layers=" + layername + "&amp;styles=" + "&amp;bbox=" + escapeXml(p.get("bound_str")[0])
							+ "&amp;width=800" + "&amp;height=600";
					kmlp.setUrl(url);
					kmlpa.add(kmlp);
				}
				return kmlpa;
			}
		}
		else if(getFlag() == KML.YEAR_WEEK_FLAG){
			// Year-and-week range mode: every week from (startYear, startWeek) to (endYear,
			// endWeek).
			startYear = parseStartYear(p);
			endYear = parseEndYear(p);
			startWeek = parseStartWeek(p);
			endWeek = parseEndWeek(p);
			if(startYear > endYear){
				log.debug("the parameters is wrong!");
				throw new IllegalArgumentException("the parameters is wrong!");
			}
			// Within one year the week range must not be reversed; e.g. weeks 10 to 12 give three
			// entries.
			if(startYear == endYear){
				if(startWeek > endWeek){
					log.debug("the parameters is wrong!");
					throw new IllegalArgumentException("the parameters is wrong!");
				}
				for(int i=0;i<endWeek-startWeek+1;i++){
					kmlp = new KMLParameters();						
					long jdn = Time.WeekNum2JDN(startYear, startWeek + i);
					YMD ymdS = Time.JDN2YMD(jdn);
					YMD ymdE = Time.JDN2YMD(jdn + 6);
					// Builds ISO-like timestamps covering the whole week, e.g.
					// "2005-03-07T00:00:00Z" to "2005-03-13T23:59:59Z".
					String start_time = ymdS.getYear() + "-";
					String end_time = ymdE.getYear() + "-";
					if(ymdS.getMonth() < 10){
						start_time = start_time + "0" + ymdS.getMonth() + "-";
					}
					else{
						start_time = start_time + ymdS.getMonth() + "-";
					}
					if(ymdS.getDay() < 10){
						start_time = start_time + "0" + ymdS.getDay() + "T00:00:00Z";
					}
					else{
						start_time = start_time + ymdS.getDay() + "T00:00:00Z";
					}
					if(ymdE.getMonth() < 10){
						end_time = end_time + "0" + ymdE.getMonth() + "-";
					}
					else{
						end_time = end_time + ymdE.getMonth() + "-";
					}
					if(ymdE.getDay() < 10){
						end_time = end_time + "0" + ymdE.getDay() + "T23:59:59Z";
					}
					else{
						end_time = end_time + ymdE.getDay() + "T23:59:59Z";
					}
					kmlp.setStartTime(start_time);
					kmlp.setEndTime(end_time);
					kmlp.setRealStartTime(ymdS.getYear() + "-" + ymdS.getMonth() + "-" + ymdS.getDay());
					kmlp.setRealEndTime(ymdE.getYear() + "-" + ymdE.getMonth() + "-" + ymdE.getDay());
					default_srs = "EPSG:4326";
					default_format = "image/png";
					String start_year = Integer.toString(ymdS.getYear());
					String start_month = Integer.toString(ymdS.getMonth());
					String start_day = Integer.toString(ymdS.getDay());
					String end_year = Integer.toString(ymdE.getYear());
					String end_month = Integer.toString(ymdE.getMonth());
					String end_day = Integer.toString(ymdE.getDay());
					if(ymdS.getMonth() < 10) start_month = "0" + start_month;
					if(ymdS.getDay() < 10) start_day = "0" + start_day;
					if(ymdE.getMonth() < 10) end_month = "0" + end_month;
					if(ymdE.getDay() < 10) end_day = "0" + end_day;
					String start_date = start_year + "." + start_month + "." + start_day;
					String end_date = end_year + "." + end_month + "." + end_day;
					String mapname = "/media/dssev09/disk5/products/";
					String period = "weekly";
					String type = "ndvi";
					// Undoes the +1 from parseStartWeek so names carry the submitted week number.
					String week = Integer.toString(startWeek + i - 1);
					mapname = mapname + period + "/" + type + "/" + start_year + "/" + type + "_" + week + "_" + start_date + "_" + end_date + ".map";
					String layername = period + "_" + type + "_" + week + "_" + start_date + "_" + end_date;
					String url = serverURL + "map=" + mapname + "&amp;service=WMS" + "&amp;request=GetMap" + "&amp;version=1.1.1" + "&amp;srs=" + default_srs + "&amp;format=" + default_format + "&amp;transparent=true" + "&amp;layers=" +
							layername + "&amp;styles=" + "&amp;bbox=" + escapeXml(p.get("bound_str")[0]) + "&amp;width=800" + "&amp;height=600";
					kmlp.setUrl(url);
					kmlpa.add(kmlp);
				}
				return kmlpa;
			}
			else{
				// Spanning years: the first year runs from startWeek to its last counted week,
				// middle years cover all counted weeks, and the last year runs from week 1 to
				// endWeek.
				for(int i=0;i<endYear-startYear+1;i++){
					int maxWeek = -99;
					int year = startYear + i;
					// Last counted week comes from the week number of December 31; unless
					// JDN2WeekDay reports 0 for that day, the week holding it is left out.
					if(year == startYear){
						long jdn = Time.Calendar2JDN(year, 12, 31);
						maxWeek = Time.JDN2WeekNum(year, jdn);
						int weekDay = Time.JDN2WeekDay(jdn);
						if(weekDay !=0){
							maxWeek = maxWeek - 1;
						}
						// Runs maxWeek - startWeek + 1 times; if startWeek is past maxWeek, no
						// weeks are added for this year.
						for(int j=0;j<maxWeek-startWeek+1;j++){
							kmlp = new KMLParameters();								
							long jdnweek = Time.WeekNum2JDN(year, startWeek + j);
							YMD ymdS = Time.JDN2YMD(jdnweek);
							YMD ymdE = Time.JDN2YMD(jdnweek + 6);
							String start_time = ymdS.getYear() + "-";
							String end_time = ymdE.getYear() + "-";
							if(ymdS.getMonth() < 10){
								start_time = start_time + "0" + ymdS.getMonth() + "-";
							}
							else{
								start_time = start_time + ymdS.getMonth() + "-";
							}
							if(ymdS.getDay() < 10){
								start_time = start_time + "0" + ymdS.getDay() + "T00:00:00Z";
							}
							else{
								start_time = start_time + ymdS.getDay() + "T00:00:00Z";
							}
							if(ymdE.getMonth() < 10){
								end_time = end_time + "0" + ymdE.getMonth() + "-";
							}
							else{
								end_time = end_time + ymdE.getMonth() + "-";
							}
							if(ymdE.getDay() < 10){
								end_time = end_time + "0" + ymdE.getDay() + "T23:59:59Z";
							}
							else{
								end_time = end_time + ymdE.getDay() + "T23:59:59Z";
							}
							kmlp.setStartTime(start_time);
							kmlp.setEndTime(end_time);
							kmlp.setRealStartTime(ymdS.getYear() + "-" + ymdS.getMonth() + "-" + ymdS.getDay());
							kmlp.setRealEndTime(ymdE.getYear() + "-" + ymdE.getMonth() + "-" + ymdE.getDay());
							default_srs = "EPSG:4326";
							default_format = "image/png";
							String start_year = Integer.toString(ymdS.getYear());
							String start_month = Integer.toString(ymdS.getMonth());
							String start_day = Integer.toString(ymdS.getDay());
							String end_year = Integer.toString(ymdE.getYear());
							String end_month = Integer.toString(ymdE.getMonth());
							String end_day = Integer.toString(ymdE.getDay());
							if(ymdS.getMonth() < 10) start_month = "0" + start_month;
							if(ymdS.getDay() < 10) start_day = "0" + start_day;
							if(ymdE.getMonth() < 10) end_month = "0" + end_month;
							if(ymdE.getDay() < 10) end_day = "0" + end_day;
							String start_date = start_year + "." + start_month + "." + start_day;
							String end_date = end_year + "." + end_month + "." + end_day;
							String mapname = "/media/dssev09/disk5/products/";
							String period = "weekly";
							String type = "ndvi";
							// Reuses the local Week variable as the week label, again one below
							// the number passed to Time.
							Week = startWeek + j -1;
							mapname = mapname + period + "/" + type + "/" + start_year + "/" + type + "_" + Week + "_" + start_date + "_" + end_date + ".map";
							String layername = period + "_" + type + "_" + Week + "_" + start_date + "_" + end_date;
							String url = serverURL + "map=" + mapname + "&amp;service=WMS" + "&amp;request=GetMap" + "&amp;version=1.1.1" + "&amp;srs=" + default_srs 
									+ "&amp;format=" + default_format + "&amp;transparent=true" + "&amp;layers=" + layername + "&amp;styles=" + "&amp;bbox=" + escapeXml(p.get("bound_str")[0])
									+ "&amp;width=800" + "&amp;height=600";
							kmlp.setUrl(url);
							kmlpa.add(kmlp);
						}
					}
					else if(year > startYear && year < endYear){
						// Same maxWeek rule as the first year, applied to every full year strictly
						// between the two ends.
						long jdn = Time.Calendar2JDN(year, 12, 31);
						maxWeek = Time.JDN2WeekNum(year, jdn);
						int weekDay = Time.JDN2WeekDay(jdn);
						if(weekDay !=0){
							maxWeek = maxWeek - 1;
						}
						// Loop covers weeks 1..maxWeek; j is both the offset and the label, since
						// label = week - 1 = j.
						for(int j=0;j<maxWeek-1+1;j++){
							kmlp = new KMLParameters();								
							long jdnweek = Time.WeekNum2JDN(year, 1 + j);
							YMD ymdS = Time.JDN2YMD(jdnweek);
							YMD ymdE = Time.JDN2YMD(jdnweek + 6);
							String start_time = ymdS.getYear() + "-";
							String end_time = ymdE.getYear() + "-";
							if(ymdS.getMonth() < 10){
								start_time = start_time + "0" + ymdS.getMonth() + "-";
							}
							else{
								start_time = start_time + ymdS.getMonth() + "-";
							}
							if(ymdS.getDay() < 10){
								start_time = start_time + "0" + ymdS.getDay() + "T00:00:00Z";
							}
							else{
								start_time = start_time + ymdS.getDay() + "T00:00:00Z";
							}
							if(ymdE.getMonth() < 10){
								end_time = end_time + "0" + ymdE.getMonth() + "-";
							}
							else{
								end_time = end_time + ymdE.getMonth() + "-";
							}
							if(ymdE.getDay() < 10){
								end_time = end_time + "0" + ymdE.getDay() + "T23:59:59Z";
							}
							else{
								end_time = end_time + ymdE.getDay() + "T23:59:59Z";
							}
							kmlp.setStartTime(start_time);
							kmlp.setEndTime(end_time);
							kmlp.setRealStartTime(ymdS.getYear() + "-" + ymdS.getMonth() + "-" + ymdS.getDay());
							kmlp.setRealEndTime(ymdE.getYear() + "-" + ymdE.getMonth() + "-" + ymdE.getDay());
							default_srs = "EPSG:4326";
							default_format = "image/png";
							String start_year = Integer.toString(ymdS.getYear());
							String start_month = Integer.toString(ymdS.getMonth());
							String start_day = Integer.toString(ymdS.getDay());
							String end_year = Integer.toString(ymdE.getYear());
							String end_month = Integer.toString(ymdE.getMonth());
							String end_day = Integer.toString(ymdE.getDay());
							if(ymdS.getMonth() < 10) start_month = "0" + start_month;
							if(ymdS.getDay() < 10) start_day = "0" + start_day;
							if(ymdE.getMonth() < 10) end_month = "0" + end_month;
							if(ymdE.getDay() < 10) end_day = "0" + end_day;
							String start_date = start_year + "." + start_month + "." + start_day;
							String end_date = end_year + "." + end_month + "." + end_day;
							String mapname = "/media/dssev09/disk5/products/";
							String period = "weekly";
							String type = "ndvi";
							// Label j equals the week number minus one, matching the numbering
							// used in the other branches.
							mapname = mapname + period + "/" + type + "/" + start_year + "/" + type + "_" + j + "_" + start_date + "_" + end_date + ".map";
							String layername = period + "_" + type + "_" + j + "_" + start_date + "_" + end_date;
							String url = serverURL + "map=" + mapname + "&amp;service=WMS" + "&amp;request=GetMap" + "&amp;version=1.1.1" + "&amp;srs=" + default_srs + "&amp;format=" + default_format +
									"&amp;transparent=true" + "&amp;layers=" + layername + "&amp;styles=" + "&amp;bbox=" + escapeXml(p.get("bound_str")[0]) + "&amp;width=800" + "&amp;height=600";
							kmlp.setUrl(url);
							kmlpa.add(kmlp);
						}
					}
					else if(year == endYear){
						// Last year covers weeks 1..endWeek, with endWeek already raised by one
						// from the form value.
						for(int j=0;j<endWeek-1+1;j++){
							kmlp = new KMLParameters();								
							long jdnweek = Time.WeekNum2JDN(year, 1 + j);
							YMD ymdS = Time.JDN2YMD(jdnweek);
							YMD ymdE = Time.JDN2YMD(jdnweek + 6);
							String start_time = ymdS.getYear() + "-";
							String end_time = ymdE.getYear() + "-";
							if(ymdS.getMonth() < 10){
								start_time = start_time + "0" + ymdS.getMonth() + "-";
							}
							else{
								start_time = start_time + ymdS.getMonth() + "-";
							}
							if(ymdS.getDay() < 10){
								start_time = start_time + "0" + ymdS.getDay() + "T00:00:00Z";
							}
							else{
								start_time = start_time + ymdS.getDay() + "T00:00:00Z";
							}
							if(ymdE.getMonth() < 10){
								end_time = end_time + "0" + ymdE.getMonth() + "-";
							}
							else{
								end_time = end_time + ymdE.getMonth() + "-";
							}
							if(ymdE.getDay() < 10){
								end_time = end_time + "0" + ymdE.getDay() + "T23:59:59Z";
							}
							else{
								end_time = end_time + ymdE.getDay() + "T23:59:59Z";
							}
							kmlp.setStartTime(start_time);
							kmlp.setEndTime(end_time);
							kmlp.setRealStartTime(ymdS.getYear() + "-" + ymdS.getMonth() + "-" + ymdS.getDay());
							kmlp.setRealEndTime(ymdE.getYear() + "-" + ymdE.getMonth() + "-" + ymdE.getDay());
							default_srs = "EPSG:4326";
							default_format = "image/png";
							String start_year = Integer.toString(ymdS.getYear());
							String start_month = Integer.toString(ymdS.getMonth());
							String start_day = Integer.toString(ymdS.getDay());
							String end_year = Integer.toString(ymdE.getYear());
							String end_month = Integer.toString(ymdE.getMonth());
							String end_day = Integer.toString(ymdE.getDay());
							if(ymdS.getMonth() < 10) start_month = "0" + start_month;
							if(ymdS.getDay() < 10) start_day = "0" + start_day;
							if(ymdE.getMonth() < 10) end_month = "0" + end_month;
							if(ymdE.getDay() < 10) end_day = "0" + end_day;
							String start_date = start_year + "." + start_month + "." + start_day;
							String end_date = end_year + "." + end_month + "." + end_day;
							String mapname = "/media/dssev09/disk5/products/";
							String period = "weekly";
							String type = "ndvi";
							mapname = mapname + period + "/" + type + "/" + start_year + "/" + type + "_" + j + "_" + start_date + "_" + end_date + ".map";
							String layername = period + "_" + type + "_" + j + "_" + start_date + "_" + end_date;
							String url = serverURL + "map=" + mapname + "&amp;service=WMS" + "&amp;request=GetMap" + "&amp;version=1.1.1" + "&amp;srs=" + default_srs + "&amp;format=" + default_format +
								   "&amp;transparent=true" + "&amp;layers=" + layername + "&amp;styles=" + "&amp;bbox=" + escapeXml(p.get("bound_str")[0]) + "&amp;width=800" + "&amp;height=600";
							kmlp.setUrl(url);
							kmlpa.add(kmlp);
						}
					}
				}
				// Entries come out in time order: first-year weeks, then each middle year, then
				// last-year weeks.
				return kmlpa;
			}
		}
		else{
			// Reached when the flag matches neither mode, including the default 0 of a flag that
			// was never set.
			log.debug("the parameters (flag) is wrong!");
			throw new IllegalArgumentException("the parameters (flag) is wrong!");			
		}
	}
	
	
	
	/**
	 * Replaces the five XML special characters with entity references and copies all other
	 * characters unchanged; a null argument throws NullPointerException.
	 */
	private static String escapeXml(String s){
		StringBuilder sb = new StringBuilder(s.length());
		for(int i=0;i<s.length();i++){
			char c = s.charAt(i);
			switch(c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Order matters: the flag must be stored before parseKMLParameters, which branches on
	 * getFlag(). Any exception leaves the fields set so far already changed.
	 */
	public void parseParameters(Map<String, String[]> parameters){
		this.setFlag(parseFlag(parameters));
		this.setBbox(parseBbox(parameters));
		this.setArray(parseKMLParameters(parameters));
	}
}
