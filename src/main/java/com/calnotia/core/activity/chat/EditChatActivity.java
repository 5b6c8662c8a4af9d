/*
 * Shows and edits the settings of one chat, whose id arrives in the intent: its members in a grid,
 * its name, push reminders, clearing history, and leaving or deleting it. onResume reloads the
 * chat from the local database on every return, so results from the name editor and the member
 * picker appear there, and owner-only add and remove tiles are placed in the grid as ButtonInfo
 * items. Removing a member or leaving first asks the server through sendRequestDeleteUser, and the
 * local chat and message tables change only after it reports success. If the member picker
 * switches to another chat id, onBackPressed hands that id back to the caller.
 */
package com.calnotia.core.activity.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.activity.ProjectModule.ProjectPageActivity;
import com.calnotia.core.activity.user.UserPageActivity;
import com.calnotia.core.db.OrmHelper;
import com.calnotia.core.db.dao.ChatDao;
import com.calnotia.core.db.dao.MessageDao;
import com.calnotia.core.db.dao.UserDao;
import com.calnotia.core.db.model.ChatInfo;
import com.calnotia.core.db.model.MessageInfo;
import com.calnotia.core.db.model.UserInfo;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonChatNotice;
import com.calnotia.core.http.json.JsonPmUserRemove;
import com.calnotia.core.model.BaseResponse;
import com.calnotia.core.utils.DialogUtils;
import com.calnotia.core.widget.NoticeDialogFragment;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.evvilio.common.data.BaseJsonMode;
import com.evvilio.common.utils.DigitalUtils;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.AbstractAdapter;
import com.evvilio.common.widget.MyGridView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 群组操作
 */
public class EditChatActivity extends BaseActivity implements View.OnClickListener {


    private static final String TAG = EditChatActivity.class.getSimpleName();

    /**
     * Intent extra read by getChatId; when the extra is missing the id is 0.
     */
    public static final String KEY_CHAT_ID = "chatId";
    /**
     * Request code for the member picker; onActivityResult only handles this code, and only with
     * RESULT_OK.
     */
    public static final int REQUEST_USER_CHECK_PAGE = 1001;
    private MyGridView mGridView;
    private UserAdapter mAdapter;
    private TextView mChatNameView;

    /**
     * Created lazily by onResume, the delete dialog or deletAndExit, whichever runs first.
     */
    private ChatDao mChatDao;

    /**
     * Chat shown now; it starts from the intent and can be replaced by the member picker's result,
     * after which onResume loads the new chat.
     */
    private long mChatId;
    /**
     * Reloaded from the database on every onResume and replaced in deleteUser by the saved row, so
     * it can be null when no row exists.
     */
    private ChatInfo mChatInfo;
    private LinearLayout mLayoutGroupName;


