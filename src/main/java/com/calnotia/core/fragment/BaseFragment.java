/*
 * Base fragment that reports resume and pause to Umeng analytics and wraps the title bar, a
 * re-login prompt, user action logging and a modal loading dialog. Every title helper goes through
 * getTitleView, which finds the bar in the fragment's view and caches it, so these helpers need
 * the view to exist. Only one loading dialog is tracked: showing a new one first dismisses the old
 * one, and dismissLoadingDialog clears the reference.
 */
package com.calnotia.core.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.db.dao.UserActionLineDao;
import com.calnotia.core.widget.title.TitleView;
import com.umeng.analytics.MobclickAgent;

public class BaseFragment extends Fragment {
	protected AlertDialog mDialog ;
	private ProgressDialog mProgressDialog;
	TitleView mTitleView;
	protected  UserActionLineDao mUserActionLineDao;
	@Override
	public void onResume() {
		super.onResume() ;
		MobclickAgent.onResume(getActivity());
	}
	@Override
	public void onPause() {
		super.onPause() ;
		MobclickAgent.onPause(getActivity());
	}
	
	protected void setPageTitle(int titleId){
		if(getTitleView() != null)
			getTitleView().setTitle(titleId, null);
	}
	
	protected void setPageTitle(int titleId , OnClickListener listener){
		if(getTitleView() != null)
			getTitleView().setTitle(titleId, listener);
	}
	
	 /** 获取标题栏 **/
	public TitleView getTitleView() {
		// Once found, the bar is cached. If the layout has no TitleBar, findViewById returns null,
		// the lookup is repeated on each call, and the setters do nothing.
		if (this.mTitleView == null) {
			this.mTitleView = (TitleView) getView().findViewById(R.id.TitleBar);
		}
		return this.mTitleView;
	}
	protected void setPageTitle(String title){
		if(getTitleView() != null)
			getTitleView().setTitle(title, null);
	}
	
	protected void setPageTitle(String title, OnClickListener listener){
		if(getTitleView() != null)
			getTitleView().setTitle(title, listener);
	}
	
	protected void setRightButton(OnClickListener listener , int stringId){
		if(getTitleView() != null)
			getTitleView().setRightBtn(stringId, listener);
	}
	
	protected void setRightButtonBg(OnClickListener listener , int drawableId){
		if(getTitleView() != null)
			getTitleView().setRightImg(drawableId, listener);
	}
	
	protected void setRightImage(OnClickListener listener , int drawableId){
		if(getTitleView() != null)
			getTitleView().setRightImg(drawableId, listener);
	}
	
	protected void setLeftImage(OnClickListener listener , int drawableId){
		if(getTitleView() != null)
			getTitleView().setLeftImg(drawableId, listener);
	}
	
	protected void setLeftButton(OnClickListener listener ,int strId){
		if(getTitleView() != null)
			getTitleView().setLeftBtn(strId, listener);
	}
	
	protected void setLeftButtonBg(OnClickListener listener ,int strId){
		if(getTitleView() != null)
			getTitleView().setLeftImg(strId, listener);
	}
	
	public String getPageTitle(){
		// Returns an empty string when there is no title bar.
		return getTitleView() == null ? "" : getTitleView().getTitleTextView().getText().toString();
	}
	
	public void showReLoginDialog(){
		// The dialog is built once and reused, so later calls show the same instance. Confirming
		// calls IMApplication.reLogin and then dismisses the dialog.
		if(mDialog == null){
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity() == null ? getContext() : getActivity());
			builder.setMessage(R.string.need_login).setTitle(R.string.notice);
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					IMApplication.reLogin();
					dialog.dismiss();
				}
			});
			mDialog = builder.create();
		}
		mDialog.show();
	}
	
	public void updateUserAction(String action){
		// The DAO is created on first use with the activity as its context and kept for later
		// calls.
		mUserActionLineDao = mUserActionLineDao == null ? new UserActionLineDao(getActivity()) : mUserActionLineDao;
		mUserActionLineDao.update(action);
	}

	public void showLoadingDialog(int msgId){
        showLoadingDialog(msgId, false);
    }
	
	public void showLoadingDialog(int msgId, boolean isDim){
		// Any dialog already showing is closed first, so mProgressDialog never loses track of a
		// visible dialog.
		dismissLoadingDialog();
		Context context = (getActivity() == null ? getContext() : getActivity());
		if(isDim){
			mProgressDialog = new ProgressDialog(getActivity() == null ? getContext() : getActivity(), R.style.dialogBackgroudDim);
		}else{
			mProgressDialog = new ProgressDialog(getActivity() == null ? getContext() : getActivity());
		}
		// The user cannot back out of this dialog, so the caller must call dismissLoadingDialog.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.CENTER);
		ProgressBar bar = new ProgressBar(context);
		ll.addView(bar);
		TextView  tvMsg = new TextView(context);
		tvMsg.setTextColor(0xff333333);
		tvMsg.setTextSize(14f);
		int space = context.getResources().getDimensionPixelSize(R.dimen.space_10_dp);
		// The right padding is three times the spacing. If the dimension resolves to 20px, the
		// padding is 20, 20, 60, 20.
		ll.setPadding(space, space, space * 3, space);
		tvMsg.setPadding(space, 0, space, 0);
		ll.addView(tvMsg);
		ll.setBackgroundColor(0xffffffff);
		String str = null;
		if(msgId != 0){
			if(getActivity() == null){
				str = getContext().getString(msgId);
			}else{
				str = getString(msgId);
			}
		}
		// An id of 0, or a resource that resolves to an empty string, leaves the message text
		// blank.
		if(msgId == 0 || TextUtils.isEmpty(str)){
			//do nothing
		}else{
			tvMsg.setText(str);
		}
		
		// The content is set after show(), so this custom layout replaces the layout the dialog
		// installs when it is first shown.
		mProgressDialog.getWindow().setContentView(ll);
	};
	/**
	 * Returns the root view's context, so this only works once the view exists. The dialog helpers
	 * fall back to it only when getActivity is null.
	 */
	public Context getContext() {
		return getView().getContext();
	}
	
	public  void dismissLoadingDialog(){
		// Only a dialog that is showing is dismissed and cleared. A dialog that is not showing
		// keeps its reference until the next show replaces it.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
}
