/*
 * Runs PsiManager and DmsService against a StubPortal on a free local port, started once for the
 * class and stopped after it. Each test builds a manager for the DEMO application from a portal
 * session id: S1 and S2 have session files at the stub and S9 has none. The tests cover the user
 * and entries, Java serialization, roles, permissions, brands, DMS info, DMS calls, return codes
 * and access recording. The printed helper captures System.out, which is how the stub's log lines
 * are checked.
 */
package com.torvatec.tetis.eba.psi;

import static org.junit.Assert.*;

import com.torvatec.tetis.stub.StubPortal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PsiManagerTest {

    /**
     * Shared by all tests; starting it also sets the tetis.server name and port properties to this
     * host and port, which the DMS info checks expect.
     */
    static Server portal;
    static String portalRoot;

    @BeforeClass
    public static void startPortal() throws Exception {
        portal = StubPortal.start(0);
        portalRoot = "http://127.0.0.1:" + port(portal);
    }

    @AfterClass
    public static void stopPortal() throws Exception {
        portal.stop();
    }

    /**
     * The local port of the first connector; with port 0 a free port is picked at start, so this
     * is only meaningful after start.
     */
    public static int port(Server server) {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** Runs the call and returns what it and the servers printed meanwhile. */
    public static String printed(Callable call) throws Exception {
        // System.out is JVM-wide, so lines the stub's Jetty threads print during the call are
        // captured too; the old stream is put back in finally even when the call throws.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            call.call();
        } finally {
            System.setOut(out);
        }
        // Decoded with the platform default charset.
        return bytes.toString();
    }

    /**
     * setPsiManager already asks the portal, as the S9 test shows by failing inside this method.
     */
    static PsiManager manager(String portalSessionId) throws PsiException {
        PsiManager manager = new PsiManager();
        manager.setPsiManager("DEMO", portalSessionId, portalRoot + "/tetis/psi.jsp",
            portalRoot + "/tetis/psiCaller.jsp", null);
        return manager;
    }

    @Test
    public void setPsiManagerReadsUserAndEntries() throws Exception {
        PsiManager manager = manager("S1");
        PsiUser user = manager.getUser();
        assertEquals("jdoe", user.getUserId());
        assertEquals("Autohaus Meier & Sohn", user.getDealerName());
        assertTrue(user.hasFunction("ORDERS"));
        AppEntry[] entries = manager.getAppEntries("UMS");
        assertEquals(2, entries.length);
        // An entry's call string is the call URL with APP and ENTRY_ID appended.
        assertEquals(portalRoot + "/tetis/psiCaller.jsp?APP=DEMO&ENTRY_ID=ORDERS", entries[0].getPsiCallString());
        manager.getUserRoles();
        assertTrue(manager.toXml().contains("<USER_ID>jdoe</USER_ID>"));
    }

    @Test
    public void managerSurvivesSessionPersistence() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(manager("S1"));
        out.close();
        // A Java serialization round trip; the restored manager must still give the same user and
        // entries.
        PsiManager restored = (PsiManager) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("jdoe", restored.getUser().getUserId());
        assertEquals(2, restored.getAppEntries("UMS").length);
    }

    @Test
    public void unknownSessionGivesPsiException() {
        try {
            // No S9.xml sits beside the stub, so it answers with an ERROR element whose message
            // becomes that of the PsiException.
            manager("S9");
            fail();
        } catch (PsiException e) {
            assertEquals("no valid portal session", e.getMessage());
        }
    }

    @Test
    public void rolesAndPermissionsOfAllGroups() throws Exception {
        PsiManager manager = manager("S1");
        // Roles and permissions of all the user's groups, in the order the stub lists them; the
        // stub answers each group from its roles.<group> or permissions.<group> property.
        assertEquals(Arrays.asList("ORDER_ADMIN", "USER_ADMIN", "ORDER_VIEW"), manager.getUserRoles());
        assertEquals(Arrays.asList("EDIT_ORDERS", "VIEW_ORDERS", "VIEW_STOCK"), manager.getUserPermissions());
        // the copy kept is that of the user it was asked for
        Collection roles = manager.getUserRoles();
        Collection permissions = manager.getUserPermissions();
        // Asking for another user must give a different collection from the one just returned for
        // the session user.
        assertNotSame(roles, manager.getUserRoles("mmuster", true));
        assertNotSame(permissions, manager.getUserPermissions("mmuster", true));
    }

    @Test
    public void allBrands() throws Exception {
        // The stub answers PALL_BRANDS_INFO from its brands property, split at ';', whatever the
        // session.
        assertEquals(Arrays.asList("VW", "AUDI", "SKODA"), manager("S2").getAllBrands());
    }

    @Test
    public void dmsInfoIsMergedWithThePortalsDmsAccess() throws Exception {
        PsiManager manager = manager("S1");
        // The dealer's DMS reply is merged with the session's DMS_ACCESS. Server name and port
        // come from the properties set at stub start, and the app name comes from the manager. The
        // DMS URL is the dealer's path on the stub's own host and port.
        DmsService dms = manager.getDMSInfoObject("D100");
        assertEquals("127.0.0.1", dms.getServerName());
        assertEquals(String.valueOf(port(portal)), dms.getServerPort());
        assertEquals("DEMO", dms.getAppName());
        assertEquals(portalRoot + "/dms/", dms.getDmsUrl());
        assertEquals(".xml", dms.getDmsUrlExt());
        assertEquals("secret100", dms.getDmsAuthenticator());
        assertTrue(dms.isDirectDmsCall());
        // D200 gives a call that is not direct, here asked for with a user id as second argument.
        assertFalse(manager.getDMSInfoObject("D200", "mmuster").isDirectDmsCall());
        assertTrue(manager.getDMSInfoString("D200").contains("<DMS_USER_ID><![CDATA[dms200]]></DMS_USER_ID>"));
        try {
            // The stub answers unknown dealer for any dealer without a dmsUrl property, and that
            // ERROR reply must become a PsiException.
            manager.getDMSInfoObject("D999");
            fail();
        } catch (PsiException e) {
        }
    }

    @Test
    public void dmsServiceThroughAccessServletAndDirect() throws Exception {
        PsiManager manager = manager("S1");
        DmsService access = manager.getDMSInfoObject("D200");
        // D200 is not direct, so the POST goes to /tetis/DmsServerAccess. There the stub sets the
        // OK return code and echoes command and message in CDATA. The ü checks that the message
        // keeps its encoding both ways.
        assertEquals("<DMS_REPLY COMMAND=\"ORDERS\"><![CDATA[<Q>ü</Q>]]></DMS_REPLY>",
            access.doDmsService(access.createTxId(), "ORDERS", "<Q>ü</Q>", 5000));
        access.stopTx("1");
        DmsService direct = manager.getDMSInfoObject("D100");
        // D100 is direct, so the POST goes to its DMS URL on the stub, which echoes without
        // setting any return code.
        assertEquals("<DMS_REPLY COMMAND=\"STOCK\"><![CDATA[<Q/>]]></DMS_REPLY>",
            direct.doDmsService("2", "STOCK", "<Q/>"));
    }

    @Test
    public void returnCodesBecomeExceptions() throws Exception {
        // A separate server on a free port whose access servlet returns the command as its return
        // code, so each command picks the code the DmsService sees.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            protected void doPost(HttpServletRequest request, HttpServletResponse response) {
                // a reply without the return code for NONE
                if (!"NONE".equals(request.getHeader(IDmsConstants.HTTP_COMMAND)))
                    response.setHeader(IDmsConstants.HTTP_RETURN_CODE, request.getHeader(IDmsConstants.HTTP_COMMAND));
            }
        }), "/tetis/DmsServerAccess");
        server.setHandler(context);
        server.start();
        try {
            // Only name and port are set, and all five commands reach the access servlet of this
            // server.
            DmsService dms = new DmsService();
            dms.setServerName("127.0.0.1");
            dms.setServerPort(String.valueOf(port(server)));
            Class[] expected = {DmsServiceException.class, DmsTimeoutException.class,
                DmsOverloadException.class, DmsStoppedException.class, DmsServiceException.class};
            String[] codes = {"ERROR", "TIMEOUT", "MAX_TX", "STOP", "NONE"};
            for (int i = 0; i < codes.length; i++) {
                try {
                    dms.doDmsService("1", codes[i], "");
                    fail(codes[i]);
                } catch (Exception e) {
                    // The exact class is compared, so a subclass does not pass; ERROR and a
                    // missing return code must both give DmsServiceException itself.
                    assertEquals(expected[i], e.getClass());
                }
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void recordUrlSendsFullBufferAndRegisterPosts() throws Exception {
        final PsiManager manager = manager("S2");
        String first = printed(() -> {
            manager.recordUrl("http://app/a?x=1&y=2", 1000L, 2);
            return null;
        });
        // With 2 as the third argument, the first record prints nothing yet.
        assertFalse(first.contains("record "));
        String second = printed(() -> {
            manager.recordUrl("http://app/b", 2000L, 2);
            manager.register("<REG>DEMO</REG>");
            return null;
        });
        // The second call sends both records to /remoteRec in order, and the stub prints each as
        // record, account, subsidiary, timestamp and URL.
        assertTrue(second.contains("record mmuster AT 1000 http://app/a?x=1&y=2\nrecord mmuster AT 2000 http://app/b\n"));
        // register posts its text to /reg, which the stub prints after the word registration.
        assertTrue(second.contains("registration <REG>DEMO</REG>"));
    }
}
