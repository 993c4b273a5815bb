package com.brinoro.http.streaming.parser.hls;

import com.brinoro.http.streaming.parser.tagtracker.Attribute;
import com.brinoro.http.streaming.parser.tagtracker.AttributeList;
import com.brinoro.http.streaming.parser.tagtracker.AttributeListImpl;
import com.brinoro.http.streaming.parser.tagtracker.line.LineReader;

public class M3uLineReader extends LineReader {

    private String currentTag;

    @Override
    protected void parseLine(String line) {
        // Only lines starting with "#EXT" are tags, and every other line, comments and blank lines
        // included, is content of the open tag. Closing the previous tag first fires its onEnd
        // with that content. For the first tag the name passed is null.
        if (line.startsWith("#EXT")) {
            getLineHandler().endElement(null, getCurrentTag(), null);
            parseTag(line);
        } else {
            parseContent(line);
        }
    }

    @Override
    protected void endOfFile() {
        // Closes the last tag so that its content, such as the final segment URL, is delivered.
        getLineHandler().endElement(null, getCurrentTag(), null);
    }

    private void parseTag(String line) {
        // All the text after the first colon becomes attributes. "#EXTM3U" or an empty value
        // passes a null list.
        String[] tagAndAttributes = line.split(":", 2);
        setCurrentTag(tagAndAttributes[0]);

        AttributeList tagAttributes = null;
        if (tagAndAttributes.length > 1 && !"".equals(tagAndAttributes[1])) {
            tagAttributes = parseAttributes(tagAndAttributes[1]);
        }
        getLineHandler().startElement(null, getCurrentTag(), null, tagAttributes);
    }

    private AttributeList parseAttributes(String attributesString) {
        AttributeList tagAttributes = new AttributeListImpl();

        // Splits on the commas outside quotes, so CODECS="a,b" stays one attribute.
        String[] listOfAttributes = attributesString.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
        for (String attributeString : listOfAttributes) {
            if(attributeString.contains("=")){
                String[] nameAndValue = attributeString.split("=", 2);
                if(nameAndValue.length > 1) {
                    Attribute attribute = new Attribute();
                    attribute.setLocalName(nameAndValue[0]);
                    attribute.setValue(nameAndValue[1]);
                    tagAttributes.addAttribute(attribute);
                } else {
                    Attribute attribute = new Attribute();
                    attribute.setValue(attributeString);
                    tagAttributes.addAttribute(attribute);
                }
            } else {
                //It is a attribute without specified name. The name can be inferred especially when it is
                //the first one in a tag, based on the namespace specification. i.e. #EXT-X-MEDIA-SEQUENCE:15437
                //Here the attribute name is not present. Namespaces known names would help.
                Attribute attribute = new Attribute();
                attribute.setValue(attributeString);
                tagAttributes.addAttribute(attribute);
            }
        }
        return tagAttributes;
    }

    private void parseContent(String line) {
        getLineHandler().characters(line.toCharArray(), 0, line.length());
    }

    public String getCurrentTag() {
        return currentTag;
    }

    public void setCurrentTag(String currentTag) {
        this.currentTag = currentTag;
    }
}
