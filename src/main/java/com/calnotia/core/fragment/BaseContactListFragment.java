/*
 * Inflates a contact list and fills its letter strip with 26 buttons, A to Z. Tapping a letter
 * scrolls the list to the first section whose leading user has a non-blank nickname and a matching
 * first character. A subclass must assign mAdapter before any letter is tapped, because the click
 * handler reads it directly.
 */
package com.calnotia.core.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnotia.core.R;
import com.calnotia.core.adapter.ContactAdapter;
import com.calnotia.core.db.model.UserInfo;
import com.evvilio.common.widget.SosUniversalListView;

public class BaseContactListFragment extends BaseFragment {
	private View mRootView;
	protected SosUniversalListView mListView;
	protected ContactAdapter mAdapter;
	
	private View.OnClickListener letterClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String c = ((TextView)v).getText().toString();
			// Sections are scanned in order and the loop stops at the first match. The comparison
			// ignores case, so tapping "A" also matches a firstChar of "a".
			int count = mAdapter.getSections().length;
			for(int i = 0; i< count; i++){
				int position = mAdapter.getPositionForSection(i);
				UserInfo user = mAdapter.getItem(position);
				if(user != null){
					String n = user.nickName;
					if(n != null && !"".equalsIgnoreCase(n.trim()) && c.equalsIgnoreCase(user.firstChar)){
						mListView.setSelection(position);
						break;
					}
				}
			}
			
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_user_list, null);
		return mRootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mListView = (SosUniversalListView) mRootView.findViewById(R.id.listView);
		addLetter();
		
	}
	
	
	private void addLetter(){
		LinearLayout ll = (LinearLayout) mRootView.findViewById(R.id.letter);
		// All 26 views share this one params object with weight 1, so they split the strip's
		// length equally.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		params.weight = 1;
		char a = 'A';
		for(int i=0;i<26;i++){
			TextView tv = new TextView(getActivity());
			// Adding i to 'A' gives "A" for i=0 and "Z" for i=25.
			tv.setText("" + (char)(a + i));
			tv.setLayoutParams(params);
			tv.setTextColor(Color.WHITE);
			tv.setOnClickListener(letterClick);
			tv.setGravity(Gravity.CENTER);
			ll.addView(tv);
			tv.setShadowLayer(3f, 1f, 1f, Color.GRAY);
		}
	}
}
