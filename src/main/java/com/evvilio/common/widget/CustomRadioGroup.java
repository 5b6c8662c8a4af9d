/*
 * Keeps only one RadioButton checked among any nested in this layout. After inflation it walks the
 * view tree and attaches one shared listener to every RadioButton. When a button becomes checked,
 * that listener unchecks all the others across the tree, records the id and tells the group's
 * listener. Only buttons present when inflation finishes are bound.
 */
package com.evvilio.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A radio group whose RadioButtons may sit at any depth inside it (e.g. each beside a badge):
 * checking one unchecks the others and tells the listener.
 */
public class CustomRadioGroup extends LinearLayout {

	/**
	 * Stays NO_ID until a button is found checked at inflation or is checked later.
	 */
	private int mCheckedId = View.NO_ID;
	/**
	 * Set while other buttons are being unchecked, so their callbacks are ignored.
	 */
	private boolean mProtectFromCheckedChange;
	private OnCheckedChangeListener mOnCheckedChangeListener;

	private final CompoundButton.OnCheckedChangeListener mChildListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Only a button becoming checked matters, and unchecks from uncheckOthers return here.
			if (mProtectFromCheckedChange || !isChecked) {
				return;
			}
			mProtectFromCheckedChange = true;
			uncheckOthers(CustomRadioGroup.this, buttonView);
			mProtectFromCheckedChange = false;
			// The id is recorded after the others are unchecked, so the listener sees a consistent
			// group.
			mCheckedId = buttonView.getId();
			if (mOnCheckedChangeListener != null) {
				mOnCheckedChangeListener.onCheckedChanged(CustomRadioGroup.this, mCheckedId);
			}
		}
	};

	public CustomRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// XML children exist only once inflation finishes, so binding happens here.
		bindButtons(this);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mOnCheckedChangeListener = listener;
	}

	/**
	 * The id of the checked button, or View.NO_ID.
	 */
	public int getCheckedRadioButtonId() {
		return mCheckedId;
	}

	private void bindButtons(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof RadioButton) {
				RadioButton button = (RadioButton) child;
				// Replaces any listener already set on the button.
				button.setOnCheckedChangeListener(mChildListener);
				if (button.isChecked()) {
					// If several start checked, the last in tree order wins, and no listener is
					// called.
					mCheckedId = button.getId();
				}
			} else if (child instanceof ViewGroup) {
				bindButtons((ViewGroup) child);
			}
		}
	}

	private void uncheckOthers(ViewGroup group, CompoundButton checked) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof RadioButton && child != checked) {
				((RadioButton) child).setChecked(false);
			} else if (child instanceof ViewGroup) {
				uncheckOthers((ViewGroup) child, checked);
			}
		}
	}

	public interface OnCheckedChangeListener {
		void onCheckedChanged(CustomRadioGroup group, int checkedId);
	}
}