    /**
     * Chat id at creation, never changed afterwards, so onBackPressed can tell whether the picker
     * moved this screen to a different chat.
     */
    private long _endChatId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_edit);
        mGridView = (MyGridView) findViewById(R.id.user_grid_view);
        mGridView.setHaveScrollbar(false);
        // Grid items are real members or ButtonInfo tiles: btnType 0 opens the member picker, any
        // other btnType toggles the adapter's remove badges.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UserInfo info = (UserInfo) mAdapter.getItem(position);
                if (info != null) {
                    if (info instanceof ButtonInfo) {
                        ButtonInfo btnInfo = (ButtonInfo) info;
                        if (btnInfo.btnType == 0) {
                            enterGroupUserSelectActivity(mChatId);
                        } else {
                            mAdapter.changedEditMode();
                        }
                    } else {
                        // Members whose userType is above 100 get a notice dialog instead of their
                        // profile page.
                        if (info.userType > 100) {
                            showNoticeDialog();
                        } else {
                            updateUserAction("个人资料");
                            enterUserPageActivity(info.userId, info.nickName);
                        }
                    }
                }
            }
        });

        TextView textView = (TextView) findViewById(R.id.text_clear_records);
        textView.setOnClickListener(this);

        textView = (TextView) findViewById(R.id.text_delete_exit);
        textView.setOnClickListener(this);

        mChatNameView = (TextView) findViewById(R.id.text_group_name);
        mChatNameView.setOnClickListener(this);
        mLayoutGroupName = (LinearLayout) findViewById(R.id.layoutGroupName);

        // Only the id is read here; the chat itself is loaded in onResume, which also runs after
        // onCreate.
        mChatId = getChatId();

        _endChatId = mChatId;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume()--->");
        mChatDao = mChatDao == null ? new ChatDao(this) : mChatDao;
        // Reading again on each resume picks up renames and member changes made in child screens.
        mChatInfo = mChatDao.getChatInfoById(mChatId);
        if (mChatInfo != null) {

            // Type 1 is the two-person chat, which has no editable group name.
            mLayoutGroupName.setVisibility(mChatInfo.type == 1 ? View.GONE : View.VISIBLE);

            mChatNameView.setText(mChatInfo.name);
            // Kept in a field because deleteUser edits this list and rebuilds the comma string
            // from it.
            mUserIds = getUserIds(mChatInfo.usersId);
            int size = mUserIds == null ? 0 : mUserIds.size();
            // With 3 ids the title is the chat_content string followed by "(3)"; with none it is
            // the bare string.
            setPageTitle(getString(R.string.chat_content) + (size == 0 ? "" : "(" + size + ")"));
            // When the chat has no parsable member ids the grid is left without an adapter.
            if (mUserIds != null) {
                UserDao userDao = new UserDao(this);
                List<UserInfo> list = userDao.getListIdIn(mUserIds);

                long eventId = 0;
                long projectId = 0;

                // An eventId of "0" and an empty one both mean the chat is not linked to an event;
                // the same rule holds for projectId below.
                if ("0".equals(mChatInfo.eventId) || TextUtils.isEmpty(mChatInfo.eventId)) {
                } else {
                    eventId = Long.parseLong(mChatInfo.eventId);
                }

                if ("0".equals(mChatInfo.projectId) || TextUtils.isEmpty(mChatInfo.projectId)) {
                } else {
                    projectId = Long.parseLong(mChatInfo.projectId);
                }


                // Plain group with no event or project: every viewer gets the add tile.
                if (eventId==0&&projectId==0) {

                    ButtonInfo btnAdd = new ButtonInfo();
                    btnAdd.btnType = 0;
                    list.add(btnAdd);

                } else {

                    // Event and project chats hide the name row even when type is not 1, and show
                    // the reminder switch and the linked card instead.
                    mLayoutGroupName.setVisibility(View.GONE);

                    TextView textView = (TextView) findViewById(R.id.text_delete_exit);
                    if(eventId!=0){
                        textView.setText("退出活动群");

                    }else if(projectId!=0){
                        textView.setText("退出项目小组");
                    }

                    findViewById(R.id.offPush).setVisibility(View.VISIBLE);
                    findViewById(R.id.eventCard).setVisibility(View.VISIBLE);

                    View view = findViewById(R.id.offPush).findViewById(R.id.pushOff);
                    // The switch shows selected whenever pushOn is not 1, so pushOn 0 maps to
                    // selected; the click listener keeps the same mapping.
                    view.setSelected(mChatInfo.pushOn != 1);
                    findViewById(R.id.offPush).setOnClickListener(listener);


                    TextView tvEvent = (TextView) findViewById(R.id.tv_event);
                    tvEvent.setText(mChatInfo.name);
                    TextView eventTitle = (TextView) findViewById(R.id.event_title);
                    eventTitle.setText(projectId!=0 ? "项目" : "活动");

                    if (projectId!=0) {
                        TextView chatUserTitle = (TextView) findViewById(R.id.chat_user_title);
                        chatUserTitle.setText("小组成员");
                    }

                    // Only project chats get a card click, which opens the project page with the
                    // chat's projectId string.
                    if (projectId!=0) {
                        findViewById(R.id.eventCard).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(EditChatActivity.this, ProjectPageActivity.class)
                                        .putExtra("projectId", mChatInfo.projectId)
                                );
                            }
                        });
                    }


                }

                Log.i(TAG, "onResume()---> add添加按钮");
                // The remove-toggle tile is only added when the current user owns a chat that is
                // not two-person.
                if (mChatInfo.type != 1 && mChatInfo.userId == IMApplication.getUserId_2()) {
                    ButtonInfo btnDel = new ButtonInfo();
                    btnDel.btnType = 1;
                    list.add(btnDel);
                    Log.i(TAG, "onResume()---> add删除按钮");

                    //如果是项目群，才可以加人
                    if (!"0".equals(mChatInfo.projectId) && !TextUtils.isEmpty(mChatInfo.projectId)) {
                        ButtonInfo btnAdd = new ButtonInfo();
                        btnAdd.btnType = 0;
                        list.add(btnAdd);
                    }

                    //如果是活动群，活动群中，隐藏解散按钮
                    if ("0".equals(mChatInfo.eventId) || TextUtils.isEmpty(mChatInfo.eventId)) {
                    } else {
                        findViewById(R.id.text_delete_exit).setVisibility(View.GONE);
                    }

                    //如果是项目群，项目群中默认隐藏解散按钮
                    if ("0".equals(mChatInfo.projectId) || TextUtils.isEmpty(mChatInfo.projectId)) {
                    } else {
                        findViewById(R.id.text_delete_exit).setVisibility(View.GONE);
                    }
                }
                // Builds a fresh adapter, so any remove badges that were showing are gone after
                // each resume.
                updateListView(list);
            }
        }
    }

    /**
     * Reminder switch handler: it flips the selection first, then asks the server for the new
     * state and reverts the selection if the request fails.
     */
    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View buttonView) {

            final View view = findViewById(R.id.offPush).findViewById(R.id.pushOff);
            view.setSelected(!view.isSelected());

            final boolean isChecked = view.isSelected();

            // Skips the request when the flipped state already matches pushOn: selected with
            // pushOn 0, or unselected with pushOn 1.
            if (isChecked && mChatInfo.pushOn == 0) return;
            if (!isChecked && mChatInfo.pushOn == 1) return;

            showLoadingDialog(R.string.loading_off_chat_notice);

            // Selected means reminders on ("打开"), unselected means off ("关闭"); the same flag is
            // sent to the server and written to the database.
            final String tips = isChecked ? "打开" : "关闭";

            JsonChatNotice jsonChatNotice
                    = new JsonChatNotice(String.valueOf(mChatInfo.chatId), isChecked);
            jsonChatNotice.sendRequest(new IMJsonHttpHandler() {
                @Override
                public void onSuccess(String json) {
                    super.onSuccess(json);
                    dismissLoadingDialog();
                    BaseJsonMode result = new Gson().fromJson(json, BaseJsonMode.class);
                    if (result.code == 200) {
                        ToastUtil.show(IMApplication.getContext(), tips + "提醒成功");

                        //更新pushOn
                        mChatInfo.pushOn = isChecked ? 0 : 1;

                        //更新数据库
                        mChatDao.updateChatPushState(String.valueOf(mChatInfo.chatId), isChecked);

                    } else if (result.code == 404) {
                        ToastUtil.show(IMApplication.getContext(), tips + "提醒失败");
                    }
                }

                @Override
                public void onFailure(int statusCode, String json) {
                    super.onFailure(statusCode, json);
                    // A transport failure undoes the optimistic flip so the switch shows the
                    // unchanged state again.
                    view.setSelected(!isChecked);
                    dismissLoadingDialog();
                }
            });
        }
    };

    /**
     * Moves the current user to the front, but only when that user is also the chat owner; other
     * viewers keep the database order.
     */
    private void updateListView(List<UserInfo> list) {
        //将群主的对话放在第一个显示
        UserInfo _info = null;
        for (UserInfo info : list) {
            if (info.userId == IMApplication.getUserId_2()
                    && mChatInfo.userId == info.userId) {
                _info = info;
                break;
            }
        }
        // When no entry matched, _info is null and this remove finds nothing, leaving the list
        // unchanged.
        list.remove(_info);
        if (_info != null) {
            list.add(0, _info);
        }
        mAdapter = new UserAdapter(this, list);
        mGridView.setAdapter(mAdapter);
    }

    /**
     * Returns 0 when there is no intent or no KEY_CHAT_ID extra.
     */
    private long getChatId() {
        Intent intent = getIntent();
        return intent != null ? intent.getLongExtra(KEY_CHAT_ID, 0) : 0;
    }

    private List<Long> mUserIds;

    /**
     * Parses a comma list of ids, skipping empty pieces and those that convert to 0; for example
     * "12,,34,0" gives [12, 34]. Returns null for a null or empty string.
     */
    private List<Long> getUserIds(String usersid) {
        List<Long> list = null;
        if (!TextUtils.isEmpty(usersid)) {
            String[] array = usersid.split(",");
            if (array != null) {
                list = new ArrayList<Long>();
                for (String item : array) {
                    if (!TextUtils.isEmpty(item)) {
                        long id = DigitalUtils.convertToLong(item);
                        if (id != 0) {
                            list.add(id);
                        }
                    }
                }
            }
        }
        return list;
    }

    @Override
    public void onClick(View v) {
        // Each action is passed to updateUserAction with a label before it runs.
        switch (v.getId()) {
            case R.id.text_group_name: {
                updateUserAction("群名称");
                enterEditChatGroupNameActivity();
            }
            break;
            case R.id.text_clear_records: {
                updateUserAction("清空聊天记录");
                clearChatRecords();
            }
            break;
            case R.id.text_delete_exit: {
                updateUserAction("删除并退出");
                showDeleteDialog();
            }
            break;
        }
    }

    //清空聊天记录
    private void clearChatRecords() {
        // Deletes only the local messages for this chat; the chat row and its members stay.
        if (mChatInfo != null) {
            MessageDao msgDao = new MessageDao(this);
            boolean successed = msgDao.deleteMessageInfoByChatId(mChatInfo.chatId);
            if (successed) {
                ToastUtil.show(this, R.string.chat_history_del_successed);
            } else {
                ToastUtil.show(this, R.string.chat_history_del_failed);
            }
        }
    }

    /**
     * Called after the server confirmed a removal: it drops the member from the grid, rewrites the
     * sorted comma list of ids, and saves it on the chat row.
     */
    private void deleteUser(UserInfo info) {
        if (info != null && mAdapter != null) {
            mAdapter.remove(info);

            if (mUserIds != null) {
                mUserIds.remove(info.userId);
                // Sorting before joining gives a stable string, for example ids [34, 12] become
                // "12,34".
                Collections.sort(mUserIds);
                StringBuilder buffer = new StringBuilder();
                final int size = mUserIds.size();
                for (int index = 0; index < size; index++) {
                    buffer.append(mUserIds.get(index));
                    if (index != size - 1) {
                        buffer.append(",");
                    }
                }
                setPageTitle(getString(R.string.chat_content) + (size == 0 ? "" : "(" + size + ")"));

                String ids = buffer.toString();
                // updateMsgTab runs just before this and may have stored the server's chat row, so
                // that row is re-read and only usersId is overwritten with the local list.
                ChatInfo saved = mChatDao.getChatInfoById(mChatId);
                if (saved != null) {
                    mChatInfo = saved;
                }
                mChatInfo.usersId = ids;
                mChatDao.insertOrUpdate(mChatInfo);
            }
        }
    }

    //显示删除并退出窗口
    private void showDeleteDialog() {
        // The confirm button either drops a two-person chat locally or asks the server to remove
        // the current user from a group before local cleanup.
        DialogUtils.showDialog("", getString(R.string.dialog_delete_and_exit_chat_group),
                true, "删除", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mChatDao = mChatDao == null ? new ChatDao(EditChatActivity.this) : mChatDao;
                        final ChatInfo chatInfo = mChatDao.getChatInfoById(mChatId);
                        if (chatInfo == null) {
                            Log.e(TAG, "deletAndExit()----> chatInfo is null , chatId=" + mChatId);
                        } else if (chatInfo.type == 1) {//如果是2人单聊

                            // A two-person chat is removed only from the local chat and message
                            // tables; no server request is made.
                            mChatDao.deleteByChatId(mChatId);
                            MessageDao msgDao = new MessageDao(EditChatActivity.this);
                            msgDao.deleteMessageInfoByChatId(mChatId);

                            // -1 is Activity.RESULT_OK, telling the caller the chat is gone.
                            setResult(-1);
                            finish();
                        } else {
                            // Removing oneself from a group goes through the server; local rows
                            // are deleted only once it reports success.
                            sendRequestDeleteUser(IMApplication.getUserId_2(), new IUserDeleteLisenter() {
                                @Override
                                public void onDelete(ChatInfo chatInfo) {
                                    deletAndExit();
                                }
                            });
                        }
                    }
                }, this, false, false, true);
    }


    /**
     * Asks the server to remove userId from mChatId and calls the listener only when the parsed
     * response reports success; a re-login response shows the login dialog instead.
     */
    private void sendRequestDeleteUser(long userId, final IUserDeleteLisenter lisenter) {
        JsonPmUserRemove jsonPmUserRemove = new JsonPmUserRemove(userId, mChatId);
        jsonPmUserRemove.sendRequest(new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String json) {
                super.onSuccess(json);
                // A response that arrives after the activity started finishing is ignored.
                if (!isFinishing()) {
                    DeleteResponse resp = JsonUtils.string2Obj(json, DeleteResponse.class);
                    if (resp != null) {
                        if (!TextUtils.isEmpty(resp.msg)) {
                            // Any message the server sends back is shown as a toast, whether or
                            // not the call succeeded.
                            ToastUtil.show(EditChatActivity.this, resp.msg);
                        }
                        if (resp.isNeedLogin()) {
                            showReLoginDialog();
                        } else if (resp.isSucessed()) {
                            lisenter.onDelete(resp.chatInfo);
                        }
                    }
                }
            }
        });
    }

    /**
     * Deletes the chat row and then its messages in one transaction, and closes the screen with
     * RESULT_OK only when both deletes report success; otherwise it logs a warning and the screen
     * stays open.
     */
    private void deletAndExit() {

        mChatDao = mChatDao == null ? new ChatDao(EditChatActivity.this) : mChatDao;
        OrmHelper dbHelper = OrmHelper.getInstance();
        ConnectionSource cs = dbHelper.getConnectionSource();
        try {
            TransactionManager.callInTransaction(cs, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    boolean deleteSuccessed = mChatDao.deleteByChatId(mChatId);
                    if (!deleteSuccessed) {
                        Log.w(TAG, "sendRequestDeleteUser()---> tab_chat_info表chat_id="
                                + mChatId + "的记录删除失败!");
                    } else {
                        MessageDao msgDao = new MessageDao(EditChatActivity.this);
                        boolean del_msg_is_successed = msgDao.deleteMessageInfoByChatId(mChatId);
                        if (!del_msg_is_successed) {
                            Log.w(TAG, "sendRequestDeleteUser()---> tab_message_info表chat_id="
                                    + mChatId + "的记录删除失败!");
                        } else {
                            setResult(-1);
                            finish();
                        }
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // The connection source and the helper are closed whether the transaction succeeded or
            // threw.
            if (cs != null) {
                try {
                    cs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            dbHelper.close();
        }
    }

    private void enterEditChatGroupNameActivity() {
        Intent intent = new Intent();
        // The chat is passed as a JSON string; the rename is seen here because onResume re-reads
        // the database on return.
        intent.putExtra("chatInfo", JsonUtils.obj2String(mChatInfo));
        intent.setClass(this, EditChatGroupNameActivity.class);
        startActivity(intent);


    }

    private void enterGroupUserSelectActivity(long chatId) {
        Intent intent = new Intent();
        intent.setClass(this, GroupUserSelectActivity.class);
        intent.putExtra("chatId", chatId);
        // The result can carry a different chatId, which onActivityResult adopts.
        startActivityForResult(intent, REQUEST_USER_CHECK_PAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed picker results leave mChatId unchanged.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            case REQUEST_USER_CHECK_PAGE:
                if (data != null) {
                    long chatId = data.getLongExtra("chatId", 0);
                    // Only a positive id replaces the current one; onResume, which runs after this
                    // callback, then loads that chat.
                    if (chatId > 0) {
                        this.mChatId = chatId;
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Example: opened with chat 5, the picker returned 9, so the caller receives RESULT_OK
        // with chatId 9; with no change, or a start id of 0, back behaves normally.
        if (_endChatId == mChatId || _endChatId == 0) {
            super.onBackPressed();
        } else {
            setResult(RESULT_OK, new Intent().putExtra("chatId", mChatId));
            this.finish();
        }
    }

    /**
     * Callback for sendRequestDeleteUser, called with the chat the server returned once the
     * removal succeeded.
     */
    private interface IUserDeleteLisenter {
        /**
         * 服务器删除返回成功
         */
        public void onDelete(ChatInfo chatInfo);
    }

    /**
     * Maps the response's "data" field to the server's copy of the chat, which updateMsgTab
     * stores.
     */
    private class DeleteResponse extends BaseResponse {
        @SerializedName("data")
        public ChatInfo chatInfo;
    }

    /**
     * Grid placeholder that extends UserInfo so it can share the member list; btnType 0 is the add
     * tile and any other value is the remove toggle.
     */
    private class ButtonInfo extends UserInfo {

        public int btnType;
    }

    /**
     * Grid adapter for members and ButtonInfo tiles; in edit mode it shows a remove badge on every
     * member except the current user.
     */
    private class UserAdapter extends AbstractAdapter<UserInfo> {

        public UserAdapter(Context context, List<UserInfo> data) {
            super(context, data);
        }

        /**
         * Toggled only by changedEditMode and reset whenever onResume builds a new adapter.
         */
        private boolean isEditMode = false;//是否显示删除成员按钮

        @Override
        public View createView(int position, View convertView, LayoutInflater inflater) {
            ViewHolder holder;
            // Reuses recycled views through the ViewHolder tag, so initItemView must set every
            // visibility on each bind.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_chat_grid_user, null);
                holder.imgDel = (ImageView) convertView.findViewById(R.id.img_del);
                holder.imgHead = (ImageView) convertView.findViewById(R.id.img_head);
                holder.imgV = (ImageView) convertView.findViewById(R.id.img_v);
                holder.textName = (TextView) convertView.findViewById(R.id.text_name);
                holder.creator = convertView.findViewById(R.id.creator);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            initItemView(holder, (UserInfo) getItem(position));
            return convertView;
        }

        private void initItemView(ViewHolder holder, final UserInfo info) {

            // Reset first because a recycled view may still show the creator mark from another
            // item.
            holder.creator.setVisibility(View.GONE);

            if (info instanceof ButtonInfo) {
                holder.imgDel.setVisibility(View.GONE);
                holder.imgHead.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ButtonInfo btnInfo = (ButtonInfo) info;
                if (btnInfo.btnType == 0) {
                    holder.imgHead.setImageResource(R.drawable.ic_chat_user_add);
                    holder.textName.setText(R.string.add);
                } else {
                    holder.imgHead.setImageResource(R.drawable.ic_chat_user_del);
                    holder.textName.setText(R.string.delete);
                }
            } else {
                // The remove badge is never shown on the current user, so this grid cannot be used
                // to remove yourself.
                if (isEditMode && IMApplication.getUserId_2() != info.userId) {
                    holder.imgDel.setVisibility(View.VISIBLE);
                    holder.imgDel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // On server success the returned chat is stored first, then deleteUser
                            // updates the grid and the saved member list.
                            sendRequestDeleteUser(info.userId, new IUserDeleteLisenter() {
                                @Override
                                public void onDelete(ChatInfo chatInfo) {
                                    updateMsgTab(chatInfo);
                                    deleteUser(info);
                                }
                            });
                        }
                    });
                } else {
                    holder.imgDel.setVisibility(View.GONE);
                }
                IMApplication.loadImage(info.imgUrl, holder.imgHead);
                // A nameVerify value of 1 shows the badge image; any other value hides it.
                if (info.nameVerify == 1) {
                    holder.imgV.setVisibility(View.VISIBLE);
                    holder.imgV.setImageResource(R.drawable.vip);
                } else {
                    holder.imgV.setVisibility(View.GONE);
                }
                holder.textName.setText(info.nickName);
                // The creator mark uses the same rule as updateListView: it shows only for the
                // current user, and only when that user owns the chat.
                if (info.userId == IMApplication.getUserId_2()
                        && mChatInfo.userId == info.userId) {
                    holder.creator.setVisibility(View.VISIBLE);
                }else{
                    holder.creator.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Redraws every item so remove badges appear or disappear together.
         */
        public void changedEditMode() {
            isEditMode = !isEditMode;
            this.notifyDataSetChanged();
        }

        private class ViewHolder {
            ImageView imgHead;
            ImageView imgV;
            ImageView imgDel;
            TextView textName;
            View creator;
        }
    }


    /**
     * Stores the chat returned by the server in one transaction; if it carries a message, that
     * message is tied to the chat and its text and dateLine become the chat's last-message fields
     * before both rows are saved.
     */
    private void updateMsgTab(final ChatInfo info) {
        if (info != null) {
            OrmHelper dbHelper = OrmHelper.getInstance();
            ConnectionSource cs = dbHelper.getConnectionSource();
            try {
                TransactionManager.callInTransaction(cs, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        if (info.msgInfo != null) {
                            final MessageInfo msgInfo = info.msgInfo;
                            // The message gets this chat's id before saving, and the chat row is
                            // saved with the last-message fields just copied.
                            msgInfo.chatId = info.chatId;
                            info.lastMsg = msgInfo.message;
                            info.lastMsgUpdateTimes = msgInfo.dateLine;
                            new MessageDao(EditChatActivity.this).insertOrupdate(msgInfo);
                        }
                        // The chat row is saved even when the server sent no message.
                        new ChatDao(EditChatActivity.this).insertOrUpdate(info);
                        return null;
                    }
                });

            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                // Like deletAndExit, it closes the connection source and the helper after the
                // transaction, whatever the outcome.
                if (cs != null) {
                    try {
                        cs.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                dbHelper.close();
            }
        }
    }


    /**
     * Opens the profile page with the member's id and nickname as extras.
     */
    private void enterUserPageActivity(long userId, String name) {
        Intent intent = new Intent();
        intent.putExtra("userId", userId);
        intent.putExtra("userName", name);
        intent.setClass(this, UserPageActivity.class);
        startActivity(intent);
    }

    private void showNoticeDialog() {
        // Shown for members whose userType is above 100, in place of their profile page.
        NoticeDialogFragment dialog = new NoticeDialogFragment(R.string.not_allow_user_notice);
        dialog.show(getSupportFragmentManager(), "noticeDialog");
    }

}
