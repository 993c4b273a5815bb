/*
 * A node in a tree of trackers keyed by element local name. track registers a tracker under a
 * slash-separated path and creates plain intermediate nodes as needed. TagStack walks the tree as
 * elements open, and start and end run the onStart and onEnd hooks around pushing and popping this
 * tracker.
 */
package com.brinoro.http.streaming.parser.tagtracker;

import java.io.CharArrayWriter;
import java.util.HashMap;
import java.util.Map;

public class TagTracker
{
	//~ Instance fields ----------------------------------------------------------------------------

	private Map<String, TagTracker> childTrackers = new HashMap<String, TagTracker>();
	private String trackedTag;
	private boolean cutSubTree = false;

	//~ Methods ------------------------------------------------------------------------------------

	protected Map<String, TagTracker> getChildTrackers()
	{
		return childTrackers;
	}


	public void start(String namespaceURI, String localName, String qName, AttributeList attr, TagStack aTagStack)
	{
		onStart(namespaceURI, localName, qName, attr, aTagStack);
		// onStart runs while the parent is still on top; the push afterwards deactivates the
		// parent.
		aTagStack.push(this);
	}


	public void end(
		String namespaceURI, String localName, String qualifiedName, CharArrayWriter contents, TagStack tagStack)
	{
		onEnd(namespaceURI, localName, qualifiedName, contents, tagStack);
		// onEnd sees the buffered text before the pop, and the pop reactivates the parent.
		tagStack.pop();
	}


	public void onStart(
		String namespaceURI, String localName, String qualifiedName, AttributeList attributeList, TagStack tagStack)
	{
	}


	public void onEnd(
		String namespaceURI, String localName, String qualifiedName, CharArrayWriter contents, TagStack tagStack)
	{
	}


	public void onDeactivate()
	{
	}


	public void onReactivate()
	{
	}


	public void track(String tagName, TagTracker subTagTracker)
	{
		subTagTracker.setTrackedTag(tagName);

		// track("a/b/c", t) splits off "a", creates or reuses a plain child for it, and recurses
		// with "b/c" and then "c", where t is stored; t's tracked tag is overwritten at each level
		// and ends as "c". A leading slash, as in "/a", is dropped first, and registering the same
		// last segment again replaces the earlier tracker.
		int slashOffset = tagName.indexOf("/");

		//No slash exists.
		if (slashOffset < 0)
		{
			//Map sub-tracker to name.
			getChildTrackers().put(tagName, subTagTracker);
		}
		else if (slashOffset == 0)
		{
			//Remove leading slash and call tracker.
			track(tagName.substring(1), subTagTracker);
		}
		else
		{
			//Split the tag name and recursively call tracker
			String topTagName = tagName.substring(0, slashOffset);
			String remainderOfTagName = tagName.substring(slashOffset + 1);
			TagTracker child = getChildTrackers().get(topTagName);

			if (child == null)
			{
				child = new TagTracker();
				getChildTrackers().put(topTagName, child);
			}

			child.track(remainderOfTagName, subTagTracker);
		}
	}


	public TagTracker getChildTracker(String aTagName)
	{
		TagTracker childTracker = null;

		if (!isCutSubTree())
		{
			// Once cut, this returns null for every name, so TagStack skips all elements below
			// this one.
			childTracker = getChildTrackers().get(aTagName);
		}

		return childTracker;
	}


	protected void setTrackedTag(String trackedTag)
	{
		this.trackedTag = trackedTag;
	}


	public void cutSubTree()
	{
		setCutSubTree(true);
	}

	//Getters and setters
	private boolean isCutSubTree()
	{
		return this.cutSubTree;
	}


	private void setCutSubTree(boolean cutSubTree)
	{
		this.cutSubTree = cutSubTree;
	}


	@Override
	public String toString()
	{
		return "TagTracker{" + "trackedTag = " + this.trackedTag + "}";
	}
}
