/*
 * Feeds a text source line by line to the abstract parseLine and then calls endOfFile once.
 * Subclasses turn lines into events on the LineHandler, which must be set with setLineHandler
 * before parsing.
 */
package com.brinoro.http.streaming.parser.tagtracker.line;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

public abstract class LineReader {

	private LineHandler lineHandler;
	
	public LineReader() {}

    public void parse(InputStream aInputStream)
    {
        // Playlists are UTF-8 text.
        BufferedReader reader = new BufferedReader(new InputStreamReader(aInputStream, StandardCharsets.UTF_8));

        parse(reader);
    }

    public void parse(String aString)
    {
    	BufferedReader reader = new BufferedReader(new StringReader(aString));
        
        parse(reader);
    }

    public void parse(BufferedReader aBufferedReader)
    {
        String line = null;

        try
        {
        	// readLine strips the line terminator and returns null at the end of input; the reader
        	// is not closed here.
        	while ((line = aBufferedReader.readLine()) != null)
            {
                parseLine(line);
            }
            
        	endOfFile();
        }
        catch (IOException ex)
        {
            // Read failures are rethrown unchecked with the IOException as cause, and endOfFile is
            // then not called.
            throw new RuntimeException(
                    "Error in LineReader.parse(BufferedReader):" + 
                    " Exception while reading line: ", ex);
        }
    }
    
    abstract protected void parseLine(String line);
        
    abstract protected void endOfFile();

	protected LineHandler getLineHandler() {
		return lineHandler;
	}

	public void setLineHandler(LineHandler lineHandler) {
		this.lineHandler = lineHandler;
	}	
}
