package com.brinoro.http.streaming.parser.tagtracker.line;

import com.brinoro.http.streaming.parser.tagtracker.TagStack;
import com.brinoro.http.streaming.parser.tagtracker.TagTracker;

import java.io.CharArrayWriter;

/**
 * Stays on the stack after its element ends, so the following tags are looked up among its
 * children until something else pops it.
 */
public class MultiLineTracker extends TagTracker {

	// Does not pop the tracker, so it stays active after the element ends.
	@Override
	public void end(String namespaceURI, String localName,
			String qualifiedName, CharArrayWriter contents, TagStack tagStack) {
		onEnd(namespaceURI, localName, qualifiedName, contents, tagStack);
	}

}
