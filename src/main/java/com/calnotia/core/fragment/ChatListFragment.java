/*
 * Shows the user's chat list in a ListView and refreshes it every two seconds while the fragment
 * is resumed. A Timer started in onResume posts to mHandler, which runs getChatList and then
 * updateListView. getChatList reads chats from ChatDao, fills names of type-1 chats from UserDao
 * and drops event chats, and updateListView builds or refills ChatInfoAdapter. Unread badges come
 * from the shared SyncThread.chatCountMap, which item taps and deletions also clear. setTitleView
 * must be called before the view is created, and the timer is cancelled in onPause and onStop.
 */
package com.calnotia.core.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotia.core.IMApplication;
import com.calnotia.core.IMHandler;
import com.calnotia.core.R;
import com.calnotia.core.SyncThread;
import com.calnotia.core.activity.chat.ChatDetailActivity;
import com.calnotia.core.activity.chat.ChatServerActivity;
import com.calnotia.core.activity.chat.MayKnowUserListActivity;
import com.calnotia.core.db.dao.ChatDao;
import com.calnotia.core.db.dao.UserDao;
import com.calnotia.core.db.model.ChatInfo;
import com.calnotia.core.db.model.UserInfo;
import com.calnotia.core.utils.DBUtils;
import com.calnotia.core.utils.DialogUtils;
import com.calnotia.core.utils.ViewUtils;
import com.calnotia.core.widget.title.TitleView;
import com.evvilio.common.utils.DateUtils;
import com.evvilio.common.utils.DigitalUtils;
import com.evvilio.common.widget.AbstractAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

public class ChatListFragment extends BaseFragment {

    /**
     * Refresh period in milliseconds for the timer started in onResume.
     */
    private static final int SYNC_PERIOD_TIMES = 2000;
    private static final String TAG = ChatListFragment.class.getSimpleName();
    /**
     * Set through setTabFragment and may stay null, so each use is guarded.
     */
    TabFragmentChatAndContact ccFragment;
    private ListView mListView;
    private ChatInfoAdapter mAdapter;
    private ChatDao mChatDao;
    private UserDao mUserDao;
    private View mHeaderView;
    TitleView mTitleView;
    private Timer mTimer;
    /**
     * Runs the timer's refresh work; the timer thread itself only posts to this handler.
     */
    private IMHandler<ChatListFragment> mHandler = new IMHandler<ChatListFragment>(this);
    /**
     * Labels for the long-press menu, loaded in onActivityCreated; index 0 is the delete action
     * handled in ChatLongClickLisenter.
     */
    private String[] mOperations;

