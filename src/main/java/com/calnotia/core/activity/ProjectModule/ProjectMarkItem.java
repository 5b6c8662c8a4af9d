/*
 * Renders one project-milestone entry as a list row and handles the like, comment, reply and
 * delete actions on it. setTrend binds a ProjectMarkInfo to the inflated views. The like, unlike,
 * comment-add and comment-delete handlers post to the server with JsonNormalPost. On a 200 reply
 * they change the same trend object in place and call setTrend again to redraw the row. Deleting
 * the whole entry does not redraw locally; it only calls the stored refresh listener. The handlers
 * share the fields trend, isOwner, listener and mProgressDialog, so setTrend must run before any
 * click can work.
 */
package com.calnotia.core.activity.ProjectModule;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.activity.trends.TrendPageActivity;
import com.calnotia.core.db.dao.UserActionLineDao;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonNormalPost;
import com.calnotia.core.model.BaseResponse;
import com.calnotia.core.model.JsonResponse;
import com.calnotia.core.utils.DialogUtils;
import com.calnotia.core.widget.CustomDialog;
import com.calnotia.core.widget.push.PushHeader;
import com.evvilio.common.data.BaseJsonMode;
import com.evvilio.common.utils.DateUtils;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A row view that keeps the last bound entry, and builds its child views once in init rather than
 * on each bind.
 */
public class ProjectMarkItem extends LinearLayout {

    /**
     * View references looked up once by init from item_tab_micro_item; setTrend only changes their
     * content and visibility.
     */
    ImageView mHead;
    TextView mName;
    TextView mContent;
    TextView mTextTime;
    TextView mBtnUp;
    TextView btnComment;
    TextView mDeleteBtn;
    View layoutcomment;
    RelativeLayout goodcomment;

    /**
     * Stored by setTrend and passed back unchanged on every rebind; it is called only after the
     * server confirms that the whole entry was deleted.
     */
    PushHeader.OnRefreshListener listener;
    protected UserActionLineDao mUserActionLineDao;

    /**
     * Largest number of comments drawn inline; any extra comments are reached through the "more"
     * link that opens TrendPageActivity.
     */
    private static int DEFAULT_COMMENT_SIZE = 4;

    /**
     * The bound entry; the click handlers change this object's goods, comments and isGood
     * directly, then redraw from it.
     */
    ProjectMarkInfo trend;
    boolean isOwner;
    /**
     * At most one progress dialog is tracked; showLoadingDialog closes any earlier one before
     * making a new one.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Both constructors call init, so the view fields are set before setTrend can use them.
     */
    public ProjectMarkItem(Context context) {
        super(context);
        init();
    }

    public ProjectMarkItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    /**
     * Inflates with this as the root, so findViewById on this row finds the layout's children; the
     * verify badge and card areas are hidden because this row never fills them.
     */
    public void init() {
        LayoutInflater.from(getContext()).inflate(
                R.layout.item_tab_micro_item, this);
        mHead = (ImageView) findViewById(R.id.imgHead);
        findViewById(R.id.img_verify).setVisibility(View.GONE);
        mName = (TextView) findViewById(R.id.text_name);
        mContent = (TextView) findViewById(R.id.content);
        mName.getPaint().setFakeBoldText(true);
        findViewById(R.id.card).setVisibility(View.GONE);
        mTextTime = (TextView) findViewById(R.id.time);
        mBtnUp = (TextView) findViewById(R.id.good);
        btnComment = (TextView) findViewById(R.id.comment);
        mDeleteBtn = (TextView) findViewById(R.id.delete);
        layoutcomment = findViewById(R.id.layout_comment);
        goodcomment = (RelativeLayout) findViewById(R.id.good_comment);
    }

    /**
     * Parses the JSON into a ProjectMarkInfo and reuses whatever listener is already stored, which
     * is null if setTrend was never called. If the parse gives null, setTrend saves isOwner and
     * returns without changing the views.
     */
    public void setJsonData(String json, boolean isOwner) {
        ProjectMarkInfo trend = JsonUtils.string2Obj(json,
                ProjectMarkInfo.class);
        setTrend(trend, isOwner, listener);
    }

