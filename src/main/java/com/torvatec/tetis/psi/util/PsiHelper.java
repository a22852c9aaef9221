/*
 * Static helpers that get a PsiManager for a servlet request and ask it about the current user,
 * roles and permissions. The request-based methods all go through the three-flag getPsiManager,
 * which reuses a manager stored in the HTTP session under PsiManager.BEAN_NAME or else builds and
 * sets up a new one. The other overloads only supply default flags.
 */
package com.torvatec.tetis.psi.util;

import com.torvatec.tetis.eba.psi.PsiManager;
import com.torvatec.tetis.eba.psi.PsiUser;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Util-Methods with HttpServletRequest-Object under a persistant session attribute.
 */
public class PsiHelper {

    /**
     * Get the actual PsiManager and saved him in Session context (if defined)
     */
    public static PsiManager getPsiManager(HttpServletRequest request, boolean setInSession, boolean getFromSession) throws Exception {

        // getSession(true) creates a session if none exists. A stored manager is returned only
        // when getFromSession is true; otherwise a new one is built even if one is already stored.
        if ((request.getSession(true).getAttribute(PsiManager.BEAN_NAME) != null) && getFromSession) {
            return (PsiManager) request.getSession(true).getAttribute(PsiManager.BEAN_NAME);
        } else {
            PsiManager psiManager = new PsiManager();
            psiManager.setPsiManager(request, setInSession);
            return psiManager;
        }
    }

    public static PsiManager getPsiManager(HttpServletRequest request, boolean setInSession) throws Exception {
        return getPsiManager(request, setInSession, true);
    }

    public static PsiManager getPsiManager(HttpServletRequest request) throws Exception {
        // setInSession defaults to false here, while getFromSession stays true.
        return getPsiManager(request, false);
    }


    /**
     * Returns the stored manager, or else a new one that is neither set up with a request nor
     * stored.
     */
    public static PsiManager getPsiManager(HttpSession session) throws Exception {

        PsiManager psiManager = (PsiManager) session.getAttribute(PsiManager.BEAN_NAME);

        if (psiManager == null) {
            psiManager = new PsiManager();
        }

        return psiManager;
    }

    public static boolean checkUserPermission(HttpServletRequest request, String permissionName) throws Exception {
        return checkUserPermission(request, permissionName, true);
    }

    public static boolean checkUserPermission(HttpServletRequest request, String permissionName, boolean getFromSession) throws Exception {
        // With getFromSession false the permissions are asked from the portal again.
        PsiManager psiManager = PsiHelper.getPsiManager(request);
        // Uses the one-argument lookup, so a newly built manager is not asked to be stored. The
        // result is true only if the returned collection contains the given permission name.
        Collection permissions = psiManager.getUserPermissions(psiManager.getUser().getUserId(), getFromSession);
        return permissions.contains(permissionName);
    }

    // ####################### USER FUNCTIONS #########################

    public static PsiUser getPsiUser(HttpServletRequest request, boolean saveInSession) throws Exception {
        return getPsiManager(request, saveInSession).getUser();

    }

    public static PsiUser getPsiUser(HttpServletRequest request) throws Exception {
        // Unlike the role and permission helpers, this default passes true, so a newly built
        // manager is set up with setInSession true.
        return getPsiUser(request, true);
    }


    public static Collection getUserRoles(HttpServletRequest request) throws Exception {
        return getUserRoles(request, true);
    }

    private static Collection getUserRoles(HttpServletRequest request, boolean getFromSession) throws Exception {
        // getFromSession is passed to the roles lookup, not to the manager lookup, which still
        // reuses a stored manager.
        return getPsiManager(request).getUserRoles(getFromSession);
    }

    public static boolean checkUserRole(HttpServletRequest request, String roleName) throws Exception {
        return checkUserRole(request, roleName, true);
    }

    private static boolean checkUserRole(HttpServletRequest request, String roleName, boolean getFromSession) throws Exception {
        return getPsiManager(request).getUserRoles(getFromSession).contains(roleName);
    }


}
