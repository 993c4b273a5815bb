package com.brinoro.http.streaming.logic;

import com.brinoro.http.streaming.parser.ParserException;
import com.brinoro.http.streaming.playlist.MasterPlaylist;
import com.brinoro.http.streaming.playlist.MediaPlaylist;
import com.brinoro.http.streaming.playlist.MediaSegment;
import com.brinoro.http.streaming.playlist.MediaType;
import com.brinoro.http.streaming.playlist.SegmentPointer;
import com.brinoro.http.streaming.playlist.StreamType;
import com.brinoro.http.streaming.playlist.TrackType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Abstract Common Logic class for each streaming media
 */
public abstract class MediaTypeLogic
{
    final HttpStreamingLog log;
    private HttpStreamData  httpStreamData;

    public static MediaTypeLogic createMediaTypeLogic(MediaType mediaType, HttpStreamingLog log)
    {
        // Returns null for a media type without a case here. The new instance has no
        // HttpStreamData, so setHttpStreamData must be called before use.
        MediaTypeLogic chosenLogic = null;
        switch (mediaType)
        {
            case HLS:
                chosenLogic = new HlsLogic(log);
                break;
            case HDS:
                chosenLogic = new HdsLogic(log);
                break;
            case HSS:
                chosenLogic = new HssLogic(log);
                break;
            case MPEG_DASH:
                chosenLogic = new DashLogic(log);
                break;
            default:
                break;
        }
        return chosenLogic;
    }

    protected MediaTypeLogic(HttpStreamingLog log)
    {
        this.log = log;
    }

    /**
     * Starts a Stream according a specific Stream type (e.g., HLS)
     * <ol>
     * <li>Set URL according query (optional)
     * <li>Load Master Playlist (JSON, MPD, M3U8 or f4m)
     * <li>Detects Stream type and parse according Stream media type
     * <li>Detects additional Media tracks (e.g., Audio, subtitle)
     * <li>Detects Media tracks properties (e.g. track or bit rate)
     * </ol>
     *
     * @param httpCaller
     * @return HttpResponseData: the Master Playlist contents, or a failure
     *         status
     */
    public HttpResponseData initiateStream(String url, HttpCaller httpCaller) throws ParserException
    {
        HttpRequestData requestData = new HttpRequestData();        // The RequestData to load Index-File
        // httpStreamData must be set through setHttpStreamData before this runs. The query string
        // is added to the manifest URL here and to every segment URL later.
        requestData.setUrlFromParts(url, httpStreamData.getQueryString());
        requestData.setSaveContent(true); // Creates String for debugging
        log.debug("Load manifest: {0}", url);

        HttpResponseData responseData = httpCaller.runSingle(requestData);
        // The manifest is parsed only when the response is not an expected failure. Otherwise the
        // response is returned with no stream state changed.
        if (!responseData.isExpectedFailure())
        {
            if (log.isDebug())
            {
                log.debug("manifest:\n{0}", responseData.getContentString());
            }
            MasterPlaylist masterPlaylist = parseMasterPlaylistManifest(responseData);
            masterPlaylist.setUrl(url);

            handleRedirect(responseData, masterPlaylist);

            httpStreamData.setMasterPlaylist(masterPlaylist);

            MediaPlaylist chosenAudioMediaPlaylist = chooseAudioMediaPlaylist(masterPlaylist);
            if (chosenAudioMediaPlaylist != null)
            {
                httpStreamData.setCurrentAudioMediaPlaylist(chosenAudioMediaPlaylist);
                // Clearing the last loaded audio pointer makes the first video segment pick audio
                // by time overlap.
                httpStreamData.setLastLoadedAudioSegmentPointer(null);
            }
            // The clock for the maximum run time starts here, after the manifest has been loaded
            // and parsed.
            httpStreamData.setRunningStartTime(System.currentTimeMillis());
        }

        return responseData;
    }

