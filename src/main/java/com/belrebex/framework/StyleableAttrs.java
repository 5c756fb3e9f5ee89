/*
 * Holds three constant int arrays, of one, two and six values, for other code to read.
 */
package com.belrebex.framework;

public final class StyleableAttrs
{
	public static final int[] attrSetSingle = {0x7f0401c5};

	public static final int[] attrSetPair = {0x7f0401d0, 0x7f0401d1};

	public static final int[] attrSetMulti = {0x7f0400a5, 0x7f04015b, 0x7f040164, 0x7f04022e, 0x7f04022f, 0x7f040230};
}
