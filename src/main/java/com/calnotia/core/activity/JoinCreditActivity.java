/*
 * Credit-building screen that shows whether the profile, mobile, email and real-name checks are
 * done and lets the user open the screen for each unfinished one. Status comes from a JsonRealName
 * request, sent on creation and again when email verification returns RESULT_OK. The response sets
 * each status text and chooses each row's click handler: verified rows get a null listener, and
 * unverified ones route to onClick, which opens the matching screen. The profile row is always
 * clickable, and two shortcuts open a home tab or the skill-tag editor.
 */
package com.calnotia.core.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.user.UserInfoEditActivity;
import com.calnotia.core.activity.user.UserSkillTAGActivity;
import com.calnotia.core.activity.user.VertificationActivity;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonRealName;
import com.calnotia.core.model.JsonResponse;
import com.calnotia.core.model.RealNameData;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.ToastUtil;

public class JoinCreditActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Lets onActivityResult recognise the return from EmailVerifyActivity and refresh the
     * statuses.
     */
    private static final int REQUEST_CODE_EMAIL = 10201;

    /**
     * Only mLlInfo gets a listener at setup; the mobile, email and real-name rows get theirs only
     * from the server response.
     */
    private LinearLayout mLlInfo, mLlMobile, mLlEmail, mLlRealName;
    private TextView mTvInfo, mTvMobile, mTvEmail, mTvRealName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_credits);

        setPageTitle(R.string.build_credits);

        findViews();
        sendRequestRealName();
    }

    private void findViews() {
        // Renders the two headings bold through the paint's fake-bold flag.
        final TextView tv1 = (TextView) this.findViewById(R.id.blod1);
        tv1.getPaint().setFakeBoldText(true);
        final TextView tv2 = (TextView) this.findViewById(R.id.blod2);
        tv2.getPaint().setFakeBoldText(true);
        mLlInfo = (LinearLayout) findViewById(R.id.ll_info);
        mLlMobile = (LinearLayout) findViewById(R.id.ll_mobile);
        mLlEmail = (LinearLayout) findViewById(R.id.ll_email);
        mLlRealName = (LinearLayout) findViewById(R.id.ll_real_name);

        mTvInfo = (TextView) findViewById(R.id.tv_info);
        mTvMobile = (TextView) findViewById(R.id.tv_state_mobile);
        mTvEmail = (TextView) findViewById(R.id.tv_state_email);
        mTvRealName = (TextView) findViewById(R.id.tv_real_name);

        // Until the status request succeeds, taps on the other three rows do nothing, which is
        // also the case when the device is offline.
        mLlInfo.setOnClickListener(this);

        //跳转到首页第3个标签页
        findViewById(R.id.userChat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(),HomeActivity.class);
                intent.putExtra("tabIndex",2);
                startActivity(intent);
                finish();
            }
        });

        //立即添加技能标签
        findViewById(R.id.userSkill).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), UserSkillTAGActivity.class);
                intent.putExtra("user_id", IMApplication.getUserId_2());
                startActivity(intent);
            }
        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_info:
                updateUserAction("完善个人资料");
                enterUserDetailActivity();
                break;

            case R.id.ll_mobile:
                updateUserAction("手机验证");
                enterMobileVerifyActivity();
                break;

            case R.id.ll_email:
                updateUserAction("邮箱验证");
                enterEmailVerifyActivity();
                break;

            case R.id.ll_real_name:
                updateUserAction("实名认证");
                enterVertificationActivity();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled, and super.onActivityResult is called only for them.
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQUEST_CODE_EMAIL:
                    sendRequestRealName();
                    break;
                default:
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void sendRequestRealName() {
        // When offline, a toast is shown, no request is sent and the rows keep their layout
        // defaults.
        if (!NetUtils.isNetworkWell(this)) {
            ToastUtil.show(this, R.string.net_error);
            return;
        }

        new JsonRealName().sendRequest(new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // The TypeToken keeps the generic RealNameData type, so response.data is parsed
                // into that class.
                JsonResponse<RealNameData> response = JsonUtils.string2Obj(content, new TypeToken<JsonResponse<RealNameData>>(){});
                if (response != null && response.data != null) {
                    // A state of 1 counts as done, and any other value is shown as not done.
                    mTvInfo.setText(response.data.isCompleted == 1 ? R.string.complted : R.string.no_complet);
                    mTvMobile.setText(response.data.mobileVerifyState == 1 ? R.string.user_verifyed : R.string.user_verify_no);
                    // Example: mobileVerifyState 1 shows the verified text and clears the
                    // listener, so the row is inert; 0 shows the unverified text, and a tap opens
                    // MobileVerifyActivity.
                    mLlMobile.setOnClickListener(response.data.mobileVerifyState == 1 ? null : JoinCreditActivity.this);
                    mTvEmail.setText(response.data.emailVerifyState == 1 ? R.string.user_verifyed : R.string.user_verify_no);
                    mLlEmail.setOnClickListener(response.data.emailVerifyState == 1 ? null : JoinCreditActivity.this);
                    mTvRealName.setText(response.data.verifyState == 1 ? R.string.user_verifyed : R.string.user_verify_no);
                    mLlRealName.setOnClickListener(response.data.verifyState == 1 ? null : JoinCreditActivity.this);
                }


            }
        });
    }

    //实名验证界面
    private void enterVertificationActivity() {
        Intent intent = new Intent();
        intent.setClass(this, VertificationActivity.class);
        startActivity(intent);
    }

    //个人资料编辑界面
    private void enterUserDetailActivity() {
        Intent intent = new Intent();
        intent.putExtra("userId", IMApplication.getUserId_2());
        intent.setClass(this, UserInfoEditActivity.class);
        startActivity(intent);
    }

    //邮箱验证界面
    private void enterEmailVerifyActivity() {
        Intent intent = new Intent();
        intent.setClass(this, EmailVerifyActivity.class);
        // Forwards the email address this activity was started with.
        intent.putExtra("email_address", getEmail());
        // Started for a result so a successful return triggers sendRequestRealName again.
        startActivityForResult(intent, REQUEST_CODE_EMAIL);
    }

    //手机号码认证
    protected void enterMobileVerifyActivity() {
        Intent intent = new Intent();
        intent.setClass(this, MobileVerifyActivity.class);
        startActivity(intent);
    }

    /**
     * Returns "" only when there is no intent; if the extra is missing, getStringExtra gives null.
     */
    private String getEmail() {
        String email = "";
        Intent intent = getIntent();
        if (intent != null) {
            email = intent.getStringExtra("email_address");
        }
        return email;
    }

}
