/*
 * Checks that X.x puts a fixed greeting before its text wrapped in bars, spaces and null included.
 */
package com.SytaLio.java;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XTest {
	@Test
	public void wrapsTheTextInBars() {
		assertEquals("hello, world: | a |", new X().x(" a "));
		assertEquals("hello, world: |null|", new X().x(null));
	}
}
