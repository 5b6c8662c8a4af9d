/*
 * Lets the user rename a group chat. The chat arrives as a JSON extra, and its title prefills an
 * input that has a live remaining-character counter. The confirm button runs commit, which
 * validates the name locally, checks the network and then sends the rename request. On a
 * successful reply it updates the chat's name and last message, stores the chat and the returned
 * message through ChatDao and MessageDao, and closes the screen. onCreate and the request callback
 * share mChatInfo, which stays null when the extra is missing or cannot be parsed, so commit then
 * only logs.
 */
package com.calnotia.core.activity.chat;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.db.dao.ChatDao;
import com.calnotia.core.db.dao.MessageDao;
import com.calnotia.core.db.model.ChatInfo;
import com.calnotia.core.db.model.MessageInfo;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonEditChatName;
import com.calnotia.core.model.BaseResponse;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.utils.ViewUtils;

public class EditChatGroupNameActivity extends BaseActivity {
    private static final String TAG = EditChatGroupNameActivity.class.getSimpleName();
    /**
     * Intent extra holding the chat as a JSON string, read by getChatInfo and decoded with
     * JsonUtils.
     */
    public static final String KEY_CHAT_INFO = "chatInfo";

    /**
     * Upper bound enforced by commit; it is separate from the EditText's own length limit, which
     * only drives the counter.
     */
    private static final int MAX_LENGTH = 30;

    private ChatInfo mChatInfo;
    private EditText mEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_name_edit);

        setPageTitle(R.string.chat_group_name);
        setRightButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateUserAction("确认");
                commit();
            }
        }, R.string.confirm);

        mChatInfo = getChatInfo();
        mEditText = (EditText) findViewById(R.id.editText);

        final TextView textView = (TextView) findViewById(R.id.tv_count);
        // The counter shows the EditText's configured limit minus the current length; for example,
        // with a limit of 30 and the text "Team" it reads 26.
        final int maxLength = ViewUtils.getMaxLength(mEditText);	
        textView.setText("" + maxLength);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String value = editable.toString();
                if (!TextUtils.isEmpty(value)) {
                    textView.setText("" + (maxLength - value.length()));
                }
            }
        });
        // Set after the watcher is attached, so prefilling the current title also updates the
        // counter; a missing chat leaves the field empty.
        mEditText.setText(mChatInfo == null ? "" : mChatInfo.getChatTitle());
    }

    /**
     * Returns null when there is no intent, the extra is absent or empty, or JsonUtils yields
     * null.
     */
    private ChatInfo getChatInfo() {
        ChatInfo info = null;
        Intent intent = getIntent();
        if (intent != null) {
            String json = intent.getStringExtra(KEY_CHAT_INFO);
            if (!TextUtils.isEmpty(json)) {
                info = JsonUtils.string2Obj(json, ChatInfo.class);
            }
        }
        return info;
    }

    /**
     * Checks run in order: a missing chat only logs; then an empty name, a name over MAX_LENGTH
     * and a poor network each show a toast and stop. The request is sent only when all of them
     * pass.
     */
    protected void commit() {
        if (mChatInfo == null) {
            Log.w(TAG, "commit()---> mChatInfo obj is null!");
        } else {
            final String value = mEditText.getText().toString();
            if (TextUtils.isEmpty(value)) {
                ToastUtil.show(this, R.string.chat_group_name_is_not_null);
            } else if (value.length() > MAX_LENGTH) {
                // The string resource takes MAX_LENGTH as its format argument, so a 31-character
                // name produces a message naming 30.
                String tmpValue = String.format(getString(R.string.chat_group_name_is_max_length), MAX_LENGTH);
                ToastUtil.show(this, tmpValue);
            } else if (!NetUtils.isNetworkWell(this)) {
                ToastUtil.show(this, R.string.net_error);
            } else {
                JsonEditChatName json = new JsonEditChatName(mChatInfo.chatId, value);
                json.sendRequest(new IMJsonHttpHandler() {
                    @Override
                    public void onSuccess(String jsonData) {
                        super.onSuccess(jsonData);
                        // The reply can arrive after the screen has closed; skipping it then
                        // avoids toasts and database writes for a finished activity.
                        if (!isFinishing()) {
                            GroupNameResponse response = JsonUtils.string2Obj(jsonData, GroupNameResponse.class);
                            if (response != null) {
                                if (response.isNeedLogin()) {
                                    showReLoginDialog();
                                } else {
                                    // The server message is shown whether or not the rename
                                    // succeeded.
                                    if (!TextUtils.isEmpty(response.msg)) {
                                        ToastUtil.show(EditChatGroupNameActivity.this, response.msg);
                                    }
                                    if (response.isSucessed()) {
                                        // value is the validated name captured when commit ran,
                                        // not a fresh read of the field.
                                        EditChatGroupNameActivity.this.mChatInfo.name = value;
                                        EditChatGroupNameActivity.this.mChatInfo.lastMsg = response.data.pm.message;
                                        EditChatGroupNameActivity.this.mChatInfo.lastMsgUpdateTimes = response.data.pm.dateLine;
                                        new ChatDao(EditChatGroupNameActivity.this).insertOrUpdate(EditChatGroupNameActivity.this.mChatInfo);
                                        // The returned message is tagged with this chat's id
                                        // before it is stored, so it is linked to this chat.
                                        response.data.pm.chatId = EditChatGroupNameActivity.this.mChatInfo.chatId;
                                        new MessageDao(EditChatGroupNameActivity.this).insertOrupdate(response.data.pm);
                                        finish();
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    class Data{
        public MessageInfo pm;
    }

    /**
     * Reply body: BaseResponse supplies msg and the login and success checks, and data.pm carries
     * the message returned for the rename.
     */
    class GroupNameResponse extends BaseResponse
    {
        public Data data;
    }
}
