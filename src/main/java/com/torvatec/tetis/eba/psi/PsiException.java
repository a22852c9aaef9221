package com.torvatec.tetis.eba.psi;

/**
 * A custom exception class for errors from PSI handling.
 */
public class PsiException extends Exception {
  /**
   * Create a exception with a message.
   * @param msg
   */
  public PsiException(String msg) {
    // Use this constructor when no underlying exception caused the error.
    super(msg);
  }

  /**
   * Create an exception giving a message and a root
   * cause exception.
   * @param msg The message for this exception
   * @param e The exception to refer to
   */
  public PsiException(String msg, Exception e) {
    // The cause is kept as the chained exception and is reported with it in stack traces.
    super(msg, e);
  }
}
