/*
 * Hosts the settings screen: account binding for Sina Weibo, QQ, WeChat and Renren, the
 * server-side reminder switch, cache and chat-history cleanup, an update check, and logout. Clicks
 * go to onClick, which either opens another screen or starts a third-party authorization. Finished
 * authorizations come back through SDK listeners or mHandler and are sent to the server as bind
 * requests. A successful bind calls sendRequestGetPermisson again, which redraws every bind label
 * and stores the bind state as an Integer tag on each label. getBindStatus later reads that tag to
 * decide whether a click should start authorization again.
 */
package com.calnotia.core.activity.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.calnotia.core.IMApplication;
import com.calnotia.core.IMHandler;
import com.calnotia.core.R;
import com.calnotia.core.SyncThread;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.activity.FeedbackActivity;
import com.calnotia.core.activity.login.LoginActivity;
import com.calnotia.core.common.FilesCommon;
import com.calnotia.core.db.OrmHelper;
import com.calnotia.core.db.dao.ChatDao;
import com.calnotia.core.db.model.MessageInfo;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonAppVersion;
import com.calnotia.core.http.json.JsonBindQQ;
import com.calnotia.core.http.json.JsonBindRenRen;
import com.calnotia.core.http.json.JsonBindWeiBo;
import com.calnotia.core.http.json.JsonBindWeiXin;
import com.calnotia.core.http.json.JsonLogout;
import com.calnotia.core.http.json.JsonPermission;
import com.calnotia.core.http.json.JsonPermissionEdit;
import com.calnotia.core.http.json.JsonWeiXinAccessToken;
import com.calnotia.core.http.json.JsonWeiXinUserInfo;
import com.calnotia.core.model.BaseResponse;
import com.calnotia.core.service.AppUpgradeService;
import com.calnotia.core.sina.AccessTokenKeeper;
import com.calnotia.core.utils.BaiduPushUtils;
import com.calnotia.core.utils.DialogUtils;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.evvilio.common.data.BaseJsonMode;
import com.evvilio.common.utils.DeviceUtils;
import com.evvilio.common.utils.FileUtils;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.MapUtils;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.ToastUtil;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.auth.QQToken;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.Callable;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = SettingActivity.class.getSimpleName();
    /**
     * Set when the activity is created and cleared once; while true, the next checkbox change is
     * ignored so that setting the box from loaded state does not echo back as an edit request.
     * Nothing sets it back to true, so later resumes do not ignore anything.
     */
    private boolean isFirst = true;
    /**
     * Reminder switch; its checked state mirrors the server flag and, when offline, the value
     * cached in IMApplication.
     */
    private CheckBox mCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setPageTitle(R.string.setting);
        setOnClickLisenter(R.id.textPasswordModify, this);
        setOnClickLisenter(R.id.textFeedback, this);
        setOnClickLisenter(R.id.textCacheClean, this);
        setOnClickLisenter(R.id.textLogout, this);
        setOnClickLisenter(R.id.layout_update, this);
        setOnClickLisenter(R.id.textAppGrade, this);
        setOnClickLisenter(R.id.rl_weibo, this);
        setOnClickLisenter(R.id.rl_tencent, this);
        setOnClickLisenter(R.id.rl_renren, this);
        setOnClickLisenter(R.id.rl_WeiXin, this);

        // The WeChat API must be created and registered here, before any click on the WeChat row
        // calls mWXApi.sendReq.
        mWXApi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", true);
        mWXApi.registerApp("YOUR_WEIXIN_APP_ID");

        mTvWeibo = (TextView) findViewById(R.id.tv_btn1);
        mTvTencent = (TextView) findViewById(R.id.tv_btn2);
        mTvRenren = (TextView) findViewById(R.id.tv_btn3);

        mCheckBox = (CheckBox) findViewById(R.id.checkBox);
        TextView versionView = (TextView) findViewById(R.id.text_version);
        String version = DeviceUtils.getAppVersionName(this, getPackageName());
        versionView.setText(version);

        // Looked up inside the rl_WeiXin row, so tv_btn4 is taken from that row's subtree and not
        // from the whole layout.
        mWeiXinIsBindView = (TextView) findViewById(R.id.rl_WeiXin).findViewById(R.id.tv_btn4);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With a usable network the switch and bind labels come from the server, asynchronously;
        // otherwise only the switch is restored, from the cached state.
        if (NetUtils.isNetworkWell(this)) {
            sendRequestGetPermisson();
        } else {
            // No server response will follow in this branch, so the listener registered below must
            // react from the very first change.
            mCheckBox.setChecked(IMApplication.isPermissonChecked());
            isFirst = false;
        }

        // Registered on every resume and replaces the previous listener. In the online branch it
        // is attached before the server response arrives, which is why isFirst is needed.
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only one change is ignored. If the user toggles before the server response
                // arrives, that toggle is the one ignored.
                if (isFirst) {
                    isFirst = false;
                } else {
                    // Checked maps to 1 and unchecked to 0, the values JsonPermissionEdit is built
                    // with.
                    int flag = isChecked ? 1 : 0;
                    sendRequestPermission(flag);
                }
            }
        });

        // 用微信授权码换取access_token, 然后绑定微信
        if (!TextUtils.isEmpty(IMApplication.getWeiXinCode())) {
            // The loading dialog stays up across all three chained requests (token, user info,
            // bind) and is dismissed only by a failure or by the final bind response.
            showLoadingDialog(0);

            JsonWeiXinAccessToken token = new JsonWeiXinAccessToken(IMApplication.getWeiXinCode());
            token.sendRequest(new IMJsonHttpHandler() {
                @Override
                public void onFailure(int statusCode, String content) {
                    super.onFailure(statusCode, content);
                    ToastUtil.show(SettingActivity.this, "网络连接超时，请稍后再试");
                    dismissLoadingDialog();
                }

                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    // Both fields come from the same token response; each is parsed from the raw
                    // content separately.
                    String openId = MapUtils.getStringValue(JsonUtils.string2Map(content), "openid");
                    String accessToken = MapUtils.getStringValue(JsonUtils.string2Map(content), "access_token");
                    getWeixinUserInfo(accessToken, openId);
                }
            });

            // Cleared as soon as the exchange is sent, before it completes, so a later onResume
            // does not exchange the same code again even if this request fails.
            IMApplication.setWeiXinCode("");
        }
    }

    /**
     * Second step of the WeChat bind: fetches the user profile with the token and openId, then
     * sends unionid plus openId to the server as the bind request.
     */
    void getWeixinUserInfo(String accessToken, final String openId) {
        JsonWeiXinUserInfo jsonWeiXinUserInfo = new JsonWeiXinUserInfo(accessToken, openId);
        jsonWeiXinUserInfo.sendRequest(new IMJsonHttpHandler() {
            @Override
            public void onFailure(int statusCode, String content) {
                super.onFailure(statusCode, content);
                ToastUtil.show(SettingActivity.this, "网络连接超时，请稍后再试");
                dismissLoadingDialog();
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Only unionid is passed on to the bind request, together with the openId captured
                // from the outer call.
                final String unionId = MapUtils.getStringValue(JsonUtils.string2Map(content), "unionid");
                MapUtils.getStringValue(JsonUtils.string2Map(content), "nickname");
                MapUtils.getStringValue(JsonUtils.string2Map(content), "headimgurl");

                IMApplication.saveRegisterType(16);
                JsonBindWeiXin jsonBindWeiXin = new JsonBindWeiXin(unionId, openId);
                jsonBindWeiXin.sendRequest(new IMJsonHttpHandler() {
                    @Override
                    public void onFailure(int statusCode, String content) {
                        super.onFailure(statusCode, content);
                        ToastUtil.show(SettingActivity.this, "网络连接超时，请稍后再试");
                        dismissLoadingDialog();
                    }

                    @Override
                    public void onSuccess(String content) {
                        super.onSuccess(content);
                        dismissLoadingDialog();
                        Gson gson = new Gson();
                        BaseJsonMode baseJsonMode = gson.fromJson(content, BaseJsonMode.class);
                        // On success the label gets tag 1, so getBindStatus reports bound and
                        // further clicks on the row no longer start authorization; the permission
                        // reload then redraws all labels from the server.
                        if (baseJsonMode.isSucessed()) {
                            ToastUtil.show(SettingActivity.this, "微信绑定成功");
                            mWeiXinIsBindView.setText("绑定成功");
                            mWeiXinIsBindView.setTag(1);
                            sendRequestGetPermisson();
                        } else {
                            // On failure only the server message is shown; the label and its tag
                            // keep their previous values.
                            ToastUtil.show(SettingActivity.this, baseJsonMode.msg);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        // For the three binding rows, authorization starts only when the row's tag is not 1. A
        // missing tag, 0, or any other integer counts as not bound.
        switch (v.getId()) {
            case R.id.rl_weibo:
                int weiBoBindStatus = getBindStatus(mTvWeibo);
                if (weiBoBindStatus != 1) {
                    loginSina();
                }
                break;
            case R.id.rl_tencent:
                final int bindStatus = getBindStatus(mTvTencent);
                if(bindStatus != 1) {
                    loginTencent();
                }
                break;
            case R.id.rl_WeiXin:
                int bindWeiXin = getBindStatus(mWeiXinIsBindView);
                if (bindWeiXin != 1){
                    // The WeChat result is not delivered to this class; the code is read back from
                    // IMApplication in onResume when it is non-empty.
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "calnotia_weixin_login";
                    mWXApi.sendReq(req);
                }
                break;
            case R.id.textPasswordModify:               // 修改密码
                onPasswordClickEvent();
                break;
            case R.id.textFeedback:                     // 用户反馈
                onFeedbackClickEvent();
                break;
            case R.id.layout_update:                    // 软件升级
                checkVersion();
                break;
            case R.id.textCacheClean:                   // 清除缓存
                onCacheCleanClickEvent();
                break;
            case R.id.textLogout:                       // 注销登录
                onLogoutClickEvent();
                break;
            default:
                break;
        }
    }

    /**
     * Sends the new reminder flag. The local cache is updated only when the server reports
     * success; on any other outcome the checkbox keeps the user's choice even though the cache
     * does not.
     */
    private void sendRequestPermission(int flag) {
        JsonPermissionEdit requestJson = new JsonPermissionEdit(flag);
        final int f = flag;

        requestJson.sendRequest(new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                BaseResponse response = JsonUtils.string2Obj(content, BaseResponse.class);
                // A response that cannot be parsed is ignored without any message.
                if (response != null) {
                    if (response.isNeedLogin()) {
                        // need relogin.
                        showReLoginDialog();
                    } else if (response.isSucessed()) {
                        // Stores true only for flag 1, matching the mapping used when the request
                        // was built.
                        IMApplication.savePermissonState(f == 1);
                    } else if (!TextUtils.isEmpty(response.msg)) {
                        ToastUtil.show(SettingActivity.this, response.msg);
                    }
                }
            }
        });
    }

    /**
     * Shape of the permission-query reply: the BaseResponse status fields plus a data object.
     */
    private class GetPermissonResponse extends BaseResponse {
        public GetPermissonResponseData data;
    }

    private class GetPermissonResponseData {
        /**
         * The reminder switch is read from the JSON key night_reminder_time. The four bind fields
         * below use 0 for not bound; any other value shows the unbind text.
         */
        @SerializedName("night_reminder_time")
        public int flag;
        public int weibo;
        public int qq;
        public int renren;
        public int weixin;
    }

    /**
     * Loads the switch and all four bind states. It is also called after each successful bind so
     * the labels and tags are refreshed from the server.
     */
    private void sendRequestGetPermisson() {
        JsonPermission requestJson = new JsonPermission();
        requestJson.sendRequest(new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // An empty body is taken to mean the switch is off; the bind labels are left as
                // they are.
                if (TextUtils.isEmpty(content)) {
                    mCheckBox.setChecked(false);
                    isFirst = false;
                } else {
                    GetPermissonResponse response = JsonUtils.string2Obj(content, GetPermissonResponse.class);
                    // The body is handled only if it carries data or asks for re-login. A body
                    // without data is just marked as loaded.
                    if ((response != null) && (response.data != null || response.isNeedLogin())) {
                        if (response.isNeedLogin()) {
                            // need relogin.
                            showReLoginDialog();
                            // A parsed reply with data that is neither successful nor asks for
                            // re-login leaves isFirst unchanged.
                            isFirst = false;
                        } else if (response.isSucessed()) {
                            // This setChecked can fire the listener while isFirst is still true;
                            // that callback is the one ignored, so loading does not send an edit
                            // back.
                            mCheckBox.setChecked(response.data.flag == 1);
                            IMApplication.savePermissonState(response.data.flag == 1);

                            // The label text and the tag come from the same server value; the tag
                            // is what getBindStatus compares with 1. For example, weibo=1 shows
                            // un_bind and makes clicks on the row do nothing.
                            mTvWeibo.setText(response.data.weibo == 0 ? R.string.bind : R.string.un_bind);
                            mTvWeibo.setTag(response.data.weibo );
                            mWeiXinIsBindView.setText(response.data.weixin == 0? R.string.bind:R.string.un_bind);
                            mWeiXinIsBindView.setTag(response.data.weixin);
                            mTvTencent.setText(response.data.qq == 0 ? R.string.bind : R.string.un_bind);
                            mTvTencent.setTag(response.data.qq);
                            mTvRenren.setText(response.data.renren == 0 ? R.string.bind : R.string.un_bind);
                            mTvRenren.setTag(response.data.renren);
                            isFirst = false;
                        }
                    } else {
                        isFirst = false;
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String content) {
                super.onFailure(statusCode, content);
                // On a failed query the switch keeps its current state, but later user changes are
                // still sent.
                isFirst = false;
            }
        });
    }

    /**
     * 注销/登出
     */
    private void onLogoutClickEvent() {
        // Logout runs only after the user confirms in the dialog.
        DialogUtils.showDialog("", getString(R.string.alert_dialog_exit), true,
                "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The logout request is created before any local session state below is cleared;
                // its response is not examined.
                sendRequestLogout();

                Log.i(TAG, "清除缓存....");
                IMApplication.clearCache();
                AccessTokenKeeper.clear(SettingActivity.this);
                // The ORM helper is released here, before the activity stack is torn down and the
                // login screen starts.
                OrmHelper.getInstance().release();

                Log.i(TAG, "注销百度推送服务...");
                PushManager.unbind(IMApplication.getContext());
                PushManager.stopWork(IMApplication.getContext());
                BaiduPushUtils.setBind(SettingActivity.this, false);

                // Other activities are finished first, and this one only after LoginActivity is
                // started, so the task is not left empty in between.
                BaseActivity.finishAllExceptSettingActivity();
                // The sync timer is stopped before its static counters and lists are reset, so the
                // next login starts from zero counts and empty lists.
                SyncThread.getInstance().stopTimerSchedule();
                SyncThread.blogCommentCount = 0;
                SyncThread.blogCount = 0;
                SyncThread.newVisitorCount = 0;
                SyncThread.noticeSystem = 0;
                SyncThread.notice = 0;
                SyncThread.noticeTrend = 0;
                SyncThread.friendRequestList.clear();
                SyncThread.mobileContactList.clear();
                SyncThread.chatCountMap.clear();
                SyncThread.weiboFriendList.clear();

                Log.i(TAG, "跳转到登录界面....");
                enterLoginActivity();
                finish();
            }
        }, SettingActivity.this, false, false, true);
    }

    /**
     * 清除缓存
     */
    private void onCacheCleanClickEvent() {
        // After confirmation, empties the log, image and cache directories, then wipes stored chat
        // messages.
        DialogUtils.showDialog("", getString(R.string.alert_dialog_cache_clean), true,
                "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each directory is deleted with its contents and then recreated empty, so code
                // that writes into these paths later still finds them.
                FileUtils.recursionDeleteFile(new File(FilesCommon.getLogDir()));
                FileUtils.makeDirs(FilesCommon.getLogDir());

                FileUtils.recursionDeleteFile(new File(FilesCommon.getImageDir()));
                FileUtils.makeDirs(FilesCommon.getImageDir());

                FileUtils.recursionDeleteFile(new File(FilesCommon.getCacheDir()));
                FileUtils.makeDirs(FilesCommon.getCacheDir());

                // Runs on the click thread right after the file deletion; the toast is shown
                // whatever clearChatHistory caught.
                clearChatHistory();

                ToastUtil.show(SettingActivity.this, R.string.toast_cache_clean_successed);
            }
        }, SettingActivity.this, false, false, true);
    }

    /**
     * Sends the logout request without checking its response; the handler only does its default
     * processing.
     */
    private void sendRequestLogout() {
        JsonLogout logoutJson = new JsonLogout();
        logoutJson.sendRequest(new IMJsonHttpHandler());
    }

    /**
     * 修改密码
     */
    private void onPasswordClickEvent() {
        Intent intent = new Intent();
        intent.setClass(this, PasswordModifyActivity.class);
        startActivity(intent);
    }

    /**
     * 用户反馈
     */
    private void onFeedbackClickEvent() {
        Intent intent = new Intent();
        intent.setClass(this, FeedbackActivity.class);
        startActivity(intent);
    }

    /**
     * The no_anim extra is passed to LoginActivity under that key.
     */
    private void enterLoginActivity() {
        Intent intent = new Intent();
        intent.setClass(SettingActivity.this, LoginActivity.class);
        intent.putExtra("no_anim", true);
        startActivity(intent);
    }

    /**
     * Clears the MessageInfo table and the last-message records inside one ORMLite transaction,
     * then closes the connection source and the helper.
     */
    private void clearChatHistory() {
        final OrmHelper dbHelper = OrmHelper.getInstance();
        final ConnectionSource cs = dbHelper.getConnectionSource();
        try {
            // callInTransaction commits if call returns normally and rolls back if it throws, so
            // the message table and the last-message data are cleared together or not at all.
            TransactionManager.callInTransaction(cs, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    TableUtils.clearTable(cs, MessageInfo.class);
                    new ChatDao(SettingActivity.this).clearLastMsg();
                    return null;
                }
            });
        } catch (SQLException e) {
            // A failed transaction is only printed; the caller still shows the success toast.
            e.printStackTrace();
        } finally {
            // The finally block closes the connection source and then the helper even when the
            // transaction failed.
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

    //-----------------------------------App升级的相关操作-----------------------------------\\
    private void checkVersion()  {
        // Without a network the update check does nothing and gives no feedback.
        if (NetUtils.isNetworkWell(this)) {
            sendRequestUpdate();
        }
    }

    private void sendRequestUpdate() {
        JsonAppVersion requestJson = new JsonAppVersion();
        requestJson.sendRequest(new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                Map<String, Object> map = JsonUtils.string2Map(content);
                if (map != null) {
                    // Field v holds the newest version code from the server and is compared with
                    // the installed versionCode.
                    long versionCode = MapUtils.getValue(map, "v");
                    int curVersionCode = DeviceUtils.getAppVersionCode(IMApplication.getContext(), getPackageName());
                    // Equal counts as up to date. For example, v=12 with installed 12 shows the
                    // toast, while v=13 goes on to read the download link.
                    if (versionCode <= curVersionCode) {
                        Log.i(TAG, "App版本检测,当前已经是最新版本!versionCode=" + versionCode + ", currentCode=" + curVersionCode);
                        ToastUtil.show(SettingActivity.this, "当前已经是最新版本!");
                        return;
                    }

                    final String url = MapUtils.getStringValue(map, "link");
                    // A newer version without a link is only logged; the user sees nothing.
                    if (TextUtils.isEmpty(url)) {
                        Log.i(TAG, "App版本检测,接口返回的下载地址为空!");
                        return;
                    }

                    AlertDialog.Builder alert = new AlertDialog.Builder(SettingActivity.this);
                    alert.setTitle("软件升级").setMessage("发现新版本,建议立即更新使用.")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // On confirm, the app name resource id and the URL are handed
                                    // to AppUpgradeService, which performs the download.
                                    Intent updateIntent = new Intent(SettingActivity.this, AppUpgradeService.class);
                                    updateIntent.putExtra("titleId", R.string.app_name);
                                    updateIntent.putExtra("url", url);
                                    startService(updateIntent);
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.create().show();
                }
            }
        });
    }

    //-----------------------------------微博的相关操作-----------------------------------\\
    private static final int LOGIN_SINA = 1021;     // 新浪微博授权
    /**
     * Message codes for mHandler: each marks a finished authorization whose token is ready to be
     * bound on the server.
     */
    private static final int LOGIN_TENCENT = 1011;  // 腾讯QQ授权
    private static final int LOGIN_RENREN = 1031;   // 人人网授权
    /**
     * Sina token, loaded lazily from AccessTokenKeeper or replaced by AuthListener. The LOGIN_SINA
     * message reads this field, so it must be set before that message is sent.
     */
    private Oauth2AccessToken mAccessToken;
    private WeiboAuth mWeiboAuth;
    /**
     * Created on the first authorization that needs SSO; onActivityResult forwards results to it
     * only after it exists.
     */
    private SsoHandler mSsoHandler;
    private TextView mTvWeibo, mTvTencent, mTvRenren, mWeiXinIsBindView;

    IWXAPI mWXApi;

    /**
     * Bind requests are posted through this handler, so they run in a later handler pass and not
     * inside the authorization callback.
     */
    private IMHandler<SettingActivity> mHandler = new IMHandler<SettingActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOGIN_SINA:
                    // Uses whatever token the field holds when the message is handled: uid, token
                    // string and expiry time.
                    if (null != mAccessToken) {
                        sendRequestWeiBoBind(mAccessToken.getUid(), mAccessToken.getToken(),
                                mAccessToken.getExpiresTime());
                    }
                    break;

                case LOGIN_TENCENT:
                    // The QQ token comes from the static mQQAuth and not from mTencent; a null
                    // auth or token sends nothing.
                    if (mQQAuth != null) {
                        QQToken token = mQQAuth.getQQToken();
                        if (token != null) {
                            sendRequestQQBind(token.getOpenId(), token.getAccessToken());
                        }
                    }
                    break;

                case LOGIN_RENREN:
                    break;

                default:
                    break;
            }
        }
    };

    private void loginSina(){
        // Reuses a stored valid Sina token if it has not expired; otherwise starts SSO
        // authorization, whose result arrives in AuthListener.
        if (mWeiboAuth == null) {
            // 第一步初始化sdk:WeiboAuth
            mWeiboAuth = new WeiboAuth(SettingActivity.this, "YOUR_SINA_APP_KEY",
                    "https://api.weibo.com/oauth2/default.html",
                    "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        }

        // The stored token is read only when the field is empty, so a token from an earlier
        // authorization in this activity takes priority.
        if (mAccessToken == null) {
            mAccessToken = AccessTokenKeeper.readAccessToken(this);
        }

        // With no token, expTime is 0, so the time check below can never pass.
        long expTime = mAccessToken == null ? 0 : mAccessToken.getExpiresTime();
        Log.i(TAG, "hasAccessToken=" + (mAccessToken != null) + ", currentTime=" + System.currentTimeMillis());
        // Both the SDK session check and an explicit expiry check must pass. For example, an
        // expiry one second in the past falls through to a new authorization.
        if (mAccessToken != null && mAccessToken.isSessionValid() && (System.currentTimeMillis()) <= expTime) {
            // 已授权且未过期, 直接向服务器申请绑定新浪微博
            mHandler.sendEmptyMessage(LOGIN_SINA);

        } else {
            // One SsoHandler is kept per activity so onActivityResult can hand it the result of
            // the authorization it started.
            if (mSsoHandler == null) {
                mSsoHandler = new SsoHandler(SettingActivity.this, mWeiboAuth);
            }

            // 第二步: 使用sso授权
            mSsoHandler.authorize(new AuthListener());
        }
    }

    /**
     * 微博认证授权回调类。
     */
    class AuthListener implements WeiboAuthListener {
        /**
         * Parses the returned bundle into the shared mAccessToken; a valid token is saved and
         * bound, an invalid one only produces a toast.
         */
        @Override
        public void onComplete(Bundle values) {
            // 第三步: 解析授权结果, 有效则请求绑定
            Log.i(TAG, "loginSina()--->新浪微博授权成功......");
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            if (mAccessToken.isSessionValid()) {
                // 保存令牌并进行绑定
                AccessTokenKeeper.writeAccessToken(SettingActivity.this, mAccessToken);
                Toast.makeText(SettingActivity.this, R.string.weibosdk_demo_toast_auth_success, Toast.LENGTH_SHORT)
                .show();
                mHandler.sendEmptyMessage(LOGIN_SINA);
            } else {
                // When the token is invalid but the bundle carries a code, the code is added to
                // the failure toast text.
                String code = values.getString("code");
                String message = getString(R.string.weibosdk_demo_toast_auth_failed);
                if (!TextUtils.isEmpty(code)) {
                    message = message + "\nObtained the code: " + code;
                    Log.i("AuthListener", "code received");
                }

                Toast.makeText(SettingActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onCancel() {
            // Cancel and error only inform the user; nothing is sent to the server.
            Log.i(TAG, "loginSina()--->新浪微博授权取消......");
            Toast.makeText(SettingActivity.this, R.string.weibosdk_demo_toast_auth_canceled, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Log.i(TAG, "loginSina()--->新浪微博授权发生异常......");
            Toast.makeText(SettingActivity.this, "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 登录腾讯开放平台
     *
     */
    public static QQAuth mQQAuth;
    /**
     * mQQAuth is static and shared by all instances, while this Tencent instance belongs to the
     * activity. Both are created on first use and reused after that.
     */
    private Tencent mTencent;

    /**
     * Binds directly when the Tencent session is already valid; otherwise opens the QQ login with
     * scope all and binds from its completion callback.
     */
    private void loginTencent() {
        if (mQQAuth == null) {
            mQQAuth = QQAuth.createInstance("YOUR_QQ_APP_ID", IMApplication.getContext());
        }

        if (mTencent == null) {
            mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", IMApplication.getContext());
        }

        if (mTencent.isSessionValid()) {
            // 已授权, 直接请求绑定
            mHandler.sendEmptyMessage(LOGIN_TENCENT);
        } else {
            IUiListener authListener = new IUiListener() {
                @Override
                public void onCancel() {
                    Log.i(TAG, "onCancel()--->取消授权......");
                }

                @Override
                public void onComplete(Object arg0) {
                    // The completion callback reads the openId from mQQAuth, the same object the
                    // LOGIN_TENCENT case reads.
                    Log.i(TAG, "onComplete()--->授权成功......openId=" + mQQAuth.getQQToken().getOpenId());
                    mHandler.sendEmptyMessage(LOGIN_TENCENT);
                }

                @Override
                public void onError(UiError arg0) {
                    // Cancel and error are only logged; the label and tag stay as they were.
                    Log.i(TAG, "onError()--->授权失败......");
                }
            };

            // 通过IUiListener接收授权结果
            mTencent.login(this, "all", authListener);
        }
    }

    /**
     * 取得绑定状态
     *
     * @param tv : 绑定状态显示的文本框
     *
     * @return 0 : 未绑定. 1 : 已绑定.
     */
    private int getBindStatus(View tv) {
        // Starts at 0 so that a null view or a missing tag reads as not bound.
        int flag = 0;
        if (tv != null) {
            Object tag = tv.getTag();
            // Only an Integer tag counts; any other tag type gives 0. Callers compare the result
            // with 1 only.
            flag = tag == null ? 0 : (tag instanceof Integer ? (Integer) tag : 0);
        }

        return flag;
    }

    /**
     * 发送请求将新浪微博绑定至服务器
     *
     * @param uid
     * @param token
     * @param expiration
     */
    private void sendRequestWeiBoBind(String uid, String token, long expiration) {
        // JsonBindWeiBo takes the token first and then the uid, the reverse of this method's
        // parameter order.
        JsonBindWeiBo requestJson = new JsonBindWeiBo(token, uid, expiration);
        requestJson.sendRequest(new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                Map<String, Object> map = JsonUtils.string2Map(content);
                if (map != null) {
                    // Any server message is shown whatever the code.
                    String msg = MapUtils.getStringValue(map, "msg");
                    if (!TextUtils.isEmpty(msg)) {
                        ToastUtil.show(SettingActivity.this, msg);
                    }

                    // Only code 200 triggers a reload; the labels then change through
                    // sendRequestGetPermisson and not directly here.
                    long code = MapUtils.getValue(map, "code");
                    if (200L == code) {
                        sendRequestGetPermisson();
                    }
                }
            }
        });
    }

    /**
     * 发送请求将QQ绑定至服务器
     *
     * @param openId
     * @param accessToken
     */
    private void sendRequestQQBind(String openId, String accessToken) {
        // Same response handling as the Weibo bind; JsonBindQQ takes the access token before the
        // openId.
        JsonBindQQ requestJson = new JsonBindQQ(accessToken, openId);
        requestJson.sendRequest(new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                Map<String, Object> map = JsonUtils.string2Map(content);
                if (map != null) {
                    String msg = MapUtils.getStringValue(map, "msg");
                    if (!TextUtils.isEmpty(msg)) {
                        ToastUtil.show(SettingActivity.this, msg);
                    }

                    long code = MapUtils.getValue(map, "code");
                    if (200L == code) {
                        sendRequestGetPermisson();
                    }
                }
            }
        });
    }

    /**
     * 发送请求将人人网绑定至服务器
     *
     * @param mackKey
     * @param accessToken
     */
    private void sendRequestRenrenBind(String mackKey, String accessToken) {
        // Same response handling as the other binds; the constructor takes the access token before
        // mackKey.
        JsonBindRenRen requestJson = new JsonBindRenRen(accessToken, mackKey);
        requestJson.sendRequest(new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                Map<String, Object> map = JsonUtils.string2Map(content);
                if (map != null) {
                    String msg = MapUtils.getStringValue(map, "msg");
                    if (!TextUtils.isEmpty(msg)) {
                        ToastUtil.show(SettingActivity.this, msg);
                    }

                    long code = MapUtils.getValue(map, "code");
                    if (200L == code) {
                        sendRequestGetPermisson();
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 微博SSO授权回调
        if (mSsoHandler != null) {
            // The Weibo SDK delivers its SSO result through onActivityResult, so without this
            // forwarding AuthListener would not receive the authorization.
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
}
