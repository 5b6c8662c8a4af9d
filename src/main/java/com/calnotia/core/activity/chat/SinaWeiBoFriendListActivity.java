/*
 * Shows the user's Weibo friends in a searchable list with sections, and lets the user invite them
 * or add them as friends. At start it reuses a stored OAuth token if it is still valid. Otherwise
 * it runs SSO authorization through AuthListener, which saves the token and binds it on the server
 * before the friend list is fetched. Each friend-list reply goes through update, which splits
 * friends by status into the used and other lists. updateListView and filterUpdateListView turn
 * those lists into HeaderView and FriendView rows for FriendAdapter. Row buttons send invite or
 * add-friend requests, and a successful one refetches the whole list.
 */
package com.calnotia.core.activity.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.activity.user.UserPageActivity;
import com.calnotia.core.http.ILocalHandler;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonBindWeiBo;
import com.calnotia.core.http.json.JsonUserFriendAdd;
import com.calnotia.core.http.json.JsonWeiBoFriends;
import com.calnotia.core.http.json.JsonWeiBoInvite;
import com.calnotia.core.model.BaseResponse;
import com.calnotia.core.model.JsonResponse;
import com.calnotia.core.sina.AccessTokenKeeper;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.EditTextDialog;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that holds the auth state, the two friend lists and the current adapter; it also
 * listens to its own delete button, list taps and search text.
 */
