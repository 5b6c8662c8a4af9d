/*
 * Static helpers that build, configure and show dialogs, mostly on CustomDialog, plus a stock
 * ProgressDialog, a NoInfoDialog and a centred TextView. Most showDialog overloads only fill in
 * defaults and pass on to one of two full builders. One is the eight-argument String form, which
 * sets the title, the message, an optional 取消 button, the confirm button and the two background
 * flags. The other is the nine-argument form, which builds CustomDialog with a second constructor
 * argument. Builders that check for a finishing Activity return null instead of showing, so
 * callers must check the result; the edit-text, loading, need and fill-info helpers show without
 * that check. Each call creates a new dialog and no state is kept between calls.
 */
package com.calnotia.core.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.user.UserInfoAddActivity;
import com.calnotia.core.widget.CustomDialog;
import com.calnotia.core.widget.NoInfoDialog;

/**
 * 显示dialog信息的类
 * 
 * 
 */
public class DialogUtils {

	/**
	 * 显示dialog 可取消
	 * 
	 * @param title
	 * @param message
	 * @param context
	 * @return
	 */
	public static final Dialog showDialog(String title, String message,
			Context context , boolean isRed) {
		// Binds to the eight-argument String builder: no cancel button, confirm labelled 确定 with a
		// null listener, cancel background flag false, and isRed applied to the confirm button
		// only.
		return showDialog(title, message, false, "确定", null, context, false , isRed);
	}

	/**
	 * 显示dialog 可取消
	 * 
	 * @param title
	 * @param message
	 * @param context
	 * @param confirm
	 * @return
	 */
	public static final Dialog showDialog(String title, String message,
			Context context, String confirm  , boolean isRed) {
		// TextUtils.isEmpty covers both null and "", so either falls back to the 确定 label before
		// delegating the same way as the overload above.
		if (TextUtils.isEmpty(confirm)) {
			confirm = "确定";
		}
		return showDialog(title, message, false, confirm, null, context, false , isRed);
	}

	/**
	 * 显示dialog 可取消
	 * 
	 * @param title
	 * @param message
	 * @param context
	 * @return
	 */
	public static final Dialog showDialog(int title, int message,
			Context context , boolean isRed) {
		// With int title and message this call binds to the int builder, which resolves the
		// resource ids before reaching the String builder; a negative id there becomes an empty
		// string.
		return showDialog(title, message, false, "确定", null, context, false ,isRed);
	}

	/**
	 * 显示dialog 可取消
	 * 
	 * @param title
	 * @param message
	 * @param context
	 * @param confirm
	 * @return
	 */
	public static final Dialog showDialog(boolean isRed, String title,
			String message, String confirm, Context context) {
		// Same result as the (title, message, context, isRed) overload, except that the caller's
		// confirm label is passed through as is, even when empty.
		return showDialog(title, message, false, confirm, null, context, false , isRed);
	}

	/**
	 * 显示确认dialog
	 * 
	 * @param title
	 * @param message
	 * @param confirm
	 * @param context
	 * @return
	 */
	public static final Dialog showDialog(String title, String message,
			String confirm, Context context, boolean show_cencel,boolean isRedCancel , boolean isRedConfirm) {
		// Routes to the nine-argument builder with isLeft true and the two colour flags passed
		// separately.
		return showDialog(title, message, false, confirm, null, context, true, isRedCancel , isRedConfirm);
	}

