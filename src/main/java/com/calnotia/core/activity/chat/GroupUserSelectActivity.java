/*
 * Picks friends to add to a group chat. onCreate loads the chat named by the chatId extra from
 * ChatDao and hands its current member ids to the list fragment. The confirm button calls
 * sendRequest, which reads the checked users from the fragment. A chat of type 2 gets the checked
 * users appended on the server; for any other chat, a new chat is created from the checked users
 * plus the existing members, except the id from IMApplication.getUserId_2(). A successful reply is
 * stored in one ORMLite transaction that saves the returned chat and its latest message, and the
 * screen then closes, returning the new chat id in the create case.
 */
package com.calnotia.core.activity.chat;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.annotations.SerializedName;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.db.OrmHelper;
import com.calnotia.core.db.dao.ChatDao;
import com.calnotia.core.db.dao.MessageDao;
import com.calnotia.core.db.model.ChatInfo;
import com.calnotia.core.db.model.MessageInfo;
import com.calnotia.core.db.model.UserInfo;
import com.calnotia.core.fragment.AddFriendToGroupGFragment;
import com.calnotia.core.fragment.ContcatCheckedListFragment;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonChatAddUser;
import com.calnotia.core.http.json.JsonChatCreate;
import com.calnotia.core.model.BaseResponse;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.evvilio.common.utils.DigitalUtils;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.ToastUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class GroupUserSelectActivity extends BaseActivity implements ContcatCheckedListFragment.IUpdateButton {

    /**
     * Intent extra naming the chat to edit; it also carries the new chat's id in the result.
     */
    public static final String KEY_CHAT_ID = "chatId";

    private ChatInfo mChatInfo;
    private AddFriendToGroupGFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends_select_list);

        setPageTitle(R.string.add_friends_to_group);
        setRightButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateUserAction("确认");
                sendRequest();
            }
        }, R.string.confirm);

        mFragment = (AddFriendToGroupGFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentList);
        // mChatInfo stays null if no chat with this id is stored, which makes sendRequest do
        // nothing.
        mChatInfo = new ChatDao(this).getChatInfoById(getChatId());
        // The member ids are parsed from the comma-separated usersId; a null or empty value yields
        // null.
        List<Long> list = string2List(mChatInfo == null ? null : mChatInfo.usersId);
        if (mFragment != null) {
            mFragment.setGroupUserIdList(list);
        }
    }

    /**
     * Callback from the IUpdateButton interface: it swaps in a new right-button label but keeps
     * the same confirm action.
     */
    @Override
    public void updateRightButton(String value) {
        updateUserAction("确认");
        setRightButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateUserAction("确认");
                sendRequest();
            }
        }, value);
    }

    /**
     * Stops silently when the chat is unknown or no user is checked.
     */
    private void sendRequest() {
        if (mChatInfo == null) {
            return;
        }

        final List<Long> checkedList = getCheckedUserIdList();
        if (checkedList == null || checkedList.size() == 0) {
            return;
        }

        // For type 2, only the checked users go to the server, as the users to add to this chat.
        if (mChatInfo.type == 2) {
            String userIds = list2String(checkedList);
            if (!TextUtils.isEmpty(userIds)) {
                sendRequestAppendUsers(userIds);
            }
        } else {
            // Otherwise the current members are merged into checkedList so the new chat gets them
            // too, leaving out ids that parse to zero or below and the id from
            // IMApplication.getUserId_2(). For example, checked [9] with usersId "3,5" and
            // getUserId_2() returning 5 becomes "3,9".
            String ids = mChatInfo.usersId;
            if (!TextUtils.isEmpty(ids)) {
                String[] array = ids.split(",");
                if (array != null) {
                    for (String id : array) {
                        if (!TextUtils.isEmpty(id)) {
                            long userId = DigitalUtils.convertToLong(id);
                            if (userId > 0 && userId != IMApplication.getUserId_2()) {
                                checkedList.add(userId);
                            }
                        }
                    }
                }
            }
            String userIds = list2String(checkedList);
            sendRequestInviteUsers(userIds);
        }
    }

    private void sendRequestAppendUsers(String userIds) {
        // The reply is ignored once the screen is finishing. Otherwise the server message is
        // shown, a login prompt takes priority, and on success the returned chat is stored before
        // the screen closes.
        new JsonChatAddUser(getChatId(), userIds).sendRequest(new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String jsonData) {
                super.onSuccess(jsonData);
                if (!isFinishing()) {
                    InviteResponse response = JsonUtils.string2Obj(jsonData, InviteResponse.class);
                    if (response != null) {
                        if (!TextUtils.isEmpty(response.msg)) {
                            ToastUtil.show(GroupUserSelectActivity.this, response.msg);
                        }
                        if (response.isNeedLogin()) {
                            showReLoginDialog();
                        } else if (response.isSucessed()) {                      
                            update2DB(response);
                            finish();
                        }
                    }
                }
            }
        });
    }

    private void sendRequestInviteUsers(String userIds) {
        if (!TextUtils.isEmpty(userIds)) {
            // Sends the merged id list as a create request. The reply is handled like an append
            // reply, but success also requires a chat in the reply, and finishPage returns that
            // chat's id.
            new JsonChatCreate(userIds).sendRequest(new IMJsonHttpHandler() {
                @Override
                public void onSuccess(String jsonData) {
                    super.onSuccess(jsonData);
                    final InviteResponse response = JsonUtils.string2Obj(jsonData, InviteResponse.class);
                    if (response != null) {
                        if (!TextUtils.isEmpty(response.msg)) {
                            ToastUtil.show(GroupUserSelectActivity.this, response.msg);
                        }
                        if (response.isNeedLogin()) {
                            showReLoginDialog();
                        } else if (response.isSucessed() && response.chatInfo != null) {
                            OrmHelper dbHelper = OrmHelper.getInstance();
                            ConnectionSource connectionSource = dbHelper.getConnectionSource();
                            try {
                                // The message and the chat are written in one transaction, so a
                                // failure in either rolls back both; a SQLException is only
                                // printed, and finishPage still runs.
                                TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        ChatInfo chatInfo = response.chatInfo;
                                        MessageInfo msgInfo = chatInfo.msgInfo;
                                        if (msgInfo != null) {
                                            msgInfo.chatId = chatInfo.chatId;
                                            chatInfo.lastMsg = msgInfo.message;
                                            chatInfo.lastMsgUpdateTimes = msgInfo.dateLine;
                                            new MessageDao(GroupUserSelectActivity.this).insertOrupdate(msgInfo);
                                        }
                                        new ChatDao(GroupUserSelectActivity.this).insertOrUpdate(chatInfo);
                                        return null;
                                    }
                                });
                            } catch (SQLException e) {
                                e.printStackTrace();
                            } finally {
                                // The connection source and the helper are closed after the
                                // transaction, whether it succeeded or threw.
                                if (connectionSource != null) {
                                    try {
                                        connectionSource.close();
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                }
                                dbHelper.close();
                            }
                            finishPage(response.chatInfo.chatId);
                        }
                    }
                }
            });
        }
    }
    /**
     * Writes the reply in one transaction: the message gets the chat's id, its text and time
     * become the chat's last message, and then both are inserted or updated. A reply without a
     * chat writes nothing.
     */
    private void update2DB(final InviteResponse response) {
        if (response == null) {
            return;
        }
        OrmHelper dbHelper = OrmHelper.getInstance();
        ConnectionSource connectionSource = dbHelper.getConnectionSource();
        try {
            TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    ChatInfo chatInfo = response.chatInfo;
                    if (chatInfo != null) {
                        MessageInfo msgInfo = chatInfo.msgInfo;
                        if (msgInfo != null) {
                            msgInfo.chatId = chatInfo.chatId;
                            chatInfo.lastMsg = msgInfo.message;
                            chatInfo.lastMsgUpdateTimes = msgInfo.dateLine;
                            new MessageDao(GroupUserSelectActivity.this).insertOrupdate(msgInfo);
                        }
                        new ChatDao(GroupUserSelectActivity.this).insertOrUpdate(chatInfo);
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (connectionSource != null) {
                try {
                    connectionSource.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            dbHelper.close();
        }
    }
    /**
     * Collects the ids of the users checked in the fragment, skipping null entries and id 0;
     * returns null, not an empty list, when the fragment gives null.
     */
    private List<Long> getCheckedUserIdList() {
        List<UserInfo> list = mFragment.getCheckedUserList();
        List<Long> idList = null;
        if (list != null) {
            idList = new ArrayList<Long>();
            for (UserInfo info : list) {
                if (info != null && info.userId != 0) {
                    idList.add(info.userId);
                }
            }
        }
        return idList;
    }

    /**
     * Sorts the given list in place and joins it with commas, so [30, 5, 12] becomes "5,12,30";
     * null and empty lists give "".
     */
    private String list2String(List<Long> list) {
        if (list == null) {
            return "";
        }
        Collections.sort(list);
        StringBuilder buffer = new StringBuilder();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            buffer.append(list.get(i));
            if (i != size - 1) {
                buffer.append(",");
            }
        }       
        return buffer.toString();
    }

    /**
     * Splits on commas without sorting: "12,,7" gives [12, 7], because empty pieces are skipped
     * and values that DigitalUtils.convertToLong turns into zero or less are dropped. Null or
     * empty input gives null.
     */
    private List<Long> string2List(String usersId) {
        List<Long> list = null;
        if (!TextUtils.isEmpty(usersId)) {
            String[] ids = usersId.split(",");
            if (ids != null) {
                list = new ArrayList<Long>();
                for (String id : ids) {
                    if(!TextUtils.isEmpty(id)){
                        long userId = DigitalUtils.convertToLong(id);
                        if (userId > 0) {
                            list.add(userId);
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Returns 0 when the intent or the extra is missing.
     */
    private long getChatId() {
        long chatId = 0;
        Intent intent = getIntent();
        if (intent != null) {
            chatId = intent.getLongExtra(KEY_CHAT_ID, 0);
        }
        return chatId;
    }

    /**
     * Returns RESULT_OK with the chat id under KEY_CHAT_ID, then closes.
     */
    private void finishPage(long chatId) {
        Intent intent = new Intent();
        intent.putExtra(KEY_CHAT_ID, chatId);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The JSON "data" field is parsed as a ChatInfo, whose msgInfo may carry the chat's latest
     * message.
     */
    private class InviteResponse extends BaseResponse {
        @SerializedName(value = "data")
        public ChatInfo chatInfo;
    }
}
