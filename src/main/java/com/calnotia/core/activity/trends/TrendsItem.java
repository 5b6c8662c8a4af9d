/*
 * Renders one entry of an activity feed as a compound LinearLayout. setTrend, or setJsonData after
 * parsing JSON, first resets every reused child view. It then fills the header, a content line and
 * card chosen by the trend's type string, the like button, the liker names and up to four
 * comments. The bound Trend is kept in a field that every click handler reads. Like, unlike,
 * comment and delete requests post to the server and, on a code-200 reply, patch that Trend in
 * place and call setTrend again to redraw. Share buttons open a bottom popup whose listener builds
 * share text and links from the trend's project, need or microblog.
 */
package com.calnotia.core.activity.trends;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.ProjectModule.ProjectListActivity;
import com.calnotia.core.activity.ProjectModule.ProjectPageActivity;
import com.calnotia.core.db.dao.UserActionLineDao;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonNormalPost;
import com.calnotia.core.model.BehaveSimpleInfo;
import com.calnotia.core.model.JsonResponse;
import com.calnotia.core.utils.DialogUtils;
import com.calnotia.core.utils.NeedUtils;
import com.calnotia.core.utils.WeiboShare;
import com.calnotia.core.utils.WeixinShare;
import com.calnotia.core.widget.BigPicOnClickListener;
import com.calnotia.core.widget.CustomDialog;
import com.calnotia.core.widget.UserProfileClickListener;
import com.evvilio.common.data.BaseJsonMode;
import com.evvilio.common.utils.DateUtils;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.utils.ViewUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

/**
 * One instance can be bound many times, so every view a branch of setTrend may change has to be
 * reset at the start of setTrend.
 */
public class TrendsItem extends LinearLayout {

    /**
     * Caps how many comment rows setTrend draws; any further comments are reached through a
     * "查看更多回复" link.
     */
    private static int DEFAULT_COMMENT_SIZE = 4;

    /**
     * The Trend last passed to setTrend with a non-null value. All listeners read it, and the
     * request callbacks change its lists and counters in place before redrawing.
     */
    Trend trend;
    ImageView mHead;
    ImageView mVerify;
    TextView mName;
    TextView mContent;
    TextView mTextRemarkName;
    /**
     * A single card area shared by the project, user, need, shared-blog and picture layouts; each
     * load*Card method sets the visibility of the card parts it uses.
     */
    View mCard;
    TextView mTextTime;
    TextView mBtnUp;
    TextView btnComment;
    /**
     * Holds the microblog picture thumbnails; it is emptied and hidden at the start of every
     * setTrend.
     */
    LinearLayout mPicLayout;

    ImageView mCardLogo;
    ImageView mCardVerify;
    TextView mCardExpan;
    TextView mCardName;
    TextView mCardTv1;
    TextView mCardTv2;
    TextView mCardTv3;
    TextView mTags;

    /**
     * Created lazily by updateUserAction on first use.
     */
    protected UserActionLineDao mUserActionLineDao;
    /**
     * The re-login dialog, built once by showReLoginDialog and reused afterwards.
     */
    Dialog mDialog;

    /**
     * The share popup currently or last shown; showSharePopup replaces it on each call and the
     * share listeners dismiss it.
     */
    PopupWindow mSharePopup;

    /**
     * The one loading dialog shared by the like, unlike and comment-send requests; it is null when
     * nothing is showing.
     */
    private ProgressDialog mProgressDialog;

    RelativeLayout goodcomment;
    /**
     * The block that wraps the liker names and the comment rows; it is shown only when at least
     * one of the two has content.
     */
    View layoutcomment;

