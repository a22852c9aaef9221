/*
 * Example: the servlet a web application of the portal writes, run in an embedded Jetty. The portal
 * opens it with ?APP=..&PSESSID=..&PURL=..&PCALLURL=..; it shows the user and the entries of the
 * connection UMS.
 */
package com.torvatec.tetis.example;

import com.torvatec.tetis.eba.psi.AppEntry;
import com.torvatec.tetis.eba.psi.PsiUser;
import com.torvatec.tetis.psi.util.PsiHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class ExampleApp extends HttpServlet
{

    public static void main(String[] args) throws Exception
    {
        // The port comes from the first argument, or 8080 without one. An argument that is not a
        // number throws before the server starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        // The server binds to the loopback address, so only the local host can reach it.
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        // Sessions are needed because the PsiManager is kept in the web session between requests.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder(new ExampleApp()), "/*");
        server.setHandler(context);
        server.start();
        server.join();
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        try
        {
            // the user of the portal session; the PsiManager stays in the web session
            PsiUser user = PsiHelper.getPsiUser(request);
            AppEntry[] entries = PsiHelper.getPsiManager(request).getAppEntries("UMS");

            response.setContentType("text/plain;charset=UTF-8");
            PrintWriter out = response.getWriter();
            out.println("user:   " + user.getUserId() + " (" + user.getUserName() + ")");
            out.println("groups: " + user.getGroups());

            // getAppEntries gives null when the connection is not in the portal's data, so the
            // loop checks for null.
            for (int i = 0; entries != null && i < entries.length; i++)
            {
                out.println("entry:  " + entries[i].getLinkName() + " " + entries[i].getPsiCallString());
            }
        }
        catch (Exception e)
        {
            // Any failure, including an invalid portal session, answers 403 with the exception's
            // message.
            response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
        }
    }
}
