/*
 * Presents a SAX Attributes object through the project's AttributeList interface so tag trackers
 * can read the attributes of the current element. Index and name lookups forward to the wrapped
 * object, with null names turned into empty strings first. The list is read-only, and addAttribute
 * always throws. The wrapper keeps a reference rather than a copy, so under the SAX contract its
 * content can only be relied on while the parser's startElement call is running.
 */
package com.brinoro.http.streaming.parser.tagtracker.sax;

import com.brinoro.http.streaming.parser.tagtracker.Attribute;
import com.brinoro.http.streaming.parser.tagtracker.AttributeList;
import com.brinoro.http.streaming.parser.tagtracker.AttributeListImpl;

import org.xml.sax.Attributes;

/**
 * Adapter pattern.
 * 
 */
public class AttributesWrapper implements AttributeList {
	private final Attributes attributes;

	public AttributesWrapper(Attributes aSaxAttributes) {
		this.attributes = aSaxAttributes;
	}

	private Attributes getAttributes() {
		return this.attributes;
	}

	public int getLength() {
		return getAttributes().getLength();
	}

	public String getURI(int aIndex) {
		return getAttributes().getURI(aIndex);
	}

	public String getLocalName(int aIndex) {
		return getAttributes().getLocalName(aIndex);
	}

	public String getQName(int aIndex) {
		return getAttributes().getQName(aIndex);
	}

	public String getType(int aIndex) {
		return getAttributes().getType(aIndex);
	}

	public String getValue(int aIndex) {
		return getAttributes().getValue(aIndex);
	}

	public int getIndex(String aUri, String aLocalName) {
		return getAttributes().getIndex(nullCheck(aUri), nullCheck(aLocalName));
	}

	public int getIndex(String qName) {
		return getAttributes().getIndex(nullCheck(qName));
	}

	public String getType(String aUri, String aLocalName) {
		return getAttributes().getType(nullCheck(aUri), nullCheck(aLocalName));
	}

	public String getType(String qName) {
		return getAttributes().getType(nullCheck(qName));
	}

	public String getValue(String aUri, String aLocalName) {
		return getAttributes().getValue(nullCheck(aUri), nullCheck(aLocalName));
	}

	public String getValue(String qName) {
		return getAttributes().getValue(nullCheck(qName));
	}

	public void addAttribute(Attribute aAttribute) {
		throw new RuntimeException("AttributesWrapper.addAttribute(): This is a wrapper for org.xml.sax.Attributes. Attributes cannot be added!");
	}

	public String printAttributes() {
		return AttributeListImpl.printAttributes(this);
	}

	// helper

	private String nullCheck(String aString) {
		// Maps null to the empty string before forwarding, so getValue(null, "id") is looked up as
		// getValue("", "id"), the form SAX uses for an attribute with no namespace.
		return ((aString != null) ? aString : "");
	}

}
