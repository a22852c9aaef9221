/*
 * Stand-in for the dealer portal, its PSI server and the dealer's DMS, which are not to be had here:
 * a plain Jetty program that answers the library's calls from the data in portal.properties and the
 * session files <PSESSID>.xml beside it. It is not the portal.
 */
package com.torvatec.tetis.stub;

import com.fenlenex.scms.asap.amet.rec.model.AccessRecordList;
import com.fenlenex.scms.asap.amet.rec.model.AmetMessage;
import com.torvatec.tetis.dms.model.DmsSessionInfo;
import com.torvatec.tetis.dms.model.DmsUserConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StubPortal extends HttpServlet
{

    private Properties data = new Properties();

    private Set loggedOut = Collections.synchronizedSet(new HashSet());

    public static void main(String[] args) throws Exception
    {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8090).join();
    }

    /**
     * Starts the portal on 127.0.0.1; port 0 takes a free port. The DMS_ACCESS of the portal names
     * this host and port through tetis.server.name and tetis.server.port.
     */
    public static Server start(int port) throws Exception
    {
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new StubPortal()), "/*");
        server.setHandler(context);
        server.start();
        System.setProperty("tetis.server.name", "127.0.0.1");
        System.setProperty("tetis.server.port",
            String.valueOf(((ServerConnector) server.getConnectors()[0]).getLocalPort()));
        return server;
    }

    public StubPortal() throws IOException
    {
        data.load(getClass().getResourceAsStream("portal.properties"));
    }

    // GET on the PSI info URL: the FUNCTION named in the query
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // the raw query: PsiManager sends '#' in GROUPS as %h%, which no URL decoding takes
        String query = request.getQueryString();
        String function = param(query, "FUNCTION");
        String session = param(query, "PSESSID");
        StringBuffer xml = new StringBuffer("<PSI>");
        String error = null;
        System.out.println("psi " + function);

        if (loggedOut.contains(session) || getClass().getResource(session + ".xml") == null)
        {
            error = "no valid portal session";
        }
        else if ("PINFO".equals(function))
        {
            xml.append(read(getClass().getResourceAsStream(session + ".xml")));
            xml.append(new DmsSessionInfo().toXml());
        }
        else if ("PUSER_ROLES_INFO".equals(function) || "PUSER_PERMISSIONS_INFO".equals(function))
        {
            boolean roles = "PUSER_ROLES_INFO".equals(function);
            String[] groups = String.valueOf(param(query, "GROUPS")).replaceAll("%h%", "#").split(";");

            for (int i = 0; i < groups.length; i++)
            {
                String values = data.getProperty((roles ? "roles." : "permissions.") + groups[i]);
                elements(xml, roles ? "USER_ROLE" : "PERMISSION", values);
            }
        }
        else if ("PALL_BRANDS_INFO".equals(function))
        {
            elements(xml, "BRAND", data.getProperty("brands"));
        }
        else if ("PDMS_INFO".equals(function))
        {
            String dealer = "dealer." + param(query, "DEALER_ID") + ".";

            if (data.getProperty(dealer + "dmsUrl") == null)
            {
                error = "unknown dealer";
            }
            else
            {
                // the DMS URLs of the data are paths on this stand-in
                DmsUserConfig config = new DmsUserConfig();
                config.setDmsServerUrl("http://" + request.getServerName() + ":" + request.getServerPort()
                    + data.getProperty(dealer + "dmsUrl"));
                config.setDmsExtension(data.getProperty(dealer + "dmsExtension"));
                config.setDmsDirect("true".equals(data.getProperty(dealer + "direct")));
                config.setDmsUserId(data.getProperty(dealer + "userId"));
                config.setDmsUserAuthenticator(data.getProperty(dealer + "authenticator"));
                config.setDmsDealerNo(data.getProperty(dealer + "dealerNo"));
                DmsSessionInfo info = new DmsSessionInfo();
                info.setDmsUserConfig(config);
                xml.append(info.toXml());
            }
        }
        else if ("PLOGOUT".equals(function))
        {
            loggedOut.add(session);
            System.out.println("logout " + param(query, "APP") + " " + session);
        }

        write(response, error != null ? "<ERROR><MESSAGE>" + error + "</MESSAGE></ERROR>" : xml + "</PSI>");
    }

    // POST: the recording, the registration, the DMS access servlet and the DMS itself
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String path = request.getRequestURI();
        String command = request.getHeader("command");

        if (path.endsWith("/remoteRec"))
        {
            Iterator it = readRecording(request.getInputStream()).iterator();

            while (it.hasNext())
            {
                AmetMessage message = (AmetMessage) it.next();
                System.out.println("record " + message.getAccount() + " " + message.getSubsidaryId() + " "
                    + message.getTimestamp() + " " + message.getUrl());
            }
        }
        else if (path.endsWith("/reg"))
        {
            System.out.println("registration " + read(request.getInputStream()));
        }
        else if (path.equals("/tetis/DmsServerAccess") && "STOP".equals(command))
        {
            response.setHeader("dmsReturnCode", "STOP");
        }
        else
        {
            // the DMS access servlet hands the message on to the DMS, which answers with the command
            // it got and the message
            if (path.equals("/tetis/DmsServerAccess"))
                response.setHeader("dmsReturnCode", "OK");
            write(response, "<DMS_REPLY COMMAND=\"" + command + "\"><![CDATA["
                + read(request.getInputStream()) + "]]></DMS_REPLY>");
        }
    }

    /**
     * Reads a recording, as AccessRecordList.toXML writes it, through the list's XMLObject methods.
     */
    public static AccessRecordList readRecording(InputStream in) throws IOException
    {
        final AccessRecordList list = new AccessRecordList();

        try
        {
            SAXParserFactory.newInstance().newSAXParser().parse(in, new DefaultHandler()
            {
                private StringBuffer text = new StringBuffer();

                public void startElement(String uri, String local, String tag, Attributes atts) throws SAXException
                {
                    text.setLength(0);
                    list.startElement(tag, null);
                }

                public void characters(char[] ch, int start, int length)
                {
                    text.append(ch, start, length);
                }

                public void endElement(String uri, String local, String tag) throws SAXException
                {
                    list.handleTag(tag, text.toString());
                }
            });
        }
        catch (Exception e)
        {
            throw new IOException(e.getMessage());
        }

        return list;
    }

    private static String param(String query, String name)
    {
        String[] pairs = String.valueOf(query).split("&");

        for (int i = 0; i < pairs.length; i++)
        {
            if (pairs[i].startsWith(name + "="))
                return pairs[i].substring(name.length() + 1);
        }

        return null;
    }

    private static void elements(StringBuffer xml, String tag, String values)
    {
        if (values == null)
            return;
        String[] list = values.split(";");

        for (int i = 0; i < list.length; i++)
        {
            xml.append("<" + tag + ">" + list[i] + "</" + tag + ">");
        }
    }

    private static String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream bites = new ByteArrayOutputStream();

        for (int nextByte = in.read(); nextByte != -1; nextByte = in.read())
        {
            bites.write(nextByte);
        }

        in.close();
        return bites.toString("UTF-8");
    }

    private static void write(HttpServletResponse response, String xml) throws IOException
    {
        response.setContentType("text/xml;charset=UTF-8");
        response.getWriter().write(xml);
    }
}
