/*
 * Reads a bootstrap-info full box. After the version and flags, it walks the buffer field by field
 * in a fixed order, filling header values, two string tables and the nested segment-run and
 * fragment-run tables. The nested tables are parsed in place from the same buffer, so each reader
 * leaves the shared position where the next one starts. A copy of the raw bytes is kept so
 * getContentSize and getContent can write the box back out. The lists stay null until
 * _parseDetails has run.
 */
package com.brinoro.http.streaming.parser.hds.f4m;

import com.coremedia.iso.IsoTypeReader;
import com.googlecode.mp4parser.AbstractFullBox;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AbstBootstrapInfoBox extends AbstractFullBox {

    /**
     * Raw box bytes captured at parse time. Both getContentSize and getContent dereference it, so
     * calling either before parsing throws a NullPointerException.
     */
    private byte[] content;
    private long bootstrapinfoVersion;
    private int profile;
    private int live;
    private int update;
    private int reserved;
    private long timeScale;
    private long currentMediaTime;
    private long smpteTimeCodeOffset;
    private String movieIdentifier;
    private int serverEntryCount;
    private List<String> serverEntryTable;
    private int qualityEntryCount;
    private List<String> qualityEntryTable;
    private String drmData;
    private String metaData;
    private int segmentRunTableCount;
    private List<AsrtSegmentRunTableBox> segmentRunTableEntries;
    private int fragmentRunTableCount;
    private List<AfrtFragmentRunTableBox> fragmentRunTableEntries;

    public AbstBootstrapInfoBox(String type) {
        super(type);
    }

    @Override
    protected long getContentSize() {
        return content.length;
    }

    @Override
    protected void getContent(ByteBuffer byteBuffer) {
        // Copying the range from 0 to the full length yields the whole array, which is written at
        // the target buffer's current position.
        byteBuffer.put(Arrays.copyOfRange(content, 0, content.length));
    }

    @Override
    protected void _parseDetails(ByteBuffer content) {
        // Clones the buffer's entire backing array, not just its remaining bytes, before any read
        // moves the position.
        this.content = content.array().clone();
        parseVersionAndFlags(content);
        bootstrapinfoVersion = IsoTypeReader.readUInt32(content);
        // profile, live, update and reserved share one byte
        long temp = IsoTypeReader.readUInt8(content);
        // The top two bits of the byte become the profile, a value from 0 to 3; for example, 0xC0
        // gives 3.
        profile = (int) (temp >> 6);
        live = ((int) (temp & 0x2fL) >> 5) + 1;
        update = ((int) (temp & 0x1fL) >> 4) + 1;
        reserved = (int) (temp & 0xfL) + 1;
        timeScale = IsoTypeReader.readUInt32(content);
        currentMediaTime = IsoTypeReader.readUInt64(content);
        smpteTimeCodeOffset = IsoTypeReader.readUInt64(content);
        // Each string is read up to its terminator, so its length decides where every later field
        // starts.
        movieIdentifier = IsoTypeReader.readString(content);
        // Counts are single unsigned bytes, so each table holds 0 to 255 entries. A zero count
        // still leaves an empty list rather than null.
        serverEntryCount = IsoTypeReader.readUInt8(content);
        serverEntryTable = new ArrayList<>();
        for (int i=0; i < serverEntryCount; i++) {
            serverEntryTable.add(IsoTypeReader.readString(content));
        }
        qualityEntryCount = IsoTypeReader.readUInt8(content);
        qualityEntryTable = new ArrayList<>();
        for (int i=0; i < qualityEntryCount; i++) {
            qualityEntryTable.add(IsoTypeReader.readString(content));
        }
        drmData = IsoTypeReader.readString(content);
        metaData = IsoTypeReader.readString(content);
        segmentRunTableCount = IsoTypeReader.readUInt8(content);
        segmentRunTableEntries = new ArrayList<>();
        // Each nested run table reads its own size and type header from the shared buffer. These
        // loops must therefore run after the metadata strings, and segment tables must come before
        // fragment tables.
        for (int i=0; i < segmentRunTableCount; i++) {
            AsrtSegmentRunTableBox asrt = new AsrtSegmentRunTableBox("asrt");
            asrt._parseDetails(content);
            segmentRunTableEntries.add(asrt);
        }
        fragmentRunTableCount = IsoTypeReader.readUInt8(content);
        fragmentRunTableEntries = new ArrayList<>();
        for (int i=0; i < fragmentRunTableCount; i++) {
            AfrtFragmentRunTableBox afrt = new AfrtFragmentRunTableBox("afrt");
            afrt._parseDetails(content);
            fragmentRunTableEntries.add(afrt);
        }
    }

    /**
     * Returns the internal list itself, which is null before parsing. BootstrapParser walks it to
     * finish each nested box.
     */
    public List<AsrtSegmentRunTableBox> getSegmentRunTableEntries() {
        return segmentRunTableEntries;
    }

    public List<AfrtFragmentRunTableBox> getFragmentRunTableEntries() {
        return fragmentRunTableEntries;
    }

    public long getTimeScale() {
        return timeScale;
    }

    @Override
    public String toString() {
        return "AbstBootstrapInfoBox{" +
                ", bootstrapinfoVersion=" + bootstrapinfoVersion +
                ", profile=" + profile +
                ", live=" + live +
                ", update=" + update +
                ", reserved=" + reserved +
                ", timeScale=" + timeScale +
                ", currentMediaTime=" + currentMediaTime +
                ", smpteTimeCodeOffset=" + smpteTimeCodeOffset +
                ", movieIdentifier='" + movieIdentifier + '\'' +
                ", serverEntryCount=" + serverEntryCount +
                ", serverEntryTable=" + serverEntryTable +
                ", qualityEntryCount=" + qualityEntryCount +
                ", qualityEntryTable=" + qualityEntryTable +
                ", drmData='" + drmData + '\'' +
                ", metaData='" + metaData + '\'' +
                ", segmentRunTableCount=" + segmentRunTableCount +
                ", segmentRunTableEntries=" + segmentRunTableEntries +
                ", fragmentRunTableCount=" + fragmentRunTableCount +
                ", fragmentRunTableEntries=" + fragmentRunTableEntries +
                '}';
    }
}
