package com.torvatec.tetis.eba.psi;

/**
 * An exception from the DmsService.doDmsService(..) method.
 * It indicates, that the timeout while doing the request
 * was hit.
 */
public class DmsTimeoutException extends Exception {
  /**
   * Thrown when the access servlet replies with TIMEOUT; it is never used in direct mode.
   */
  public DmsTimeoutException() {
    super();
  }

  public DmsTimeoutException(String s) {
    super(s);
  }
}
