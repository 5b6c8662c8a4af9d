/*
 * Dialog fragment that opens the platform date picker for a text view. It parses the view's
 * current text with the given pattern to preset the date, or uses today if that fails. The chosen
 * date is written back in the same pattern. The view and pattern are held in fields, not in
 * fragment arguments.
 */
package com.evvilio.common.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.TextView;

import com.evvilio.common.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * A date picker that writes the chosen date into the text view in the given pattern, starting
 * from the date the view shows (or today).
 */
@SuppressLint("ValidFragment")
public class DatePickerDialog extends DialogFragment implements
		android.app.DatePickerDialog.OnDateSetListener {

	private TextView mTextView;
	private String mPattern;

	public DatePickerDialog(TextView textView, String pattern) {
		super();
		this.mTextView = textView;
		this.mPattern = pattern;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar calendar = Calendar.getInstance();
		String text = mTextView.getText().toString().trim();
		// Empty text skips parsing, and text that does not match gives null, which keeps today.
		Date shown = text.length() == 0 ? null : DateUtils.StringToDate(text, mPattern);
		if (shown != null) {
			calendar.setTime(shown);
		}
		// Calendar.MONTH is zero-based, as the picker expects.
		return new android.app.DatePickerDialog(getActivity(), this,
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		// Clearing zeroes hour, minute, second and milliseconds, so they do not come from the
		// current time.
		calendar.clear();
		calendar.set(year, monthOfYear, dayOfMonth);
		// Same pattern as parsing, so reopening the dialog starts from this date.
		mTextView.setText(DateUtils.long2String(calendar.getTimeInMillis(), mPattern));
	}
}
