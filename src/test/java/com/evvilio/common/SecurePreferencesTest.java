/*
 * Checks that SecurePreferences reads back a stored value through a second instance built with the
 * same name and key. Neither the key nor the value appears in plain text in the underlying shared
 * preferences file. An instance built with a different key finds nothing under that name.
 */
package com.evvilio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurePreferencesTest {

	@Test
	public void readsBackWhatItStoredWithoutPlainTextInTheFile() {
		Context ctx = RuntimeEnvironment.getApplication();
		// The first instance only writes, so the read below has to come from storage, not from
		// memory.
		new SecurePreferences(ctx, "private-preferences", "partner_secure_key", true)
				.put("auth_code", "token-12345");

		// A new instance with the same secret, as the app builds one per call.
		SecurePreferences prefs = new SecurePreferences(ctx, "private-preferences", "partner_secure_key", true);
		assertEquals("token-12345", prefs.getString("auth_code"));
		// A key never stored reads as null.
		assertNull(prefs.getString("user_id"));

		// The raw file is read with plain SharedPreferences under the same name.
		String file = ctx.getSharedPreferences("private-preferences", Context.MODE_PRIVATE).getAll().toString();
		assertFalse(file.contains("token-12345"));
		assertFalse(file.contains("auth_code"));

		SecurePreferences other = new SecurePreferences(ctx, "private-preferences", "another_key", false);
		// The key differs and so does the flag, and the stored entry stays unreadable.
		assertNull(other.getString("auth_code"));
	}
}
