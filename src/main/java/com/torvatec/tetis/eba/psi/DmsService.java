package com.torvatec.tetis.eba.psi;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

/**
 * This class provides the access methods to the DMS service.
 */
public class DmsService implements Serializable {
  /**
   * The host and port where the portal itself can be reached.
   */
  private String serverPort;
  /**
   * Used together with serverPort to build the JavaScript, applet and servlet URLs on the portal.
   */
  private String serverName;
  /**
   * Protocol, host and port part of the PSI call URL.
   */
  private String psiCallUrl;
  private String dmsUserId;
  private String dmsAuthenticator;
  private String appName;
  private String portalSessionId;
  private String dmsUrl;
  private boolean directDmsCall;
  private String dmsUrlExt;
  private String dmsDealerNo;

  /**
   * URL of the JavaScript DMS access page on the portal server.
   */
  public String getJavaScriptUrl() {
    return "http://" + getServerName() + ":" + getServerPort()
           + "/tetis/dms/asapdms.jsp";
  }

  /**
   * URL of the applet DMS access page on the portal server.
   */
  public String getAppletUrl() {
    return "http://" + getServerName() + ":" + getServerPort()
           + "/tetis/dms/dmsapplet.jsp";
  }

  /**
   * Protocol, host and port part of the PSI call URL.
   */
  public String getExternalUrl() {
    return psiCallUrl;
  }

  /**
   * Create a DMS transaction id from the current time.
   */
  public String createTxId() {
    // Uses millisecond resolution, so two calls within the same millisecond return the same id.
    return String.valueOf(System.currentTimeMillis());
  }

  /**
   * Call the DMS SA with the given parameters.
   * @param dmsTxId
   * @param command
   * @param dmsMessage
   * @return the XML response from the DMS Server Access Servlet
   *  or - if directDmsCall is set - from the DmsServer
   */
  public String doDmsService(String dmsTxId, String command, String dmsMessage)
    throws DmsServiceException, DmsTimeoutException, DmsOverloadException,
           DmsStoppedException {
    // A timeout of -1 means no timeout header is sent.
    return doDmsService(dmsTxId, command, dmsMessage, -1);
  }

  /**
   * Call the DMS SA with the given parameters.
   * @param dmsTxId
   * @param command
   * @param dmsMessage
   * @param timeout sent as request header when greater than zero
   * @return the XML response from the DMS Server Access Servlet
   *  or - if directDmsCall is set - from the DmsServer
   */
  public String doDmsService(String dmsTxId, String command, String dmsMessage,
                             long timeout) throws DmsServiceException,
           DmsTimeoutException, DmsOverloadException, DmsStoppedException {
    try {
      HttpURLConnection con;
      URL url = null;
      if(directDmsCall) {
        if(dmsUrlExt != null) {
          // In direct mode the URL is simply the concatenation dmsUrl + command + extension, with
          // nothing inserted between the parts.
          url = new URL(dmsUrl + command + dmsUrlExt);
        }
        else {
          url = new URL(dmsUrl + command);
        }
      }
      else {
        url = new URL("http://" + getServerName() + ":" + getServerPort()
                      + "/tetis/DmsServerAccess");
      }
      con = (HttpURLConnection) url.openConnection();
      if(!directDmsCall) {
        // The servlet uses the transaction id to match requests, for example a later STOP; it is
        // not sent in direct mode.
        con.setRequestProperty(IDmsConstants.HTTP_CLIENT_ID, dmsTxId);
      }
      if (timeout > 0) {
        con.setRequestProperty(IDmsConstants.HTTP_TIMEOUT, String.valueOf(timeout));
      }
      con.setRequestProperty(IDmsConstants.HTTP_COMMAND, command);

      con.setRequestMethod("POST");
      con.setDoOutput(true);
      con.setDoInput(true);
      con.setUseCaches(false);
      // The request body is written before any response header is read, because reading a header
      // sends the request.
      OutputStreamWriter writer = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
      writer.write(dmsMessage);
      writer.flush();
      writer.close();
      if (!directDmsCall) {
        String returnCode = con.getHeaderField(IDmsConstants.HTTP_RETURN_CODE);
        // A reply without the return-code header, such as an error page, is an error too.
        if (returnCode == null || returnCode.equals(IDmsConstants.HTTP_RETURN_CODE_ERROR)) {
          throw new DmsServiceException("SA returned with error " +
              "(Runtime Exception or STOP command)");
        }
        else if (returnCode.equals(IDmsConstants.HTTP_RETURN_CODE_STOP)) {
          throw new DmsStoppedException();
        }
        else if (returnCode.equals(IDmsConstants.HTTP_RETURN_CODE_TIMEOUT)) {
          throw new DmsTimeoutException();
        }
        else if (returnCode.equals(IDmsConstants.HTTP_RETURN_CODE_MAX_TX)) {
          throw new DmsOverloadException();
        }
      }
      InputStream in = new BufferedInputStream(con.getInputStream());
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      int b;
      while ((b = in.read()) != -1) {
        os.write(b);
      }
      in.close();
      os.close();
      con.disconnect();
      // The response is buffered in full, then decoded as UTF-8 to match the encoding of the
      // request.
      return os.toString("UTF-8");
    } catch (MalformedURLException e) {
      throw new DmsServiceException("MalformedURLException: " + e.getMessage());
    } catch (ProtocolException e) {
      throw new DmsServiceException("ProtocolException: " + e.getMessage());
    } catch (IOException e) {
      throw new DmsServiceException("IOException: " + e.getMessage());
    }
  }

