/*
 * Turns bootstrap data, given either as Base64 text or as raw bytes, into parsed bootstrap-info
 * boxes. The bytes are wrapped in an in-memory source and read by an IsoFile, using a box parser
 * configured from a properties resource. The top-level bootstrap boxes are then collected, and
 * parseDetails is called on each one followed by its nested segment-run and fragment-run tables.
 */
package com.brinoro.http.streaming.parser.hds.f4m;

import com.coremedia.iso.BoxParser;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.PropertyBoxParserImpl;
import com.googlecode.mp4parser.MemoryDataSourceImpl;

import java.io.IOException;
import java.util.Base64;
import java.util.List;

public class BootstrapParser {

    private static final String CUSTOM_PROPERTIES = "/com/brinoro/http/streaming/parser/hds/f4m/bootstrap.properties";
    /**
     * Built once and shared by every parse call.
     */
    private static final BoxParser BOX_PARSER = new PropertyBoxParserImpl(CUSTOM_PROPERTIES);

    public static List<AbstBootstrapInfoBox> parse(String base64String) throws IOException {
        // Surrounding whitespace is trimmed first. The basic decoder rejects any other character
        // outside the Base64 alphabet with an IllegalArgumentException.
        byte[] decodedBytes = Base64.getDecoder().decode(base64String.trim());
        return parse(decodedBytes);
    }

    public static List<AbstBootstrapInfoBox> parse(byte[] bytes) throws IOException {
        IsoFile isoFile = initIsoParser(bytes);
        List<AbstBootstrapInfoBox> boxes = isoFile.getBoxes(AbstBootstrapInfoBox.class);
        for (AbstBootstrapInfoBox abstBox : boxes) {
            // The parent must be parsed first, because its run-table lists are null until then.
            abstBox.parseDetails();
            for (AsrtSegmentRunTableBox asrtBox : abstBox.getSegmentRunTableEntries()) {
                asrtBox.parseDetails();
            }
            for (AfrtFragmentRunTableBox afrtBox: abstBox.getFragmentRunTableEntries()) {
                afrtBox.parseDetails();
            }
        }
        return boxes;
    }

    private static IsoFile initIsoParser(byte[] byteArray) throws IOException {
        return new IsoFile(new MemoryDataSourceImpl(byteArray), BOX_PARSER);
    }
}
