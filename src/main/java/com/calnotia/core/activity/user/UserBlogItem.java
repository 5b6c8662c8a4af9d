/*
 * Binds one blog entry, a UserBlogFragment.BlogItem, into a list row and drives the network
 * actions on it. setTrend copies the author fields and fills the header, content, picture grid,
 * liker names, the first DEFAULT_COMMENT_SIZE comments and the time. It also wires the click
 * handlers. Like, unlike, comment add and comment delete each post a request, patch the same trend
 * object in memory and call setTrend again, so the row redraws from that state. The trend field is
 * shared by every handler, so setTrend must run before any click. Deleting the whole entry goes
 * through the server and then the IBlogListener, while sharing uses a popup that reads trend and
 * the cached avatar bitmap.
 */
package com.calnotia.core.activity.user;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.activity.ProjectModule.ProjectPageActivity;
import com.calnotia.core.activity.common.SimpleItemView;
import com.calnotia.core.activity.trends.TrendPageActivity;
import com.calnotia.core.activity.trends.TrendsItem;
import com.calnotia.core.db.dao.UserActionLineDao;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonNormalPost;
import com.calnotia.core.model.BaseResponse;
import com.calnotia.core.model.JsonResponse;
import com.calnotia.core.utils.DialogUtils;
import com.calnotia.core.utils.WeiboShare;
import com.calnotia.core.utils.WeixinShare;
import com.calnotia.core.widget.BigPicOnClickListener;
import com.calnotia.core.widget.CustomDialog;
import com.calnotia.core.widget.UserProfileClickListener;
import com.evvilio.common.data.BaseJsonMode;
import com.evvilio.common.utils.DateUtils;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.utils.ViewUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.regex.Pattern;

/**
 * Row view whose child views (mHead, mName, mContent, mPicLayout, mCard, mBtnUp, btnComment and
 * others) come from SimpleItemView; this class only fills and wires them.
 */
public class UserBlogItem extends SimpleItemView {
    /**
     * The entry currently bound. setTrend replaces it, and the like, comment and delete callbacks
     * mutate it in place before calling setTrend again to redraw.
     */
    UserBlogFragment.BlogItem trend;
    /**
     * Receives delBlog after a successful server delete. It stays null when the item was bound
     * through setJsonData or the one-argument setTrend, which is why that call is guarded.
     */
    UserBlogFragment.IBlogListener listener;
    /**
     * Created lazily by updateUserAction on its first call.
     */
    protected UserActionLineDao mUserActionLineDao;
    /**
     * The share popup last opened, kept so a repeated tap, the cancel button or a share action can
     * dismiss it.
     */
    PopupWindow mSharePopup;

    public UserBlogItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserBlogItem(Context context) {
        super(context);
    }

    /**
     * Parses the JSON into a BlogItem and binds it. No listener is set on this path, so a later
     * delete never reaches delBlog.
     */
    public void setJsonData(String jsonStr) {
        setTrend(JsonUtils.string2Obj(jsonStr, UserBlogFragment.BlogItem.class));
    }

    /**
     * The listener is stored after binding; setTrend never reads it, so the order does not change
     * the rendering.
     */
    public void setTrend(UserBlogFragment.BlogItem _trend, UserBlogFragment.IBlogListener _listener) {
        setTrend(_trend);
        listener = _listener;
    }

