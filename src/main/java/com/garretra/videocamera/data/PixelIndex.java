/*
 * Plain holder of three array offsets into a frame, with public fields and no logic.
 */
package com.garretra.videocamera.data;

/**
 * Where one pixel of the stamp overlay lands in a camera frame: the indexes of its luma byte and of
 * its two chroma bytes. A uIndex below 0 marks a luma-only pixel.
 */
public class PixelIndex {
	public int yIndex;
	/**
	 * With -1 as the default, a new instance stays luma-only until the chroma indexes are set.
	 */
	public int uIndex = -1;
	public int vIndex = -1;
}
