package edu.branovex.csiss.geobrain.utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;

public class DownloadTIFFFile extends HttpServlet {
	private static final long serialVersionUID = -3502765786751835807L;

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
	public void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		
		//To get download path
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(getServletContext().getRealPath("/NDVIDownload.properties"))) {
			p.load(in);
		}
		String NASS_DATA_CACHE = p.getProperty("NASS_DATA_CACHE", "");
		
		if (!NASS_DATA_CACHE.endsWith(File.separator)){
			NASS_DATA_CACHE += File.separator;
		}

		String filename = request.getParameter("filename");

		try{
			System.out.println("Downloading "+filename);
			String [] tmparr = filename.split(File.separator);
			String shortfilename = tmparr[tmparr.length-1];
			File tiffile = new File(filename);
			int length = -1;
			if(isInsideFolder(new File(NASS_DATA_CACHE), tiffile) && tiffile.exists() && tiffile.isFile()){
				length = (int) tiffile.length();
			}
			else
				throw new Exception(filename+" does not exist");

			ServletOutputStream outputstream = response.getOutputStream();

			// Set the content type and headers (name of file).
			response.setContentType("application/octet-stream");
			response.setHeader("Content-Disposition", "attachment; filename=\""+shortfilename+"\"" );
			byte[] bbuf = new byte[4096];

			DataInputStream in = new DataInputStream(new FileInputStream(tiffile));
			while ((in != null) && ((length = in.read(bbuf)) != -1))
			{
				outputstream.write(bbuf,0,length);
			}

			in.close();
			outputstream.flush();
			outputstream.close();
		}
		catch(Exception e){
			System.err.println(e.getMessage());
			response.setContentType("text/html");
			ServletOutputStream outputstream = response.getOutputStream();
			outputstream.println(StringEscapeUtils.escapeHtml4(e.getMessage()));
			outputstream.flush();
			outputstream.close();
		}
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

	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)){
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

}
