/*
 * Turns smiley codes in message text into inline pictures by laying an image span over each match.
 */
package com.calnotia.core.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.calnotia.core.common.Smiley;
import com.evvilio.common.utils.ResourceUtils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the smileys written in a message as their pictures.
 */
public class SmileyUtils {

	/**
	 * Every part of text that matches regex and is a smiley's bracketed name, e.g. [微笑], is drawn
	 * as that smiley's picture (drawable smiley_N), sized to textView's text. Other parts stay
	 * text.
	 */
	public static SpannableString getSmileyString(Context context, String text, String regex, TextView textView) {
		SpannableString spannable = new SpannableString(text == null ? "" : text);
		Map<String, String> smileys = Smiley.getSmileyTextImgMap();
		// Pictures are 1.3 times the text size, e.g. 26 by 26 pixels for 20-pixel text, so they
		// stand a little taller than the letters.
		int size = (int) (textView.getTextSize() * 1.3f);
		// The pattern runs over the spannable itself, so the match offsets are also the span
		// offsets.
		Matcher matcher = Pattern.compile(regex).matcher(spannable);
		while (matcher.find()) {
			String name = smileys.get(matcher.group());
			int resId = name == null ? 0 : ResourceUtils.getImgResourceId(name, context);
			// A match that is no known smiley, or whose picture name has no drawable, is left as
			// plain text.
			if (resId == 0) {
				continue;
			}
			Drawable drawable = context.getResources().getDrawable(resId);
			drawable.setBounds(0, 0, size, size);
			spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}
}
