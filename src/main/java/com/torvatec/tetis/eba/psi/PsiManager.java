/*
 * Holds one portal session's PSI data inside an HTTP session and answers queries about it.
 * setPsiManager reads APP, PSESSID, PURL and PCALLURL from a request (or takes them directly),
 * fetches the PINFO reply and parses it into the shared PsiParser, whose data backs the user, app
 * and DMS getters. Roles, permissions, brands and DMS queries build more GET URLs on the same info
 * URL, each read through getServletResponse with a five-second limit and parsed by its own fresh
 * parser. The manager is stored under BEAN_NAME; when it is unbound without being marked as
 * replaced, it sends a logout for each registered app. Visited URLs are buffered and posted in
 * batches to a service derived from the info URL.
 */
package com.torvatec.tetis.eba.psi;

import com.fenlenex.scms.asap.amet.rec.model.AccessRecordList;
import com.fenlenex.scms.asap.amet.rec.model.AmetMessage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Serializable so the session holding it can be persisted, and a binding listener so removal from
 * the session triggers the portal logouts in valueUnbound.
 */
public class PsiManager implements HttpSessionBindingListener, Serializable
{

    /**
     * Static and shared by all instances, filled from the debug system property on the first print
     * call; later changes to the property are not seen.
     */
    private static Boolean debug = null;

    /**
     * Holds the parsed PINFO reply; the setters below store the request values here, and
     * requestPsiInfo reads them back from here to build its URL.
     */
    private PsiParser parser = new PsiParser();

    /**
     * Buffer of access records, flushed by recordUrl once it reaches the batch size.
     */
    private AccessRecordList urls = new AccessRecordList();

    /**
     * Taken from the request in setPsiManager; getUrlRoot uses it with serverPort when the call
     * URL is relative.
     */
    private String serverName;

    private int serverPort;

    /**
     * Raw text of the last PINFO reply, written by UrlThread and returned by toXml; null until a
     * PINFO request succeeds.
     */
    private String xmlStream;

    /**
     * App names that received PSI info under this portal session, including those carried over
     * from a replaced bean; valueUnbound sends one logout per entry.
     */
    private Set allRegisteredApps = new HashSet();

    void setAppName(String appName)
    {
        parser.setAppName(appName);
    }

    public String getAppName()
    {
        return parser.getAppName();
    }

    void setPortalSessionId(String portalSessionId)
    {
        parser.setPortalSessionId(portalSessionId);
    }

    public String getPortalSessionId()
    {
        return parser.getPortalSessionId();
    }

    void setPsiInfoUrl(String psiInfoUrl)
    {
        parser.setPsiInfoUrl(psiInfoUrl);
    }

    public String getPsiInfoUrl()
    {
        return parser.getPsiInfoUrl();
    }

    void setPsiCallUrl(String psiCallUrl)
    {
        parser.setPsiCallUrl(psiCallUrl);
    }

    public String getPsiCallUrl()
    {
        return parser.getPsiCallUrl();
    }

    public String getPsiCallString()
    {
        return parser.getPsiCallString();
    }

    public AppEntry[] getAppEntries(String connectionId)
    {
        return parser.getAppEntries(connectionId);
    }

    /**
     * The back-reference is set on every call, on whatever user object the parser returns.
     */
    public PsiUser getUser()
    {
        PsiUser psiUser = parser.getUser();
        psiUser.setPsiManager(this);
        return psiUser;
    }

    public DmsService getDmsService()
    {
        return parser.getDmsService();
    }

    /**
     * Must run after app name, session id and info URL are set, because the URL is built from them
     * as given; parsing fills the shared parser that all the plain getters read.
     */
    private void requestPsiInfo() throws MalformedURLException, IOException, PsiException
    {
        print("requestPsiInfo: creating URL ... " + "psiInfoUrl=" + getPsiInfoUrl() + " ... APP=" + getAppName()
            + " ... " + "SESSIONID= " + getPortalSessionId());
        URL url = new URL(
            getPsiInfoUrl() +
            "?FUNCTION=PINFO" +
            "&APP=" + getAppName() +
            "&PSESSID=" + getPortalSessionId());
        print("requestPsiInfo: connecting to url = " + url.getPath());
        print("requestPsiInfo: protocol = " + url.getProtocol());

        print("requestPsiInfo: getting InputStream ....");
        InputStream inputStream = getServletResponse(url);
        parser.parse(inputStream);
    }