    public void setTitleView(TitleView titleView) {
        mTitleView = titleView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mListView = (ListView) inflater.inflate(R.layout.fragment_list, null);
        // A blank, non-selectable header sized to the title bar's measured height makes the first
        // row start below the title. mTitleView is dereferenced here, so setTitleView must run
        // first. The footer pads for the bottom bar.
        View head = new View(mListView.getContext());
        head.setMinimumHeight(mTitleView.getMeasureHeight());
        View footer = ViewUtils.getBottomBarHeightView(inflater.getContext());
        mListView.addHeaderView(head, null, false);
        mListView.addFooterView(footer);
        mListView.setFooterDividersEnabled(false);
        return mListView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A second header row, added after the spacer, handles its own taps. Users who have not
        // finished registration get a prompt to fill in their details; the others go to the
        // may-know list.
        mHeaderView = LayoutInflater.from(mListView.getContext()).inflate(R.layout.header_chat_list, null);
        mHeaderView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean registerState = IMApplication.getUserInfoRegisterState();
                if (!registerState) {
                    DialogUtils.showConfirmFillConfig(v.getContext());
                } else {
                    updateUserAction("可能认识的人");
                    enterMayKnowUserListActivity();
                }
            }
        });
        mListView.addHeaderView(mHeaderView);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int arg2, long arg3) {
                updateUserAction("进入聊天");
                // Positions include the header and footer rows. parent.getAdapter() is the list's
                // wrapping adapter, which returns null data for those rows, so the check below
                // skips them.
                ChatInfo data = (ChatInfo) parent.getAdapter().getItem(arg2);
                if (data != null) {
                    //清除旧的聊天红点
                    if (SyncThread.chatCountMap.containsKey(data.chatId)) {
                        SyncThread.chatCountMap.remove(data.chatId);
                    }

                    if (ccFragment != null) {
                        ccFragment.onCheck();
                    }
                    // Type 3 chats open ChatServerActivity and also pass the chat type; all others
                    // open ChatDetailActivity with only the chat id.
                    if (validSecretary(data)) {  //聊天小秘书
                        enterChatSeverDetailActivity(data.chatId, data.type);
                    } else {
                        enterChatDetailActivity(data.chatId);
                    }
                }
            }
        });
        mListView.setOnItemLongClickListener(new ChatLongClickLisenter());
        // getContext here is the override below, which returns the list view's context.
        mOperations = getContext().getResources().getStringArray(R.array.list_op);
    }

    public void setTabFragment(TabFragmentChatAndContact ccFragment) {
        this.ccFragment = ccFragment;
    }

    public TabFragmentChatAndContact getTabFragmentChatAndContact() {
        return ccFragment;
    }


    @Override
    public void onResume() {
        // onPause and onStop always null the Timer after cancelling it, because a cancelled Timer
        // cannot schedule again, so this normally creates a fresh one. With a delay of 0 the first
        // refresh runs at once, then every 2000 ms.
        mTimer = (mTimer == null) ? new Timer() : mTimer;
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Both the database reads and the adapter update run in this posted
                        // Runnable, not on the timer thread.
                        updateListView(getChatList());
                    }
                });

            }
        }, 0, SYNC_PERIOD_TIMES);

        super.onResume();
    }

    @Override
    public void onPause() {
        // onPause and onStop do the same teardown; whichever runs second finds mTimer null and
        // does nothing.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        super.onStop();
    }

    @Override
    public Context getContext() {
        // Uses the list view's context, so it only works after onCreateView; several methods cast
        // the result to Activity.
        return mListView.getContext();
    }

    private List<ChatInfo> getChatList() {
        // The DAOs are created on the first refresh and then reused; deleteChat relies on mChatDao
        // having been created here.
        mChatDao = (mChatDao == null) ? new ChatDao(getContext()) : mChatDao;
        List<ChatInfo> list = mChatDao.getChatList();
        if (list == null) {
            list = new ArrayList<ChatInfo>();
        }
        mUserDao = (mUserDao == null) ? new UserDao(getContext()) : mUserDao;
        for (ChatInfo chatInfo : list) {
            if (chatInfo == null) {
                continue;
            }
            // For type 1 chats the title becomes the other member's nickname. Each id other than
            // the current user overwrites name, so the last such id wins. For usersId "5,9" with
            // current user 5, name becomes the nickname of user 9, or "" when user 9 is not found.
            if (chatInfo.type == 1) {
                String userIds = chatInfo.usersId;
                String[] userIdArray = (userIds == null) ? null : userIds.split(",");
                if (userIdArray == null) {
                    continue;
                }
                for (String id : userIdArray) {
                    long userId = DigitalUtils.convertToLong(id);
                    if (userId == IMApplication.getUserId_2()) {
                        continue;
                    }
                    UserInfo user = mUserDao.getUserInfoById(userId);
                    chatInfo.name = (user == null) ? "" : user.nickName;
                }
            }
        }

        // Drops chats tied to an event: only chats whose eventId is null or "0" stay in the list.
        Iterator<ChatInfo> iterator = list.iterator();
        while (iterator.hasNext()) {
            ChatInfo chatInfo = iterator.next();
            if (chatInfo.eventId != null && !"0".equals(chatInfo.eventId)) {
                iterator.remove();
            }
        }

        return list;
    }

    private void updateListView(List<ChatInfo> list) {
        // Skips the refresh once the host activity is finishing.
        if (getContext() == null || ((Activity) getContext()).isFinishing()) {
            return;
        }
        if (list == null) {
            list = new ArrayList<ChatInfo>();
        }
        // The first refresh creates and attaches the adapter; later refreshes pass the new list to
        // setList.
        if (mAdapter == null) {
            mAdapter = new ChatInfoAdapter(getContext(), list);
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.setList(list);
        }
    }

    private boolean validSecretary(ChatInfo chatInfo) {
        // Type 3 marks the secretary chat, which gets its own screen and is drawn like a single
        // chat.
        return chatInfo.type == 3;
    }

    @Override
    public void startActivity(Intent intent) {
        // Starts activities through the list view's context rather than the fragment. The callers
        // then cast that context to Activity to set the slide-in transition.
        getContext().startActivity(intent);
    }

    private void enterChatSeverDetailActivity(long chatId, int type) {
        Intent intent = new Intent(getContext(), ChatServerActivity.class);
        intent.putExtra("chatId", chatId);
        intent.putExtra("type", type);
        startActivity(intent);
        ((Activity) getContext()).overridePendingTransition(R.anim.right_in, R.anim.alpha_out);
    }


    private void enterChatDetailActivity(long chatId) {
        Intent intent = new Intent();
        intent.putExtra("chatId", chatId);
        intent.setClass(getContext(), ChatDetailActivity.class);
        startActivity(intent);
        ((Activity) getContext()).overridePendingTransition(R.anim.right_in, R.anim.alpha_out);
    }

    private void enterMayKnowUserListActivity() {
        Intent intent = new Intent();
        intent.setClass(getContext(), MayKnowUserListActivity.class);
        startActivity(intent);
    }


    private class ChatInfoAdapter extends AbstractAdapter<ChatInfo> {

        public ChatInfoAdapter(Context context, List<ChatInfo> data) {
            super(context, data);
        }

        @Override
        public View createView(int position, View convertView, LayoutInflater inflater) {
            // Views are looked up once per inflated row and kept in the tag, and recycled rows
            // reuse that holder. textTimes is made visible only at inflation.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_chat, null);
                holder.imgV = (ImageView) convertView.findViewById(R.id.img_v);
                holder.imgHead = (ImageView) convertView.findViewById(R.id.img_head);
                holder.textCount = (TextView) convertView.findViewById(R.id.text_count);
                holder.textName = (TextView) convertView.findViewById(R.id.text_name);
                holder.textDesc = (TextView) convertView.findViewById(R.id.text_desc);
                holder.textTimes = (TextView) convertView.findViewById(R.id.text_time);
                holder.chatHideTips = convertView.findViewById(R.id.chat_hide_tip);
                convertView.setTag(holder);
                holder.textTimes.setVisibility(View.VISIBLE);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            initItemView((ChatInfo) this.getItem(position), holder);
            return convertView;
        }

        private void initItemView(ChatInfo data, ViewHolder holder) {
            if (data == null || holder == null) {
                return;
            }
            // When pushOn is 1, the row shows its hide marker.
            if (data.pushOn == 1) {
                holder.chatHideTips.setVisibility(View.VISIBLE);
            } else {
                holder.chatHideTips.setVisibility(View.GONE);
            }
            holder.textName.setText(data.getChatTitle());
            // This text is provisional. The badge block at the end of this method sets textCount's
            // visibility and, when the badge is shown, its text from chatCountMap.
            if (data.newMsgCount > 0) {
                holder.textCount.setText("" + data.newMsgCount);
            }
            holder.textDesc.setText(data.lastMsg);
            // lastMsgUpdateTimes holds seconds, so it is scaled to milliseconds. A time on the
            // current day shows as HH:mm, an older one as MM-dd.
            long times = data.lastMsgUpdateTimes * 1000L;
            if (DateUtils.isCurrentDay(times)) {
                holder.textTimes.setText(DateUtils.long2String(times, "HH:mm"));
            } else {
                holder.textTimes.setText(DateUtils.long2String(times, "MM-dd"));
            }
            // Single and secretary chats show the other member's name and avatar. When
            // getSingleChatUser returns 0, the title from getChatTitle stays and no image is
            // loaded here.
            if (data.type == 1 || validSecretary(data)) {
                long userId = getSingleChatUser(data.usersId);
                if (userId > 0) {  //单一聊
                    mUserDao = (mUserDao == null) ? new UserDao(getContext()) : mUserDao;
                    UserInfo user = mUserDao.getUserInfoById(userId);
                    if (user != null) {
                        if (!TextUtils.isEmpty(user.backName)) {
                            // With a remark name, the row reads the nickname, two spaces, then the
                            // remark in parentheses, and only the part after the nickname is
                            // tinted grey. For example, nickName "Ann" and backName "A" give "Ann
                            // (A)", with the span running from 3 to 8.
                            String name = user.nickName + "  (" + user.backName + ")";
                            SpannableString builder = new SpannableString(name);
                            builder.setSpan(new ForegroundColorSpan(holder.textName.getResources().getColor(R.color.text_grey3)), user.nickName.length(), name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            holder.textName.setText(builder);
                        } else {
                            holder.textName.setText(user.nickName);
                        }
                        IMApplication.loadImage(user.imgUrl, holder.imgHead);
                    }
                }
            } else {  //群聊
                IMApplication.loadImage(data.logoUrl, holder.imgHead);
            }

            // The unread badge shows only for a positive count in SyncThread.chatCountMap; a
            // missing or zero count hides it.
            if (SyncThread.chatCountMap.containsKey(data.chatId)) {
                int count = SyncThread.chatCountMap.get(data.chatId);
                if (count > 0) {
                    holder.textCount.setVisibility(View.VISIBLE);
                    holder.textCount.setText(count + "");
                } else {
                    holder.textCount.setVisibility(View.GONE);
                }
            } else {
                holder.textCount.setVisibility(View.GONE);
            }
        }


        /**
         * Returns the id of the member who is not the current user in a two-member usersId string,
         * or 0. With current user 5, "5,9" gives 9, while "5,9,12" is logged and gives 0, as does
         * "5,5". Empty ids are skipped.
         */
        private long getSingleChatUser(String userIds) {
            if (TextUtils.isEmpty(userIds)) {
                return 0;
            }
            long userId = 0;
            String[] usersArray = userIds.split(",");
            if (usersArray == null) {
                return userId;
            } else if (usersArray.length != 2) {
                Log.e(TAG, "getSingleChatUser()--->userIds=" + userIds);
                return userId;
            }
            for (String tempId : usersArray) {
                if (TextUtils.isEmpty(tempId)) {
                    continue;
                }
                userId = DigitalUtils.convertToLong(tempId);
                if (IMApplication.getUserId_2() == userId) {
                    continue;
                } else {
                    return userId;
                }
            }
            return 0;
        }


        private class ViewHolder {
            ImageView imgV, imgHead;
            TextView textCount, textName, textDesc, textTimes;
            View chatHideTips;
        }
    }

    private class ChatLongClickLisenter implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, View view,
                                       final int position, final long id) {
            // The dialog lists mOperations. Returning true consumes the long press, so the item
            // click listener does not also fire.
            new AlertDialog.Builder(getContext())
                    .setItems(mOperations, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:  //删除聊天
                                    if (mAdapter != null) {
                                        // Header and footer rows give null here, which deleteChat
                                        // ignores.
                                        ChatInfo item = (ChatInfo) parent.getAdapter().getItem(position);
                                        deleteChat(item);
                                    }
                                    break;
                            }
                        }
                    }).show();
            return true;
        }
    }

    /**
     * 删除聊天
     */
    private void deleteChat(final ChatInfo item) {
        // Runs inside DBUtils.transaction and marks the chat with delete status 1 through
        // mChatDao, so at least one refresh must have run first. Only on success does it remove
        // the row from the adapter and clear the chat's unread count; a failure is only logged.
        if (item != null) {
            final long chatId = item.chatId;
            DBUtils.transaction(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    boolean updateSuccessed = mChatDao.updateDeleteStatus(1, chatId);
                    if (!updateSuccessed) {
                        Log.w(TAG, "deleteChat()---> tab_chat_info表chat_id=" + chatId + "的记录删除失败!");
                    } else {
                        if (mAdapter != null) {
                            mAdapter.remove(item);
                        }
                        if (SyncThread.chatCountMap.containsKey(chatId)) {
                            SyncThread.chatCountMap.remove(chatId);
                        }
                    }
                    return null;
                }
            });
        }
    }


}
