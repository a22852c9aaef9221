/*
 * Callbacks for XML-filled objects: startElement gets a tag and its attributes, handleTag gets a
 * tag and its text.
 */
package com.fenlenex.scms.asap.amet.xml;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

public interface XMLObject {
    public void handleTag(String tag, String content) throws SAXException;
	public void startElement(String tag, AttributeList atts ) throws SAXException;
}
