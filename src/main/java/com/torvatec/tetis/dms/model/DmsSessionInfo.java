/*
 * Builds a read-only view of the DMS access parameters and renders them as XML. Server name and
 * port come from JVM system properties, and every other value is read from the DmsUserConfig set
 * through setDmsUserConfig. Until that setter is called, those getters return null, or false for
 * isDmsDirect. toXml joins all values into one DMS_ACCESS element, and addTag skips any value that
 * is null or empty.
 */
package com.torvatec.tetis.dms.model;

/**
 * A value object (bean) holding the DMS parameters.
 * 
 */
public class DmsSessionInfo {
    /**
     * Stays null until setDmsUserConfig is called; the getters check it on each call instead of
     * caching.
     */
    private DmsUserConfig dmsUserConfig;

    public String getServerPort() {
        // Returns null when the property is unset, so toXml then leaves out the SERVER_PORT tag.
        return System.getProperty("tetis.server.port");
    }

    public String getServerName() {
        return System.getProperty("tetis.server.name");
    }

    public String getDmsUserId() {
        if (dmsUserConfig != null) {
            return dmsUserConfig.getDmsUserId();
        }
        return null;
    }

    public String getDmsServerUrl() {
        if (dmsUserConfig != null) {
            return dmsUserConfig.getDmsServerUrl();
        }
        return null;
    }

    public String getDmsExtension() {
        if (dmsUserConfig != null) {
            return dmsUserConfig.getDmsExtension();
        }
        return null;
    }

    public boolean isDmsDirect() {
        if (dmsUserConfig != null) {
            return dmsUserConfig.isDmsDirect();
        }
        return false;
    }

    public String getDmsAuthenticator() {
        if (dmsUserConfig != null) {
            return dmsUserConfig.getDmsUserAuthenticator();
        }
        return null;
    }

    public String getDmsDealerNo() {
        if (dmsUserConfig != null) {
            return dmsUserConfig.getDmsDealerNo();
        }
        return null;
    }

    public String toXml() {
        StringBuffer sb = new StringBuffer();
        sb.append("<DMS_ACCESS>");
        addTag(sb, "SERVER_PORT", getServerPort());
        addTag(sb, "SERVER_NAME", getServerName());
        addTag(sb, "DMS_USER_ID", getDmsUserId());
        addTag(sb, "DMS_AUTHENTICATOR",getDmsAuthenticator());
        addTag(sb, "DMS_SERVER_URL", getDmsServerUrl());
        addTag(sb, "DMS_SERVER_EXT",getDmsExtension());
        // A boolean is never null or empty, so this tag is always written, as "true" or "false".
        addTag(sb, "DMS_DIRECT_DMS",String.valueOf(isDmsDirect()));
        addTag(sb, "DMS_DEALER_NO",getDmsDealerNo());
        
        sb.append("</DMS_ACCESS>");
        
        return sb.toString();
    }
    
    /**
     * Add a XML tag only when the tag contains content.
     * The content is wrapped in a CDATA section.
     * @param sb where the tag is "contructed" 
     * @param tag tagValue
     * @param content tag content. 
     */
    private void addTag(StringBuffer sb, String tag, String content) {
        if (content != null && content.length() > 0) {
            sb.append("<" + tag + ">");            
            // For example, "a]]>b" becomes "a]]]]><![CDATA[>b": two sections that parse back to
            // the original text.
            sb.append("<![CDATA[");            
            // a "]]>" inside the content would end the CDATA section early
            sb.append(content.replace("]]>", "]]]]><![CDATA[>"));
            sb.append("]]>");
            sb.append("</" + tag + ">");
        }
    }

    public void setDmsUserConfig(DmsUserConfig dmsUserCfg) {
        dmsUserConfig = dmsUserCfg;
    }
}
