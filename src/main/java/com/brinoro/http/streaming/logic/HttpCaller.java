/*
 * Defines how the streaming logic issues HTTP requests. runSingle performs one manifest or
 * bootstrap fetch and returns its response. runSegments takes audio and video segment request
 * lists and returns both response lists together in SegmentResponses.
 */
package com.brinoro.http.streaming.logic;

import java.util.List;

public interface HttpCaller {

    public HttpResponseData runSingle(HttpRequestData requestData);

    public SegmentResponses runSegments(final List<HttpRequestData> audioRequestDatas, final List<HttpRequestData>  videoRequestDatas);

    /**
     * Holds the audio and video responses from one runSegments call; the refresh manifest response
     * is attached separately and stays null until its setter is called.
     */
    final class SegmentResponses {
        HttpResponseData refreshManifestresponse;
        List<HttpResponseData> audioResponses;
        List<HttpResponseData> videoResponses;

        public SegmentResponses(List<HttpResponseData> audioResponses, List<HttpResponseData> videoResponses) {
            this.audioResponses = audioResponses;
            this.videoResponses = videoResponses;
        }

        public void setRefreshManifestresponse(HttpResponseData refreshManifestresponse) {
            this.refreshManifestresponse = refreshManifestresponse;
        }

        public HttpResponseData getRefreshManifestresponse() {
            return refreshManifestresponse;
        }

        public List<HttpResponseData> getAudioResponses() {
            return audioResponses;
        }

        public List<HttpResponseData> getVideoResponses() {
            return videoResponses;
        }
    }


}
