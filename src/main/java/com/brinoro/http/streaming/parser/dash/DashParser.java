/*
 * Turns a DASH MPD, read as SAX events, into a MasterPlaylist holding one MediaPlaylist per video
 * or audio Representation. createSaxTrackerNetwork builds a tree of TagTrackers that matches
 * element paths; each start handler fills a small info object for the open Period, AdaptationSet,
 * SegmentTemplate or Representation, and the end handlers clear them again. The Representation end
 * handler does the main work: it merges these objects and expands segment lists, SegmentTimeline
 * entries or a fixed template duration into numbered MediaSegments. In reload mode the existing
 * master playlist is updated in place instead of being filled from scratch.
 */
package com.brinoro.http.streaming.parser.dash;

import com.brinoro.http.streaming.parser.tagtracker.AttributeList;
import com.brinoro.http.streaming.parser.tagtracker.TagStack;
import com.brinoro.http.streaming.parser.tagtracker.TagTracker;
import com.brinoro.http.streaming.parser.tagtracker.sax.SaxMapper;
import com.brinoro.http.streaming.playlist.MasterPlaylist;
import com.brinoro.http.streaming.playlist.MediaPlaylist;
import com.brinoro.http.streaming.playlist.MediaSegment;
import com.brinoro.http.streaming.playlist.MediaType;
import com.brinoro.http.streaming.playlist.MediaUtil;
import com.brinoro.http.streaming.playlist.StreamType;
import com.brinoro.http.streaming.playlist.TrackType;

import java.io.CharArrayWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser for MPEG-DASH Manifest files.
 *
 */
public class DashParser extends SaxMapper<MasterPlaylist> {

	/**
	 * Either a fresh MPEG-DASH playlist or, for a live reload, the caller's playlist, which is
	 * then updated in place.
	 */
	private final MasterPlaylist masterPlaylist;
	/**
	 * When true, Representation end reuses matching media playlists and does not add them to the
	 * master playlist again.
	 */
	private boolean isLiveStreamReload = false;
	/**
	 * Each of these holds the element currently being parsed; a child tracker dereferences it
	 * without a null check, so the enclosing start handler must already have run.
	 */
	private PeriodInfo periodInfo;
	private AdaptionSetInfo adaptionSetInfo;
	private SegmentTemplateInfo segmentTemplateInfo;
	private RepresentationInfo representationInfo;


