package com.brinoro.http.streaming.parser.tagtracker;

/**
 * One attribute of a tag, as AttributeListImpl holds it. Parts that are not set stay null.
 */
public class Attribute
{
	private String uri;
	private String localName;
	private String qName;
	private String type;
	private String value;

	public String getURI()
	{
		return uri;
	}

	public void setURI(String uri)
	{
		this.uri = uri;
	}

	public String getLocalName()
	{
		return localName;
	}

	public void setLocalName(String localName)
	{
		this.localName = localName;
	}

	public String getQName()
	{
		return qName;
	}

	public void setQName(String qName)
	{
		this.qName = qName;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
}
