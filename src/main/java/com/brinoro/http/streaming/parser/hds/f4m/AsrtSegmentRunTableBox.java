/*
 * Parses a segment-run table nested in the bootstrap box. It reads its own size and type header,
 * an optional 64-bit extended size, version and flags, the quality URL modifiers, and then pairs
 * of first-segment number and fragments-per-segment. The parent box supplies the shared buffer
 * positioned at this table, and parsing leaves the position just past the last entry, where the
 * next table begins.
 */
package com.brinoro.http.streaming.parser.hds.f4m;

import com.coremedia.iso.IsoTypeReader;
import com.googlecode.mp4parser.AbstractFullBox;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AsrtSegmentRunTableBox extends AbstractFullBox {

    private long totalSize;
    private String boxType;
    private long extendedSize;
    private int qualityEntryCount;
    private List<String> qualitySegmentUrlModifiers;
    private long segmentRunEntryCount;
    private List<SegmentRunEntry> segmentRunEntryTable;
    private int fragmentRunTableCount;
    private List<String> fragmentRunTableEntries;


    public AsrtSegmentRunTableBox(String type) {
        super(type);
    }

    @Override
    protected long getContentSize() {
        // Removes the header length from the total: 16 bytes when the size field is 1 and an
        // extended size follows, otherwise 8. For example, a totalSize of 32 gives 24.
        return extendedSize - (totalSize == 0x01 ? 0x10 : 0x08);
    }

    @Override
    protected void getContent(ByteBuffer byteBuffer) {

    }

    @Override
    protected void _parseDetails(ByteBuffer content) {
        totalSize = IsoTypeReader.readUInt32(content);
        boxType = IsoTypeReader.read4cc(content);
        if (totalSize == 0x01) {
            extendedSize = IsoTypeReader.readUInt64(content);
        } else {
            extendedSize = totalSize;
        }
        parseVersionAndFlags(content);
        // A single unsigned byte, so there are 0 to 255 modifier strings; each one's length moves
        // the position for the entry count.
        qualityEntryCount = IsoTypeReader.readUInt8(content);
        qualitySegmentUrlModifiers = new ArrayList<>();
        for (int i=0; i < qualityEntryCount; i++) {
            qualitySegmentUrlModifiers.add(IsoTypeReader.readString(content));
        }
        segmentRunEntryCount = IsoTypeReader.readUInt32(content);
        segmentRunEntryTable = new ArrayList<>();
        for (int i=0; i < segmentRunEntryCount; i++) {
            SegmentRunEntry sre = new SegmentRunEntry();
            // Each entry is exactly two unsigned 32-bit values (eight bytes) with no conditional
            // fields, so the run occupies count times eight bytes.
            sre.setFirstSegment(IsoTypeReader.readUInt32(content));
            sre.setFragmentsPerSegment(IsoTypeReader.readUInt32(content));
            segmentRunEntryTable.add(sre);
        }
    }

    public List<SegmentRunEntry> getSegmentRunEntryTable() {
        return segmentRunEntryTable;
    }

    @Override
    public String toString() {
        return "\nAsrtSegmentRunTableBox{" +
                "qualityEntryCount=" + qualityEntryCount +
                ", qualitySegmentUrlModifiers=" + qualitySegmentUrlModifiers +
                ", segmentRunEntryCount=" + segmentRunEntryCount +
                ", segmentRunEntryTable=" + segmentRunEntryTable +
                ", fragmentRunTableCount=" + fragmentRunTableCount +
                ", fragmentRunTableEntries=" + fragmentRunTableEntries +
                "}\n";
    }

    /**
     * A non-static inner class tied to its owning table, filled only through its setters while the
     * table is parsed.
     */
    public class SegmentRunEntry {

        private long firstSegment;
        private long fragmentsPerSegment;

        public long getFirstSegment() {
            return firstSegment;
        }

        public void setFirstSegment(long aFirstSegment) {
            firstSegment = aFirstSegment;
        }

        public long getFragmentsPerSegment() {
            return fragmentsPerSegment;
        }

        public void setFragmentsPerSegment(long aFragmentsPerSegment) {
            fragmentsPerSegment = aFragmentsPerSegment;
        }

        @Override
        public String toString() {
            return "\nSegmentRunEntry{" +
                    "firstSegment=" + firstSegment +
                    ", fragmentsPerSegment=" + fragmentsPerSegment +
                    "}\n";
        }
    }
}
