/*
 * A chat screen for conversations with the system, which keeps the parent chat screen and
 * overrides only how each list row is bound. initItemView first decides the row's form: message
 * types other than 1, 2, 3 and 11 become a one-line notice, and the rest become a received or sent
 * bubble according to viewHolder.isReceived. Received bubbles can open the verification page or a
 * project page, chosen by chat_msg_type. Sent bubbles show a delivery state taken from
 * item.status, which can then be overridden by SyncThread's shared map of the last message read in
 * each chat. Because rows are reused, listeners and visibility are cleared before being set again.
 */
package com.calnotia.core.activity.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;

import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.SyncThread;
import com.calnotia.core.activity.ProjectModule.ProjectPageActivity;
import com.calnotia.core.activity.user.VertificationActivity;
import com.calnotia.core.db.dao.UserDao;
import com.calnotia.core.db.model.MessageInfo;
import com.calnotia.core.db.model.UserInfo;
import com.calnotia.core.utils.SmileyUtils;
import com.calnotia.core.widget.UserProfileClickListener;
import com.evvilio.common.utils.DateUtils;

import java.io.File;
import java.util.Map;

/**
 * 与系统的会话聊天界面
 * 
 */
public class ChatServerActivity extends ChatDetailActivity{

	public static final String KEY_TYPE = "type";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//系统聊聊禁用右上角按钮
		getTitleView().getRightImg().setVisibility(View.GONE);
	}

	/**
	 * Reads the KEY_TYPE extra from the launching intent. It falls back to 0 when there is no
	 * intent or no such extra.
	 */
	private long getChatType() {
		Intent intent = getIntent();
		return intent != null ? intent.getLongExtra(KEY_TYPE, 0) : 0;
	}
	
	/**
	 * 初始化列表项的View
	 * @param item  消息对象
	 * @param viewHolder ListView的ItemViewHolder
	 */
	@Override
	protected void initItemView(final MessageInfo item, ViewHolder viewHolder, int position,int count) {
		if(item == null || viewHolder == null){
			return;
		}
		// Clears any click listener left over from the message this reused row showed before, so
		// only type "101" rows stay clickable.
		viewHolder.root.setOnClickListener(null);
		
		//判断是否是项目消息
		if("101".equals(item.chat_msg_type)){
			//如果是，添加内容区域监听
			viewHolder.root.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String projectId = item.chat_msg_id;
					// The id must be only digits once trimmed. For example " 42 " opens project
					// "42", while an empty id or "abc" does nothing.
					if(!TextUtils.isEmpty(projectId) && projectId.trim().matches("[0-9]{1,}")){
						startActivity(new Intent(v.getContext(), ProjectPageActivity.class).putExtra("projectId", projectId.trim()));
					}
				}
			});
		}
		
		//设置用户头像点击事件
		if(viewHolder.isReceived){
			//接受消息
			viewHolder.imgHeadReceived.setOnClickListener(new UserProfileClickListener(item.userId, ""));
		}else{
			//发送消息
			viewHolder.imgHeadSend.setOnClickListener(new UserProfileClickListener(IMApplication.getUserId_2(), ""));
		}

		//类型不是1、2、3、11的消息作为通知显示
		if(item.type != 1 && item.type != 2 && item.type != 3 && item.type != 11){
			// The notice path hides both bubbles and shows only the text. A message of type 5 with
			// text "joined" is shown as "· joined".
			viewHolder.layoutReceived.setVisibility(View.GONE);
			viewHolder.layoutSend.setVisibility(View.GONE);
			viewHolder.textNotice.setText("· " + item.message);
			viewHolder.textNotice.setVisibility(View.VISIBLE);
		}
		//聊天消息
		else {
			
			//设置为不可见
			viewHolder.textNotice.setVisibility(View.GONE);
			viewHolder.layoutReceived.setVisibility(viewHolder.isReceived ? View.VISIBLE : View.GONE);
			viewHolder.layoutSend.setVisibility(viewHolder.isReceived ? View.GONE : View.VISIBLE);
			// 时间的毫秒
			long times = item.dateLine * 1000l;
			
			//显示接受消息
			if (viewHolder.isReceived) {
				// Any non-empty chat_msg_type gets the arrow and a click action, even when the
				// click matches neither branch below. The else branch removes both so that a
				// reused row does not keep them.
				if(!TextUtils.isEmpty(item.chat_msg_type)){
					viewHolder.textMsgReceived.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_more_arrow), null);
					viewHolder.textMsgReceived.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
								if("realname".equals(item.chat_msg_type)){
									//跳转到用户实名认证界面
									startActivity(new Intent(ChatServerActivity.this, VertificationActivity.class));
								}else if("101".equals(item.chat_msg_type) || "100".equals(item.chat_msg_type)){
									//跳转到项目详情
									String projectId = item.chat_msg_id;
									// Unlike the root listener, this one also skips the id "0".
									if(!TextUtils.isEmpty(projectId) && projectId.trim().matches("[0-9]{1,}") && !"0".equals(projectId)){
										startActivity(new Intent(view.getContext(), ProjectPageActivity.class).putExtra("projectId", projectId.trim()));
									}
								}
								// The transition runs on every click of this text, whether or not
								// an activity was started.
								overridePendingTransition(R.anim.right_in, R.anim.alpha_out);
						}
					});
				}else{
					viewHolder.textMsgReceived.setOnClickListener(null);
					viewHolder.textMsgReceived.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				}
				
				//设置接受消息的图片布局
				viewHolder.imgReceived.setImageBitmap(null);
				// Clears the avatar listener set above, so system senders' avatars do nothing when
				// tapped.
				if(item.type == 11 || item.type == 9){
					//系统用户
					viewHolder.imgHeadReceived.setOnClickListener(null);
				}
				
				//设置消息布局
				//文本消息 
				if (item.type == 1 || item.type == 11) {
					viewHolder.textMsgReceived.setVisibility(View.VISIBLE);
					viewHolder.textMsgReceived_all.setVisibility(View.VISIBLE);
					viewHolder.layoutReceivedImg.setVisibility(View.GONE);
					// The lazy pattern matches each bracketed token separately. In "[a]x[b]" it
					// finds "[a]" and "[b]", where a greedy pattern would take the whole string as
					// one match.
					SpannableString msg = SmileyUtils.getSmileyString(this, item.message, "\\[.*?\\]", viewHolder.textMsgReceived);
					viewHolder.textMsgReceived.setText(msg);
				}
				//图片消息
				else if (item.type == 3) {
					viewHolder.textMsgReceived.setVisibility(View.GONE);
					viewHolder.textMsgReceived_all.setVisibility(View.GONE);
					viewHolder.layoutReceivedImg.setVisibility(View.VISIBLE);
					viewHolder.imgReceived.setOnClickListener(new ImageClickLisenter(item.message));
					
					// The received image loads the thumbnail path made from the message path. The
					// empty check tests item.message, because the suffix means imgThumPath is
					// never empty.
					String imgThumPath = item.message + ".thumb.jpg";
					if (!TextUtils.isEmpty(item.message)) {
						String imageURI = "";
						// The prefix test also covers "https" addresses. Any other value is
						// treated as a local file path and turned into a file URI.
						if (imgThumPath.startsWith("http")) {
							imageURI = imgThumPath;
						} else {
							imageURI = Uri.fromFile(new File(imgThumPath)).toString();
						}
						IMApplication.loadImage(imageURI, viewHolder.imgReceived);
					}
				}
				
				//消息长按复制删除菜单
				viewHolder.textMsgReceived.setOnLongClickListener(new MessageLongClickLisenter(item));
				
				//显示时间
				if (DateUtils.isCurrentDay(times)) {
					// Messages from today show only the time, and older ones show only month and
					// day.
					viewHolder.textTimeReceived.setText(DateUtils.long2String(times, "HH:mm"));
				} else {
					viewHolder.textTimeReceived.setText(DateUtils.long2String(times, "MM-dd"));
				}
				
				//显示用户头像
				//查询数据库
				mUserDao = mUserDao == null ? new UserDao(this) : mUserDao;
				UserInfo user = mUserDao.getUserInfoById(item.userId);
				if(user != null){
					// A userType of 2 also makes the avatar not clickable. When no user is found,
					// the avatar is left as it was.
					if(user.userType==2)
						viewHolder.imgHeadReceived.setOnClickListener(null);
					if(!TextUtils.isEmpty(user.imgUrl)){
						IMApplication.loadImage(user.imgUrl, viewHolder.imgHeadReceived);
					}else{
						viewHolder.imgHeadReceived.setImageResource(R.drawable.ic_user_head_default);
					}
				}
				
			} else { //发送消息
				//发送的文本框
				if(item.type == 1){
					viewHolder.textMsgSend.setVisibility(View.VISIBLE);
					viewHolder.textMsgSendALl.setVisibility(View.VISIBLE);
					viewHolder.imgSend.setVisibility(View.GONE);
					// Sent text is always drawn in grey on this screen.
					viewHolder.textMsgSend.setTextColor(getResources().getColor(R.color.text_grey));
					SpannableString msg = SmileyUtils.getSmileyString(this, item.message, "\\[.*?\\]", viewHolder.textMsgSend);
					viewHolder.textMsgSend.setText(msg);
				}
				//发送的图片框
				else if(item.type == 3){
					viewHolder.textMsgSend.setVisibility(View.GONE);
					viewHolder.imgSend.setVisibility(View.VISIBLE);
					viewHolder.textMsgSendALl.setVisibility(View.GONE);
					// 图片消息相关
					viewHolder.imgSend.setOnLongClickListener(new MessageLongClickLisenter(item));
					viewHolder.imgSend.setOnClickListener(new ImageClickLisenter(item.message));
					if (!TextUtils.isEmpty(item.message)) {
						String imageURI = "";
						// 网络
						if (item.message.startsWith("http")) {
							imageURI = item.message;
						} else { // 本地
							imageURI = Uri.fromFile(new File(item.message)).toString();
						}
						IMApplication.loadImage(imageURI, viewHolder.imgSend);
					}
				}
				
				viewHolder.textMsgSend.setOnLongClickListener(new MessageLongClickLisenter(item));
				//直接获取当前的用户头像
				String imgUrl = IMApplication.getUserImgUrl();
				if(!TextUtils.isEmpty(imgUrl)){
					IMApplication.loadImage(imgUrl, viewHolder.imgHeadSend);
				}else{
					viewHolder.imgHeadSend.setImageResource(R.drawable.ic_user_head_default);
				}
				//显示时间
				if (DateUtils.isCurrentDay(times)) {
					viewHolder.textTimeSend.setText(DateUtils.long2String(times, "HH:mm"));
				} else {
					viewHolder.textTimeSend.setText(DateUtils.long2String(times, "MM-dd"));
				}
				
				//显示发送状态：已读取、 已发送、 已失败、 已送达
				viewHolder.tvSendState.setVisibility(View.GONE);
				if (item.status == 1) { // 发送成功
					viewHolder.imgMsgSendFailed.setVisibility(View.GONE);
					viewHolder.msgSendProgressBar.setVisibility(View.GONE);
					viewHolder.tvSendState.setText(R.string.sended);
					viewHolder.tvSendState.setVisibility(View.VISIBLE);
				} else if (item.status == 2) { // 正在发送
					viewHolder.imgMsgSendFailed.setVisibility(View.GONE);
					viewHolder.msgSendProgressBar.setVisibility(View.VISIBLE);
				} else if (item.status == 0) {// 发送失败
					// A failed message shows the failure icon only when checkCurrentTimes accepts
					// its dateLine. Otherwise both indicators keep their earlier visibility.
					boolean isAfterStartTimes = checkCurrentTimes(item.dateLine);
					if(isAfterStartTimes){
						viewHolder.imgMsgSendFailed.setVisibility(View.VISIBLE);
						viewHolder.msgSendProgressBar.setVisibility(View.GONE);
					}
				} else if(item.status == 3){ // 已完全送达
					viewHolder.tvSendState.setText(R.string.read);
					viewHolder.tvSendState.setVisibility(View.VISIBLE);
				}
				
                // 判断发送消息是否已读
                Map<Long, Long> pushChatMap = SyncThread.getPushChatMap();
				// The map holds, per chat id, the id of the last message read. If it holds 120 for
				// mChatId, a sent message with id 118 is shown as read whatever its status.
				if (pushChatMap != null) {
					if (pushChatMap.containsKey(mChatId)) {
						long readLastMsgId = pushChatMap.get(mChatId);
						if (item.messageId <= readLastMsgId) {
							viewHolder.tvSendState.setText(R.string.read);
							viewHolder.tvSendState.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}
	}
}
