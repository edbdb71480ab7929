package com.alnelix.example;

import com.alnelix.cas.client.util.ProxyTicketUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A page behind DYCASFilter: what the library tells the application about the user.
 * ?target=URL asks for that URL with a proxy ticket.
 */
public class ProtectedPageServlet extends HttpServlet {
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("USER_ID: " + request.getSession().getAttribute("USER_ID"));
        out.println("getRemoteUser(): " + request.getRemoteUser());
        out.println("isUserInRole(user): " + request.isUserInRole("user"));
        out.println("proxy URL: " + ProxyTicketUtil.getURLWithProxyTicket(request, request.getParameter("target")));
    }
}