  /**
   * Stop the command given by the transaction id.
   * @throws DmsServiceException only internal problems can be thrown here.
   */
  public void stopTx(String dmsTxId) throws DmsServiceException,
      DmsTimeoutException, DmsOverloadException {
    try {
      // A STOP command normally comes back as STOP, and that reply counts as success, so it is
      // swallowed here.
      doDmsService(dmsTxId, IDmsConstants.HTTP_CMD_STOP, "");
    }
    catch (DmsStoppedException dse) {
    }
  }

  public String getDmsAuthenticator() {
    return dmsAuthenticator;
  }

  public String getDmsUserId() {
    return dmsUserId;
  }

  public String getServerName() {
    return serverName;
  }

  public String getServerPort() {
    return serverPort;
  }

  void setDmsAuthenticator(String dmsAuthenticator) {
    this.dmsAuthenticator = dmsAuthenticator;
  }

  /**
   * Parse the protocol and host/port sub part from
   * the call string.
   * @param psiCallUrl the original psi call URL.
   */
  void setPsiCallUrl(String psiCallUrl) {
    if(psiCallUrl != null) {
      if(psiCallUrl.startsWith("http")) {
        int firstSlash = psiCallUrl.indexOf('/');
        int secondSlash = psiCallUrl.indexOf('/', firstSlash + 1);
        int thirdSlash = psiCallUrl.indexOf('/', secondSlash + 1);
        if (thirdSlash < 0) {
          // no path after host and port
          this.psiCallUrl = psiCallUrl;
        }
        else {
          this.psiCallUrl = psiCallUrl.substring(0, thirdSlash);
        }
      }
      else {
        // not an HTTP URL
        this.psiCallUrl = "";
      }
    }
  }

  void setDmsUserId(String dmsUserId) {
    this.dmsUserId = dmsUserId;
  }

  protected void setServerName(String serverName) {
    this.serverName = serverName;
  }

  protected void setServerPort(String serverPort) {
    this.serverPort = serverPort;
  }

  public String getAppName() {
    return appName;
  }

  void setAppName(String appName) {
    this.appName = appName;
  }

  public String getPortalSessionId() {
    return portalSessionId;
  }

  void setPortalSessionId(String portalSessionId) {
    this.portalSessionId = portalSessionId;
  }

  public String getDmsUrl() {
    return dmsUrl;
  }

  void setDmsUrlInternal(String dmsUrl) {
    this.dmsUrl = dmsUrl;
    // Setting any non-null URL turns on direct mode, and null turns it off, overriding any earlier
    // setDirectDmsCall.
    setDmsDirectInternal(this.dmsUrl != null);
  }

  public boolean isDirectDmsCall() {
    return directDmsCall;
  }

  public String getDmsUrlExt() {
    return dmsUrlExt;
  }

  /**
   * The string "null" is treated as no extension.
   */
  void setDmsUrlExtInternal(String dmsUrlExt) {
    // Treats the literal text "null", as a null rendered into a string would read, the same as a
    // real null.
    if("null".equals(dmsUrlExt)) {
      dmsUrlExt = null;
    }
    this.dmsUrlExt = dmsUrlExt;
  }

  void setDmsDirectInternal(boolean directDmsCall)  {
    this.directDmsCall = directDmsCall;
  }

  void setDmsDirectInternal(String directDmsCall)  {
    // Only "1" or "true", ignoring surrounding whitespace and letter case, enable direct mode; any
    // other value disables it.
    setDmsDirectInternal(directDmsCall != null
        && (directDmsCall.trim().equals("1") || directDmsCall.trim().equalsIgnoreCase("true")));
  }

  public String getDmsDealerNo()  {
    return dmsDealerNo;
  }

  public void setDmsDealerNo(String dmsDealerNo)  {
    this.dmsDealerNo = dmsDealerNo;
  }

  // Public setters for the DMS connection info.

  public void setDmsUrl(String dmsUrl) {
    this.setDmsUrlInternal(dmsUrl);
  }

  public void setDmsUrlExt(String dmsUrlExt) {
    this.setDmsUrlExtInternal(dmsUrlExt);
  }

  public void setDirectDmsCall(boolean directDmsCall)  {
    this.setDmsDirectInternal(directDmsCall);
  }

}
