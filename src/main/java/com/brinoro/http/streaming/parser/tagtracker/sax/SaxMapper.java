/*
 * Parses XML with a single SAX XMLReader and maps it to a result object of type T. The constructor
 * creates the reader and switches off external entities and DTD loading where the parser supports
 * those features. The reader delivers events to this handler, which forwards them to a TagStack
 * whose tracker network comes from the subclass's createSaxTrackerNetwork. After parsing, fromXML
 * returns whatever getMappedObject yields, so subclasses build their result in the trackers and
 * expose it there.
 */
package com.brinoro.http.streaming.parser.tagtracker.sax;

import com.brinoro.http.streaming.parser.ParserException;
import com.brinoro.http.streaming.parser.tagtracker.TagStack;
import com.brinoro.http.streaming.parser.tagtracker.TagTracker;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public abstract class SaxMapper<T> extends DefaultHandler {
	/**
	 * An anonymous subclass, so the TagStack obtains its trackers from this mapper's abstract
	 * factory method.
	 */
	private TagStack tagStack = new TagStack() {
		public TagTracker createTagTrackerNetwork() {
			return SaxMapper.this.createSaxTrackerNetwork();
		}
	};
	private XMLReader xmlReader;

	public SaxMapper() {
		initialize();
	}

	public void initialize() {
		try {
			XMLReader reader = XMLReaderFactory.createXMLReader();
			// do not resolve external entities or DTDs
			disableFeature(reader, "http://xml.org/sax/features/external-general-entities");
			disableFeature(reader, "http://xml.org/sax/features/external-parameter-entities");
			disableFeature(reader, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
			setXmlReader(reader);
		} catch (SAXException ex) {
			throw new RuntimeException(
					"Error in SaxMapper.initialize(): Could not create XMLReader: ", ex);
		}
	}

	private static void disableFeature(XMLReader aReader, String aFeature) {
		try {
			// A parser that does not know a feature throws SAXNotRecognizedException or
			// SAXNotSupportedException, both of which are SAXExceptions; these are swallowed so
			// that creating the reader still succeeds.
			aReader.setFeature(aFeature, false);
		} catch (SAXException ex) {
			// feature not supported by this parser
		}
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		getTagStack().characters(ch, start, length);
	}

	/**
	 * Should create a network of TagTrackers.
	 * 
	 * @return Returns the first TagTracker in the network.
	 */
	public abstract TagTracker createSaxTrackerNetwork();

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attr) throws SAXException {
		// Wraps the SAX attributes so the tag stack sees them as an AttributeList.
		getTagStack().startElement(namespaceURI, localName, qName, new AttributesWrapper(attr));
	}

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		getTagStack().endElement(namespaceURI, localName, qName);
	}

	// XML to model

	public Object fromXML(InputStream in) throws ParserException {
		return fromXML(new InputSource(in));
	}

	public Object fromXML(Reader in) throws ParserException {
		return fromXML(new InputSource(in));
	}

	public Object fromXML(String aXMLString) throws ParserException {
		return fromXML(new StringReader(aXMLString));
	}

	/**
	 * Synchronized because every call shares the one reader and the one tag stack. IO, runtime and
	 * SAX failures are rethrown as ParserException carrying the original message and cause.
	 */
	private synchronized Object fromXML(InputSource in) throws ParserException {
		getXmlReader().setContentHandler(this);
		try {
			getXmlReader().parse(in);
		} catch (IOException| RuntimeException |  SAXException e) {
			throw new ParserException(e.getMessage(), e);
		}
		return getMappedObject();
	}

	public abstract T getMappedObject();

	// getter, setter

	/**
	 * @return Returns the xmlReader.
	 */
	protected XMLReader getXmlReader() {
		return xmlReader;
	}

	/**
	 * @param aXmlReader
	 *            The xmlReader to set.
	 */
	protected void setXmlReader(XMLReader aXmlReader) {
		this.xmlReader = aXmlReader;
	}

	private TagStack getTagStack() {
		return tagStack;
	}
}
