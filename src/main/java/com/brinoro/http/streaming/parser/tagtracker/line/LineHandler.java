/*
 * Receives element and character events from a LineReader subclass; LineMapper implements it by
 * forwarding each call to its TagStack.
 */
package com.brinoro.http.streaming.parser.tagtracker.line;

import com.brinoro.http.streaming.parser.tagtracker.AttributeList;

public interface LineHandler {
    
    void startElement(String namespaceURI, String localName, String qName, AttributeList attr);
    void endElement(String namespaceURI, String localName, String qName);
    void characters(char ch[], int start, int length);
}