    /**
     * Set and cache the video manifest by media quality level (or bit rate)
     * Note: Do not run this method here
     * return Media Response failure (if set)
     *
     * @throws HttpStreamingException - error when found illegal media quality level (-v)
     */
    public HttpResponseData setQuality(HttpCaller httpCaller, String videoMediaQuality) throws ParserException
    {
        // Requires initiateStream to have stored a master playlist.
        MasterPlaylist masterPlaylist = getHttpStreamData().getMasterPlaylist();
        if (masterPlaylist == null)
        {
            throw new HttpStreamingException("MediaTypeLogic.setQuality(): ERROR: MasterPlaylist is null.");
        }

        // A quality starting with a digit selects by level, and low, medium or high in any case
        // select by list position. Anything else gives null and the exception below.
        MediaPlaylist chosenVideoMediaPlaylist = chooseVideoMediaPlaylistFromQualityString(masterPlaylist, videoMediaQuality);

        if (chosenVideoMediaPlaylist == null)
        {
            String message = "There is no media for the chosen media quality (" + videoMediaQuality + ")";
            throw new HttpStreamingException(message);
        }

        // The new playlist becomes current before it is loaded. The existing video pointer is
        // kept, not reset.
        getHttpStreamData().setCurrentVideoMediaPlaylist(chosenVideoMediaPlaylist);

        HttpResponseData responseData = loadMediaPlaylist(httpCaller, chosenVideoMediaPlaylist, false);

        int remainingIterations;
        // For VOD and LIVE_ENDED the count is the segments left after a pointer kept from the
        // previous quality, or all segments when nothing has played yet. Live gets a fixed cap of
        // 10000 that requestCurrentSegments counts down.
        if (StreamType.VOD.equals(chosenVideoMediaPlaylist.getStreamType()) || StreamType.LIVE_ENDED.equals(chosenVideoMediaPlaylist.getStreamType()))
        {
            // Stream End: get the amount of remaining segments to play
            if (getHttpStreamData().getCurrentVideoSegmentPointer() != null)
            {
                remainingIterations = chosenVideoMediaPlaylist.remainingSegmentsAfter(getHttpStreamData().getCurrentVideoSegmentPointer());
            }
            else
            {
                remainingIterations = chosenVideoMediaPlaylist.getNumberOfMediaSegmentsInPlaylist();
            }
        }
        else
        {
            // For Live streaming no limitation.
            remainingIterations = 10000;
        }

        getHttpStreamData().setRemainingIterations(remainingIterations);

        return responseData;
    }

    /**
     * Calculate the SegmentPointer of the Live streaming media segment
     * by using logic to enable most non lagging streaming.
     *
     * @return SegmentPointer
     */
    private SegmentPointer calculateLiveStreamingStart(MediaPlaylist mediaPlaylist)
    {
        int noOfSegments = mediaPlaylist.getNumberOfMediaSegmentsInPlaylist();

        // In order to avoid LIVE lags, play second segment if there are 3+ segments and use the first one otherwise.
        int index = 1;
        // With 3 or more segments the second one is played; with 1 or 2 the first one is played.
        // The only caller has already rejected an empty playlist.
        if (noOfSegments <= 2)
        {
            index = 0; // don't discard the first segment
        }
        return createPointer(mediaPlaylist.getMediaSegments().get(index));

    }

    /**
     * Get a new media playlist file (refresh cached one)
     *
     * @param priorToLoadingSegment - true when get in pre-processing to refresh for next segment loading.
     *                              false for first time or when running setQuality()
     * @return
     * @throws ParserException In case of parsing error or if the verification fails.
     */
    protected abstract HttpResponseData loadMediaPlaylist(HttpCaller httpCaller, MediaPlaylist mediaPlaylist, boolean priorToLoadingSegment) throws ParserException;

    /**
     * Both overloads store the redirect URL only when remembering redirects is enabled and this
     * response was redirected. Otherwise the playlist's redirect URL is left as it was.
     */
    protected void handleRedirect(HttpResponseData response, MediaPlaylist mediaPlaylist)
    {
        // if we want to remember if the file (or the server) generated an HTTP redirect:
        if (getHttpStreamData().isRememberRedirect() && response.isRedirected())
        {
            // potentially update the URL we'll use for fetching media segments (typical when using URL params):
            mediaPlaylist.setRedirectUrl(response.getRedirectUrl());
        }
    }

    protected void handleRedirect(HttpResponseData response, MasterPlaylist masterPlaylist)
    {
        // if we want to remember if the file (or the server) generated an HTTP redirect:
        if (getHttpStreamData().isRememberRedirect() && response.isRedirected())
        {
            // potentially update the URL we'll use for fetching media segments (typical when using URL params):
            masterPlaylist.setRedirectUrl(response.getRedirectUrl());
        }
    }

    protected MediaPlaylist chooseAudioMediaPlaylist(MasterPlaylist masterPlaylist)
    {
        MediaPlaylist audio = null;
        List<MediaPlaylist> audioPlaylists = masterPlaylist.getAudioMediaPlaylists();
        // A null or empty list gives null, so no audio requests are made later.
        if (audioPlaylists != null && !audioPlaylists.isEmpty())
        {
            // TODO: Currently we only take the first audio track. See also comment in
            // MasterPlaylist.getAudioMediaPlaylists.
            audio = audioPlaylists.get(0);
        }
        return audio;
    }

