/*
 * Reorders the bytes of NV21 frames for encoders. nv21ToNv12 swaps the chroma bytes in place,
 * while nv21ToI420 splits the interleaved pairs into separate U and V planes in a second buffer.
 * Both assume width × height Y bytes followed by half as many chroma bytes.
 */
package com.garretra.videocamera.util;

/**
 * Turns an NV21 camera preview frame (a Y plane, then V and U interleaved) into the YUV 4:2:0
 * layouts that video encoders take.
 */
public class FrameConverter {

	/**
	 * NV12 holds U before V in each chroma pair: the pairs of the frame are swapped in place, and
	 * the same array is returned.
	 */
	public static byte[] nv21ToNv12(byte[] data, int width, int height) {
		int frameSize = width * height;
		// Chroma takes half the Y size, so a 640×480 frame has 307200 Y bytes and ends at 460800.
		int end = frameSize + frameSize / 2;
		// i + 1 < end stops before a final unpaired byte, so an odd chroma length never reads past
		// end.
		for (int i = frameSize; i + 1 < end; i += 2) {
			byte v = data[i];
			data[i] = data[i + 1];
			data[i + 1] = v;
		}
		return data;
	}

	/**
	 * I420 holds the Y plane, then the whole U plane, then the whole V plane. Written into output,
	 * which is returned.
	 */
	public static byte[] nv21ToI420(byte[] data, byte[] output, int width, int height) {
		int frameSize = width * height;
		// Each I420 chroma plane holds a quarter of frameSize: 76800 bytes for 640×480.
		int quarter = frameSize / 4;
		// output must hold at least frameSize × 1.5 bytes; the Y plane is copied unchanged.
		System.arraycopy(data, 0, output, 0, frameSize);
		for (int i = 0; i < quarter; i++) {
			// In NV21 each pair is V then U, so the odd offset is U: the pair at frameSize is V0,
			// and the byte at frameSize + 1 is U0.
			output[frameSize + i] = data[frameSize + 2 * i + 1];
			output[frameSize + quarter + i] = data[frameSize + 2 * i];
		}
		return output;
	}
}
