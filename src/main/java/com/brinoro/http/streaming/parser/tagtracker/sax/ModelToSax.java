/*
 * Abstract base for emitting SAX events from an in-memory model. Each event method forwards to the
 * DefaultHandler set through setDefaultHandler, which serves as both content handler and error
 * handler. Convenience overloads build the full SAX calls from plain names, strings and ints, and
 * createAttributes turns a map into SAX attributes. The handler must be set before the first
 * event, because getContentHandler returns the field as it is.
 */
package com.brinoro.http.streaming.parser.tagtracker.sax;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public abstract class ModelToSax {
	private DefaultHandler defaultHandler;

	public void startDocument() throws SAXException {
		getContentHandler().startDocument();
	}

	public void endDocument() throws SAXException {
		getContentHandler().endDocument();
	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		getContentHandler().startElement(namespaceURI, localName, qName, atts);
	}

	public void startElement(String aName) throws SAXException {
		// Uses the name as both local and qualified name, with no namespace URI and no attributes.
		startElement(null, aName, aName, null);
	}

	@SuppressWarnings("rawtypes")
	public Attributes createAttributes(Map anAttributesMap) throws SAXException {
		AttributesImpl attr = new AttributesImpl();
		String uri = null;
		String attrName = null;
		String type = null;
		Object value = null;
		String valueString = null;

		Iterator iter = anAttributesMap.keySet().iterator();
		while (iter.hasNext()) {
			attrName = (String) iter.next();
			value = anAttributesMap.get(attrName);
			valueString = value.toString();
			// Each key serves as both local and qualified name, with null URI and type. For
			// example, the map {"id" -> 7} yields one attribute id="7", because the value is
			// rendered with toString. Keys must be Strings, or the cast throws ClassCastException.
			attr.addAttribute(uri, attrName, attrName, type, valueString);
		}
		return attr;
	}

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		getContentHandler().endElement(namespaceURI, localName, qName);
	}

	public void endElement(String aName) throws SAXException {
		endElement(null, aName, aName);
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		getContentHandler().characters(ch, start, length);
	}

	public void characters(String aString) throws SAXException {
		characters(aString.toCharArray(), 0, aString.length());
	}

	public void characters(int anInt) throws SAXException {
		characters(String.valueOf(anInt));
	}

	public ContentHandler getContentHandler() {
		return getDefaultHandler();
	}

	public ErrorHandler getErrorHandler() {
		return getDefaultHandler();
	}

	public void parse(Object aModel) throws IOException, SAXException {
	}

	public DefaultHandler getDefaultHandler() {
		return defaultHandler;
	}

	public void setDefaultHandler(DefaultHandler aDefaultHandler) {
		this.defaultHandler = aDefaultHandler;
	}
}
