/*
 * Lists the accounts already bound on the device and turns a tap on one into a login. onCreate
 * reads appId and sessionKey from the host activity's launch intent. The host supplies the adapter
 * and the calling app's details through updateAdapterAccounts and updateCurAppInfo, either before
 * or after the view exists. A tapped account whose app id matches the caller starts
 * CaptureActivity for a local login (request 1002). Any other account starts that account's own
 * executor activity for a remote login (request 1004), and onActivityResult hands either result
 * back to the host with a "remote" flag and finishes it.
 */
package com.obvifen.palm.accountslist;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.obvifen.palm.R;
import com.obvifen.palm.beans.YXBindedAccount;
import com.obvifen.palm.capture.CaptureActivity;

public class FragmentExistAccountList extends Fragment{
	private AdapterAccounts mAccountsAdapter;
	private YXBindedAccount mCurAppInfo;
	private String mAppId;
	private String mSessionKey;
	/**
	 * The value is only stored here. It is read when an account of another app is tapped, so the
	 * host must set it before that tap.
	 */
	void updateCurAppInfo(YXBindedAccount curAppInfo){
		this.mCurAppInfo = curAppInfo;
	}
	
	/**
	 * This may be called before onCreateView, when getView() is still null; onCreateView then
	 * attaches the stored adapter itself. After the view exists, the list is rebound directly
	 * here.
	 */
	void updateAdapterAccounts(AdapterAccounts adapter){
		this.mAccountsAdapter = adapter;
		if (mAccountsAdapter != null)
			mAccountsAdapter.notifyDataSetChanged();
		if (getView() != null)
			((ListView)getView().findViewById(R.id.yxpalm_listview_accounts)).setAdapter(mAccountsAdapter);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Both extras come from the host's launch intent. mAppId is compared at tap time to choose
		// local or remote login, so the host must have been started with it.
		Intent intent = getActivity().getIntent();
		mAppId =  intent.getStringExtra("appId");
		mSessionKey = intent.getStringExtra("sessionKey");
	}
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.yxpalm_accounts_exist_fragment, container, false);		
		View btnUpLevel = view.findViewById(R.id.yxpalm_iv_uplevel);
		btnUpLevel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The host's own launch intent is returned as the cancel result, so the caller
				// gets its extras back unchanged.
				getActivity().setResult(Activity.RESULT_CANCELED, getActivity().getIntent());
				getActivity().finish();
			}
		});
		
		View btnFindPalmPWD = view.findViewById(R.id.yxpalm_btn_find_palm_password);
		// The host is cast to ActivityListAccounts, so this button works only inside that
		// activity.
		btnFindPalmPWD.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				((ActivityListAccounts)getActivity()).findPalmPWD();
			}
		});
		
		ListView listV = (ListView)view.findViewById(R.id.yxpalm_listview_accounts);
		listV.setAdapter(mAccountsAdapter);
		listV.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent,View view, int position,long id)
			{
				// The adapter reacts to the selection first; the account is then read back from
				// the same position.
				mAccountsAdapter.onItemClick(position);
				
				YXBindedAccount userInfo = (YXBindedAccount) mAccountsAdapter.getItem(position);
				
				// A matching app id means the account belongs to the calling app itself, so it
				// logs in locally through palm capture.
				if(mAppId.equals(userInfo.getAppID()))//appId等于得到的bindInfo的appID，表示是同一个app
				{
					Log.i("login", "appself login.appid:"+userInfo.getAppID()+",uid:"+userInfo.getUid());
					Log.i("cperf", "appself login start!");
					Intent intent = new Intent(getActivity(), CaptureActivity.class);
					intent.putExtra("isLogin", true);
					intent.putExtra("userId", userInfo.getUid());
					intent.putExtra("sessionKey", mSessionKey);
					intent.putExtra("action", "localLogin"); //当前的操作
					// Request code 1002 marks a local login; onActivityResult matches on it.
					startActivityForResult(intent, 1002);
					Log.i("cperf", "appself login end!");
				}
				
				else//第三方应用登录
				{
					Log.i("login", "app third login.appid:"+userInfo.getAppID()+",uid:"+userInfo.getUid());
					// This builds an explicit intent for the tapped account's app. It carries the
					// caller's id, name, description, logo bytes and session key, and the agent's
					// id, name, description, user id, user name and logo bytes.
					Intent intent = new Intent();
					intent.putExtra("callerAppId", mAppId);
					intent.putExtra("callerAppName", mCurAppInfo.getAppName());
					intent.putExtra("callerAppDesc", mCurAppInfo.getAppDesc());
					intent.putExtra("callerLogoBytes", mCurAppInfo.getLogoImg());
					intent.putExtra("callerSessionKey", mSessionKey);
					intent.putExtra("agentAppId", userInfo.getAppID());
					intent.putExtra("agentAppName", userInfo.getAppName());
					intent.putExtra("agentAppDesc", userInfo.getAppDesc());
					intent.putExtra("agentUserId", userInfo.getUid());
					intent.putExtra("agentUserName", userInfo.getUserName());
					intent.putExtra("agentLogoBytes", userInfo.getLogoImg());
					
					//设置execPackage 和 execCls 
					String execPackage = userInfo.getExePkg();
					String execCls = userInfo.getExeCls();
					// A null or empty package or class from the account falls back to a fixed
					// default, so a component name can always be built.
					if (execPackage == null || execPackage.isEmpty()) {
						execPackage = new String("com.example.palmsdktest");
					}
					if (execCls == null || execCls.isEmpty()) {
						execCls = new String("com.example.palmsdktest.RemotePalmLoginLogoActivity");
					}
					intent.setComponent(new ComponentName(execPackage, execCls));
					
					// If no activity matches the component, only a short toast is shown and the
					// host stays open.
					try{
						startActivityForResult(intent, 1004);
					}
					catch(ActivityNotFoundException e){
						Toast.makeText(getActivity(), "找不到执行路径", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});	
		return view;
	}
	
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The adapter is told each time the list view is torn down.
		mAccountsAdapter.onViewDestroy();
	} 
	
	/**
	 * 由于使用了Intent调用登陆CaptureActivity，Fragment中需要配合调用Activity处理交互
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both request codes forward the child's resultCode and data, adding only "remote" (false
		// for 1002, true for 1004). A null data, as on a plain back press, leaves the host open.
		switch(requestCode)
		{
		case 1002:
			Log.i("login", "ActivityListAccounts:onActivityResult.LOGIN_REQUEST_CODE");
			if(data != null)
			{
				data.putExtra("remote", false);
				getActivity().setResult(resultCode, data);
				getActivity().finish();
			}
			break;
		
		case 1004:
			Log.i("login", "ActivityListAccounts:onActivityResult.REMOTE_LOGIN_REQUEST_CODE");
			if(data != null)
			{
				data.putExtra("remote", true);
				getActivity().setResult(resultCode, data);
				getActivity().finish();
			}
			break;
		}
	}

	

}
