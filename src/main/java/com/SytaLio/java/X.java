/*
 * Wraps the given string in vertical bars inside a fixed greeting.
 */
package com.SytaLio.java;

public class X {
	public String x(final String s) {
		return String.format("hello, world: |%s|", s);
	}
}
