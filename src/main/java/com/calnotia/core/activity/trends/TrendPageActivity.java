/*
 * Shows the detail page for one trend, a feed post of some type such as a need, a project event, a
 * microblog, a friendship or a skill tag. Each onResume fetches the trend named by the intent's
 * trend id from the "trend.trend" endpoint. initData then fills the header, the per-type card, the
 * like grid and the comment list from the shared trend field. Liking, commenting, deleting
 * comments and sharing all update that same trend object and call initData again, so it must be
 * safe to run repeatedly. The page hands the trend back to its caller as JSON on back press, or
 * hands back the deleted id after deletion.
 */
package com.calnotia.core.activity.trends;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.activity.ProjectModule.ProjectPageActivity;
import com.calnotia.core.activity.trends.TrendsItem.Trend;
import com.calnotia.core.http.ILocalHandler;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonNormalGet;
import com.calnotia.core.http.json.JsonNormalPost;
import com.calnotia.core.model.BaseResponse;
import com.calnotia.core.model.JsonResponse;
import com.calnotia.core.utils.DialogUtils;
import com.calnotia.core.utils.NeedUtils;
import com.calnotia.core.utils.WeiboShare;
import com.calnotia.core.utils.WeixinShare;
import com.calnotia.core.widget.BigPicOnClickListener;
import com.calnotia.core.widget.CircleImageView;
import com.calnotia.core.widget.PopMenu;
import com.calnotia.core.widget.UserProfileClickListener;
import com.calnotia.core.widget.title.TitleView;
import com.evvilio.common.data.BaseJsonMode;
import com.evvilio.common.utils.DateUtils;
import com.evvilio.common.utils.InputMethodUtils;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.utils.ViewUtils;
import com.evvilio.common.widget.AbstractAdapter;
import com.evvilio.common.widget.MyGridView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 动态详情
 */
