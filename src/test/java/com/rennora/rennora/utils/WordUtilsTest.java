/*
 * Checks WordUtils.wrap with the platform line separator: a line breaks at its last space that
 * fits, and an overlong word stays whole on its own line.
 */
package com.rennora.rennora.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WordUtilsTest {

	private static final String NL = System.getProperty("line.separator");

	@Test
	public void wrapBreaksAtTheLastSpaceThatFits() {
		assertEquals("Sunset" + NL + "kayak tour" + NL + "on the bay", WordUtils.wrap("Sunset kayak tour on the bay", 10));
	}

	@Test
	public void wrapKeepsAWordLongerThanTheLineWhole() {
		assertEquals("Supercalifragilistic" + NL + "picnic", WordUtils.wrap("Supercalifragilistic picnic", 8));
	}
}
