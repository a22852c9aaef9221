/*
 * Feeds PsiParser fixed PSI XML and checks the PsiUser, the application entries and the DmsService
 * it builds. It also checks that an ERROR root becomes a PsiException, how all brands are read,
 * and that text around an entity is joined. No server is involved: the parser works on strings and
 * streams only.
 */
package com.torvatec.tetis.eba.psi;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;

public class PsiParserTest {

    /**
     * The fixture mixes cases on purpose. It has a user id padded with blanks, groups with a
     * DOMAIN attribute and a '#', and a top sales channel and branch beside a list of pairs. It
     * also has two admin markets, a connection APP_UMS whose second entry lacks LINK_NAME, and
     * DMS_ACCESS without DMS_DIRECT_DMS.
     */
    static final String PSI = "<PSI><USER><USER_ID> jdoe </USER_ID><USER_NAME>John Doe</USER_NAME>"
        + "<SUBS_ID>DE</SUBS_ID><DEALER_ID>D100</DEALER_ID>"
        + "<GROUPS><GROUP DOMAIN=\"DEALER\">Dealer_Admin</GROUP><GROUP DOMAIN=\"DEALER\">SALES#1</GROUP></GROUPS>"
        + "<BRAND>VW</BRAND><SALES_CHANNEL>RETAIL</SALES_CHANNEL><SALES_BRANCH>NORTH</SALES_BRANCH>"
        + "<CHANNELS_AND_BRANCHES><CHANNEL_AND_BRANCH><SALES_CHANNEL>FLEET</SALES_CHANNEL>"
        + "<SALES_BRANCH>SOUTH</SALES_BRANCH></CHANNEL_AND_BRANCH></CHANNELS_AND_BRANCHES>"
        + "<ADMIN_MARKET>AT</ADMIN_MARKET><ADMIN_MARKET>DE</ADMIN_MARKET></USER>"
        + "<CONNECTION ID=\"APP_UMS\"><ENTRY><ENTRY_NAME>ORDERS</ENTRY_NAME><LINK_NAME>Orders</LINK_NAME></ENTRY>"
        + "<ENTRY><ENTRY_NAME>STOCK</ENTRY_NAME></ENTRY></CONNECTION>"
        + "<DMS_ACCESS><SERVER_NAME>portal</SERVER_NAME><SERVER_PORT>8090</SERVER_PORT>"
        + "<DMS_SERVER_URL>http://dms/</DMS_SERVER_URL></DMS_ACCESS></PSI>";

    /**
     * App name and call URL are set before parse, since the entry call strings and the
     * DmsService's app name are built from them.
     */
    static PsiParser parse(String xml) throws PsiException {
        PsiParser parser = new PsiParser(xml);
        parser.setAppName("APP");
        parser.setPsiCallUrl("http://portal:8090/tetis/psiCaller.jsp");
        parser.parse();
        return parser;
    }

    @Test
    public void parseReadsUserConnectionsAndDmsAccess() throws Exception {
        PsiParser parser = parse(PSI);
        PsiUser user = parser.getUser();
        // The user id is trimmed.
        assertEquals("jdoe", user.getUserId());
        assertEquals("John Doe", user.getUserName());
        // The domain is taken from the DOMAIN attribute of the groups.
        assertEquals("DEALER", user.getDomain());
        assertEquals(Arrays.asList("Dealer_Admin", "SALES#1"), user.getGroups());
        // Group checks ignore case but need the whole name, so SALES does not match SALES#1.
        assertTrue(user.isInGroup("DEALER_ADMIN"));
        assertFalse(user.isInGroup("SALES"));
        assertTrue(user.hasBrand("vw"));
        assertTrue(user.hasSalesChannel("RETAIL"));
        // hasSalesChannel sees only the user's own SALES_CHANNEL, and hasChannelAndBranch only the
        // listed pairs, ignoring case, so RETAIL with NORTH is no pair.
        assertFalse(user.hasSalesChannel("FLEET"));
        assertTrue(user.hasChannelAndBranch("fleet", "south"));
        assertFalse(user.hasChannelAndBranch("RETAIL", "NORTH"));
        // Of two ADMIN_MARKET elements the last one, DE, is kept.
        assertEquals("DE", user.getAdminMarket());

        AppEntry[] entries = parser.getAppEntries("UMS");
        assertEquals(2, entries.length);
        // UMS also finds the connection APP_UMS, and both lookups give the same entry objects.
        assertSame(entries[1], parser.getAppEntries("APP_UMS")[1]);
        assertEquals("Orders", entries[0].getLinkName());
        // An entry without LINK_NAME still gets its call string: call URL, then
        // ?APP=APP&ENTRY_ID=STOCK.
        assertEquals("http://portal:8090/tetis/psiCaller.jsp?APP=APP&ENTRY_ID=STOCK", entries[1].getPsiCallString());
        // An unknown connection gives null, not an empty array.
        assertNull(parser.getAppEntries("OTHER"));

        DmsService dms = parser.getDmsService();
        assertEquals("portal", dms.getServerName());
        assertEquals("8090", dms.getServerPort());
        assertEquals("APP", dms.getAppName());
        assertEquals("http://portal:8090", dms.getExternalUrl());
        // Without DMS_DIRECT_DMS the call is direct; an explicit false turns that off.
        assertTrue(dms.isDirectDmsCall());
        assertFalse(parse(PSI.replace("</DMS_ACCESS>", "<DMS_DIRECT_DMS>false</DMS_DIRECT_DMS></DMS_ACCESS>"))
            .getDmsService().isDirectDmsCall());
    }

    @Test
    public void errorElementBecomesPsiException() {
        String xml = "<ERROR><MESSAGE>no valid portal session</MESSAGE></ERROR>";
        try {
            // Even the stream constructor, with no app name or call URL set, turns an ERROR root
            // into a PsiException carrying MESSAGE.
            new PsiParser(new ByteArrayInputStream(xml.getBytes())).parse();
            fail();
        } catch (PsiException e) {
            assertEquals("no valid portal session", e.getMessage());
        }
    }

    @Test
    public void brandsOutsideUserAreAllBrands() throws Exception {
        PsiParser parser = new PsiParser();
        parser.parseAllBrands(new ByteArrayInputStream("<PSI><BRAND>VW</BRAND><BRAND>AUDI</BRAND></PSI>".getBytes()));
        assertEquals(Arrays.asList("VW", "AUDI"), parser.getAllBrands());
        // Only BRAND directly under PSI counts as all brands; the BRAND inside USER does not, so
        // the list is empty rather than null.
        assertTrue(parse(PSI).getAllBrands().isEmpty());
    }

    @Test
    public void textAroundEntityKeepsItsBlanks() throws Exception {
        PsiParser parser = parse("<PSI><USER><DEALER_NAME> Meier &amp; Sohn </DEALER_NAME></USER></PSI>");
        // The text split at &amp; is joined and only its outer ends are trimmed, so the blanks
        // beside the ampersand stay.
        assertEquals("Meier & Sohn", parser.getUser().getDealerName());
    }
}