    /**
     * Parse the master playlist according media type-specific format : HLS - M3U8, MPEG-DASH, MS-HSS (Smooth) and HDS
     * (f4m)
     *
     * @param responseData -- HTTP response contained manifest file
     * @return master play list
     * @throws HttpStreamingException if parsing failed
     */
    protected abstract MasterPlaylist parseMasterPlaylistManifest(HttpResponseData responseData) throws HttpStreamingException, ParserException;

    /**
     * Get status (and cache media) of the current segment(s).
     * Prerequisite: Set the current Segment pointer and stream type.
     * Note: Do not handle audio segment for Multiplexed Live tracks (only video)
     *
     * @throws HttpStreamingException - error when calculation of video total time is illegal (-t)
     */
    public HttpCaller.SegmentResponses requestCurrentSegments(HttpCaller httpCaller) throws ParserException
    {
        // Returns null when the stream has ended or nothing was loaded because of the maximum run
        // time. Otherwise it advances the pointer by one segment, loads it with any overlapping
        // audio, and updates remaining iterations and slack.
        HttpCaller.SegmentResponses segmentResponses = null;
        HttpStreamData httpStreamData = getHttpStreamData();
        MediaPlaylist videoMediaPlaylist = httpStreamData.getCurrentVideoMediaPlaylist();
        // Refresh manifest
        HttpResponseData refreshResponseData = loadMediaPlaylist(httpCaller, videoMediaPlaylist, true);

        // The end-of-file check comes after the refresh and returns null without loading a
        // segment.
        if (httpStreamData.isEndOfFile())
        {
            return null;
        }

        // This check also guarantees calculateLiveStreamingStart a segment at index 0.
        if (videoMediaPlaylist.getMediaSegments().isEmpty())
        {
            throw new ParserException("playlist empty: " + videoMediaPlaylist);
        }

        // Only the first call sets a start pointer. LIVE starts through
        // calculateLiveStreamingStart, and every other type, LIVE_ENDED included, starts at the
        // playlist's start pointer. Later calls advance from the current pointer.
        if (httpStreamData.getCurrentVideoSegmentPointer() == null)
        {
            if (StreamType.LIVE.equals(videoMediaPlaylist.getStreamType()))
            {
                // Initiation: live streams start near the beginning of the current playlist
                SegmentPointer startPointer = calculateLiveStreamingStart(videoMediaPlaylist);
                getHttpStreamData().setCurrentVideoSegmentPointer(startPointer);
            }
            else
            {
                // VOD: start with the playlist's start pointer
                getHttpStreamData().setCurrentVideoSegmentPointer(videoMediaPlaylist.getSegmentStartPointer());
            }

        }
        else
        {
            moveVideoPointerToNextMediaSegment();
        }

        // Runs after the pointer has moved, so the check uses the duration of the segment about to
        // be loaded.
        checkRequestedMaxPlayTimeReached(httpStreamData.getCurrentVideoSegmentPointer());

        // When the maximum run time is reached nothing is loaded and null is returned.
        if (!httpStreamData.isRequestedMaxEndTimeReached() && !httpStreamData.isEndOfFile())
        {
            // Get Running time for counting the scan time
            long loadStart = System.currentTimeMillis(); // before launch request

            segmentResponses = loadSegments(httpCaller);
            if (segmentResponses == null)
            {
                // null -> signal that we reached the end of the stream:
                httpStreamData.setEndOfFile(true);
                return null;
            }

            segmentResponses.setRefreshManifestresponse(refreshResponseData);

            long loadTime = System.currentTimeMillis() - loadStart;

            int remainingIterations;
            // Live streams only count down from the value set in setQuality, one per loaded
            // segment.
            if (StreamType.VOD.equals(videoMediaPlaylist.getStreamType()) || StreamType.LIVE_ENDED.equals(videoMediaPlaylist.getStreamType()))
            {
                // Stream End: get the amount of remaining segments to play
                remainingIterations = videoMediaPlaylist.remainingSegmentsAfter(
                        httpStreamData.getCurrentVideoSegmentPointer());

                SegmentPointer lastPointer = createPointer(videoMediaPlaylist.getLastMediaSegment());
                // For VOD and LIVE_ENDED, end of file is flagged when the segment just loaded is
                // the last one, so the following call returns null right after its refresh.
                boolean isTheLastOne = httpStreamData.getCurrentVideoSegmentPointer().equals(lastPointer);

                httpStreamData.setEndOfFile(isTheLastOne);

            }
            else
            {
                // Live Stream: Play until exceed the max iteration
                remainingIterations = httpStreamData.getRemainingIterations() - 1;
            }

            httpStreamData.setRemainingIterations(remainingIterations);

            httpStreamData.increaseNumIterationsDone();

            // Collect Current segment info
            long slack = 0;
            MediaSegment videoSegmentToPlay = videoMediaPlaylist
                    .getMediaSegment(httpStreamData.getCurrentVideoSegmentPointer());
            long playTimeMillis = videoSegmentToPlay.getDurationMillis();

            // Slack is how much of the segment's play time is left after loading it, floored at 0.
            // A 6000 ms segment loaded in 1500 ms gives 4500; one loaded in 7000 ms gives 0. It
            // stays 0 for the last segment. loadTime spans the single runSegments call, audio
            // requests included.
            if (!httpStreamData.isEndOfFile())
            {
                // Loading: Slack = segment media time - media total load time
                slack = (playTimeMillis - loadTime);
                slack = slack >= 0 ? slack : 0;
            }
            httpStreamData.setCurrentSegmentSlackTime(slack);

        }

        return segmentResponses;
    }

