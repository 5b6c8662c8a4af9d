/*
 * Renders the body of a user's profile as a list header inside ProjectPageActivity, driven through
 * the IProFragment methods rather than normal fragment attachment. addHeader builds the view once
 * by calling onCreateView and onViewCreated directly, caches it in root, and re-adds it whenever
 * it has been detached. getAdapter supplies a one-row invisible adapter beneath the header. show
 * runs loadData, which does nothing until setUserInfo has supplied a profile. Skill tags always
 * load; the remaining sections depend on whether profileInfo.userId equals
 * IMApplication.getUserId_2() (visitors shown, detail and background hidden) or not (mutual
 * friends, work, education, brief and background shown).
 */
package com.calnotia.core.activity.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.ProjectModule.ProjectPageActivity;
import com.calnotia.core.fragment.BaseFragment;
import com.calnotia.core.model.UserEducationInfo;
import com.calnotia.core.model.UserInfo;
import com.calnotia.core.model.UserProfileInfo;
import com.calnotia.core.model.UserWorkExperienceInfo;
import com.evvilio.common.widget.AbstractAdapter;
import com.evvilio.common.widget.MyGridView;

import java.util.Arrays;
import java.util.List;

public class UserDetailFragment extends BaseFragment implements
		ProjectPageActivity.IProFragment {
	/**
	 * Set by setUserInfo and read by loadData, the row listener and the grid item listener.
	 */
	UserProfileInfo profileInfo;
	UserSkillTagView mUserSkillView;
	TextView mfriend;
	/**
	 * Cached inflated layout. getContext and every view lookup go through it, so addHeader must
	 * run before show or getAdapter.
	 */
	View root;

	/**
	 * Opens VisitorListActivity when the profile id equals IMApplication.getUserId_2(). Otherwise
	 * it opens UserFriendListActivity for that profile's id. In both cases updateUserAction first
	 * receives the same label text that loadData puts in mfriend.
	 */
	View.OnClickListener mFriendListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (profileInfo.userId == IMApplication
					.getUserId_2()) {
				// 访客列表
				updateUserAction("最近访客");
				Intent intent = new Intent();
				intent.setClass(getContext(), VisitorListActivity.class);
				getContext().startActivity(intent);
			} else {
				// 好友列表
				updateUserAction("共同好友");
				Intent intent = new Intent();
				intent.setClass(getContext(), UserFriendListActivity.class);
				intent.putExtra(UserFriendListActivity.KEY_USER_ID,
						profileInfo.userId);
				getContext().startActivity(intent);
			}
		}
	};

	public UserDetailFragment() {
	}

	public void setUserInfo(UserProfileInfo info) {
		profileInfo = info;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the layout's own root layout parameters are not applied;
		// addHeader adds the view to its container itself.
		return inflater.inflate(R.layout.fragment_user_detail, null);
	};

	@Override
	public void addHeader(ViewGroup container, ListView lv0) {
		// Inflates only on the first call. Later calls re-add the cached root only when it has no
		// parent, after clearing the container, so one instance and its loaded state are kept.
		if (root == null || root.getParent() == null) {
			if (root == null) {
				root = onCreateView(LayoutInflater.from(container.getContext()),
						null, null);
				onViewCreated(root, null);
			}
			container.removeAllViews();
			container.addView(root);
		}
	}

	@Override
	public ListAdapter getAdapter() {
		// One placeholder item, "aa", which EmptyAdapter renders invisible.
		return new EmptyAdapter(root.getContext(), "aa");
	}

	@Override
	public void show() {
		loadData();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		root = view;
		mUserSkillView = (UserSkillTagView) view.findViewById(R.id.user_tags);
		mfriend = (TextView) view.findViewById(R.id.text_friends);
		TextView tvDetail = (TextView) view.findViewById(R.id.tv_detail);
		tvDetail.getPaint().setFakeBoldText(true);
		TextView tvBg = (TextView) view.findViewById(R.id.tv_build_bg);
		tvBg.getPaint().setFakeBoldText(true);
	}

	void loadData() {
		if (profileInfo != null) {
			// The last argument is true for the profile matching getUserId_2() or when state is 2.
			// How it is used is decided inside UserSkillTagView.
			mUserSkillView.load(profileInfo.userSkills, profileInfo.userId, 
					profileInfo.nickName,
					profileInfo.userId == IMApplication
					.getUserId_2() || profileInfo.state == 2);
			mfriend.getPaint().setFakeBoldText(true);

			if (profileInfo.userId == IMApplication
					.getUserId_2()) {
				// 访客列表
				root.findViewById(R.id.ll_detail).setVisibility(View.GONE);
				root.findViewById(R.id.ll_build_bg).setVisibility(View.GONE);
				initFriendViews(profileInfo.visitorList, root);
				mfriend.setText("最近访客");

			} else {
				// 好友列表
				root.findViewById(R.id.ll_detail).setVisibility(View.VISIBLE);
				root.findViewById(R.id.ll_build_bg).setVisibility(View.VISIBLE);
				initFriendViews(profileInfo.friendList, root);
				mfriend.setText("共同好友");

				root.findViewById(R.id.ll_detail).setVisibility(View.VISIBLE);
				String workExperience = getWorkExperience(profileInfo.workList);
				TextView tvWork = ((TextView) root.findViewById(R.id.tv_work));
				tvWork.setText(workExperience);

				String educationExperience = getEducationExperience(profileInfo.educationList);
				TextView tvEducation = ((TextView) root.findViewById(R.id.tv_education));
				tvEducation.setText(educationExperience);

				String brief = profileInfo.brief;
				TextView tvBrief = (TextView) root.findViewById(R.id.tv_brief);
				tvBrief.setText(brief);
				initBuildBackground(profileInfo);
			}
		}
	}

	/**
	 * Returns root's context, so it only works after root has been set by addHeader or
	 * onViewCreated.
	 */
	@Override
	public Context getContext() {
		return root.getContext();
	}

	private void initFriendViews(List<UserInfo> list, View root) {
		MyGridView mGrid = (MyGridView) root.findViewById(R.id.grid_friend);

		if (list != null && !list.isEmpty()) {

			int columnNum = getContext().getResources().getInteger(
					R.integer.columns_num);
			int size = list.size();
			// Trims the list in place to columnNum entries and shows the "more" view once size
			// reaches columnNum. For example, with columnNum 4 and 6 users, indices 5 and 4 are
			// removed, leaving 4. With exactly 4 users nothing is removed, but "more" still shows.
			// Because the trim changes profileInfo's own list, later loads see the shortened list.
			if (size > columnNum - 1) {
				// keep only the first columnNum items
				for (int i = size - 1; i > columnNum - 1; --i) {
					list.remove(i);
				}
				root.findViewById(R.id.more).setVisibility(View.VISIBLE);
			}
			final GridAdapter adapter = new GridAdapter(getContext(), list);
			mGrid.setAdapter(adapter);
			mGrid.setHaveScrollbar(false);
			mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adv, View v,
						int position, long id) {
					// Items come from the adapter, so positions match the trimmed list.
					UserInfo info = (UserInfo) adapter
							.getItem(position);
					updateUserAction(profileInfo.userId == IMApplication
							.getUserId_2() ? "最近访客" : "共同好友");
					enterUserPageActivity(info.userId, info.nickName);
				}
			});
			root.findViewById(R.id.layoutFriends).setOnClickListener(
					mFriendListener);
		} else {
			// An empty or null list hides both the grid and its title.
			mGrid.setVisibility(View.GONE);
			mfriend.setVisibility(View.GONE);
		}
	}

	protected void enterUserPageActivity(long userId, String userName) {
		Intent intent = new Intent();
		intent.putExtra("userId", userId);
		intent.putExtra("userName", userName);
		intent.setClass(getContext(), UserPageActivity.class);
		getContext().startActivity(intent);
	}

	/**
	 * Each background value is set as-is; a null field shows empty text.
	 */
	private void initBuildBackground(UserProfileInfo profileInfo) {
		if (profileInfo != null) {
			TextView tvIncome = (TextView) root.findViewById(R.id.tv_income);
			tvIncome.setText(profileInfo.inCome);
			TextView tvBuilderWill = (TextView) root
					.findViewById(R.id.tv_business_will);
			tvBuilderWill.setText(profileInfo.businessWill);

			TextView tvTimeInvested = (TextView) root
					.findViewById(R.id.tv_time_invested);
			tvTimeInvested.setText(profileInfo.timeInvested);

			TextView tvFamilyAttitude = (TextView) root
					.findViewById(R.id.tv_family_attitude);
			tvFamilyAttitude.setText(profileInfo.familyAttitude);

			TextView tvBusinessExp = (TextView) root
					.findViewById(R.id.tv_business_exp);
			tvBusinessExp.setText(profileInfo.businessExp);
			TextView tvFunding = (TextView) root.findViewById(R.id.tv_funding);
			tvFunding.setText(profileInfo.funding);
		}
	}

	/**
	 * Each non-null entry becomes "school specialized", with newlines between entries; e.g. two
	 * entries give "S1 M1\nS2 M2". A null list gives empty text.
	 */
	private String getEducationExperience(List<UserEducationInfo> list) {
		if (list == null) {
			return "";
		}
		StringBuilder buffer = new StringBuilder();
		int size = list.size();
		for (int i = 0; i < size; i++) {
			UserEducationInfo info = list.get(i);
			if (info != null) {
				buffer.append(info.schoolName).append(" ")
						.append(info.specialized);
				if (i != size - 1) {
					buffer.append("\n");
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Same shape as getEducationExperience, using company and position.
	 */
	private String getWorkExperience(List<UserWorkExperienceInfo> list) {
		if (list == null)
			return "";
		StringBuilder buffer = new StringBuilder();
		int size = list.size();
		for (int i = 0; i < size; i++) {
			UserWorkExperienceInfo info = list.get(i);
			if (info != null) {
				buffer.append(info.company).append(" ").append(info.position);
				if (i != size - 1) {
					buffer.append("\n");
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Each row inflates the skill-tag item layout and marks it INVISIBLE, so the row takes up
	 * space but shows nothing.
	 */
	private class EmptyAdapter extends
			AbstractAdapter<String> {

		public EmptyAdapter(Context context, String... data) {
			super(context, Arrays.asList(data));
		}

		public EmptyAdapter(Context context, List<String> data) {
			super(context, data);
		}

		@Override
		public View createView(int position, View convertView,
				LayoutInflater inflater) {
			View view = inflater.inflate(
					R.layout.activity_user_skill_tag_item, null);
			view.setVisibility(View.INVISIBLE);
			return view;
		}

	}

	/**
	 * Backs the friend or visitor grid. Rows reuse convertView through ViewHolder, and only the
	 * head image is bound, loaded when imgUrl is non-empty.
	 */
	private class GridAdapter extends
			AbstractAdapter<UserInfo> {

		public GridAdapter(Context context, List<UserInfo> data) {
			super(context, data);
		}

		@Override
		public View createView(int position, View convertView,
				LayoutInflater inflater) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_user_head, null);
				holder = new ViewHolder();
				holder.imgV = (ImageView) convertView.findViewById(R.id.imgV);
				holder.imgHead = (ImageView) convertView
						.findViewById(R.id.imgHead);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			UserInfo info = (UserInfo) getItem(position);
			initItemView(holder, info);
			return convertView;
		}

		private void initItemView(ViewHolder holder, UserInfo info) {
			if (holder == null || info == null) {
				return;
			}
			if (!TextUtils.isEmpty(info.imgUrl)) {
				IMApplication.loadImage(info.imgUrl, holder.imgHead);
			}
		}

		private class ViewHolder {
			ImageView imgV;
			ImageView imgHead;
		}
	}
}
