/*
 * Checks the pinyin spelling of a name and the index letter taken from its first character.
 */
package com.evvilio.common.sortindexlistview;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CharacterParserTest {

	@Test
	public void givesTheIndexLetterOfAName() {
		CharacterParser parser = CharacterParser.getInstance();
		assertEquals("zhangsan", parser.getSelling("张三"));
		assertEquals("Z", parser.getSortLetter("张三"));
		assertEquals("L", parser.getSortLetter("李四"));
		assertEquals("L", parser.getSortLetter("吕布"));
		assertEquals("A", parser.getSortLetter("alice"));
		// A leading digit and an empty name both fall under "#".
		assertEquals("#", parser.getSortLetter("3D打印"));
		assertEquals("#", parser.getSortLetter(""));
	}
}
