/*
 * Reads every phone row from the contacts provider into name and number pairs. Each row holds one
 * phone number, so a contact with two numbers appears twice, and rows with an empty number are
 * skipped.
 */
package com.evvilio.common.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactUtils {

	@SuppressLint("InlinedApi")
	private static final String[] PHONES_PROJECTION = new String[] {
			Phone.DISPLAY_NAME, Phone.NUMBER, Photo.PHOTO_ID,
			Phone.CONTACT_ID };

	@SuppressLint("InlinedApi")
	public static List<ContactInfo> getContactList(Context ctx) {
		ContentResolver resolver = ctx.getContentResolver();

		Cursor phoneCursor = resolver.query(Phone.CONTENT_URI,
				PHONES_PROJECTION, null, null, null);

		// A null cursor gives a null result, while a query with no rows gives an empty list, so
		// callers must handle both.
		if (phoneCursor != null) {
			List<ContactInfo> list = new ArrayList<ContactInfo>();
			while (phoneCursor.moveToNext()) {
				ContactInfo info = new ContactInfo();
				String phoneNumber = phoneCursor.getString(phoneCursor
						.getColumnIndex(Phone.NUMBER));
				if (TextUtils.isEmpty(phoneNumber)) {
					continue;
				}
				String contactName = phoneCursor.getString(phoneCursor
						.getColumnIndex(Phone.DISPLAY_NAME));
				info.name = contactName;
				info.mobile = phoneNumber;
				list.add(info);
			}

			phoneCursor.close();
			return list;
		}
		return null;
	}

	/**
	 * Holder filled from one phone row; mobile is always non-empty, while name is stored as the
	 * provider returned it.
	 */
	public static class ContactInfo {

		public String name;
		public String mobile;
	}
}
