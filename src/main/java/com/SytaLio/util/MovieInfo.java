/*
 * Holds one immutable movie entry and parses two text formats: a ';'-separated list of entries
 * with ten ','-separated fields each, and "WIDTHxHEIGHT" size strings. parseStr builds MovieInfo
 * objects through the helpers parseInt, parseLong and parseFloat. These helpers trim their input
 * and return null instead of throwing. Any bad entry rejects the whole string. getHeight derives a
 * height from the stored widths and source height, and print logs every field.
 */
package com.SytaLio.util;

import android.util.Log;

public final class MovieInfo {

	private static final String TAG = "MovieInfo";
	private final String mName;
	private final long mSize;
	private final String mSHA1;
	private final int mWidth0;
	private final int mHeight0;
	private final float mDuration0;
	private final int mX;
	private final int mY;
	private final int mWidth;
	private final int mDuration;

	public String getName() {
		return mName;
	}

	public long getSize() {
		return mSize;
	}

	public String getSHA1() {
		return mSHA1;
	}

	public int getWidth0() {
		return mWidth0;
	}

	public int getHeight0() {
		return mHeight0;
	}

	public float getDuration0() {
		return mDuration0;
	}

	public int getX() {
		return mX;
	}

	public int getY() {
		return mY;
	}

	public int getWidth() {
		return mWidth;
	}

	// Height scaled to keep the original aspect ratio at the current width
	public int getHeight() {
		// Float division keeps the ratio; for example, mWidth 100, mWidth0 272 and mHeight0 480
		// give 100/272*480 = 176.47, truncated to 176.
		return (int) ((float) mWidth / mWidth0 * mHeight0);
	}

	public int getDuration() {
		return mDuration;
	}

	/**
	 * A sample list in parseStr's format, with fields in constructor order and an empty SHA1
	 * field; padded numbers such as " 8.89" are trimmed by the number parsers.
	 */
	public final static String DEFAULT_MOVIE_INFO_STR =
			"MOVIE00,1054444,,640,480, 8.89,100,100,100,1;"
					+ "MOVIE01,5122102,,272,480,23.71,100,100,100,10;"
					+ "MOVIE02,5521908,,272,480,23.71,100,100,100,10;"
					+ "MOVIE03, 570461,,272,480, 6.26,100,100,100,10;"
					+ "MOVIE04, 477112,,272,480, 5.22,100,100,100,10;"
					+ "MOVIE05, 477471,,272,480, 5.21,100,100,100,10;"
					+ "MOVIE06, 575549,,272,480, 6.21,100,100,100,10;"
					+ "MOVIE07,3266633,,272,480,22.51,100,100,100,10;"
					+ "MOVIE08,3219103,,272,480,23.04,100,100,100,10";

	public MovieInfo(String inName, long inSize, String inSHA1, int inWidth0,
			int inHeight0, float inDuration0, int inX, int inY, int inWidth,
			int inDuration) {

		mName = inName;
		mSize = inSize;
		mSHA1 = inSHA1;
		mWidth0 = inWidth0;
		mHeight0 = inHeight0;
		mDuration0 = inDuration0;
		mX = inX;
		mY = inY;
		mWidth = inWidth;
		mDuration = inDuration;
	}

	public void print(String inIndent) {

		String indent = inIndent == null ? "" : inIndent;

		Log.d(TAG, indent + "Name: |" + mName + "|");
		Log.d(TAG, indent + "Size: " + mSize);
		Log.d(TAG, indent + "SHA1: |" + mSHA1 + "|");
		Log.d(TAG, indent + "Width0: " + mWidth0);
		Log.d(TAG, indent + "Height0: " + mHeight0);
		Log.d(TAG, indent + "Duration0: " + mDuration0);
		Log.d(TAG, indent + "X: " + mX);
		Log.d(TAG, indent + "Y: " + mY);
		Log.d(TAG, indent + "Width: " + mWidth);
		Log.d(TAG, indent + "Height: " + this.getHeight());
		Log.d(TAG, indent + "Duration: " + mDuration);
	}

	/**
	 * Trims, then parses, returning null on malformed text. A null inStr throws
	 * NullPointerException from trim, which is not caught.
	 */
	static Integer parseInt(String inStr) {

		int intVal = -1;
		boolean isIntVal = false;

		try {

			intVal =
					Integer.parseInt(inStr.trim());
			isIntVal = true;

		} catch (NumberFormatException e) {
			Log.d(TAG, "parseInt: NumberFormatException: |" + inStr + "|");
		}

		return isIntVal ? new Integer(intVal) : null;
	}

