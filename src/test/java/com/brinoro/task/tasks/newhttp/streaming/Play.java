package com.brinoro.task.tasks.newhttp.streaming;

import com.brinoro.task.runtime.StreamingSequence;
import com.brinoro.task.runtime.SystemTaskRuntime;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * One user's sequence run by the host stand-in, as the README's start command runs it, with what
 * it printed.
 */
final class Play {

	final int exitCode;
	final String output;
	final SystemTaskRuntime runtime;

	private Play(int exitCode, String output, SystemTaskRuntime runtime) {
		this.exitCode = exitCode;
		this.output = output;
		this.runtime = runtime;
	}

	static Play run(String format, String url, String... properties) throws Exception {
		PrintStream original = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			StreamingSequence sequence = new StreamingSequence(format, url, properties);
			int exitCode = sequence.play();
			return new Play(exitCode, printed.toString("UTF-8"), sequence.getRuntime());
		} finally {
			System.setOut(original);
		}
	}

	String variable(String name) {
		return runtime.getVariable(name);
	}

	/** The lines that the sequence printed for the task. */
	List<String> lines(String taskName) {
		return Arrays.stream(output.split("\n")).filter(line -> line.startsWith(taskName + ":")).collect(Collectors.toList());
	}

	/** A figure of a task's line, such as bytesRead. */
	static long figure(String line, String name) {
		Matcher matcher = Pattern.compile(name + "=(\\d+)").matcher(line);
		if (!matcher.find()) {
			throw new AssertionError(name + " not in " + line);
		}
		return Long.parseLong(matcher.group(1));
	}

	static byte[] bytes(int size) {
		byte[] bytes = new byte[size];
		Arrays.fill(bytes, (byte) 'x');
		return bytes;
	}

	/** An HLS media playlist of segments of the given seconds, each a URL line or tags and URL. */
	static String mediaPlaylist(int mediaSequence, String seconds, boolean ended, String... segments) {
		StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:" + mediaSequence + "\n");
		for (String segment : segments) {
			sb.append("#EXTINF:").append(seconds).append(",\n").append(segment).append('\n');
		}
		return sb.append(ended ? "#EXT-X-ENDLIST\n" : "").toString();
	}
}
