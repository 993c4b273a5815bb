/*
 * Collects the character data of SAX elements and passes it, with the element's attributes, to the
 * startOfElement and endOfElement hooks that subclasses override. The text buffer is reset at
 * every start tag. An attribute stack pairs each end tag with the attributes of its own start tag.
 */
package com.brinoro.http.streaming.parser.tagtracker.sax;

import java.io.CharArrayWriter;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public abstract class SaxBuffer extends DefaultHandler {
	private CharArrayWriter contents = new CharArrayWriter();
	private Stack<Attributes> attributesStack;

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		getContents().write(ch, start, length);
	}

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		endOfElement(namespaceURI, localName, qName, popAttributes(),
				getContents());
	}

	public void endOfElement(String namespaceURI, String localName,
			String qName, Attributes attr, CharArrayWriter contents)
			throws SAXException {
	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attr) throws SAXException {
		// Because of this reset, the buffer at an end tag holds only the text written since the
		// last start tag: for <a>x<b>y</b>z</a>, b ends with "y" and a ends with "yz".
		getContents().reset();
		pushAttributes(attr);
		startOfElement(namespaceURI, localName, qName, attr);
	}

	public void startOfElement(String namespaceURI, String localName,
			String qName, Attributes attr) throws SAXException {
	}

	// helper

	private void pushAttributes(Attributes anAttributesObject) {
		getAttributesStack().push(copyAttributes(anAttributesObject));
	}

	private Attributes copyAttributes(Attributes anAttributes) {
		Attributes attrib = null;
		if (anAttributes != null) {
			// A copy is pushed because a SAX parser may reuse its Attributes object once
			// startElement returns. Null is pushed as null, which keeps the stack balanced.
			attrib = new AttributesImpl(anAttributes);
		}
		return attrib;
	}

	private Attributes popAttributes() {
		return getAttributesStack().pop();
	}

	private Stack<Attributes> getAttributesStack() {
		if (attributesStack == null) {
			attributesStack = new Stack<Attributes>();
		}
		return attributesStack;
	}

	// getter, setter

	public CharArrayWriter getContents() {
		return contents;
	}
}
