/*
 * Checks what the BeanInfos of the ten task classes declare, and that setup mistakes end a run
 * with a clear FAILED message. The BeanInfo test collects every parameter's default under
 * "TaskClass.property" and pins their total count and a few values. Mistakes are played through
 * Play.run with the hls format. The last test calls Init, Set Quality and Media Segment directly
 * on one SystemTaskRuntime in the order StreamingSequence.play uses, without the BeanInfo defaults
 * that the sequence would apply.
 */
package com.brinoro.task.tasks.newhttp.streaming;

import static com.brinoro.task.tasks.newhttp.streaming.Play.mediaPlaylist;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinoro.task.api.Task;
import com.brinoro.task.api.TaskBeanInfo;
import com.brinoro.task.api.TaskExecuteException;
import com.brinoro.task.runtime.StreamingSequence;
import com.brinoro.task.runtime.SystemTaskRuntime;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * What the host's editor shows of the tasks, and the mistakes a user makes in setting them up.
 */
public class TaskSetupTest {

	@Test
	public void beanInfosDescribeEveryTaskParameter() throws Exception {
		BeanInfo[] beanInfos = { new HttpStreamingReportTaskBeanInfo(), new HttpStreamingHlsInitTaskBeanInfo(), new HttpStreamingDashInitTaskBeanInfo(),
				new HttpStreamingHssInitTaskBeanInfo(), new HttpStreamingHdsInitTaskBeanInfo(), new HttpStreamingHlsSetQualityTaskBeanInfo(),
				new HttpStreamingDashSetQualityTaskBeanInfo(), new HttpStreamingHssSetQualityTaskBeanInfo(), new HttpStreamingHdsSetQualityTaskBeanInfo(),
				new HttpStreamingMediaSegmentTaskBeanInfo() };
		Map<String, Object> defaults = new HashMap<>();
		for (BeanInfo beanInfo : beanInfos) {
			BeanDescriptor bean = beanInfo.getBeanDescriptor();
			assertNotNull(bean.getValue("description"));
			assertNotNull(bean.getValue("classInfo"));
			assertTrue(Task.class.isAssignableFrom(bean.getBeanClass()));
			// Every BeanInfo except the report task's must extend
			// AbstractHttpStreamingTaskBeanInfo.
			assertEquals(!(beanInfo instanceof HttpStreamingReportTaskBeanInfo), beanInfo instanceof AbstractHttpStreamingTaskBeanInfo);
			for (PropertyDescriptor property : beanInfo.getPropertyDescriptors()) {
				assertNotNull(property.getWriteMethod());
				// A display name must differ from its property name, with URL as the only
				// exception allowed.
				assertTrue(property.getName(), !property.getDisplayName().equals(property.getName()) || property.getName().equals("URL"));
				assertTrue(property.getShortDescription().length() > 10);
				// Keys join the task class's simple name and the property, so parameters with the
				// same name in different tasks count separately.
				defaults.put(bean.getBeanClass().getSimpleName() + "." + property.getName(), property.getValue(TaskBeanInfo.DEFAULT_VALUE));
			}
		}
		// Index 1 is the HLS Init BeanInfo.
		assertEquals("HTTP-STREAMING", ((AbstractHttpStreamingTaskBeanInfo) beanInfos[1]).getModule());
		// Adding or removing any task parameter changes this total of 58.
		assertEquals(58, defaults.size());
		assertEquals("remainingSegmentIterations", defaults.get("HttpStreamingHssInitTask.remainingSegmentsVariableName"));
		assertEquals(-1, defaults.get("HttpStreamingDashInitTask.maxRunningTime"));
		assertEquals("medium", defaults.get("HttpStreamingHdsSetQualityTask.videoMediaQuality"));
		assertEquals("playtimeSlack", defaults.get("HttpStreamingMediaSegmentTask.playTimeSlackVariable"));
		assertEquals(60, defaults.get("HttpStreamingReportTask.timeSlotInterval"));
	}

	@Test
	public void userMistakesFailTheirTaskWithAClearMessage() throws Exception {
		try (LocalServer server = new LocalServer()) {
			server.put("/m/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1000\nmedia.m3u8\n").put("/m/text.txt", "hello")
					.put("/m/media.m3u8", mediaPlaylist(0, "0.05", true, "s0.ts"));

			assertFailure("FAILED: There is no media for the chosen media quality (best)", server.url("/m/master.m3u8"), "videoMediaQuality=best");
			// With no expectedResponseCodes set, the message shows the expected list as null.
			assertFailure("FAILED: Unexpected response code 404. Expected null:\nURL: " + server.url("/m/none.m3u8"), server.url("/m/none.m3u8"));
			assertFailure("FAILED: Was expecting a HLS MasterPlaylist manifest, got a HLS MediaPlaylist manifest instead!", server.url("/m/media.m3u8"));
			assertFailure("FAILED: The manifest does not appear to be an HLS Master Playlist file.", server.url("/m/text.txt"));
		}
		// Neither task is preceded by an Init task on its fresh runtime, so both are expected to
		// fail with the same message.
		for (Task task : new Task[] { new HttpStreamingHlsSetQualityTask(), new HttpStreamingMediaSegmentTask() }) {
			try {
				// Log level 40000 is the error level.
				task.execute(new SystemTaskRuntime(40000), new StreamingSequence.ResultHandler());
				fail();
			} catch (TaskExecuteException e) {
				assertEquals("no streaming context", e.getMessage());
			}
		}
	}

	@Test
	public void mediaSegmentTaskPlaysWithItsOptionalVariableLeftUnset() throws Exception {
		try (LocalServer server = new LocalServer()) {
			server.put("/o/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1000\nmedia.m3u8\n")
					.put("/o/media.m3u8", mediaPlaylist(0, "0.05", true, "s0.ts")).put("/o/s0.ts", Play.bytes(100));
			SystemTaskRuntime runtime = new SystemTaskRuntime(40000);
			HttpStreamingHlsInitTask init = new HttpStreamingHlsInitTask();
			init.setURL(server.url("/o/master.m3u8"));
			// No BeanInfo defaults are applied when tasks are built by hand, so the properties the
			// run needs are set explicitly here.
			init.setRemainingSegmentsVariableName("remaining");
			init.setMaxRunningTime(-1);
			init.execute(runtime, new StreamingSequence.ResultHandler());
			HttpStreamingHlsSetQualityTask setQuality = new HttpStreamingHlsSetQualityTask();
			setQuality.setVideoMediaQuality("low");
			setQuality.execute(runtime, new StreamingSequence.ResultHandler());

			// The segment task's variable-name properties are left as the constructor sets them,
			// which is the case this test covers.
			new HttpStreamingMediaSegmentTask().execute(runtime, new StreamingSequence.ResultHandler());

			assertEquals(asList("/o/master.m3u8", "/o/media.m3u8", "/o/s0.ts"), server.requests);
			assertEquals("1", runtime.getVariable("endOfStream"));
		}
	}

	/**
	 * Plays an hls sequence and expects exit code 1 with the message somewhere in the printed
	 * output.
	 */
	private static void assertFailure(String message, String url, String... properties) throws Exception {
		Play play = Play.run("hls", url, properties);
		assertEquals(1, play.exitCode);
		assertTrue(play.output, play.output.contains(message));
	}
}
