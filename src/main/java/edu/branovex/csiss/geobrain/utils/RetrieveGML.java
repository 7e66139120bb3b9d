package edu.branovex.csiss.geobrain.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.text.StringEscapeUtils;

public class RetrieveGML extends HttpServlet {

    private static final long serialVersionUID = -4577697240169367805L;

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

        String gmlurl = request.getParameter("url");

        String result = "";
        try {
            // only a GML of the host of the settings (HOSTSERVERNAME) is fetched
            Properties p = new Properties();
            try (FileInputStream in = new FileInputStream(getServletContext().getRealPath("/NDVIDownload.properties"))) {
                p.load(in);
            }
            if (!gmlurl.startsWith(p.getProperty("HOSTSERVERNAME", "") + "/"))
                throw new Exception("The url is not on " + p.getProperty("HOSTSERVERNAME", ""));
            URL url = new URL(gmlurl);
            result = IOUtils.toString(url, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            result = "{success:false, msg:'" + StringEscapeUtils.escapeHtml4(e.getMessage()) + "'}";
        }

        response.setCharacterEncoding("UTF-8");
        PrintWriter outgml = response.getWriter();
        outgml.write(result);
        outgml.flush();
        outgml.close();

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

    /**
     * Initialization of the servlet. <br>
     *
     * @throws ServletException if an error occurs
     */
    public void init() throws ServletException {
    }

}