    /**
     * Get and set whether a requested maximum play time is reached on the currently set video segment
     * <p>
     * Prerequisite:
     * video media play list is set
     * video segment pointer is set
     *
     * @param videoSegmentPointer (by this pointer)
     */
    private void checkRequestedMaxPlayTimeReached(SegmentPointer videoSegmentPointer)
    {
        HttpStreamData httpStreamData = getHttpStreamData();

        if (!httpStreamData.isEndOfFile())
        {
            MediaPlaylist mediaPlaylist = httpStreamData.getCurrentVideoMediaPlaylist();

            // Preemptive decision: After loading current video segment would reach the requested maximum end time??
            MediaSegment videoMediaSegment = mediaPlaylist.getMediaSegment(
                    videoSegmentPointer);
            // The stop is decided before loading. With a 60000 ms limit, 50000 ms elapsed since
            // initiateStream and a 12000 ms segment, 62000 exceeds the limit, so this segment is
            // not requested. A limit of zero or less disables the check, and the flag is only ever
            // set here, never cleared.
            long nextVideoSegmentRunningEndTimeMillis = System.currentTimeMillis() + videoMediaSegment.getDurationMillis();
            if (httpStreamData.getVideoMaxRunningTime() > 0 && httpStreamData.getVideoMaxRunningTime() <
                    (nextVideoSegmentRunningEndTimeMillis - httpStreamData.getRunningStartTime()))
            {
                // Requested maximum end time reached - end this thread now.
                httpStreamData.setRequestedMaxEndTimeReached(true);
            }
        }
    }

