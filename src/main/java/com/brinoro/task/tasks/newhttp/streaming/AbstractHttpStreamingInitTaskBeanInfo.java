/*
 * Registers the properties shared by init tasks with the bean info base class, each with a display
 * name, description and default; the property names match the setters of
 * AbstractHttpStreamingInitTask.
 */
package com.brinoro.task.tasks.newhttp.streaming;

import com.brinoro.http.streaming.playlist.MediaType;

/**
 * AbstractHttpStreamingInitTaskBeanInfo class.
 */
abstract class AbstractHttpStreamingInitTaskBeanInfo extends AbstractHttpStreamingTaskBeanInfo {

	void addInitTaskParameters(final Class beanClass, MediaType mediaType) {
		addTaskParameter(beanClass, "queryString", "Query String",
				"Optional additional parameter(s) to add to all URLs\n" +
						"(specified in URL format: name1=value1&name2=value2 ..)", "");
		addTaskParameter(beanClass, "queryStringMainManifestOnly", "Query String Main Manifest Only",
				"Flag indicating if query string should be used only for the main manifest or for all requests.", false);
		addTaskParameter(beanClass, "rememberRedirect", "Reuse Redirect URL",
				"Reuse redirect URL from manifest when requesting media segment", false);
		// The default -1 reaches setMaxRunningTime and is copied into HttpStreamData as the video
		// max running time.
		addTaskParameter(beanClass, "maxRunningTime", "Max Running Time (ms)",
				"The time in ms until the ${endOfStream} variable will be set to true.\nUse it to conditionally break sequence.", -1);
		// The init task stores this name as an attribute, and the set-quality task writes the
		// remaining iteration count into the variable with that name.
		addTaskParameter(beanClass, "remainingSegmentsVariableName", "Remaining Segments Variable Name",
				"Name of the variable containing the number of remaining iterations to do over Media Segments",
				"remainingSegmentIterations");
		addTaskParameter(beanClass, "expectedResponseCodes", "Expected Response Codes",
				"Comma separated list of valid response codes. Empty\nvalue means accept all response codes < 400", "");
		addTaskParameter(beanClass, "alwaysReloadLiveManifest", "Always Reload Live Manifest",
				"Flag indicating if manifests should always be reloaded for each segment for live streams.", false);
	}
}
