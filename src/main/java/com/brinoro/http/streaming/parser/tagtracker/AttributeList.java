package com.brinoro.http.streaming.parser.tagtracker;

/**
 * Access to attributes by position (0 to getLength() - 1) or by name, plus addAttribute so the
 * list can be built one attribute at a time.
 */
public interface AttributeList {
	int getLength();

	String getURI(int index);

	String getLocalName(int index);

	String getQName(int index);

	String getType(int index);

	String getValue(int index);

	int getIndex(String uri, String localName);

	int getIndex(String qName);

	String getType(String uri, String localName);

	String getType(String qName);

	String getValue(String uri, String localName);

	String getValue(String qName);
	/**
	 * Add an attribute to the list.
	 * @param aAttribute the new attribute
	 */
	void addAttribute(Attribute aAttribute);
	/**
	 * Print the current list of attributes.
	 * @return a string value of the current attribute list
	 */
	String printAttributes();
}