    /**
     * Cache of the last roles reply, valid only for the user id stored next to it.
     */
    private Collection userRoles = null;

    private String userRolesUserId = null;

    public Collection getUserRoles() throws Exception
    {
        return getUserRoles(this.getUser().getUserId(), true);
    }

    public Collection getUserRoles(boolean getFromSession) throws Exception
    {
        return getUserRoles(this.getUser().getUserId(), getFromSession);
    }

    /**
     * Serves the cache only when getFromSession is true and the id matches; String.valueOf makes a
     * null id compare as the text "null". Otherwise it asks PUSER_ROLES_INFO and overwrites the
     * cache. The group list always comes from the session user, even when another userId is
     * passed.
     */
    public Collection getUserRoles(String userId, boolean getFromSession) throws Exception
    {

        // use this when you need no requerys since there is a local copy of this collection.
        if (userRoles != null && getFromSession && String.valueOf(userId).equals(userRolesUserId))
            return userRoles;

        String groupen = "";
        StringBuffer stb = new StringBuffer();
        Collection groups = this.getUser().getGroups();

        // With groups [A, B#1] the suffix becomes "&GROUPS=A;B%h%1"; with null or no groups no
        // GROUPS parameter is sent.
        if (groups != null && !groups.isEmpty())
        {
            stb.append("&GROUPS=");

            Iterator it = groups.iterator();

            while (it.hasNext())
            {
                stb.append(it.next());

                if (it.hasNext())
                {
                    stb.append(";");
                }
            }

            groupen = stb.toString();
            // A raw # in a URL starts the fragment and would cut the query short, so it is swapped
            // for a fixed token.
            groupen = groupen.replaceAll("#", "%h%");
        }

        URL url = new URL(
            getPsiInfoUrl() +
            "?FUNCTION=PUSER_ROLES_INFO" +
            "&APP=" + getAppName() +
            "&PSESSID=" + getPortalSessionId() +
            "&USER_ID=" + userId + groupen);
        InputStream inputStream = getServletResponse(url);
        // A separate parser keeps the session's PINFO data in the shared parser untouched.
        PsiParser roleParser = new PsiParser();
        roleParser.parseUserRoles(inputStream);
        userRoles = roleParser.getUserRoles();
        userRolesUserId = String.valueOf(userId);
        return userRoles;
    }

    /**
     * Cache for permissions, kept apart from the roles cache with its own user id.
     */
    private Collection userPermissions = null;

    private String userPermissionsUserId = null;

    public Collection getUserPermissions() throws Exception
    {
        return getUserPermissions(this.getUser().getUserId(), true);
    }

    /**
     * Same flow and caching rules as getUserRoles, against PUSER_PERMISSIONS_INFO.
     */
    public Collection getUserPermissions(String userId, boolean getFromSession)
        throws MalformedURLException, IOException, PsiException
    {

        // use this when you need no requerys since there is a local copy of this collection.
        if (userPermissions != null && getFromSession && String.valueOf(userId).equals(userPermissionsUserId))
            return userPermissions;

        String groupen = "";
        StringBuffer stb = new StringBuffer();
        Collection groups = this.getUser().getGroups();

        if (groups != null && !groups.isEmpty())
        {
            stb.append("&GROUPS=");

            Iterator it = groups.iterator();

            while (it.hasNext())
            {
                stb.append(it.next());

                if (it.hasNext())
                {
                    stb.append(";");
                }
            }

            groupen = stb.toString();
            groupen = groupen.replaceAll("#", "%h%");
        }

        URL url = new URL(
            getPsiInfoUrl() +
            "?FUNCTION=PUSER_PERMISSIONS_INFO" +
            "&APP=" + getAppName() +
            "&PSESSID=" + getPortalSessionId() +
            "&USER_ID=" + userId + groupen);
        InputStream inputStream = getServletResponse(url);
        PsiParser permissionParser = new PsiParser();
        permissionParser.parseUserPermissions(inputStream);
        userPermissions = permissionParser.getUserPermissions();
        userPermissionsUserId = String.valueOf(userId);
        return userPermissions;
    }