public class SinaWeiBoFriendListActivity extends BaseActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher {
    /**
     * Current OAuth token, read from storage in init or replaced in AuthListener.onComplete;
     * sendRequestBindWeibo sends its token, uid and expiry.
     */
    private Oauth2AccessToken mAccessToken;
    /**
     * Created in init only when reauthorization is needed; onActivityResult forwards to it only
     * when it is non-null.
     */
    private SsoHandler mSsoHandler;
    private WeiboAuth mWeiboAuth;
    private EditText mEtSearch;
    private ImageView mImgDelete;
    private ListView mListView;
    private FriendAdapter mFriendAdapter;
    /**
     * Friends whose status is non-zero; update refills it on each successful reply, and
     * updateListView adds every entry, with no paging.
     */
    private List<FriendInfo> mUsedFriendList = new ArrayList<FriendInfo>();// 已经使用的联系人列表
    /**
     * Friends with status 0, whose rows get the invite button; this is the only section the scroll
     * listener pages, 40 rows at a time.
     */
    private List<FriendInfo> mOtherFriendList = new ArrayList<FriendInfo>();// 未使用的联系人列表
    /**
     * The single add-friend dialog, created on first use and reused after that.
     */
    private EditTextDialog mDialog;
    /**
     * The confirm listener reads this at click time, so the listener created once still targets
     * the row tapped most recently.
     */
    private long mAddFriendUserId;// 当前输入框对应的用户
    /**
     * Set to true by updateListView and to false by filterUpdateListView; the scroll listener
     * appends pages only while it is true, because a filtered list already holds every match.
     */
    boolean isLimiteSize = false;// 是否限制长度？

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_contact);
        // findViews must run before init, because init may request the friend list, whose reply is
        // written into mListView.
        findViews();
        init();
    }

    private void findViews() {
        setPageTitle(R.string.sina_weibo_friends);
        View headView = getLayoutInflater().inflate(R.layout.layout_head_mobile_contact, null);
        // The header stays invisible but still takes list position 0, which is why onItemClick
        // subtracts getHeaderViewsCount.
        headView.setVisibility(View.INVISIBLE);
        mEtSearch = (EditText) findViewById(R.id.tv_text);
        mImgDelete = (ImageView) findViewById(R.id.img_del);
        mListView = (ListView) findViewById(R.id.lv_list);
        mImgDelete.setOnClickListener(this);
        mListView.setOnItemClickListener(this);
        mEtSearch.addTextChangedListener(this);
        // 为listview增加header
        mListView.setHeaderDividersEnabled(false);
        // Passing false for isSelectable keeps the invisible header from reacting to taps.
        mListView.addHeaderView(headView, null, false);
        // Pages the other section: reaching the bottom sets a flag, and the next scroll-state
        // change while the flag is set appends the next 40 other friends.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Adapter row count, taken at each scroll-state change, used to work out how many
            // other friends are already shown.
            int lastTotal = 0;
            // Set when the last row becomes visible and cleared after one page is added, so each
            // reach of the bottom adds at most one page.
            boolean update = false;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                lastTotal = mFriendAdapter.getCount();
                if (isLimiteSize) {
                    if (update && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        // 区分刚进入和滚动到底部
                        int userList = mUsedFriendList.size() + (mUsedFriendList.size() > 0 ? 1 : 0);
                        // Index of the first other friend not yet shown: total rows minus the used
                        // rows minus the other section's header. Example: 3 used friends and 40
                        // others shown give 45 rows, so start = 45 - 4 - 1 = 40.
                        int start = lastTotal - userList
                                - (mOtherFriendList.size() > 0 ? 1 : 0);
                        // Once every other friend is shown, start reaches the list size and
                        // nothing more is added.
                        if (start < mOtherFriendList.size()) {
                            // End of the page, capped at the list size: with 100 others and start
                            // 40 it is 80, so items 40 to 79 are added; with 50 others it is 50.
                            int lenth = Math.min(mOtherFriendList.size(), start + 40);

                            for (int i = start; i < lenth; i++) {// 更新下一页的数据
                                FriendInfo contact = mOtherFriendList.get(i);
                                if (contact != null) {
                                    // ArrayAdapter.add notifies the list by default, so rows
                                    // appear in place and the scroll position is kept.
                                    mFriendAdapter.add(new FriendView(contact));
                                }
                            }
                        }
                        update = false;// 每次刷新一次数据
                    } else if (mListView.getFirstVisiblePosition() + mListView.getChildCount() >= mListView
                            .getAdapter().getCount()) {// 滚动到底部
                        // When the flag is not yet set, a state change that finds the last row
                        // visible sets it, so a later idle state loads a page.
                        update = true;
                    }

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Runs during every scroll and layout pass; when the last visible row is the
                // list's last row, the flag is set for the next idle state.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    update = true;
                }
            }
        });
    }

    private void init() {
        // 创建授权认证信息
        mWeiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        // 获取本地保存的accesstoken
        mAccessToken = AccessTokenKeeper.readAccessToken(this);
        // Expiry as epoch milliseconds, or 0 when there is no token; that case is already caught
        // by the null check below.
        long times = (mAccessToken == null) ? 0 : mAccessToken.getExpiresTime();// 毫秒
        Log.i(SinaWeiBoFriendListActivity.class.getSimpleName(), "hasAccessToken=" + (mAccessToken != null)
                + ", currentTime=" + System.currentTimeMillis());
        // Reauthorizes when there is no token, when the SDK reports it invalid, or when the clock
        // has passed its expiry. Otherwise the list is requested at once without binding again.
        if (mAccessToken == null || !mAccessToken.isSessionValid()
                || System.currentTimeMillis() > times) {// 重新认证
            // Reuses an existing handler, because onActivityResult forwards results to this same
            // object.
            mSsoHandler = (mSsoHandler == null) ? new SsoHandler(this, mWeiboAuth) : mSsoHandler;
            mSsoHandler.authorize(new AuthListener());
        } else {
            sendRequestWeiBoFriend();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_del:
                mEtSearch.setText("");
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Converts the ListView position to an adapter index by removing the header; with one
        // header, tapping position 1 reads adapter item 0. Section headers fail the FriendView
        // check and are ignored.
        ItemView itemView = mFriendAdapter.getItem(position - mListView.getHeaderViewsCount());
        if (itemView instanceof FriendView) {
            FriendView contactView = (FriendView) itemView;
            FriendInfo info = contactView.getFriendInfo();
            // Only friends in the used list open a user page. FriendInfo does not override equals,
            // so contains compares by identity; this works because each row holds the same object
            // that the list holds.
            if (info != null && mUsedFriendList.contains(info)) {// 使用用户页
                enterUserPageActivity(info.userId, info.nickName);
            }
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Rebuilds the list on every edit, including the empty text that the delete button sets.
        filterUpdateListView(s.toString());
    }

    /**
     * 获取微博好友列表
     */
    private void sendRequestWeiBoFriend() {
        // Sent whether or not the phone's contacts can be read (they are not part of the request).
        {
            // Without a network, the method only shows a toast and leaves the current list as it
            // is.
            if (!NetUtils.isNetworkWell(this)) {
                ToastUtil.show(this, R.string.net_error);
            } else {
                showLoadingDialog(R.string.data_loading);
                // The first handler's onSuccessed and the network handler's onSuccess both pass
                // their JSON to update, so either reply replaces both friend lists.
                new JsonWeiBoFriends().sendRequest(new ILocalHandler() {

                    @Override
                    public void onSuccessed(String json) {
                        update(json);
                    }
                }, new IMJsonHttpHandler() {
                    @Override
                    public void onSuccess(String json) {
                        super.onSuccess(json);
                        // When the activity is finishing, only the loading dialog is dismissed;
                        // the reply is not applied to views that are closing.
                        if (isFinishing()) {// 已经注销
                            dismissLoadingDialog();
                        } else {
                            update(json);
                            dismissLoadingDialog();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String json) {
                        super.onFailure(statusCode, json);
                        dismissLoadingDialog();
                        ToastUtil.show(SinaWeiBoFriendListActivity.this, "新浪微博好友加载失败!");
                    }
                });
            }
        }

    }

    private void update(String json) {
        // The anonymous TypeToken keeps the Data type argument for Gson; a null result, for an
        // unparseable reply, changes nothing.
        JsonResponse<Data> resp = JsonUtils.string2Obj(json, new TypeToken<JsonResponse<Data>>() {
        });
        if (resp != null) {
            // Login problems are checked before the message and success branches below.
            if (resp.isReLogin() || resp.isNeedLogin()) {// 需要重新登录
                showReLoginDialog();
            } else if (!resp.isSuccessed() && !TextUtils.isEmpty(resp.msg)) {
                ToastUtil.show(this, resp.msg);
            } else if (resp.isSuccessed() && resp.data != null) {// 获取数据成功
                Data data = resp.data;
                // Both lists are cleared before refilling, so a refetch after an invite or
                // add-friend does not duplicate entries.
                mUsedFriendList.clear();
                mOtherFriendList.clear();
                // Merges the two server arrays, friends first and then friends_weibo; either may
                // be absent.
                List<FriendInfo> friendList = new ArrayList<FriendInfo>();
                if (data.friendList != null) {
                    friendList.addAll(data.friendList);
                }
                if (data.weiboFriendList != null) {
                    friendList.addAll(data.weiboFriendList);
                }
                int size = friendList.size();
                for (int i = 0; i < size; i++) {
                    FriendInfo info = friendList.get(i);
                    if (info != null) {
                        // Status 0 goes to the other section with the invite button; every other
                        // status goes to the used section, whose rows open a user page when
                        // tapped.
                        if (info.status == 0) {
                            mOtherFriendList.add(info);
                        } else {
                            mUsedFriendList.add(info);
                        }
                    }
                }
                // Shows the first 40 other friends; the scroll listener adds the rest.
                updateListView(40);// 更新和显示信息
            }
        }
    }

    /**
     * Builds the rows: a header with the count and every used friend, then a plain header and at
     * most max other friends. Empty sections get no header. For example, 3 used friends, 100
     * others and max 40 give 1 + 3 + 1 + 40 = 45 rows.
     */
    private void updateListView(int max) {
        List<ItemView> list = new ArrayList<ItemView>();
        int usedSize = mUsedFriendList.size();
        if (usedSize > 0) {
            String name = String.format(getString(R.string.weibo_friend_used), usedSize);
            list.add(new HeaderView(name));
            for (int i = 0; i < usedSize; i++) {
                FriendInfo info = mUsedFriendList.get(i);
                if (info != null) {
                    list.add(new FriendView(info));
                }
            }
        }
        // Clamps max to zero or more and to the list size; for example, 25 others with max 40
        // gives 25.
        int otherSize = Math.min(mOtherFriendList.size(), Math.max(0, max));
        if (otherSize > 0) {
            list.add(new HeaderView(getString(R.string.weibo_friend_other)));
            for (int i = 0; i < otherSize; i++) {
                FriendInfo info = mOtherFriendList.get(i);
                if (info != null) {
                    list.add(new FriendView(info));
                }
            }
        }

        // Turns paging on, because only the first page of other friends is in the adapter.
        isLimiteSize = true;
        // A new adapter replaces the old one each time, and mFriendAdapter is the one the scroll
        // listener and onItemClick read.
        mFriendAdapter = new FriendAdapter(this, list);
        mListView.setAdapter(mFriendAdapter);
    }

    /**
     * Keeps used and other friends whose nickname contains the keyword, a case-sensitive substring
     * match, with no page limit. Both section headers stay even when nothing matches, and the used
     * header still shows the unfiltered count.
     */
    private void filterUpdateListView(String keyWord) {
        if (TextUtils.isEmpty(keyWord)) {
            updateListView(40);
        }
        List<ItemView> list = new ArrayList<ItemView>();
        int usedSize = mUsedFriendList.size();
        if (usedSize > 0) {
            String name = String.format(getString(R.string.weibo_friend_used), usedSize);
            list.add(new HeaderView(name));
            for (int i = 0; i < usedSize; i++) {
                FriendInfo info = mUsedFriendList.get(i);
                if (info != null) {
                    if (TextUtils.isEmpty(keyWord)) {// 展示
                        list.add(new FriendView(info));
                    } else if (!TextUtils.isEmpty(keyWord) && !TextUtils.isEmpty(info.nickName)
                            && info.nickName.contains(keyWord)) {
                        list.add(new FriendView(info));
                    }
                }
            }
        }
        // Unlike updateListView, every other friend is checked here, not only the first 40.
        int otherSize = mOtherFriendList.size();
        if (otherSize > 0) {
            list.add(new HeaderView(getString(R.string.weibo_friend_other)));
            for (int i = 0; i < otherSize; i++) {
                FriendInfo info = mOtherFriendList.get(i);
                if (info != null) {
                    if (TextUtils.isEmpty(keyWord)) {// 展示
                        list.add(new FriendView(info));
                    } else if (!TextUtils.isEmpty(keyWord) && !TextUtils.isEmpty(info.nickName)
                            && info.nickName.contains(keyWord)) {
                        list.add(new FriendView(info));
                    }
                }
            }
        }

        // Turns paging off, because the scroll listener's page arithmetic assumes the unfiltered
        // other list and this list already holds every match.
        isLimiteSize = false;
        mFriendAdapter = new FriendAdapter(this, list);
        mListView.setAdapter(mFriendAdapter);
    }

    /**
     * 邀请开通请求
     */
    private void sendRequestWeiBoInvite(long weiboId, long weiboUid) {
        // JsonWeiBoInvite takes the uid before the id, the reverse of this method's parameter
        // order.
        new JsonWeiBoInvite(weiboUid, weiboId).sendRequest(new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String json) {
                super.onSuccess(json);
                // Replies that arrive after the activity starts finishing are dropped.
                if (!isFinishing()) {
                    BaseResponse info = JsonUtils.string2Obj(json, BaseResponse.class);
                    if (info != null) {
                        if (info.isNeedLogin()) {
                            showReLoginDialog();
                        } else {
                            if (!TextUtils.isEmpty(info.msg)) {
                                ToastUtil.show(SinaWeiBoFriendListActivity.this, info.msg);
                            }
                            // A successful invite refetches the whole list, so the row's status,
                            // and with it its button, comes fresh from the server.
                            if (info.isSucessed()) { // 邀请成功
                                sendRequestWeiBoFriend();// 刷新
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 添加新浪微博好友
     */
    private void sendRequestAddFriend(long userId, String text) {
        // A zero user id ends the call silently; an empty verification text only shows the tip,
        // and the dialog stays open.
        if (userId != 0) {
            if (TextUtils.isEmpty(text)) {
                ToastUtil.show(this, R.string.friend_verify_tips);
            } else {
                new JsonUserFriendAdd(userId, text).sendRequest(new IMJsonHttpHandler() {
                    @Override
                    public void onSuccess(String json) {
                        super.onSuccess(json);
                        if (!isFinishing()) {
                            BaseResponse info = JsonUtils.string2Obj(json, BaseResponse.class);
                            if (info != null) {
                                if (info.isNeedLogin()) {
                                    showReLoginDialog();
                                } else {
                                    if (!TextUtils.isEmpty(info.msg)) {
                                        ToastUtil.show(SinaWeiBoFriendListActivity.this, info.msg);
                                    }

                                    // The dialog is closed only on success, so after a failure the
                                    // typed text stays for another try.
                                    if (info.isSucessed()) { // 加好友成功
                                        sendRequestWeiBoFriend();// 刷新
                                        if (mDialog != null) {
                                            mDialog.dismiss();
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Opens the verification dialog for the given user; if the dialog is already visible it is
     * left open, but the target id is still updated.
     */
    private void showInputDialog(final long userId) {
        mAddFriendUserId = userId;
        if (mDialog == null) {
            mDialog = new EditTextDialog(R.string.friend_verify_tips, 0, R.string.cancel,
                    R.string.confirm);
            mDialog.setIConfirmDialogCliclLisenter(new EditTextDialog.IConfirmDialogCliclLisenter() {
                @Override
                public void onConfirm(String text) {
                    sendRequestAddFriend(mAddFriendUserId, text);
                }

                @Override
                public void onCancel(String text) {

                }
            });
            // The inputDialog tag names the fragment in the support fragment manager; the same tag
            // is used on each later show.
            mDialog.show(getSupportFragmentManager(), "inputDialog");
        } else if (!mDialog.isVisible()) {
            mDialog.show(getSupportFragmentManager(), "inputDialog");
        }
    }

    /**
     * 页面跳转到用户页面
     */
    private void enterUserPageActivity(long userId, String name) {
        // Called only for friends in the used list; their userId comes from the server reply.
        Intent intent = new Intent();
        intent.putExtra("userId", userId);
        intent.putExtra("userName", name);
        intent.setClass(SinaWeiBoFriendListActivity.this, UserPageActivity.class);
        startActivity(intent);
    }

    /**
     * 绑定微博
     */
    private void sendRequestBindWeibo() {
        // Reads mAccessToken, which onComplete sets to a valid token just before calling this. The
        // expiry goes from milliseconds to seconds, for example 3600000 becomes 3600.
        new JsonBindWeiBo(mAccessToken.getToken(), mAccessToken.getUid(), mAccessToken
                .getExpiresTime() / 1000).sendRequest(new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String json) {
                super.onSuccess(json);
                if (!isFinishing()) {
                    BaseResponse info = JsonUtils.string2Obj(json, BaseResponse.class);
                    if (info != null) {
                        if (info.isNeedLogin()) {
                            showReLoginDialog();
                        } else {
                            if (!TextUtils.isEmpty(info.msg)) {
                                ToastUtil.show(SinaWeiBoFriendListActivity.this, info.msg);
                            }
                            // Success is checked here by code 200, not by isSucessed; only then is
                            // the friend list requested, so a failed bind leaves the list empty.
                            if (info.code == 200) {
                                sendRequestWeiBoFriend();
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SSO 授权回调
        // 重要：发起 SSO 登陆的 Activity 必须重写 onActivityResult
        if (mSsoHandler != null) {
            // Passes the SSO result to the handler, which then calls AuthListener; without this
            // forwarding an SSO login would never reach onComplete.
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * 微博认证授权回调类。 1. SSO 授权时，需要在 {@link #onActivityResult} 中调用
     * {@link SsoHandler#authorizeCallBack} 后， 该回调才会被执行。 2. 非 SSO
     * 授权时，当授权结束后，该回调就会被执行。 当授权成功后，请保存该 access_token、expires_in、uid 等信息到
     * SharedPreferences 中。
     */
    private class AuthListener implements WeiboAuthListener {
        /**
         * Called by the SDK when authorization ends. A valid token is saved and then bound on the
         * server, and that bind requests the friend list.
         */
        @Override
        public void onComplete(Bundle values) {
            // Replaces any earlier token, so sendRequestBindWeibo reads the new one.
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            if (mAccessToken.isSessionValid()) {
                // 保存 Token 到 SharedPreferences
                AccessTokenKeeper.writeAccessToken(SinaWeiBoFriendListActivity.this, mAccessToken);
                Toast.makeText(SinaWeiBoFriendListActivity.this,
                        R.string.weibosdk_demo_toast_auth_success, Toast.LENGTH_SHORT).show();
                sendRequestBindWeibo();

            } else {
                // 以下几种情况，您会收到 Code：
                // 1. 当您未在平台上注册的应用程序的包名与签名时；
                // 2. 当您注册的应用程序包名与签名不正确时；
                // 3. 当您在平台上注册的包名和签名与您当前测试的应用的包名和签名不匹配时。
                String code = values.getString("code");
                String message = getString(R.string.weibosdk_demo_toast_auth_failed);
                // When the bundle carries a code, it is added to the failure toast and logged.
                if (!TextUtils.isEmpty(code)) {
                    message = message + "\nObtained the code: " + code;
                    Log.i("AuthListener", "code=" + code);
                }
                Toast.makeText(SinaWeiBoFriendListActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onCancel() {
            // Cancelling only shows a toast; no request is sent and the list stays empty.
            Toast.makeText(SinaWeiBoFriendListActivity.this,
                    R.string.weibosdk_demo_toast_auth_canceled, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(SinaWeiBoFriendListActivity.this,
                    "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adapter for the mixed header and friend rows; each ItemView builds its own view, and the
     * adapter only dispatches to it.
     */
    private class FriendAdapter extends ArrayAdapter<ItemView> {
        private LayoutInflater mInflater;

        public FriendAdapter(Context context, List<ItemView> list) {
            super(context, 0, list);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getViewTypeCount() {
            // Two view types, one per RowType constant, so ListView keeps separate recycling pools
            // for headers and friends.
            return RowType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the row's RowType ordinal, so a recycled convertView always comes from a row
            // of the same type and its tag holds the matching holder class.
            return getItem(position).getViewType();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getItem(position).getView(mInflater, convertView);
        }

    }

    /**
     * Stores a friend row's child views in the row's tag, so a recycled row is rebound without
     * findViewById.
     */
    static class ContactViewHolder {
        ImageView imgHead;
        TextView tvName;
        TextView tvBtn;
        ImageView imgVerify;// 新浪微博认证图标
    }

    static class HeaderViewHolder {
        TextView tvName;
    }

    /**
     * Ordinals serve as view types and stay in 0 to getViewTypeCount() - 1, because that count is
     * values().length.
     */
    public static enum RowType {
        LIST_ITEM, HEADER_ITEM
    }

    /**
     * One list row: it reports its view type and builds or rebinds its view, reusing convertView
     * when it is given one.
     */
    public interface ItemView {
        int getViewType();

        View getView(LayoutInflater inflater, View convertView);
    }

    /**
     * Section title row that shows fixed text; the used header's text includes the count.
     */
    public class HeaderView implements ItemView {
        private final String name;

        public HeaderView(String name) {
            this.name = name;
        }

        @Override
        public int getViewType() {
            return RowType.HEADER_ITEM.ordinal();
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            HeaderViewHolder holder;
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = inflater.inflate(R.layout.item_header_weibo_friend, null);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }
            holder.tvName.setText(name);
            return convertView;
        }

    }

    /**
     * Friend row bound to one FriendInfo; what its button does depends on status.
     */
    public class FriendView implements ItemView {
        private final FriendInfo info;

        public FriendView(FriendInfo info) {
            this.info = info;
        }

        @Override
        public int getViewType() {
            return RowType.LIST_ITEM.ordinal();
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            ContactViewHolder holder;
            // A new row is inflated and its holder stored in the tag; a recycled row takes the
            // holder back from the tag.
            if (convertView == null) {
                holder = new ContactViewHolder();
                convertView = inflater.inflate(R.layout.item_friend_weibo, null);
                holder.imgHead = (ImageView) convertView.findViewById(R.id.img_head);
                holder.imgVerify = (ImageView) convertView.findViewById(R.id.img_verify);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tvBtn = (TextView) convertView.findViewById(R.id.tv_btn);
                convertView.setTag(holder);
            } else {
                holder = (ContactViewHolder) convertView.getTag();
            }

            // Without an image URL the default head is set, so a recycled row does not keep the
            // previous friend's picture.
            if (!TextUtils.isEmpty(info.imgHeadUrl)) {
                IMApplication.loadImage(info.imgHeadUrl, holder.imgHead);
            } else {
                holder.imgHead.setImageResource(R.drawable.ic_user_head_default);
            }

            holder.tvName.setText(info.nickName);

            // 重置监听事件和状态
            switch (info.status) {
                // Cases 0 and 2 set a fresh click listener and case 1 removes it, because a
                // recycled row can still carry the listener of the friend it showed before.
                case 0: {// 邀请
                    holder.tvBtn.setText(R.string.invite);
                    setBackGroundAndTextColor(holder.tvBtn,
                            getResources().getColor(R.color.bg_red),
                            R.drawable.round_rect_red);
                    holder.tvBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateUserAction("邀请");
                            sendRequestWeiBoInvite(info.weiboId, info.weiboUid);
                        }
                    });
                    break;
                }
                // Already invited: white text with no background or drawable, and no listener, so
                // taps do nothing.
                case 1: {// 已邀请
                    holder.tvBtn.setText(R.string.sended);
                    setDrawableLeft(holder.tvBtn, 0, Color.WHITE);
                    holder.tvBtn.setOnClickListener(null);
                    break;
                }
                // On the service already: the button opens the verification dialog for this
                // friend's userId.
                case 2: {// 已在
                    holder.tvBtn.setText(R.string.add_friend);
                    setBackGroundAndTextColor(holder.tvBtn,
                            getResources().getColor(R.color.bg_red),
                            R.drawable.round_rect_red);
                    holder.tvBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateUserAction("加好友");
                            showInputDialog(info.userId);
                        }
                    });
                    break;
                }
                default:
                    break;
            }

            return convertView;
        }

        /**
         * Sets an optional left drawable (0 means none) and a text color, and clears the
         * background, for a button with no action.
         */
        private void setDrawableLeft(TextView textView, int drawableResId, int color) {
            Drawable drawableLeft = null;
            if (drawableResId != 0) {
                drawableLeft = getResources().getDrawable(drawableResId);
            }
            textView.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
            textView.setCompoundDrawablePadding(10);
            textView.setTextColor(color);
            textView.setBackgroundDrawable(null);
        }

        /**
         * Same as the int variant, but takes a color string for Color.parseColor, which throws
         * IllegalArgumentException on text it cannot parse.
         */
        private void setBackGroundAndTextColor(TextView textView, String color, int drawableResId) {
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            textView.setCompoundDrawablePadding(0);
            textView.setBackgroundResource(drawableResId);
            textView.setTextColor(Color.parseColor(color));
            textView.setGravity(Gravity.CENTER);
        }

        /**
         * Styles a button that has an action: no compound drawable, the given background resource,
         * the given color and centered text.
         */
        private void setBackGroundAndTextColor(TextView textView, int color, int drawableResId) {
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            textView.setCompoundDrawablePadding(0);
            textView.setBackgroundResource(drawableResId);
            textView.setTextColor(color);
            textView.setGravity(Gravity.CENTER);
        }

        /**
         * Lets onItemClick reach the friend behind a tapped row.
         */
        public FriendInfo getFriendInfo() {
            return info;
        }
    }


    /**
     * Gson model of one friend entry, filled by the serialized names; update sorts it into a
     * section and FriendView renders it.
     */
    private class FriendInfo {
        @SerializedName("weibo_id")
        public long weiboId;
        @SerializedName("weibo_uid")
        public long weiboUid;
        @SerializedName("name")
        public String nickName;
        @SerializedName("img_url")
        public String imgHeadUrl;
        @SerializedName("desc")
        public String operation;
        /**
         * 0 shows invite, 1 shows invited, 2 shows add friend; the value sets both the section in
         * update and the button in getView.
         */
        @SerializedName("status")
        public int status;
        @SerializedName("user_id")
        public long userId;
    }

    /**
     * Payload of the friend-list reply; update merges its two arrays before splitting them by
     * status.
     */
    private class Data {
        @SerializedName("friends")
        public List<FriendInfo> friendList;
        @SerializedName("friends_weibo")
        public List<FriendInfo> weiboFriendList;// 微博开通朋友

    }

}