    /**
     * Installed on mBtnUp while isGood is not 1. Unregistered users get the fill-profile dialog
     * instead of a request. On code 200 the current user's nickname, avatar and id are appended to
     * goods and isGood becomes 1. setTrend then swaps this listener for mBtnDownListener and
     * updates the count text.
     */
    View.OnClickListener mBtnUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!IMApplication.getUserInfoRegisterState()) {
                DialogUtils.showConfirmFillConfig(v.getContext());
            } else {
                showLoadingDialog(R.string.data_loading);
                JsonNormalPost post = new JsonNormalPost("trend.good"
                        , new Pair<String, String>("trend_id", trend.trendId)
                        , new Pair<String, String>("type", "up")
                );
                // The loading dialog shown above is dismissed in both the success and the failure
                // callback, so it does not stay up after the request ends.
                post.sendRequest(new IMJsonHttpHandler() {
                    @Override
                    public void onSuccess(String content) {
                        super.onSuccess(content);
                        dismissLoadingDialog();
                        BaseJsonMode mode = JsonUtils.string2Obj(content, BaseJsonMode.class);
                        // Any other code toasts the server message but leaves goods and isGood
                        // untouched, so the button stays in the like state.
                        if (mode.code == 200) {
                            ToastUtil.show(IMApplication.getContext(), mode.msg);
                            TrendsItem.TrendUserInfo nfo = new TrendsItem.TrendUserInfo();
                            nfo.nickName = IMApplication.getUserNickName();
                            nfo.imgUrl = IMApplication.getUserImgUrl();
                            nfo.userId = IMApplication.getUserId_2() + "";
                            if (trend.goods == null) {
                                trend.goods = new ArrayList<TrendsItem.TrendUserInfo>();
                            }
                            trend.goods.add(nfo);
                            trend.isGood = 1;
                            setTrend(trend);
                        } else {
                            ToastUtil.show(IMApplication.getContext(), mode.msg);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String content) {
                        super.onFailure(statusCode, content);
                        dismissLoadingDialog();
                        ToastUtil.show(IMApplication.getContext(), "网络连接超时，请稍后再试");
                    }
                });
            }
        }
    };

    /**
     * Installed on mBtnUp while isGood is 1, with no registration check. On success, the first
     * goods entry whose userId equals the current user id as text is removed and isGood is reset
     * to 0. The rebind then restores mBtnUpListener and the default icon.
     */
    View.OnClickListener mBtnDownListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showLoadingDialog(R.string.data_loading);
            JsonNormalPost post = new JsonNormalPost("trend.good"
                    , new Pair<String, String>("trend_id", trend.trendId)
                    , new Pair<String, String>("type", "down")
            );
            post.sendRequest(new IMJsonHttpHandler() {
                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    dismissLoadingDialog();
                    BaseJsonMode mode = JsonUtils.string2Obj(content, BaseJsonMode.class);
                    if (mode.code == 200) {
                        ToastUtil.show(IMApplication.getContext(), mode.msg);
                        // The break right after remove ends the for-each before its iterator
                        // advances again, so only the first matching entry is dropped and
                        // iteration stops there.
                        for (TrendsItem.TrendUserInfo sd : trend.goods) {
                            if (sd.userId.equals(IMApplication.getUserId_2() + "")) {
                                trend.goods.remove(sd);
                                break;
                            }
                        }
                        trend.isGood = 0;
                        setTrend(trend);
                    } else {
                        ToastUtil.show(IMApplication.getContext(), mode.msg);
                    }
                }

                @Override
                public void onFailure(int statusCode, String content) {
                    super.onFailure(statusCode, content);
                    dismissLoadingDialog();
                    ToastUtil.show(IMApplication.getContext(), "网络连接超时，请稍后再试");
                }
            });
        }
    };

    /**
     * Rebuilds the whole row from _trend. Each optional section is first hidden or cleared and
     * then shown only if its data is present, so a reused view keeps nothing from the previous
     * entry. Callbacks that changed trend call this again to redraw.
     */
    public void setTrend(final UserBlogFragment.BlogItem _trend) {
        // A nested user object overrides the flat userId, nickname and logo fields, which the rest
        // of this method reads.
        if (_trend.user != null) {
            _trend.userId = _trend.user.userId;
            _trend.nickname = _trend.user.nickName;
            _trend.logo = _trend.user.imgUrl;
        }
        // Code "1" and code "2" map to their labels; every other value, including null, becomes
        // "其他". A label already given stays, as each like, comment or delete binds the item again.
        if ("1".equals(_trend.type)) {
            _trend.type = "创业笔记";
        } else if ("2".equals(_trend.type)) {
            _trend.type = "创业困惑";
        } else if (!"创业笔记".equals(_trend.type) && !"创业困惑".equals(_trend.type)) {
            _trend.type = "其他";
        }
        //移除单条博客屏蔽
        isTopView.setVisibility(View.GONE);
        //隐藏宫格图片
        mPicLayout.setVisibility(View.GONE);
        // Old thumbnails must go because loadMicroBlog only appends; without this a reused row
        // would stack pictures from earlier entries.
        mPicLayout.removeAllViews();
        //隐藏网址
        mCard.findViewById(R.id.CardContent).setVisibility(View.VISIBLE);
        // The card starts hidden with its text part visible; loadMicroBlog flips both only when
        // there are pictures.
        mCard.setVisibility(View.GONE);

        if (_trend != null) {
            trend = _trend;
            // LogoImageLoadingListener keeps the loaded bitmap in logoBitmap, which sharing uses
            // later.
            IMApplication.loadImage(_trend.logo, mHead, LogoImageLoadingListener);
            setVerify(_trend.verify);
            // userId must be a decimal number string, since Long.parseLong throws on null or on
            // any other text.
            mHead.setOnClickListener(new UserProfileClickListener(
                    Long.parseLong(_trend.userId),
                    _trend.nickname));
            mName.setText(_trend.nickname);
            if (_trend.me == 1) {
                //我的博客，可以删除
                mDeleteBtn.setVisibility(View.VISIBLE);
            } else {
                //别人的
                mDeleteBtn.setVisibility(View.GONE);
            }
            // type already holds the mapped label here; for example, a type of "1" produces the
            // fixed prefix, then 【创业笔记】, then the content.
            mContent.setText("发布了创业说："+"【" + _trend.type + "】" + _trend.content);

            // Runs after the card and grid were reset above, so it only has to show them when pics
            // is non-empty.
            loadMicroBlog();
            // The confirm callback captures this call's _trend and passes its trendId to
            // deleteMicroblogById.
            mDeleteBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    DialogUtils.showDialog(null,
                            getResources().getString(R.string.dialog_blog_delete_tips),
                            true, getResources().getString(R.string.delete), new OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    deleteMicroblogById(_trend.trendId);
                                }
                            }, getContext(), false, false, true);
                }
            });

            findViewById(R.id.share).setVisibility(VISIBLE);
            findViewById(R.id.share).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showSharePopup(v);
                }
            });

            // The icon and the listener switch together: a liked entry shows the selected icon and
            // unlikes on tap, any other value shows the default icon and likes. Bounds are set
            // explicitly because setCompoundDrawables, unlike its IntrinsicBounds variant, draws
            // nothing without them. The 5dp padding is converted to pixels for the current screen.
            if (_trend.isGood == 1) {
                Drawable goodDrawable = getResources().getDrawable(R.drawable.ic_good_selected);
                goodDrawable.setBounds(0, 0, goodDrawable.getIntrinsicWidth(), goodDrawable.getIntrinsicHeight());
                mBtnUp.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
                mBtnUp.setCompoundDrawables(goodDrawable, null, null, null);
                mBtnUp.setOnClickListener(mBtnDownListener);
            } else {
                Drawable goodDrawable = getResources().getDrawable(R.drawable.ic_good_default);
                goodDrawable.setBounds(0, 0, goodDrawable.getIntrinsicWidth(), goodDrawable.getIntrinsicHeight());
                mBtnUp.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
                mBtnUp.setCompoundDrawables(goodDrawable, null, null, null);
                mBtnUp.setOnClickListener(mBtnUpListener);
            }

            // Every like and comment section starts hidden, so a row rebound to an entry without
            // likes or comments shows neither.
            findViewById(R.id.cGood).setVisibility(View.GONE);
            findViewById(R.id.GoodContent).setVisibility(View.GONE);
            findViewById(R.id.cComment).setVisibility(View.GONE);
            findViewById(R.id.CommentContent).setVisibility(View.GONE);
            layoutcomment.setVisibility(View.GONE);


            // Liker nicknames are joined with commas and no spaces; for example, likers A, B and C
            // give "A,B,C".
            if (_trend.goods != null && !_trend.goods.isEmpty()) {
                layoutcomment.setVisibility(View.VISIBLE);
                findViewById(R.id.cGood).setVisibility(View.VISIBLE);
                TextView view = (TextView) findViewById(R.id.GoodContent);
                view.setVisibility(View.VISIBLE);
                StringBuffer buff = new StringBuffer();
                for (int i = 0; i < _trend.goods.size(); i++) {
                    buff.append(_trend.goods.get(i).nickName);
                    if (i != _trend.goods.size() - 1) {
                        buff.append(",");
                    }
                }
                view.setText(buff.toString());
            }

            if (_trend.comments != null && !_trend.comments.isEmpty()) {
                layoutcomment.setVisibility(View.VISIBLE);
                int size = _trend.comments.size();
                // At most DEFAULT_COMMENT_SIZE comments are inflated, taken from the start of the
                // list. New comments are inserted at index 0, so they appear first.
                size = Math.min(size, DEFAULT_COMMENT_SIZE);
                findViewById(R.id.cComment).setVisibility(View.VISIBLE);
                int pad1_5 = getContext().getResources().getDimensionPixelSize(R.dimen.space_5_dp);
                findViewById(R.id.cComment).setPadding(0, pad1_5, 0, 0);
                findViewById(R.id.CommentContent).setVisibility(View.VISIBLE);
                LinearLayout parent = (LinearLayout) findViewById(R.id.CommentContent);
                // Old comment rows are removed first because bindCommentView only appends.
                parent.removeAllViews();
                for (int i = 0; i < size; i++) {
                    bindCommentView(_trend.comments.get(i), LayoutInflater.from(getContext()), parent);
                }

                // The more-replies link appears only when some comments were cut off. It opens
                // TrendPageActivity with the trend_id extra.
                if (size < _trend.comments.size()) {
                    TextView btnMore = new TextView(getContext());
                    btnMore.setTextSize(14);
                    btnMore.setTextColor(0xFFE74A47);
                    btnMore.setText("查看更多回复");
                    btnMore.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.putExtra("trend_id", _trend.trendId);
                            intent.setClass(getContext(), TrendPageActivity.class);
                            getContext().startActivity(intent);
                        }
                    });
                    parent.addView(btnMore);
                }
            }
            // A SendCommentListener with null id and nickname posts a top-level comment and opens
            // the input with empty text.
            btnComment.setOnClickListener(new SendCommentListener(null, null));

            // addTime is in seconds and is scaled to milliseconds; for example, "60" becomes
            // 60000.
            long _time = Long.parseLong(_trend.addTime) * 1000L;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(_time);
            // A time on the same year, month and day as now, in the default time zone, shows hours
            // and minutes. Any other day, including the same date in an earlier year, shows month
            // and day.
            if (calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)
                    && calendar.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH)
                    && calendar.get(Calendar.DAY_OF_MONTH) == Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
                mTextTime.setText(DateUtils.long2String(Long.parseLong(_trend.addTime) * 1000L, "HH:mm"));
            } else {
                mTextTime.setText(DateUtils.long2String(Long.parseLong(_trend.addTime) * 1000L, "MM-dd"));
            }

            if (_trend.type.contains("need")) {
                btnComment.setText("响应");
            } else {
                btnComment.setText(R.string.comment);
            }
            // A non-empty comment list replaces the button label with the count; for example, 3
            // comments show "(3)". The like button does the same with the goods count and
            // otherwise falls back to its text label.
            if (_trend.comments != null && !_trend.comments.isEmpty()) {
                btnComment.setText("(" + _trend.comments.size() + ")");
            }
            if (_trend.goods != null && !_trend.goods.isEmpty()) {
                mBtnUp.setText("(" + _trend.goods.size() + ")");
            } else {
                mBtnUp.setText("赞");
            }
        }
    }

    /**
     * Shows the picture grid for trend.pics, which may arrive as a list or as text. Text
     * containing "|||" is split on that literal separator, so "a.jpg|||b.jpg" gives two
     * thumbnails. A list value is used as it is, and any other non-empty value becomes a single
     * picture.
     */
    public void loadMicroBlog() {
        Object _pic = trend.pics;
        // Null, empty text and the text "[]" (an empty list's toString) count as no pictures, and
        // the grid stays hidden from setTrend's reset.
        if (_pic == null || "[]".equals(_pic.toString()) || TextUtils.isEmpty(_pic.toString()))
            return;
        else {
            mCard.setVisibility(View.VISIBLE);
            mCard.findViewById(R.id.CardContent).setVisibility(View.GONE);
            mPicLayout.setVisibility(View.VISIBLE);
            ArrayList<String> _list = new ArrayList<>();
            if (_pic.toString().contains("|||")) {
                String[] array = _pic.toString().split(Pattern.quote("|||"));
                _list.addAll(Arrays.asList(array));
            }
            // A list value replaces whatever the split produced and is used directly as the URL
            // list.
            if (_pic instanceof ArrayList) {
                _list = (ArrayList) _pic;
            } else if (_list.isEmpty()) {
                _list.add(_pic.toString());
            }

            for (int i = 0; i < _list.size(); i++) {
                // Each thumbnail hides img_head and uses marskhead as its image view, which shows
                // the default project drawable until the load finishes.
                View mView = LayoutInflater.from(getContext()).inflate(R.layout.item_micro_pic, null);
                mView.findViewById(R.id.img_head).setVisibility(View.GONE);
                View mMark = mView.findViewById(R.id.marskhead);
                mMark.setVisibility(View.VISIBLE);
                ImageView mIcon = (ImageView) mView.findViewById(R.id.marskhead);
                mIcon.setImageResource(R.drawable.ic_project_default);
                // Every thumbnail gets the full URL array plus its own index, so the big-picture
                // viewer opens at the tapped picture.
                mView.setOnClickListener(new BigPicOnClickListener(_list.toArray(new String[_list.size()]), i));
                IMApplication.loadImage(_list.get(i), mIcon);
                mPicLayout.addView(mView);
            }
        }
    }

    /**
     * The avatar bitmap last delivered by the loader. It stays null until a load completes, and
     * getShareBitmap falls back to the launcher icon while it is null.
     */
    Bitmap logoBitmap;
    /**
     * Only completion is handled; the started, failed and cancelled callbacks do nothing.
     */
    ImageLoadingListener LogoImageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String s, View view) {

        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            logoBitmap = bitmap;
        }

        @Override
        public void onLoadingCancelled(String s, View view) {

        }
    };

    /**
     * Checks connectivity first and shows net_error without posting when the network is down. If
     * the response parses, a need-login result opens the host's re-login dialog. Otherwise any
     * message is toasted, and on success the id goes to listener.delBlog so the owner can drop the
     * row; this view never removes itself.
     */
    private void deleteMicroblogById(final String trendId) {
        if (!NetUtils.isNetworkWell(getContext())) {
            ToastUtil.show(getContext(), R.string.net_error);
            return;
        }

        JsonNormalPost post = new JsonNormalPost("trend.del",
                new Pair<String, String>("trend_id", trendId));
        post.sendRequest(new IMJsonHttpHandler() {
            @Override
            public void onFailure(int statusCode, String content) {
                super.onFailure(statusCode, content);
                ToastUtil.show(IMApplication.getContext(), "网络连接超时，请稍后再试");
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                BaseResponse info = JsonUtils.string2Obj(content, BaseResponse.class);
                if (info != null) {
                    // getContext() is cast to BaseActivity here, so the view must be hosted inside
                    // one for this branch to run.
                    if (info.isNeedLogin()) {
                        ((BaseActivity) getContext()).showReLoginDialog();
                    } else {
                        if (!TextUtils.isEmpty(info.msg)) {
                            ToastUtil.show(IMApplication.getContext(), info.msg);
                        }
                        if (info.isSucessed()) {
                            if (listener!=null)listener.delBlog(trendId);
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds pre + str + sub with only str colored red (0xFFE74A47), treating null parts as empty.
     * For example, pre "@", str "ab" and sub ":" color the characters from index 1 up to 3.
     */
    SpannableString getRedSpan(String pre, String str, String sub) {
        if (pre == null) {
            pre = "";
        }
        if (sub == null) {
            sub = "";
        }
        if (str == null) {
            str = "";
        }
        SpannableString spannableString = new SpannableString(pre + str + sub);
        spannableString.setSpan(new ForegroundColorSpan(0xFFE74A47), pre.length(), pre.length() + str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Appends one comment row to parent. reply_user_id must parse as a long: 0 means a top-level
     * comment, and any other value prefixes the content with a reply marker and the replied-to
     * nickname. The text is formatted into the blog_comment resource and rendered as HTML.
     */
    private void bindCommentView(TrendsItem.Comment _comment, LayoutInflater inflater, LinearLayout parent) {
        if (_comment == null || inflater == null || parent == null)
            return;
        long replayUserId = Long.parseLong(_comment.reply_user_id);
        String replayNickName = _comment.reply_nickname;
        String nickName = _comment.nickname;
        String content = _comment.content;

        String formatStr = getContext().getResources().getString(R.string.blog_comment);
        String desc = null;
        if (replayUserId == 0) {
            desc = content;
        } else {
            desc = "回复@" + replayNickName + ":   " + content;
        }
        formatStr = String.format(formatStr, nickName, desc);
        View mView = inflater.inflate(R.layout.item_blog_comment, null);
        TextView textView = (TextView) mView.findViewById(R.id.text_view);
        textView.setText(Html.fromHtml(formatStr));
        ImageView imgHead = (ImageView) mView.findViewById(R.id.imgHead);
        IMApplication.loadImage(_comment.img_url, imgHead);
        parent.addView(mView);
        // Ids are compared as text, so the current user id is converted first. Another user's
        // comment opens a reply to it, while the user's own comment offers deletion.
        if (!_comment.userId.equals(IMApplication.getUserId_2() + "")) {
            mView.setOnClickListener(new SendCommentListener(_comment.trend_comment_id, _comment.nickname));
        } else {
            mView.setOnClickListener(new SendDelCommentListenr(_comment.trend_comment_id));
        }
    }

    /**
     * Builds a single-line, end-ellipsized text view with the default like icon, 2dp icon padding
     * and 10dp padding on every side but the bottom.
     */
    private TextView createUpDownView() {
        TextView textView = new TextView(getContext());
        textView.setId(R.id.blog_up_users);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextColor(Color.parseColor("#6E7884"));
        textView.setTextSize(14);
        int px2 = (int) getContext().getResources().getDimension(R.dimen.space_2_dp);
        textView.setCompoundDrawablePadding(px2);
        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_good_default, 0, 0, 0);
        int px10 = (int) getContext().getResources().getDimension(R.dimen.space_10_dp);
        textView.setPadding(px10, px10, px10, 0);
        return textView;
    }

    /**
     * Opens TrendPageActivity for the bound entry; the trend_id extra is read from trend.trendId.
     */
    public void enterSingleTrendId(String trendId, String userId) {
        Intent intent = new Intent();
        intent.putExtra("trend_id", trend.trendId);
        intent.setClass(getContext(), TrendPageActivity.class);
        getContext().startActivity(intent);
    }

    protected void updateUserAction(String rn) {
        // The DAO is created on the first call and reused after that.
        mUserActionLineDao = mUserActionLineDao == null ? new UserActionLineDao(getContext()) : mUserActionLineDao;
        mUserActionLineDao.update(rn);
    }

    /**
     * Any earlier dialog is dismissed first, so mProgressDialog tracks only one. A zero id or an
     * empty string leaves the message unset. The dialog is cancelable, so the user can hide it
     * while the request keeps running.
     */
    protected void showLoadingDialog(int stringId) {// 加载
        dismissLoadingDialog();
        mProgressDialog = new ProgressDialog(getContext());
        String msg = null;
        if (stringId != 0) {
            msg = getContext().getString(stringId);
        }
        if (stringId != 0 && !TextUtils.isEmpty(msg)) {
            mProgressDialog.setMessage(msg);
        }
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
    }

    /**
     * The reference is cleared only when the dialog was showing; a dialog the user already
     * cancelled keeps its reference until the next show replaces it.
     */
    protected void dismissLoadingDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }


    /**
     * Opens the comment input dialog. With a comment id it replies to that comment and prefills
     * the reply prefix with its nickname; with a null id it starts empty and posts a top-level
     * comment.
     */
    class SendCommentListener implements View.OnClickListener {
        public String trend_comment_id;
        public String comment_nickname;

        SendCommentListener(String _id, String _nickname) {
            trend_comment_id = _id;
            comment_nickname = _nickname;
        }

        @Override
        public void onClick(final View v) {
            if (!IMApplication.getUserInfoRegisterState()) {
                DialogUtils.showConfirmFillConfig(v.getContext());
            } else {
                String text = "回复" + comment_nickname + ":";
                if (TextUtils.isEmpty(trend_comment_id)) {
                    text = "";
                }
                final CustomDialog dialog = new CustomDialog(v.getContext());
                dialog.setsendInput(new CustomDialog.OnClickListener() {
                    @Override
                    public void onClick(View clickView, String editTExt) {
                        // The prefilled prefix is removed once, matched as a literal, so only the
                        // typed words are sent; for example, the prefix for nickname X followed by
                        // "hi" sends "hi".
                        if (!TextUtils.isEmpty(comment_nickname) && !TextUtils.isEmpty(editTExt)) {
                            editTExt = editTExt.replaceFirst(Pattern.quote("回复" + comment_nickname + ":"), "");
                        }
                        JsonNormalPost post = new JsonNormalPost("trend.comment_add"
                                , new Pair<String, String>("trend_id", trend.trendId)
                                , new Pair<String, String>("content", editTExt)
                        );
                        // trend_comment_id is added only for replies; top-level comments send just
                        // trend_id and content.
                        if (!TextUtils.isEmpty(trend_comment_id)) {
                            post.getParams().add("trend_comment_id", trend_comment_id);
                        }
                        showLoadingDialog(R.string.committing);
                        post.sendRequest(new IMJsonHttpHandler() {
                            @Override
                            public void onSuccess(String content) {
                                super.onSuccess(content);
                                dismissLoadingDialog();
                                JsonResponse<TrendsItem.Comment> mode = JsonUtils.string2Obj(content,
                                        new TypeToken<JsonResponse<TrendsItem.Comment>>() {
                                        });
                                // On code 200 the returned comment goes to index 0, so setTrend
                                // lists it among the first shown. The input dialog closes only on
                                // success, so a rejected post leaves the typed text in place.
                                if (mode.code == 200L) {
                                    ToastUtil.show(IMApplication.getContext(), mode.msg);
                                    if (trend.comments == null) {
                                        trend.comments = new ArrayList<TrendsItem.Comment>();
                                    }
                                    trend.comments.add(0, mode.data);
                                    setTrend(trend);

                                    dialog.dismiss();
                                } else {
                                    ToastUtil.show(IMApplication.getContext(), mode.msg);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, String content) {
                                super.onFailure(statusCode, content);
                                dismissLoadingDialog();
                                ToastUtil.show(IMApplication.getContext(), "网络连接超时，请稍后再试");
                            }
                        });
                    }
                }, text);
                dialog.show();
            }
        }
    }

    /**
     * Confirms, then deletes one of the current user's own comments by its id.
     */
    class SendDelCommentListenr implements View.OnClickListener {
        public String trend_comment_id;

        SendDelCommentListenr(String _id) {
            trend_comment_id = _id;
        }

        @Override
        public void onClick(View v) {
            DialogUtils.showDialog("",
                    getResources().getString(R.string.dialog_comment_delete_tips),
                    true, "删除", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            del();
                        }
                    }, v.getContext(), false, false, true);
        }

        /**
         * Posts the delete for this comment id on the bound trend. On code 200 the first comment
         * with a matching id is removed locally and the row rebound. The break right after remove
         * ends the loop before the iterator is used again.
         */
        void del() {
            JsonNormalPost post = new JsonNormalPost("trend.comment_del"
                    , new Pair<String, String>("trend_id", trend.trendId)
                    , new Pair<String, String>("trend_comment_id", trend_comment_id)
            );
            post.sendRequest(new IMJsonHttpHandler() {
                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    dismissLoadingDialog();
                    JsonResponse<TrendsItem.Comment> mode = JsonUtils.string2Obj(content,
                            new TypeToken<JsonResponse<TrendsItem.Comment>>() {
                            });
                    if (mode.code == 200L) {
                        ToastUtil.show(IMApplication.getContext(), mode.msg);
                        for (TrendsItem.Comment comment : trend.comments) {
                            if (comment.trend_comment_id.equals(trend_comment_id)) {
                                trend.comments.remove(comment);
                                break;
                            }
                        }
                        setTrend(trend);
                    } else {
                        ToastUtil.show(IMApplication.getContext(), mode.msg);
                    }
                }

                @Override
                public void onFailure(int statusCode, String content) {
                    super.onFailure(statusCode, content);
                    dismissLoadingDialog();
                    ToastUtil.show(IMApplication.getContext(), "网络连接超时，请稍后再试");
                }
            });
        }
    }

    //分享图标
    public void showSharePopup(View v) {
        // An already open popup is dismissed and replaced by a new one on every call.
        if (mSharePopup != null && mSharePopup.isShowing()) {
            mSharePopup.dismiss();
        }
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.layout_popup_share, null);
        mSharePopup = new PopupWindow(contentView, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        contentView.findViewById(R.id.sina_weibo).setOnClickListener(mShareClickListener);
        contentView.findViewById(R.id.weixin_friend).setOnClickListener(mShareClickListener);
        contentView.findViewById(R.id.weixin).setOnClickListener(mShareClickListener);
        contentView.findViewById(R.id.chuangyeshuo).setOnClickListener(mShareClickListener);
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(mShareClickListener);
        mSharePopup.setContentView(contentView);
        ViewUtils.measureView(contentView);
        contentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mSharePopup.dismiss();
            }
        });
        mSharePopup.setWidth(getResources().getDisplayMetrics().widthPixels);
        mSharePopup.setFocusable(true);
        mSharePopup.setOutsideTouchable(true);
        // A background drawable is set together with outside-touchable so that taps outside close
        // the popup. Tapping the content area closes it as well.
        mSharePopup.setBackgroundDrawable(new BitmapDrawable());
        mSharePopup.update();
        // Anchored to the bottom of the window that holds v.
        mSharePopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Cancel returns early, while each share branch breaks out and the popup is then dismissed
     * below. Both WeChat branches send the same link, compressed avatar and text, and differ only
     * in the boolean flag passed to ShareToWeiXin. The in-app share posts blog.share with
     * microblog_id.
     */
    View.OnClickListener mShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_cancel:
                    if (mSharePopup != null && mSharePopup.isShowing()) {
                        mSharePopup.dismiss();
                    }
                    return;
                case R.id.sina_weibo: {
                    //share to sina
                    new WeiboShare(getContext())
                            .ShareToSinaWeibo(getShareContent(),
                                    trend.logo,
                                    getShareBitmap());
                    break;
                }
                case R.id.weixin_friend: {
                    WeixinShare.ShareToWeiXin("http://www.startup-share.example/blog/" + trend.microblog_id,
                            ProjectPageActivity.compressImage(getShareBitmap()),
                            getShareContent(), true,
                            "分享创业说", getContext());
                    break;
                }
                case R.id.weixin: {
                    WeixinShare.ShareToWeiXin("http://www.startup-share.example/blog/" + trend.microblog_id,
                            ProjectPageActivity.compressImage(getShareBitmap()),
                            getShareContent(), false,
                            "分享创业说", getContext());
                    break;
                }
                case R.id.chuangyeshuo: {
                    JsonNormalPost post = new JsonNormalPost("blog.share"
                            , new Pair<String, String>("microblog_id", trend.microblog_id)
                    );
                    post.sendRequest(new IMJsonHttpHandler() {
                        @Override
                        public void onSuccess(String content) {
                            super.onSuccess(content);
                            BaseJsonMode bean = new Gson().fromJson(content, BaseJsonMode.class);
                            // Every branch toasts bean.msg; they differ only in which context
                            // shows it.
                            if (bean.code == 200) {
                                ToastUtil.show(IMApplication.getContext(), bean.msg);
                            } else if (!bean.isNeedLogin() && !bean.isReLogin()) {
                                ToastUtil.show(IMApplication.getContext(), bean.msg);
                            } else {
                                ToastUtil.show(getContext(), bean.msg);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String content) {
                            super.onFailure(statusCode, content);
                            ToastUtil.show(IMApplication.getContext(), content);
                        }
                    });
                    break;
                }
            }
            if (mSharePopup != null && mSharePopup.isShowing()) {
                mSharePopup.dismiss();
            }
        }
    };

    /**
     * Returns the avatar cached by LogoImageLoadingListener, or the launcher icon decoded from
     * resources when none has arrived.
     */
    public Bitmap getShareBitmap() {
        return logoBitmap == null ? BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher) : logoBitmap;
    }

    /**
     * Joins the nickname, type label, content and the blog link built from microblog_id. type is
     * read after setTrend mapped it, so the share text shows the label rather than the raw code.
     */
    public String getShareContent() {
        return " 我在合伙人APP，分享了" + trend.nickname
                + " 的创业说【" + trend.type + "】：" + trend.content + "，"
                + "http://www.startup-share.example/blog/" + trend.microblog_id;
    }
}
