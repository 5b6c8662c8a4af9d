/*
 * Keeps one fragment in the tab content container and swaps it out when a different fragment is
 * requested.
 */
package com.calnotia.core.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.calnotia.core.R;

public class BaseTabActivity extends BaseActivity
{	
	private static final String TAG = BaseTabActivity.class.getSimpleName();
	
    private Fragment mCurrentFragment;
    private FragmentManager mFragmentManager;
    
	@Override
	protected void onCreate(Bundle arg0)
	{
		super.onCreate(arg0);
		
		mFragmentManager = getSupportFragmentManager();
	}
	
    protected void switchFragment(Fragment fragment)
    {
    	Log.i(TAG, "switchFragment()--->fragment=" + fragment);
    	
    	if(fragment == null)
    	{
    		Log.e(TAG, "switchFragment()--->, fragment obj is null!");
    	}
    	else if(!fragment.equals(mCurrentFragment))
        {
			FragmentTransaction ft = mFragmentManager.beginTransaction();
			if (mCurrentFragment != null)
				ft.remove(mCurrentFragment);
			ft.replace(R.id.viewTabContent, fragment);
			ft.commit();
			
			mCurrentFragment = fragment;
        }
    }
    
    protected Fragment getCurrentFragment()
    {
    	return mCurrentFragment;
    }
    
}
