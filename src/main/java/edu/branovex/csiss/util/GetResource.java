/*
 * Serves files from a configured resource directory over HTTP. init reads RESOURCE_HOME from a
 * properties file at the web app root, and GET and POST both go to doMethod, which resolves the
 * 'file' parameter against that directory, sets headers from request parameters and copies the
 * file's bytes into the response.
 */
package edu.branovex.csiss.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * For getting resource file from web server
 *
 */
public class GetResource extends HttpServlet {
  private static final long serialVersionUID = 1L;
  private String gResourceHome = ""; // Resource home

  public void init() throws ServletException {
    try {
      Properties p = new Properties();
      try (FileInputStream in = new FileInputStream(this.getServletContext().getRealPath("/NDVIDownload.properties"))) {
        p.load(in);
      }
      // Falls back to /tmp when the key is absent; a missing or unreadable properties file instead
      // fails init.
      gResourceHome = p.getProperty("RESOURCE_HOME", "/tmp");
    } catch (IOException e) {
      e.printStackTrace();
      throw new ServletException("No resource home: " + e.getMessage(), e);
    }
  }

  private void doMethod(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String paramFile = request.getParameter("file");
    if (paramFile == null) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Parameter 'file' is missing.");
      return;
    }

    // A name containing ".." throws instead of answering with a status code.
    if (paramFile.contains("..")) {
      throw new RuntimeException("Parameter 'file' should not contain double dots (..).");
    }

    // Example: with RESOURCE_HOME /data and file=a/b.tif this opens /data/a/b.tif.
    File fileObj = new File(gResourceHome, paramFile);

    String contentType;
    String paramContentType = request.getParameter("contentType");
    if (paramContentType == null) {
      paramContentType = "text/plain";
    }
    contentType = paramContentType;

    response.setContentType(contentType);
    // Only the exact type application/octet-stream makes the response a named attachment download
    // and sets the fileDownload cookie.
    if (contentType.equals("application/octet-stream")) {
      response.setHeader("Set-Cookie", "fileDownload=true; path=/");
      response.setHeader("Content-Disposition", "attachment; filename=" + fileObj.getName());
    }
    String contentEncoding;
    if ((contentEncoding = request.getParameter("contentEncoding")) != null) {
      response.setHeader("Content-Encoding", contentEncoding);
    }
    try (InputStream is = new FileInputStream(fileObj)) {
      ServletOutputStream outputStream = response.getOutputStream();
      byte[] buf = new byte[65536];
      int len = 0;
      // Stops at end of stream, when read returns -1, copying up to 64 KiB per pass.
      while ((len = is.read(buf)) > 0) {
        outputStream.write(buf, 0, len);
      }
      outputStream.close();
    } catch (Exception e1) {
      e1.printStackTrace();
      // Once bytes have been written the response is committed and a 404 can no longer be sent, so
      // a failure mid-copy only truncates the output.
      if (!response.isCommitted())
        response.sendError(HttpServletResponse.SC_NOT_FOUND, "No such resource.");
    }
  }

  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    doMethod(request, response);
  }

  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
      IOException {
    doMethod(request, response);
  }

}