public class TrendPageActivity extends BaseActivity {
    /**
     * View references are looked up once in onCreate and reused by every initData pass.
     */
    TitleView mTitleView;
    ListView mCommentList;
    ImageView mHead, mVerify,mCardLogo,mCardVerify;
    TextView mName, mContent, mTags, mTextTime,mCardExpan,mCardName,mCardTv1,mCardTv2,
            mCardTv3,mTextRemarkName;
    TextView mBtnUp ,btnComment;
    MyGridView mUPView;
    View mCard,mNeedTop,layoutcomment;
    RelativeLayout goodcomment;
    /**
     * Holds the share popup currently shown, so a new popup or any share button can dismiss the
     * previous one.
     */
    PopupWindow mSharePopup;
    /**
     * Intent extra keys: the trend id to load, an optional user name for the initial title, and a
     * flag that makes need trends show their project as the header.
     */
    public static final String PARAM_TREND_ID = "trend_id",PARAM_USER_NAME="user_name",
            PARAM_PROJECT_MODE="PROJECT_MODE";
    /**
     * The trend last passed to initData; every listener, share text and server call reads its ids
     * and lists from here.
     */
    Trend trend;
    /**
     * Last bitmap delivered by LogoImageLoadingListener; getShareBitmap falls back to the launcher
     * icon while it is still null.
     */
    Bitmap logoBitmap;
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.layout_blog_page_header);
        mTitleView = (TitleView) findViewById(R.id.TitleBar);
        mCommentList = (ListView) findViewById(R.id.listView);
        mHead = (ImageView) findViewById(R.id.imgHead);
        mVerify = (ImageView) findViewById(R.id.img_verify);
        mName = (TextView) findViewById(R.id.text_name);
        mTextRemarkName=(TextView) findViewById(R.id.remarkName);
        mContent = (TextView) findViewById(R.id.content);
        mName.getPaint().setFakeBoldText(true);
        mCard = findViewById(R.id.card);
        mTextTime = (TextView) findViewById(R.id.time);
        mBtnUp = (TextView) findViewById(R.id.good);
        btnComment=(TextView) findViewById(R.id.comment);

        mCardLogo=(ImageView) mCard.findViewById(R.id.cardHead);
        mCardVerify = (ImageView) mCard.findViewById(R.id.cardverify);

        mNeedTop = findViewById(R.id.needTop);

        mTags=(TextView) findViewById(R.id.need_tag);
        mCardExpan = (TextView) mCard.findViewById(R.id.expanName);
        mCardName = (TextView) mCard.findViewById(R.id.cardName);
        mCardTv1 = (TextView) mCard.findViewById(R.id.cardTv1);
        mCardTv2 = (TextView) mCard.findViewById(R.id.cardTv2);
        mCardTv3 = (TextView) mCard.findViewById(R.id.cardTv3);

        layoutcomment=findViewById(R.id.layout_comment);
        goodcomment=(RelativeLayout) findViewById(R.id.good_comment);
        mUPView = (MyGridView) findViewById(R.id.myGridView);

        mUPView.setHaveScrollbar(false);

        // Comments and likes stay hidden until initData finds comments or likes to show.
        layoutcomment.setVisibility(View.GONE);

        // Gives a title before the data arrives; initData later replaces it with one built from
        // the loaded trend.
        if (getIntent().hasExtra(PARAM_USER_NAME)) {
            mTitleView.setTitle(getIntent().getStringExtra(PARAM_USER_NAME) + "的动态", null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume refreshes likes and comments changed on screens opened from
        // here; setNeedTop also calls onResume directly to force the same reload.
        loadData();
    }

    /**
     * Reads the id on each call, so it always reflects the intent that started this activity.
     */
    public String getTrendID(){
        return getIntent().getStringExtra(TrendPageActivity.PARAM_TREND_ID);
    }

    /**
     * Sends one GET for the trend and handles two kinds of callback: one from ILocalHandler and
     * one from the HTTP handler.
     */
    void loadData() {
        showLoadingDialog(R.string.data_loading);
        ILocalHandler mILocalHandler = new ILocalHandler() {

            // The ILocalHandler result is rendered only when it parses and holds a trend; it shows
            // no error and leaves the loading dialog open.
            @Override
            public void onSuccessed(String json) {
                if(!TextUtils.isEmpty(json) ){
                    TrendPageItem trends = JsonUtils.string2Obj(json, TrendPageItem.class);
                    if(trends!=null && trends.trend!=null)
                        initData(trends.trend);
                }
            }
        };
        IMJsonHttpHandler mIMJsonHttpHandler = new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String json) {
                super.onSuccess(json);
                dismissLoadingDialog();
                // Three outcomes: unparseable JSON shows a generic failure and closes the page; a
                // code other than 200 shows the server message and closes it; otherwise the trend
                // is rendered.
                TrendPageItem trends = JsonUtils.string2Obj(json, TrendPageItem.class);
                if(trends==null ){
                    ToastUtil.show(TrendPageActivity.this,R.string.pull_load_failed);
                    finish();
                }else if(trends.code!=200)
                {   ToastUtil.show(TrendPageActivity.this,trends.msg);
                    finish();
                }

                else {
                    // compareJson receives the raw response before initData renders the parsed
                    // trend.
                    compareJson(json);
                    initData(trends.trend);
                }
            }

            @Override
            public void onFailure(int statusCode, String json) {
                super.onFailure(statusCode, json);
                dismissLoadingDialog();
                // A transport failure keeps the page open with whatever was last rendered.
                ToastUtil.show(TrendPageActivity.this,R.string.pull_load_failed);
            }
        };
        new JsonNormalGet("trend.trend", new Pair("trend_id",getTrendID()))
                .sendRequest(mILocalHandler,mIMJsonHttpHandler);
    }

    /**
     * Rebuilds the whole page from the given trend. Any visibility, text or listener set on one
     * pass must be reset here, because like, comment and delete handlers call this again on the
     * same views.
     */
    void initData(Trend trends) {
        trend=trends;
        mTags.setVisibility(View.GONE);
        mCard.findViewById(R.id.CardContent).setVisibility(View.VISIBLE);

        // The delete button shows for the trend's author, or for the owner of a non-system project
        // attached to it. Example: viewer 5, trend.userId "7", project.userId "5", is_system "0"
        // puts the button on screen; the same trend with is_system "1" hides it.
        if (!String.valueOf(IMApplication.getUserId_2()).equals(trends.userId)  &&
                (trends.project == null || "1".equals(trends.project.is_system) ||
                        !String.valueOf(IMApplication.getUserId_2()).equals(trends.project.userId)))
            findViewById(R.id.delete).setVisibility(View.GONE);
        else {
            findViewById(R.id.delete).setOnClickListener(mDelListener);
            findViewById(R.id.delete).setVisibility(View.VISIBLE);
        }

        layoutcomment.setVisibility(View.GONE);
        // Need trends label the comment button as a response ("响应") instead of a comment.
        if (trend.type.contains("need"))
            btnComment.setText("响应");
        else
            btnComment.setText(R.string.comment);

        // With comments present the label becomes just the count, e.g. three comments give "(3)".
        if (trend.comments != null && !trend.comments.isEmpty())
            btnComment.setText("(" + trend.comments.size() + ")");
        mTextRemarkName.setVisibility(View.GONE);
        // Resets the badge to the default vip image first, because an earlier pass may have
        // switched it to the verified image.
        mVerify.setImageResource(R.drawable.vip);
        if (trend.user != null) {

            mTitleView.setTitle(trends.user.nickName + "的动态", null);
            IMApplication.loadImage(trend.user.imgUrl, mHead,LogoImageLoadingListener);
            mHead.setOnClickListener(new UserProfileClickListener(Long.parseLong(trend.user.userId),
                    trend.user.nickName));
            // verify "2" uses the img_vc badge; any other value besides null and "0" keeps the
            // default vip badge; null or "0" hides it.
            if(trend.user.verify!=null && !"0".equals(trend.user.verify))
            {
                if("2".equals(trend.user.verify))
                {
                    mVerify.setImageResource(R.drawable.img_vc);
                    mVerify.setVisibility(View.VISIBLE);
                }else
                    mVerify.setVisibility(View.VISIBLE);

            } else mVerify.setVisibility(View.GONE);
            mName.setText(trend.user.nickName);
            if(!TextUtils.isEmpty(trend.user.backName)){
                mTextRemarkName.setText(trend.user.backName);
                mTextRemarkName.setVisibility(View.VISIBLE);
            }
        }

        // Joins the trend's tag names with the Chinese list comma, e.g. ["A","B"] becomes "A、B".
        // Only the tag_add and tag_good texts read it.
        StringBuffer buffer = new StringBuffer();
        if (trend.tags != null && !trend.tags.isEmpty()) {
            for (int i = 0; i < trend.tags.size(); i++) {
               buffer.append(trend.tags.get(i).name);
                if (i != trend.tags.size() - 1)
                    buffer.append("、");
            }
        }
        // The card starts hidden on each pass; only the branches that call a card loader or
        // initPics show it again.
        mCard.setVisibility(View.GONE);
        if (trend.type.contains("need") && trend.need != null && trend.need.tags != null) {
            mTags.setVisibility(View.VISIBLE);
            mTags.setText(trend.need.tags);
        }
        boolean projectMode=getIntent().getBooleanExtra(PARAM_PROJECT_MODE,false);
        // Need trends other than shares get share actions for needs. Project create/add trends
        // share the project, and microblogs share the blog, each through the matching listener.
        if (trend.type.contains("need") && !trend.type.contains("share")) {
            boolean showTopBtn=false;
            // Only the need's author gets the overflow menu, which adds a pin or unpin option next
            // to sharing.
            if (trend.user!=null && Long.parseLong(trend.user.userId) == IMApplication.getUserId_2()) {
                    showTopBtn=true;
            }
            if(showTopBtn) {
                mTitleView.setRightImg(R.drawable.ic_more, new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Rect rect = new Rect();
                        v.getGlobalVisibleRect(rect);
                        PopMenu menu = new PopMenu(v);
                        // The menu labels come from the current need.top: "1" offers unpinning
                        // ("取消置顶"), any other value offers pinning. Choosing it calls setNeedTop
                        // with the opposite of the current state.
                        menu.showPopMenu(Gravity.RIGHT | Gravity.TOP, 0, rect.bottom,new PopMenu.OnPopMenuItemClickListener() {
                            @Override
                            public void onClick(String text) {
                                if("分享".equals(text)){
                                    showSharePopup(v,mShareClickListener);
                                }
                                else
                                    setNeedTop(!"1".equals(trends.need.top));
                            }
                        },"分享",(("1".equals(trends.need.top)?"取消置顶":"置顶需求")));

                    }
                });
            } else {
                mTitleView.setRightBtn("分享", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSharePopup(v,mShareClickListener);
                    }
                });
            }

            findViewById(R.id.share).setVisibility(View.VISIBLE);
            findViewById(R.id.share).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSharePopup(v,mShareClickListener);
                }
            });
        }else if(trend.type.contains("project_create")||trend.type.contains("project_add") ) {
            mTitleView.setRightBtn("分享", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSharePopup(v,mShareProjectClickListener );
                }
            });

            findViewById(R.id.share).setVisibility(View.VISIBLE);
            findViewById(R.id.share).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSharePopup(v,mShareProjectClickListener);
                }
            });
        } else if("microblog".equals(trend.type)){
            mTitleView.setRightBtn("分享", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSharePopup(v,mShareMicroClickListener );
                }
            });
            findViewById(R.id.share).setVisibility(View.VISIBLE);
            findViewById(R.id.share).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSharePopup(v,mShareMicroClickListener);
                }
            });
        }

        // Needs posted under a project show the project as the header when project mode is on or
        // the trend has no user; otherwise the title says "my need" for the viewer's own post or
        // names the author.
        if ("project_need".equals(trend.type) || "need_add".equals(trend.type)) {
            if (trend.project != null && (projectMode||trend.user == null)) {
                mName.setText(trend.project.title);
                IMApplication.loadImage(trend.project.logo, mHead, LogoImageLoadingListener);
                mTitleView.setTitle(trend.project.title + "的需求", null);
                // Replaces the head click set earlier, so the head opens the project page instead
                // of the user profile.
                enterProjectPage(trend.project.projectId);
            } else {

                if (Long.parseLong(trend.user.userId) == IMApplication.getUserId_2())
                    mTitleView.setTitle("我的需求", null);
                else
                    mTitleView.setTitle(trend.user.nickName + "的需求", null);
            }

            if (trend.project != null)
                loadProjectCard();

            if (trends.need != null && "1".equals(trends.need.top))
                mNeedTop.setVisibility(View.VISIBLE);
            else  mNeedTop.setVisibility(View.GONE);

            // The need text takes the form "[types] content"; the bracket comes from
            // NeedUtils.convertNeedType over "typeHave,typeNeed".
            mContent.setText("发布了需求: [" + NeedUtils.convertNeedType(trend.need.typeHave + "," + trend.need.typeNeed) + "] " + trend.need.content);
        } else if ("need_share".equals(trend.type)) {
            if (trends.need != null && "1".equals(trends.need.top))
                mNeedTop.setVisibility(View.VISIBLE);
            else  mNeedTop.setVisibility(View.GONE);
            loadNeedUserCard();
            mContent.setText(TextUtils.isEmpty(trend.trendcontent) ? "" : trend.trendcontent);
        } else if ("friend_share".equals(trend.type)) {
            loadUserInfoCard();
            mContent.setText(TextUtils.isEmpty(trend.trendcontent) ? "" : trend.trendcontent);
        } else if ("project_share".equals(trend.type)) {

            mContent.setText(TextUtils.isEmpty(trend.trendcontent) ? "" : trend.trendcontent);
            loadProjectCard();
        } else if ("project_create".equals(trend.type)) {
            // getRedSpan takes a prefix, the highlighted name and a suffix; here the project title
            // is the highlighted part.
            mContent.setText(TrendsItem.getRedSpan("我创建了一个项目: ", trend.project.title, " ~有什么好点子，或者想加入我们，我在项目小组等着你哦~"));
            loadProjectCard();
            // System projects are titled as a plain trend feed ("的动态"); other projects as
            // milestones ("的里程碑").
            if(!"1".equals(trend.project.is_system))
             mTitleView.setTitle(trends.project.title + "的里程碑", null);
            else  mTitleView.setTitle(trends.project.title + "的动态", null);
        } else if ("project_add".equals(trend.type)) {
            mName.setText(trend.project.title);
            if(!"1".equals(trend.project.is_system))
                mTitleView.setTitle(trends.project.title + "的里程碑", null);
            else  mTitleView.setTitle(trends.project.title + "的动态", null);
            enterProjectPage(trend.project.projectId);
            IMApplication.loadImage(trend.project.logo, mHead, LogoImageLoadingListener);
            mContent.setText(TrendsItem.getRedSpan("", trend.project.nickname, " 创建了项目。有什么好点子，或者想合伙创业，欢迎关注或加入项目小组切磋讨论哦~~~"));
        } else if ("project_mark".equals(trend.type)) {
            mContent.setText(trend.project.nickname + " 发布了项目里程碑：" + trend.project.content);
            mName.setText(trend.project.title);

                mTitleView.setTitle(trends.project.title + "的里程碑", null);

            enterProjectPage(trend.project.projectId);
            IMApplication.loadImage(trend.project.logo, mHead, LogoImageLoadingListener);
        } else if ("microblog".equals(trend.type)) {
            mContent.setText("发布了创业说：【" + trend.microblog.type + "】" + trend.microblog.content);
            // pics is an untyped field, so its string form is checked against "[]" and empty
            // before it is treated as a URL list.
            Object pics = trend.microblog.pics;
            if (pics != null && !"[]".equals(pics.toString()) && !TextUtils.isEmpty(pics.toString()))
                initPics((List<String>) pics);
        } else if ("blog_share".equals(trend.type)) {
            mContent.setText(trend.trendcontent);
            loadUserShareMicroCard();
        } else if ("friend".equals(trend.type)) {
            mContent.setText(TrendsItem.getRedSpan("与 ", trend.friend.nickName, " 成为了好友"));
            loadUserInfoCard();
        } else if ("tag_add".equals(trend.type)) {
            mContent.setText(TrendsItem.getRedSpan("给 ", trend.friend.nickName, " 添加了一个新的技能标签：" + buffer.toString()));
            loadUserInfoCard();
        } else if ("tag_good".equals(trend.type)) {
            mContent.setText(TrendsItem.getRedSpan("赞同了 ", trend.friend.nickName, " 的技能标签：" + buffer.toString()));
            loadUserInfoCard();
        } else if ("event_create".equals(trend.type)) {
            // The event branches set only fixed text; loadEventCard does nothing, so the card
            // stays hidden from the reset above.
            mContent.setText("我发起了一个活动~赶快来参加吧，我们不见不散哦~详情请见\n");
            loadEventCard();
        } else if ("event_append".equals(trend.type)) {
            mContent.setText("我发现了一个活动，感觉很不错，有没有创业小伙伴一起参加？详情请见");
            loadEventCard();
        } else if ("event_share".equals(trend.type)) {
            mContent.setText("我报名参加了一个活动：" + trend.event.title + "。详情请见\n");
            loadEventCard();
        } else if ("event_note".equals(trend.type)) {
            mContent.setText("我参加完一个活动：" + trend.event.title + "。详情请见\n");
            loadEventCard();
        }

        // The like label shows the like count in parentheses when there are likes, e.g. "(2)", and
        // the plain word otherwise.
        if(trends.goods!=null && !trends.goods.isEmpty()){
            mBtnUp.setText("("+trends.goods.size()+")");
        } else mBtnUp.setText("赞");

        // Likes are hidden for every need-type trend except need_share.
        if( !TextUtils.isEmpty(trend.type) && trend.type.contains("need") && !"need_share".equals(trend.type))
            mBtnUp.setVisibility(View.GONE);
        else {
            Drawable drawable;

            // isGood 1 means the viewer has liked the trend: the selected icon shows and a click
            // unlikes. Otherwise the default icon shows and a click likes.
            if (trend.isGood == 1) {
                mBtnUp.setVisibility(View.VISIBLE);
                drawable=getResources().getDrawable(R.drawable.ic_good_selected);
                mBtnUp.setOnClickListener(mBtnDownListener);
            }
            else {
                mBtnUp.setVisibility(View.VISIBLE);
                drawable  = getResources().getDrawable(R.drawable.ic_good_default);
                mBtnUp.setOnClickListener(mBtnUpListener);
            }
            // setCompoundDrawables draws nothing unless bounds are set, so they are taken from the
            // drawable's intrinsic size.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            mBtnUp.setCompoundDrawables(drawable, null, null, null);
        }


        // Resets the comment button to top-level comment mode, undoing any reply target picked
        // from the list.
        btnComment.setOnClickListener(new SendCommentListener(null,null));
        // The like grid shows under the same rule as the like button, and only when there are
        // likes.
        if (trends.goods!=null && !trends.goods.isEmpty() &&
                (TextUtils.isEmpty(trend.type) || !trend.type.contains("need") || "need_share".equals(trend.type))) {
            findViewById(R.id.layout_comment).setVisibility(View.VISIBLE);
            mUPView.setVisibility(View.VISIBLE);

            // Index 0 is an empty placeholder that GridAdapter draws as the like icon, so n likers
            // fill n+1 cells.
            List<TrendsItem.TrendUserInfo> list=new ArrayList<>();
            list.add(new TrendsItem.TrendUserInfo());
            list.addAll(trends.goods);
            mUPView.setAdapter(new GridAdapter(this, list));
        } else {
            mUPView.setVisibility(View.GONE);
        }

        // addTime is in seconds. Example: "1700000000" becomes 1700000000000 ms. It shows as HH:mm
        // when that moment falls on today's calendar date and as MM-dd otherwise.
        long _time = Long.parseLong(trend.addTime) * 1000;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(_time);

        if(calendar.get(Calendar.YEAR)==Calendar.getInstance().get(Calendar.YEAR) &&
                calendar.get(Calendar.MONTH)==Calendar.getInstance().get(Calendar.MONTH) &&
                calendar.get(Calendar.DAY_OF_MONTH)==Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
                mTextTime.setText(DateUtils.long2String(Long.parseLong(trend.addTime) * 1000, "HH:mm"));
        else
            mTextTime.setText(DateUtils.long2String(Long.parseLong(trend.addTime) * 1000, "MM-dd"));

        mCommentList.setAdapter(new CommentAdapter(trends.comments));


        // Comments or likes alone are enough to show the comment area; it was hidden at the start
        // of this pass.
        if(trends.comments!=null && !trends.comments.isEmpty() )
            findViewById(R.id.layout_comment).setVisibility(View.VISIBLE);
        // The default send action posts a top-level comment. Each initData pass rebinds it, which
        // drops a reply target set by SendCommentListener.
        findViewById(R.id.btnSend).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!IMApplication.getUserInfoRegisterState())
                    DialogUtils.showConfirmFillConfig(v.getContext());
                else
                {
                    JsonNormalPost post = new JsonNormalPost("trend.comment_add"
                            , new Pair<>("trend_id", trend.trendId)
                            , new Pair<>("content", ((EditText) findViewById(R.id.editText)).getText().toString()));
                    post.sendRequest(new IMJsonHttpHandler() {
                        @Override
                        public void onSuccess(String json) {
                            super.onSuccess(json);
                            dismissLoadingDialog();
                            JsonResponse<TrendsItem.Comment> mode = JsonUtils.string2Obj(json
                                    , new TypeToken<JsonResponse<TrendsItem.Comment>>() {
                                    });
                            if (mode.code == 200) {
                                ToastUtil.show(IMApplication.getContext(), mode.msg);
                                if (trend.comments == null)
                                    trend.comments = new ArrayList<TrendsItem.Comment>();
                                // A top-level comment sent from this path goes to the front of the
                                // list, then the page is re-rendered from the updated trend.
                                trend.comments.add(0,mode.data);
                                initData(trend);
                                btnComment.setOnClickListener( new SendCommentListener(null,null));
                                ((EditText) findViewById(R.id.editText)).setText("");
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
        });

    }


    /**
     * Pins the need when isTop is true and unpins it otherwise. On success the page reloads from
     * the server instead of editing need.top locally.
     */
    public void setNeedTop(final boolean isTop) {
        showLoadingDialog(R.string.data_loading);
        new JsonNormalGet((isTop?"need.needtop":"need.needtopcancel")
                ,new Pair<>("need_id", trend.need.needId))
                .sendRequest(new IMJsonHttpHandler() {
                    @Override
                    public void onSuccess(String json) {
                        super.onSuccess(json);
                        dismissLoadingDialog();
                        BaseJsonMode baseJsonMode = new Gson().fromJson(json, BaseJsonMode.class);
                        if (baseJsonMode.code == 200) {
                            ToastUtil.show(TrendPageActivity.this,(isTop?"置顶需求成功":"取消需求置顶成功"));
                            onResume();
                            Log.d("MSG", json);
                        } else {
                            ToastUtil.show(TrendPageActivity.this, baseJsonMode.msg);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String json) {
                        super.onFailure(statusCode, json);
                        dismissLoadingDialog();
                        ToastUtil.show(TrendPageActivity.this, R.string.net_error);
                    }
                });

    }

    /**
     * Points both the header image and the card at the project page. A project with isAllow 0
     * opens only for its owner; everyone else gets a toast.
     */
    private void enterProjectPage(final String ProjectId) {
        mHead.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (trend.project.isAllow == 0 && !String.valueOf(IMApplication.getUserId_2()).equals(trend.project.userId))
                {
                    ToastUtil.show(v.getContext(), "抱歉，该项目未通过审核，暂时无法访问哦");
                    return;
                }

                Intent intent = new Intent(v.getContext(), ProjectPageActivity.class);
                intent.putExtra("projectId", ProjectId);
                v.getContext().startActivity(intent);
            }
        });
        mCard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (trend.project.isAllow == 0 && !String.valueOf(IMApplication.getUserId_2()).equals(trend.project.userId))
                {
                    ToastUtil.show(v.getContext(), "抱歉，该项目未通过审核，暂时无法访问哦");
                    return;
                }
                Intent intent = new Intent(v.getContext(), ProjectPageActivity.class);
                intent.putExtra("projectId", ProjectId);
                v.getContext().startActivity(intent);
            }
        });
    }


    /**
     * Share actions for microblog trends. The share text, image and link come from the microblog
     * and its author. Every button, including cancel, ends with the popup dismissed.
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
                    case R.id.sina_weibo:// 分享到新浪微博
                        new WeiboShare(TrendPageActivity.this).ShareToSinaWeibo(getShareMicroContent(), trend.user.imgUrl, getShareBitmap());
                        break;

                    case R.id.weixin_friend:
                        WeixinShare.ShareToWeiXin("http://www.cofounder-app.example/blog/" + trend.microblog.microblogId, ProjectPageActivity.compressImage(getShareBitmap()), getShareMicroContent(), true, "分享创业说", TrendPageActivity.this);
                        break;
                    case R.id.weixin:
                        WeixinShare.ShareToWeiXin("http://www.cofounder-app.example/blog/" + trend.microblog.microblogId, ProjectPageActivity.compressImage(getShareBitmap()), getShareMicroContent(), false, "分享创业说", TrendPageActivity.this);
                        break;
                    // This button reposts the blog inside the app through "blog.share". A
                    // login-related response opens the re-login dialog instead of a toast.
                    case R.id.chuangyeshuo:
                        JsonNormalPost post = new JsonNormalPost("blog.share"
                                , new Pair<>("microblog_id", trend.microblog.microblogId));
                        post.sendRequest(new IMJsonHttpHandler() {
                            @Override
                            public void onSuccess(String json) {
                                super.onSuccess(json);
                                BaseJsonMode mode = new Gson().fromJson(json, BaseJsonMode.class);
                                if (mode.code == 200) {
                                    ToastUtil.show(IMApplication.getContext(), mode.msg);
                                } else if(mode.isNeedLogin() || mode.isReLogin()) {
                                    showReLoginDialog();
                                }else {
                                    ToastUtil.show(IMApplication.getContext(), mode.msg);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, String json) {
                                super.onFailure(statusCode, json);
                                ToastUtil.show(IMApplication.getContext(), json);
                            }
                        });

                        break;
                }
                // Runs after every branch, so a chosen share target also closes the popup.
                if (mSharePopup != null && mSharePopup.isShowing()) {
                    mSharePopup.dismiss();
                }
            }
        };

    /**
     * Share actions for project trends. Content and link come from trend.project; the in-app
     * repost goes to "project.share".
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
                case R.id.sina_weibo:// 分享到新浪微博
                    new WeiboShare(TrendPageActivity.this).ShareToSinaWeibo(getShareProjectContent(), trend.project.logo, getShareBitmap() );
                    break;

                case R.id.weixin_friend:
                    WeixinShare.ShareToWeiXin("http://www.cofounder-app.example/project/" + trend.project.projectId, ProjectPageActivity.compressImage(getShareBitmap()), getShareProjectContent(), true, "项目分享", TrendPageActivity.this);
                    break;
                case R.id.weixin:
                    WeixinShare.ShareToWeiXin("http://www.cofounder-app.example/project/" + trend.project.projectId, ProjectPageActivity.compressImage(getShareBitmap()), getShareProjectContent(), false, "项目分享", TrendPageActivity.this);
                    break;
                case R.id.chuangyeshuo:
                    JsonNormalPost post = new JsonNormalPost("project.share"
                            , new Pair<>("project_id", trend.project.projectId));
                  post.sendRequest(new IMJsonHttpHandler() {
                      @Override
                      public void onSuccess(String json) {
                          super.onSuccess(json);
                          BaseJsonMode mode = new Gson().fromJson(json, BaseJsonMode.class);
                          if (mode.code == 200) {
                              ToastUtil.show(IMApplication.getContext(), mode.msg);
                          } else if(mode.isNeedLogin() || mode.isReLogin()) {
                              showReLoginDialog();
                          }else {
                              ToastUtil.show(IMApplication.getContext(), mode.msg);
                          }
                      }

                      @Override
                      public void onFailure(int statusCode, String json) {
                          super.onFailure(statusCode, json);
                          ToastUtil.show(IMApplication.getContext(), json);
                      }
                  });
                    break;
            }
            if (mSharePopup != null && mSharePopup.isShowing()) {
                mSharePopup.dismiss();
            }
        }
    };
    /**
     * Share actions for need trends. Weibo uses the project logo when a project is attached and
     * the author's image otherwise. Links and the in-app repost use the need id.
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
                case R.id.sina_weibo:// 分享到新浪微博
                    new WeiboShare(TrendPageActivity.this).ShareToSinaWeibo(getShareContent(), trend.project != null ? trend.project.logo : trend.user.imgUrl, getShareBitmap() );
                    break;

                case R.id.weixin_friend:
                    WeixinShare.ShareToWeiXin("http://www.cofounder-app.example/need/" + trend.need.needId, ProjectPageActivity.compressImage(getShareBitmap()), getShareContent(), true, "需求分享", TrendPageActivity.this);
                    break;
                case R.id.weixin:
                    WeixinShare.ShareToWeiXin("http://www.cofounder-app.example/need/" + trend.need.needId, ProjectPageActivity.compressImage(getShareBitmap()),  getShareContent(), false, "需求分享", TrendPageActivity.this);
                    break;
                case R.id.chuangyeshuo:
                    JsonNormalPost post = new JsonNormalPost("need.needshare"
                            , new Pair<>("need_id", trend.need.needId));
                    post.sendRequest(new IMJsonHttpHandler() {
                        @Override
                        public void onSuccess(String json) {
                            super.onSuccess(json);
                            BaseJsonMode mode = new Gson().fromJson(json, BaseJsonMode.class);
                            if (mode.code == 200) {
                                ToastUtil.show(IMApplication.getContext(), mode.msg);
                            } else if(mode.isNeedLogin() || mode.isReLogin()) {
                                showReLoginDialog();
                            }else {
                                ToastUtil.show(IMApplication.getContext(), mode.msg);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String json) {
                            super.onFailure(statusCode, json);
                            ToastUtil.show(IMApplication.getContext(), json);
                        }
                    });
                    break;
            }
            if (mSharePopup != null && mSharePopup.isShowing()) {
                mSharePopup.dismiss();
            }
        }
    };

    /**
     * Replaces any open share popup with a fresh full-screen one and wires all five buttons to the
     * given listener. The listener decides what each target shares.
     */
    public void showSharePopup(View v,OnClickListener listener) {

        if (mSharePopup != null && mSharePopup.isShowing()) {
            mSharePopup.dismiss();
        }
        View view = getLayoutInflater().inflate(R.layout.layout_popup_share,null);
        mSharePopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        view.findViewById(R.id.sina_weibo).setOnClickListener(listener);
        view.findViewById(R.id.weixin_friend).setOnClickListener(listener);
        view.findViewById(R.id.weixin).setOnClickListener(listener);
        view.findViewById(R.id.chuangyeshuo).setOnClickListener(listener);
        view.findViewById(R.id.btn_cancel).setOnClickListener(listener);

        mSharePopup.setContentView(view);
        ViewUtils.measureView(view);
        // A tap on the dimmed area outside the buttons lands on the root view and closes the
        // popup.
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            mSharePopup.dismiss();
            }
        });
        mSharePopup.setWidth(getResources().getDisplayMetrics().widthPixels);
        mSharePopup.setFocusable(true);
        mSharePopup.setOutsideTouchable(true);
        // PopupWindow needs a background drawable for outside touches to dismiss it, even when
        // that drawable is empty.
        mSharePopup.setBackgroundDrawable(new BitmapDrawable());
        mSharePopup.update();
        mSharePopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);

        // Passes the comment box to InputMethodUtils.autoDismiss after the popup opens.
        InputMethodUtils.autoDismiss((EditText) findViewById(R.id.editText));
    }


    /**
     * The text needs a user and a microblog on the trend.
     */
    public String getShareMicroContent() {
        return " 我在合伙人APP，分享了" + trend.user.nickName + " 的创业说【" + trend.microblog.type + "】："
                + trend.microblog.content + "，http://www.cofounder-app.example/blog/" + trend.microblog.microblogId;
    }

    /**
     * The bitmap is whichever header image LogoImageLoadingListener delivered last: user avatar or
     * project logo, depending on the branch initData took.
     */
    public Bitmap getShareBitmap() {
        return logoBitmap==null?BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher):logoBitmap;
    }

    public String getShareProjectContent() {
        return "我在合伙人APP，发现了一个项目【" + trend.project.title + "】："
                + trend.project.content + "，http://www.cofounder-app.example/project/" + trend.project.projectId;
    }

    /**
     * Names the user when there is one and falls back to the project title, matching how the
     * header chooses between them.
     */
    public String getShareContent() {
        return " 我在合伙人APP，分享了" + (trend.user!=null?trend.user.nickName:trend.project.title) + " 的需求【" + trend.need.typeHave + "," + trend.need.typeNeed+"】："
                + trend.need.content + "，http://www.cofounder-app.example/need/" + trend.need.needId;
    }


    /**
     * Sends nothing when NetUtils reports a poor network. On a successful delete the page closes
     * with result code 1 and the removed id under "delete", so the caller can drop it.
     */
    private void deleteMicroblogById(final String trendId) {
        if (!NetUtils.isNetworkWell(this)) {
            ToastUtil.show(this, R.string.net_error);
        } else {
            new JsonNormalPost("trend.del", new Pair<String, String>("trend_id", trendId))
                .sendRequest(new IMJsonHttpHandler() {
                    @Override
                    public void onFailure(int statusCode, String json) {
                        super.onFailure(statusCode, json);
                        ToastUtil.show(IMApplication.getContext(), "网络连接超时，请稍后再试");
                    }

                    @Override
                    public void onSuccess(String json) {
                        super.onSuccess(json);
                        BaseResponse info = JsonUtils.string2Obj(json, BaseResponse.class);
                        // An unparseable reply is ignored silently. A login-related reply opens
                        // the re-login dialog. Otherwise any server message is shown, and the page
                        // closes only on success.
                        if (info != null) {
                            if (info.isNeedLogin()) {
                                showReLoginDialog();
                            } else {
                                if (!TextUtils.isEmpty(info.msg)) {
                                    ToastUtil.show(TrendPageActivity.this, info.msg);
                                }
                                if (info.isSucessed()) {

                                    Intent intent = new Intent();
                                    intent.putExtra("delete", trendId);
                                    setResult(1, intent);

                                    finish();
                                }
                            }
                        }
                    }
                });
        }
    }




    /**
     * Asks for confirmation before deleting the whole trend by its trend id.
     */
    View.OnClickListener mDelListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            DialogUtils.showDialog(-1, R.string.dialog_trend_delete_tips, true, "删除",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteMicroblogById(trend.trendId);
                        }
                    }, v.getContext(), false, true);
        }
    };
    /**
     * Keeps the most recently loaded header bitmap for sharing; the other callbacks are empty.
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
            logoBitmap=bitmap;

        }

        @Override
        public void onLoadingCancelled(String s, View view) {

        }
    };

    /**
     * Likes the trend. Users without complete profile info are sent to the fill-in prompt instead.
     * On success the viewer is added to goods locally and the page is re-rendered, without a
     * reload.
     */
    View.OnClickListener mBtnUpListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if(!IMApplication.getUserInfoRegisterState())
            {
                DialogUtils.showConfirmFillConfig(v.getContext());
            }else {
                showLoadingDialog(R.string.data_loading);
                new JsonNormalPost("trend.good"
                        , new Pair<>("trend_id", trend.trendId)
                        , new Pair<>("type", "up"))
                        .sendRequest(new IMJsonHttpHandler() {
                            @Override
                            public void onSuccess(String json) {
                                super.onSuccess(json);
                                dismissLoadingDialog();
                                BaseJsonMode mode = JsonUtils.string2Obj(json, BaseJsonMode.class);
                                if (mode.code == 200) {
                                    ToastUtil.show(IMApplication.getContext(), mode.msg);

                                    // goodNum is updated for the caller's copy returned by
                                    // onBackPressed; the on-screen count comes from goods.size().
                                    trend.goodNum= trend.goodNum+1;
                                    TrendsItem.TrendUserInfo  info =new TrendsItem.TrendUserInfo();
                                    info.nickName= IMApplication.getUserNickName();
                                    info.imgUrl=IMApplication.getUserImgUrl();
                                    info.userId=""+IMApplication.getUserId_2();
                                    if (trend.goods == null)
                                        trend.goods = new ArrayList<TrendsItem.TrendUserInfo>();
                                    trend.goods.add(info);
                                    trend.isGood = 1;

                                    initData(trend);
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
     * Unlikes the trend and removes the first entry in goods whose userId matches the viewer.
     * Breaking right after the removal keeps the for-each loop from touching the changed list.
     */
    View.OnClickListener mBtnDownListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            showLoadingDialog(R.string.data_loading);
            new JsonNormalPost("trend.good"
                    , new Pair<>("trend_id", trend.trendId)
                    , new Pair<>("type", "down"))
                    .sendRequest(new IMJsonHttpHandler() {
                        @Override
                        public void onSuccess(String json) {
                            super.onSuccess(json);
                            dismissLoadingDialog();
                            BaseJsonMode mode = JsonUtils.string2Obj(json, BaseJsonMode.class);
                            if (mode.code == 200) {
                                ToastUtil.show(IMApplication.getContext(), mode.msg);
                                trend.goodNum= trend.goodNum-1;
                                for (TrendsItem.TrendUserInfo info: trend.goods)
                                {
                                    if( info.userId.equals(""+IMApplication.getUserId_2())){
                                        trend.goods.remove(info);
                                            break;
                                        }
                                }
                                trend.isGood = 0;

                                initData(trend);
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
    };
    /**
     * Returns the current trend, with any like or comment changes, as JSON under "data" with
     * result code 1, so the caller can update its copy.
     */
    @Override
    public void onBackPressed() {

        Intent intent = new Intent();
        intent.putExtra("data", new Gson().toJson(trend));
        setResult(1, intent);

        finish();
    }


    /**
     * Turns the card into a strip of images: the normal card content is hidden and one image view
     * is added per URL. Clicking image i opens the full list at index i.
     */
    void initPics(List<String> urls){
        if(urls==null || urls.isEmpty())
            return;
        mCard.setVisibility(View.VISIBLE);
        mCard.findViewById(R.id.CardContent).setVisibility(View.GONE);
        LinearLayout mPics = (LinearLayout) mCard.findViewById(R.id.gridView);
        mPics.setVisibility(View.VISIBLE);
        // Clears images from an earlier initData pass so they do not pile up.
        mPics.removeAllViews();

        for (int i = 0; i < urls.size(); i++) {
            String _obj = urls.get(i);

            View view = LayoutInflater.from(this).inflate(R.layout.item_micro_pic,
                    null);
            view.findViewById(R.id.img_head).setVisibility(View.GONE);
            view.findViewById(R.id.marskhead).setVisibility(View.VISIBLE);
            ImageView imageView = (ImageView) view.findViewById(R.id.marskhead);
            imageView.setImageResource(R.drawable.ic_project_default);
            view.setOnClickListener(new BigPicOnClickListener(urls.toArray(new String[urls.size()]),
                    i));
            IMApplication.loadImage(_obj, imageView);
            mPics.addView(view);
        }
    }

    /**
     * Renders the like grid. Position 0 is the placeholder cell showing the like icon; every later
     * position shows one liker's round avatar, linked to that liker's profile.
     */
    private class GridAdapter extends AbstractAdapter<TrendsItem.TrendUserInfo> {
        public GridAdapter(Context context, List<TrendsItem.TrendUserInfo> data) {
            super(context, data);
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public View createView(int position, View convertView, LayoutInflater inflater) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_user_head, null);
                holder = new ViewHolder();
                holder.imgV= (ImageView) convertView.findViewById(R.id.imgV);
                    holder.imgHead = (CircleImageView) convertView.findViewById(R.id.imgHead);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Recycled views can swap between icon and avatar cells, so shape and padding are set
            // on both paths.
            if (position == 0) {
                holder.imgHead.setImageResource(R.drawable.ic_good_big);
                holder.imgHead.setRoud(false);
                holder.imgHead.setScaleType(ImageView.ScaleType.FIT_CENTER);
                holder.imgHead.setPadding(10,10,30,10);
            }
            else {
                initItemView(holder, getItem(position));
                holder.imgHead.setRoud(true);
                holder.imgHead.setPadding(0,0,0,0);
                convertView.setOnClickListener(new UserProfileClickListener(Long.parseLong(getItem(position).userId),getItem(position).nickName));
            }
            return convertView;
        }

        private void initItemView(ViewHolder holder, final TrendsItem.TrendUserInfo user) {
            if (holder != null && user != null) {
                if (!TextUtils.isEmpty(user.imgUrl)) {
                    IMApplication.loadImage(user.imgUrl, holder.imgHead);
                }
            }
        }

        private class ViewHolder {
            ImageView imgV;
            CircleImageView imgHead;
        }
    }

    /**
     * Renders comments. A click on the viewer's own comment offers deletion; a click on any other
     * comment starts a reply to its author.
     */
    private class CommentAdapter extends AbstractAdapter<TrendsItem.Comment> {
        public CommentAdapter(List<TrendsItem.Comment> data) {
            super(TrendPageActivity.this,data);
        }


        @Override
        public View createView(int position, View convertView, LayoutInflater inflater) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_comment, null);
                holder.itemView = convertView;
                holder.imgHead = (ImageView) convertView.findViewById(R.id.imgHead);
                ((ImageView) convertView.findViewById(R.id.imgMesh)).setImageResource(R.drawable.ic_head_mesh_grey);
                holder.textComment = (TextView) convertView.findViewById(R.id.text_comment);
                holder.textTime = (TextView) convertView.findViewById(R.id.text_time);
                holder.textTime.setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            initItemViews(holder, getItem(position), position);

            if (String.valueOf(IMApplication.getUserId_2()).equals(getItem(position).userId))
                convertView.setOnClickListener(new SendDelCommentListenr(getItem(position).trend_comment_id));
            else
                convertView.setOnClickListener(new SendCommentListener(getItem(position).trend_comment_id,getItem(position).nickname));
            return convertView;
        }

        private void initItemViews(ViewHolder holder, TrendsItem.Comment info, int position) {
            if (holder != null && info != null) {
                IMApplication.loadImage(info.img_url, holder.imgHead);
                holder.imgHead.setOnClickListener(new UserProfileClickListener(Long.parseLong(info.userId),info.nickname));
                // The author's name is drawn red. Replies also get the replied-to name in red.
                // Example: "Al", "Bo", content "hi" gives "Al回复Bo:hi", with red over 0–2 and 4–6,
                // since "Al回复" has length 4.
                if (TextUtils.isEmpty(info.reply_nickname)) {
                    SpannableString span = new SpannableString(info.nickname+ ":" + info.content);
                    span.setSpan(new ForegroundColorSpan(0xffE74A47), 0, info.nickname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.textComment.setText(span);
                } else {
                    SpannableString span = new SpannableString(info.nickname+ "回复" + info.reply_nickname + ":" + info.content);
                    span.setSpan(new ForegroundColorSpan(0xffE74A47), 0, info.nickname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    span.setSpan(new ForegroundColorSpan(0xffE74A47), (info.nickname+ "回复").length(), (info.nickname + "回复" + info.reply_nickname).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.textComment.setText(span);
                }
            }
        }
        private class ViewHolder {
            ImageView imgHead;
            View  itemView;
            TextView textComment;
            TextView textTime;
        }
    }


    /**
     * Response wrapper: code and msg come from BaseJsonMode, and the trend sits under the "trend"
     * key.
     */
    public static class TrendPageItem extends BaseJsonMode {
        @SerializedName("trend")
        public Trend trend;
    }

    /**
     * Shows the shared blog's author as a user card by copying blog.userInfo into trend.friend.
     * The card's first line then shows the blog: type "1" and "2" get named labels, anything else
     * is "other". A card click opens the blog's own trend page.
     */
    public void loadUserShareMicroCard(){
        trend.friend=trend.blog.userInfo;
        loadUserInfoCard();

        mCardTv1.setVisibility(View.VISIBLE);
        String blogType;
        if ("1".equals(trend.blog.type))
            blogType = "创业笔记";
        else if ("2".equals(trend.blog.type))
            blogType = "创业困惑";
        else
            blogType = "其他";

        mCardTv1.setText("发布了创业说：【" + blogType + "】" + trend.blog.content);

        mCard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(v.getContext(),TrendPageActivity.class);
                intent.putExtra(TrendPageActivity.PARAM_TREND_ID,trend.blog.trend_id);
                startActivity(intent);
            }
        });
    }

    /**
     * Fills the card with project logo, title, "province_city, scale" and a domain/stage line; the
     * stage appears only when present. If the trend has a need, a second line shows it. The card
     * click follows the same approval rule as enterProjectPage and also records the action through
     * updateUserAction.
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
        mCardExpan.setText(trend.project.province + "_" + trend.project.city + ", " + trend.project.scale);

        StringBuffer buffer = new StringBuffer();
        buffer.append("领域:   ");
        buffer.append(trend.project.domain);

        if (!TextUtils.isEmpty(trend.project.step)) {
            buffer.append("   ");
            buffer.append("阶段:   ");
            buffer.append(trend.project.step);
        }
        // The line is passed through Html.fromHtml, so markup in domain or step is rendered rather
        // than shown literally.
        mCardTv1.setText(Html.fromHtml(buffer.toString()));

        if (trend.need != null) {
            mCardTv2.setVisibility(View.VISIBLE);

            String content="["+ NeedUtils.convertNeedType(trend.need.typeHave + "," + trend.need.typeNeed)+"]"+trend.need.content;
            SpannableString span = new SpannableString(" 需求  " + content);
            Drawable drawable = mCardTv2.getResources().getDrawable(R.drawable.ic_text_need);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth() + 5, drawable.getIntrinsicHeight() + 5);
            ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
            // The image span covers the first four characters, " 需求 ", and draws the need icon in
            // their place. The second trailing space stays as a gap before the content.
            span.setSpan(imageSpan, 0, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            mCardTv2.setText(span);
        }


        mCard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (trend.project.isAllow == 0 && !String.valueOf(IMApplication.getUserId_2()).equals(trend.project.userId))
                {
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
     * Fills the card from trend.friend. Callers must set that field first, as
     * loadUserShareMicroCard and loadNeedUserCard do. Skill tags are joined with spaces.
     */
    public void loadUserInfoCard(){
        mCard.setVisibility(View.VISIBLE);
        mCardVerify.setVisibility(View.GONE);
        mCardTv2.setVisibility(View.GONE);
        mCardTv3.setVisibility(View.GONE);
        mCardTv1.setVisibility(View.GONE);
        mCardExpan.setVisibility(View.VISIBLE);
        mCardName.setVisibility(View.VISIBLE);
        mCardLogo.setImageResource(R.drawable.ic_user_head_default);

        if(!TextUtils.isEmpty(trend.friend.verify)  && !"0".equals(trend.friend.verify))
            mCardVerify.setVisibility(View.VISIBLE);
        else  mCardVerify.setVisibility(View.GONE);

        mCardName.setText(trend.friend.nickName);
        IMApplication.loadImage(trend.friend.imgUrl, mCardLogo);
        mCardExpan.setText(trend.friend.sheng+"_"+ trend.friend.shi + ", "+ trend.friend.orientation);
        StringBuffer buffer = new StringBuffer();
        if (trend.friend.tags != null && !trend.friend.tags.isEmpty()) {
            for (int i = 0; i < trend.friend.tags.size(); i++) {
                buffer.append(trend.friend.tags.get(i).name);
                if (i != trend.friend.tags.size() - 1)
                    buffer.append(" ");
            }
        }
        // The skill line and the profile click are added only when there are tags. Without tags
        // the card has no new click action, so a listener from an earlier pass stays.
        if (buffer.length()>0){
            mCardTv1.setVisibility(View.VISIBLE);
            Drawable drawable = getResources().getDrawable(R.drawable.ic_text_skill);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth() + 5, drawable.getIntrinsicHeight() + 5);
            ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);

            SpannableString span = new SpannableString(" 技能  " + buffer.toString());
            span.setSpan(imageSpan, 0, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            mCardTv1.setText(span);
            mCard.setOnClickListener(new UserProfileClickListener(Long.parseLong(trend.friend.userId),trend.friend.nickName));
        }
    }

    /**
     * Shows the need's author as a user card, then replaces the first line with the need text
     * behind a need icon. A card click opens the need's own trend page.
     */
    public void loadNeedUserCard() {
        trend.friend=trend.need.userInfo;
        loadUserInfoCard();
        mCardTv1.setVisibility(View.VISIBLE);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_text_need);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth() + 5, drawable.getIntrinsicHeight() + 5);
        ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        SpannableString span = new SpannableString(" 需求  " + trend.need.content);

        span.setSpan(imageSpan, 0, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        mCardTv1.setText(span);
        mCard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(v.getContext(),TrendPageActivity.class);
                intent.putExtra(TrendPageActivity.PARAM_TREND_ID,trend.need.trendId);
                startActivity(intent);
            }
        });
    }

    public void loadEventCard() {

    }


    /**
     * Turns the comment box into a reply to the given comment, or into a plain comment when both
     * arguments are null. It then rebinds the send button so the post carries the reply target.
     */
    class SendCommentListener implements OnClickListener{
        public String trend_comment_id,comment_nickname;
        SendCommentListener( String trend_comment_id,String nickname){
            this.trend_comment_id=trend_comment_id;
            this.comment_nickname=nickname;
        }

        @Override
        public void onClick(View v) {
            if(!IMApplication.getUserInfoRegisterState())
            {
                DialogUtils.showConfirmFillConfig(v.getContext());
            }else {
                final String desc = getString(R.string.replay_to_user);
                final String toUsetDesc = String.format(desc, comment_nickname);

                final EditText text = ((EditText) findViewById(R.id.editText));

                // Prefills "回复name:" with the cursor after it. When no nickname is set,
                // String.concat has already produced "回复null:", so the nickname check clears the
                // box instead.
                String str = "回复" + comment_nickname + ":";
                if (TextUtils.isEmpty(comment_nickname) || TextUtils.isEmpty(str))
                    text.setText("");
                else {
                    text.setText(str);
                    text.setSelection(str.length());
                }
                text.requestFocus();

                InputMethodManager inputManager = (InputMethodManager)
                        v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Opens the keyboard for the focused comment box; flag 1 is SHOW_IMPLICIT.
                inputManager.showSoftInput(text, 1);

                findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!IMApplication.getUserInfoRegisterState()){
                            DialogUtils.showConfirmFillConfig(v.getContext());
                        }else {
                            String comment = text.getText().toString();
                            // Only the first exact copy of the prefix is removed. Pattern.quote
                            // keeps characters in the nickname from acting as regex syntax.
                            // Example: "回复Bo:thanks" is sent as "thanks".
                            if (!TextUtils.isEmpty(comment_nickname) && !TextUtils.isEmpty(toUsetDesc))
                                comment = text.getText().toString().replaceFirst(Pattern.quote("回复" + comment_nickname + ":"),
                                        "");
                            JsonNormalPost post = new JsonNormalPost("trend.comment_add"
                                    , new Pair<>("trend_id", trend.trendId)
                                    , new Pair<>("content", comment));

                            // trend_comment_id is sent only for replies; top-level comments leave
                            // it out.
                            if (!TextUtils.isEmpty(trend_comment_id))
                                post.getParams().add("trend_comment_id", trend_comment_id);

                            post.sendRequest(new IMJsonHttpHandler() {
                                @Override
                                public void onSuccess(String json) {
                                    super.onSuccess(json);
                                    dismissLoadingDialog();
                                    JsonResponse<TrendsItem.Comment> mode = JsonUtils.string2Obj(json
                                            , new TypeToken<JsonResponse<TrendsItem.Comment>>() {
                                            });
                                    if (mode.code == 200) {
                                        ToastUtil.show(IMApplication.getContext(), mode.msg);
                                        if (trend.comments == null)
                                            trend.comments = new ArrayList<TrendsItem.Comment>();
                                        // Comments sent through this path are added at the end of
                                        // the list. The default send button in initData inserts at
                                        // the front instead.
                                        trend.comments.add(mode.data);
                                        initData(trend);
                                        btnComment.setOnClickListener( new SendCommentListener(null,null));
                                        text.setText("");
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
                });
            }
        }
    }

    /**
     * Confirms and then deletes one of the viewer's own comments, identified by its comment id.
     */
    class SendDelCommentListenr implements OnClickListener{
        public String trend_comment_id;
        SendDelCommentListenr(String trend_comment_id){
            this.trend_comment_id=trend_comment_id;
        }

        @Override
        public void onClick(View v) {
            DialogUtils.showDialog(
                    "",
                    getResources().getString(R.string.dialog_comment_delete_tips),
                    true, "删除",
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                          del();
                        }
                    }, v.getContext(), false, false, true);
        }
        /**
         * After the server confirms, the first local comment with the same id is removed and the
         * page is re-rendered, without a reload.
         */
        void  del(){
            JsonNormalPost post = new JsonNormalPost("trend.comment_del"
                    , new Pair<String, String>("trend_id", trend.trendId)
                    , new Pair<>("trend_comment_id", trend_comment_id));
            post.sendRequest(new IMJsonHttpHandler() {
                @Override
                public void onSuccess(String json) {
                    super.onSuccess(json);
                    dismissLoadingDialog();
                    JsonResponse<TrendsItem.Comment> mode = JsonUtils.string2Obj(json
                            , new TypeToken<JsonResponse<TrendsItem.Comment>>() {
                            });
                    if (mode.code == 200) {
                        ToastUtil.show(IMApplication.getContext(), mode.msg);
                        for (TrendsItem.Comment comment : trend.comments){
                            if(comment.trend_comment_id.equals(trend_comment_id)){
                                trend.comments.remove(comment);
                                break;
                            }}

                        initData(trend);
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


}
