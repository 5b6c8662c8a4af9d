// Plain stand-in for the camera QR scanner MipcaActivityCapture (no camera or scanner here).
// It returns, as the scanner does, the text it "read": the JVM system property
// mipca.scan.text, as RESULT_OK with the String extra "result"; with none set it finishes
// RESULT_CANCELED, as a scanner backed out of. A card of the app's (its QR address, the id
// encoded by QRIDUtil) opens that person's page, as the app's scanner does.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calnotia.core.activity.user.UserPageActivity;
import com.calnotia.core.utils.QRIDUtil;

public class MipcaActivityCapture extends Activity {
	private static final String CARD = "http://www.qrcard.example/?";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = System.getProperty("mipca.scan.text");
		if (text == null) {
			setResult(RESULT_CANCELED);
		} else {
			setResult(RESULT_OK, new Intent().putExtra("result", text));
			if (text.startsWith(CARD)) {
				startActivity(new Intent(this, UserPageActivity.class).putExtra(UserPageActivity.KEY_USER_ID,
						QRIDUtil.decode(text.substring(CARD.length()))));
			}
		}
		finish();
	}
}