    /**
     * Runs the fetch on a UrlThread and waits on it at most 5000 ms. The lock on the thread is
     * taken before start, and the thread's final notifyAll needs that same lock, so the wake-up
     * cannot arrive before wait has begun.
     */
    private InputStream getServletResponse(URL url) throws PsiException
    {
        InputStream inputStream = null;
        UrlThread urlThread = new UrlThread();
        urlThread.url = url;

        try
        {
            synchronized (urlThread)
            {
                print("getServletResponse: STARTING PSI THREAD FOR URL: " + url.toString());
                urlThread.start();

                print("getServletResponse: WAITING 5000: ");
                // wait at most 5 seconds for the request thread
                urlThread.wait(5000);

                // Reached either by the thread's notify or by the wait running out; a recorded
                // exception wins over the timeout check.
                if (urlThread.exception != null)
                {
                    print("getServletResponse: Exception occured .... " + urlThread.exception.getMessage());
                    print(urlThread.exception);

                    throw new PsiException(urlThread.exception.getMessage());
                }
                else if (!urlThread.success)
                {
                    print("getServletResponse: PSI TIMEOUT occured .... ");
                    throw new PsiException("PSI timeout");
                }
            }
            print("getServletResponse: no exceptions ... inputstream received ...");
            // The returned stream is an in-memory copy, so it stays readable after the connection
            // is closed.
            inputStream = urlThread.inputStream;
        }
        catch (PsiException pe)
        {
            print("getServletResponse: unexpected exception .... " + pe.getMessage());
            print(pe);
            throw pe;
        }
        catch (Throwable ie)
        {
            print("getServletResponse: unexpected throwable .... " + ie.getMessage());
            print(ie);
            throw new PsiException("PSI timeout");
        }

        return inputStream;
    }

    /**
     * Inner class so that run can write the manager's xmlStream directly; the public fields carry
     * the URL in and the outcome back to getServletResponse.
     */
    private class UrlThread extends Thread
    {
        public URL url; // in

        public InputStream inputStream; // out

        public Exception exception; // out

        public boolean success = false; // out

