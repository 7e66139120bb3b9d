package edu.branovex.csiss.geobrain.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestProxy extends HttpServlet {

    private static final long serialVersionUID = 33333332452623521L;

    /**
     * Destruction of the servlet. <br>
     */
    public void destroy() {
        super.destroy();
    }

    /**
     * The doGet method of the servlet. <br>
     * This method is called when a form has its tag value method equals to get.
     *
     * @param request the request send by the client to the server
     * @param response the response send by the server to the client
     * @throws ServletException       if an error occurred
     * @throws IOException            if an error occurred
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        System.out.println("\n**********Method:GET**********");
        ServletOutputStream outputStream = response.getOutputStream();

        String url = request.getParameter("url");
        System.out.println("get_url: " + url);
        if (url != null && !"".equals(url)) {
            if (!onHost(url)) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "url is not on this host!");
                return;
            }
            try (InputStream is = new URL(url).openStream()) {
            byte[] buffer = new byte[1024];
            int len = 0;
            System.out.println("********Reponse");
            while (-1 != (len = is.read(buffer))) {
                outputStream.write(buffer, 0, len);
                System.out.write(buffer, 0, len);	//show the response on the server terminal
            }
            }
            outputStream.flush();
            outputStream.close();
        } else {
            outputStream.write("url is null!".getBytes());
        }
    }

    /**
     * The doPost method of the servlet. <br>
     * This method is called when a form has its tag value method equals to post.
     *
     * @param request the request send by the client to the server
     * @param response the response send by the server to the client
     * @throws ServletException       if an error occurred
     * @throws IOException            if an error occurred
     */
    public void doPost(HttpServletRequest request,
                       HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        System.out.println("\n**********Method:POST**********");
        String url = request.getParameter("url");
        System.out.println("*****post_url: " + url);

        ServletInputStream inputStream = request.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        System.out.println("\n************data start!*****");
        while (-1 != (len = inputStream.read(buffer))) {
            System.out.write(buffer, 0, len);
            body.write(buffer, 0, len);
        }
        inputStream.close();
        System.out.println("\n************data end!*****");

        ServletOutputStream outputStream = response.getOutputStream();
        if (url != null && !"".equals(url)) {
            if (!onHost(url)) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "url is not on this host!");
                return;
            }
            // the body is relayed to the target as the body of a POST of the same type
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoOutput(true);
            if (request.getContentType() != null)
                conn.setRequestProperty("Content-Type", request.getContentType());
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toByteArray());
            }
            try (InputStream is = conn.getInputStream()) {
            byte[] buffer2 = new byte[1024];
            int len2 = 0;
            System.out.println("********Reponse***");
            while (-1 != (len2 = is.read(buffer2))) {
                outputStream.write(buffer2, 0, len2);
                System.out.write(buffer2, 0, len2);
            }
            }
            outputStream.flush();
            outputStream.close();
        } else {
            outputStream.write("url is null!".getBytes());
        }
    }

    /**
     * Initialization of the servlet. <br>
     *
     * @throws ServletException if an error occurs
     */
    public void init() throws ServletException {
    }

    /** Whether the URL is on the host of the settings (HOSTSERVERNAME), the only one proxied. */
    private boolean onHost(String url) throws IOException {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(getServletContext().getRealPath("/NDVIDownload.properties"))) {
            p.load(in);
        }
        return url.startsWith(p.getProperty("HOSTSERVERNAME", "") + "/");
    }

}
