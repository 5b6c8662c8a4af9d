/*
 * Builds a dialog from the dialog_custom layout; its extras are switched on by setters called
 * after construction. Each button runs the caller's listener and then closes the dialog. Confirm
 * goes through onPositiveClick instead, which checks the modes in a fixed order: the need list
 * first, then a visible input field, then a plain confirm. The button row hides itself while
 * neither button is visible, so a dialog without setPositiveButton or setNegativeButton shows no
 * buttons unless the layout already shows one.
 */
package com.calnotia.core.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotia.core.R;

/**
 * The app's own dialog: an optional title and message, two optional buttons (cancel on the left,
 * confirm on the right, each red or plain), and one of three extras: an input field
 * (showEdittext, setsendInput), the need types to pick from (setNeedChoise) or a list to pick one
 * item from (setSingleChoise). A button without a listener of its own just closes the dialog.
 */
public class CustomDialog extends Dialog {

	/**
	 * Gets the clicked button and the text typed (showEdittext, setsendInput) or the need type
	 * picked (setNeedChoise).
	 */
	public interface OnClickListener {
		void onClick(View v, String text);
	}

	/**
	 * Gets the confirm button, the text typed and this dialog. Returning true closes the dialog;
	 * returning false keeps it open, e.g. until the server has accepted the text.
	 */
	public interface OnEditClickListener {
		boolean onClick(View v, String text, Dialog dialog);
	}

	/**
	 * Gets the position of the item tapped in setSingleChoise and the value given for it.
	 */
	public interface onSureSingleChoiseListener {
		void onSure(int position, Object value);
	}

	/** The need types offered by setNeedChoise, as EditPublishNeedActivity reads NEED_CHOISE_TYPE. */
	private static final String[] NEED_TYPES = {"有技能，寻求加入", "有创意，寻求交流", "有项目，寻求搭档",
			"有项目，寻求项目投资", "有项目，寻求合作", "有资本，投资靠谱项目"};

	private TextView mTvTitle;
	private TextView mTvMessage;
	private EditText mEditText;
	private ListView mListView;
	private Button mBtnNegative;
	private Button mBtnPositive;
	/**
	 * The caller's listeners; the buttons' own click handlers wrap them and add the dismiss.
	 */
	private View.OnClickListener mNegativeListener;
	private View.OnClickListener mPositiveListener;
	/**
	 * Listeners for input and need choice. showEdittext sets only one of mEditListener and
	 * mEditClickListener, and onPositiveClick checks mEditClickListener first.
	 */
	private OnClickListener mEditListener;
	private OnEditClickListener mEditClickListener;
	/** True while the input is a comment box: sending keeps the dialog open. */
	private boolean isSendInput;
	/** True while the need types are shown: confirm hands over the checked type. */
	private boolean isNeedChoise;

	public CustomDialog(Context context) {
		this(context, false);
	}

