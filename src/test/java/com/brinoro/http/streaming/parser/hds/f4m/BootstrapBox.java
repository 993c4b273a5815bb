package com.brinoro.http.streaming.parser.hds.f4m;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Builds an HDS bootstrap info box (abst) with one segment run table and one fragment run table,
 * time scale 1000.
 */
public final class BootstrapBox {

	private interface Content {
		void write(DataOutputStream out) throws IOException;
	}

	/**
	 * @param segmentRuns {first segment, fragments per segment} entries
	 * @param fragmentRuns {first fragment, first timestamp, duration} entries
	 */
	public static byte[] abst(long[][] segmentRuns, long[][] fragmentRuns) throws IOException {
		byte[] asrt = box("asrt", out -> {
			out.writeInt(0);
			out.writeByte(0);
			out.writeInt(segmentRuns.length);
			for (long[] run : segmentRuns) {
				out.writeInt((int) run[0]);
				out.writeInt((int) run[1]);
			}
		});
		byte[] afrt = box("afrt", out -> {
			out.writeInt(0);
			out.writeInt(1000);
			out.writeByte(0);
			out.writeInt(fragmentRuns.length);
			for (long[] run : fragmentRuns) {
				out.writeInt((int) run[0]);
				out.writeLong(run[1]);
				out.writeInt((int) run[2]);
				if (run[2] == 0) {
					out.writeByte(0);
				}
			}
		});
		return box("abst", out -> {
			out.writeInt(0);
			out.writeInt(1);
			out.writeByte(0);
			out.writeInt(1000);
			out.writeLong(0);
			out.writeLong(0);
			out.write(new byte[5]); // movie identifier, server and quality entry counts, DRM data, metadata
			out.writeByte(1);
			out.write(asrt);
			out.writeByte(1);
			out.write(afrt);
		});
	}

	private static byte[] box(String type, Content content) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		content.write(new DataOutputStream(body));
		ByteArrayOutputStream box = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(box);
		out.writeInt(8 + body.size());
		out.writeBytes(type);
		body.writeTo(out);
		return box.toByteArray();
	}
}
