package com.torvatec.tetis.dms.model;

import java.io.Serializable;

/**
 * Representation of the userconfig entries for DMS Server communication.
 * 
 */
public class DmsUserConfig implements Serializable {
    /**
     * url of the dms server
     */
    String dmsServerUrl = "";

    /**
     * dms user id
     */
    String dmsUserId = "";

    /**
     * user password
     */
    String dmsUserAuthenticator = "";

    /**
     * client extension on the dms server to the client
     */
    String extension = "";

    /**
     * on true, the dms server is called directly
     */
    boolean dmsDirect = false;

    /**
     * flag indicating, that a dealer entry is used
     */
    boolean useDealer = false;

    /**
     * dealer number
     */
    String dmsDealerNo = "";

    /**
     * internal flag telling if this entry must overwrite
     */
    private boolean mustOverwrite = true;

    /**
     * @return Returns the useDealer.
     */
    public boolean isUseDealer() {
        return useDealer;
    }

    /**
     * @param useDealer The useDealer to set.
     */
    public void setUseDealer(boolean useDealer) {
        this.useDealer = useDealer;
    }
    /**
     * get the url of the dms server
     * @return url of the dms server
     */
    public String getDmsServerUrl() {
        return dmsServerUrl;
    }

    /**
     * Never null when set through the setter, which stores "" for null and trims anything else.
     */
    public String getDmsUserAuthenticator() {
        return dmsUserAuthenticator;
    }

    public String getDmsUserId() {
        return dmsUserId;
    }

    /**
     * The extension setter stores null unchanged, so this getter turns null into "".
     */
    public String getDmsExtension() {
        if (extension == null) {
            return "";
        }
        return extension;
    }

    /**
     * Unlike the other string setters, this stores null and surrounding whitespace unchanged.
     */
    public void setDmsServerUrl(String url) {
        this.dmsServerUrl = url;
    }

    public void setDmsExtension(String ext) {
        this.extension = ext;
    }

    /**
     * Null becomes "" and anything else is trimmed, so " pw " is stored as "pw".
     */
    public void setDmsUserAuthenticator(String authenticator) {
        if (authenticator != null) {
            this.dmsUserAuthenticator = authenticator.trim();
        } else {
            this.dmsUserAuthenticator = "";
        }
    }

    public void setDmsUserId(String userId) {
        if (userId != null) {
            this.dmsUserId = userId.trim();
        } else {
            this.dmsUserId = "";
        }
    }

    public boolean isDmsDirect() {
        return dmsDirect;
    }

    public void setDmsDirect(boolean direct) {
        this.dmsDirect = direct;
    }

    /**
     * The setter already turns null into "", so this check only guards the field against direct
     * assignment within the package.
     */
    public String getDmsDealerNo() {
        if (this.dmsDealerNo == null) {
            return "";
        }
        return this.dmsDealerNo;
    }

    public void setDmsDealerNo(String dmsDealerNo) {
        if (dmsDealerNo != null) {
            this.dmsDealerNo = dmsDealerNo.trim();
        } else {
            this.dmsDealerNo = "";
        }
    }

    /**
     * The flag starts as true, and only this setter changes it.
     */
    public void setMustOverwrite(boolean overwrite) {
        mustOverwrite = overwrite;
    }
    public boolean isMustOverwrite() {
        return mustOverwrite;
    }
}
