/*
 * Defines two public string constants that other code can reference by name.
 */
package com.torvatec.tetis.psi.util;

public class PsiGlobals {
    public static final String PSI_USER = "PSI_USER";
    public static final String PSI_PORTAL_START = "PORTAL_START";
}
