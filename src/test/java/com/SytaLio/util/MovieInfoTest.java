/*
 * Checks MovieInfo's two static parsers under Robolectric. One parser reads a semicolon-separated
 * list of ten-field comma entries, and the other reads a width-by-height string. Each test passes
 * strings straight to a parser, then compares the fields read back or expects null for the whole
 * result.
 */
package com.SytaLio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MovieInfoTest {
	/**
	 * A well-formed entry whose third field is empty; it must parse to an empty SHA-1 and a
	 * duration of 10.
	 */
	private static final String ENTRY = "MOVIE01,5122102,,272,480,23.71,100,100,100,10";

	@Test
	public void parsesEntriesTrimmingNumbersAndAcceptingZeroPositions() {
		// The first entry has spaces around the name and the numbers and zero for both x and y,
		// and the trailing semicolon must not add a third entry.
		MovieInfo[] movies = MovieInfo.parseStr(" A, 10 ,ab12,272,480, 5.5,0,0,100,3;" + ENTRY + ";");
		assertEquals(2, movies.length);
		assertEquals("A", movies[0].getName());
		assertEquals(10L, movies[0].getSize());
		assertEquals("ab12", movies[0].getSHA1());
		assertEquals(5.5f, movies[0].getDuration0(), 0f);
		assertEquals(0, movies[0].getX());
		// 176 agrees with the width 100 scaled by 480 / 272, which is 176.47, truncated.
		assertEquals(176, movies[0].getHeight());
		assertEquals("", movies[1].getSHA1());
		assertEquals(10, movies[1].getDuration());
		assertEquals(9, MovieInfo.parseStr(MovieInfo.DEFAULT_MOVIE_INFO_STR).length);
	}

	@Test
	public void rejectsTheWholeListForAnyBadEntry() {
		// Each string must make the whole parse return null: null, an empty entry between two good
		// ones, empty input, nine fields, an empty tenth field, an empty name, a zero or
		// non-numeric size, a zero width0, a negative height0, a zero duration0, a negative x or
		// y, a zero width, and a zero or fractional duration.
		String[] bad = {
			null, ENTRY + ";;" + ENTRY, "", "MOVIE01,1,,272,480,23.71,100,100,100", "A,1,,272,480,1,1,1,1,",
			",1,,272,480,1,1,1,1,1", "A,0,,272,480,1,1,1,1,1", "A,x,,272,480,1,1,1,1,1",
			"A,1,,0,480,1,1,1,1,1", "A,1,,272,-1,1,1,1,1,1", "A,1,,272,480,0,1,1,1,1",
			"A,1,,272,480,1.5,-1,1,1,1", "A,1,,272,480,1.5,1,-1,1,1", "A,1,,272,480,1.5,1,1,0,1",
			"A,1,,272,480,1.5,1,1,1,0", "A,1,,272,480,1.5,1,1,1,2.5",
		};
		// Passing the list as the assertion message names the input that failed.
		for (String list : bad)
			assertNull(list, MovieInfo.parseStr(list));
	}

	@Test
	public void parsesSizesAsWidthByHeight() {
		assertArrayEquals(new int[] {640, 480}, MovieInfo.parseSizeStr("640x480"));
		// Each part is trimmed and a negative number is accepted.
		assertArrayEquals(new int[] {-1, 5}, MovieInfo.parseSizeStr(" -1x 5"));
		// Only a lowercase x between exactly two integers parses; null, an uppercase X, a missing
		// part, three parts or a non-number all give null.
		for (String bad : new String[] {null, "640X480", "640x", "1x2x3", "ax480", "640xb"})
			assertNull(bad, MovieInfo.parseSizeStr(bad));
	}
}
