/*
 * Turns one comma-separated list of emoticon names into two maps that point in opposite
 * directions. One maps smiley_N to the bracketed text [name], and the other maps the bracketed
 * text back to smiley_N. N is the name's position in the list, so reordering or inserting names
 * changes the key each name gets.
 */
package com.calnotia.core.common;

import java.util.HashMap;
import java.util.Map;

public class Smiley {
	private final static String SMILEY_IMAG_NAMES = "微笑,撇嘴,色,发呆,得意,流泪,害羞,闭嘴,睡,大哭,尴尬,发怒,调皮,呲牙,惊讶,难过,酷,冷汗,抓狂,吐,偷笑,愉快,白眼,傲慢,饥饿,困,惊恐,流汗,憨笑,悠闲,奋斗,咒骂,疑问,嘘,晕,疯了,衰,骷髅,敲打,再见,擦汗,抠鼻,鼓掌,糗大了,坏笑,左哼哼,右哼哼,哈欠,鄙视,委屈,快哭了,阴险,亲亲,吓,可怜,菜刀,西瓜,啤酒,篮球,乒乓,咖啡,饭,猪头,玫瑰,凋谢,嘴唇,爱心,心碎,蛋糕,闪电,炸弹,刀,足球,瓢虫,便便,月亮,太阳,礼物,拥抱,强,弱,握手,胜利,抱拳,勾引,拳头,差劲,爱你,NO,OK";
	public static final String SMILEY_PREFIX = "smiley_";

	public static Map<String, String> getSmileyMap() {
		// A new map is built on every call, so callers may change it freely.
		Map<String, String> smileys = new HashMap<String, String>();
		String[] names = SMILEY_IMAG_NAMES.split(",");

		for (int i = 0, count = names.length; i < count; i++) {
			// For example, index 0 gives smiley_0 -> [微笑] and index 1 gives smiley_1 -> [撇嘴].
			smileys.put(SMILEY_PREFIX + i, "[" + names[i] + "]");
		}

		return smileys;
	}

	public static Map<String, String> getSmileyTextImgMap() {
		Map<String, String> smileys = new HashMap<String, String>();
		String[] names = SMILEY_IMAG_NAMES.split(",");

		for (int i = 0, count = names.length; i < count; i++) {
			smileys.put("[" + names[i] + "]", SMILEY_PREFIX + i);
		}
		return smileys;
	}
}
