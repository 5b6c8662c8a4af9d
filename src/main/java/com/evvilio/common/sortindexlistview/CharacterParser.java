/*
 * Turns text into a lowercase, toneless pinyin string and derives a single A-Z index letter from
 * it, for sorting names under letters. One shared instance is created lazily behind a synchronized
 * getter. The output format is configured once and then only read. getSortLetter trims and
 * converts the name through getSelling, then keeps the first character only if it is an ASCII
 * letter.
 */
package com.evvilio.common.sortindexlistview;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Chinese text to pinyin, for the A-Z index of names.
 */
public class CharacterParser {

	private static CharacterParser sInstance;

	/**
	 * Configured once in the constructor (lowercase, no tone marks, ü written as "v"), then shared
	 * by every call.
	 */
	private final HanyuPinyinOutputFormat mFormat = new HanyuPinyinOutputFormat();

	private CharacterParser() {
		mFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		mFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * Synchronized, so two threads calling at once cannot each create an instance.
	 */
	public static synchronized CharacterParser getInstance() {
		if (sInstance == null) {
			sInstance = new CharacterParser();
		}
		return sInstance;
	}

	/**
	 * Each Chinese character becomes its (first) pinyin reading, other characters stay as they
	 * are, e.g. "张三a" gives "zhangsana".
	 */
	public String getSelling(String text) {
		StringBuilder builder = new StringBuilder();
		for (char c : text.toCharArray()) {
			String[] readings = null;
			try {
				// Non-Chinese characters give null or an empty array, which the next line treats
				// as "keep the character".
				readings = PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			builder.append(readings == null || readings.length == 0 ? String.valueOf(c) : readings[0]);
		}
		return builder.toString();
	}

	/**
	 * The index letter of a name: the upper-case first letter of its pinyin, or "#" when that is
	 * no letter A-Z (e.g. "李四" gives "L", "3D" gives "#").
	 */
	public String getSortLetter(String name) {
		// Trimming first means leading spaces cannot decide the letter, e.g. "  bob" gives "bob"
		// and then "B".
		String selling = name == null ? "" : getSelling(name.trim());
		char first = selling.length() == 0 ? '#' : Character.toUpperCase(selling.charAt(0));
		// Upper-casing can give non-ASCII letters such as "Ä", and those fall outside 'A'..'Z' and
		// become "#".
		return first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#";
	}
}
