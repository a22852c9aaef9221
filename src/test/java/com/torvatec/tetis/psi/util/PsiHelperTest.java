/*
 * Runs PsiHelper and PsiManager inside a real servlet. A Jetty application with sessions runs on a
 * free port, and its one servlet runs the Action the test set, next to a StubPortal answering the
 * PSI calls. Each test sends the portal's query parameters, optionally with a session cookie. It
 * then checks the stored result, the PsiManager left in the web session, or the stub's printed
 * log.
 */
package com.torvatec.tetis.psi.util;

import static org.junit.Assert.*;

import com.torvatec.tetis.eba.psi.PsiException;
import com.torvatec.tetis.eba.psi.PsiManager;
import com.torvatec.tetis.eba.psi.PsiManagerTest;
import com.torvatec.tetis.eba.psi.PsiUser;
import com.torvatec.tetis.stub.StubPortal;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The request jobs, through a web application in a real Jetty and the stand-in portal. */
public class PsiHelperTest {

    /**
     * The work the servlet does for one request; an exception it throws is stored as the result.
     */
    interface Action {
        Object run(HttpServletRequest request) throws Exception;
    }

    static Server portal;
    static Server app;
    static String portalRoot;
    static String appRoot;
    /**
     * These fields are volatile because the test thread writes action and reads result and
     * session, while Jetty's request thread does the reverse.
     */
    static volatile Action action;
    static volatile Object result;
    static volatile HttpSession session;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("fenlenex.psi.hosts", "127.0.0.1");
        portal = StubPortal.start(0);
        portalRoot = "http://127.0.0.1:" + PsiManagerTest.port(portal);
        app = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder(new HttpServlet() {
            protected void doGet(HttpServletRequest request, HttpServletResponse response) {
                // getSession creates a web session when there is none, so each request without a
                // cookie starts a new one, and inSession looks at it.
                session = request.getSession();
                try {
                    result = action.run(request);
                } catch (Exception e) {
                    result = e;
                }
            }
        }), "/*");
        app.setHandler(context);
        app.start();
        appRoot = "http://127.0.0.1:" + PsiManagerTest.port(app);
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
        portal.stop();
    }

    /**
     * Sends the portal's parameters to the application in the session of the cookie; returns the cookie. A
     * parameter in more comes first, so it stands for the one of the portal.
     */
    static String request(String appName, String portalSessionId, String more, String cookie, Action run)
        throws Exception {
        action = run;
        HttpURLConnection con = (HttpURLConnection) new URL(appRoot + "/app?APP=" + appName + "&PSESSID="
            + portalSessionId + more + "&PURL=" + portalRoot + "/tetis/psi.jsp&PCALLURL=" + appRoot
            + "/tetis/psiCaller.jsp").openConnection();
        if (cookie != null)
            con.setRequestProperty("Cookie", cookie);
        // The action ran before the response was sent, so result is ready once the status has been
        // read.
        assertEquals(200, con.getResponseCode());
        String set = con.getHeaderField("Set-Cookie");
        // Only the name=value part of Set-Cookie is kept; without a new cookie the one sent is
        // returned, since the session stayed the same.
        return set == null ? cookie : set.split(";")[0];
    }

    static PsiManager inSession() {
        // The manager stored in the web session of the last request, or null.
        return (PsiManager) session.getAttribute(PsiManager.BEAN_NAME);
    }

    @Test
    public void psiUserKeepsManagerInSession() throws Exception {
        // A second request with the same cookie must give the very same PsiUser object and the
        // same manager from the session.
        String cookie = request("DEMO", "S1", "", null, PsiHelper::getPsiUser);
        PsiUser user = (PsiUser) result;
        assertEquals("jdoe", user.getUserId());
        PsiManager manager = inSession();
        assertNotNull(manager);
        request("DEMO", "S1", "", cookie, PsiHelper::getPsiUser);
        assertSame(user, result);
        assertSame(manager, inSession());
    }

    @Test
    public void managerOutsideSessionAndCallUrl() throws Exception {
        Action callUrl = r -> {
            // With false, false the manager is not put in the session, as the null check after the
            // first request shows.
            PsiManager manager = PsiHelper.getPsiManager(r, false, false);
            return manager.getPsiCallUrl() + " " + manager.getUrlRoot();
        };
        request("DEMO", "S1", "", null, callUrl);
        // A PCALLURL on the application's own host gives its path as call URL and its host part as
        // URL root.
        assertEquals("/tetis/psiCaller.jsp " + appRoot, result);
        assertNull(inSession());
        request("DEMO", "S1", "&PCJUNCT=https://junction.example", null, callUrl);
        assertEquals("https://junction.example/tetis/psiCaller.jsp https://junction.example", result);
        request("DEMO", "S1", "&PCALLURL=" + appRoot + "/psiCaller/psiCaller.jsp", null, callUrl);
        assertEquals("/psiCaller/psiCaller.jsp " + appRoot, result);
        // A PCALLURL without a path is taken whole for both values.
        request("DEMO", "S1", "&PCALLURL=http://portal.example", null, callUrl);
        assertEquals("http://portal.example http://portal.example", result);
    }

    @Test
    public void psiUrlOnlyOnPsiHosts() throws Exception {
        // localhost is not in the PSI hosts property, even though it reaches the same stub.
        request("DEMO", "S1", "&PURL=http://localhost:" + PsiManagerTest.port(portal) + "/tetis/psi.jsp", null,
            PsiHelper::getPsiUser);
        assertEquals("PURL is not on a host of fenlenex.psi.hosts", ((PsiException) result).getMessage());
    }

    @Test
    public void rolesAndPermissionsFalseAsksPortalAgain() throws Exception {
        String printed = PsiManagerTest.printed(() -> request("DEMO", "S1", "", null, r -> {
            PsiHelper.getPsiUser(r);
            // EDIT_ORDERS is a permission and not a role, so only the permission check gives true.
            return PsiHelper.checkUserRole(r, "ORDER_VIEW") + " " + PsiHelper.checkUserRole(r, "EDIT_ORDERS")
                + " " + PsiHelper.checkUserPermission(r, "VIEW_STOCK") + " " + PsiHelper.checkUserPermission(r, "EDIT_ORDERS")
                + " " + PsiHelper.checkUserPermission(r, "VIEW_STOCK", false);
        }));
        assertEquals("true false true true true", result);
        // Splitting at a token gives one part more than its occurrences. The two role checks ask
        // the portal once, and the permission checks ask twice because the call with false asks
        // again.
        assertEquals(1, printed.split("psi PUSER_ROLES_INFO").length - 1);
        assertEquals(2, printed.split("psi PUSER_PERMISSIONS_INFO").length - 1);
        assertFalse(printed.contains("PSESSID"));
    }

    @Test
    public void sessionEndLogsOutUnlessManagerWasReplaced() throws Exception {
        final String cookie = request("DEMO", "S1", "", null, PsiManager::getPsiManager);
        String printed = PsiManagerTest.printed(() -> {
            // The same cookie with another app name and true as first flag replaces the session's
            // manager with one for OTHER. Within half a second no PLOGOUT may reach the stub.
            request("OTHER", "S1", "", cookie, r -> PsiHelper.getPsiManager(r, true, false));
            Thread.sleep(500);
            return null;
        });
        assertFalse(printed.contains("PLOGOUT"));
        assertEquals("OTHER", inSession().getAppName());

        String cookie2 = request("DEMO", "S2", "", null, PsiHelper::getPsiUser);
        request("DEMO", "S2", "", cookie2, r -> {
            // Invalidating the web session must end portal session S2, after which the stub
            // refuses S2.
            r.getSession().invalidate();
            return null;
        });
        // Polls up to 50 times, 100 ms apart, until a fresh manager for S2 fails; S2 then stays
        // refused by this stub for the rest of the class.
        for (int i = 0; i < 50; i++) {
            try {
                new PsiManager().setPsiManager("DEMO", "S2", portalRoot + "/tetis/psi.jsp", null, null);
            } catch (PsiException e) {
                return;
            }
            Thread.sleep(100);
        }
        fail("no logout");
    }
}
