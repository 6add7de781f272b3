/*
 * Computes one flag for each Android API level from 1 to 22, once when the class loads. Each flag
 * is true when the device's SDK_INT is at least that level. For example, with SDK_INT 19, the
 * flags up to API19_OR_ABOVE are true and the flags from API20 upward are false.
 */
package com.SytaLio.util;

import android.os.Build;

/** API helper. */
public class ApiHelper {
	/**
	 * BASE is level 1, so this holds wherever SDK_INT reports at least 1.
	 */
	public static final boolean API1_OR_ABOVE  = Build.VERSION.SDK_INT >= Build.VERSION_CODES.BASE;
	public static final boolean API2_OR_ABOVE  = Build.VERSION.SDK_INT >= Build.VERSION_CODES.BASE_1_1;
	public static final boolean API3_OR_ABOVE  = Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE;
	public static final boolean API4_OR_ABOVE  = Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT;
	/**
	 * RecordVideoTask checks this flag before it selects macro focus for recording.
	 */
	public static final boolean API5_OR_ABOVE  = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
	public static final boolean API6_OR_ABOVE  = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_0_1;
	public static final boolean API7_OR_ABOVE  = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1;
	public static final boolean API8_OR_ABOVE  = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	/**
	 * RecordVideoTask needs this flag before it restores continuous video focus after recording.
	 */
	public static final boolean API9_OR_ABOVE  = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	public static final boolean API10_OR_ABOVE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
	public static final boolean API11_OR_ABOVE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	public static final boolean API12_OR_ABOVE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	public static final boolean API13_OR_ABOVE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
	/**
	 * RecordVideoTask checks this flag inside the level 9 check, so continuous picture focus then
	 * overrides continuous video focus.
	 */
	public static final boolean API14_OR_ABOVE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	public static final boolean API15_OR_ABOVE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
	public static final boolean API16_OR_ABOVE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	public static final boolean API17_OR_ABOVE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	public static final boolean API18_OR_ABOVE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	public static final boolean API19_OR_ABOVE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	public static final boolean API20_OR_ABOVE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH;
	public static final boolean API21_OR_ABOVE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	/**
	 * No flag goes above level 22, so a newer device simply sees every flag as true.
	 */
	public static final boolean API22_OR_ABOVE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
}
