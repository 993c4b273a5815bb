/*
 * Parses a fragment-run table nested in the bootstrap box. It reads its own size and
 * four-character type, an optional 64-bit extended size, version and flags, the time scale, the
 * quality URL modifiers, and then a run of fragment entries. Each entry holds a first fragment
 * number, its start timestamp and a duration, plus a discontinuity byte that is present only when
 * the duration is zero. The parent box drives parsing by passing its buffer already positioned at
 * this table.
 */
package com.brinoro.http.streaming.parser.hds.f4m;

import com.coremedia.iso.IsoTypeReader;
import com.googlecode.mp4parser.AbstractFullBox;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AfrtFragmentRunTableBox extends AbstractFullBox {

    private long totalSize;
    private String boxType;
    private long extendedSize;
    private long timeScale;
    private int qualityEntryCount;
    private List<String> qualitySegmentUrlModifiers;
    private long fragmentRunEntryCount;
    private List<FragmentRunEntry> fragmentRunEntryTable;

    public AfrtFragmentRunTableBox(String type) {
        super(type);
    }

    @Override
    protected long getContentSize() {
        // Subtracts the header length: 16 bytes (size, type and extended size) when the size field
        // is 1, otherwise 8. For example, a totalSize of 48 gives 40.
        return extendedSize - (totalSize == 0x01 ? 0x10 : 0x08);
    }

    @Override
    protected void getContent(ByteBuffer byteBuffer) {

    }

    @Override
    protected void _parseDetails(ByteBuffer content) {
        totalSize = IsoTypeReader.readUInt32(content);
        boxType = IsoTypeReader.read4cc(content);
        // A size field of 1 means the real size follows as a 64-bit value; any other value is
        // itself the size.
        if (totalSize == 0x01) {
            extendedSize = IsoTypeReader.readUInt64(content);
        } else {
            extendedSize = totalSize;
        }
        parseVersionAndFlags(content);
        timeScale = IsoTypeReader.readUInt32(content);
        qualityEntryCount = IsoTypeReader.readUInt8(content);
        qualitySegmentUrlModifiers = new ArrayList<>();
        for (int i=0; i < qualityEntryCount; i++) {
            qualitySegmentUrlModifiers.add(IsoTypeReader.readString(content));
        }
        // The entry count is an unsigned 32-bit value, which is why it is held in a long.
        fragmentRunEntryCount = IsoTypeReader.readUInt32(content);
        fragmentRunEntryTable = new ArrayList<>();
        for (int i=0; i < fragmentRunEntryCount; i++) {
            FragmentRunEntry fre = new FragmentRunEntry();
            fre.setFirstFragment(IsoTypeReader.readUInt32(content));
            fre.setFirstFragmentTimestamp(IsoTypeReader.readUInt64(content));
            fre.setFragmentDuration(IsoTypeReader.readUInt32(content));
            // A zero duration marks an entry that carries one extra byte. Skipping that read would
            // misalign every entry after it.
            if (fre.getFragmentDuration() == 0) {
                fre.setDiscontinuityIndicator(IsoTypeReader.readUInt8(content));
            }
            fragmentRunEntryTable.add(fre);
        }
    }

    public List<FragmentRunEntry> getFragmentRunEntryTable() {
        return fragmentRunEntryTable;
    }

    @Override
    public String toString() {
        return "\nAfrtFragmentRunTableBox{" +
                "totalSize=" + totalSize +
                ", boxType='" + boxType + '\'' +
                ", extendedSize=" + extendedSize +
                ", timeScale=" + timeScale +
                ", qualityEntryCount=" + qualityEntryCount +
                ", qualitySegmentUrlModifiers=" + qualitySegmentUrlModifiers +
                ", fragmentRunEntryCount=" + fragmentRunEntryCount +
                ", fragmentRunEntryTable=" + fragmentRunEntryTable +
                "}\n";
    }

    /**
     * A non-static inner class, so each entry keeps a reference to its owning table. Its fields
     * are filled only through the setters during parsing.
     */
    public class FragmentRunEntry {

        private long firstFragment;
        private long firstFragmentTimestamp;
        private long fragmentDuration;
        /**
         * Stays 0 when the duration is nonzero, because no byte is read for it in that case.
         */
        private int discontinuityIndicator;

        public long getFragmentDuration() {
            return fragmentDuration;
        }

        public void setFragmentDuration(long aFragmentDuration) {
            fragmentDuration = aFragmentDuration;
        }

        public int getDiscontinuityIndicator() {
            return discontinuityIndicator;
        }

        public void setDiscontinuityIndicator(int aDiscontinuityIndicator) {
            discontinuityIndicator = aDiscontinuityIndicator;
        }

        public long getFirstFragment() {
            return firstFragment;
        }

        public void setFirstFragment(long aFirstFragment) {
            firstFragment = aFirstFragment;
        }

        public long getFirstFragmentTimestamp() {
            return firstFragmentTimestamp;
        }

        public void setFirstFragmentTimestamp(long aFirstFragmentTimestamp) {
            firstFragmentTimestamp = aFirstFragmentTimestamp;
        }

        @Override
        public String toString() {
            return "\nFragmentRunEntry{" +
                    "firstFragment=" + firstFragment +
                    ", firstFragmentTimestamp=" + firstFragmentTimestamp +
                    ", fragmentDuration=" + fragmentDuration +
                    ", discontinuityIndicator=" + discontinuityIndicator +
                    "}";
        }
    }
}
