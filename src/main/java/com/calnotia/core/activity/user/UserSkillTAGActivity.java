/*
 * Lists a user's skill tags from "user.show_tags". Each row shows its endorsement count and a grid
 * of endorser avatars. On the signed-in user's own page an add button posts "user.add_tag", and an
 * edit mode shows delete buttons: each deletion queues the tag id in mDelTAG and at once posts the
 * kept ids to "user.hold_tags". On other users' pages, tapping a row toggles an endorsement
 * through "user.good_tag" and updates the row locally on success. The adapter reads isEditMode on
 * every rebind, so each change of mode is followed by notifyDataSetChanged.
 */
package com.calnotia.core.activity.user;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonNormalPost;
import com.calnotia.core.model.JsonResponse;
import com.calnotia.core.utils.DialogUtils;
import com.calnotia.core.widget.CustomDialog;
import com.calnotia.core.widget.UserProfileClickListener;
import com.evvilio.common.data.BaseJsonMode;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.AbstractAdapter;
import com.evvilio.common.widget.MyGridView;

import java.util.ArrayList;
import java.util.List;

public class UserSkillTAGActivity extends BaseActivity {

	public final static String PARAM_USER_ID = "user_id";
	public final static String PARAM_USER_NAME = "user_name";
	public final static String PARAM_EDIT_MODE = "edit_mode";
	
	ListView mListView ;
	long userId;
	
	ListSkillAdapter mListAdapter;
	
	View mAdd;
	
	UserGridAdapter mGridAdapter;
	