    private HttpCaller.SegmentResponses loadSegments(HttpCaller httpCaller)
    {
        MediaPlaylist videoMediaPlaylist = httpStreamData.getCurrentVideoMediaPlaylist();
        if(videoMediaPlaylist == null){
            throw new HttpStreamingException("Playing Media Segment: No MediaPlaylist found!");
        }
        List<HttpRequestData> videoRequests = new ArrayList<>(1);

        SegmentPointer currentVideoSegmentPointer = httpStreamData.getCurrentVideoSegmentPointer();
        MediaSegment currentSegment = videoMediaPlaylist.getMediaSegment(currentVideoSegmentPointer);
        if(currentSegment == null){
            throw new HttpStreamingException("Loading Media Segment: Segment not found in playlist = " + currentVideoSegmentPointer + ", last segments is " + videoMediaPlaylist.getLastMediaSegment()); // TODO: We should ssee if the segment if available at the server and remove the last segment of it was
        }
        HttpRequestData videoSegmentRequest = new HttpRequestData();

        videoSegmentRequest.setMediaQuality(currentSegment.getParentMediaPlaylist().getMediaQuality());
        // Segment bodies are not kept as strings, unlike the manifest.
        videoSegmentRequest.setSaveContent(false);

        // getByteRange is appended after "bytes=", so it must hold the range part of an HTTP Range
        // header.
        if (currentSegment.isByteRange())
        {
            videoSegmentRequest.addHeader("Range", "bytes=" + currentSegment.getByteRange());
        }

        videoSegmentRequest.setUrlFromParts(currentSegment.getMediaSegmentUrl(), httpStreamData.getQueryString());
        videoRequests.add(videoSegmentRequest);

        MediaPlaylist audioMediaPlaylist = httpStreamData.getCurrentAudioMediaPlaylist();
        List<HttpRequestData> audioRequests = Collections.emptyList();

        if (audioMediaPlaylist != null)
        {
            // TODO: We assume constant segment duration for audio. A better generic solution would be to
            // decide right before scheduling which Audio track we need at minimum to fill up the next X ms.
            // With the "average" logic currently in place, we could temporarily need twice as much data in the
            // worst case (first segment ~ duration outside of window; last segment ~ duration inside window).
            // If this average w.r.t. temporary peak would be disturbing, the amount of segments to load at
            // maximum (only if needed) could also be set as a variation parameter.

            // Audio content at the end of this video segment? then load it too!
            long currentVideoSegmentEndTimeMillis = currentSegment.getEndTimeMillis();
            long currentVideoSegmentStartTimeMillis = currentSegment.getStartTimeMillis();
            audioRequests = createAudioRequestData(currentVideoSegmentStartTimeMillis, currentVideoSegmentEndTimeMillis, audioMediaPlaylist);
        }

        if (log.isDebug())
        {
            log.debug("Load Segment(s):");
            for (HttpRequestData videoRequest : videoRequests)
            {
                log.debug(" Video URL: {0}", videoRequest.getUrl());
            }
            for (HttpRequestData audioRequest : audioRequests)
            {
                log.debug(" Audio URL: {0}", audioRequest.getUrl());
            }
        }
        return httpCaller.runSegments(audioRequests, videoRequests);
    }

    /**
     * Schedule audio segments overlapping with video segment if not already done
     *
     * @param currentVideoSegmentStartTimeMillis video segment start time in milliseconds
     * @param currentVideoSegmentEndTimeMillis   video segment end time in milliseconds
     * @param audioMediaPlaylist                 audio media play list
     */
    private List<HttpRequestData> createAudioRequestData(long currentVideoSegmentStartTimeMillis, long currentVideoSegmentEndTimeMillis, MediaPlaylist audioMediaPlaylist)
    {
        if (log.isDebug())
        {
            log.debug("createAudioRequestData: videoStart={0}, videoEnd={1}, currentAudioEnd={2}, lastLoadedAudio={3}",
                    currentVideoSegmentStartTimeMillis, currentVideoSegmentEndTimeMillis, httpStreamData.getCurrentAudioEndTime(), httpStreamData.getLastLoadedAudioSegmentPointer());
        }
        List<HttpRequestData> audioRequests = new ArrayList<>();

        // no audio segment loaded or contains already audio of the end of the video segment?
        SegmentPointer lastPointer = httpStreamData.getLastLoadedAudioSegmentPointer();
        // lastStartTime is in the unit of SegmentPointer, which createPointer fills from
        // getStartTime, so it is compared with getStartTime and not with the millis values. -1
        // means no audio segment was loaded since initiateStream cleared the pointer.
        long lastStartTime = lastPointer != null ? lastPointer.getStartTime() : -1;

        // TODO: this needs to be optimized. Each new audio segment is overlapping with the last and therefore without proper
        // state tracking we always will load too much.

        // video    -------   --------     ---------
        // audio    ------- ---       --------      <- before and after video
        // audio        -----------------------     <- within video
        // So cheapest is to just keep a pointer to the audio segment before the current video segment

        // TODO: Try to minimize object creation in load loop (GC friendliness).

        for (MediaSegment audioSegment : audioMediaPlaylist.getMediaSegments())
        {


            // An audio segment is taken if it starts before the video segment ends and either,
            // with nothing loaded yet, ends after the video starts, or starts later than the last
            // loaded one. Example in ms: video 0–6000 with 4000 ms audio loads 0–4000 and
            // 4000–8000; for video 6000–12000 the last start is 4000, so only 8000–12000 is added.
            if (((lastStartTime > -1 && audioSegment.getStartTime() > lastStartTime) || (lastStartTime == -1 && audioSegment.getEndTimeMillis() > currentVideoSegmentStartTimeMillis))
                    && audioSegment.getStartTimeMillis() < currentVideoSegmentEndTimeMillis
                    )
            {
                HttpRequestData audioRequest = new HttpRequestData();

                audioRequest.setSaveContent(false);
                // remember audio playback end position
                long audioSegmentEnd = audioSegment.getEndTimeMillis();
                httpStreamData.setCurrentAudioEndTime(audioSegmentEnd);

                if (audioSegment.isByteRange())
                {
                    audioRequest.addHeader("Range", "bytes=" + audioSegment.getByteRange());
                }

                audioRequest.setUrlFromParts(audioSegment.getMediaSegmentUrl(), httpStreamData.getQueryString());
                audioRequests.add(audioRequest);


                // Updated for every selected segment, so after the loop the pointer and the audio
                // end time refer to the last one selected in list order. The next call skips every
                // segment whose start is not later than this one's.
                httpStreamData.setLastLoadedAudioSegmentPointer(createPointer(audioSegment));
            }
        }

        return audioRequests;
    }

