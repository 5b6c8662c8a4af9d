/*
 * Fragment shown when no accounts are available. Its up-level and return buttons both finish the
 * activity with RESULT_CANCELED, passing the original Intent back as result data. The
 * find-password button asks the hosting activity to switch to the find-password fragment.
 */
package com.obvifen.palm.accountslist;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvifen.palm.R;

public class FragmentEmptyAccountList extends Fragment{	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
	
		View view = inflater.inflate(R.layout.yxpalm_accounts_empty_fragment, container, false);
		
		View upLevel = view.findViewById(R.id.yxpalm_iv_uplevel);
		upLevel.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) {
				getActivity().setResult(Activity.RESULT_CANCELED,getActivity().getIntent());
				getActivity().finish();				
			}
		});
		
		View btnReturn = view.findViewById(R.id.yxpalm_btnEmptyReturnLogin);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().setResult(Activity.RESULT_CANCELED,getActivity().getIntent());
				getActivity().finish();
			}
		});
		
		View btnFindPwd = view.findViewById(R.id.yxpalm_btn_empty_find_palm_password);
		// The cast inside requires this fragment to be hosted by ActivityListAccounts; any other
		// host fails on click.
		btnFindPwd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v){
				((ActivityListAccounts)getActivity()).findPalmPWD();
				
			}
		});
		return view;
	}	
}