        public void run()
        {
            InputStream urlInputStream = null;
            try
            {
                // Outcome fields are reset first, so success is true only if the whole body was
                // read.
                success = false;
                exception = null;
                inputStream = null;

                print("request " + url.toString());
                url.openConnection();

                urlInputStream = url.openStream();

                ByteArrayOutputStream bites = new ByteArrayOutputStream();

                // Reads the whole body byte by byte into memory before the connection is closed in
                // finally.
                for (int nextByte = urlInputStream.read(); nextByte != -1; nextByte = urlInputStream.read())
                {
                    bites.write(nextByte);
                }

                inputStream = new ByteArrayInputStream(bites.toByteArray());

                // only the PSI info itself is kept for toXml, not the replies to the other functions
                if (url.toString().indexOf("FUNCTION=PINFO&") >= 0)
                {
                    xmlStream = bites.toString("UTF-8");

                    // When the UTF-8 text mentions ISO-8859-1, for example in an XML declaration,
                    // the bytes are decoded again with that charset.
                    if (xmlStream.indexOf("ISO-8859-1") >= 0)
                        xmlStream = bites.toString("ISO-8859-1");
                }

                print("success " + url.toString());
                success = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                exception = e;
            }

            finally
            {
                if (urlInputStream != null)
                {
                    try
                    {
                        urlInputStream.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            // Notifies after every run, failed ones included, so the caller stops waiting at once
            // instead of sitting out the full five seconds.
            synchronized (this)
            {
                this.notifyAll();
            }
        }
    }

    /**
     * Uses a fresh parser per call; nothing is cached.
     */
    public Collection getAllBrands() throws MalformedURLException, IOException, PsiException
    {
        URL url = new URL(getPsiInfoUrl() +
            "?FUNCTION=PALL_BRANDS_INFO" +
            "&APP=" + getAppName() +
            "&PSESSID=" + getPortalSessionId());
        InputStream inputStream = getServletResponse(url);
        PsiParser allBrandsParser = new PsiParser();
        allBrandsParser.parseAllBrands(inputStream);
        return allBrandsParser.getAllBrands();
    }

    public DmsService getDMSInfoObject(String dealerId) throws MalformedURLException, IOException, PsiException
    {
        return getDMSInfoObject(dealerId, null);
    }

    /**
     * The DMS data comes from PDMS_INFO, then server name, port and app name are copied over from
     * the DmsService of the session's PINFO reply when that one exists.
     */
    public DmsService getDMSInfoObject(String dealerId, String userId)
        throws MalformedURLException, IOException, PsiException
    {
        InputStream in = getDMSInfoStream(dealerId, userId);
        PsiParser dmsParser = new PsiParser();
        dmsParser.parseDMSService(in);
        in.close();
        //merge data with that from first portal session
        DmsService psiDmsService = this.getDmsService();
        DmsService dmsService = dmsParser.getDmsService();

        if (psiDmsService != null)
        {
            dmsService.setServerName(psiDmsService.getServerName());
            dmsService.setServerPort(psiDmsService.getServerPort());
            dmsService.setAppName(psiDmsService.getAppName());
        }

        return dmsService;
    }

    public String getDMSInfoString(String dealerId) throws MalformedURLException, IOException, PsiException
    {
        return getDMSInfoString(dealerId, null);
    }

    /**
     * Reads the whole reply and decodes it as UTF-8, whatever charset the reply declares.
     */
    public String getDMSInfoString(String dealerId, String userId)
        throws MalformedURLException, IOException, PsiException
    {
        InputStream in = getDMSInfoStream(dealerId, userId);
        ByteArrayOutputStream bites = new ByteArrayOutputStream();

        for (int nextByte = in.read(); nextByte != -1; nextByte = in.read())
        {
            bites.write(nextByte);
        }

        in.close();

        return bites.toString("UTF-8");
    }

    // Obtain an input stream for the DMSInfo object to be obtained from the servlet
    private InputStream getDMSInfoStream(String dealerId, String userId)
        throws MalformedURLException, IOException, PsiException
    {
        // DEALER_ID is always sent; USER_ID is added only for a non-null userId, so the
        // one-argument variants omit it.
        String urlStr = getPsiInfoUrl() +
            "?FUNCTION=PDMS_INFO" +
            "&APP=" + getAppName() +
            "&DEALER_ID=" + dealerId +
            "&PSESSID=" + getPortalSessionId();

        if (userId != null)
        {
            urlStr += "&USER_ID=" + userId;
        }

        URL url = new URL(urlStr);

        return getServletResponse(url);
    }

    //this method analyses the request for PSI specific parameters 
    public static PsiManager getPsiManager(HttpServletRequest request) throws PsiException
    {
        // getSession(true) creates a session when none exists. A stored manager is returned as it
        // is, without looking at the request's parameters; otherwise a new one is set up from the
        // request and stored.
        print("getPsiManager: Trying to get PsiManager for request: " + request.getQueryString());
        PsiManager psiManager = null;

        if (request.getSession(true).getAttribute(BEAN_NAME) == null) //check if is preregistered
        {
            print("getPsiManager: PsiManager is not in session .. trying to set a new PsiManager ... ");
            psiManager = new PsiManager();
            psiManager.setPsiManager(request);

            request.getSession(true).setAttribute(BEAN_NAME, psiManager);
            print("getPsiManager: PsiManager set correctly");

            return psiManager;
        }

        return (PsiManager) request.getSession(true).getAttribute(BEAN_NAME);
    }

    public static PsiManager getPsiManager(HttpSession session) throws PsiException
    {
        print(
            "Trying to get PsiManager from session ... THIS SHOULD NOT BE THE CASE FOR EXTERNAL APPLICATIONS");
        // Unlike the request variant, this never creates a manager and fails when none is stored.
        PsiManager instance = (PsiManager) session.getAttribute(BEAN_NAME);

        if (instance == null)
        {
            throw new PsiException("no valid portal session");
        }

        return instance;
    }

    /**
     * Session attribute key under which the manager is stored and looked up.
     */
    public static final String BEAN_NAME = "com.torvatec.tetis.eba.psi.PsiManager";

    public void setPsiManager(HttpServletRequest servletRequest) throws PsiException
    {
        setPsiManager(servletRequest, true);
    }

    /**
     * Each parameter is applied only when present, so absent ones keep earlier values. The PINFO
     * request must succeed before the bean is stored; on failure the session keeps its previous
     * bean.
     */
    public void setPsiManager(HttpServletRequest servletRequest, boolean setInSession) throws PsiException
    {
        print("setPsiManager:  setting a new PsiManager .... ");

        serverName = servletRequest.getServerName();
        serverPort = servletRequest.getServerPort();

        print("setPsiManager:  serverName = " + serverName + " , serverPort=" + serverPort);

        try
        {
            String param = null;

            //Now obtain  PSI relevant data
            //1. APP = AppName
            param = servletRequest.getParameter("APP");

            if (param != null)
                setAppName(param);
            print("setPsiManager:  appName = " + param);

            //2. PSESSID = pSessId
            param = servletRequest.getParameter("PSESSID");

            if (param != null)
                setPortalSessionId(param);
            print("setPsiManager:  sessionId = " + param);

            //3. PURL = pURL (PSI locator), taken only on a PSI host named in fenlenex.psi.hosts
            param = servletRequest.getParameter("PURL");

            // A PURL that cannot be parsed fails in new URL and ends in the general catch as "no
            // valid portal session".
            if (param != null && !isPsiHost(new URL(param)))
                throw new PsiException("PURL is not on a host of fenlenex.psi.hosts");
            if (param != null)
                setPsiInfoUrl(param);
            print("setPsiManager:  param = " + param);

            //4. PCALLURL = pcURL	 (PSI caller .... url referring to the psi caller; its protocol, server
            // and port are replaced by the junction or stripped to a relative url)
            String pcJunction = servletRequest.getParameter("PCJUNCT");
            param = servletRequest.getParameter("PCALLURL");

            if (param != null)
            {
                String pcUrl = null;

                if (pcJunction != null && pcJunction.trim().length() > 0)
                    pcUrl = this.replaceUrlDomain(param, pcJunction);
                else
                    pcUrl = getRelativeUrl(param, servletRequest);
                setPsiCallUrl(pcUrl);
                print("setPsiManager:  pcUrl = " + pcUrl);
            }

            //set all parameters ... now ask for session data 
            print("setPsiManager:  requesting PsiInfo ....");
            this.requestPsiInfo();

            print("setPsiManager:  PsiInfo received correctly ....");
            //in case of all set .... set in session and return
            PsiManager oldBean = (PsiManager) servletRequest.getSession().getAttribute(BEAN_NAME);

            // Replacing the attribute unbinds the old bean; the flag makes its valueUnbound skip
            // the logouts, since the portal session stays in use, and its app list is carried
            // over.
            if (oldBean != null)
            {
                oldBean.setKeepPsiSession(true);
                this.allRegisteredApps.addAll(oldBean.allRegisteredApps);
            }

            // With setInSession false the caller stores the bean; the app list is still updated.
            if (setInSession)
            {
                servletRequest.getSession().setAttribute(BEAN_NAME, this);
            }

            // Added after the merge; the set ignores an app already present.
            this.allRegisteredApps.add(this.getAppName());
        }
        catch (PsiException pe)
        {
            print("setPsiManager:  PsiException occured: ");
            print(pe);
            throw pe;
        }
        catch (Exception e)
        {
            print("setPsiManager:  general Exception occured: ");
            print(e);
            // Every other failure, such as a malformed URL or an I/O error, is wrapped with its
            // cause.
            throw new PsiException("no valid portal session", e);
        }
    }

    /**
     * Takes the four values directly instead of from request parameters. With a null session
     * nothing is stored and the app name is not added to the registered apps.
     */
    public void setPsiManager(String appName, String sessionId, String pURL, String pcURL, HttpSession session)
        throws PsiException
    {
        try
        {
            if (appName != null)
                setAppName(appName);
            if (sessionId != null)
                setPortalSessionId(sessionId);
            if (pURL != null)
                setPsiInfoUrl(pURL);
            if (pcURL != null)
                setPsiCallUrl(pcURL);

            this.requestPsiInfo();

            if (session != null)
            {
                PsiManager oldBean = (PsiManager) session.getAttribute(BEAN_NAME);

                if (oldBean != null)
                {
                    oldBean.setKeepPsiSession(true);
                    this.allRegisteredApps.addAll(oldBean.allRegisteredApps);
                }

                session.setAttribute(BEAN_NAME, this);
                this.allRegisteredApps.add(this.getAppName());
            }
        }
        catch (PsiException pe)
        {
            throw pe;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new PsiException("no valid portal session");
        }
    }

    private String getRelativeUrl(String url, HttpServletRequest servletRequest)
    {
        // /psiCaller/psiCaller.jsp?PSESSID=b&PURL=c&APP=e&PCJUNCT=f&PCALLURL=i
        //http:// localhost:8080 / psiCaller/psiCaller.jsp
        String requestUrl = servletRequest.getRequestURL().toString();

        return getRelativeUrl(url, requestUrl);
    }

    private String getRelativeUrl(String url, String requestUrl)
    {
        int domainPos = requestUrl.indexOf("//");
        int pathPos = requestUrl.indexOf("/", domainPos + 2);
        String prefix = requestUrl.substring(0, pathPos + 1);

        if (url.startsWith(prefix))
        {
            url = url.substring(pathPos);
        }

        return url;
    }

    /**
     * Keeps the path and query from the first slash after "//" and puts the trimmed prefix in
     * front; a URL with no path yields just the prefix.
     */
    private String replaceUrlDomain(String url, String prefixNew)
    {
        int domainPos = url.indexOf("//");
        int pathPos = url.indexOf("/", domainPos + 2);
        url = prefixNew.trim() + (pathPos < 0 ? "" : url.substring(pathPos));

        return url;
    }

    // the setting fenlenex.psi.hosts lists the PSI hosts, separated by commas
    private static boolean isPsiHost(URL url)
    {
        // Commas around both the list and the host make only whole names match: with "psi1, psi2"
        // the list becomes ",psi1,psi2," and host "psi2" matches while "xpsi2" does not. An unset
        // property gives ",,", so every host is rejected.
        String hosts = "," + System.getProperty("fenlenex.psi.hosts", "").replaceAll(" ", "") + ",";

        // The protocol check admits http and https; an empty host is rejected.
        return url.getProtocol().startsWith("http") && url.getHost().length() > 0
            && hosts.toLowerCase().indexOf("," + url.getHost().toLowerCase() + ",") >= 0;
    }

    private static void print(String str)
    {
        // Both print methods fill the shared flag the same way, whichever runs first.
        if (debug == null)
        {
            debug = Boolean.valueOf("true".equalsIgnoreCase(System.getProperty("fenlenex.psi.debug")));
        }

        if (debug.booleanValue())
        {
            System.out.println("fenlenex.psi.debug " + str);
        }
    }

    private void print(Throwable exception)
    {
        if (debug == null)
        {
            debug = Boolean.valueOf("true".equalsIgnoreCase(System.getProperty("fenlenex.psi.debug")));
        }

        if (debug.booleanValue())
        {
            System.out.print("fenlenex.psi.debug ");
            exception.printStackTrace();
        }
    }

    public void valueBound(HttpSessionBindingEvent e)
    {
    }

    /**
     * Set when a newer manager replaces this one in the session, so that unbinding the old one
     * does not log out the portal session.
     */
    private boolean keepPsiSession = false;

    void setKeepPsiSession(boolean val)
    {
        keepPsiSession = val;
    }

    /**
     * Starts one logout thread per registered app, each guarded by a watchdog that interrupts it
     * after ten seconds. Neither thread is joined, so unbinding returns without waiting for the
     * logouts.
     */
    public void valueUnbound(HttpSessionBindingEvent e)
    {
        if (keepPsiSession)
            return;

        try
        {
            Iterator iter = this.allRegisteredApps.iterator();

            while (iter.hasNext())
            {
                String appName = (String) iter.next();
                LogoutThread logout = new LogoutThread();

                logout.urlString =
                    this.getPsiInfoUrl() +
                    "?FUNCTION=PLOGOUT" +
                    "&APP=" + appName +
                    "&PSESSID=" + this.getPortalSessionId();
                // Timeout in milliseconds: 10 * 1000 = 10 seconds.
                WatchDog watchdog = new WatchDog(logout, 10 * 1000);
                logout.start();
                watchdog.start();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Sleeps for the timeout, then interrupts the watched thread if it is still alive; an
     * interrupted sleep simply ends the wait early.
     */
    private class WatchDog extends Thread
    {
        public long timeout;

        public Thread toWatch;

        public boolean psiInterrupted = false;

        public WatchDog(Thread toWatch, long timeout)
        {
            this.timeout = timeout;
            this.toWatch = toWatch;
        }

        public void run()
        {
            try
            {
                sleep(timeout);
            }
            catch (Exception e)
            {
            }

            if (toWatch != null && toWatch.isAlive())
            {
                synchronized (toWatch)
                {
                    System.out.println("interrupting " + toWatch);

                    psiInterrupted = true;
                    toWatch.interrupt();
                    // notifyAll needs the watched thread's monitor, which is why it runs inside
                    // the synchronized block.
                    toWatch.notifyAll();
                }
            }
        }
    }

    /**
     * Fires the logout request and copies the reply lines to standard output; every error is
     * ignored and the stream is closed in finally.
     */
    private class LogoutThread extends Thread
    {
        public String urlString;

        public void run()
        {
            InputStream inputStream = null;

            try
            {
                URL url = new URL(this.urlString);
                print(url.toString());
                url.openConnection();
                inputStream = url.openStream();

                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                String line = br.readLine();

                while (line != null)
                {
                    System.out.println(line);
                    line = br.readLine();
                }
            }
            catch (Exception e)
            {
            }
            finally
            {
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
    }

    /**
     * Returns the raw PINFO reply text, or null before any PINFO request has succeeded.
     */
    public String toXml()
    {
        return this.xmlStream;
    }

    public void recordUrl(String url, long timestamp) throws IOException
    {
        this.recordUrl(url, timestamp, 1000);
    }

    /**
     * Synchronized because the buffer is shared by all requests of the session. A buffer of zero
     * or less falls back to 1000. With buffer 3, the third call posts all three records and clears
     * the list; if send throws, the records stay and the next call posts them again, because the
     * size is still at or over the limit.
     */
    public synchronized void recordUrl(String url, long timestamp, int buffer) throws IOException
    {
        if (buffer <= 0)
            buffer = 1000;
        AmetMessage aMessage = new AmetMessage();
        aMessage.setUrl(url);
        aMessage.setAccount(this.getUser().getUserId());
        aMessage.setTimestamp(timestamp);
        aMessage.setSubsidaryId(this.getUser().getSubsidaryId());
        urls.add(aMessage);

        if (urls.size() >= buffer)
        {
            String service = getAppserverRoot() + "/remoteRec";
            send(service, "REMOTE_RECORD_SET", urls.toXML());
            urls.clear();
        }
    }

    /**
     * Posts the given XML to the registration service next to the PSI info URL.
     */
    public void register(String xml) throws IOException
    {
        String service = getAppserverRoot() + "/reg";
        send(service, "REGISTRATION_OBJECT", xml);
    }

    /**
     * Writes the XML as the POST body in the platform's default charset. Reading the response code
     * makes the connection complete the request; the code and message are not checked.
     */
    private void send(String serviceUrl, String serviceName, String xml) throws IOException
    {
        System.out.println("call http service " + serviceUrl);
        URL url = new URL(serviceUrl);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setDoInput(true);
        con.setUseCaches(false);
        OutputStream out = con.getOutputStream();
        Writer writer = new BufferedWriter(new OutputStreamWriter(out));
        writer.write(xml);
        writer.flush();
        writer.close();
        con.getResponseCode();
        con.getResponseMessage();
    }

    public String getUrlRoot()
    {
        String url = this.getPsiCallUrl();

        // a relative call URL is on the server of the request
        if (url.startsWith("/"))
            return "http://" + this.serverName + ":" + serverPort;

        int posSlash = url.indexOf("/", 8);
        return posSlash < 0 ? url : url.substring(0, posSlash);
    }

    private String getAppserverRoot()
    {
        // cuts the last four characters (e.g. ".jsp") off the PSI info URL
        String url = this.getPsiInfoUrl();
        int pos = url.length() - 4;

        return url.substring(0, pos);
    }

    /**
     * Always returns null.
     */
    public Collection getAllMarken()
    {
        return null;
    }
}
