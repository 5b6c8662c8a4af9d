/*
 * Hosts the accounts screen in a single fragment container. It first shows an updating-logo
 * fragment, then creates an AccountsGeter whose callbacks swap in the list or empty fragment. Each
 * callback posts to the UI thread because results can arrive from a background thread. findPalmPWD
 * sets mRunFindPwdFragment and onFindPalmPWD clears it. While it is set, account results do not
 * replace the find-password screen. Clearing it shows the updating logo again and starts a new
 * network fetch.
 */
package com.obvifen.palm.accountslist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import com.obvifen.palm.R;
import com.obvifen.palm.activities.FragmentUpdatingAnimLogo;
import com.obvifen.palm.beans.YXBindedAccount;

import java.util.List;

public class ActivityListAccounts extends FragmentActivity implements AccountsGeter.AccountsObserver
{
	AccountsGeter mAccountsGeter;
	boolean mRunFindPwdFragment = false;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.yxpalm_accounts_activity);
		
        TextView tvPowered = (TextView)findViewById(R.id.yxpalm_tvPoweredBy);   
        tvPowered.setMovementMethod(LinkMovementMethod. getInstance());
        
		// Only on a fresh start; after recreation the fragment manager restores the previous
		// fragment, while a new AccountsGeter still loads again.
		if(savedInstanceState == null)
		{
			showLayoutUpdatingAnimLogo();
		}
		
		// Created after setContentView because its constructor can already report cached accounts
		// synchronously.
		mAccountsGeter = new AccountsGeter(this,this);
		
		Log.d("activity_event", "ActivityListAccounts:onCreate");
	}
	
	@Override
	protected void onDestroy(){
		
		super.onDestroy();
	}
	
	private void showLayoutUpdatingAnimLogo(){
		Fragment updatingLogo = new FragmentUpdatingAnimLogo();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.yxpalm_accounts_container, updatingLogo,"UPDATING");
		ft.commit();
		Log.d("accountlist", "showLayoutUpdateingLogo");
	}
	
	@Override
	public void showLayoutHasAccounts(final List<YXBindedAccount> newAccounts,final YXBindedAccount curAppInfo){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run(){
				if(!mRunFindPwdFragment){
					AdapterAccounts adapter = new AdapterAccounts(ActivityListAccounts.this, newAccounts);
					// Reuses the "has" fragment when present, so the cached result and the network
					// result update one fragment instead of adding new ones.
					FragmentExistAccountList fragment = (FragmentExistAccountList)getSupportFragmentManager().findFragmentByTag("has");
					if(fragment==null){
						fragment = new FragmentExistAccountList();
					}
					fragment.updateAdapterAccounts(adapter);
					fragment.updateCurAppInfo(curAppInfo);
					
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.replace(R.id.yxpalm_accounts_container, fragment,"has");
					// Allows state loss because a late network result may arrive after the
					// activity saved its state.
					ft.commitAllowingStateLoss();
				}
				Log.d("accountlist", "showLayoutHasAccounts");
				
			}
			
		});
	}

	@Override
	public void showLayoutEmptyAccounts(){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Fragment fragment = getSupportFragmentManager().findFragmentByTag("emptyAccounts");
				if(fragment==null && !mRunFindPwdFragment){
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.replace(R.id.yxpalm_accounts_container, new FragmentEmptyAccountList(),"empty");
					ft.commitAllowingStateLoss();
				}
				Log.d("accountlist", "showLayoutEmptyAccounts");
			}
		});
	}

	@Override
	public void showLayoutErrorAccounts(final String msg){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The message is only logged; whatever fragment is in the container stays.
				Log.d("accountlist", "showLayoutErrorAccounts");
			}
		});
	}
	
	public void findPalmPWD(){
		mRunFindPwdFragment = true;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.yxpalm_accounts_container, new FragmentFindPalmPWD(),"find");
		// Added to the back stack so that Back pops this transaction.
		ft.addToBackStack(null);
		ft.commit();
		Log.d("accountlist", "showLayoutFindPwdAccounts");
	}
	
	public void onFindPalmPWD(){
		mRunFindPwdFragment  = false;
		showLayoutUpdatingAnimLogo();
		if(mAccountsGeter!=null){
			mAccountsGeter.updateFromNet();
		}
	}
	
}
