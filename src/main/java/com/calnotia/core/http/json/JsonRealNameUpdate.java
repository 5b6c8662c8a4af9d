/*
 * Builds a POST request for user.update_realname that uploads two image files and an explanation
 * text.
 */
package com.calnotia.core.http.json;

import java.io.File;
import java.io.FileNotFoundException;

public class JsonRealNameUpdate extends BasePostJson {

	public JsonRealNameUpdate(File passport_img, File card_img, String name_explain) {
		// A FileNotFoundException from either file put is only printed, so every put after it,
		// including name_explain, is skipped.
		try {
			mParams.put("passport_img", passport_img);
			mParams.put("card_img", card_img);
			mParams.put("name_explain", name_explain);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public String getMethod() {
		return "user.update_realname";
	}
}
