/*
 * Writes two AmetMessage records with toXML, reads them back through StubPortal.readRecording and
 * compares them with the originals. The first message puts &, < and > in both URL and account, so
 * toXML has to escape them.
 */
package com.fenlenex.scms.asap.amet.rec.model;

import static org.junit.Assert.*;

import com.torvatec.tetis.stub.StubPortal;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class AccessRecordListTest {

    static AmetMessage message(String url, String account, long timestamp, String subsidaryId) {
        AmetMessage message = new AmetMessage();
        message.setUrl(url);
        message.setAccount(account);
        message.setTimestamp(timestamp);
        message.setDealer("D100");
        message.setSubsidaryId(subsidaryId);
        return message;
    }

    @Test
    public void toXmlIsReadBack() throws Exception {
        AccessRecordList list = new AccessRecordList();
        list.add(message("http://app/a?x=1&y=<2>", "jdoe & <co>", 1000L, "DE"));
        list.add(message("http://app/b", "mmuster", 2000L, " "));

        // read through the list's XMLObject methods, as the portal does
        AccessRecordList read = StubPortal.readRecording(new ByteArrayInputStream(list.toXML().getBytes("ISO-8859-1")));
        // The second message was written with a blank subsidiary id, yet what is read back must
        // equal a message with AG there.
        assertEquals(2, read.size());
        assertEquals(list.get(0), read.get(0));
        assertEquals(message("http://app/b", "mmuster", 2000L, "AG"), read.get(1));
    }
}
