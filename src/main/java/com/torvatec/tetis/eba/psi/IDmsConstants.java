package com.torvatec.tetis.eba.psi;

/**
 * Constant values for the communication with the DMS servers access servlet.
 * 
 */
public interface IDmsConstants {
  /**
   * The transaction ID.
   */
  public static final String HTTP_CLIENT_ID = "dmsTxId";
  
  /**
   * The (optional) request ID and its corresponding response ID.
   */ 
  public static final String HTTP_REQUEST_ID = "dmsRequestId";
  public static final String HTTP_RESPONSE_ID = "dmsResponseId";
  
  /**
   * An optional timeout specification.
   */
  public static final String HTTP_TIMEOUT = "dmsTimeout";
  
  /**
   * The command sent to the DMS server.
   */
  public static final String HTTP_COMMAND = "command";
  
  /**
   * An optional DMS URL can be given if DMS access is done directly.
   */
  public static final String HTTP_DMS_URL = "dmsURL";
  
  /**
   * The servlet response code indicating if the call to the DMS server worked.
   * The header attribute is set and contains one of OK, TIMEOUT, MAX_TX, STOP or
   * ERROR.
   */
  public static final String HTTP_RETURN_CODE = "dmsReturnCode";
  /**
   * OK has no branch of its own in DmsService; like any unlisted code, it leads on to reading the
   * body.
   */
  public static final String HTTP_RETURN_CODE_OK = "OK";
  public static final String HTTP_RETURN_CODE_TIMEOUT = "TIMEOUT";
  /**
   * The STOP return code and the STOP command share the same value, "STOP".
   */
  public static final String HTTP_RETURN_CODE_STOP = "STOP";
  public static final String HTTP_RETURN_CODE_MAX_TX = "MAX_TX";
  public static final String HTTP_RETURN_CODE_ERROR = "ERROR";
  
  /**
   * This command value stops a running request to the DMS
   * server with the given Id.
   */
  public static final String HTTP_CMD_STOP = "STOP";
}
