/*
 * Tag tracker that keeps a private reference to a parent tracker given to its one-argument
 * constructor; the no-argument constructor leaves it null, and all tracking behavior is inherited
 * unchanged from TagTracker.
 */
package com.brinoro.http.streaming.parser.tagtracker;

class JumpTagTracker extends TagTracker
{
	//~ Instance fields ----------------------------------------------------------------------------

	private TagTracker parent;

	//~ Constructors -------------------------------------------------------------------------------

	public JumpTagTracker()
	{
	}


	public JumpTagTracker(TagTracker aParentTracker)
	{
		setParent(aParentTracker);
	}

	//~ Methods ------------------------------------------------------------------------------------

	private TagTracker getParent()
	{
		return parent;
	}


	private void setParent(TagTracker newParent)
	{
		this.parent = newParent;
	}
}
