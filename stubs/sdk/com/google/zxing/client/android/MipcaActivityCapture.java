// Plain stand-in for the camera QR scanner MipcaActivityCapture (no camera or scanner here).
// It returns, as the scanner does, the text it "read": the JVM system property
// mipca.scan.text, as RESULT_OK with the String extra "result"; with none set it finishes
// RESULT_CANCELED, as a scanner backed out of.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MipcaActivityCapture extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = System.getProperty("mipca.scan.text");
		if (text == null) {
			setResult(RESULT_CANCELED);
		} else {
			setResult(RESULT_OK, new Intent().putExtra("result", text));
		}
		finish();
	}
}
