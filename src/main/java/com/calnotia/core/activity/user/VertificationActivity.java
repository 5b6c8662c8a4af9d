/*
 * Shows and submits the user's real-name verification. Each onResume fetches the current state
 * from the server, fills the mobile, email and profile rows, and enables or locks the photo and
 * submit controls according to the returned status. Taking an ID or business-card photo goes
 * through the inherited camera flow: mPhotoType records which image slot the result belongs to,
 * and onActivityResult stores the file path as that ImageView's tag. Submission reads those tags
 * back, compresses both images and sends them with the explanation text, and a successful reply
 * closes the screen.
 */
package com.calnotia.core.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.EmailVerifyActivity;
import com.calnotia.core.activity.ImageSelectActivity;
import com.calnotia.core.activity.MobileVerifyActivity;
import com.calnotia.core.common.FilesCommon;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonRealName;
import com.calnotia.core.http.json.JsonRealNameUpdate;
import com.calnotia.core.model.JsonResponse;
import com.calnotia.core.model.RealNameData;
import com.calnotia.core.utils.DialogUtils;
import com.calnotia.core.widget.CustomDialog;
import com.evvilio.common.utils.ImageUtils;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.ToastUtil;

import java.io.File;

public class VertificationActivity extends ImageSelectActivity implements View.OnClickListener {

    private static final String TAG = VertificationActivity.class.getSimpleName();

    /**
     * Tag values for mPhotoType, also returned as the image file prefix by getImagePrefix; CARD
     * selects mImgCard, while any other value, including empty, selects mImgIdCard.
     */
    private static final String PHOTO_TYPE_PASSPORT = "passport";
    private static final String PHOTO_TYPE_CARD = "card";

    /**
     * Holds the verification explanation; it is filled from the server and changed only through
     * the dialog wired up in addEditVertInfo.
     */
    private EditText mVertInfo;
    private LinearLayout mLlInfo;
    private LinearLayout mLlMobile;
    private LinearLayout mLlEmail;
    private LinearLayout mLlIdCard, mLlCard;

    private TextView mTvInfo;
    private TextView mTvStateMobile;
    private TextView mTvStateEmail;

    private ImageView mImgIdCard, mImgCard;

    private TextView mBtnCommit;

    private TextView mTvFailedReason;

    /**
     * Which photo slot the next camera result fills; it is reset to empty after each result with
     * request code 10.
     */
    private String mPhotoType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        setPageTitle(R.string.user_verify);

        findViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching here rather than in onCreate re-reads the verified states after returning from
        // the mobile, email or profile screens.
        sendRequestRealName();
    }

    private void findViews() {

        mLlInfo = (LinearLayout) findViewById(R.id.ll_info);
        mLlMobile = (LinearLayout) findViewById(R.id.ll_mobile);
        mLlEmail = (LinearLayout) findViewById(R.id.ll_email);
        mLlIdCard = (LinearLayout) findViewById(R.id.ll_id_card);
        mLlCard = (LinearLayout) findViewById(R.id.ll_card);
        mTvInfo = (TextView) findViewById(R.id.tv_info);
        mTvStateMobile = (TextView) findViewById(R.id.tv_state_mobile);
        mTvStateEmail = (TextView) findViewById(R.id.tv_state_email);
        mImgIdCard = (ImageView) findViewById(R.id.img_id_card);
        mImgCard = (ImageView) findViewById(R.id.img_card);
        mBtnCommit = (TextView) findViewById(R.id.btn_commit);
        mTvFailedReason = (TextView) findViewById(R.id.tv_failed_reason);
        mVertInfo = (EditText) findViewById(R.id.tv_vert);

        // Only the profile row gets a listener here; the other rows are wired in the fetch
        // callback according to the server state.
        mLlInfo.setOnClickListener(this);
    }

    /**
     * Makes a tap on the explanation field open an edit dialog; this is called only when the
     * status is 0 or 2, so a pending or other status never installs this listener.
     */
    void addEditVertInfo() {

        mVertInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                DialogUtils.showEditTextDialog(v.getContext(), new CustomDialog.OnClickListener() {
                            @Override
                            public void onClick(View dialog, String text) {

                                // The upper bound counts the raw text, spaces included; for
                                // example, a 16-character entry shows the toast and the field
                                // keeps its previous value. The lower bound of 2 is enforced only
                                // on submit.
                                if (text.length() > 15) {
                                    ToastUtil.show(IMApplication.getContext(), "认证说明字数不能大于15个字");
                                } else {
                                    mVertInfo.setText(text);
                                }
                            }
                        }, "请输入认证说明","请填写真实信息，示例：公司+职位（2-15字）认证通过后会显示",
                        "发送","示例：合伙人APP创始人",
                        mVertInfo.getText().toString());
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_info:
                updateUserAction("100%完善个人资料");
                enterUserDetailActivity();
                break;
            case R.id.ll_mobile:
                updateUserAction("手机验证");
                enterMobileVerifyActivity();
                break;
            case R.id.ll_email:
                updateUserAction("邮箱验证");
                enterEmailVerifyActivity(getEmail());
                break;
            case R.id.ll_id_card:
                updateUserAction("拍摄并上传身份证");
                openCamera();
                // The slot type set here is what onActivityResult reads to choose the preview view
                // when the result arrives.
                mPhotoType = PHOTO_TYPE_PASSPORT;
                break;
            case R.id.ll_card:
                updateUserAction("拍摄并上传名片");
                openCamera();
                mPhotoType = PHOTO_TYPE_CARD;
                break;
            case R.id.btn_commit:
                updateUserAction("提交实名认证");
                sendRequestUpdateRealName();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK, so cancelled or failed results, for any request code, skip all
        // handling including the superclass call.
        if (-1 == resultCode) {
            switch (requestCode) {
                case 10:

                    // mFileUri comes from the superclass; an empty path skips the preview, but
                    // mPhotoType is still cleared below.
                    String path = mFileUri == null ? "" : mFileUri.getPath();
                    if (!TextUtils.isEmpty(path)) {
                        Log.i(TAG, "onActivityResult()--->mImgCard=" + mImgCard + ", mImgIdCard=" + mImgIdCard);

                        ImageView imgView = PHOTO_TYPE_CARD.equals(mPhotoType) ? mImgCard : mImgIdCard;
                        Log.i(TAG, "onActivityResult()--->imgView=" + imgView);

                        // The tag keeps the local file path for getImagePath at submit time, while
                        // the preview itself loads from the URI string.
                        imgView.setTag(path);

                        String uri = mFileUri == null ? "" : mFileUri.toString();
                        Log.i(TAG, "onActivityResult()--->mPhotoType=" + mPhotoType + ", uri=" + uri);

                        IMApplication.loadImage(uri, imgView);
                    }
                    mPhotoType = "";
                    break;

                // Nothing is done with the email result here; the email state is re-read by the
                // fetch in onResume.
                case REQUEST_CODE_EMAIL:
                    break;

                default:
                    break;
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void sendRequestRealName() {
        // Without network the request is skipped and the screen keeps whatever values it last
        // showed.
        if (!NetUtils.isNetworkWell(VertificationActivity.this)) {
            ToastUtil.show(VertificationActivity.this, R.string.net_error);
            return;
        }

        new JsonRealName().sendRequest(new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String responseInfo) {
                super.onSuccess(responseInfo);

                JsonResponse<RealNameData> response = JsonUtils.string2Obj(responseInfo, new TypeToken<JsonResponse<RealNameData>>() {
                });
                // A reply that cannot be parsed, or one without data, leaves every view unchanged.
                if (response == null || response.data == null) {
                    return;
                }

                //认证说明
                mVertInfo.setText(TextUtils.isEmpty(response.data.explainName)?"":response.data.explainName);

                mTvStateMobile.setText(response.data.mobileVerifyState == 1
                        ? R.string.user_verifyed
                        : R.string.user_verify_no);
                // A verified row gets a null listener so tapping it does nothing; an unverified
                // row opens its verify screen through onClick.
                mLlMobile.setOnClickListener(
                        response.data.mobileVerifyState == 1
                                ? null
                                : VertificationActivity.this);

                mTvStateEmail.setText(response.data.emailVerifyState == 1
                        ? R.string.user_verifyed
                        : R.string.user_verify_no);
                mLlEmail.setOnClickListener(
                        response.data.emailVerifyState == 1
                                ? null
                                : VertificationActivity.this);

                mTvInfo.setText(response.data.isCompleted == 1
                        ? R.string.complted
                        : R.string.no_complet);

                //认证失败原因
                if(!TextUtils.isEmpty(response.data.reason)) {
                    // The reason view is shown only when a reason exists; status 2 wraps it in the
                    // failure template via String.format, status 1 shows it as is, and any other
                    // status leaves the text unset.
                    mTvFailedReason.setVisibility(View.VISIBLE);
                    if(response.data.status == 2) { //认证失败
                        String failedReason = getString(R.string.verify_failed_reason);
                        failedReason = String.format(failedReason, response.data.reason);
                        mTvFailedReason.setText(failedReason);
                    } else if(response.data.status == 1) {
                        mTvFailedReason.setText(response.data.reason);
                    }
                }

                // Status 0 or 2 allows a new submission, so both photo rows, the commit button and
                // the explanation editor become active. Status 1 locks them and shows the stored
                // images; any other status clears only the commit listener and also shows the
                // stored images.
                if (response.data.status == 0
                        || response.data.status == 2) {
                    mLlIdCard.setOnClickListener(VertificationActivity.this);
                    mLlCard.setOnClickListener(VertificationActivity.this);
                    mBtnCommit.setOnClickListener(VertificationActivity.this);
                    mBtnCommit.setText(R.string.real_name_commit);
                    addEditVertInfo();//添加认证说明
                } else if (response.data.status == 1) {
                    mBtnCommit.setText(R.string.verifing);
                    mBtnCommit.setOnClickListener(null);
                    mLlIdCard.setOnClickListener(null);
                    mLlCard.setOnClickListener(null);
                    // Server image URLs load straight into the previews without setting tags, so
                    // getImagePath still returns null for these views.
                    if (!TextUtils.isEmpty(response.data.passport)) {
                        IMApplication.loadImage(response.data.passport, mImgIdCard);
                    }
                    if (!TextUtils.isEmpty(response.data.card)) {
                        IMApplication.loadImage(response.data.card, mImgCard);
                    }
                } else {
                    mBtnCommit.setOnClickListener(null);
                    if (!TextUtils.isEmpty(response.data.passport)) {
                        IMApplication.loadImage(response.data.passport, mImgIdCard);
                    }
                    if (!TextUtils.isEmpty(response.data.card)) {
                        IMApplication.loadImage(response.data.card, mImgCard);
                    }
                }
            }
        });
    }

    private void sendRequestUpdateRealName() {
        if (!NetUtils.isNetworkWell(VertificationActivity.this)) {
            ToastUtil.show(VertificationActivity.this, R.string.net_error);
            return;
        }

        final String vertInfo = mVertInfo.getText().toString();
        // Whitespace-only text or text with fewer than two trimmed characters is rejected; for
        // example, " a " trims to "a" and fails.
        if (TextUtils.isEmpty(vertInfo.trim()) || vertInfo.trim().length() < 2) {
            ToastUtil.show(VertificationActivity.this, "认证说明必须在2-15个字之间");
            return;
        }

        // getImagePath returns null for a slot with no photo taken since the screen opened, and
        // that null goes to compress as is.
        File idCardfile = ImageUtils.compress(getImagePath(mImgIdCard), 200, FilesCommon.getImageDir(), 480, 800);
        File cardfile = ImageUtils.compress(getImagePath(mImgCard), 200, FilesCommon.getImageDir(), 480, 800);
        new JsonRealNameUpdate(idCardfile,cardfile,vertInfo).sendRequest(new IMJsonHttpHandler(){

            @Override
            public void onSuccess(String responseInfo) {
                super.onSuccess(responseInfo);
                JsonResponse<Object> response = JsonUtils.string2Obj(responseInfo, new TypeToken<JsonResponse<Object>>(){});

                // The server message is shown whether or not the update succeeded; only a
                // successful reply closes the screen.
                if(null != response) {
                if(!TextUtils.isEmpty(response.msg)) {
                    ToastUtil.show(VertificationActivity.this, response.msg);
                }

                if(response.isSuccessed()) {
                    finish();
                }
            }
            }

        });
    }

    @Override
    protected String getImagePrefix() {
        // Used by the superclass as the image name prefix; it is empty before any photo row has
        // been tapped and after each result with request code 10.
        return TextUtils.isEmpty(mPhotoType) ? "" : mPhotoType;
    }

    /**
     * Returns the local path that onActivityResult stored as the view's tag, or null when the view
     * is null or carries no String tag.
     */
    private String getImagePath(ImageView imageView) {
        String path = null;
        if (imageView != null) {
            Object object = imageView.getTag();
            if (object instanceof String) {
                path = (String) object;
            }
        }
        return path;
    }

    private void enterUserDetailActivity() {
        Intent intent = new Intent();
        intent.putExtra("userId", IMApplication.getUserId_2());
        intent.setClass(this, UserInfoEditActivity.class);
        startActivity(intent);
    }

    /**
     * Request code for the email screen; on success its result only reaches the superclass call in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_EMAIL = 10101;
    private void enterEmailVerifyActivity(String address) {
        Intent intent = new Intent();
        intent.setClass(this, EmailVerifyActivity.class);
        intent.putExtra("email_address", address);
        startActivityForResult(intent, REQUEST_CODE_EMAIL);
    }

    protected void enterMobileVerifyActivity() {
        Intent intent = new Intent();
        intent.setClass(this, MobileVerifyActivity.class);
        startActivity(intent);
    }

    /**
     * Forwards the address this screen was started with, under the same email_address extra; it is
     * null if that extra is absent and empty only when there is no intent.
     */
    private String getEmail() {
        Intent intent = getIntent();
        return intent != null ? intent.getStringExtra("email_address") : "";
    }
}
