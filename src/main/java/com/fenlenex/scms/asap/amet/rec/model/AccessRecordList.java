/*
 * Holds AmetMessage records and converts them to and from a flat XML recording document. toXML
 * walks the list and writes one record element per message, with six child elements whose text is
 * escaped. Reading goes through the XMLObject callbacks: startElement on "record" creates a fresh
 * message in the msg field, and handleTag copies each child's text into it. handleTag on "record"
 * then appends that message, so a record's start must come before its fields and its close.
 */
package com.fenlenex.scms.asap.amet.rec.model;

import com.fenlenex.scms.asap.amet.xml.XMLObject;

import java.util.ArrayList;
import java.util.Iterator;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

public class AccessRecordList extends ArrayList implements XMLObject {

    /**
     * Message being filled between the start and close of a record; a new instance per record
     * keeps the list entries separate.
     */
    private AmetMessage msg;

    /**
     * Serializes all contained messages as an XML recording document.
     */
    public String toXML() {
        StringBuffer xml = new StringBuffer();
        Iterator iter = iterator();
        xml.append("<?xml version='1.0' encoding='ISO-8859-1'?> ");
        xml.append("<recording>");
        while(iter.hasNext()) {
            AmetMessage message = (AmetMessage) iter.next();
            xml.append("<record>");
                xml.append("<url>");
                // The text is escaped; a null URL throws NullPointerException here.
                xml.append(escape(message.getUrl()));
                xml.append("</url>");
                xml.append("<account>");
                // A null account or dealer is written as the text "null" through String.valueOf.
                xml.append(escape(String.valueOf(message.getAccount())));
                xml.append("</account>");
                xml.append("<timestamp>");
                xml.append(message.getTimestamp());
                xml.append("</timestamp>");
                xml.append("<dealer>");
                xml.append(escape(String.valueOf(message.getDealer())));
                xml.append("</dealer>");
                xml.append("<domesticdealer>");
                xml.append(escape(String.valueOf(message.getDomesticDealer())));
                xml.append("</domesticdealer>");
                xml.append("<subsidaryid>");
                // getSubsidaryId substitutes "AG" for a null or blank id, so this element is never
                // empty.
                xml.append(escape(message.getSubsidaryId()));
                xml.append("</subsidaryid>");
            xml.append("</record>");
        }
        xml.append("</recording>");
        return xml.toString();
    }

    static String escape(String text) {
        // Ampersands are replaced first so that the entities added for < and > are not escaped
        // again; "a<b&c" becomes "a&lt;b&amp;c".
        return text.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }

    /**
     * @see com.fenlenex.scms.asap.amet.xml.XMLObject#handleTag(java.lang.String,
     *      java.lang.String)
     */
    public void handleTag(String tag, String content) throws SAXException {
        // Tag names match case-insensitively, tags not listed here such as "recording" are
        // ignored, and a repeated child tag overwrites the earlier value.
        if (tag.equalsIgnoreCase("record")) {
            add(msg);
        } else if (tag.equalsIgnoreCase("url")) {
            msg.setUrl(content);
        } else if (tag.equalsIgnoreCase("account")) {
            msg.setAccount(content);
        } else if (tag.equalsIgnoreCase("timestamp")) {
            // Timestamp text that is not a number makes Long.parseLong throw
            // NumberFormatException.
            msg.setTimestamp(Long.parseLong(content));
        } else if (tag.equalsIgnoreCase("dealer")) {
            msg.setDealer(content);
        } else if (tag.equalsIgnoreCase("domesticdealer")) {
            msg.setDomesticDealer(content);
        } else if (tag.equalsIgnoreCase("subsidaryid")) {
            msg.setSubsidaryId(content);
        }
    }

    /**
     * @see com.fenlenex.scms.asap.amet.xml.XMLObject#startElement(java.lang.String,
     *      org.xml.sax.AttributeList)
     */
    public void startElement(String tag, AttributeList atts)
            throws SAXException {
        if (tag.equalsIgnoreCase("record")) {
            msg = new AmetMessage();
        }
    }

}