	/**
	 * Tag ids chosen for deletion. They are skipped when the kept list is built and are removed
	 * from the adapter once the server accepts it.
	 */
	List<String> mDelTAG = new ArrayList<String>();
	/**
	 * Starts from PARAM_EDIT_MODE and is read by ListSkillAdapter.createView to choose between the
	 * endorse and delete icons.
	 */
	boolean isEditMode = false;
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_user_skill_tag_activity);
		setPageTitle(R.string.career_skill);
		// -1 marks a missing user id; finish and return stop setup before any view is used.
		userId = getIntent().getLongExtra(PARAM_USER_ID, -1);
		if(userId == -1){
			finish();
			return ;
		}
		
		mAdd = findViewById(R.id.edit);
		mAdd.setVisibility(View.GONE);
		
		mListView = (ListView) findViewById(R.id.ll_root);
		mListAdapter = new ListSkillAdapter(this, new ArrayList<UserSkillTAGActivity.UserSkillTag>());
		mListView.setAdapter(mListAdapter);
		
		isEditMode = getIntent().getBooleanExtra(PARAM_EDIT_MODE, false);
		// Only the owner's page gets the edit button and the add view; the button label follows
		// the starting mode.
		if(userId == IMApplication.getUserId_2()){ //自己可操作
			setRightButton(mEditLisetener, isEditMode ? R.string.finish : R.string.edit);
			mAdd.setVisibility(View.VISIBLE);
			mAdd.setOnClickListener(mAddListener);
		}
		
		showLoadingDialog(R.string.data_loading);
		new JsonNormalPost("user.show_tags", new Pair<String, String>("user_id", ""+userId)).sendRequest(new IMJsonHttpHandler(){
			
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				dismissLoadingDialog();
				JsonResponse<List<UserSkillTag>> response = JsonUtils.string2Obj(content, new TypeToken<JsonResponse<List<UserSkillTag>>>() {});
				// Only code 200 fills the list; any other code shows the server message.
				if (response.code == 200) {
					mListAdapter.change(response.data);
				} else {
					ToastUtil.show(IMApplication.getContext(), response.msg);
				}
			}


			@Override
			public void onFailure(int errorStatus, String content) {
				super.onFailure(errorStatus, content);
				dismissLoadingDialog();
				ToastUtil.show(IMApplication.getContext(), "网络连接超时，请稍后再试");
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// While in edit mode, back leaves edit mode and redraws the rows instead of closing the
		// page.
		if(isEditMode){
			isEditMode = false;
			setRightButton(mEditLisetener, R.string.edit);
			mListAdapter.notifyDataSetChanged();
		}else
			super.onBackPressed();
	}
	
	View.OnClickListener mAddListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Users who have not finished registration are sent to the profile prompt instead of
			// the add dialog.
			if (!IMApplication.getUserInfoRegisterState()) {
				DialogUtils.showConfirmFillConfig(v.getContext());
			} else {
				updateUserAction("添加");
				DialogUtils.showEditTextDialog(v.getContext(), new CustomDialog.OnClickListener() {
					
					@Override
					public void onClick(View v, final String text) {
						// Only blank input after trimming is rejected here. For example "  " shows
						// the hint, while "a" is sent.
						if(TextUtils.isEmpty(text.trim())){
							ToastUtil.show(IMApplication.getContext(), "请输入1-7个字的技能标签");
						}else{
							showLoadingDialog(R.string.data_loading);
							new JsonNormalPost("user.add_tag", 
												new Pair<String, String>("user_id", ""+userId),
												new Pair<String, String>("tag", text))
									.sendRequest(new IMJsonHttpHandler(){

										@Override
										public void onSuccess(String content) {
											super.onSuccess(content);
											dismissLoadingDialog();
											JsonResponse<UserSkillTag> response = JsonUtils
												.string2Obj(
														content,
														new TypeToken<JsonResponse<UserSkillTag>>() {
														});
											if (response.code == 200) {
												UserSkillTag tag = response.data;
												// Fields the response may lack are filled locally:
												// goodNum becomes "0" so the row hides the endorser
												// grid, the name is the typed text, and the tag
												// starts as not endorsed.
												if(TextUtils.isEmpty(tag.goodNum))
													tag.goodNum = "0";
												tag.name = text;
												tag.isGood = 0;
												mListAdapter.addFirst(tag);
											} else {
												ToastUtil.show(IMApplication.getContext(),
														response.msg);
											}
										}
										

										@Override
										public void onFailure(int errorStatus, String content) {
											super.onFailure(errorStatus, content);
											dismissLoadingDialog();
											ToastUtil.show(IMApplication.getContext(), "网络连接超时，请稍后再试");
										}
									});
						}
					}
				}, "请输入一个技能标签\n点击确定添加", null, "确定", "请输入1-7个汉字", "", false, true);
			}
		}
	};
	/**
	 * Switching mode only redraws the rows and relabels the button; nothing is sent to the server.
	 */
	View.OnClickListener mEditLisetener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			isEditMode = !isEditMode;
			mListAdapter.notifyDataSetChanged();
			if(isEditMode)
				updateUserAction("编辑技能");
			if (!isEditMode) {
				setRightButton(mEditLisetener, R.string.edit);
			} else {
				setRightButton(mEditLisetener, R.string.finish);
			}
		}
	};
	View.OnClickListener mFinishListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			showLoadingDialog(R.string.data_loading);
			StringBuffer tag = new StringBuffer();
			// Every listed tag id not in mDelTAG is appended with a comma after it. For ids 3, 5
			// and 8 with 5 queued, the value is "3,8,".
			for(int i = 0 ;i < mListAdapter.getCount(); i++)
				if(!mDelTAG.contains(((UserSkillTag)mListAdapter.getItem(i)).tagId))
					tag.append(((UserSkillTag)mListAdapter.getItem(i)).tagId+",");
			if(tag.length()>0)
				tag.subSequence(0, tag.length()-2);
			new JsonNormalPost("user.hold_tags", new Pair<String, String>("tag_ids",tag.toString())).sendRequest(new IMJsonHttpHandler(){

				@Override
				public void onSuccess(String content) {
					super.onSuccess(content);
					BaseJsonMode mode = JsonUtils.string2Obj(content, BaseJsonMode.class);
					dismissLoadingDialog();
					// Rows are removed locally only after the server confirms with 200.
					if(mode.code == 200){ //修改成功
						for(String delTag : mDelTAG)
							mListAdapter.removeByTagId(delTag);
						mListAdapter.notifyDataSetChanged();
					}else{
						ToastUtil.show(IMApplication.getContext(), mode.msg);
					}
				}
				
				@Override
				public void onFailure(int errorStatus, String content) {
					dismissLoadingDialog();
					super.onFailure(errorStatus, content);
					ToastUtil.show(IMApplication.getContext(), "网络连接超时，请稍后再试");
				};  
			});
		}
	};
	
	public static class UserSkillInfo {
		public String nickname;
		public String img_url;
		public String good_user_id;
	}

	/**
	 * Gson maps the snake_case keys through SerializedName. isGood is 1 when the viewer has
	 * endorsed the tag, and goodNum is a string that is parsed when the endorsement is toggled.
	 */
	public class UserSkillTag {
		public String name;
		public String id;
		@SerializedName(value = "tag_id")
		public String tagId;
		@SerializedName(value = "user_id")
		public String userId;
		@SerializedName(value = "create_uid")
		public String createUID;
		@SerializedName(value = "add_time")
		public String addTime;
		@SerializedName(value = "good_num")
		public String goodNum;
		@SerializedName(value = "is_good")
		public int isGood; //0 未赞同 ； 1已赞同
		@SerializedName(value = "me")
		public int isMine; //是否是我
		
		@SerializedName(value = "goods")
		public List<UserSkillInfo> mGoods;
	}
	
	/**
	 * Avatar grid for one tag's endorsers. Each head is a square of space_30_dp, and tapping it
	 * opens that endorser's profile by the trimmed, parsed good_user_id.
	 */
	class UserGridAdapter extends AbstractAdapter<UserSkillInfo> {

		public UserGridAdapter(Context context, List<UserSkillInfo> data) {
			super(context, data);
		}

		@Override
		public View createView(final int position, View convertView, LayoutInflater inflater) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_user_head, null);
				ImageView imgHead = (ImageView) convertView.findViewById(R.id.imgHead);
				int w = (int) getResources().getDimension(R.dimen.space_30_dp);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, w);
				imgHead.setLayoutParams(lp);
				convertView.setTag(imgHead);
			}

			// The tag of a row view is its ImageView, so recycled rows skip the findViewById call.
			ImageView imgHead = (ImageView) convertView.getTag();
			IMApplication.loadImage(((UserSkillInfo) getItem(position)).img_url, imgHead);

			imgHead.setOnClickListener(new UserProfileClickListener(Long.parseLong(((UserSkillInfo) getItem(position)).good_user_id.trim()), ((UserSkillInfo) getItem(position)).nickname));
			return convertView;
		}
	}

	/**
	 * Holds a row's views plus the tag it currently shows, so click handlers can reach the item
	 * from the view's tag.
	 */
	public static class ListHolder{
		TextView name;
		ImageView imgUp,imgDel;
		MyGridView users;
		View divider;
		UserSkillTag tag;
	}
	
	private class OnGoodClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (!IMApplication.getUserInfoRegisterState()) {
				DialogUtils.showConfirmFillConfig(v.getContext());
			} else {
				// The holder is read from the tapped view's tag. createView stores the same holder
				// on the row view, and the click listener is set on that row.
				final ListHolder holder = (ListHolder)v.getTag();
				// The state is captured before the request. If the tag is already endorsed, "0" is
				// sent to withdraw; otherwise "1" is sent to endorse.
				final boolean isGood = holder.tag.isGood == 1;
				showLoadingDialog(R.string.data_loading);
				new JsonNormalPost("user.good_tag",
									new Pair<String, String>("user_id", holder.tag.userId),
									new Pair<String, String>("tag_id", holder.tag.tagId),
									new Pair<String, String>("good", isGood?"0":"1"))
						.sendRequest(new IMJsonHttpHandler(){

							@Override
							public void onSuccess(String content) {
								super.onSuccess(content);
								dismissLoadingDialog();
								BaseJsonMode mode = (BaseJsonMode) JsonUtils.string2Obj(content, BaseJsonMode.class);
								if(mode.code == 200){
									// Example: goodNum "2" and isGood 0 become "3" and 1; a
									// withdrawal from "3" gives "2" and 0. An empty goodNum counts
									// as 0.
									int num = TextUtils.isEmpty(holder.tag.goodNum) ? 0 : Integer.parseInt(holder.tag.goodNum);
									if(isGood){ //已赞同，取消
										num--;
										holder.tag.goodNum = ""+num;
										holder.tag.isGood = 0;
									}else{
										num++;
										holder.tag.goodNum = ""+num;
										holder.tag.isGood = 1;
									}
									// A withdrawal removes the first endorser entry with the
									// signed-in user's id. An endorsement appends that user's id,
									// avatar and nickname, and creates the list first if it is
									// null.
									if(isGood){ // 已点赞
										for(UserSkillInfo info:holder.tag.mGoods)
											if((""+IMApplication.getUserId_2()).equals(info.good_user_id)){
												holder.tag.mGoods.remove(info);
												break;
											}
									}else{
										UserSkillInfo info = new UserSkillInfo();
										info.good_user_id = ""+IMApplication.getUserId_2();
										info.img_url = IMApplication.getUserImgUrl();
										info.nickname = IMApplication.getUserNickName();
										if(holder.tag.mGoods == null)
											holder.tag.mGoods = new ArrayList<UserSkillTAGActivity.UserSkillInfo>();
										holder.tag.mGoods.add(info);
									}
									// The updated fields are copied onto the listed row whose name
									// matches, not whose tagId matches.
									mListAdapter.changeItem(holder.tag);
								}else{
									ToastUtil.show(IMApplication.getContext(), mode.msg);
								}
							}

							@Override
							public void onFailure(int errorStatus, String content) {
								super.onFailure(errorStatus, content);
								dismissLoadingDialog();
								ToastUtil.show(IMApplication.getContext(), "网络连接超时，请稍后再试");
							}
						});
			}
		}

	}
	
	class ListSkillAdapter extends AbstractAdapter<UserSkillTag> {

		public ListSkillAdapter(Context context, List<UserSkillTag> data) {
			super(context, data);
		}
		
		public void addFirst(UserSkillTag tag){
			data.add(0, tag);
			notifyDataSetChanged();
		}
		
		/**
		 * Removes the first tag with a matching id and returns at once, so the loop never
		 * continues after the list has changed.
		 */
		public void removeByTagId(String tagId){
			for(UserSkillTag tag : data){
				if(tag.tagId.equals(tagId)){
					data.remove(tag);
					mListAdapter.notifyDataSetChanged();
					return ;
				}
			}
		}
		
		/**
		 * Copies only isGood, mGoods and goodNum onto the first row with the same name, then
		 * redraws the list.
		 */
		public void changeItem(UserSkillTag tag){
			for(UserSkillTag tag1 : data){
				if(tag1.name.equals(tag.name)){
					tag1.isGood = tag.isGood;
					tag1.mGoods = tag.mGoods;
					tag1.goodNum = tag.goodNum;
					notifyDataSetChanged();
					return ;
				}
			}
		}

		@Override
		public View createView(final int position, View convertView, LayoutInflater inflater) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.activity_user_skill_tag_item, null);
				ListHolder holder = new ListHolder();
				holder.divider = convertView.findViewById(R.id.divider_line);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.imgDel = (ImageView) convertView.findViewById(R.id.img_del);
				holder.imgUp = (ImageView) convertView.findViewById(R.id.img_up);
				holder.users = (MyGridView) convertView.findViewById(R.id.grid_view);
				holder.users.setHaveScrollbar(false);
				holder.tag = ((UserSkillTag)getItem(position));
				convertView.setTag(holder);
			}
			ListHolder holder = (ListHolder) convertView.getTag();
			// recycled rows must point at the current item
			holder.tag = ((UserSkillTag)getItem(position));
			// Only the exact string "0" hides the divider and the endorser grid; any other value
			// shows the count in the title.
			if("0".equals(((UserSkillTag)getItem(position)).goodNum)){
				holder.divider.setVisibility(View.GONE);
				holder.users.setVisibility(View.GONE);
				holder.name.setText(((UserSkillTag)getItem(position)).name);
			}else{
				holder.divider.setVisibility(View.VISIBLE);
				holder.users.setVisibility(View.VISIBLE);
				holder.name.setText(((UserSkillTag)getItem(position)).name+"("+((UserSkillTag)getItem(position)).goodNum+"位好友已赞同）");
				// A new grid adapter is built on every bind from the current item's endorser list.
				UserGridAdapter adapter = new UserGridAdapter(inflater.getContext(), ((UserSkillTag)getItem(position)).mGoods);
				holder.users.setAdapter(adapter);
			}
			// The icon follows isGood: skill_up when the tag is not endorsed, skill_down when it
			// is.
			holder.imgUp.setImageResource(((UserSkillTag)getItem(position)).isGood == 0?R.drawable.skill_up:R.drawable.skill_down);
			holder.imgUp.setTag(holder);
			
			holder.imgUp.setVisibility(View.VISIBLE);
			holder.imgDel.setVisibility(View.GONE);
			// Endorsing is enabled by default. On the owner's page the up icon is made INVISIBLE,
			// so it keeps its space, and the row click is removed.
			convertView.setOnClickListener(new OnGoodClickListener());
			if(userId == IMApplication.getUserId_2()){ //自己无法自赞
				holder.imgUp.setVisibility(View.INVISIBLE);
				convertView.setOnClickListener(null);
			}
			// Edit mode replaces the up icon with the delete icon, whatever page is shown.
			if (isEditMode) {
				holder.imgUp.setVisibility(View.GONE);
				holder.imgDel.setVisibility(View.VISIBLE);
				holder.imgDel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DialogUtils.showDialog("确定要删除技能标签吗？\n删除标签的同时，会把该标签下的好友评价也一并删除哦~~~", null, true, "删除",
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The position is the one captured in this bind. After
										// confirmation the id is queued and mFinishListener runs
										// at once, so each deletion is posted on its own.
										mDelTAG.add(((UserSkillTag)getItem(position)).tagId);
										mFinishListener.onClick(v);
									}
								}, v.getContext(), false, false, true);
					}
				});
			}
			return convertView;
		}
	}
}
