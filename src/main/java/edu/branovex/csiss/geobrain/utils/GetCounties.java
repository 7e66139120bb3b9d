package edu.branovex.csiss.geobrain.utils;

import edu.branovex.laits.BBox.USCounty;
import edu.branovex.laits.BBox.USFactory;
import edu.branovex.laits.BBox.USState;
import edu.branovex.laits.BBox.USStateList;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;

/**
 *
 * GetCounties: returns the list of counties belonging to the input US state
 * 
 * 
 */
public class GetCounties extends HttpServlet {

    /**
     * Processes requests for both HTTP
     * <code>GET</code> and
     * <code>POST</code> methods.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();

        String pstate = request.getParameter("state");

        USStateList ussl = USFactory.getUSStates(getServletContext().getRealPath("/us/ST_CT"));

        if (ussl == null) {
            out.println("Error: Failed to load lat/lon bounding box data of US states and counties.");
            return;
        }

        if (pstate == null || pstate.equalsIgnoreCase("")) {
            out.close();
            return;
        }

        USState ps = ussl.getUSState(pstate);
        if (ps == null) {
            out.println("Error: Failed to find state \"" + StringEscapeUtils.escapeHtml4(pstate) + "\".");
            return;
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < ps.countylist.size(); i++) {
            USCounty pc = ps.getUSCounty(i);
            String pccode = pc.code;
            String pcname = pc.name;
            sb.append(pccode).append("=").append(pcname);
            if (i < ps.countylist.size() - 1) {
                sb.append(":");
            }
        }
        out.println(sb.toString());

        out.close();
    }

    /**
     * Handles the HTTP
     * <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Handles the HTTP
     * <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    public String getServletInfo() {
        return "Short description";
    }
}
