/*
 * Picks shades that stand out against or blend with a given color by working on its red, green and
 * blue channels. Darkening and lightening scale each channel and keep the alpha byte, except
 * near-black input to lightening, which returns a fixed dark gray.
 */
package com.garretra.videocamera.colors;

import android.graphics.Color;

public class ColorUtils {
	public static int contrastingShade(int color) {
		// Perceived brightness in the 0-255 range
		int luminance = (Color.red(color) * 299 + Color.green(color) * 587 +
                Color.blue(color) * 114) / 1000;
		if (luminance >= 128.0)
			return ColorUtils.darken(color);
		else
			return ColorUtils.lighten(color);
	}

	public static int blendColors(int color1, int color2) {
		int r1 = Color.red(color1);
		int r2 = Color.red(color2);
		int g1 = Color.green(color1);
		int g2 = Color.green(color2);
		int b1 = Color.blue(color1);
		int b2 = Color.blue(color2);
		
		r1 = mixChannel(r1, r2);
		g1 = mixChannel(g1, g2);
		b1 = mixChannel(b1, b2);
		return Color.rgb(r1, g1, b1);
	}

	// Averages distant channels; otherwise picks the extreme opposite to the pair
	private static int mixChannel(int c1, int c2) {
		// Example: 100 and 150 differ by 50, their sum 250 is below 255 so cblack (260) beats
		// cwhite (250) and the result is 255; 20 and 220 differ by 200 and average to 120.
		if (Math.abs(c1 - c2) > 128)
			return (c1 + c2) / 2;
		else {
			int cblack = (255 - c1) + (255 - c2);
			int cwhite = (c1 + c2);
			if (cblack > cwhite)
				return 255;
			else
				return 0;
		}
	}
	private static int clampChannel(int channel) {
		return Math.min(Math.max(channel, 0), 255);
	}
	public static int darken(int color) {
		// Each channel keeps 80 percent, truncated, e.g. 200 becomes 160.
		int red = (int) ((color >> 16 & 0xFF) * 0.8);
		int green = (int) ((color >> 8 & 0xFF) * 0.8);
		int blue = (int) ((color & 0xFF) * 0.8);
		return (color & 0xFF000000) | clampChannel(red) << 16 | clampChannel(green) << 8 | clampChannel(blue);
	}
	public static int lighten(int color) {
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		// Scaling a channel near zero barely changes it, so very dark colors jump straight to dark
		// gray.
		if (r<48 && g<48 && b<48) {
			return Color.DKGRAY;
		}
		// Each channel grows by 20 percent and is clamped, e.g. 220 gives 264, stored as 255.
		int red = (int) ((color >> 16 & 0xFF) * 1.2);
		int green = (int) ((color >> 8 & 0xFF) * 1.2);
		int blue = (int) ((color & 0xFF) * 1.2);
		return (color & 0xFF000000) | clampChannel(red) << 16 | clampChannel(green) << 8 | clampChannel(blue);
	}
}
