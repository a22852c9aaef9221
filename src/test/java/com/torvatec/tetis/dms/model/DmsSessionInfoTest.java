/*
 * Builds a DmsUserConfig, writes it with DmsSessionInfo.toXml and reads it back with PsiParser.
 * Server name and port must come from the tetis.server system properties. An empty extension must
 * be left out of the XML and read as null, and the user id must be trimmed. An authenticator
 * holding the CDATA end sequence must survive the round trip.
 */
package com.torvatec.tetis.dms.model;

import static org.junit.Assert.*;

import com.torvatec.tetis.eba.psi.DmsService;
import com.torvatec.tetis.eba.psi.PsiParser;

import org.junit.Test;

public class DmsSessionInfoTest {

    @Test
    public void toXmlIsReadBackByPsiParser() throws Exception {
        // These properties are JVM-wide and stay set after the test; StubPortal.start overwrites
        // the same two.
        System.setProperty("tetis.server.name", "portal");
        System.setProperty("tetis.server.port", "8090");
        DmsUserConfig config = new DmsUserConfig();
        config.setDmsServerUrl("http://dms:81/");
        config.setDmsExtension("");
        config.setDmsUserId(" dms1 ");
        config.setDmsUserAuthenticator("a]]>b");
        config.setDmsDirect(true);
        config.setDmsDealerNo("100");
        DmsSessionInfo info = new DmsSessionInfo();
        info.setDmsUserConfig(config);
        String xml = info.toXml();
        assertFalse(xml.contains("DMS_SERVER_EXT"));

        PsiParser parser = new PsiParser(xml);
        parser.parse();
        DmsService dms = parser.getDmsService();
        assertEquals("portal", dms.getServerName());
        assertEquals("8090", dms.getServerPort());
        assertEquals("dms1", dms.getDmsUserId());
        assertEquals("a]]>b", dms.getDmsAuthenticator());
        assertEquals("http://dms:81/", dms.getDmsUrl());
        assertNull(dms.getDmsUrlExt());
        assertTrue(dms.isDirectDmsCall());
        assertEquals("100", dms.getDmsDealerNo());
    }
}