    /**
     * Verify that <code>MediaPlaylis</code> was initialize with <code>MediaSegment</code>s
     *
     * @return if <code>MediaPlaylis</code> was not initialized.
     */
    protected boolean isNotInitialized(MediaPlaylist mediaPlaylist)
    {
        boolean isSegementsInitiated = mediaPlaylist.isSegmentsInitiated();
        log.debug("Segment initiated: {0}", isSegementsInitiated);
        return !isSegementsInitiated;

    }

    /**
     * Check whether we need to reload a media playlist of a live stream
     * <p>
     * Prerequisite: MediaPlaylist has already one or more <code>MediaSegment</code>s set
     *
     * @param priorToLoadingSegment <em>true</em> is we need to load a segment right after this
     * @return fetch playlist
     */
    protected boolean isNeedReloadLiveMediaPlaylist(MediaPlaylist mediaPlaylist, boolean priorToLoadingSegment)
    {
        // Liveness comes from the master playlist's stream type, not the media playlist's own
        // type, and only LIVE counts. For LIVE_ENDED this always returns false.
        if (!isLiveStream(mediaPlaylist))
        {
            return false;
        }

        // support always-refresh live -m terminology:
        if (priorToLoadingSegment && httpStreamData.getAlwaysReloadLiveManifest())
        {
            log.debug("Media Play List re-load (always)");
            return true;
        }

        /* This uses the index of the current segment in the list of all segments to decide on whether we are
         * close enough to overlapping to fetch the list.
         */
        int noOfSegments = mediaPlaylist.getMediaSegments().size();
        boolean reloadIsNeeded;
        if (noOfSegments <= 1)
        {
            log.debug("Only one segment in play list.");
            reloadIsNeeded = true;

        }
        else
        {

            HttpStreamData data = getHttpStreamData();
            MediaSegment currentSegment = mediaPlaylist.getMediaSegment(data.getCurrentVideoSegmentPointer());
            int index = mediaPlaylist.getMediaSegments().indexOf(currentSegment);
            log.debug("Current segment index: {0}, Number of segments in play list: {1}", index, noOfSegments);
            // Reload while the current segment is one of the last two: with 5 segments, indices 3
            // and 4. A current segment not found in the list gives index -1, so no reload.
            reloadIsNeeded = index >= noOfSegments - 2;
        }
        log.debug("Media Play List needs re-load: {0}", reloadIsNeeded);
        return reloadIsNeeded;
    }

    /**
     * Check whether this is a Live Stream (can be multiplexed or not)
     *
     * @param mediaPlaylist to check
     * @return is Live Video/Audio play list
     */
    protected boolean isLiveStream(MediaPlaylist mediaPlaylist)
    {
        return isLiveStream(mediaPlaylist.getMasterPlaylist());
    }

    /**
     * Check whether this is Live Stream of the Master Playlist
     *
     * @return is Live/Ch type(master) play list
     */
    protected boolean isLiveStream(MasterPlaylist masterPlaylist)
    {
        return StreamType.LIVE.equals(masterPlaylist.getStreamType());
    }


    protected MediaPlaylist getMediaPlaylist(TrackType trackType)
    {
        switch (trackType)
        {
            case VIDEO:
                return getHttpStreamData().getCurrentVideoMediaPlaylist();
            case AUDIO:
                return getHttpStreamData().getCurrentAudioMediaPlaylist();
            default:
                // Any track type other than VIDEO and AUDIO throws. AUDIO returns null when no
                // audio track was chosen.
                throw new RuntimeException("Unsupported track type: " + trackType);

        }
    }

