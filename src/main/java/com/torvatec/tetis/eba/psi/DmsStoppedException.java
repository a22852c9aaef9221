package com.torvatec.tetis.eba.psi;

/**
 * An exception from the DmsService.doDmsService(..) method.
 * It indicates, that the current command was stopped.
 */
public class DmsStoppedException extends Exception {
  /**
   * Thrown when the servlet answers STOP; stopTx swallows it.
   */
  public DmsStoppedException() {
    super();
  }

  public DmsStoppedException(String s) {
    super(s);
  }
}
