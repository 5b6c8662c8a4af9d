/*
 * Lets the user recover a palm password by entering a user name. The name is sent to
 * nativeCall.DownloadFeatureFile. A JSON reply with code 200 supplies data.app_user_id, which
 * starts CaptureActivity in "localVerify" mode under request code 1002. When that activity returns
 * data, the host ActivityListAccounts is told through onFindPalmPWD. The up button pops this
 * fragment off the back stack.
 */
package com.obvifen.palm.accountslist;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.palm.R;
import com.obvifen.palm.capture.CaptureActivity;
import com.obvifen.palm.threads.nativeCall;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFindPalmPWD extends Fragment{
	private EditText mEtUserName;
	private String mSessionKey;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getActivity().getIntent();
		mSessionKey = intent.getStringExtra("sessionKey");
	}
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.yxpalm_accounts_find_palm_pwd, container, false);		
		mEtUserName = (EditText)view.findViewById(R.id.yxpalm_et_enter_user_name);
		View btnFindPwdByName = view.findViewById(R.id.yxpalm_btn_find_palm_pwd_by_user_name);
		btnFindPwdByName.setOnClickListener(mFindPwdListener);
		
		View btnUpLevel = view.findViewById(R.id.yxpalm_iv_uplevel);
		btnUpLevel.setOnClickListener( new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// This returns to the previous fragment instead of finishing the host activity.
				getFragmentManager().popBackStack();
			}
		});

		TextView tvTile = (TextView) view.findViewById(R.id.yxpalm_iv_title);
		tvTile.setText("找回掌纹密码");
		
		return view;
	}
	
	/**
	 * The listener is created with the fragment but reads mEtUserName, so it only works once
	 * onCreateView has assigned that field.
	 */
	private View.OnClickListener mFindPwdListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String userName = mEtUserName.getText().toString();
			
			if(userName.isEmpty()){
				Toast.makeText(getActivity(), "用户名不能为空", Toast.LENGTH_SHORT).show();
			}
			else{
				// The native call runs synchronously inside the click handler. An empty reply is
				// treated as a network failure and shown in a dialog.
				String json = nativeCall.DownloadFeatureFile(userName, "");  //需输入用户名
				if(json.isEmpty()){
					new AlertDialog.Builder(getActivity()).setMessage("网络错误...").setTitle("用户名验证失败！").setPositiveButton("确定", null).show();
				}
				else {
					try {
						JSONObject root = new JSONObject(json);
						// Any code other than 200 means the name was not found or has no palm
						// password bound. A reply missing "code", "data" or "app_user_id" throws
						// JSONException, which is only printed, and no dialog is shown.
						int code = root.getInt("code");
						if(code == 200){
							//获取要下载的用户的userId
							JSONObject data = root.getJSONObject("data");
							String userId = data.getString("app_user_id");
							
							// Unlike the local login, this intent carries userName and the
							// "localVerify" action but no sessionKey.
							Intent intent = new Intent(getActivity(), CaptureActivity.class);
							intent.putExtra("isLogin", true);
							intent.putExtra("userId", userId);
							intent.putExtra("userName", userName);
							intent.putExtra("action", "localVerify");
							startActivityForResult(intent, 1002);
						}
						else{
							new AlertDialog.Builder(getActivity()).
							setMessage("您可能输入有误或此前没有在该应用绑定过掌纹密码").setTitle("用户名验证失败！").setPositiveButton("确定", null).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}	
		}
	};
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
		case 1002:
			Log.i("login", "FragmentFindPalmPWD:onActivityResult.LOGIN_REQUEST_CODE");
			// Only a result with non-null data is reported to the host; a plain cancel is ignored.
			if(data != null)
			{
				((ActivityListAccounts)getActivity()).onFindPalmPWD();
			}
			break;
		}
	}//end of onActivityResult()
}