    /**
     * Set Video Segment Pointer to the next segment after the current one
     */
    protected void moveVideoPointerToNextMediaSegment()
    {
        HttpStreamData data = getHttpStreamData();
        SegmentPointer currentVideoSegmentPointer = data.getCurrentVideoSegmentPointer();

        MediaSegment lastCoveredSegment = data.getCurrentVideoMediaPlaylist().getLastCoveredMediaSegment(currentVideoSegmentPointer); // TODO: do we really use this on Dash?
        if (log.isDebug())
        {
            log.debug("moveToNextSegment: currentVideoSegmentPointer=" + currentVideoSegmentPointer + ", lastCoveredSegment=" + lastCoveredSegment);
        }

        SegmentPointer newCurrentPointer; // remember the new pointer to assign
        if (lastCoveredSegment != null)
        {
            // currentVideoSegmentPointer already pointed to a segment and we found one -> move
            // to the new pointer that immediately follows the one covered:
            newCurrentPointer = createPointer(getNextMediaSegment(lastCoveredSegment));
        }
        else
        {
            // currentVideoSegmentPointer doesn't cover a segment -> only acceptable for live or live-ended streams
            MediaPlaylist videoMediaPlaylist = data.getCurrentVideoMediaPlaylist();
            // Finding no covered segment is accepted only for live and LIVE_ENDED playlists, which
            // restart at the first segment. VOD throws.
            if (isLiveStream(videoMediaPlaylist) || StreamType.LIVE_ENDED.equals(videoMediaPlaylist.getStreamType()))
            {
                SegmentPointer firstPointer = createPointer(videoMediaPlaylist.getFirstMediaSegment());
                // jump to very first segment:
                if (log.isDebug())
                {
                    log.debug("jump to first segment: currentVideoSegmentPointer=" + firstPointer);
                }
                newCurrentPointer = firstPointer;
            }
            else
            {
                throw new HttpStreamingException("Segment not found");
            }
        }
        // getNextMediaSegment returns null for the last segment, which makes the new pointer null.
        // The current pointer is then left unchanged rather than cleared.
        if (newCurrentPointer != null)
        {
            data.setCurrentVideoSegmentPointer(newCurrentPointer);
        }
    }

    /**
     * A pointer keeps only the raw start and end time of the segment, not its index or playlist.
     * Null in gives null out, which moveVideoPointerToNextMediaSegment relies on at the end of a
     * playlist.
     */
    public SegmentPointer createPointer(MediaSegment mediaSegment)
    {
        SegmentPointer sp = null;
        if (mediaSegment != null)
        {
            long startTime = mediaSegment.getStartTime();
            long endTime = mediaSegment.getEndTime();
            sp = new SegmentPointer(startTime, endTime);
        }
        return sp;
    }

    /**
     * Get the next Media Segment of the given one in the Playlist
     *
     * @param mediaSegment of which to figure out its next
     * @return next Media Segment or null if the given one is last
     */
    protected MediaSegment getNextMediaSegment(MediaSegment mediaSegment)
    {
        if (mediaSegment == null)
        {
            return null;
        }

        MediaPlaylist playlist = mediaSegment.getParentMediaPlaylist();
        MediaSegment nextMediaSegment = null;
        int noOfSegments = playlist.getNumberOfMediaSegmentsInPlaylist();
        // With one segment the "next" is that same segment, so a single-segment playlist keeps
        // returning it.
        if (noOfSegments == 1)
        {
            // We have only one segment, so it is the one we find:
            return playlist.getMediaSegments().get(0);
        }

        // Find position of the given segment:
        int currIndex = playlist.getMediaSegments().indexOf(mediaSegment);
        // A segment not in the list gives indexOf -1, so the first segment is returned. Only the
        // last segment yields null.
        if (currIndex + 1 < noOfSegments)
        {
            // current segment is not last (the last one is EOF):
            nextMediaSegment = playlist.getMediaSegments().get(currIndex + 1);
        }
        return nextMediaSegment;
    }

    /**
     * Retrieve the corresponding Low, Medium or High
     *
     * @param possibleLowMediumHighString e.g. Low, Medium, High
     * @param numberOfChoices             Media qualities to choose from in the stream
     * @return corresponding low, medium or high
     */
    static int getLowMediumHighIndex(String possibleLowMediumHighString, int numberOfChoices)
    {
        int retVal = -1;
        int[] indexes = getLowMediumHighIndex(numberOfChoices);
        // Matching ignores case, and any other text yields -1. A null string throws
        // NullPointerException.
        String lowerCase = possibleLowMediumHighString.toLowerCase();
        if ("low".equals(lowerCase))
            retVal = indexes[0];
        else if ("medium".equals(lowerCase))
            retVal = indexes[1];
        else if ("high".equals(lowerCase))
            retVal = indexes[2];
        return retVal;
    }

