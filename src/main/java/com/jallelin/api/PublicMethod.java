/*
 * Converts between raw bytes and values: hex text, 32-bit integers, and the two bitmap layouts
 * that the printer code uses. getPrintImg turns any Bitmap into column bands, and HexToImg turns
 * packed 1-bit rows into a Bitmap. getHexImg chains the two, so row data can be sent in band form.
 */
package com.jallelin.api;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * 公共方法: byte conversions and the printer's bit-image data.
 */
public class PublicMethod {

	/**
	 * Two upper-case hex digits per byte of src, from start to end inclusive.
	 */
	public static String bytesToHexString(byte[] src, int start, int end) {
		StringBuilder sb = new StringBuilder();
		for (int i = start; i <= end; i++) {
			// The mask widens the byte to 0..255, so a negative byte such as -1 gives FF.
			sb.append(String.format("%02X", src[i] & 0xff));
		}
		return sb.toString();
	}

	/**
	 * b3 is the high byte, b0 the low one; each is taken unsigned.
	 */
	public static int bytesToInt(byte b3, byte b2, byte b1, byte b0) {
		// Example: bytes 04, 03, 02, 01 in this order give 0x04030201, which is 67305985.
		return ((b3 & 0xff) << 24) | ((b2 & 0xff) << 16) | ((b1 & 0xff) << 8) | (b0 & 0xff);
	}

	/**
	 * 图像转打印数据: bands of 8 pixel rows from the top, each band one byte a column with bit 7
	 * the band's top pixel; a bit is set for a dark pixel. A last band that is not full is
	 * padded with white.
	 */
	public static byte[] getPrintImg(Bitmap bp) {
		int width = bp.getWidth();
		int height = bp.getHeight();
		// Rounds up, so a 10-row image needs 2 bands, and rows 8 and 9 share the second.
		int bands = (height + 7) / 8;
		byte[] data = new byte[bands * width];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int pixel = bp.getPixel(x, y);
				// Integer luma with weights that sum to 1000, so gray stays in 0..255.
				int gray = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
				// Pixels under half opacity count as white even when their colour is dark.
				if (Color.alpha(pixel) >= 128 && gray < 128) {
					// Example: a dark pixel at x 15, y 9 lands in band 1, at byte 1*width+15, with
					// bit 0x80>>1, that is 0x40.
					data[(y / 8) * width + x] |= (byte) (0x80 >> (y % 8));
				}
			}
		}
		return data;
	}

	/**
	 * 1-bit rows of w/8 bytes, bit 7 the leftmost pixel: set is black, clear is white.
	 */
	public static Bitmap HexToImg(byte[] data, int w, int h) {
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Each row takes w/8 bytes, so data holds h*w/8 bytes; for 16-wide rows, the bytes
				// 80 01 darken x 0 and x 15.
				boolean black = (data[y * (w / 8) + x / 8] & (0x80 >> (x % 8))) != 0;
				pixels[y * w + x] = black ? Color.BLACK : Color.WHITE;
			}
		}
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}

	/**
	 * The printer's bit-image data (as getPrintImg) for 1-bit rows (as HexToImg).
	 */
	public static byte[] getHexImg(byte[] data, int w, int h) {
		return getPrintImg(HexToImg(data, w, h));
	}
}
