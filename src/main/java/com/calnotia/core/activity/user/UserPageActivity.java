/*
 * Hosts a user page whose fragment comes from the layout, passes it the user id from the launching
 * intent, and asks it to reload on every resume. The static keys and getters let other code read
 * the request id, source and waiting flag from the same intent. Operation and ButtonItemAdapter
 * show a list of labelled operations as centred text rows, each at least the chosen popup width.
 */
package com.calnotia.core.activity.user;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.evvilio.common.widget.AbstractAdapter;

import java.util.List;

public class UserPageActivity extends BaseActivity {
	
    private TextView mTvRight;
	private BaseUserFragment mFragment;
	
	public static final String KEY_USER_ID = "userId";
	public static final String KEY_USER_NAME = "userName";
	public static final String KEY_USER_FROM = "from";
	public static final String KEY_REQUEST_ID = "requestId";
    public static final String KEY_IS_WAITTING = "isWaitting";
	

	public static final int MENU_ITEM_OP_DEL_FRIEND = 1021;
	public static final int MENU_ITEM_OP_MOVE_TO = 1031;//移动群
	public static final int MENU_ITEM_OP_REMOVE = 1041;//移除群
	public static final int MENU_ITEM_OP_TIP_OFF = 1051;//举报
	public static final int MENU_ITEM_OP_SHARE_USER = 1061;
	public static final int MENU_ITEM_OP_RENAME_USER = 1071;//重命名好友
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_page);
		// The fragment is declared in activity_user_page, so it can be found right after
		// setContentView; the cast requires it to be a BaseUserFragment.
		mFragment = (BaseUserFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
		mFragment.setUserId(getIntentUserId());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// loadData runs on each resume, not only after onCreate, so the page refreshes when the
		// user comes back from another screen.
		if (mFragment != null) {
			mFragment.loadData();
		}
	}
	
    @Override
    protected void onPause() {
        super.onPause();
		// Only intents that carry an "anim" extra get the right_out exit animation; -1 is passed
		// as the enter animation.
		if(getIntent().hasExtra("anim")){
			overridePendingTransition(-1,R.anim.right_out);
		}
    }

	private long getIntentUserId(){
		// A missing extra or a missing intent both give 0.
		return getIntent()!=null?getIntent().getLongExtra(KEY_USER_ID, 0):0;
	}
	
	public long getRequestId(){
		return getIntent()!=null?getIntent().getLongExtra(KEY_REQUEST_ID, 0):0;
	}

    public String getFrom(){
        // The empty string is returned only when there is no intent; an intent without the extra
        // gives null from getStringExtra.
        return getIntent()==null?"":getIntent().getStringExtra(KEY_USER_FROM);
    }
    public boolean isWaitting(){
        return getIntent()!=null?getIntent().getBooleanExtra(KEY_IS_WAITTING, false):false;
    }
	
	/**
	 * A display label plus an int code; ButtonItemAdapter shows only the name.
	 */
	public static class Operation{
		public String name;
		public int op;
	}
	public static class ButtonItemAdapter extends AbstractAdapter<Operation> {

		/**
		 * Applied only when a row is first inflated, so it must be set before rows are created;
		 * recycled rows keep the width they were given.
		 */
		int mPopMenuWidth;
		public void setmPopMenuWidth(int mPopMenuWidth) {
			this.mPopMenuWidth = mPopMenuWidth;
		}
		public ButtonItemAdapter(Context context, List<Operation> data) {
			super(context, data);
		}

		static private class ViewHolder {
			TextView textView;
		}

		@Override
		public View createView(int position, View convertView, LayoutInflater inflater) {
			ViewHolder vh = null;
			// New rows are inflated and their TextView is cached in a ViewHolder tag; recycled
			// rows reuse the cached view and only change the text.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_may_know_filter, null);
				convertView.setMinimumWidth(mPopMenuWidth);
				vh = new ViewHolder();
				vh.textView = (TextView) convertView.findViewById(R.id.tv_text);
				vh.textView.setGravity(Gravity.CENTER);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			
			Operation op = (Operation) getItem(position);
			vh.textView.setText(op.name);
			return convertView;
		}
	}
}
