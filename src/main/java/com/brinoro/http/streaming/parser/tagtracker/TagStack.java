/*
 * Drives a tree of TagTrackers from element events. The top of the stack is the active tracker:
 * startElement asks it for a child tracker by local name and pushes either that child or a
 * skipping tracker, and endElement lets the top tracker finish. Character data collects in one
 * shared buffer that is handed to the ending tracker. Push and pop tell the trackers they cover or
 * uncover through onDeactivate and onReactivate.
 */
package com.brinoro.http.streaming.parser.tagtracker;

import java.io.CharArrayWriter;
import java.util.Stack;

public abstract class TagStack
{
	//~ Instance fields ----------------------------------------------------------------------------

	private Stack<TagTracker> stack = new Stack<TagTracker>();
	private CharArrayWriter contents = new CharArrayWriter();

	//~ Constructors -------------------------------------------------------------------------------

	public TagStack()
	{
		// Runs from the constructor, so a subclass's createTagTrackerNetwork executes before that
		// subclass's own field initializers and must not rely on them.
		initialize();
	}

	//~ Methods ------------------------------------------------------------------------------------

	private static SkippingTagTracker makeSkippingTracker(String aSkippedTag)
	{
		return new SkippingTagTracker(aSkippedTag);
	}


	public void characters(char ch[], int start, int length)
	{
		// Appends without clearing; only startElement resets. For <a>x<b>y</b>z</a>, b's end sees
		// "y" and a's end sees "yz", because x was cleared when b started.
		contents.write(ch, start, length);
	}


	private void initialize()
	{
		if (TagTrackerLog.isDoTraceLogging())
		{
			TagTrackerLog.trace("Creating the tag tracker network.");
		}

		TagTracker topTracker = createTagTrackerNetwork();
		push(topTracker);

		if (TagTrackerLog.isDoTraceLogging())
		{
			TagTrackerLog.trace("Tag tracker network created.");
		}
	}


	public abstract TagTracker createTagTrackerNetwork();


	public void startElement(String namespaceURI, String localName, String qName, AttributeList attr)
	{
		contents.reset();

		TagTracker activeTagTracker = peek();

		TagTracker subTagTracker = activeTagTracker.getChildTracker(localName);

		if (subTagTracker == null)
		{

			//If tracker == null add skipping tracker.
			//	If it exits then skipping until it returns to the previous level.
			if (TagTrackerLog.isDoTraceLogging())
			{
				TagTrackerLog.trace("Skipping tag: [" + localName + "]");
			}

			// Pushed directly rather than through start, so its onStart is not called; its end
			// still runs onEnd and pops it.
			push(makeSkippingTracker(localName));
		}
		else
		{
			if (TagTrackerLog.isDoTraceLogging())
			{
				TagTrackerLog.trace("Tracking tag: [" + localName + "]");
				TagTrackerLog.trace("Deactivating current tracker.");
				TagTrackerLog.trace("Sending start event to [" + localName + "] tracker.");
				}
			
			subTagTracker.start(namespaceURI, localName, qName, attr, this);
		}
	}


	public void endElement(String namespaceURI, String localName, String qName)
	{
		TagTracker activeTagTracker = peek();

		if (TagTrackerLog.isDoTraceLogging())
		{
			TagTrackerLog.trace("Finished tracking tag: [" + localName + "]");
		}

		// The tracker decides whether to pop: the base TagTracker pops itself, while
		// MultiLineTracker stays on the stack.
		activeTagTracker.end(namespaceURI, localName, qName, contents, this);
	}

	//Stack functions
	public void push(TagTracker aTagTracker)
	{
		//Deactivate current top.
		TagTracker activeTracker = peek();
		// peek gives null on an empty stack, so the first push from initialize has nothing to
		// deactivate.
		if (activeTracker != null)
		{
			activeTracker.onDeactivate();

		}
		getStack().push(aTagTracker);
	}


	public void pop()
	{
		getStack().pop();

		//Reactivate new top.
		TagTracker activeTracker = peek();
		if (activeTracker != null)
		{
			if (TagTrackerLog.isDoTraceLogging())
			{
				TagTrackerLog.trace("Reactivating previous tag tracker.");
			}
			activeTracker.onReactivate();
		}
	}


	public TagTracker peek()
	{
		// Returns null for an empty stack instead of throwing, which push and pop rely on.
		TagTracker top = null;

		if (getStack().size() > 0)
		{
			top = getStack().peek();
		}

		return top;
	}

	//Getters and setters
	private Stack<TagTracker> getStack()
	{
		return this.stack;
	}
}
