package com.brinoro.task.tasks.newhttp.streaming;

/**
 * Constants used by various streaming tasks
 */
public interface StreamingConstants {
    /** Master playlist attribute name */
    public static final String MASTER_PLAYLIST_ATTR = "masterPlaylist";

    /** Video Media playlist attribute name */
    public static final String VIDEO_MEDIA_PLAYLIST_ATTR = "videoMediaPlaylist";
    
    /** Audio Media playlist attribute name */
    public static final String AUDIO_MEDIA_PLAYLIST_ATTR = "audioMediaPlaylist";

    /** Video segment index attribute name */
    public static final String VIDEO_SEGMENT_INDEX_ATTR = "videoSegmentIndex";

    /** Play time slack attribute name */
    public static final String PLAY_TIME_SLACK = "playTimeSlack";

    /** Audio segment end time attribute name */
    public static final String AUDIO_SEGMENT_END_TIME_ATTR = "audioSegmentEndTime";
    
    /** Number of iterations left. */
    public static final String REMAINING_SEGMENT_ITERATIONS = "remainingSegmentIterations";
    
    /** Number of iterations done. */
    public static final String ITERATIONS_DONE = "iterationsDone";

    /** Variable name where remainingSegmentIterations is stored */
    public static final String REMAINING_SEGMENT_ITERATIONS_VARIABLE_NAME = "remainingSegmentIterationsVariableName";

    /** End of stream flag */
    public static final String END_OF_STREAM = "endOfStream";

    /** Audio segment index attribute name */
    public static final String AUDIO_SEGMENT_INDEX_ATTR = "audioSegmentIndex";

    /** Video Media Quality attribute name */
    public static final String VIDEO_MEDIA_QUALITY = "videoMediaQuality";
    
    /** Video Media playlist load time attribute name */
    public static final String VIDEO_MEDIA_PLAYLIST_LOAD_TIME = "videoMediaPlayListLoadTime";

    /** Live stream request id */
    public static final String LIVE_STREAM_VIDEO_MEDIA_PLAYLIST_REQUEST_ID = "liveStreamVideoMediaPlayListRequestId";
}
