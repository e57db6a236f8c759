/*
 * Checks that FrameConverter turns a 4x2 NV21 frame into NV12 in place by swapping each V/U pair,
 * and into planar I420 in a buffer the caller supplies, with the U plane ahead of the V plane.
 */
package com.garretra.videocamera.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class FrameConverterTest {
	// A 4x2 NV21 frame: 8 luma bytes, then the chroma pairs V0 U0 V1 U1.
	private static byte[] nv21() {
		return new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 10, 20, 11, 21};
	}

	@Test
	public void convertsNv21ForTheEncoderColourFormats() {
		byte[] frame = nv21();
		// nv21ToNv12 has to hand back the very array it was given, because it rewrites that frame
		// rather than filling a new one.
		assertSame(frame, FrameConverter.nv21ToNv12(frame, 4, 2));
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 20, 10, 21, 11}, frame);

		byte[] output = new byte[12];
		assertSame(output, FrameConverter.nv21ToI420(nv21(), output, 4, 2));
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 20, 21, 10, 11}, output);
	}
}
