package com.torvatec.tetis.eba.psi;

/**
 * An exception from the DmsService.doDmsService(..) method.
 * It indicates, that the dms service cannot handle the request
 * because there are currently too much concurrent requests.
 * The user should therefore try again later.
 */
public class DmsOverloadException extends Exception {
    /**
     * Thrown when the access servlet replies with MAX_TX; the request may be tried again later.
     */
    public DmsOverloadException() {
        super();
    }

    public DmsOverloadException(String s) {
        super(s);
    }
}