    /**
     * Binds every view from the entry and installs the click handlers; the handlers call it again
     * after each server change, so it must fully reset any state it may have shown before.
     */
    public void setTrend(final ProjectMarkInfo trend, boolean isOwner,
                         PushHeader.OnRefreshListener listener) {
        this.listener = listener;
        this.isOwner = isOwner;
        // With a null trend, listener and isOwner are still updated, but the views and the trend
        // field keep their previous content.
        if (trend == null) {
            return;
        }
        this.trend = trend;
        IMApplication.loadImage(trend.logo, mHead);
        mName.setText(trend.title);
        // Only the owner sees the delete button, and a system entry hides it again further down.
        if (isOwner) {
            mDeleteBtn.setVisibility(View.VISIBLE);
        } else {
            mDeleteBtn.setVisibility(View.GONE);
        }
        // The remark line shows the milestone date (_mark_date) in bold.
        TextView name = (TextView) findViewById(R.id.remarkName);
        name.setText(trend.makeDate);
        name.getPaint().setFakeBoldText(true);
        name.setVisibility(View.VISIBLE);

        // When is_system is "1", the server-made creation milestone shows the nickname in red
        // between a fixed prefix and suffix, and delete is hidden even for the owner. Any other
        // value shows the nickname, the bracketed mark type, then the content.
        if ("1".equals(trend.is_system)) {
            mContent.setText(getRedSpan("项目里程碑：", trend.nickname, "  创建了项目。有什么好点子，或者想合伙创业，欢迎关注或加入项目小组切磋讨论哦~~~"));
            mDeleteBtn.setVisibility(View.GONE);
        } else {
            mContent.setText(getRedSpan("", trend.nickname,
                    " 发布了项目里程碑： [" + trend.makeType + "] " + trend.content));
        }

        mDeleteBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // When isAllow is 0 the delete is refused with a toast; otherwise a confirmation
                // dialog runs, and its positive button calls deleteMicroblogById with this entry's
                // id.
                if(trend.isAllow==0){
                    ToastUtil.show(v.getContext(), "抱歉，该项目未通过审核，暂时无法评论或赞哦");
                }else {

                    DialogUtils.showDialog(
                            null,
                            getResources().getString(
                                    R.string.dialog_project_mark_delete_tips),
                            true,
                            getResources().getString(R.string.delete),
                            new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    deleteMicroblogById(trend.trendId);
                                }
                            }, getContext(), false, false, true);
                }

            }
        });

        // isGood 1 shows the selected icon and makes a click unlike; any other value shows the
        // default icon and makes a click like. setBounds is required because setCompoundDrawables
        // draws with the bounds as given. The 5dp gap is converted to pixels for the current
        // screen density.
        if (trend.isGood == 1) {
            Drawable drawable = getResources().getDrawable(R.drawable.ic_good_selected);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
            mBtnUp.setCompoundDrawablePadding((int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 5, getResources()
                            .getDisplayMetrics()));
            mBtnUp.setCompoundDrawables(drawable, null, null, null);
            mBtnUp.setOnClickListener(mBtnDownListener);

        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.ic_good_default);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
            mBtnUp.setCompoundDrawablePadding((int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 5, getResources()
                            .getDisplayMetrics()));
            mBtnUp.setCompoundDrawables(drawable, null, null, null);
            mBtnUp.setOnClickListener(mBtnUpListener);
        }



        // Every like and comment section is hidden first, so a rebind after an unlike or a comment
        // delete does not leave stale sections showing. Each section is shown again only when its
        // list has items.
        findViewById(R.id.cGood).setVisibility(View.GONE);
        findViewById(R.id.GoodContent).setVisibility(View.GONE);
        findViewById(R.id.cComment).setVisibility(View.GONE);
        findViewById(R.id.CommentContent).setVisibility(View.GONE);
        layoutcomment.setVisibility(View.GONE);
        if (trend.goods != null && !trend.goods.isEmpty()) {
            layoutcomment.setVisibility(View.VISIBLE);

            findViewById(R.id.cGood).setVisibility(View.VISIBLE);
            TextView tv = (TextView) findViewById(R.id.GoodContent);
            tv.setVisibility(View.VISIBLE);
            // Joins liker nicknames with commas and no trailing comma; for example, likers A, B
            // and C give "A,B,C".
            StringBuffer buff = new StringBuffer();
            for (int i = 0; i < trend.goods.size(); i++) {
                buff.append(trend.goods.get(i).nickName);
                if (i != trend.goods.size() - 1) {
                    buff.append(",");
                }
            }
            tv.setText(buff.toString());
        }
        if (trend.comments != null && !trend.comments.isEmpty()) {
            layoutcomment.setVisibility(View.VISIBLE);
            // Caps the rows at DEFAULT_COMMENT_SIZE. For example, 6 comments draw 4 rows and then
            // the more link, while 3 comments draw 3 rows and no link.
            int size = trend.comments.size();
            size = Math.min(size, DEFAULT_COMMENT_SIZE);
            findViewById(R.id.cComment).setVisibility(View.VISIBLE);
            findViewById(R.id.CommentContent).setVisibility(View.VISIBLE);
            LinearLayout comment = (LinearLayout) findViewById(R.id.CommentContent);
            // Clears the old rows first, so each rebind does not add duplicates to the ones drawn
            // before.
            comment.removeAllViews();
            for (int i = 0; i < size; i++) {
                bindCommentView(trend.comments.get(i),
                        LayoutInflater.from(getContext()), comment);
            }
            if (size < trend.comments.size()) {
                TextView btnMore = new TextView(getContext());
                btnMore.setTextSize(14);
                btnMore.setTextColor(0xffe74a47);
                btnMore.setText("查看更多回复");
                // The more link also checks isAllow before opening the full entry page with the
                // trend_id extra.
                btnMore.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        if(trend.isAllow==0){
                            ToastUtil.show(view.getContext(), "抱歉，该项目未通过审核，暂时无法评论或赞哦");
                        }else {

                            Intent intent = new Intent();
                            intent.putExtra("trend_id", trend.trendId);
                            intent.setClass(getContext(), TrendPageActivity.class);
                            getContext().startActivity(intent);
                        }

                    }
                });

                comment.addView(btnMore);
            }
        }

        // The main comment button has no comment id or nickname, so it starts a new top-level
        // comment rather than a reply.
        btnComment.setOnClickListener(new SendCommentListener(null, null));
        // add_time is in seconds and is multiplied by 1000 for Calendar. parseLong throws
        // NumberFormatException on a null or non-numeric value.
        long _time = Long.parseLong(trend.addTime) * 1000l;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(_time);
        // Entries from today show only the time, older ones the date
        if (calendar.get(Calendar.YEAR) == Calendar.getInstance().get(
                Calendar.YEAR)
                && calendar.get(Calendar.MONTH) == Calendar.getInstance().get(
                Calendar.MONTH)
                && calendar.get(Calendar.DAY_OF_MONTH) == Calendar
                .getInstance().get(Calendar.DAY_OF_MONTH)) {
            // For example, an entry from earlier today shows "14:05", while one from yesterday, or
            // from this day in a past year, shows "03-17".
            mTextTime.setText(DateUtils.long2String(
                    Long.parseLong(trend.addTime) * 1000l, "HH:mm"));
        } else {
            mTextTime.setText(DateUtils.long2String(
                    Long.parseLong(trend.addTime) * 1000l, "MM-dd"));
        }

        // The count shown is the full comments list size, not the number of rows drawn; for
        // example, 6 comments show "(6)" with 4 visible rows.
        btnComment.setText(R.string.comment);
        if (trend.comments != null && !trend.comments.isEmpty()) {
            btnComment.setText("("+trend.comments.size()+")");
        }
        if (trend.goods != null && !trend.goods.isEmpty()) {
            mBtnUp.setText("("+trend.goods.size() + ")");
        } else {
            mBtnUp.setText("赞");
        }
    }

    /**
     * Like handler: an unregistered user is first prompted to fill in their profile, then isAllow
     * is checked. It then posts trend.good with type "up". On 200 it adds the current user to
     * goods, sets isGood to 1 and rebinds, which swaps this button's listener to the unlike
     * handler. A non-200 reply only shows the server message and leaves the state unchanged.
     */
    View.OnClickListener mBtnUpListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if(!IMApplication.getUserInfoRegisterState()){
                DialogUtils.showConfirmFillConfig(v.getContext());
            }else {
                if(trend.isAllow==0){
                    ToastUtil.show(v.getContext(), "抱歉，该项目未通过审核，暂时无法评论或赞哦");
                }else {
                    showLoadingDialog(R.string.data_loading);
                    new JsonNormalPost("trend.good", new Pair<String, String>("trend_id",
                            trend.trendId), new Pair<String, String>("type", "up"))
                            .sendRequest(new IMJsonHttpHandler() {
                                @Override
                                public void onSuccess(String json) {
                                    super.onSuccess(json);
                                    dismissLoadingDialog();
                                    BaseJsonMode mode = JsonUtils.string2Obj(json,
                                            BaseJsonMode.class);
                                    if (mode.code == 200) {
                                        ToastUtil.show(IMApplication.getContext(), mode.msg);
                                        TrendUserInfo usr = new TrendUserInfo();
                                        usr.nickName = IMApplication.getUserNickName();
                                        usr.imgUrl = IMApplication.getUserImgUrl();
                                        // The user id is stored as a String so it matches the
                                        // string comparison the unlike handler uses to find this
                                        // entry.
                                        usr.userId = "" + IMApplication.getUserId_2();
                                        if (trend.goods == null) {
                                            trend.goods = new ArrayList<ProjectMarkItem.TrendUserInfo>();
                                        }
                                        trend.goods.add(usr);
                                        trend.isGood = 1;
                                        setTrend(trend, isOwner, listener);
                                    } else {
                                        ToastUtil.show(IMApplication.getContext(), mode.msg);
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, String json) {
                                    super.onFailure(statusCode, json);
                                    dismissLoadingDialog();
                                    ToastUtil.show(IMApplication.getContext(),
                                            "网络连接超时，请稍后再试");
                                }
                            });
                }
            }
        }
    };

    /**
     * Unlike handler: it does not check registration. It posts trend.good with type "down". On 200
     * it removes the first goods entry whose userId matches the current user, sets isGood to 0 and
     * rebinds.
     */
    OnClickListener mBtnDownListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            if(trend.isAllow==0){
                ToastUtil.show(v.getContext(), "抱歉，该项目未通过审核，暂时无法评论或赞哦");
            }else{
                showLoadingDialog(R.string.data_loading);
                new JsonNormalPost("trend.good", new Pair<String, String>("trend_id",
                        trend.trendId), new Pair<String, String>("type", "down"))
                        .sendRequest(new IMJsonHttpHandler() {
                            @Override
                            public void onSuccess(String json) {
                                super.onSuccess(json);
                                dismissLoadingDialog();
                                BaseJsonMode mode = JsonUtils.string2Obj(json, BaseJsonMode.class);
                                if (mode.code == 200) {
                                    ToastUtil.show(IMApplication.getContext(), mode.msg);
                                    for (TrendUserInfo info : trend.goods) {
                                        if (info.userId.equals("" + IMApplication.getUserId_2())) {
                                            // The loop breaks right after the remove, so the
                                            // for-each never steps again over the changed list.
                                            trend.goods.remove(info);
                                            break;
                                        }
                                    }
                                    trend.isGood = 0;
                                    setTrend(trend, isOwner, listener);
                                } else {
                                    ToastUtil.show(IMApplication.getContext(), mode.msg);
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
    };

    /**
     * Joins the three parts into one string, treating null parts as empty, and colors only the
     * middle part red. For example, prefix "ab" and text "xyz" give a span from 2 to 5.
     * EXCLUSIVE_EXCLUSIVE keeps the color from spreading to characters next to the span.
     */
    SpannableString getRedSpan(String prefix, String text, String subffix) {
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
        span.setSpan(new ForegroundColorSpan(0xffe74a47), prefix.length(),
                text.length() + prefix.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * First checks that the network is up and shows a toast if not. Unlike the other actions, it
     * shows no progress dialog.
     */
    private void deleteMicroblogById(String trendId) {
        if (!NetUtils.isNetworkWell(getContext())) {
            ToastUtil.show(getContext(), R.string.net_error);
        } else {
            new JsonNormalPost("trend.del", new Pair<String, String>(
                    "trend_id", trendId)).sendRequest(new IMJsonHttpHandler() {
                @Override
                public void onFailure(int statusCode, String json) {
                    super.onFailure(statusCode, json);
                    ToastUtil.show(IMApplication.getContext(),
                            "网络连接超时，请稍后再试");
                }

                @Override
                public void onSuccess(String json) {
                    super.onSuccess(json);
                    BaseResponse info = JsonUtils.string2Obj(json,
                            BaseResponse.class);
                    if (info != null) {
                        // A needs-login reply casts the context to BaseActivity to open the
                        // re-login dialog, so this row must sit inside a BaseActivity.
                        if (info.isNeedLogin()) {
                            ((BaseActivity) getContext()).showReLoginDialog();
                        } else {
                            if (!TextUtils.isEmpty(info.msg)) {
                                ToastUtil.show(IMApplication.getContext(), info.msg);
                            }
                            // On success the row itself is left as it is; the entry disappears
                            // only through the owner's refresh listener.
                            if (info.isSucessed() && listener != null) {
                                listener.onRefresh();
                            }
                        }
                    }
                }
            });
        }

    }

    /**
     * Builds one comment row. The names and content are HTML-escaped before Html.fromHtml, so
     * markup typed by users shows as text. When reply_user_id parses to 0 the row shows the plain
     * content; otherwise it adds a reply-to-nickname prefix. Clicking your own comment offers
     * delete, and clicking anyone else's starts a reply to it.
     */
    private void bindCommentView(Comment _comment, LayoutInflater inflater,
                                 LinearLayout parent) {
        if (_comment == null || inflater == null || parent == null) {
            return;
        }
        // Long.parseLong throws on a null or non-numeric reply_user_id, so each comment needs this
        // field set, using "0" for a non-reply.
        long replayUserId = Long.parseLong(_comment.reply_user_id);
        String replayNickName = htmlEncode(_comment.reply_nickname);
        String nickName = htmlEncode(_comment.nickname);
        String content = htmlEncode(_comment.content);
        String formatStr = getContext().getResources().getString(
                R.string.blog_comment);
        String desc;
        if (replayUserId == 0l) {
            desc = content;
        } else {
            desc = "回复@" + replayNickName + ":   " + content;
        }
        // R.string.blog_comment gets the commenter's nickname as its first argument and the text
        // (with any reply prefix) as its second.
        String comment = String.format(formatStr, nickName, desc);
        View view = inflater.inflate(R.layout.item_blog_comment, null);
        TextView textView = (TextView) view.findViewById(R.id.text_view);
        textView.setText(Html.fromHtml(comment));
        ImageView imgHead = (ImageView) view.findViewById(R.id.imgHead);
        IMApplication.loadImage(_comment.img_url, imgHead);
        parent.addView(view);
        // Compares with the current user id as a String; a null userId on the comment throws here.
        if (!_comment.userId.equals("" + IMApplication.getUserId_2())) {
            view.setOnClickListener(new SendCommentListener(
                    _comment.trend_comment_id, _comment.nickname));
        } else {
            view.setOnClickListener(new SendDelCommentListenr(
                    _comment.trend_comment_id));
        }
    }

    /**
     * Null stays null instead of throwing, so the String.format call shows it as "null".
     */
    private static String htmlEncode(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * Builds a single-line TextView with an ellipsis, the default like icon and the id
     * blog_up_users. It has 10dp padding on the left, top and right and none at the bottom.
     */
    private TextView createUpDownView() {
        TextView textView = new TextView(getContext());
        textView.setId(R.id.blog_up_users);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextColor(Color.parseColor("#6E7884"));
        textView.setTextSize(14);
        int padding = (int) getContext().getResources().getDimension(
                R.dimen.space_2_dp);
        textView.setCompoundDrawablePadding(padding);
        textView.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_good_default, 0, 0, 0);
        int pix = (int) getContext().getResources().getDimension(
                R.dimen.space_10_dp);
        textView.setPadding(pix, pix, pix, 0);
        return textView;
    }

    /**
     * Opens TrendPageActivity with the bound trend's trendId as the trend_id extra, so a trend
     * must already be bound.
     */
    public void enterSingleTrendId(String trendId, String userId) {
        Intent intent = new Intent();
        intent.putExtra("trend_id", trend.trendId);
        intent.setClass(getContext(), TrendPageActivity.class);
        getContext().startActivity(intent);
    }

    /**
     * A null or empty trend_comment_id means a new comment on the entry; a non-empty one means a
     * reply to that comment, shown with comment_nickname.
     */
    class SendCommentListener implements OnClickListener {
        public String trend_comment_id;
        public String comment_nickname;

        SendCommentListener(String trend_comment_id, String comment_nickname) {
            this.trend_comment_id = trend_comment_id;
            this.comment_nickname = comment_nickname;
        }

        @Override
        public void onClick(final View v) {
            if(trend.isAllow==0){
                ToastUtil.show(v.getContext(), "抱歉，该项目未通过审核，暂时无法评论或赞哦");
            }else if(!IMApplication.getUserInfoRegisterState()){
                DialogUtils.showConfirmFillConfig(v.getContext());
            }else {

                // Pre-fills the input with a reply prefix built from the nickname, or leaves it
                // empty for a new comment.
                String str = "回复" + comment_nickname + ":";
                if (TextUtils.isEmpty(trend_comment_id)) {
                    str = "";
                }
                final CustomDialog dialog = new CustomDialog(v.getContext());
                dialog.setsendInput(new CustomDialog.OnClickListener() {

                    @Override
                    public void onClick(View v, String content) {
                        // Strip the reply prefix that was pre-filled into the input
                        if (!TextUtils.isEmpty(comment_nickname)) {
                            if (!TextUtils.isEmpty(content)) {
                                String t = "回复" + comment_nickname + ":";
                                // Pattern.quote makes regex characters in the nickname match
                                // literally, and replaceFirst removes only the first copy; for
                                // example, the prefix followed by "hi" becomes "hi".
                                content = content.replaceFirst(Pattern.quote(t), "");
                            }
                        }
                        JsonNormalPost post = new JsonNormalPost("trend.comment_add",
                                new Pair<String, String>("trend_id", trend.trendId),
                                new Pair<String, String>("content", content));
                        // The parent comment id is sent only for replies; without it the server
                        // gets a plain comment on the entry.
                        if (!TextUtils.isEmpty(trend_comment_id)) {
                            post.getParams().add("trend_comment_id", trend_comment_id);
                        }

                        showLoadingDialog(R.string.committing);
                        post.sendRequest(new IMJsonHttpHandler() {
                            @Override
                            public void onSuccess(String json) {
                                super.onSuccess(json);
                                dismissLoadingDialog();
                                JsonResponse<Comment> mode = JsonUtils.string2Obj(json,
                                        new TypeToken<JsonResponse<Comment>>() {
                                        });
                                if (mode.code == 200) {
                                    ToastUtil.show(IMApplication.getContext(), mode.msg);
                                    if (trend.comments == null) {
                                        trend.comments = new ArrayList<ProjectMarkItem.Comment>();
                                    }
                                    // The new comment goes in at index 0, so it shows first among
                                    // the capped rows. The input dialog closes only on success, so
                                    // after a failure the typed text is still there to send again.
                                    trend.comments.add(0, mode.data);
                                    setTrend(trend, isOwner, listener);
                                    dialog.dismiss();
                                } else {
                                    ToastUtil.show(IMApplication.getContext(), mode.msg);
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
                }, str);
                dialog.show();
            }

        }
    }

    ;

    /**
     * Shown on the current user's own comments; it checks isAllow, asks for confirmation, then
     * calls del.
     */
    class SendDelCommentListenr implements OnClickListener {
        public String trend_comment_id;

        SendDelCommentListenr(String trend_comment_id) {
            this.trend_comment_id = trend_comment_id;
        }

        @Override
        public void onClick(View v) {

            if(trend.isAllow==0){
                ToastUtil.show(v.getContext(), "抱歉，该项目未通过审核，暂时无法评论或赞哦");
            }else {

                DialogUtils.showDialog("", getResources().getString(R.string.dialog_comment_delete_tips), true, "删除", new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        del();
                    }
                }, v.getContext(), false, false, true);
            }
        }

        /**
         * Posts trend.comment_del. On 200 it removes the first local comment with the matching id
         * and rebinds. No progress dialog is shown here, so the dismiss calls do nothing unless
         * another dialog is open.
         */
        void del() {
            JsonNormalPost post = new JsonNormalPost("trend.comment_del",
                    new Pair<String, String>("trend_id", trend.trendId),
                    new Pair<String, String>("trend_comment_id", trend_comment_id));
            post.sendRequest(new IMJsonHttpHandler() {

                @Override
                public void onSuccess(String json) {
                    super.onSuccess(json);
                    dismissLoadingDialog();
                    JsonResponse<Comment> mode = JsonUtils.string2Obj(json,
                            new TypeToken<JsonResponse<Comment>>() {
                            });
                    if (mode.code == 200) {
                        ToastUtil.show(IMApplication.getContext(), mode.msg);
                        // Breaking right after the remove keeps the for-each from stepping again
                        // over the changed list.
                        for (Comment comment : trend.comments) {
                            if (comment.trend_comment_id.equals(trend_comment_id)) {
                                trend.comments.remove(comment);
                                break;
                            }
                        }
                        setTrend(trend, isOwner, listener);
                    } else {
                        ToastUtil.show(IMApplication.getContext(), mode.msg);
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

    ;

    /**
     * Creates the DAO on first use and reuses it for later updates.
     */
    protected void updateUserAction(String action) {
        mUserActionLineDao = mUserActionLineDao == null ? new UserActionLineDao(
                getContext()) : mUserActionLineDao;
        mUserActionLineDao.update(action);
    }

    /**
     * Any open dialog is closed first, so repeated taps never stack dialogs. A msgId of 0 gives a
     * dialog with no message. Because it is cancelable, the user can close it while the request
     * keeps running.
     */
    protected void showLoadingDialog(int msgId) {
        dismissLoadingDialog();
        mProgressDialog = new ProgressDialog(getContext());

        String msg = null;
        if (msgId != 0) {
            msg = getContext().getString(msgId);
        }
        if (msgId != 0 && !TextUtils.isEmpty(msg)) {
            mProgressDialog.setMessage(msg);
        }
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
    }

    /**
     * The reference is cleared only when the dialog is still showing; after the user cancels it,
     * the old object stays until the next showLoadingDialog replaces it.
     */
    protected void dismissLoadingDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Gson model of one entry. comments and goods have no SerializedName, so they map from JSON
     * keys with the same names as the fields. In this row, isGood 1 means the current user liked
     * the entry, isAllow 0 blocks actions, and is_system "1" marks the creation milestone.
     */
    public static class ProjectMarkInfo {
        @SerializedName("trend_id")
        public String trendId;
        @SerializedName("user_id")
        public String userId;
        @SerializedName("project_id")
        public String projectId;

        @SerializedName("_mark_type")
        public String makeType;
        @SerializedName("_mark_date")
        public String makeDate;

        @SerializedName("title")
        public String title;
        @SerializedName("content")
        public String content;
        @SerializedName("logo")
        public String logo;

        @SerializedName("add_time")
        public String addTime;

        @SerializedName("is_good")
        public int isGood;

        @SerializedName("is_system")
        public String is_system;

        public List<Comment> comments;

        public List<TrendUserInfo> goods;

        @SerializedName("isallow")
        public int isAllow;

        @SerializedName("nickname")
        public String nickname;


        @SerializedName("me")
        public int me;

        public Project project;
    }

    /**
     * Adds a nickname and a content field to the ProjectListActivity.ProjectSimpleInfo fields.
     */
    public static class Project extends ProjectListActivity.ProjectSimpleInfo {

        public String nickname;

        public String content;
    }

    /**
     * One comment. reply_user_id "0" marks a non-reply, trend_comment_id is the key used for
     * replies and deletes, and userId decides whether a click offers delete or reply.
     */
    public static class Comment {
        @SerializedName("user_id")
        public String userId;
        public String nickname;

        @SerializedName("add_time")
        public String addTime;

        @SerializedName("content")
        public String content;

        public String trend_id;
        public String trend_comment_id;

        public String img_url;
        public String reply_user_id;
        public String reply_nickname;

        @SerializedName("me")
        public int me;
    }

    /**
     * A single tag name taken from a liker's tags list.
     */
    public class Tag {
        @SerializedName("name")
        public String name;
    }

    /**
     * One user who liked the entry. This row reads nickName to build the liker list and userId to
     * find the current user's entry on unlike; a local like also fills imgUrl.
     */
    public static class TrendUserInfo {
        @SerializedName("id")
        public String userId;
        @SerializedName("img_url")
        public String imgUrl;
        @SerializedName("name_verify")
        public String verify;
        @SerializedName("nickname")
        public String nickName;
        @SerializedName("_sheng")
        public String sheng;
        @SerializedName("_shi")
        public String shi;
        @SerializedName("_startup_orientation")
        public String orientation;

        @SerializedName("tags")
        public List<Tag> tags;
    }

}