	/**
	 * Initialize DashParser for parsing of a complete DASH MPD.
	 */
	public DashParser() {
		masterPlaylist = new MasterPlaylist(MediaType.MPEG_DASH);
	}
	
	
	/**
	 * Initialize DashParser for reloading of a manifest for a live stream.
	 * @param masterPlaylist Existing master playlist object.
	 */
	public DashParser(MasterPlaylist masterPlaylist) {
		this.masterPlaylist = masterPlaylist;
		isLiveStreamReload = true;
	}
	
	
	public MasterPlaylist getMappedObject() {
		return masterPlaylist;
	}

	
	/**
	 * Trackers are plain locals and share state only through the fields above; the wiring below
	 * decides which element paths reach each handler.
	 */
	public TagTracker createSaxTrackerNetwork() {
		
		TagTracker MPD = new TagTracker() {
			public void onStart(String namespaceURI, String localName, String qualifiedName,
						AttributeList attributeList, TagStack tagStack) {
				String attr = attributeList.getValue(null, "mediaPresentationDuration");
				// The duration set here is what template expansion later uses as the end of the
				// presentation.
				if (isNonEmpty(attr)) {
					masterPlaylist.setMediaDurationMillis(DashUtils.parseTimeToMillis(attr));
				}
				attr = attributeList.getValue(null, "type");
				if (isNonEmpty(attr)) {
					// Only "dynamic" changes the stream type; any other value leaves the
					// playlist's own default in place.
					if ("dynamic".equals(attr)) {
						masterPlaylist.setStreamType(StreamType.LIVE);
					}
				}
			}
		};
		TagTracker MPD_BaseURL = new TagTracker() {
			public void onEnd(String namespaceURI, String localName, String qualifiedName,
						CharArrayWriter aContents, TagStack tagStack) {
				masterPlaylist.setBaseUrl(aContents.toString());
			}
		};
		TagTracker MPD_Location = new TagTracker() {
			public void onEnd(String namespaceURI, String localName, String qualifiedName,
						CharArrayWriter aContents, TagStack tagStack) {
				masterPlaylist.setUrl(aContents.toString());
			}
		};
		TagTracker Period = new TagTracker() {
			public void onStart(String namespaceURI, String localName, String qualifiedName,
						AttributeList attributeList, TagStack tagStack) {
				periodInfo = new PeriodInfo();
			}
			public void onEnd(String namespaceURI, String localName, String qualifiedName,
						CharArrayWriter contents, TagStack tagStack) {
				periodInfo = null;
			}
		};
		TagTracker Period_BaseURL = new TagTracker() {
			public void onEnd(String namespaceURI, String localName, String qualifiedName,
						CharArrayWriter aContents, TagStack tagStack) {
				periodInfo.baseURL = aContents.toString();
			}
		};
		TagTracker AdaptationSet = new TagTracker() {
			public void onStart(String namespaceURI, String localName, String qualifiedName,
						AttributeList attributeList, TagStack tagStack) {
				// A fresh object per AdaptationSet, so base URL, track type and trick-mode flag
				// never carry over from the previous set.
				adaptionSetInfo = new AdaptionSetInfo();
				String attr = attributeList.getValue(null, "mimeType");
				if (isNonEmpty(attr)) {
					TrackType tt = TrackType.determineTrackType(attr);
					// Video and audio sets are kept; any other recognised MIME type has its
					// subtree cut, so its Representations never reach a handler. Without a
					// mimeType the track type stays null and Representation must supply it.
					switch (tt) {
						case VIDEO:
						case AUDIO:
							adaptionSetInfo.trackType = tt;
							break;
						default:
							cutSubTree();
							break;
					}
				}
			}
			public void onEnd(String namespaceURI, String localName, String qualifiedName,
						CharArrayWriter contents, TagStack tagStack) {
				adaptionSetInfo = null;
				// The template belongs to this AdaptationSet; clearing it here keeps it from being
				// applied to the next set's Representations.
				segmentTemplateInfo = null;
			}
		};
		TagTracker AdaptationSet_BaseURL = new TagTracker() {
			public void onEnd(String namespaceURI, String localName, String qualifiedName,
						CharArrayWriter aContents, TagStack tagStack) {
				adaptionSetInfo.baseURL = aContents.toString();
			}
		};
		TagTracker AdaptationSet_EssentialProperty = new TagTracker() {
			public void onStart(String namespaceURI, String localName, String qualifiedName,
						AttributeList attributeList, TagStack tagStack) {
				// The value is the id of the main adaptation set, whatever it is.
				String schemeIdUri = attributeList.getValue("schemeIdUri");
				// Representations inside a trick-mode set are skipped when they end.
				adaptionSetInfo.isTrickMode = "http://dashif.org/guidelines/trickmode".equals(schemeIdUri);
			}
		};
		TagTracker SegmentTemplate = new TagTracker() {
			public void onStart(String namespaceURI, String localName, String qualifiedName,
						AttributeList attributeList, TagStack tagStack) {
				// Only the template's start tag is read, so a Representation gets its segments
				// from the template only when the template element comes before it.
				segmentTemplateInfo = new SegmentTemplateInfo();
				String attr = attributeList.getValue(null, "timescale");
				if (isNonEmpty(attr)) {
					segmentTemplateInfo.timescale = Long.parseLong(attr);
				}
				attr = attributeList.getValue(null, "media");
				if (isNonEmpty(attr)) {
					segmentTemplateInfo.media = attr;
				}
				attr = attributeList.getValue(null, "initialization");
				if (isNonEmpty(attr)) {
					segmentTemplateInfo.initialization = attr;
				}
				attr = attributeList.getValue(null, "duration");
				if (isNonEmpty(attr)) {
					segmentTemplateInfo.duration = Integer.valueOf(attr);
				}
				attr = attributeList.getValue(null, "startNumber");
				if (isNonEmpty(attr)) {
					segmentTemplateInfo.startNumber = Integer.valueOf(attr);
				}
				// -1 marks an absent presentationTimeOffset, so S start times are then used
				// without subtraction.
				segmentTemplateInfo.presentationTimeOffset = -1;
				attr = attributeList.getValue(null, "presentationTimeOffset");
				if (isNonEmpty(attr)) {
					segmentTemplateInfo.presentationTimeOffset = Long.parseLong(attr);
				}
			}
		};
		TagTracker Representation = new TagTracker() {
			public void onStart(String namespaceURI, String localName, String qualifiedName,
						AttributeList attributeList, TagStack tagStack) {
				representationInfo = new RepresentationInfo();
				String attr = attributeList.getValue(null, "id");
				// id and bandwidth are mandatory; the bandwidth also becomes the playlist's media
				// quality and, on reload, the key for finding the existing playlist.
				if (!isNonEmpty(attr)) {
					throw new RuntimeException("DashParser: TagTracker Representation: "
						+ "No id attribute.");
				}
				representationInfo.id = attr;
				attr = attributeList.getValue(null, "bandwidth");
				if (!isNonEmpty(attr)) {
					throw new RuntimeException("DashParser: TagTracker Representation: "
						+ "No bandwidth attribute.");
				}
				representationInfo.bandwidth = Integer.valueOf(attr);
				attr = attributeList.getValue(null, "mimeType");
				if (isNonEmpty(attr)) {
					representationInfo.trackType = TrackType.determineTrackType(attr);
				}
			}
			public void onEnd(String namespaceURI, String localName, String qualifiedName,
						CharArrayWriter contents, TagStack tagStack) {
				// Nothing is built for trick-mode Representations.
				if (adaptionSetInfo.isTrickMode) {
					return;
				}
				// The Representation's own mimeType wins; the AdaptationSet's is the fallback, and
				// with neither the track type is unknown and parsing fails.
				TrackType tt = representationInfo.trackType;
				if (tt == null) {
					tt = adaptionSetInfo.trackType;
				}
				if (tt == null) {
					throw new RuntimeException(
						"DashParser: TagTracker Representation: MIME type unknown.");
				}
				MediaPlaylist mediaPlaylist = null;
				// On reload the playlist with the same track type and bandwidth is emptied and
				// refilled, so old segments are replaced rather than appended to.
				if (isLiveStreamReload) {
					mediaPlaylist = masterPlaylist.getMediaPlaylist(tt, representationInfo.bandwidth);
					if (mediaPlaylist != null) {
						mediaPlaylist.clearMediaSegments();
					}
				}
				if (mediaPlaylist == null) {
					mediaPlaylist = new MediaPlaylist(MediaType.MPEG_DASH, tt);
					mediaPlaylist.setMediaQuality(representationInfo.bandwidth);
				}

				mediaPlaylist.setRepresentationId(representationInfo.id);
				// Only a Period BaseURL is applied to the playlist here; the AdaptationSet BaseURL
				// is used as a prefix of the media template instead.
				if (periodInfo.baseURL != null) {
					mediaPlaylist.setUrlFragment(periodInfo.baseURL);
				}
				int sequenceIndex = 0;
				// Explicit SegmentURL or Initialization entries are numbered from 0 in the order
				// they appeared, and template segments continue the same numbering.
				if (representationInfo.segmentList.size() > 0) {
					// A list of media segment URLs.
					for (MediaSegment mediaSegment: representationInfo.segmentList) {
						mediaSegment.setSequenceIndex(sequenceIndex++);
						mediaPlaylist.addSegment(mediaSegment);
					}
				} else if (representationInfo.baseURL != null) {
					// A single URL for a single media segment download.
					throw new RuntimeException("Manifest type not supported");
				}
				// Create the media segments described by the segment template.
				if (segmentTemplateInfo != null) {
					mediaPlaylist.setTimeScale(segmentTemplateInfo.timescale);
					String templateUrl = "";
					if (adaptionSetInfo.baseURL != null) {
						templateUrl = adaptionSetInfo.baseURL;
					}
					// With no AdaptationSet BaseURL the media template is used alone.
					mediaPlaylist.setMediaSegmentTemplateUrl(templateUrl + segmentTemplateInfo.media);
					if (segmentTemplateInfo.initialization != null) {
						mediaPlaylist.setInitializationSegmentTemplateUrl(
							segmentTemplateInfo.initialization);
					}
					// A SegmentTimeline takes precedence over a fixed template duration.
					if (segmentTemplateInfo.timeLineList.size() > 0) {
						mediaPlaylist.setInitiateMediaSegments(true);
						long nextStartTime = 0;
						List<SegmentTimeLineSInfo> timeLineList = segmentTemplateInfo.timeLineList;
						for (int s = 0; s < timeLineList.size(); ++s) {
							SegmentTimeLineSInfo segmentTimeLineSInfo = timeLineList.get(s);
							// An S element with t restarts the running start time, shifted by the
							// presentation offset when one was given; without t the segment
							// follows on from the previous one.
							if (segmentTimeLineSInfo.startTime != -1) {
								if (segmentTemplateInfo.presentationTimeOffset != -1) {
									nextStartTime = segmentTimeLineSInfo.startTime
										- segmentTemplateInfo.presentationTimeOffset;
								} else {
									nextStartTime = segmentTimeLineSInfo.startTime;
								}
							}
							int repeat = segmentTimeLineSInfo.repeat;
							// Example: next S at t=100, current start 40, d=20, no offset gives
							// endTime 100 and repeat (100-40+19)/20-1 = 2, so three segments at
							// 40, 60 and 80; the rounding up covers a last partial segment.
							if (repeat < 0) {
								// r="-1": repeat up to the next S element's start time, or else to
								// the end of the presentation.
								long endTime = MediaUtil.millisToTimeUnits(masterPlaylist.getMediaDurationMillis(),
									segmentTemplateInfo.timescale);
								if (s + 1 < timeLineList.size() && timeLineList.get(s + 1).startTime != -1) {
									endTime = timeLineList.get(s + 1).startTime
										- Math.max(0, segmentTemplateInfo.presentationTimeOffset);
								}
								long duration = segmentTimeLineSInfo.duration;
								repeat = (int) Math.max(0, (endTime - nextStartTime + duration - 1) / duration - 1);
							}
							// r counts extra repetitions, so each S yields repeat+1 segments, each
							// starting where the previous one ended.
							for (int i = 0; i <= repeat; ++i) {
								MediaSegment mediaSegment = new MediaSegment();
								mediaSegment.setStartTime(nextStartTime);
								mediaSegment.setDuration(segmentTimeLineSInfo.duration);
								nextStartTime += segmentTimeLineSInfo.duration;
								mediaSegment.setSequenceIndex(sequenceIndex++);
								mediaPlaylist.addSegment(mediaSegment);
							}
						}
					} else if (segmentTemplateInfo.duration > 0) {
						// A fixed segment duration needs the total media duration to know how many
						// segments to create.
						if (masterPlaylist.getMediaDurationMillis() <= 0) {
							throw new RuntimeException("DashParser: Can not calculate media segments. "
									+ "MPD.mediaPresentationDuration unknown?");
						}
						int index = 0;
						// Sequence indices start at startNumber when it is positive, otherwise at
						// 0.
						if (segmentTemplateInfo.startNumber > 0) {
							index = segmentTemplateInfo.startNumber;
						}
						mediaPlaylist.setInitiateMediaSegments(true);
						// Segment length in milliseconds is duration divided by timescale, scaled
						// by DashUtils.SECOND_MS; start times and durations stored on the segments
						// stay in timescale units.
						float durationPerSegmentMs =
							(float) segmentTemplateInfo.duration / segmentTemplateInfo.timescale * DashUtils.SECOND_MS;
						long nextStartTime = 0;
						int calcDurationMs = 0;
						// Segments are added until their summed length reaches the media duration;
						// for example 2000 ms segments over 5000 ms of media give three segments.
						for (int i = 1; calcDurationMs < masterPlaylist.getMediaDurationMillis(); ++i) {
							MediaSegment mediaSegment = new MediaSegment();
							mediaSegment.setSequenceIndex(index++);
							mediaSegment.setStartTime(nextStartTime);
							mediaSegment.setDuration(segmentTemplateInfo.duration);
							nextStartTime += segmentTemplateInfo.duration;
							// Compound assignment narrows the float sum back to int at each step,
							// dropping fractional milliseconds.
							calcDurationMs += durationPerSegmentMs;
							mediaPlaylist.addSegment(mediaSegment);
						}
					}

				}
				mediaPlaylist.initiateDASHMediaSegments();
				// On reload the playlist is already part of the master playlist.
				if (!isLiveStreamReload) {
					masterPlaylist.addMediaPlaylist(mediaPlaylist);
				}
				// Clearing it lets the child trackers see that no Representation is open.
				representationInfo = null;
			}
		};
		TagTracker Representation_BaseURL = new TagTracker() {
			public void onEnd(String namespaceURI, String localName, String qualifiedName,
						CharArrayWriter aContents, TagStack tagStack) {
				representationInfo.baseURL = aContents.toString();
			}
		};
		TagTracker SegmentTimeline = new TagTracker();
		TagTracker SegmentTimelineS = new TagTracker() {
			public void onStart(String namespaceURI, String localName, String qualifiedName,
						AttributeList attributeList, TagStack tagStack) {
				SegmentTimeLineSInfo segmentTimeLineSInfo = new SegmentTimeLineSInfo();
				// -1 marks an S element without t, which then continues from the previous
				// segment's end.
				segmentTimeLineSInfo.startTime = -1L;
				String attr = attributeList.getValue(null, "t");
				if (isNonEmpty(attr)) {
					segmentTimeLineSInfo.startTime = Long.parseLong(attr);
				}
				attr = attributeList.getValue(null, "d");
				if (isNonEmpty(attr)) {
					segmentTimeLineSInfo.duration = Long.parseLong(attr);
				} else {
					throw new RuntimeException(
						"DashParser: TagTracker S: No duration found for media segment!");
				}
				// Without r the S element describes exactly one segment.
				segmentTimeLineSInfo.repeat = 0;
				attr = attributeList.getValue(null, "r");
				if (isNonEmpty(attr)) {
					segmentTimeLineSInfo.repeat = Integer.parseInt(attr);
				}
				// Appends to the list of the enclosing SegmentTemplate, in document order, which
				// the timeline expansion relies on.
				segmentTemplateInfo.timeLineList.add(segmentTimeLineSInfo);
			}
		};
		TagTracker Representation_SegmentBase = new TagTracker();
		TagTracker Representation_Initialization = new TagTracker() {
			public void onStart(String namespaceURI, String localName, String qualifiedName,
						AttributeList attributeList, TagStack tagStack) {
				String urlFragment = attributeList.getValue(null, "sourceURL");
				String range = attributeList.getValue(null, "range");
				MediaSegment mediaSegment = new MediaSegment();
				mediaSegment.setMediaSegmentUrlFragment(urlFragment);
				if (isNonEmpty(range)) {
					mediaSegment.setByteRange(range);
				}
				// The initialization segment carries no play time, so its duration is 0.
				mediaSegment.setDuration(0L);
				representationInfo.segmentList.add(mediaSegment);
			}
		};
		TagTracker Representation_SegmentList = new TagTracker() {
			public void onStart(String namespaceURI, String localName, String qualifiedName,
					AttributeList attributeList, TagStack tagStack) {
				String attr = attributeList.getValue(null, "duration");
				// The SegmentList duration is given in seconds and stored as milliseconds for the
				// SegmentURLs that follow.
				representationInfo.durationMs = DashUtils.parseSecondsStringToMillis(attr);
			}
		};
		TagTracker Representation_SegmentURL = new TagTracker() {
			public void onStart(String namespaceURI, String localName, String qualifiedName,
						AttributeList attributeList, TagStack tagStack) {
				String media = attributeList.getValue(null, "media");
				String mediaRange = attributeList.getValue(null, "mediaRange");
				MediaSegment mediaSegment = new MediaSegment();
				mediaSegment.setMediaSegmentUrlFragment(media);
				if (isNonEmpty(mediaRange)) {
					mediaSegment.setByteRange(mediaRange);
				}
				// Every SegmentURL takes the duration of its SegmentList.
				mediaSegment.setDuration(representationInfo.durationMs);
				representationInfo.segmentList.add(mediaSegment);
			}
		};

		
		//
		// Put together the tracker network.
		//
		
		TagTracker topTracker = new TagTracker();
		
		// Handlers fire only for these exact parent-child paths; a SegmentTemplate or BaseURL
		// anywhere else is ignored.
		topTracker.track("MPD", MPD);
		MPD.track("BaseURL", MPD_BaseURL);
		MPD.track("Location", MPD_Location);
		MPD.track("Period", Period);
		Period.track("BaseURL", Period_BaseURL);
		Period.track("AdaptationSet", AdaptationSet);
		AdaptationSet.track("BaseURL", AdaptationSet_BaseURL);
		AdaptationSet.track("EssentialProperty", AdaptationSet_EssentialProperty);
		AdaptationSet.track("SegmentTemplate", SegmentTemplate);
		SegmentTemplate.track("SegmentTimeline", SegmentTimeline);
		SegmentTimeline.track("S", SegmentTimelineS);
		AdaptationSet.track("Representation", Representation);
		Representation.track("BaseURL", Representation_BaseURL);
		Representation.track("SegmentBase", Representation_SegmentBase);
		Representation_SegmentBase.track("Initialization", Representation_Initialization);
		Representation.track("SegmentList", Representation_SegmentList);
		Representation_SegmentList.track("SegmentURL", Representation_SegmentURL);

		return topTracker;
	}

	
	private boolean isNonEmpty(String str) {
		return (str != null) && (str.length() > 0);
	}


	private static class PeriodInfo {
		private String baseURL;
	}
	
	
	private static class AdaptionSetInfo {
		private TrackType trackType;
		private String baseURL;
		private boolean isTrickMode;
	}
	
	
	private static class SegmentTemplateInfo {
		/**
		 * Defaults to 1 so times are taken as seconds-level units and the division by timescale
		 * never divides by zero when the attribute is missing.
		 */
		private long timescale = 1;
		private String media;
		private String initialization;
		private int duration;
		private int startNumber;
		private long presentationTimeOffset;

		private List<SegmentTimeLineSInfo> timeLineList = new ArrayList<SegmentTimeLineSInfo>();
	}
	
	
	private static class SegmentTimeLineSInfo {
		private long startTime;
		private long duration;
		private int repeat;
	}
	
	
	private static class RepresentationInfo {
		private String id;
		private int bandwidth;
		private TrackType trackType;
		private String baseURL;
		private long durationMs;
		
		/**
		 * Filled by SegmentBase/Initialization and SegmentList/SegmentURL children before the
		 * Representation ends.
		 */
		private List<MediaSegment> segmentList = new ArrayList<MediaSegment>();
	}

	
}
