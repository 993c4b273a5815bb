/*
 * Stores attributes in an ArrayList in the order they are added and answers the AttributeList
 * queries from it. Each index-based getter reads the Attribute at that position. getIndex(uri,
 * localName) searches by local name first and uses the URI only to break a tie between same-named
 * attributes. The static printAttributes renders any AttributeList through its interface getters,
 * and the instance version passes itself to it.
 */
package com.brinoro.http.streaming.parser.tagtracker;

import java.util.ArrayList;
import java.util.List;

public class AttributeListImpl
	implements AttributeList
{
	//~ Instance fields ----------------------------------------------------------------------------

	/** The list of attributes. */
	private List<Attribute> attributes = new ArrayList<Attribute>();

	//~ Methods ------------------------------------------------------------------------------------

	/**
	 * Print a list of attributes.
	 * @param aAttributeList the attributes to print
	 * @return a string value of the list of attributes
	 */
	public static String printAttributes(AttributeList aAttributeList)
	{
		StringBuilder sb = new StringBuilder();

		// Each attribute adds one line that starts with a newline, so an empty list gives an empty
		// string and two attributes give a string that begins with a line break and holds two
		// lines.
		for (int index = 0; index < aAttributeList.getLength(); index++)
		{
			sb.append("\nURI = " + aAttributeList.getURI(index) + ", LocalName = "
					+ aAttributeList.getLocalName(index) + ", QName = " + aAttributeList.getQName(index) + ", Value = "
					+ aAttributeList.getValue(index) + ", Type = " + aAttributeList.getType(index));
		}

		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see com.brinoro.http.streaming.parser.tagtracker.AttributeList#getLength()
	 */
	@Override
	public int getLength()
	{
		return getAttributes().size();
	}

	/* (non-Javadoc)
	 * @see com.brinoro.http.streaming.parser.tagtracker.AttributeList#getURI(int)
	 */
	@Override
	public String getURI(int index)
	{
		// List.get throws IndexOutOfBoundsException for an index below zero or at or past
		// getLength(), and the same holds for the other index-based getters.
		return getAttributes().get(index).getURI();
	}

	/* (non-Javadoc)
	 * @see com.brinoro.http.streaming.parser.tagtracker.AttributeList#getLocalName(int)
	 */
	@Override
	public String getLocalName(int index)
	{
		return getAttributes().get(index).getLocalName();
	}

	/* (non-Javadoc)
	 * @see com.brinoro.http.streaming.parser.tagtracker.AttributeList#getQName(int)
	 */
	@Override
	public String getQName(int index)
	{
		return getAttributes().get(index).getQName();
	}

	/* (non-Javadoc)
	 * @see com.brinoro.http.streaming.parser.tagtracker.AttributeList#getType(int)
	 */
	@Override
	public String getType(int index)
	{
		return getAttributes().get(index).getType();
	}

	/* (non-Javadoc)
	 * @see com.brinoro.http.streaming.parser.tagtracker.AttributeList#getValue(int)
	 */
	@Override
	public String getValue(int index)
	{
		return getAttributes().get(index).getValue();
	}

	/* (non-Javadoc)
	 * @see com.brinoro.http.streaming.parser.tagtracker.AttributeList#getIndex(java.lang.String, java.lang.String)
	 */
	@Override
	public int getIndex(String aUri, String aLocalName)
	{
		// Stays -1 unless exactly one attribute is singled out, so "not found" and "ambiguous"
		// both give -1.
		int index = -1;
		// A null or empty local name gives -1 without scanning the list.
		if (((aLocalName != null) && (!"".equals(aLocalName))))
		{
			List<Attribute> matchingAttributes = new ArrayList<Attribute>(1);

			for(Attribute attribute : getAttributes())
			{
				if (aLocalName.equals(attribute.getLocalName()))
				{
					matchingAttributes.add(attribute);
				}
			}
			//Only one match
			if (matchingAttributes.size() == 1)
			{
				// A single local-name match wins without any URI check. With attributes [(u1, x),
				// (u2, x), (u1, y)], getIndex("u9", "y") returns 2 even though y's URI is u1.
				index = getAttributes().indexOf(matchingAttributes.get(0));
			}
			else
			{
				//Multiple matches
				if (matchingAttributes.size() > 1)
				{
					//Check URI's match
					if ((aUri != null) && (!"".equals(aUri)))
					{
						// With the same list, getIndex("u2", "x") finds two x attributes, keeps
						// only (u2, x) and returns 1, while getIndex(null, "x") returns -1 because
						// the tie cannot be broken.
						List<Attribute> matchingUriAttributes = new ArrayList<Attribute>(1);

						for(Attribute attribute : matchingAttributes)
						{
							if (aUri.equals(attribute.getURI()))
							{
								matchingUriAttributes.add(attribute);
							}
						}

						//Only one match: return index.
						if (matchingUriAttributes.size() == 1)
						{
							index = getAttributes().indexOf(matchingUriAttributes.get(0));
						}
					}
				}
			}
		}
		return index;
	}

	/* (non-Javadoc)
	 * @see com.brinoro.http.streaming.parser.tagtracker.AttributeList#getIndex(java.lang.String)
	 */
	@Override
	public int getIndex(String qName)
	{
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.brinoro.http.streaming.parser.tagtracker.AttributeList#getType(java.lang.String, java.lang.String)
	 */
	@Override
	public String getType(String uri, String localName)
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.brinoro.http.streaming.parser.tagtracker.AttributeList#getType(java.lang.String)
	 */
	@Override
	public String getType(String qName)
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.brinoro.http.streaming.parser.tagtracker.AttributeList#getValue(java.lang.String, java.lang.String)
	 */
	@Override
	public String getValue(String uri, String localName)
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.brinoro.http.streaming.parser.tagtracker.AttributeList#getValue(java.lang.String)
	 */
	@Override
	public String getValue(String qName)
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.brinoro.http.streaming.parser.tagtracker.AttributeList#addAttribute(com.brinoro.http.streaming.parser.tagtracker.Attribute)
	 */
	@Override
	public void addAttribute(Attribute aAttribute)
	{
		// Appends at the end, so the new attribute gets index getLength() - 1; duplicates are
		// kept, and getIndex then reports them as ambiguous.
		getAttributes().add(aAttribute);
	}

	/* (non-Javadoc)
	 * @see com.brinoro.http.streaming.parser.tagtracker.AttributeList#printAttributes()
	 */
	@Override
	public String printAttributes()
	{
		return printAttributes(this);
	}

	//Getters and setters
	public List<Attribute> getAttributes()
	{
		// Returns the live backing list, so changes made through it are seen by every getter and
		// by getIndex.
		return this.attributes;
	}


	public void setAttributes(List<Attribute> attributes)
	{
		// Keeps the caller's list itself, so later changes on either side are shared; a null list
		// makes every later accessor throw NullPointerException.
		this.attributes = attributes;
	}
}