    /**
     * Like handler. It posts trend.good with type "up" and, on code 200, mirrors the change
     * locally so the row updates without reloading the whole feed.
     */
    View.OnClickListener mBtnUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showLoadingDialog(R.string.data_loading);
            new JsonNormalPost("trend.good",
                    new Pair<String, Object>("trend_id", trend.trendId), new Pair<String, Object>("type", "up"))
                    .sendRequest(new IMJsonHttpHandler() {
                        @Override
                        public void onSuccess(String json) {
                            super.onSuccess(json);
                            dismissLoadingDialog();
                            // The reply is parsed only for its code and msg; the msg is toasted in
                            // both branches.
                            BaseJsonMode response = JsonUtils.string2Obj(json, BaseJsonMode.class);
                            if (response.code == 200) {
                                ToastUtil.show(IMApplication.getContext(), response.msg);
                                // Local bookkeeping: the count goes up by one, and the current
                                // user is appended to goods so their nickname appears in the liker
                                // list.
                                trend.goodNum++;

                                TrendUserInfo tempUser = new TrendUserInfo();
                                tempUser.nickName = IMApplication.getUserNickName();
                                tempUser.imgUrl = IMApplication.getUserImgUrl();
                                // Ids from the server are Strings, so the numeric user id is
                                // turned into a String here to match the unlike handler's
                                // comparison.
                                tempUser.userId = IMApplication.getUserId_2() + "";
                                if (trend.goods == null) {
                                    trend.goods = new ArrayList<TrendUserInfo>();
                                }
                                trend.goods.add(tempUser);

                                // With isGood set to 1, the redraw below switches the button to
                                // the selected icon and binds mBtnDownListener, so the next tap
                                // unlikes.
                                trend.isGood = 1;
                                setTrend(trend);
                            } else {
                                ToastUtil.show(IMApplication.getContext(), response.msg);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String json) {
                            super.onFailure(statusCode, json);
                            dismissLoadingDialog();
                            ToastUtil.show(IMApplication.getContext(), "网络连接超时，请稍后再试");
                        }
                    });
        }
    };

    /**
     * Unlike handler, the mirror of mBtnUpListener. It posts trend.good with type "down" and
     * undoes the local count and liker entry on code 200.
     */
    View.OnClickListener mBtnDownListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showLoadingDialog(R.string.data_loading);
            new JsonNormalPost("trend.good",
                    new Pair<String, Object>("trend_id", trend.trendId), new Pair<String, Object>("type", "down"))
                    .sendRequest(new IMJsonHttpHandler() {
                        @Override
                        public void onSuccess(String json) {
                            super.onSuccess(json);
                            dismissLoadingDialog();
                            BaseJsonMode response = JsonUtils.string2Obj(json, BaseJsonMode.class);
                            if (response.code == 200) {
                                ToastUtil.show(IMApplication.getContext(), response.msg);
                                trend.goodNum--;

                                // Removes only the first goods entry whose userId equals the
                                // current user's id as a String.
                                for (TrendUserInfo temp : trend.goods) {
                                    if (temp.userId.equals(IMApplication.getUserId_2() + "")) {
                                        trend.goods.remove(temp);
                                        // The break right after remove keeps the for-each from
                                        // advancing the list iterator again, which would throw
                                        // ConcurrentModificationException on an ArrayList.
                                        break;
                                    }
                                }

                                // Resetting isGood to 0 makes the redraw bind mBtnUpListener
                                // again.
                                trend.isGood = 0;
                                setTrend(trend);
                            } else {
                                ToastUtil.show(IMApplication.getContext(), response.msg);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String json) {
                            super.onFailure(statusCode, json);
                            dismissLoadingDialog();
                            ToastUtil.show(IMApplication.getContext(), "网络连接超时，请稍后再试");
                        }
                    });
        }
    };

    /**
     * Click handler for the share popup of project_create and project_add trends. The shared text
     * and links are built from trend.project.
     */
    View.OnClickListener mShareProjectClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_cancel:
                    if (mSharePopup != null && mSharePopup.isShowing()) {
                        mSharePopup.dismiss();
                    }
                    break;
                // WeiboShare receives the share text, the project logo URL and the bitmap chosen
                // by getShareBitmap.
                case R.id.sina_weibo:
                    new WeiboShare(getContext()).ShareToSinaWeibo(getShareProjectContent(), trend.project.logo,
                            getShareBitmap());
                    break;

                // The two WeixinShare calls differ only in the boolean argument: weixin_friend
                // passes true and weixin passes false. Both pass a link ending in the project id
                // and a compressed share bitmap.
                case R.id.weixin_friend:
                    WeixinShare.ShareToWeiXin("http://www.startup-app.example/project/" + trend.project.projectId,
                            ProjectPageActivity.compressImage(getShareBitmap()), getShareProjectContent(), true, "项目分享",
                            getContext());
                    break;

                case R.id.weixin:
                    WeixinShare.ShareToWeiXin("http://www.startup-app.example/project/" + trend.project.projectId,
                            ProjectPageActivity.compressImage(getShareBitmap()), getShareProjectContent(), false, "项目分享",
                            getContext());
                    break;

                // Posts project.share with the project id. A 200 reply toasts the server message,
                // a login-required or re-login reply opens the re-login dialog, and any other code
                // toasts the message. On HTTP failure the raw response body is toasted.
                case R.id.chuangyeshuo:
                    new JsonNormalPost("project.share", new Pair<String, Object>("project_id", trend.project.projectId))
                            .sendRequest(new IMJsonHttpHandler() {

                                @Override
                                public void onSuccess(String json) {
                                    super.onSuccess(json);
                                    BaseJsonMode mSimpleResponse = new Gson().fromJson(json, BaseJsonMode.class);
                                    if (mSimpleResponse.code == 200) {
                                        ToastUtil.show(IMApplication.getContext(), mSimpleResponse.msg);
                                    } else if (mSimpleResponse.isNeedLogin() || mSimpleResponse.isReLogin()) {
                                        showReLoginDialog();
                                    } else {
                                        ToastUtil.show(IMApplication.getContext(), mSimpleResponse.msg);
                                    }

                                }

                                @Override
                                public void onFailure(int statusCode, String json) {
                                    super.onFailure(statusCode, json);
                                    ToastUtil.show(IMApplication.getContext(), json);
                                }
                            });
                    break;
                default:
                    break;
            }
            // After the switch the popup is dismissed for every button, including the server
            // share, whose reply arrives after the popup is gone.
            if (mSharePopup != null && mSharePopup.isShowing()) {
                mSharePopup.dismiss();
            }
        }
    };

    /**
     * Share handler for microblog trends. Same flow as the project handler, but text, link and id
     * come from trend.microblog and the Weibo image is the author's avatar URL.
     */
    View.OnClickListener mShareMicroClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_cancel:
                    if (mSharePopup != null && mSharePopup.isShowing()) {
                        mSharePopup.dismiss();
                    }
                    break;
                case R.id.sina_weibo:
                    new WeiboShare(getContext()).ShareToSinaWeibo(getShareMicroContent(), trend.user.imgUrl, getShareBitmap());
                    break;

                case R.id.weixin_friend:
                    WeixinShare.ShareToWeiXin("http://www.startup-app.example/blog/" + trend.microblog.microblogId,
                            ProjectPageActivity.compressImage(getShareBitmap()), getShareMicroContent(), true, "分享创业说", getContext());
                    break;

                case R.id.weixin:
                    WeixinShare.ShareToWeiXin("http://www.startup-app.example/blog/" + trend.microblog.microblogId,
                            ProjectPageActivity.compressImage(getShareBitmap()), getShareMicroContent(), false, "分享创业说", getContext());
                    break;

                case R.id.chuangyeshuo:
                    new JsonNormalPost("blog.share", new Pair<String, Object>("microblog_id", trend.microblog.microblogId))
                            .sendRequest(new IMJsonHttpHandler() {

                                @Override
                                public void onSuccess(String json) {
                                    super.onSuccess(json);
                                    BaseJsonMode mSimpleResponse = new Gson().fromJson(json, BaseJsonMode.class);
                                    if (mSimpleResponse.code == 200) {
                                        ToastUtil.show(IMApplication.getContext(), mSimpleResponse.msg);
                                    } else if (mSimpleResponse.isNeedLogin() || mSimpleResponse.isReLogin()) {
                                        showReLoginDialog();
                                    } else {
                                        ToastUtil.show(IMApplication.getContext(), mSimpleResponse.msg);
                                    }

                                }

                                @Override
                                public void onFailure(int statusCode, String json) {
                                    super.onFailure(statusCode, json);
                                    ToastUtil.show(IMApplication.getContext(), json);
                                }
                            });
                    break;
                default:
                    break;
            }
            if (mSharePopup != null && mSharePopup.isShowing()) {
                mSharePopup.dismiss();
            }
        }
    };

    /**
     * Share handler for need trends. Same flow as the project handler, with the link and the
     * need.needshare request built from trend.need.needId.
     */
    View.OnClickListener mShareClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_cancel:
                    if (mSharePopup != null && mSharePopup.isShowing()) {
                        mSharePopup.dismiss();
                    }
                    break;
                case R.id.sina_weibo:
                    // For the Weibo image URL, the project logo is used when the trend has a
                    // project, and the user's avatar otherwise.
                    new WeiboShare(getContext()).ShareToSinaWeibo(getShareContent(), trend.project != null ? trend.project.logo : trend.user.imgUrl,
                            getShareBitmap());
                    break;

                case R.id.weixin_friend:
                    WeixinShare.ShareToWeiXin("http://www.startup-app.example/need/" + trend.need.needId,
                            ProjectPageActivity.compressImage(getShareBitmap()), getShareContent(), true, "需求分享",
                            getContext());
                    break;

                case R.id.weixin:
                    WeixinShare.ShareToWeiXin("http://www.startup-app.example/need/" + trend.need.needId,
                            ProjectPageActivity.compressImage(getShareBitmap()), getShareContent(), false, "需求分享",
                            getContext());
                    break;

                case R.id.chuangyeshuo:
                    new JsonNormalPost("need.needshare", new Pair<String, Object>("need_id", trend.need.needId))
                            .sendRequest(new IMJsonHttpHandler() {

                                @Override
                                public void onSuccess(String json) {
                                    super.onSuccess(json);
                                    BaseJsonMode mSimpleResponse = new Gson().fromJson(json, BaseJsonMode.class);
                                    if (mSimpleResponse.code == 200) {
                                        ToastUtil.show(IMApplication.getContext(), mSimpleResponse.msg);
                                    } else if (mSimpleResponse.isNeedLogin() || mSimpleResponse.isReLogin()) {
                                        showReLoginDialog();
                                    } else {
                                        ToastUtil.show(IMApplication.getContext(), mSimpleResponse.msg);
                                    }

                                }

                                @Override
                                public void onFailure(int statusCode, String json) {
                                    super.onFailure(statusCode, json);
                                    ToastUtil.show(IMApplication.getContext(), json);
                                }
                            });
                    break;
                default:
                    break;
            }

            if (mSharePopup != null && mSharePopup.isShowing()) {
                mSharePopup.dismiss();
            }
        }
    };

    /**
     * Both constructors call init, so the child view fields are ready before any setTrend call.
     */
    public TrendsItem(Context context) {
        super(context);
        init();
    }

    public TrendsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Inflates the item layout into this view and caches its children. setTrend and the card
     * loaders rely on these fields being non-null.
     */
    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.item_tab_micro_item, this);

        mHead = (ImageView) findViewById(R.id.imgHead);
        mVerify = (ImageView) findViewById(R.id.img_verify);
        mName = (TextView) findViewById(R.id.text_name);
        mContent = (TextView) findViewById(R.id.content);
        mTextRemarkName = (TextView) findViewById(R.id.remarkName);
        mName.getPaint().setFakeBoldText(true);
        mPicLayout = (LinearLayout) findViewById(R.id.gridView);

        mCard = findViewById(R.id.card);
        mTextTime = (TextView) findViewById(R.id.time);
        mBtnUp = (TextView) findViewById(R.id.good);
        btnComment = (TextView) findViewById(R.id.comment);

        // Card children are looked up inside mCard, because the layout may reuse the same ids
        // elsewhere.
        mCardLogo = (ImageView) mCard.findViewById(R.id.cardHead);
        mCardVerify = (ImageView) mCard.findViewById(R.id.cardverify);
        mCardExpan = (TextView) mCard.findViewById(R.id.expanName);
        mCardName = (TextView) mCard.findViewById(R.id.cardName);
        mCardTv1 = (TextView) mCard.findViewById(R.id.cardTv1);
        mCardTv2 = (TextView) mCard.findViewById(R.id.cardTv2);
        mCardTv3 = (TextView) mCard.findViewById(R.id.cardTv3);
        mTags = (TextView) findViewById(R.id.need_tag);

        layoutcomment = findViewById(R.id.layout_comment);

        goodcomment = (RelativeLayout) findViewById(R.id.good_comment);

        mCard.findViewById(R.id.CardContent).setVisibility(View.VISIBLE);
    }

    /**
     * Parses the JSON into a Trend and binds it; a null result takes setTrend's empty path.
     */
    public void setJsonData(String json) {
        setTrend(JsonUtils.string2Obj(json, Trend.class));
    }

    /**
     * The bitmap of the last header image loaded through LogoImageLoadingListener; getShareBitmap
     * uses it as the share image.
     */
    Bitmap logoBitmap;
    ImageLoadingListener LogoImageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Only a completed load records a bitmap; a failed or cancelled load leaves logoBitmap
            // null, and the launcher icon is used instead.
            logoBitmap = loadedImage;
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };

    /**
     * Binds a trend to the reused row. Resetting comes first, then the header, then a
     * type-specific content line and card, then likes, comments, time and counters. The like,
     * comment and delete callbacks call it again after changing this.trend.
     */
    public void setTrend(final Trend trend) {

        // Clears the share bitmap from the previous binding, so a new row never shares the
        // previous row's image.
        logoBitmap = null;
        mPicLayout.setVisibility(View.GONE);
        mPicLayout.removeAllViews();
        // Restored here because loadMicroBlog hides CardContent to use the card as a picture
        // frame.
        mCard.findViewById(R.id.CardContent).setVisibility(View.VISIBLE);
        mVerify.setVisibility(View.GONE);
        layoutcomment.setVisibility(View.GONE);
        mCard.setVisibility(View.GONE);
        mCard.setOnClickListener(null);
        mHead.setImageResource(R.drawable.ic_user_head_default);
        // A null trend leaves a blank, reset row, and the trend field keeps its previous value.
        if (trend == null) {
            return;
        }
        this.trend = trend;
        mTextRemarkName.setVisibility(View.GONE);
        mTags.setVisibility(View.GONE);
        mVerify.setImageResource(R.drawable.vip);

        // The author header. Long.parseLong throws NumberFormatException if user.userId is not
        // numeric, which aborts the rest of the binding.
        if (trend.user != null) {
            IMApplication.loadImage(trend.user.imgUrl, mHead, LogoImageLoadingListener);
            mHead.setOnClickListener(new UserProfileClickListener(Long.parseLong(trend.user.userId),
                    trend.user.nickName));
            // A verify value of "1" shows the vip badge set above; "2" swaps in the img_vc badge.
            // Any other value leaves the badge hidden.
            if (!TextUtils.isEmpty(trend.user.verify) && "1".equals(trend.user.verify)) {
                mVerify.setVisibility(View.VISIBLE);
            } else if ("2".equals(trend.user.verify)) {
                mVerify.setImageResource(R.drawable.img_vc);
                mVerify.setVisibility(View.VISIBLE);
            }
            mName.setText(trend.user.nickName);
            // The remark name is shown only when non-empty; it was hidden earlier in this method.
            if (!TextUtils.isEmpty(trend.user.backName)) {
                mTextRemarkName.setText(trend.user.backName);
                mTextRemarkName.setVisibility(View.VISIBLE);
            }
        }

        // Joins trend.tags with "、" for the tag_add and tag_good texts; for example, tags a and b
        // give "a、b", and no tags give an empty string.
        StringBuffer buffer = new StringBuffer();
        if (trend.tags != null && !trend.tags.isEmpty()) {
            for (int i = 0; i < trend.tags.size(); i++) {
                buffer.append(trend.tags.get(i).name);
                if (i != trend.tags.size() - 1) {
                    buffer.append("、");
                }
            }
        }
        // The share button is hidden by default and shown only for the three groups below, each
        // with its own listener.
        findViewById(R.id.share).setVisibility(View.GONE);
        // Matches need types that do not contain "share", such as project_need and need_add. A
        // need_share trend matches none of the three branches and gets no share button.
        if (trend.type.contains("need") && !trend.type.contains("share")) {
            findViewById(R.id.share).setVisibility(View.VISIBLE);
            findViewById(R.id.share).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showSharePopup(v, mShareClickListener);
                }
            });
        } else if (trend.type.contains("project_create") || trend.type.contains("project_add")) {
            findViewById(R.id.share).setVisibility(View.VISIBLE);
            findViewById(R.id.share).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showSharePopup(v, mShareProjectClickListener);
                }
            });
        } else if ("microblog".equals(trend.type)) {
            findViewById(R.id.share).setVisibility(View.VISIBLE);
            findViewById(R.id.share).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showSharePopup(v, mShareMicroClickListener);
                }
            });
        }

        // need.tags is a plain string and is shown as it is.
        if (trend.type.contains("need") && trend.need != null && trend.need.tags != null) {
            mTags.setText(trend.need.tags);
            mTags.setVisibility(View.VISIBLE);
        }
        SpannableString spanContent = null;
        // project_need and need_add are handled the same way.
        if ("project_need".equals(trend.type)) {
            // With no user but a project, the project stands in as the author: its title and logo
            // fill the header, and tapping the head opens the project page.
            if (trend.project != null && trend.user == null) {
                mName.setText(trend.project.title);
                IMApplication.loadImage(trend.project.logo, mHead, LogoImageLoadingListener);
                enterProjectPage(trend.project.projectId);
            }

            if (trend.project != null) {
                loadProjectCard();
            }
            // For example, a need with content "x" renders as "发布了需求: [<converted pair>] x", where
            // NeedUtils converts typeHave and typeNeed joined with a comma.
            spanContent = new SpannableString("发布了需求: [" + NeedUtils.convertNeedType(trend.need.typeHave + "," + trend.need.typeNeed) + "] "
                    + trend.need.content);
        } else if ("need_add".equals(trend.type)) {
            if (trend.project != null && trend.user == null) {
                mName.setText(trend.project.title);
                IMApplication.loadImage(trend.project.logo, mHead, LogoImageLoadingListener);
                enterProjectPage(trend.project.projectId);
            }
            if (trend.project != null) {
                loadProjectCard();
            }
            spanContent = new SpannableString("发布了需求: [" + NeedUtils.convertNeedType(trend.need.typeHave + "," + trend.need.typeNeed) + "] "
                    + trend.need.content);
        } else if ("need_share".equals(trend.type)) {
            // need_share shows the sharer's own words plus a card for the need's author.
            loadNeedUserCard();
            spanContent = new SpannableString(TextUtils.isEmpty(trend.trendcontent) ? "" : trend.trendcontent);
        } else if ("friend_share".equals(trend.type)) {
            loadUserInfoCard();
            spanContent = new SpannableString(TextUtils.isEmpty(trend.trendcontent) ? "" : trend.trendcontent);
        } else if ("project_share".equals(trend.type)) {
            spanContent = new SpannableString(TextUtils.isEmpty(trend.trendcontent) ? "" : trend.trendcontent);
            loadProjectCard();
        } else if ("project_create".equals(trend.type)) {
            // getRedSpan colors only the project title red inside the fixed sentence.
            spanContent = getRedSpan("我创建了一个项目: ", trend.project.title, " ~有什么好点子，或者想加入我们，我在项目小组等着你哦~");
            loadProjectCard();
        } else if ("project_add".equals(trend.type)) {
            // project_add puts the project in the header instead of the user and shows no card.
            mName.setText(trend.project.title);
            IMApplication.loadImage(trend.project.logo, mHead, LogoImageLoadingListener);
            spanContent = new SpannableString(trend.project.nickname
                    + " 创建了项目。有什么好点子，或者想合伙创业，欢迎关注或加入项目小组切磋讨论哦~~~");
        } else if ("project_mark".equals(trend.type)) {
            // The header shows the project instead of the user; this logo load passes no
            // LogoImageLoadingListener.
            spanContent = getRedSpan("", trend.project.nickname, " 发布了项目里程碑：" + trend.project.content);
            mName.setText(trend.project.title);
            IMApplication.loadImage(trend.project.logo, mHead);
        } else if ("microblog".equals(trend.type)) {
            // For microblog trends, the blog's type and content form the text, and its pictures,
            // if any, fill the card.
            spanContent = new SpannableString("发布了创业说：【" + trend.microblog.type + "】" + trend.microblog.content);
            loadMicroBlog();
        } else if ("blog_share".equals(trend.type)) {
            // blog_share passes trend.trendcontent to SpannableString without the empty check the
            // other share branches use.
            spanContent = new SpannableString(trend.trendcontent);
            loadUserShareMicroCard();
        } else if ("friend".equals(trend.type)) {
            // friend, tag_add and tag_good all color trend.friend's nickname and show trend.friend
            // as a user card.
            spanContent = getRedSpan("与 ", trend.friend.nickName, " 成为了好友");
            loadUserInfoCard();
        } else if ("tag_add".equals(trend.type)) {
            spanContent = getRedSpan("给 ", trend.friend.nickName, " 添加了一个新的技能标签：" + buffer.toString());
            loadUserInfoCard();
        } else if ("tag_good".equals(trend.type)) {
            spanContent = getRedSpan("赞同了 ", trend.friend.nickName, " 的技能标签：" + buffer.toString());
            loadUserInfoCard();
        } else if ("event_create".equals(trend.type)) {
            // The four event types set fixed text; their card comes from loadEventCard.
            spanContent = new SpannableString("我发起了一个活动~赶快来参加吧，我们不见不散哦~详情请见\n");
            loadEventCard();
        } else if ("event_append".equals(trend.type)) {
            spanContent = new SpannableString("我报名参加了一个活动：" + trend.event.title + "。详情请见\n");
            loadEventCard();
        } else if ("event_share".equals(trend.type)) {
            spanContent = new SpannableString("我发现了一个活动，感觉很不错，有没有创业小伙伴一起参加？详情请见");
            loadEventCard();
        } else if ("event_note".equals(trend.type)) {
            spanContent = new SpannableString("我参加完一个活动：" + trend.event.title + "。详情请见\n");
            loadEventCard();
        }

        // For a type that matches no branch, spanContent stays null and mContent keeps the text
        // from the previous binding.
        if (spanContent != null) {
            mContent.setText(spanContent);
        }

        // Need types other than need_share have no like button. For the rest, isGood picks both
        // the icon and which listener the button gets.
        if (!TextUtils.isEmpty(trend.type) && trend.type.contains("need") && !"need_share".equals(trend.type)) {
            mBtnUp.setVisibility(View.GONE);
        } else if (trend.isGood == 1) {
            mBtnUp.setVisibility(View.VISIBLE);
            Drawable drawable = getResources().getDrawable(R.drawable.ic_good_selected);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // 5dp is converted to pixels for the current screen density and used as the gap
            // between icon and label.
            mBtnUp.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
            mBtnUp.setCompoundDrawables(drawable, null, null, null);
            mBtnUp.setOnClickListener(mBtnDownListener);
        } else {
            mBtnUp.setVisibility(View.VISIBLE);
            Drawable drawable = getResources().getDrawable(R.drawable.ic_good_default);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            mBtnUp.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
            mBtnUp.setCompoundDrawables(drawable, null, null, null);
            mBtnUp.setOnClickListener(mBtnUpListener);
        }

        // The liker and comment sections start hidden, and each is shown only when it has content.
        findViewById(R.id.cGood).setVisibility(View.GONE);
        findViewById(R.id.GoodContent).setVisibility(View.GONE);
        findViewById(R.id.cComment).setVisibility(View.GONE);
        findViewById(R.id.CommentContent).setVisibility(View.GONE);

        // Liker names are listed under the same type rule as the like button. For example, goods a
        // and b give "a,b".
        if (trend.goods != null && !trend.goods.isEmpty()
                && (TextUtils.isEmpty(trend.type) || !trend.type.contains("need") || "need_share".equals(trend.type))) {
            layoutcomment.setVisibility(View.VISIBLE);
            findViewById(R.id.cGood).setVisibility(View.VISIBLE);
            TextView textView = (TextView) findViewById(R.id.GoodContent);
            textView.setVisibility(View.VISIBLE);
            StringBuffer buff = new StringBuffer();
            for (int i = 0; i < trend.goods.size(); i++) {
                buff.append(trend.goods.get(i).nickName);
                if (i != trend.goods.size() - 1) {
                    buff.append(",");
                }
            }

            textView.setText(buff.toString());
        }

        // Comment rows are rebuilt from scratch on every binding, because the container is cleared
        // first.
        if (trend.comments != null && !trend.comments.isEmpty()) {
            layoutcomment.setVisibility(View.VISIBLE);
            int size = trend.comments.size();

            // For example, 6 comments give size 4: four rows are drawn, and the check below adds
            // the "查看更多回复" link.
            size = Math.min(size, DEFAULT_COMMENT_SIZE);
            findViewById(R.id.cComment).setVisibility(View.VISIBLE);
            findViewById(R.id.CommentContent).setVisibility(View.VISIBLE);
            LinearLayout cComment = (LinearLayout) findViewById(R.id.CommentContent);
            cComment.removeAllViews();
            for (int i = 0; i < size; i++) {
                bindCommentView(trend.comments.get(i), LayoutInflater.from(getContext()), cComment);
            }

            if (size < trend.comments.size()) {
                TextView btnMore = new TextView(getContext());
                btnMore.setTextSize(14);
                btnMore.setTextColor(0xffe74a47);
                btnMore.setText("查看更多回复");
                btnMore.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        // Records the "进入动态" action before opening the full trend page.
                        updateUserAction("进入动态");
                        enterSingleTrendId(trend.trendId, trend.userId);
                    }
                });
                cComment.addView(btnMore);
            }
        }

        // A listener with no comment id posts a top-level comment and opens the input dialog with
        // no reply prefix.
        SendCommentListener l = new SendCommentListener(null, null);
        btnComment.setOnClickListener(l);

        // addTime holds Unix seconds as a string and is multiplied by 1000L to get milliseconds; a
        // non-numeric value throws NumberFormatException.
        long timeMillis = Long.parseLong(trend.addTime) * 1000l;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        // Year, month and day are compared with now. A trend from today shows "HH:mm", and any
        // older one, even yesterday at 23:59, shows "MM-dd".
        if (calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)
                && calendar.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH)
                && calendar.get(Calendar.DAY_OF_MONTH) == Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
            mTextTime.setText(DateUtils.long2String(Long.parseLong(trend.addTime) * 1000l, "HH:mm"));
        } else {
            mTextTime.setText(DateUtils.long2String(Long.parseLong(trend.addTime) * 1000l, "MM-dd"));
        }

        // A zero count shows the word "赞"; for example, 3 likes show "(3)".
        if (trend.goodNum == 0) {
            mBtnUp.setText("赞");
        } else {
            mBtnUp.setText("(" + trend.goodNum + ")");
        }

        // Need types label the comment button "响应"; other types use the comment string resource.
        if (trend.type.contains("need")) {
            btnComment.setText("响应");
        } else {
            btnComment.setText(R.string.comment);
        }

        // When comments exist, the label becomes the total count, for example "(6)", even though
        // at most four rows are drawn.
        if (trend.comments != null && !trend.comments.isEmpty()) {
            btnComment.setText("(" + trend.comments.size() + ")");
        }
    }

    /**
     * Gson model of one feed entry. Type selects the rendering branch in setTrend, and only some
     * of the nested objects are present for a given type.
     */
    public static class Trend {

        @SerializedName("me")
        public int me;

        @SerializedName("user_id")
        public String userId;

        @SerializedName("trend_id")
        public String trendId;

        @SerializedName("user")
        public TrendUserInfo user;

        @SerializedName("type")
        public String type;

        /**
         * Unix time in seconds, kept as a String and parsed in setTrend.
         */
        @SerializedName("add_time")
        public String addTime;

        /**
         * The like count. The like handlers change it locally by one after a successful request.
         */
        @SerializedName("good_num")
        public long goodNum;

        @SerializedName("comment_num")
        public int commentNum;

        /**
         * 1 means the current user has liked the trend, 0 means they have not.
         */
        @SerializedName("is_good")
        public int isGood;

        /**
         * The users who liked the trend; their nicknames are joined for display, and the like
         * handlers add or remove the current user.
         */
        public List<TrendUserInfo> goods;

        /**
         * Comments in display order. Only the first DEFAULT_COMMENT_SIZE are drawn, and newly
         * posted comments are appended at the end.
         */
        public List<Comment> comments;

        public Project project;

        public Need need;

        public Microblog microblog;

        /**
         * The user shown in the user card. loadNeedUserCard and loadUserShareMicroCard overwrite
         * it with the need or blog author before drawing.
         */
        @SerializedName("friend")
        public TrendUserInfo friend;

        @SerializedName("trend_content")
        public String trendcontent;

        /**
         * The shared blog used by blog_share trends; microblog trends use the microblog field
         * instead.
         */
        @SerializedName("blog")
        public Microblog blog;

        public BehaveSimpleInfo event;

        /**
         * The tags named in tag_add and tag_good texts.
         */
        @SerializedName(value = "tags")
        public List<Tag> tags;
    }

    /**
     * A project summary extended with the fields the feed uses for text, sharing and access
     * checks.
     */
    public static class Project extends ProjectListActivity.ProjectSimpleInfo {
        public String summary;
        public String content;

        @SerializedName("is_system")
        public String is_system;

        /**
         * 0 means the project is not approved; only the user whose id equals userId may then open
         * its page.
         */
        @SerializedName("isallow")
        public int isAllow;

        public String nickname;

        @SerializedName("user_id")
        public String userId;

    }

    /**
     * A need embedded in a trend. typeHave and typeNeed are joined with a comma before
     * NeedUtils.convertNeedType formats them.
     */
    public static class Need {
        @SerializedName("need_id")
        public String needId;

        @SerializedName("user_id")
        public String userId;

        /**
         * The need-author card opens the trend page for this id.
         */
        @SerializedName("trend_id")
        public String trendId;

        @SerializedName("userinfo")
        public TrendUserInfo userInfo;

        @SerializedName("content")
        public String content;

        @SerializedName("_type_have")
        public String typeHave;

        @SerializedName("_type_need")
        public String typeNeed;

        /**
         * A ready-made tag string, shown as it is in mTags.
         */
        @SerializedName("tags")
        public String tags;

        @SerializedName("top")
        public String top;
    }

    /**
     * A user as embedded in trends, needs and blogs.
     */
    public static class TrendUserInfo {
        // 用户ID
        @SerializedName("id")
        public String userId;
        // 用户昵称
        @SerializedName("nickname")
        public String nickName;
        // 用户头像URL
        @SerializedName("img_url")
        public String imgUrl;

        /**
         * The viewer's remark name for this user; when non-empty, the header shows it beside the
         * nickname.
         */
        @SerializedName("name_remark")
        public String backName;

        @SerializedName("tags")
        public List<Tag> tags;

        /**
         * sheng, shi and orientation are shown as "sheng_shi, orientation" on the user card.
         */
        @SerializedName("_sheng")
        public String sheng;

        @SerializedName("_shi")
        public String shi;

        @SerializedName("_startup_orientation")
        public String orientation;

        /**
         * The header treats "1" and "2" as different badges, while the user card shows its badge
         * for any non-empty value other than "0".
         */
        @SerializedName("name_verify")
        public String verify;

    }

    /**
     * A blog post, used for both trend.microblog and trend.blog.
     */
    public class Microblog {
        @SerializedName("microblog_id")
        public String microblogId;
        public String type;
        public String content;
        /**
         * Declared as Object so Gson can hand back a JSON array of URLs, which loadMicroBlog casts
         * to ArrayList<String>.
         */
        public Object pics;
        public String add_time;
        /**
         * The trend page that the shared-blog card opens.
         */
        @SerializedName("trend_id")
        public String trend_id;
        @SerializedName("userinfo")
        public TrendUserInfo userInfo;
    }

    public class Tag {
        @SerializedName("name")
        public String name;
    }

    /**
     * One comment on a trend, as returned in Trend.comments and by trend.comment_add.
     */
    public static class Comment {
        @SerializedName("trend_comment_id")
        public String trend_comment_id;

        @SerializedName("trend_id")
        public String trend_id;

        @SerializedName("user_id")
        public String userId;

        /**
         * A numeric string. "0" marks a plain comment, and any other id makes the row read as a
         * reply to reply_nickname.
         */
        @SerializedName(value = "reply_user_id")
        public String reply_user_id;

        @SerializedName("nickname")
        public String nickname;

        @SerializedName(value = "reply_nickname")
        public String reply_nickname;

        @SerializedName("img_url")
        public String img_url;

        @SerializedName("content")
        public String content;

        @SerializedName("add_time")
        public String addTime;

        @SerializedName("me")
        public int me;
    }

    /**
     * Opens the comment input dialog and posts the text. With a comment id it sends a reply to
     * that comment; without one it sends a top-level comment.
     */
    class SendCommentListener implements OnClickListener {

        public String trend_comment_id;
        public String comment_nickname;

        SendCommentListener(String trend_comment_id, String comment_nickname) {
            this.trend_comment_id = trend_comment_id;
            this.comment_nickname = comment_nickname;
        }

        @Override
        public void onClick(View v) {
            // A reply pre-fills the input with "回复<nickname>:". The top-level listener, built with
            // null id and nickname, clears it to empty.
            String defaultText = "回复" + comment_nickname + ":";
            if (TextUtils.isEmpty(trend_comment_id)) {
                defaultText = "";
            }
            final CustomDialog dialog = new CustomDialog(v.getContext());
            dialog.setsendInput(new CustomDialog.OnClickListener() {

                @Override
                public void onClick(View v, String text) {
                    // strip the reply prefix literally, the nickname may contain regex characters
                    if (!TextUtils.isEmpty(comment_nickname) && !TextUtils.isEmpty(text)) {
                        // For example, "回复ab:hello" is sent as "hello"; only the first occurrence
                        // of the prefix is removed.
                        text = text.replaceFirst(Pattern.quote("回复" + comment_nickname + ":"), "");
                    }
                    JsonNormalPost post = new JsonNormalPost("trend.comment_add", new Pair<String, Object>("trend_id",
                            trend.trendId), new Pair<String, Object>("content", text));

                    // Only replies carry trend_comment_id; a top-level comment is posted with just
                    // trend_id and content.
                    if (!TextUtils.isEmpty(trend_comment_id)) {
                        post.getParams().add("trend_comment_id", trend_comment_id);
                    }
                    showLoadingDialog(R.string.committing);
                    post.sendRequest(new IMJsonHttpHandler() {
                        @Override
                        public void onSuccess(String json) {
                            super.onSuccess(json);
                            dismissLoadingDialog();
                            JsonResponse<Comment> response = JsonUtils.string2Obj(json,
                                    new TypeToken<JsonResponse<Comment>>() {
                                    });
                            // On success the returned Comment is appended and the row is redrawn,
                            // so it shows up without a reload.
                            if (response.code == 200) {
                                ToastUtil.show(IMApplication.getContext(), response.msg);
                                if (trend.comments == null) {
                                    trend.comments = new ArrayList<TrendsItem.Comment>();
                                }
                                trend.comments.add(response.data);
                                setTrend(trend);
                                // The input dialog is closed only on success, so after an error
                                // code or a network failure the typed text is still there to
                                // resend.
                                dialog.dismiss();
                            } else {
                                ToastUtil.show(IMApplication.getContext(), response.msg);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String json) {
                            super.onFailure(statusCode, json);
                            dismissLoadingDialog();
                            ToastUtil.show(IMApplication.getContext(), "网络连接超时，请稍后再试");
                        }
                    });
                }
            }, defaultText);

            dialog.show();
        }

    }

    /**
     * Attached to the current user's own comment rows. It asks for confirmation and then deletes
     * the comment on the server and locally.
     */
    class SendDelCommentListenr implements OnClickListener {

        public String trend_comment_id;

        SendDelCommentListenr(String trend_comment_id) {
            this.trend_comment_id = trend_comment_id;
        }

        @Override
        public void onClick(View v) {
            // Shows the delete confirmation; only the "删除" button calls del.
            DialogUtils.showDialog(
                    "",
                    getResources().getString(R.string.dialog_comment_delete_tips),
                    true,
                    "删除",
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            del();
                        }
                    }, v.getContext(), false, false, true);
        }

        /**
         * Posts trend.comment_del. On code 200 it removes the first local comment with the same id
         * and redraws.
         */
        void del() {
            JsonNormalPost post = new JsonNormalPost("trend.comment_del", new Pair<String, Object>("trend_id",
                    trend.trendId), new Pair<String, Object>("trend_comment_id", trend_comment_id));
            post.sendRequest(new IMJsonHttpHandler() {
                @Override
                public void onSuccess(String json) {
                    super.onSuccess(json);
                    dismissLoadingDialog();
                    JsonResponse<Comment> response = JsonUtils.string2Obj(json,
                            new TypeToken<JsonResponse<Comment>>() {
                            });
                    if (response.code == 200) {
                        ToastUtil.show(IMApplication.getContext(), response.msg);
                        for (Comment comment : trend.comments) {
                            if (comment.trend_comment_id.equals(trend_comment_id)) {
                                trend.comments.remove(comment);
                                // The break directly after remove stops the for-each before the
                                // iterator can throw ConcurrentModificationException.
                                break;
                            }
                        }
                        setTrend(trend);
                    } else {
                        ToastUtil.show(IMApplication.getContext(), response.msg);
                    }
                }

                @Override
                public void onFailure(int statusCode, String json) {
                    super.onFailure(statusCode, json);
                    dismissLoadingDialog();
                    ToastUtil.show(IMApplication.getContext(), "网络连接超时，请稍后再试");
                }
            });
        }
    }

    /**
     * Builds prefix + text + suffix with only the middle text colored red. A null piece counts as
     * empty, so the span offsets stay inside the string.
     */
    public static SpannableString getRedSpan(String prefix, String text, String subffix) {
        if (prefix == null) {
            prefix = "";
        }

        if (subffix == null) {
            subffix = "";
        }

        if (text == null) {
            text = "";
        }
        SpannableString span = new SpannableString(prefix + text + subffix);
        // For example, getRedSpan("与 ", "abc", " 成为了好友") colors characters 2 to 5, which is
        // exactly "abc". An empty text gives a zero-length span.
        span.setSpan(new ForegroundColorSpan(0xffe74a47), prefix.length(), text.length()
                + prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return span;
    }

    /**
     * Makes the header image open the project page. A project that is not approved is blocked for
     * everyone except the project's own user.
     */
    private void enterProjectPage(final String projectId) {
        mHead.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The access check runs at click time against the bound trend's project.
                if (trend.project.isAllow == 0
                        && !String.valueOf(IMApplication.getUserId_2()).equals(trend.project.userId)) {
                    ToastUtil.show(v.getContext(), "抱歉，该项目未通过审核，暂时无法访问哦");
                    return;
                }
                updateUserAction("查看项目");
                Intent intent = new Intent(v.getContext(), ProjectPageActivity.class);
                intent.putExtra("projectId", projectId);
                v.getContext().startActivity(intent);
            }
        });
    }

    /**
     * Appends one comment row to parent. The row is tinted as a plain comment or a reply, and
     * tapping it opens either a reply or a delete action.
     */
    private void bindCommentView(Comment comment, LayoutInflater inflater, LinearLayout parent) {

        // Any null argument means no row is added.
        if (comment == null || inflater == null || parent == null) {
            return;
        }
        final TextView textView = new TextView(getContext());
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        textView.setTextSize(14);
        textView.setTextColor(getResources().getColor(R.color.text_grey));
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());

        SpannableString str;
        // reply_user_id must be a numeric string; a null or non-numeric value throws and stops the
        // whole binding.
        long userId = Long.parseLong(comment.reply_user_id);

        String replyName = comment.reply_nickname;

        String userName = comment.nickname;
        String content = ":" + comment.content;
        if (userId == 0) {
            str = new SpannableString(userName + content);
            str.setSpan(new ForegroundColorSpan(0xffe74a47), 0, userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            textView.setText(str);
        } else {
            str = new SpannableString(userName + "回复" + replyName + content);
            str.setSpan(new ForegroundColorSpan(0xffe74a47), 0, userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // For example, user "ab" replying to "cd" with ":hi" gives "ab回复cd:hi", with red spans
            // over characters 0–2 and 4–6.
            str.setSpan(new ForegroundColorSpan(0xffe74a47), (userName + "回复").length(), (userName + "回复" + replyName).length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(str);
        }

        textView.setPadding(0, 0, 0, padding);
        parent.addView(textView);
        // Another user's comment opens a reply prefilled with their nickname; the viewer's own
        // comment opens the delete confirmation.
        if (!comment.userId.equals(IMApplication.getUserId_2() + "")) {
            textView.setOnClickListener(new SendCommentListener(comment.trend_comment_id, comment.nickname));
        } else {
            textView.setOnClickListener(new SendDelCommentListenr(comment.trend_comment_id));
        }
    }

    private TextView createUpDownView() {
        final TextView textView = new TextView(getContext());
        textView.setId(R.id.blog_up_users);
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextColor(Color.parseColor("#6E7884"));
        textView.setTextSize(14);

        int padding = (int) getContext().getResources().getDimension(R.dimen.space_2_dp);
        textView.setCompoundDrawablePadding(padding);
        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_good_default, 0, 0, 0);

        int pix = (int) getContext().getResources().getDimension(R.dimen.space_10_dp);
        textView.setPadding(pix, pix, pix, 0);

        return textView;
    }

    /**
     * Fills the shared card with the trend's project and, when the trend has a need, a need line.
     * Tapping the card opens the project page under the same approval check as the header.
     */
    void loadProjectCard() {

        mCard.setVisibility(View.VISIBLE);

        mCardName.getPaint().setFakeBoldText(true);
        mCardVerify.setVisibility(View.GONE);
        mCardTv2.setVisibility(View.GONE);
        mCardTv3.setVisibility(View.GONE);

        mCardName.setText(trend.project.title);
        mCardName.setVisibility(View.VISIBLE);
        mCardExpan.setVisibility(View.VISIBLE);
        mCardTv1.setVisibility(View.VISIBLE);

        IMApplication.loadImage(trend.project.logo, mCardLogo);
        // For example, province "A", city "B" and scale "C" show as "A_B, C".
        mCardExpan.setText(trend.project.province + "_" + trend.project.city + ", " + trend.project.scale);

        StringBuffer buffer = new StringBuffer();
        buffer.append("领域:   ");
        buffer.append(trend.project.domain);

        // The stage is appended only when non-empty; the domain is always written.
        if (!TextUtils.isEmpty(trend.project.step)) {
            buffer.append("   ");
            buffer.append("阶段:   ");
            buffer.append(trend.project.step);
        }

        // Passed through Html.fromHtml, so any markup in the domain or stage text is interpreted.
        mCardTv1.setText(Html.fromHtml(buffer.toString()));

        if (trend.need != null) {
            mCardTv2.setVisibility(View.VISIBLE);
            String needText = "[" + NeedUtils.convertNeedType(trend.need.typeHave + "," + trend.need.typeNeed) + "]" + trend.need.content;
            SpannableString span = new SpannableString(" 需求  " + needText);
            Drawable drawable = mCardTv2.getResources().getDrawable(R.drawable.ic_text_need);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth() + 5, drawable.getIntrinsicHeight() + 5);
            ImageSpan img = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
            // The first four characters, " 需求 ", are replaced by the need icon, which leaves one
            // space before the text. The icon bounds are 5px larger than its intrinsic size in
            // each direction.
            span.setSpan(img, 0, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            mCardTv2.setText(span);
        }

        mCard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (trend.project.isAllow == 0
                        && !String.valueOf(IMApplication.getUserId_2()).equals(trend.project.userId)) {
                    ToastUtil.show(v.getContext(), "抱歉，该项目未通过审核，暂时无法访问哦");
                    return;
                }
                updateUserAction("查看项目");
                Intent intent = new Intent(v.getContext(), ProjectPageActivity.class);
                intent.putExtra("projectId", trend.project.projectId);
                v.getContext().startActivity(intent);
            }
        });
    }

    /**
     * Fills the shared card with trend.friend: avatar, name, region and orientation, plus a skill
     * line when the user has tags.
     */
    public void loadUserInfoCard() {

        mCard.setVisibility(View.VISIBLE);

        mCardVerify.setVisibility(View.GONE);
        mCardTv2.setVisibility(View.GONE);
        mCardTv3.setVisibility(View.GONE);
        mCardTv1.setVisibility(View.GONE);

        mCardExpan.setVisibility(View.VISIBLE);
        mCardName.setVisibility(View.VISIBLE);

        // The default head is shown first so a recycled card never shows the previous user while
        // the new avatar loads.
        mCardLogo.setImageResource(R.drawable.ic_user_head_default);

        if (!TextUtils.isEmpty(trend.friend.verify) && !"0".equals(trend.friend.verify)) {
            mCardVerify.setVisibility(View.VISIBLE);
        } else {
            mCardVerify.setVisibility(View.GONE);
        }

        mCardName.setText(trend.friend.nickName);
        IMApplication.loadImage(trend.friend.imgUrl, mCardLogo);

        mCardExpan.setText(trend.friend.sheng + "_" + trend.friend.shi + ", " + trend.friend.orientation);

        // Tag names are joined with single spaces; for example, a and b give "a b".
        StringBuffer buffer = new StringBuffer();
        if (trend.friend.tags != null && !trend.friend.tags.isEmpty()) {
            for (int i = 0; i < trend.friend.tags.size(); i++) {
                buffer.append(trend.friend.tags.get(i).name);
                if (i != trend.friend.tags.size() - 1) {
                    buffer.append(" ");
                }
            }
        }

        // The skill line and the profile click are set only when there is at least one tag.
        if (buffer.length() > 0) {
            mCardTv1.setVisibility(View.VISIBLE);
            Drawable drawable = getResources().getDrawable(R.drawable.ic_text_skill);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth() + 5, drawable.getIntrinsicHeight() + 5);
            ImageSpan img = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
            SpannableString span = new SpannableString(" 技能  " + buffer.toString());
            span.setSpan(img, 0, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            mCardTv1.setText(span);

            // Long.parseLong throws NumberFormatException if friend.userId is not numeric.
            mCard.setOnClickListener(new UserProfileClickListener(Long.parseLong(trend.friend.userId),
                    trend.friend.nickName));
        }
    }

    /**
     * Reuses the user card for the need's author, then replaces its first line with the need and
     * its click with the need's trend page.
     */
    public void loadNeedUserCard() {
        // Overwrites trend.friend so loadUserInfoCard draws the need's author; need.userInfo must
        // be non-null.
        trend.friend = trend.need.userInfo;
        loadUserInfoCard();

        // Forced visible because loadUserInfoCard hides this line when the author has no tags.
        mCardTv1.setVisibility(View.VISIBLE);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_text_need);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth() + 5, drawable.getIntrinsicHeight() + 5);
        ImageSpan img = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        SpannableString span = new SpannableString(" 需求  ["
                + NeedUtils.convertNeedType(trend.need.typeHave + "," + trend.need.typeNeed) + "]" + trend.need.content);
        span.setSpan(img, 0, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        mCardTv1.setText(span);

        // Replaces any profile click set by loadUserInfoCard.
        mCard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), TrendPageActivity.class);
                intent.putExtra("trend_id", trend.need.trendId);
                getContext().startActivity(intent);
            }
        });
    }

    public void loadEventCard() {

    }

    /**
     * Same pattern as the need card: trend.friend is set to the blog's author before the user card
     * is drawn. blog.type is shown as a label: "1" becomes 创业笔记, "2" becomes 创业困惑, anything
     * else becomes 其他. The card opens the blog's trend page.
     */
    public void loadUserShareMicroCard() {
        trend.friend = trend.blog.userInfo;
        loadUserInfoCard();

        mCardTv1.setVisibility(View.VISIBLE);
        String blogType;
        if ("1".equals(trend.blog.type)) {
            blogType = "创业笔记";
        } else if ("2".equals(trend.blog.type)) {
            blogType = "创业困惑";
        } else {
            blogType = "其他";
        }
        // The raw blog content follows the type label, for example "发布了创业说：【其他】text".
        mCardTv1.setText("发布了创业说：【" + blogType + "】" + trend.blog.content);

        mCard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), TrendPageActivity.class);
                intent.putExtra("trend_id", trend.blog.trend_id);
                getContext().startActivity(intent);
            }
        });
    }

    /**
     * Shows the microblog's pictures as a row of thumbnails inside the card. Nothing is shown when
     * the picture value is null, empty or "[]".
     */
    public void loadMicroBlog() {
        Object pics = trend.microblog.pics;
        if (pics != null && !"[]".equals(pics.toString()) && !TextUtils.isEmpty(pics.toString())) {
            mCard.setVisibility(View.VISIBLE);
            // The card's text part is hidden so the card only frames the pictures; the next
            // setTrend makes it visible again.
            mCard.findViewById(R.id.CardContent).setVisibility(View.GONE);
            mPicLayout.setVisibility(View.VISIBLE);

            // The cast relies on Gson turning a JSON array into an ArrayList for an Object field.
            ArrayList<String> list = (ArrayList<String>) pics;
            for (int i = 0; i < list.size(); i++) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.item_micro_pic, null);
                view.findViewById(R.id.img_head).setVisibility(View.GONE);
                view.findViewById(R.id.marskhead).setVisibility(View.VISIBLE);
                ImageView img = (ImageView) view.findViewById(R.id.marskhead);
                img.setImageResource(R.drawable.ic_project_default);
                // Each thumbnail opens the full list at its own position; for example, with three
                // URLs, the second opens with index 1.
                view.setOnClickListener(new BigPicOnClickListener(list.toArray(new String[list.size()]), i));
                IMApplication.loadImage(list.get(i), img);
                mPicLayout.addView(view);
            }
        }
    }

    /**
     * Opens TrendPageActivity with the bound trend's id and author nickname, so trend.user must be
     * non-null.
     */
    public void enterSingleTrendId(String trentId, String userId) {
        Intent intent = new Intent();
        intent.putExtra("trend_id", trend.trendId);
        intent.putExtra("user_name", trend.user.nickName);
        intent.setClass(getContext(), TrendPageActivity.class);
        getContext().startActivity(intent);
    }

    /**
     * Creates the DAO on first call and reuses it afterwards.
     */
    protected void updateUserAction(String behave) {
        mUserActionLineDao = mUserActionLineDao == null ? new UserActionLineDao(getContext()) : mUserActionLineDao;
        mUserActionLineDao.update(behave);
    }

    /**
     * 显示加载对话框
     *
     * @param msgId
     */
    protected void showLoadingDialog(int msgId) {
        // Any dialog already showing is closed first, so the field refers to a single dialog.
        dismissLoadingDialog();

        mProgressDialog = new ProgressDialog(getContext());
        String msg = null;
        // A msgId of 0 means the dialog is shown without a message.
        if (msgId != 0) {
            msg = getContext().getString(msgId);
        }
        if (msgId != 0 && !TextUtils.isEmpty(msg)) {
            mProgressDialog.setMessage(msg);
        }
        // The dialog is cancelable, so the user can close it while a request is still running; the
        // callbacks then call dismissLoadingDialog anyway.
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
    }

    /**
     * 关闭加载对话
     */
    protected void dismissLoadingDialog() {
        // The field is cleared only when the dialog is still showing; a dialog the user already
        // canceled stays referenced until the next showLoadingDialog.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Builds a new share popup on each call and routes all five buttons to the given listener. The
     * popup opens at the bottom of the window that contains v.
     */
    public void showSharePopup(View v, OnClickListener shareClickListener) {
        if (mSharePopup != null && mSharePopup.isShowing()) {
            mSharePopup.dismiss();
        }
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_popup_share, null);
        mSharePopup = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        view.findViewById(R.id.sina_weibo).setOnClickListener(shareClickListener);
        view.findViewById(R.id.weixin_friend).setOnClickListener(shareClickListener);
        view.findViewById(R.id.weixin).setOnClickListener(shareClickListener);
        view.findViewById(R.id.chuangyeshuo).setOnClickListener(shareClickListener);
        view.findViewById(R.id.btn_cancel).setOnClickListener(shareClickListener);
        mSharePopup.setContentView(view);
        ViewUtils.measureView(view);
        // A tap on the popup's backdrop, outside the buttons, dismisses it.
        view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mSharePopup.dismiss();
            }
        });
        // The width is set to the screen width in pixels, replacing the MATCH_PARENT given at
        // construction.
        mSharePopup.setWidth(getResources().getDisplayMetrics().widthPixels);
        mSharePopup.setFocusable(true);
        mSharePopup.setOutsideTouchable(true);
        // An empty BitmapDrawable is set as the background; PopupWindow on older Android versions
        // needs one before outside touches and the back key dismiss it.
        mSharePopup.setBackgroundDrawable(new BitmapDrawable());
        mSharePopup.update();
        mSharePopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);

    }

    /**
     * Falls back to the app launcher icon when no header bitmap finished loading for this binding.
     */
    public Bitmap getShareBitmap() {
        return logoBitmap == null ? BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher) : logoBitmap;
    }

    /**
     * Share text for a project: title in brackets, project content, then a link ending in the
     * project id.
     */
    public String getShareProjectContent() {
        return "我在合伙人APP，发现了一个项目【" + trend.project.title + "】：" + trend.project.content
                + "，http://www.startup-app.example/project/" + trend.project.projectId;
    }

    public String getShareContent() {
        // Names the project as the author when trend.user is null. typeHave and typeNeed appear
        // raw here, not converted by NeedUtils as they are on screen.
        return " 我在合伙人APP，分享了" + (trend.user == null ? trend.project.title : trend.user.nickName) + " 的需求【" + trend.need.typeHave + "," + trend.need.typeNeed
                + "】：" + trend.need.content + "，http://www.startup-app.example/need/" + trend.need.needId;
    }

    /**
     * Needs trend.user and trend.microblog to be non-null; microblog.type appears as it is in the
     * brackets.
     */
    public String getShareMicroContent() {
        return " 我在合伙人APP，分享了" + trend.user.nickName + " 的创业说【" + trend.microblog.type + "】：" + trend.microblog.content + "，http://www.startup-app.example/blog/"
                + trend.microblog.microblogId;
    }

    /**
     * Builds the dialog on first use and reuses it afterwards. Confirming calls
     * IMApplication.reLogin and closes the dialog.
     */
    public void showReLoginDialog() {
        if (mDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.need_login).setTitle(R.string.notice);
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    IMApplication.reLogin();
                    dialog.dismiss();
                }
            });
            mDialog = builder.create();
        }
        mDialog.show();
    }
}