    /**
     * Retrieve the low, medium and high of n choices
     *
     * @param numberOfChoices Media qualities to choose from in the stream
     * @return array of low, medium and high (index in the array)
     */
    private static int[] getLowMediumHighIndex(int numberOfChoices)
    {
        int[] retVal = new int[3];
        retVal[0] = 0; // => low
        retVal[2] = numberOfChoices - 1; // => high        // For example: If we have 5 items to choose from, and we want the middle one,
        // For 5 choices: halfLow 2, rest 1, medianLow 3, so medium is index 2. For 4 choices
        // medium is index 1, the lower of the two middle ones. For 0 choices high and medium are
        // -1 while low stays 0.
        int halfLow = numberOfChoices / 2;
        int rest = numberOfChoices % 2;    // then this will be 2, since the numbers before the point '.' are '2.5'
        int medianLow = halfLow + rest;
        retVal[1] = medianLow - 1;        // In java, '2.5' will be rounded to the first number before the '.', and the index starts at zero
        return retVal;
    }

    private static MediaPlaylist chooseVideoMediaPlaylistFromQualityString(MasterPlaylist masterPlaylist, String mediaQualityChoice)
    {
        MediaPlaylist chosenMediaPlaylist = null;
        List<MediaPlaylist> mediaPlaylists = masterPlaylist.getVideoMediaPlaylists();
        if (isInteger(mediaQualityChoice))
        {
            // We have an integer, so we will get the quality choice by media quality level
            chosenMediaPlaylist = chooseVideoMediaPlaylist(masterPlaylist, Integer.parseInt(mediaQualityChoice));
        }
        else //TODO: Move this entire section to the beginning of this function, and Unit-test this
        {
            // Get the LOW/MEDIUM/HIGH string from the user, and set it according to the choices we have (if this is a stream with 3 qualities, then it would be 0, 1 or 2, and -1 if bad input)
            int index = getLowMediumHighIndex(mediaQualityChoice, mediaPlaylists.size());
            if (index > -1)
            {
                // Names select by position in getVideoMediaPlaylists, so that list's order decides
                // which playlist is low and which is high.
                chosenMediaPlaylist = masterPlaylist.getVideoMediaPlaylists().get(index);
            }
        }
        return chosenMediaPlaylist;
    }

    private static MediaPlaylist chooseVideoMediaPlaylist(MasterPlaylist masterPlaylist, Integer mediaquality)
    {
        return masterPlaylist.getVideoMediaPlaylist(mediaquality);
    }

    private static boolean isInteger(String s)
    {
        boolean isInteger = false;
        // Only strings starting with a digit count, so "-1" and "+2" are treated as names, not
        // numbers. Digit strings too large for an int print a stack trace and return false. An
        // empty string throws StringIndexOutOfBoundsException from charAt(0).
        if (Character.isDigit(s.charAt(0)))
        {
            try
            {
                Integer.parseInt(s);
                isInteger = true;
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }
        }
        return isInteger;
    }

    /**
     * Get list of available video qualities as String
     *
     * @return String of available qualities
     */
    public String printVideoMediaQualities()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("This stream is available in the following qualities:\n");

        int i = 0;
        MasterPlaylist masterPlaylist = getHttpStreamData().getMasterPlaylist();
        List<MediaPlaylist> mediaPlaylists = masterPlaylist.getVideoMediaPlaylists();
        int numOfQualities = mediaPlaylists.size();
        int[] lowMediumHighIndexes = getLowMediumHighIndex(numOfQualities);
        for (MediaPlaylist mediaPlaylist : masterPlaylist.getVideoMediaPlaylists())
        {
            sb.append(mediaPlaylist.getMediaQuality());

            // One entry can carry several labels. With 1 quality it is low, medium and high; with
            // 2, the first is low and medium and the second is high.
            if (i == lowMediumHighIndexes[0])
            {
                sb.append(" (low)");
            }
            if (i == lowMediumHighIndexes[1])
            {
                sb.append(" (medium)");
            }
            if (i == lowMediumHighIndexes[2])
            {
                sb.append(" (high)");
            }
            ++i;
            sb.append("\n");
        }
        return sb.toString();
    }

    public HttpStreamData getHttpStreamData()
    {
        return httpStreamData;
    }

    public void setHttpStreamData(HttpStreamData httpStreamData)
    {
        this.httpStreamData = httpStreamData;
    }

}
