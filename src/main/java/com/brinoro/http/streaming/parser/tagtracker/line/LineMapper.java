package com.brinoro.http.streaming.parser.tagtracker.line;

import com.brinoro.http.streaming.parser.ParserException;
import com.brinoro.http.streaming.parser.tagtracker.AttributeList;
import com.brinoro.http.streaming.parser.tagtracker.TagStack;
import com.brinoro.http.streaming.parser.tagtracker.TagTracker;
import com.brinoro.http.streaming.parser.tagtracker.TagTrackerLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

/**
 * Class LineMapper takes an implementation of the LineReader class to read
 * a text stream and map the contents to objects based on virtual tags,
 * which the line reader reports as element events to a tag tracker network.
 */
public abstract class LineMapper<T> implements LineHandler {

    /**
     * Instance line reader
     */
    private final LineReader lineReader;
	
    /**
     * Built during field initialization, before the constructor body sets lineReader. So
     * createLineTrackerNetwork runs before any subclass field is set.
     */
    private TagStack tagStack = new TagStack() {
    		
			@Override
			public TagTracker createTagTrackerNetwork() {
				return createLineTrackerNetwork();
			}
		};

    public LineMapper(LineReader aLineReader) {
    	lineReader = aLineReader;
    }
	
    public void initialize() {
    	// Turns trace logging on. Nothing in this class turns it off again.
    	TagTrackerLog.setDoTraceLogging(true);
    }
    
	@Override
	public void characters(char[] ch, int start, int length) {
		getTagStack().characters(ch, start, length);
		
	}
	
	abstract public TagTracker createLineTrackerNetwork();
	
	public Object fromLines(InputStream in) throws ParserException {
		// Playlists are UTF-8 text.
		return fromLines(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
	}
	
	public Object fromLines(String aString) throws ParserException {
		return fromLines(new BufferedReader(new StringReader(aString)));		
	}
	
	public Object fromLines(BufferedReader aBufferedReader) throws ParserException {
		
		// Set the line handler
    	getLineReader().setLineHandler(this);

		// Start parsing
    	try {
        	// Events from the reader come back to this mapper, which passes them on to the tag
        	// stack.
        	getLineReader().parse(aBufferedReader);    		
    	} catch (RuntimeException re) {
    		// Covers IOExceptions that LineReader wraps as RuntimeException, as well as failures
    		// inside trackers. The cause is kept.
    		throw new ParserException("HLS parser error: " + re.getMessage(), re);
    	}

		//Return object reconstructed during parsing.
		return this.getMappedObject();
	}
	
	/**
	 * Called once parsing finishes. It returns whatever the trackers built.
	 */
	abstract public T getMappedObject();
	

    /**
     * Start parsing this element.
     */
	@Override
    public void startElement(String namespaceURI, String localName, String qName, AttributeList attr)
    {
		getTagStack().startElement(namespaceURI, localName, qName, attr);
    }	
    
    /**
     * End parsing this element.
     */
	@Override
    public void endElement(String namespaceURI, String localName, String qName)
    {
		getTagStack().endElement(namespaceURI, localName, qName);
    }	
	
    protected LineReader getLineReader()
    {
        return lineReader;
    }

	private TagStack getTagStack() {
		return tagStack;
	}
}
