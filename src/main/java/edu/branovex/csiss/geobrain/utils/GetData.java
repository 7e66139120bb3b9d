/*
 * Answers whether a set of dated .tif files is available by checking names against a list loaded
 * once when the servlet starts. init reads the NDVIDIR property from NDVIDownload.properties and
 * loads the comma-separated names in data.txt into the static DataList. doGet then builds one file
 * name per requested date and looks each one up in that list. The reply is a JSON-like object:
 * success with the found names when every name is present, otherwise failure with the names that
 * were not found.
 */
package edu.branovex.csiss.geobrain.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;

public class GetData extends HttpServlet {
	/**
	 * Shared by every instance and request. init replaces it with a new list, and it stays empty
	 * if data.txt is absent, so every lookup then misses.
	 */
	public static ArrayList<String> DataList = new ArrayList<String>();

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/html;charset=UTF-8");
		PrintWriter out = response.getWriter();
		String type = request.getParameter("type");
		String period = request.getParameter("period");
		String date = request.getParameter("date");

		String data = "";
		String nodata = "";
		boolean bFind = true;
		String tmpdata = "";
		// Dates arrive comma-separated: Daily ones as month/day/year, others as a label followed
		// by a parenthesised part.
		String[] dates = date.split(",");
		int iLen = dates.length;
		for (int i = 0; i < iLen; i++) {
			if (period.equalsIgnoreCase("Daily")) {
				String[] datearr = dates[i].split("/");
				// Reorders month/day/year into year.month.day. For example, period Daily, type X
				// and date 03/15/2010 give Daily_X_2010.03.15.tif.
				tmpdata = period + "_" + type + "_"
						+ datearr[2] + "." + datearr[0] + "."
						+ datearr[1] + ".tif";
			} else {
				// Non-daily dates are split at the first '(' and the final character is dropped as
				// the closing bracket. For example, W5(2010) with period Weekly and type X gives
				// Weekly_X_W5_2010.tif.
				int iPos = dates[i].indexOf("(");
				String week = dates[i].substring(0, iPos);
				tmpdata = period + "_"
						+ type + "_"
						+ week + "_"
						+ dates[i].substring(iPos + 1, dates[i].length() - 1)
						+ ".tif";
			}
			int iMatch = DataList.indexOf(tmpdata);
			if (iMatch != -1) {
				if (i == 0)
					data = tmpdata;
				else
					data = data + "," + tmpdata;
			} else {
				// One missing file makes the whole reply a failure, even when other names matched.
				bFind = false;
				if (i == 0)
					nodata = tmpdata;
				else
					nodata = nodata + "," + tmpdata;
			}
		}
		String responsestr = "";
		// Names are HTML-escaped before being placed inside the single-quoted value.
		if (bFind)
			responsestr = "{success:true, data:'" + StringEscapeUtils.escapeHtml4(data) + "'}";
		else
			responsestr = "{success:false, nodata:'" + StringEscapeUtils.escapeHtml4(nodata) + "'}";
		System.out.println(responsestr);
		out.write(responsestr);
		out.close();
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {}

	public void init() throws ServletException {
		try {
			Properties p = new Properties();
			p.load(new FileInputStream(getServletContext().getRealPath(
					"/NDVIDownload.properties")));
			String datadir = p.getProperty("NDVIDIR", "");
			// NDVIDIR is joined to data.txt with no separator, so the property must end with one.
			String filename = datadir + "data.txt";
			File f = new File(filename);
			if (f.exists() == false)
				return;
			FileReader fr = new FileReader(filename);
			BufferedReader br = new BufferedReader(fr);
			String data = "";
			String line = "";
			StringBuffer sb = new StringBuffer((int) f.length());
			while ((line = br.readLine()) != null) {
				// Lines are appended without any separator, so names must be divided by commas and
				// not only by line breaks.
				sb.append(line);
			}
			data = sb.toString();
			br.close();
			fr.close();
			if (data != "") {
				String[] dataarr = data.split(",");
				DataList = new ArrayList<String>();
				for (int i = 0; i < dataarr.length; i++)
					DataList.add(dataarr[i]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
