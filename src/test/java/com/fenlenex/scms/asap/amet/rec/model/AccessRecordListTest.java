package com.fenlenex.scms.asap.amet.rec.model;

import static org.junit.Assert.*;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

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
        list.add(message("http://app/a?x=1&y=2", "jdoe", 1000L, "DE"));
        list.add(message("http://app/b", "mmuster", 2000L, " "));

        final AccessRecordList read = new AccessRecordList();
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(list.toXML())),
            new DefaultHandler() {
                StringBuffer text = new StringBuffer();

                public void startElement(String uri, String local, String tag, Attributes atts) throws SAXException {
                    text.setLength(0);
                    read.startElement(tag, null);
                }

                public void characters(char[] ch, int start, int length) {
                    text.append(ch, start, length);
                }

                public void endElement(String uri, String local, String tag) throws SAXException {
                    read.handleTag(tag, text.toString());
                }
            });
        assertEquals(2, read.size());
        assertEquals(list.get(0), read.get(0));
        assertEquals(message("http://app/b", "mmuster", 2000L, "AG"), read.get(1));
    }
}
