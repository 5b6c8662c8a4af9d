/*
 * Shows four entries for finding or inviting people. Two entries open other screens. The other two
 * fetch an invite text from the server and share it through WeChat. onCreate binds the views and
 * their clicks, then registers the WeChat API object that sharing later uses. Every click first
 * records a user action line, then acts. For WeChat, the server reply goes to a listener that only
 * chooses between a chat and the timeline, so both share paths run the same request code.
 */
package com.calnotia.core.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.calnotia.core.R;
import com.calnotia.core.activity.chat.SinaWeiBoFriendListActivity;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonInviteMessage;
import com.calnotia.core.model.BaseResponse;
import com.evvilio.common.utils.JsonUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 添加好友-页面
 */
public class AddAcquaintancesUserListActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Each of these four rows sends its click to onClick in this activity.
     */
    private TextView mTvContact;
    private TextView mTvWeibo;
    private TextView mTvWeiXin;
    private TextView mTvWeiXinCircle;

    /**
     * Created in registerWX during onCreate. sendMsgToWX relies on it being set, which holds
     * because sendMsgToWX runs only after a server reply.
     */
    private IWXAPI mWXApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend_list);
        setPageTitle(R.string.add_acquaintances);
        findViews();
        init();
    }

    private void findViews() {
        mTvContact = (TextView) findViewById(R.id.tv_contact);
        mTvWeibo = (TextView) findViewById(R.id.tv_weibo);
        mTvWeiXin = (TextView) findViewById(R.id.tv_weixin);
        mTvWeiXinCircle = (TextView) findViewById(R.id.tv_weixin_circle);

        mTvContact.setOnClickListener(this);
        mTvWeibo.setOnClickListener(this);
        mTvWeiXin.setOnClickListener(this);
        mTvWeiXinCircle.setOnClickListener(this);
    }

    private void init() {
        registerWX();
    }

    @Override
    public void onClick(View v) {
        // Each branch logs its label through updateUserAction before acting. The two WeChat
        // branches differ only in the isTimeline flag passed to sendMsgToWX.
        switch (v.getId()) {
        case R.id.tv_contact:
            updateUserAction("从手机通讯录里找");
            enterMobileContactListActivity();
            break;
        case R.id.tv_weibo:
            updateUserAction("从新浪微博里找");
            enterSinaWeiBoFriendListActivity();
            break;
        case R.id.tv_weixin:
            updateUserAction("邀请微信好友");
            sendInviteMsg(new IWXOperationLisenter() {
                @Override
                public void sendToWX(String msg) {
                    sendMsgToWX(msg, false);
                }
            });
            break;

        case R.id.tv_weixin_circle:
            updateUserAction("发邀请到微信朋友圈");
            sendInviteMsg(new IWXOperationLisenter() {
                @Override
                public void sendToWX(String msg) {
                    sendMsgToWX(msg, true);
                }
            });
            break;

        default:
            break;
        }
    }

    /**
     * 微信相关操作
     */
    public interface IWXOperationLisenter {
        /**
         * Receives the invite text from the server reply; the caller decides where in WeChat it
         * goes.
         */
        public void sendToWX(String msg);
    };

    private void registerWX() {
        mWXApi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", true);
        mWXApi.registerApp("YOUR_WEIXIN_APP_ID");
    }

    /**
     * Wraps the text in a WeChat text message whose description repeats the text, and an empty or
     * null msg falls back to a fixed invite line. The transaction is the current time in
     * milliseconds. isTimeline true posts to the timeline, while false targets a chat session.
     */
    private void sendMsgToWX(String msg, boolean isTimeline) {
        WXTextObject textObject = new WXTextObject();
        textObject.text = TextUtils.isEmpty(msg) ? "合伙人邀请" : msg;
        WXMediaMessage mWXMediaMessage = new WXMediaMessage();
        mWXMediaMessage.mediaObject = textObject;
        mWXMediaMessage.description = textObject.text;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = mWXMediaMessage;
        req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline
                : SendMessageToWX.Req.WXSceneSession;
        mWXApi.sendReq(req);
    }

    /**
     * 发送邀请消息
     */
    private void sendInviteMsg(final IWXOperationLisenter lisenter) {
        // Asks the server for the invite text, and only onSuccess is handled here. An unparsable
        // reply is dropped and a login-required reply opens the re-login dialog. Only a successful
        // reply with a listener reaches sendToWX with info.msg.
        new JsonInviteMessage()
                .sendRequest(new IMJsonHttpHandler() {
                    @Override
                    public void onSuccess(String response) {
                        super.onSuccess(response);
                        BaseResponse info = JsonUtils.string2Obj(response,
                                BaseResponse.class);
                        if (info != null) {
                            if (info.isNeedLogin()) {
                                showReLoginDialog();
                            } else {
                                if (info.isSucessed() && lisenter != null) {
                                    lisenter.sendToWX(info.msg);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Both enter methods start the target screen with an explicit Intent and pass no extras.
     */
    private void enterMobileContactListActivity() {
        Intent intent = new Intent();
        intent.setClass(AddAcquaintancesUserListActivity.this,
                MobileContactListActivity.class);
        startActivity(intent);
    }

    private void enterSinaWeiBoFriendListActivity() {
        Intent intent = new Intent();
        intent.setClass(AddAcquaintancesUserListActivity.this,
                SinaWeiBoFriendListActivity.class);
        startActivity(intent);
    }

}
