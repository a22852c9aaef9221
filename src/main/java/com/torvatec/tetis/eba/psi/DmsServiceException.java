package com.torvatec.tetis.eba.psi;

/**
 * An exception from the DmsService.doDmsService(..) method.
 * It indicates, that an internal exception occurred while
 * doing the request.
 */
public class DmsServiceException extends Exception {
    /**
     * Wraps connection, protocol and I/O failures, and also an ERROR reply from the access
     * servlet.
     */
    public DmsServiceException() {
        super();
    }

    public DmsServiceException(String s) {
        super(s);
    }
}
