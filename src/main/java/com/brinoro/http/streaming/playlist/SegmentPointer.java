package com.brinoro.http.streaming.playlist;

/**
 * Points at a media segment by its start and end time (in time units) or, for HLS, by its
 * sequence index. Parts that are not set are -1.
 */
public final class SegmentPointer {

	private final long startTime;
	private final long endTime;
	private final int segmentIndex;

	public SegmentPointer() {
		this(-1, -1, -1);
	}

	public SegmentPointer(int segmentIndex) {
		this(-1, -1, segmentIndex);
	}

	public SegmentPointer(long startTime, long endTime) {
		this(startTime, endTime, -1);
	}

	private SegmentPointer(long startTime, long endTime, int segmentIndex) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.segmentIndex = segmentIndex;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public int getSegmentIndex() {
		return segmentIndex;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SegmentPointer)) {
			return false;
		}
		SegmentPointer other = (SegmentPointer) o;
		return startTime == other.startTime && endTime == other.endTime && segmentIndex == other.segmentIndex;
	}

	@Override
	public int hashCode() {
		return (int) (31 * (31 * startTime + endTime) + segmentIndex);
	}

	@Override
	public String toString() {
		return "SegmentPointer{startTime=" + startTime + ", endTime=" + endTime + ", segmentIndex=" + segmentIndex + '}';
	}
}
