/*
 * Lets the user pick contacts to chat with, grouped by initial letter. onActivityCreated loads
 * friends from UserDao. updateListView drops userType 2 entries, sorts the rest into A–Z sections
 * plus "other", and hands them to UserAdapter, whose check callback updates the host's confirm
 * button through IUpdateButton. When the host calls commit, no selection finishes the activity,
 * one contact opens a single chat, and several send a group-create request whose returned chat is
 * saved and opened. setGroupUserIdList must be called before onActivityCreated for the adapter to
 * receive the list.
 */
package com.calnotia.core.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.calnotia.core.R;
import com.calnotia.core.activity.chat.ChatDetailActivity;
import com.calnotia.core.activity.chat.GroupChatSelectActivity;
import com.calnotia.core.adapter.UserAdapter;
import com.calnotia.core.db.dao.ChatDao;
import com.calnotia.core.db.dao.UserDao;
import com.calnotia.core.db.model.ChatInfo;
import com.calnotia.core.db.model.UserInfo;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonChatCreate;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.MapUtils;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.ObjectUtils;
import com.evvilio.common.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContcatCheckedListFragment extends BaseUserCheckListFragment {

    /**
     * Passed to UserAdapter once, when updateListView creates it.
     */
    private List<Long> mGroupUserIdList;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UserDao dao = new UserDao(getActivity());
        List<UserInfo> list = dao.getFriendsDescByFirstChar();
        updateListView(list);
    }

    private void updateListView(List<UserInfo> list) {
        if (list != null) {
            for (Iterator<UserInfo> iterator = list.iterator(); iterator.hasNext(); ) {
                UserInfo userInfo = iterator.next();
                // Contacts with userType 2 are left out of the picker.
                if (userInfo.userType == 2) {
                    iterator.remove();
                }
            }
            int size = list.size();
            List<UserInfo> addedList = new ArrayList<>();
            Map<String, List<UserInfo>> sourceMap = new LinkedHashMap<>();
            // Sections go into a LinkedHashMap, so they keep A-to-Z order followed by "other".
            // Each letter from 'A' (65) to 'Z' scans the whole list and matches firstChar ignoring
            // case, so firstChar "b" lands in "B". A letter with no matches gets no section.
            for (int i = 0; i < 26; i++) {
                List<UserInfo> newListL = new ArrayList<>();
                String ch = String.valueOf((char) (65 + i));
                for (int j = 0; j < size; j++) {
                    UserInfo userInfo = list.get(j);
                    if (userInfo != null) {
                        String firstChar = userInfo.firstChar;
                        if (!TextUtils.isEmpty(firstChar)) {
                            if (ch.equalsIgnoreCase(firstChar)) {
                                newListL.add(userInfo);
                                addedList.add(userInfo);
                            }
                        }
                    }
                }
                if (newListL.size() > 0) {
                    sourceMap.put(ch, newListL);
                }
            }
            // Whatever was not placed in a letter section stays in list and becomes the "other"
            // section. That covers empty or non-letter firstChar, such as "#", and null entries.
            // "other" is added even when it is empty.
            list.removeAll(addedList);
            sourceMap.put("other", list);
            // The adapter, its listeners and the group id list are set only on the first call;
            // later calls just swap the data. addLetter runs in both cases after the data is set.
            if (mAdapter == null) {
                mAdapter = new UserAdapter(getActivity(), sourceMap);
                addLetter();
                mListView.setAdapter(mAdapter);
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // The wrapping adapter reports header rows with id -1, so only adapter
                        // rows are toggled.
                        if (id >= 0) {
                            mAdapter.changcheck((int) id);
                        }
                    }
                });
                mAdapter.setGroupUserIdList(mGroupUserIdList);
                mAdapter.setCheckedLisenter(new UserAdapter.ICheckedLisenter() {
                    @Override
                    public void onChecked() {
                        // Counts the entries marked true and labels the host's right button with
                        // "confirm" alone or with the count; for example, three checked contacts
                        // give confirm(3).
                        Map<Integer, Boolean> statesMap = mAdapter.getCheckedStatesMap();
                        if (statesMap != null) {
                            int size = 0;
                            for (Iterator<Map.Entry<Integer, Boolean>> iterator = statesMap.entrySet().iterator(); iterator.hasNext(); ) {
								/*
								 * 计算已经选中的联系人数量
								 */
                                Map.Entry<Integer, Boolean> entry = iterator.next();
                                if (entry != null && entry.getValue()) {
                                    size++;
                                }
                            }
                            if (getActivity() instanceof IUpdateButton) {
                                IUpdateButton button = (IUpdateButton) getActivity();
                                if (size < 1) {
                                    button.updateRightButton(getString(R.string.confirm));
                                } else {
                                    button.updateRightButton(getString(R.string.confirm) + "(" + size + ")");
                                }
                            }
                        }

                    }
                });
            } else {
                mAdapter.changeData(sourceMap);
                addLetter();
            }
        }
    }

    /**
     * The host calls this when the user confirms. One selected contact opens ChatDetailActivity
     * with just that user id; if the contact's id is below 1, the screen stays open.
     */
    public void commit() {
        if (mAdapter != null) {
            List<UserInfo> userList = mAdapter.getCheckedUserList();
            if (userList != null) {
                int size = userList.size();
                if (size < 1) {
                    getActivity().finish();
                    return; // 没有选择任何联系人
                } else if (size == 1) { // 选择了一个联系人，单聊
                    UserInfo userInfo = userList.get(0);
                    if (userInfo != null && userInfo.userId >= 1) {
                        enterChatDetailActivity(userInfo.userId, 0L);
                        getActivity().finish();
                    }
                } else { // 群聊
                    // Joins the ids with commas (users 7, 12 and 30 give "7,12,30") and sends them
                    // to create a group chat. The activity is finished only after the server
                    // answers.
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < size; i++) {
                        UserInfo userInfo = userList.get(i);
                        if (userInfo != null && userInfo.userId >= 1) {
                            builder.append(userInfo.userId);
                            if (i != size - 1) {
                                builder.append(",");
                            }
                        }
                    }
                    sendRequestInviteUsers(builder.toString());
                }
            }
        }
    }

    private void sendRequestInviteUsers(String ids) {
        // An empty id string sends nothing, and without a network connection only a toast is
        // shown.
        if (!TextUtils.isEmpty(ids)) {
            if (!NetUtils.isNetworkWell(getActivity())) {
                ToastUtil.show(getActivity(), R.string.net_error);
            } else {
                JsonChatCreate jsonCreate = new JsonChatCreate(ids);
                jsonCreate.sendRequest(new IMJsonHttpHandler() {

                    @Override
                    public void onSuccess(String respString) {
                        super.onSuccess(respString);
                        Map<String, Object> respMap = JsonUtils.string2Map(respString);
                        // The activity may be gone by the time the response arrives, so nothing is
                        // done without it. Any server msg is toasted first. Code 102 asks the user
                        // to log in again. Code 200 turns data back into JSON with Gson, parses it
                        // as ChatInfo, stores it and opens that chat by id.
                        if (respMap != null && getActivity() != null) {
                            String msg = MapUtils.getStringValue(respMap, "msg");
                            if (!TextUtils.isEmpty(msg)) {
                                ToastUtil.show(getActivity(), msg);
                            }
                            long respCode = MapUtils.getValue(respMap, "code");
                            if (respCode == 102) {
                                showReLoginDialog();
                            } else if (respCode == 200) {
                                Map<String, Object> dataMap = ObjectUtils.obj2Map(respMap.get("data"));
                                if (dataMap != null) {
                                    String json = new Gson().toJson(dataMap);
                                    ChatInfo chatInfo = JsonUtils.string2Obj(json, ChatInfo.class);
                                    if (chatInfo != null) {
                                        new ChatDao(getActivity()).insertOrUpdate(chatInfo);
                                        enterChatDetailActivity(0L, chatInfo.chatId);
                                        getActivity().finish();
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    private void enterChatDetailActivity(long userId, long chatId) {
        Intent intent = new Intent();
        // Only positive ids are sent as extras. The single-chat path passes a user id and the
        // group path passes a chat id.
        if (chatId > 0) {
            intent.putExtra("chatId", chatId);
        }
        if (userId > 0) {
            intent.putExtra("userId", userId);
        }
        intent.setClass(getActivity(), ChatDetailActivity.class);
        startActivity(intent);
    }

    private void enterGroupChatSelectActivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), GroupChatSelectActivity.class);
        startActivity(intent);
    }

    private class Response {

        @SerializedName("data")
        public List<UserInfo> list;
    }

    /**
     * Layout for the list header; initHeaderViews wires up its select-group entry.
     */
    @Override
    protected int getHeaderViewResourceId() {
        return R.layout.layout_friend_check_header;
    }

    @Override
    protected void initHeaderViews(View headerView) {
        // Tapping the header's select-group text records the action and opens
        // GroupChatSelectActivity.
        if (headerView != null) {
            TextView textNewFriends = (TextView) headerView.findViewById(R.id.text_select_group);
            textNewFriends.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateUserAction("选择一个群");
                    enterGroupChatSelectActivity();
                }
            });
        }
    }

    public void setGroupUserIdList(List<Long> groupUserIdList) {
        this.mGroupUserIdList = groupUserIdList;
    }

    /**
     * The host activity implements this to receive the confirm button's label; hosts that do not
     * implement it get no label updates.
     */
    public interface IUpdateButton {
        void updateRightButton(String buttonText);
    }
}
