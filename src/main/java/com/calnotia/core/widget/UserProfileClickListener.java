/*
 * Handles a click on a user by choosing where to go. One fixed user id opens a chat screen, the
 * current user goes to a home tab, users above a type threshold get a notice dialog, and anyone
 * else opens a profile page. The constructor decides once whether the id is the signed-in user
 * and, for others, loads their UserInfo from the local database. onClick therefore relies on state
 * taken at construction time.
 */
package com.calnotia.core.widget;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.HomeActivity;
import com.calnotia.core.activity.chat.ChatServerActivity;
import com.calnotia.core.activity.user.UserPageActivity;
import com.calnotia.core.db.dao.ChatDao;
import com.calnotia.core.db.dao.UserActionLineDao;
import com.calnotia.core.db.dao.UserDao;
import com.calnotia.core.db.model.ChatInfo;
import com.calnotia.core.db.model.UserInfo;

public class UserProfileClickListener implements View.OnClickListener {

	public long userId;
	String nickName;
	private boolean isMe;
	private UserInfo info;
	public UserProfileClickListener(long userId,String nickname){
		this.userId=userId;
		nickName = nickname;
		isMe = userId==IMApplication.getUserId_2();
		if(!isMe){
			UserDao dao = new UserDao(IMApplication.getContext());
			// info stays null if the user is not stored locally; onClick then opens the profile
			// page.
			info = dao.getUserInfoById(userId);
		}
	}

	@Override
	public void onClick(View v) {
        // user 45 opens the service chat (type 3) instead of a profile page
        if(userId == 45L) {
            ChatDao cd = new ChatDao(IMApplication.getContext());
            long myId = IMApplication.getUserId_2();
            String userIds = "";
            // The chat key lists the smaller id first. Example: my id 100 and user 45 give
            // "45,100", so the same pair always builds the same key.
            if (userId > myId) {
                userIds = myId + "," + userId;
            } else {
                userIds = userId + "," + myId;
            }
            // This local info shadows the UserInfo field of the same name.
            ChatInfo info = cd.getChatInfoByUserIdsAndType(userIds,3);
            Intent intent = new Intent();
            intent.putExtra("userId", userId);
            // chatId is added only when a matching chat already exists locally.
            if (info != null) {
                intent.putExtra("chatId", info.chatId);
            }
            intent.setClass(v.getContext(), ChatServerActivity.class);
            v.getContext().startActivity(intent);
        }else {
            // Every click outside the fixed-id case records an action through UserActionLineDao
            // before navigating.
            new UserActionLineDao(v.getContext()).update("头像");
            if (isMe) {
                Intent intent = new Intent();
                // The current user is sent to HomeActivity with tab index 4 instead of a profile
                // page.
                intent.putExtra("tabIndex", 4);
                intent.setClass(v.getContext(), HomeActivity.class);
                v.getContext().startActivity(intent);
            } else {
                if (info != null && info.userType > 100) {
                    NoticeDialogFragment not = new NoticeDialogFragment(R.string.not_allow_user_notice);
                    // The cast requires the clicked view's context to be a FragmentActivity.
                    not.show(((FragmentActivity) v.getContext()).getSupportFragmentManager(), "noticeDialog");
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("userId", userId);
                    intent.putExtra("userName", nickName);
                    intent.setClass(v.getContext(), UserPageActivity.class);
                    v.getContext().startActivity(intent);
                }
            }
        }
	}
}