	/**
	 * 
	 * @param title
	 * @param message
	 * @param isCancleBtn
	 *            是否显示取消按钮
	 * @param approve_title
	 *            同意按钮
	 * @param approve_callback
	 *            同意回掉
	 * @param context
	 * @return
	 */
	public static final Dialog showDialog(String title, String message,
			boolean isCancleBtn, String approve_title, View.OnClickListener approve_callback,
			Context context , boolean isLeft, boolean isRedCancel , boolean isRedConfirm) {

		// Unlike the eight-argument builder, this one uses the two-argument CustomDialog
		// constructor and sets the background flags before adding the buttons.
		CustomDialog loadingDialog = new CustomDialog(context , true);
		loadingDialog.setTitle(title);
		loadingDialog.setMessage(message);
		loadingDialog.setPositiveButtonBackgroud(isRedConfirm);
		loadingDialog.setNegativeButtonBackgroud(isRedCancel);
		if (isCancleBtn) {
			// 取消 is added with a null listener, so what a click on it does is left to
			// CustomDialog.
			loadingDialog.setNegativeButton("取消", null);
		}
		loadingDialog.setPositiveButton(approve_title, approve_callback);
		// The check comes after configuration but before show(). A finishing Activity gets null
		// and nothing is shown, because adding a window for an Activity that is going away can
		// fail with a bad-token error. Non-Activity contexts skip the check.
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return null;
		}
		loadingDialog.show();
		return loadingDialog;
	}

	/**
	 * 显示 已设置的进度对话框
	 * 
	 * @param title
	 * @param message
	 * @param context
	 * @return
	 */
	public static final Dialog showLoadingDialog(String title, String message,
			Context context) {
		// Sets the title and message only, with no buttons and no finishing-Activity check, so the
		// returned dialog is never null.
		CustomDialog loadingDialog = new CustomDialog(context);
		loadingDialog.setTitle(title);
		loadingDialog.setMessage(message);
		loadingDialog.show();
		return loadingDialog;
	}

	/**
	 * 
	 * @param title
	 * @param message
	 * @param isCancleBtn
	 *            是否显示取消按钮
	 * @param approve_title
	 *            同意按钮
	 * @param approve_callback
	 *            同意回掉
	 * @param context
	 * @return
	 */
	public static final Dialog showDialog(int title, int message,
			boolean isCancleBtn, String approve_title, View.OnClickListener approve_callback,
			Context context, boolean isRedCancel , boolean isRedConfirm) {
		// Resources come from IMApplication.getContext(), not from the context argument, which is
		// only used to build the dialog.
		Resources resource = IMApplication.getContext().getResources();
		// Only a negative id means no text. For example, title -1 gives "", while a non-negative
		// id must exist or getString throws Resources.NotFoundException.
		String titleStr = title < 0 ? "" : resource.getString(title);
		String messageStr = message < 0 ? "" : resource.getString(message);
		return showDialog(titleStr, messageStr, isCancleBtn, approve_title,
				approve_callback, context , isRedCancel, isRedConfirm);
	}

	/**
	 * 
	 * @param title
	 * @param message
	 * @param isCancleBtn
	 *            是否显示取消按钮
	 * @param approve_title
	 *            同意按钮
	 * @param approve_callback
	 *            同意回掉
	 * @param context
	 * @return
	 */
	public static final Dialog showDialog(String title, String message,
			boolean isCancleBtn, String approve_title, View.OnClickListener approve_callback,
			Context context, boolean isRedCancel , boolean isRedConfirm) {
		// Follows the same steps as the nine-argument builder, but uses the one-argument
		// CustomDialog constructor and applies the background flags after the buttons are set.
		CustomDialog loadingDialog = new CustomDialog(context);
		loadingDialog.setTitle(title);
		loadingDialog.setMessage(message);
		if (isCancleBtn) {
			loadingDialog.setNegativeButton("取消", null);
		}
		loadingDialog.setPositiveButton(approve_title, approve_callback);
		loadingDialog.setPositiveButtonBackgroud(isRedConfirm);
		loadingDialog.setNegativeButtonBackgroud(isRedCancel);
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return null;
		}
		loadingDialog.show();
		return loadingDialog;
	}

	/**
	 * @param title
	 * @param message
	 * @param cancel_title
	 *            取消按钮标题
	 * @param cancel_click
	 *            取消按钮监听
	 * @param approve_title
	 *            确认按钮标题
	 * @param approve_callback
	 *            确认按钮监听
	 * @param context
	 * @param keyListener
	 *            硬件监听
	 * @return
	 */
	public static final Dialog ShowDialog(String title, String message,
			String cancel_title, View.OnClickListener cancel_click, String approve_title,
			View.OnClickListener approve_callback, Context context, DialogInterface.OnKeyListener keyListener , boolean isRedCancel , boolean isRedConfirm) {
		Dialog dialog = null;
		// A null context returns null before any dialog is created; the branches below can still
		// return null for a finishing Activity.
		if (context == null) {
			return dialog;
		}
		CustomDialog loadingDialog = new CustomDialog(context);
		loadingDialog.setTitle(title);
		loadingDialog.setMessage(message);
		// Both buttons are set every time, with the caller's titles and listeners, whatever their
		// values.
		loadingDialog.setNegativeButton(cancel_title, cancel_click);
		loadingDialog.setPositiveButton(approve_title, approve_callback);
		loadingDialog.setPositiveButtonBackgroud(isRedConfirm);
		loadingDialog.setNegativeButtonBackgroud(isRedCancel);
		// The key listener is optional; the overload without it passes null, so no OnKeyListener
		// is installed.
		if (keyListener != null) {
			loadingDialog.setOnKeyListener(keyListener);
		}
		// Activities are checked for finishing; non-activity contexts are shown without the
		// check. A finishing activity gets null.
		if (context instanceof Activity) {
			if (!((Activity) context).isFinishing()) {
				dialog = loadingDialog;
				loadingDialog.show();
			}
		} else {
			dialog = loadingDialog;
			loadingDialog.show();
		}
		return dialog;
	}

	/**
	 * @param title
	 * @param message
	 * @param cancel_title
	 *            取消按钮标题
	 * @param cancel_click
	 *            取消按钮监听
	 * @param approve_title
	 *            确认按钮标题
	 * @param approve_callback
	 *            确认按钮监听
	 * @param context
	 * @return
	 */
	public static final Dialog ShowDialog(String title, String message,
			String cancel_title, View.OnClickListener cancel_click, String approve_title,
			View.OnClickListener approve_callback, Context context , boolean isRedCancel , boolean isRedConfirm) {
		// Delegates with a null key listener, so the dialog gets no OnKeyListener from here.
		return ShowDialog(title, message, cancel_title, cancel_click,
				approve_title, approve_callback, context, null, isRedCancel , isRedConfirm);
	}

	/**
	 * 创建居中显示文字的TextView
	 * 
	 * @param message
	 * @param context
	 * @return
	 */
	public static TextView buildText(String message, Context context) {
		// Builds a plain TextView with width MATCH_PARENT and height WRAP_CONTENT, its text
		// centred both ways by Gravity.CENTER. It is returned unattached, for the caller to add to
		// a layout.
		TextView valueView = new TextView(context);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		valueView.setGravity(Gravity.CENTER);
		valueView.setText(message);
		valueView.setLayoutParams(lp);
		return valueView;
	}

	/***
	 * 
	 * ctx ：开始的上下文 msgId：显示信息的内容 cancelable ：是否可以取消
	 * 
	 * 
	 ***/
	public static ProgressDialog showLoadingProgress(Context ctx, int msgId,
			boolean cancelable) {
		// A negative id or a null context yields null. Otherwise the id is resolved through ctx
		// itself, not the application context, and passed to the String overload.
		return msgId < 0 || ctx == null ? null : showLoadingProgress(ctx,
				ctx.getString(msgId), cancelable);
	}

	/***
	 * 
	 * ctx ：开始的上下文 msg：显示信息的内容 cancelable :是否可以取消
	 * 
	 * 
	 ***/
	public static ProgressDialog showLoadingProgress(Context ctx, String msg,
			boolean cancelable) {
		ProgressDialog mPD = null;

		// A null context or message gives null instead of a dialog, so callers should pass the
		// result to dismissLoadingProgress, which accepts null.
		if (ctx == null || msg == null) {
			return mPD;
		}

		mPD = new ProgressDialog(ctx);
		mPD.setMessage(msg);
		// With cancelable false the back key does not close the dialog, so it stays until
		// dismissed in code.
		mPD.setCancelable(cancelable);
		mPD.show();

		return mPD;
	}

	/**
	 * Null-safe counterpart to showLoadingProgress, whose result may be null.
	 */
	public static void dismissLoadingProgress(ProgressDialog mPD) {
		if (mPD != null) {
			mPD.dismiss();
		}
	}

	/***
	 * 
	 * ctx ：开始的上下文 title：单选框的名称 items：选项 values：选项对应的值
	 * 
	 * 
	 ***/
	public static Dialog showSingleChoiseDialog(Context ctx, String title,
			String[] items,
			Object[] values,
			String cancel_title,
			View.OnClickListener cancel_click,
			CustomDialog.onSureSingleChoiseListener approve_callback) {
		Dialog dialog = null;
		// A null ctx returns null before anything is built.
		if (ctx == null) {
			return dialog;
		}
		CustomDialog loadingDialog = new CustomDialog(ctx);
		if (!TextUtils.isEmpty(title)) {
		}
		// The title is set even when it is null or empty.
		loadingDialog.setTitle(title);
		// The chosen item is reported through approve_callback; this helper adds no confirm button
		// of its own.
		loadingDialog.setSingleChoise(items, values, approve_callback);
		// The cancel button is added only when cancel_title is non-empty, so a null or "" title
		// means no button is added here.
		if (!TextUtils.isEmpty(cancel_title)) {
			loadingDialog.setNegativeButton(cancel_title, cancel_click);
		}
		// Same showing rule as ShowDialog: activities are checked for finishing.
		if (ctx instanceof Activity) {
			if (!((Activity) ctx).isFinishing()) {
				dialog = loadingDialog;
				loadingDialog.show();
			}
		} else {
			dialog = loadingDialog;
			loadingDialog.show();
		}
		return dialog;

	}
	
	/**
	 * 还未完善用户信息 显示dialog
	 * 
	 * @param context
	 * @return
	 */
	public static final Dialog showConfirmFillConfig(final Context context) {
		// The dialog is shown at once, with no finishing-Activity check.
		NoInfoDialog noInfoDialog = new NoInfoDialog(context);
		noInfoDialog.setSureLinstener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The captured context starts the activity without FLAG_ACTIVITY_NEW_TASK, so it
				// needs to be an Activity context. The is_show_back extra is set to true for the
				// opened screen.
				Intent intent = new Intent(context,UserInfoAddActivity.class);
				intent.putExtra("is_show_back", true);
				context.startActivity(intent);
			}
			
		});
		noInfoDialog.show();
		return noInfoDialog;
	}
	
	
	/**
	 * 显示输入文本内容的dialog
	 * @param context
	 * @param listener
	 * @param title
	 * @param message
	 * @param confirm
	 * @param hint
	 * @param editText
	 * @return
	 */
	public static final Dialog showEditTextDialog(Context context,CustomDialog.OnEditClickListener listener, String title, String message, String confirm, String hint, String editText) {
		// Title and message are applied only when non-empty. This overload differs from the next
		// only in the listener type, so a call that passes a literal null listener is ambiguous to
		// the compiler and needs a cast.
		CustomDialog loadingDialog = new CustomDialog(context);
		if (!TextUtils.isEmpty(title)) {
			loadingDialog.setTitle(title);
		}
		if(!TextUtils.isEmpty(message)){
			loadingDialog.setMessage(message);
		}
		// Both buttons get null click listeners; the caller's listener goes to showEdittext
		// instead, together with the hint and the initial text.
		loadingDialog.setNegativeButton(R.string.cancel, null);
		loadingDialog.setPositiveButton(confirm, null);
		loadingDialog.showEdittext(listener, hint, editText);
		loadingDialog.show();
		return loadingDialog;
	}
	
	/**
	 * 显示输入文本内容的dialog
	 * @param context
	 * @param listener
	 * @param title
	 * @param message
	 * @param confirm
	 * @param hint
	 * @param editText
	 * @return
	 */
	public static final Dialog showEditTextDialog(Context context,CustomDialog.OnClickListener listener, String title, String message, String confirm, String hint, String editText) {
		// Same as the OnEditClickListener form above, except that showEdittext receives a
		// CustomDialog.OnClickListener.
		CustomDialog loadingDialog = new CustomDialog(context);
		if (!TextUtils.isEmpty(title)) {
			loadingDialog.setTitle(title);
		}
		if(!TextUtils.isEmpty(message)){
			loadingDialog.setMessage(message);
		}
		loadingDialog.setNegativeButton(R.string.cancel, null);
		loadingDialog.setPositiveButton(confirm, null);
		loadingDialog.showEdittext(listener, hint, editText);
		loadingDialog.show();
		return loadingDialog;
	}
	
	/**
	 * Adds the two background flags to the OnClickListener form; they are applied after both
	 * buttons exist and before showEdittext is called.
	 */
	public static final Dialog showEditTextDialog(Context context,CustomDialog.OnClickListener listener
			, String title, String message
			, String confirm, String hint, String editText
			 ,boolean isCancelRed , boolean isConfirmRed) {
		CustomDialog loadingDialog = new CustomDialog(context);
		if (!TextUtils.isEmpty(title)) {
			loadingDialog.setTitle(title);
		}
		if(!TextUtils.isEmpty(message)){
			loadingDialog.setMessage(message);
		}
		loadingDialog.setNegativeButton(R.string.cancel, null);
		loadingDialog.setPositiveButton(confirm, null);
		loadingDialog.setNegativeButtonBackgroud(isCancelRed);
		loadingDialog.setPositiveButtonBackgroud(isConfirmRed);
		loadingDialog.showEdittext(listener, hint, editText);
		loadingDialog.show();
		return loadingDialog;
	}
	
	/**
	 * OnEditClickListener counterpart of the overload above, with the same order of buttons,
	 * colours and edit field.
	 */
	public static final Dialog showEditTextDialog(Context context,
			CustomDialog.OnEditClickListener listener, String title, 
			String message, String confirm, 
			String hint, String editText ,
			boolean isCancelRed , boolean isConfirmRed) {
		CustomDialog loadingDialog = new CustomDialog(context);
		if (!TextUtils.isEmpty(title)) {
			loadingDialog.setTitle(title);
		}
		if(!TextUtils.isEmpty(message)){
			loadingDialog.setMessage(message);
		}
		loadingDialog.setNegativeButton(R.string.cancel, null);
		loadingDialog.setPositiveButton(confirm, null);
		loadingDialog.setNegativeButtonBackgroud(isCancelRed);
		loadingDialog.setPositiveButtonBackgroud(isConfirmRed);
		loadingDialog.showEdittext(listener, hint, editText);
		loadingDialog.show();
		return loadingDialog;
	}
	
	public static final Dialog showNeedDialog(Context context,CustomDialog.OnClickListener listener, String title,String confirm) {
		CustomDialog needDialog = new CustomDialog(context);
		// setNeedChoise receives the listener and the confirm text before the title is set. The
		// cancel button uses R.string.cancel with a null listener, and the background flags are
		// fixed: false for cancel, true for confirm.
		needDialog.setNeedChoise(listener, confirm);
		needDialog.setTitle(title);
		needDialog.setNegativeButton(R.string.cancel, null);
		needDialog.setNegativeButtonBackgroud(false);
		needDialog.setPositiveButtonBackgroud(true);
		needDialog.show();
		return needDialog;
	}

}
