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
      p.load(new FileInputStream(this.getServletContext().getRealPath("/NDVIDownload.properties")));
      gResourceHome = p.getProperty("RESOURCE_HOME", "/tmp");
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private void doMethod(HttpServletRequest request, HttpServletResponse response) {
    String paramFile = request.getParameter("file");

    if (paramFile.contains("..")) {
      throw new RuntimeException("Parameter 'file' should not contain double dots (..).");
    }

    File fileObj = new File(gResourceHome, paramFile);

    String contentType;
    String paramContentType = request.getParameter("contentType");
    if (paramContentType == null) {
      paramContentType = "text/plain";
    }
    contentType = paramContentType;

    response.setContentType(contentType);
    if (contentType.equals("application/octet-stream")) {
      response.setHeader("Set-Cookie", "fileDownload=true; path=/");
      response.setHeader("Content-Disposition", "attachment; filename=" + fileObj.getName());
    }
    String contentEncoding;
    if ((contentEncoding = request.getParameter("contentEncoding")) != null) {
      response.setHeader("Content-Encoding", contentEncoding);
    }
    InputStream is;
    try {
      is = new FileInputStream(fileObj);
      ServletOutputStream outputStream = response.getOutputStream();
      byte[] buf = new byte[65536];
      int len = 0;
      while ((len = is.read(buf)) > 0) {
        outputStream.write(buf, 0, len);
      }
      is.close();
      outputStream.close();
    } catch (Exception e1) {
      e1.printStackTrace();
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
