/*
 * Holds one rendition's ordered list of media segments plus the URL and template data needed to
 * fetch them, for HLS, HSS, HDS and MPEG-DASH. Segments arrive through addSegment or
 * addSegmentFirst, or for HDS are built by initiateHDSMediaSegments from the master playlist's
 * bootstrap boxes, while initiateDASHMediaSegments fills DASH URL fragments from templates and
 * closes gaps in start times. Both initiators end by pointing segmentStartPointer at the first
 * segment, and getMediaSegmentIndexStart reads its index from that pointer. Each add or clear
 * resets segmentsInitiated to false, and only the HDS initiator sets it back to true. Lookups by
 * SegmentPointer go to a MediaPlaylistLogic picked once from the media type.
 */
package com.brinoro.http.streaming.playlist;

import com.brinoro.http.streaming.logic.HttpStreamingException;
import com.brinoro.http.streaming.parser.hds.f4m.AbstBootstrapInfoBox;
import com.brinoro.http.streaming.parser.hds.f4m.AfrtFragmentRunTableBox;
import com.brinoro.http.streaming.parser.hds.f4m.AsrtSegmentRunTableBox;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaPlaylist {

   /**
    * Orders playlists by ascending mediaQuality, so 500000 sorts before 2000000; the three-way
    * test cannot overflow the way q1 - q2 could.
    */
   public static final Comparator<MediaPlaylist> BY_QUALITY = new Comparator<MediaPlaylist>() {

      @Override
      public int compare(MediaPlaylist o1, MediaPlaylist o2) {
         int q1 = o1.getMediaQuality();
         int q2 = o2.getMediaQuality();
         return (q1 < q2 ? -1 : (q1 == q2 ? 0 : 1));
      }
   };

   private final MediaType mediaType;

   private final MediaPlaylistLogic playlistLogic;

   /**
    * Returned as-is by getMediaSegments, so changes made through that list skip the
    * segmentsInitiated reset done by addSegment and clearMediaSegments.
    */
   private final List<MediaSegment> mediaSegments = new ArrayList<MediaSegment>();

   private MasterPlaylist masterPlaylist = null;

   private TrackType trackType;

   private String urlFragment;

   private String url;

   /**
    * Key into the master playlist's bootstrap info map when initiateHDSMediaSegments builds HDS
    * segments.
    */
   private String bootstrapInfoId = "all";

   /**
    * For HDS, its leading "../" steps move the base URL up in getBaseUrl, and its remainder is
    * appended.
    */
   private String mediaSegmentFragmentUrl;

   private String mediaSegmentTemplateUrl;

   private String initializationSegmentTemplateUrl;


   private String representationId;

   private boolean isRedirected;

   private String redirectUrl;

   /**
    * Set by setUrlFragment; when true, the HDS base URL comes from this playlist's own or redirect
    * URL instead of the master's.
    */
   private boolean isHdsMultiLevelManifest = false;

   private SegmentPointer segmentStartPointer = new SegmentPointer();

   /**
    * Zero means unset, and getTimeScale then falls back to the master playlist.
    */
   private long timeScale = 0;

   private long targetDurationMillis;

   private boolean segmentsInitiated = false;

   private boolean initiateMediaSegments = false;

   private long liveStreamMediaPlaylistLoadTime = -1;

   private int sequenceStartIndex = -1;

   private int mediaQuality = 0;

   /**
    * The logic is chosen once here, and mediaType is final, so the lookup behaviour never changes
    * for this instance.
    */
   public MediaPlaylist(MediaType mediaType, TrackType trackType) {
      this.mediaType = mediaType;
      this.trackType = trackType;
      playlistLogic = MediaPlaylistLogic.createMediaPlaylistLogic(mediaType);
   }

   /**
    * Links the segment back to this playlist and clears segmentsInitiated so start times and
    * pointer are rebuilt before use.
    */
   public void addSegment(MediaSegment ps) {

      getMediaSegments().add(ps);
      ps.setParentMediaPlaylist(this);
      setSegmentsInitiated(false);
   }

   public void clearMediaSegments() {

      List<MediaSegment> segs = getMediaSegments();
      if(segs!=null) {
         segs.clear();
      }
      setSegmentsInitiated(false);
   }

   /**
    * Prepending shifts every existing segment's list position by one.
    */
   public void addSegmentFirst(MediaSegment ps) {

      getMediaSegments().add(0, ps);
      ps.setParentMediaPlaylist(this);
      setSegmentsInitiated(false);
   }

   /**
    * The stream type is read only when a master is present because getStreamType dereferences it;
    * getUrl throws when neither a URL nor a master exists, so that case prints a null URL.
    */
   public String toString() {

      StringBuilder sb = new StringBuilder("PlayList{");

      sb.append("stream type=").append(getMasterPlaylist() == null ? null : this.getStreamType().getDescription());
      String url = null;
      try {
         url = this.getUrl();
      } catch(Throwable e) {
      }
      sb.append(", URL=").append(url);
      sb.append(", quality=").append(mediaQuality);
      sb.append(", ").append(mediaSegments.size()).append(" segments=");
      for(MediaSegment ps : mediaSegments) {
         sb.append("\n  ").append(ps);
      }
      sb.append('}');

      return sb.toString();
   }

   /**
    * Start index plus size minus one, for example start 10 with 5 segments gives 14; an empty list
    * gives start - 1.
    */
   public int getMediaSegmentIndexEnd() {
      return getMediaSegmentIndexStart() + getMediaSegments().size() - 1;
   }

   // Removes one trailing path element from the start path for every "../" in the end path.
   public static String moveUpThePath(String pathStartToMoveUp, String pathEndWithDoubleDotAnnotation) {

      String endPath = pathEndWithDoubleDotAnnotation;
      String startPath = pathStartToMoveUp;
      // Every "../" anywhere in the end path counts, and endIndex marks the end of the last match.
      String regExp = "\\.\\./";
      Pattern pattern = Pattern.compile(regExp);
      Matcher matcher = pattern.matcher(endPath);
      int endIndex = 0;
      while(matcher.find()) {
         endIndex = matcher.end();
         int slashIndex = startPath.lastIndexOf("/");
         // If the start path runs out of slashes, lastIndexOf gives -1 and substring throws
         // StringIndexOutOfBoundsException.
         startPath = startPath.substring(0, slashIndex);
      }
      endPath = endPath.substring(endIndex);

      return startPath + "/" + endPath;
   }

   public static String oneStepUpThePath(String aURL) {

      String url = removeTrailingSlash(aURL);

      int slashIndex = url.lastIndexOf("/");
      return url.substring(0, slashIndex);
   }

   /**
    * Drops only one slash, so "a//" becomes "a/".
    */
   public static String removeTrailingSlash(String aURL) {
      String url = aURL;
      if(url.endsWith("/"))
         url = url.substring(0, url.length() - 1);
      return url;
   }

   /**
    * Template substitution runs only when initiateMediaSegments is set and a template exists; the
    * gap filling and pointer reset after it always run, and segmentsInitiated is left unchanged
    * here.
    */
   public void initiateDASHMediaSegments() {
      if(isInitiateMediaSegments() && getMediaSegmentTemplateUrl() != null) {
         String mediaSegmentTemplate = getMediaSegmentTemplateUrl();
         String representationID = getRepresentationId();
         for(MediaSegment mediaSegment : getMediaSegments()) {
            // Initialization segments get only RepresentationID filled in, from their own
            // template.
            if(mediaSegment.isInitializationData()) {
               String tmpInitSeg = getInitializationSegmentTemplateUrl();
               String urlfrag = MediaUtil.substitute(tmpInitSeg, "RepresentationID", representationID);
               mediaSegment.setMediaSegmentUrlFragment(urlfrag);
            } else {
               // Bandwidth is filled from mediaQuality, and Number and Time from each segment's
               // sequence index and start time.
               String[] tm = { "RepresentationID", "Number", "Time", "Bandwidth" };
               Object[] rep = { representationID, mediaSegment.getSequenceIndex(), mediaSegment.getStartTime(),
                     this.getMediaQuality() };
               String replaced = MediaUtil.substitute(mediaSegmentTemplate, tm, rep);
               mediaSegment.setMediaSegmentUrlFragment(replaced);
            }
         }
      }
      // A segment whose start time is 0 takes the end time of the one before, so if the first
      // segment ends at 4000 a following zero-start segment starts at 4000; the first segment
      // keeps 0.
      long previousEndTime = 0;
      for(MediaSegment mediaSegment : getMediaSegments()) {
         long startTime = mediaSegment.getStartTime();
         if(startTime == 0) {
            mediaSegment.setStartTime(previousEndTime);
         }
         previousEndTime = mediaSegment.getEndTime();
      }
      // An empty list gives a null first segment, so the next line throws NullPointerException.
      MediaSegment first = getFirstMediaSegment();
      setSegmentStartPointer(new SegmentPointer(first.getStartTime(), first.getEndTime()));
   }

   /**
    * Expands every segment run entry into segment numbers and, for each, every fragment run entry
    * into fragment numbers, creating one MediaSegment named "Seg{s}-Frag{f}" per pair. Example:
    * one segment entry starting at 1 and fragment entries starting at 1 and 5 give Seg1-Frag1
    * through Seg1-Frag5. Fragment numbering restarts for every segment number.
    */
   public void initiateHDSMediaSegments() {

      if(MediaType.HDS.equals(getMediaType())) {
         MasterPlaylist.BootstrapInfo bsi = getMasterPlaylist().getBootstrapInfoMap()
               .get(getBootstrapInfoId());
         for(AbstBootstrapInfoBox abstBox : bsi.getBootstrapInfoBoxes()) {
            // Per-box timescale, stored on each created segment; it shadows the playlist's own
            // timeScale field.
            long timeScale = abstBox.getTimeScale();
            for(AsrtSegmentRunTableBox asrtBox : abstBox.getSegmentRunTableEntries()) {
               int currentSegmentIndex = 0;
               List<AsrtSegmentRunTableBox.SegmentRunEntry> segmentRunEntryList = asrtBox.getSegmentRunEntryTable();
               for(AsrtSegmentRunTableBox.SegmentRunEntry segmentRunEntry : segmentRunEntryList) {
                  long segmentNumber = segmentRunEntry.getFirstSegment();
                  long nextSegmentNumber = segmentNumber + 1;
                  // A segment entry covers numbers up to the next entry's first segment; the last
                  // entry covers exactly one.
                  if(!isEndOfHDSSegmentList(segmentRunEntryList, currentSegmentIndex)) {
                     nextSegmentNumber = segmentRunEntryList.get(currentSegmentIndex + 1).getFirstSegment();
                  }

                  for(long s = segmentNumber; s < nextSegmentNumber; s++) {
                     // Declared per segment number but outside the fragment-table loop, so once
                     // one table reaches its last entry, later fragment tables are skipped for
                     // that segment number.
                     boolean fragmentTableHasReachedEnd = false;
                     for(AfrtFragmentRunTableBox afrtBox : abstBox.getFragmentRunTableEntries()) {
                        int currentFragmentIndex = 0;
                        List<AfrtFragmentRunTableBox.FragmentRunEntry> fragmentRunEntryList = afrtBox
                              .getFragmentRunEntryTable();
                        for(AfrtFragmentRunTableBox.FragmentRunEntry fragRunEntry : fragmentRunEntryList) {
                           if(!fragmentTableHasReachedEnd) {
                              long fragmentNumber = fragRunEntry.getFirstFragment();
                              long nextFragmentNumber = fragmentNumber + 1;
                              if(!isEndOfHDSFramgmentList(fragmentRunEntryList, currentFragmentIndex)) {
                                 nextFragmentNumber = fragmentRunEntryList.get(currentFragmentIndex + 1)
                                       .getFirstFragment();
                              } else {
                                 fragmentTableHasReachedEnd = true;
                              }
                              for(long f = fragmentNumber; f < nextFragmentNumber; f++) {

                                 MediaSegment mediaSegment = new MediaSegment();
                                 mediaSegment.setTimeScale(timeScale);
                                 mediaSegment.setDuration(fragRunEntry.getFragmentDuration());
                                 String urlFrag = "Seg" + s + "-Frag" + f;
                                 mediaSegment.setMediaSegmentUrlFragment(urlFrag);
                                 addSegment(mediaSegment);

                              }
                              currentFragmentIndex++;
                           }
                        }
                     }
                  }
                  currentSegmentIndex++;
               }

            }
         }
         // Start times are laid end to end from 0, overwriting any earlier value, using each
         // segment's own end time.
         long startTime = 0;
         for(MediaSegment segment : getMediaSegments()) {
            segment.setStartTime(startTime);
            startTime = segment.getEndTime();
         }
      }
      // This runs even when the media type is not HDS, and then marks the list initiated without
      // building anything.
      MediaSegment first = getFirstMediaSegment();
      setSegmentStartPointer(new SegmentPointer(first.getStartTime(), first.getEndTime()));
      setSegmentsInitiated(true);
   }

   public boolean isHdsMultiLevelManifest() {
      return isHdsMultiLevelManifest;
   }

   public void setHdsMultiLevelManifest(boolean aHdsMultiLevelManifest) {
      isHdsMultiLevelManifest = aHdsMultiLevelManifest;
   }

   /**
    * Treats an entry as last when there is no next entry, or when the next entry's first fragment
    * is 0 and the index is past 0. Example: first fragments [1, 5, 0] give false at index 0 and
    * true at index 1; with [1, 0] index 0 gives false, the range 1 to 0 is empty, and no fragments
    * are made.
    */
   private boolean isEndOfHDSFramgmentList(List<AfrtFragmentRunTableBox.FragmentRunEntry> aFragmentRunEntryList,
                                           int aIndex) {

      boolean isLastEntry = false;
      if(aFragmentRunEntryList.size() > aIndex + 1) {
         AfrtFragmentRunTableBox.FragmentRunEntry fragmentRunEntry = aFragmentRunEntryList.get(aIndex + 1);
         long number = fragmentRunEntry.getFirstFragment();
         if(aIndex > 0 && number == 0) {
            isLastEntry = true;
         }
      } else {
         isLastEntry = true;
      }
      return isLastEntry;
   }

   /**
    * Last segment's end minus first segment's start; an empty list throws NullPointerException.
    */
   public long getDurationMillis() {

      return this.getLastMediaSegment().getEndTimeMillis() - this.getFirstMediaSegment().getStartTimeMillis();
   }

   /**
    * Same end rule as for fragment runs, applied to segment run entries by first segment number.
    */
   private boolean isEndOfHDSSegmentList(List<AsrtSegmentRunTableBox.SegmentRunEntry> aSegmentRunEntryList, int aIndex) {
      boolean isLastEntry = false;
      if(aSegmentRunEntryList.size() > aIndex + 1) {
         AsrtSegmentRunTableBox.SegmentRunEntry segmentRunEntry = aSegmentRunEntryList.get(aIndex + 1);
         long number = segmentRunEntry.getFirstSegment();
         if(aIndex > 0 && number == 0) {
            isLastEntry = true;
         }
      } else {
         isLastEntry = true;
      }
      return isLastEntry;
   }

   protected int getMediaSegmentIndexStart() {
      return this.getSegmentStartPointer().getSegmentIndex();
   }

   public SegmentPointer getSegmentStartPointer() {
      return segmentStartPointer;
   }

   public void setSegmentStartPointer(SegmentPointer segmentStartPointer) {

      this.segmentStartPointer = segmentStartPointer;
   }

   public int getNumberOfMediaSegmentsInPlaylist() {
      return getMediaSegments().size();
   }

   public List<MediaSegment> getMediaSegments() {
      return mediaSegments;
   }

   public long getTargetDurationMillis() {

      return targetDurationMillis;
   }

   public void setTargetDurationMillis(long targetDurationMillis) {

      this.targetDurationMillis = targetDurationMillis;
   }

   /**
    * Returns null on an empty list, as getFirstMediaSegment does.
    */
   public MediaSegment getLastMediaSegment() {

      return getMediaSegments().size() > 0 ? getMediaSegments().get(getMediaSegments().size() - 1) : null;
   }

   public MediaSegment getFirstMediaSegment() {

      return getMediaSegments().size() > 0 ? getMediaSegments().get(0) : null;
   }

   public int getMediaQuality() {
      return mediaQuality;
   }

   public void setMediaQuality(int mediaQuality) {
      this.mediaQuality = mediaQuality;
   }

   public String getUrlFragment() {
      return this.urlFragment;
   }

   /**
    * Also marks the playlist as an HDS multi-level manifest, which changes how getBaseUrl resolves
    * HDS.
    */
   public void setUrlFragment(String aUrlFragment) {
      this.urlFragment = aUrlFragment;
      setHdsMultiLevelManifest(true);
   }

   public MasterPlaylist getMasterPlaylist() {
      return this.masterPlaylist;
   }

   public void setMasterPlaylist(MasterPlaylist aMasterPlaylist) {
      this.masterPlaylist = aMasterPlaylist;
   }

   /**
    * HLS uses the directory of the redirect or own URL, HSS uses the redirect's directory or the
    * master base, MPEG-DASH always uses the master base, and HDS picks by the multi-level flag
    * before applying the fragment URL.
    */
   public String getBaseUrl() {

      String baseUrl;

      switch(this.getMediaType()) {
         case HLS:
            if(this.isRedirected()) {
               baseUrl = MediaPlaylist.oneStepUpThePath(this.getRedirectUrl());
            } else {
               baseUrl = MediaPlaylist.oneStepUpThePath(this.getUrl());
            }
            break;

         case HSS:
            if(this.isRedirected()) {
               baseUrl = MediaPlaylist.oneStepUpThePath(this.getRedirectUrl());
            } else {
               baseUrl = this.getMasterPlaylist().getBaseUrl();
            }

            break;
         case MPEG_DASH:
            baseUrl = this.getMasterPlaylist().getBaseUrl();

            break;
         case HDS:
            if(this.isHdsMultiLevelManifest()) {
               if(this.isRedirected()) {
                  baseUrl = MediaPlaylist.oneStepUpThePath(this.getRedirectUrl());
               } else {
                  baseUrl = MediaPlaylist.oneStepUpThePath(this.getUrl());
               }
            } else {
               baseUrl = this.getMasterPlaylist().getBaseUrl();
            }

            String msfurl = this.getMediaSegmentFragmentUrl();
            if(msfurl != null && !"".equals(msfurl))
            {
               baseUrl = moveUpThePath(baseUrl, this.getMediaSegmentFragmentUrl());
            }

            break;

         default:
            baseUrl = "";
            break;
      }

      return baseUrl;
   }

   /**
    * A redirect wins even when its URL is null, then a non-empty explicit URL, then one built from
    * the master playlist; with none of these a RuntimeException is thrown.
    */
   public String getUrl() {
      if(this.isRedirected) {
         return this.redirectUrl;
      }
      if(this.url != null && this.url.length() > 0) {
         return this.url;
      }
      if(getMasterPlaylist() != null) {
         return constructUrl();
      } else {
         throw new RuntimeException("Error in MediaPlaylist.getUrl(): Missing URL or MasterPlaylist");
      }
   }

   public void setUrl(String aUrl) {
      this.url = aUrl;
   }

   protected String constructUrl() {
      String urlFrag = getUrlFragment();
      if(urlFrag != null && !"".equals(urlFrag)) {
         String baseUrl = getMasterPlaylist().getBaseUrl();
         if(!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + '/';
         }

         String fullUrl = baseUrl + urlFrag;

         try {
            return new java.net.URL(fullUrl).toExternalForm();
         } catch(java.net.MalformedURLException e) {
            throw new HttpStreamingException("invalid URL: " + fullUrl);
         }
      }

      return getMasterPlaylist().getBaseUrl();
   }

   public MediaType getMediaType() {
      return mediaType;
   }

   public TrackType getTrackType() {
      return trackType;
   }

   public void setTrackType(TrackType trackType) {
      this.trackType = trackType;
   }

   public StreamType getStreamType() {
      return this.getMasterPlaylist().getStreamType();
   }

   public String getBootstrapInfoId() {
      return bootstrapInfoId;
   }

   public void setBootstrapInfoId(String aBootstrapInfoId) {
      this.bootstrapInfoId = aBootstrapInfoId;
   }

   public String getMediaSegmentFragmentUrl() {
      return mediaSegmentFragmentUrl;
   }

   public void setMediaSegmentFragmentUrl(String aMediaSegmentFragmentUrl) {
      this.mediaSegmentFragmentUrl = aMediaSegmentFragmentUrl;
   }

   public String getMediaSegmentTemplateUrl() {
      return mediaSegmentTemplateUrl;
   }

   public void setMediaSegmentTemplateUrl(String aMediaSegmentTemplateUrl) {
      this.mediaSegmentTemplateUrl = aMediaSegmentTemplateUrl;
   }

   public String getInitializationSegmentTemplateUrl() {
      return initializationSegmentTemplateUrl;
   }

   public void setInitializationSegmentTemplateUrl(String aInitializationSegmentTemplateUrl) {
      this.initializationSegmentTemplateUrl = aInitializationSegmentTemplateUrl;
   }

   /**
    * Falls back to the master playlist's timescale when this one is 0, and throws if no master is
    * set.
    */
   public long getTimeScale() {

      long scale = timeScale;

      if(scale == 0) {
         MasterPlaylist master = getMasterPlaylist();
         if(master == null)
            throw new RuntimeException("MediaPlaylist.getTimeScale(): ERROR: No timeScale has been set!");
         scale = master.getTimeScale();
      }
      return scale;
   }

   public void setTimeScale(long aTimeScale) {
      this.timeScale = aTimeScale;
   }

   public String getRepresentationId() {
      return representationId;
   }

   public void setRepresentationId(String aRepresentationId) {
      this.representationId = aRepresentationId;
   }

   public long getLiveStreamMediaPlaylistLoadTime() {
      return liveStreamMediaPlaylistLoadTime;
   }

   public void setLiveStreamMediaPlaylistLoadTime(long liveStreamMediaPlaylistLoadTime) {
      this.liveStreamMediaPlaylistLoadTime = liveStreamMediaPlaylistLoadTime;
   }

   public boolean isSegmentsInitiated() {
      return segmentsInitiated;
   }

   public void setSegmentsInitiated(boolean segmentsInitiated) {
      this.segmentsInitiated = segmentsInitiated;
   }

   public boolean isRedirected() {
      return isRedirected;
   }

   public void setRedirected(boolean isRedirected) {
      this.isRedirected = isRedirected;
   }

   public String getRedirectUrl() {
      return redirectUrl;
   }

   /**
    * Setting a redirect URL also sets the redirected flag, which makes getUrl and getBaseUrl use
    * it.
    */
   public void setRedirectUrl(String redirectUrl) {
      this.setRedirected(true);
      this.redirectUrl = redirectUrl;

   }

   public int getSequenceStartIndex() {
      return sequenceStartIndex;
   }

   public void setSequenceStartIndex(int sequenceStartIndex) {
      this.sequenceStartIndex = sequenceStartIndex;
   }

   public MasterPlaylist.BootstrapInfo getBootstrapInfo() {
      return this.getMasterPlaylist().getBootstrapInfo(this);
   }

   /**
    * Joins the base URL and the bootstrap info's fragment with "/", asking the master for the
    * bootstrap info that belongs to this playlist.
    */
   public String getBootstrapInfoUrl() {
      MasterPlaylist.BootstrapInfo bootstrapInfo = getBootstrapInfo();

      return getBaseUrl() + "/" + bootstrapInfo.getUrlFragment();
   }

   public MediaPlaylistLogic getPlaylistLogic() {
      return playlistLogic;
   }

   public MediaSegment getMediaSegment(SegmentPointer segmentPointer) {
      return getPlaylistLogic().getMediaSegment(this, segmentPointer);
   }

   public MediaSegment getLastCoveredMediaSegment(SegmentPointer segmentPointer) {
      return getPlaylistLogic().getLastCoveredMediaSegment(this, segmentPointer);
   }

   /**
    * Counts segments after the one matching the pointer, for example 10 segments with a match at
    * position 7 give 2; no match gives 0.
    */
   public int remainingSegmentsAfter(SegmentPointer segmentPointer) {
      int retVal = 0;
      MediaSegment from = getMediaSegment(segmentPointer);
      if(from != null) {
         int fromIndex = getMediaSegments().indexOf(from);
         return getMediaSegments().size() - fromIndex - 1;
      }
      return retVal;
   }

   public boolean isRemainingSegments(SegmentPointer segmentPointer) {
      return remainingSegmentsAfter(segmentPointer) > 0;
   }

   /**
    * Gates the template substitution in initiateDASHMediaSegments.
    */
   private boolean isInitiateMediaSegments() {
      return initiateMediaSegments;
   }

   public void setInitiateMediaSegments(boolean aInitiateMediaSegments) {
      this.initiateMediaSegments = aInitiateMediaSegments;
   }
}
