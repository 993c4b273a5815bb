/*
 * Sits on the stack for an element that has no registered tracker and only writes trace messages.
 * It registers no children, so every element nested inside is skipped the same way until the
 * skipped element closes.
 */
package com.brinoro.http.streaming.parser.tagtracker;

import java.io.CharArrayWriter;

class SkippingTagTracker extends TagTracker
{
	//~ Constructors -------------------------------------------------------------------------------

	public SkippingTagTracker(String aNameOfSkippedTag)
	{
		// The label feeds only toString, giving "Skipping tag foo" for an element named foo.
		setTrackedTag("Skipping tag " + aNameOfSkippedTag);
	}

	//~ Methods ------------------------------------------------------------------------------------

	@Override
	public void onStart(
		String namespaceURI, String localName, String qualifiedName, AttributeList attributeList, TagStack tagStack)
	{
		if (TagTrackerLog.isDoTraceLogging())
		{
			TagTrackerLog.trace("Skipping tag: [" + localName + "]");
		}
	}


	@Override
	public void onEnd(String namespaceURI, String localName, String qualifiedName, CharArrayWriter contents,
		TagStack tagStack)
	{
		if (TagTrackerLog.isDoTraceLogging())
		{
			TagTrackerLog.trace("Finished skipping tag: [" + localName + "]");
		}
	}
}