	/**
	 * Follows the same pattern as parseInt for float text.
	 */
	static Float parseFloat(String inStr) {

		float floatVal = Float.NaN;
		boolean isFloatVal = false;

		try {

			floatVal =
					Float.parseFloat(inStr.trim());
			isFloatVal = true;

		} catch (NumberFormatException e) {
			Log.d(TAG, "parseFloat: NumberFormatException: |" + inStr + "|");
		}

		return isFloatVal ? new Float(floatVal) : null;
	}

	static Long parseLong(String inStr) {

		long longVal = -1L;
		boolean isLongVal = false;

		try {

			longVal =
					Long.parseLong(inStr.trim());
			isLongVal = true;

		} catch (NumberFormatException e) {
			Log.d(TAG, "parseLong: NumberFormatException: |" + inStr + "|");
		}

		return isLongVal ? new Long(longVal) : null;
	}

	// Parses ';'-separated entries of ten ','-separated fields; any invalid entry yields null
	public static MovieInfo[] parseStr(String inStr) {

		if (inStr == null) {
			return null;
		}

		MovieInfo[] movieInfoArray = null;

		// split drops trailing empty strings, so a final ';' is accepted. An inner ";;" yields an
		// empty entry, which makes the result null.
		String[] entries = inStr.split(";");

		movieInfoArray =
				new MovieInfo[entries.length];

		for (int i = 0; i < entries.length; ++i) {
			Log.d(TAG, "entries[" + i + "]: " + entries[i]);
		}

		for (int i = 0; i < entries.length; ++i) {

			if (entries[i].isEmpty()) {
				return null;
			}

			String[] fields =
					entries[i].trim().split(",");

			for (int j = 0; j < fields.length; ++j) {
				Log.d(TAG, "fields[" + j + "]: " + fields[j]);
			}

			// Empty inner fields, such as the SHA1 in the default string, still count toward the
			// ten. Trailing empty fields are dropped by split, which leaves the count short.
			if (fields.length != 10) {
				return null;
			}

			String name = fields[0];
			if (name.isEmpty()) {
				return null;
			}
			Long size = parseLong(fields[1]);
			// The size, source dimensions, both durations and the width must be positive, while
			// fields 6 and 7 may be zero.
			if (size == null || (size <= 0)) {
				return null;
			}
			// The SHA1 field is not validated and may be empty.
			String sha1 = fields[2];
			Integer width0 = parseInt(fields[3]);
			if (width0 == null || (width0 <= 0)) {
				return null;
			}
			Integer height0 = parseInt(fields[4]);
			if (height0 == null || (height0 <= 0)) {
				return null;
			}
			Float duration0 = parseFloat(fields[5]);
			if (duration0 ==  null || (duration0 <= 0)) {
				return null;
			}
			Integer x = parseInt(fields[6]);
			if (x == null || (x < 0)) {
				return null;
			}
			Integer y = parseInt(fields[7]);
			if (y == null || (y < 0)) {
				return null;
			}
			Integer width = parseInt(fields[8]);
			if (width == null || (width <= 0)) {
				return null;
			}
			Integer duration = parseInt(fields[9]);
			if (duration == null || (duration <= 0)) {
				return null;
			}

			movieInfoArray[i] =
					new MovieInfo(name, size, sha1, width0, height0,
							duration0, x, y, width, duration);
		}

		return movieInfoArray;
	}

	// Parses "WIDTHxHEIGHT" into {width, height}
	public static int[] parseSizeStr(String inStr) {

		if (inStr == null) {
			return null;
		}

		int retInt[] = null;

		// For example, "640x480" gives {640, 480}, while "640x", "x480", "640x480x1" and any
		// non-integer part give null. The sign of each part is not checked.
		String[] strArray = inStr.split("x");

		if (strArray.length == 2) {

			Integer widthInt = parseInt(strArray[0]);

			if (widthInt != null) {

				Integer heightInt = parseInt(strArray[1]);

				if (heightInt != null) {
					retInt = new int[2];
					retInt[0] = widthInt;
					retInt[1] = heightInt;
				}
			}
		}

		return retInt;
	}

}