	/**
	 * isLeft aligns the message to the left, for longer texts.
	 */
	public CustomDialog(Context context, boolean isLeft) {
		super(context, R.style.dialog_no_border);
		// Inflated with no parent, so the root view's own layout size attributes are not applied.
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null, false);
		mTvTitle = (TextView) view.findViewById(R.id.tv_title);
		mTvMessage = (TextView) view.findViewById(R.id.tv_content);
		mEditText = (EditText) view.findViewById(R.id.et_text);
		mListView = (ListView) view.findViewById(R.id.lv_choise);
		mBtnNegative = (Button) view.findViewById(R.id.tv_left);
		mBtnPositive = (Button) view.findViewById(R.id.tv_right);
		if (isLeft) {
			mTvMessage.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		}
		mBtnNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNegativeListener != null) {
					mNegativeListener.onClick(v);
				}
				// Cancel always closes the dialog, after the listener has run.
				dismiss();
			}
		});
		mBtnPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPositiveClick(v);
			}
		});
		// Both buttons start plain: white, with dark grey text.
		setPositiveButtonBackgroud(false);
		setNegativeButtonBackgroud(false);
		setContentView(view);
		// Must come after setContentView, since updateButtons looks up v_content_bottom through
		// the dialog's findViewById.
		updateButtons();
	}

	private void onPositiveClick(View v) {
		// The need list is checked first, so it takes the confirm click even if an input field is
		// also shown.
		if (isNeedChoise) {
			int checked = mListView.getCheckedItemPosition();
			// getCheckedItemPosition is -1 when nothing is checked; then no type is handed over,
			// but the dialog still closes.
			if (mEditListener != null && checked >= 0) {
				mEditListener.onClick(v, NEED_TYPES[checked]);
			}
			dismiss();
		} else if (mEditText.getVisibility() == View.VISIBLE) {
			String text = mEditText.getText().toString();
			// A listener from the OnEditClickListener form of showEdittext decides for itself
			// whether to close; the keep-open rule of setsendInput applies only to the other form.
			if (mEditClickListener != null) {
				if (mEditClickListener.onClick(v, text, this)) {
					dismiss();
				}
			} else {
				if (mEditListener != null) {
					mEditListener.onClick(v, text);
				}
				// A comment box stays open: the caller closes it once the comment is sent.
				if (!isSendInput) {
					dismiss();
				}
			}
		} else {
			if (mPositiveListener != null) {
				mPositiveListener.onClick(v);
			}
			dismiss();
		}
	}

	/** An empty title hides the title line. */
	@Override
	public void setTitle(CharSequence title) {
		mTvTitle.setText(title);
		mTvTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
	}

	/** An empty message hides the message line. */
	public void setMessage(String message) {
		mTvMessage.setText(message);
		mTvMessage.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
	}

	public void setPositiveButton(String text, View.OnClickListener listener) {
		// An empty or null text falls back to the confirm string; the call also shows the button
		// and, through updateButtons, the button row.
		mBtnPositive.setText(TextUtils.isEmpty(text) ? getContext().getString(R.string.confirm) : text);
		mBtnPositive.setVisibility(View.VISIBLE);
		mPositiveListener = listener;
		updateButtons();
	}

	public void setNegativeButton(int textId, View.OnClickListener listener) {
		setNegativeButton(getContext().getString(textId), listener);
	}

	public void setNegativeButton(String text, View.OnClickListener listener) {
		// Same rules as setPositiveButton, with the cancel string as the fallback.
		mBtnNegative.setText(TextUtils.isEmpty(text) ? getContext().getString(R.string.cancel) : text);
		mBtnNegative.setVisibility(View.VISIBLE);
		mNegativeListener = listener;
		updateButtons();
	}

	/** isRed: a red button with white text; otherwise a plain white one. */
	public void setPositiveButtonBackgroud(boolean isRed) {
		setButtonBackgroud(mBtnPositive, isRed);
	}

	public void setNegativeButtonBackgroud(boolean isRed) {
		setButtonBackgroud(mBtnNegative, isRed);
	}

	private void setButtonBackgroud(Button button, boolean isRed) {
		if (isRed) {
			button.setBackgroundColor(getContext().getResources().getColor(R.color.bg_red));
			button.setTextColor(Color.WHITE);
		} else {
			button.setBackgroundColor(Color.WHITE);
			button.setTextColor(0xFF333333);
		}
	}

	/**
	 * Shows an input field with the hint and the text given. Confirm hands the text to listener;
	 * the dialog closes when listener returns true.
	 */
	public void showEdittext(OnEditClickListener listener, String hint, String text) {
		mEditClickListener = listener;
		// Clearing the other listener keeps only one input style active.
		mEditListener = null;
		showInput(hint, text);
	}

	/**
	 * Shows an input field with the hint and the text given. Confirm hands the text to listener
	 * and closes the dialog.
	 */
	public void showEdittext(OnClickListener listener, String hint, String text) {
		mEditListener = listener;
		mEditClickListener = null;
		showInput(hint, text);
	}

	/**
	 * A comment box: an input prefilled with text (e.g. "回复name:"), "发送" and "取消". Sending
	 * hands the text to listener and leaves the dialog open; the caller dismisses it once the
	 * comment is accepted, so a failed send keeps what was typed.
	 */
	public void setsendInput(OnClickListener listener, String text) {
		isSendInput = true;
		// showEdittext runs first. The buttons are then set with null listeners, so cancel only
		// closes and send reaches listener through onPositiveClick.
		showEdittext(listener, "请输入评论内容", text);
		setNegativeButton(R.string.cancel, null);
		setPositiveButton("发送", null);
	}

	private void showInput(String hint, String text) {
		mEditText.setHint(hint);
		mEditText.setText(text);
		if (!TextUtils.isEmpty(text)) {
			// Puts the cursor after the prefilled text, e.g. after "回复name:", so typing continues
			// from there.
			mEditText.setSelection(text.length());
		}
		mEditText.setVisibility(View.VISIBLE);
		mEditText.requestFocus();
		// Asks for the soft keyboard to show when the window gets focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * Lists the need types with the first one checked. The confirm button (labelled confirm)
	 * hands the checked type to listener and closes the dialog.
	 */
	public void setNeedChoise(OnClickListener listener, String confirm) {
		isNeedChoise = true;
		mEditListener = listener;
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setAdapter(new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_list_item_single_choice, NEED_TYPES));
		// Position 0 starts checked, so confirm hands over the first type when the user picks
		// nothing else.
		mListView.setItemChecked(0, true);
		mListView.setVisibility(View.VISIBLE);
		// setPositiveButton falls back to the confirm string when confirm is empty. Its null
		// listener is never reached here, because onPositiveClick takes the need branch.
		setPositiveButton(confirm, null);
	}

	/**
	 * Lists items; tapping one hands its position and values[position] to listener and closes the
	 * dialog.
	 */
	public void setSingleChoise(String[] items, final Object[] values, final onSureSingleChoiseListener listener) {
		// Uses the same list view as setNeedChoise but without a choice mode; a tap on an item,
		// not the confirm button, completes the pick.
		mListView.setAdapter(new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_list_item_1, items));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					// position also indexes values, so values must line up with items.
					listener.onSure(position, values[position]);
				}
				dismiss();
			}
		});
		mListView.setVisibility(View.VISIBLE);
	}

	/** The button row and its divider show only when there is a button. */
	private void updateButtons() {
		// A button that the layout hides and no setter has shown counts as absent.
		boolean hasButton = mBtnNegative.getVisibility() == View.VISIBLE
				|| mBtnPositive.getVisibility() == View.VISIBLE;
		((View) mBtnPositive.getParent()).setVisibility(hasButton ? View.VISIBLE : View.GONE);
		findViewById(R.id.v_content_bottom).setVisibility(hasButton ? View.VISIBLE : View.GONE);
	}
}
