/*
 * Shows one trend page: the author header, text and card chosen by the trend type, the avatars of
 * users who liked it, and its comment list. From here the user can like, unlike, comment, reply to
 * a comment and delete their own comments. The host calls setTrendId first, then addHeader and
 * getAdapter through IProFragment. show() or onViewCreated then runs loadData, which sends
 * "trend.trend" with one local handler and one HTTP handler. Both paths end in initData, which
 * stores the trend in a shared field and redraws every view from it. Each successful write action
 * changes that same Trend object in place and calls initData again instead of fetching again.
 */
package com.calnotia.core.activity.ProjectModule;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.trends.TrendsItem;
import com.calnotia.core.activity.trends.TrendsItem.Comment;
import com.calnotia.core.activity.trends.TrendsItem.Trend;
import com.calnotia.core.activity.trends.TrendsItem.TrendUserInfo;
import com.calnotia.core.fragment.BaseFragment;
import com.calnotia.core.http.ILocalHandler;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonNormalGet;
import com.calnotia.core.http.json.JsonNormalPost;
import com.calnotia.core.model.JsonResponse;
import com.calnotia.core.utils.DialogUtils;
import com.calnotia.core.widget.CircleImageView;
import com.calnotia.core.widget.UserProfileClickListener;
import com.evvilio.common.data.BaseJsonMode;
import com.evvilio.common.utils.DateUtils;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.utils.ViewUtils;
import com.evvilio.common.widget.AbstractAdapter;
import com.evvilio.common.widget.MyGridView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

public class CommentFragment extends BaseFragment implements ProjectPageActivity.IProFragment {
    public static final String PARAM_PROJECT_MODE = "PROJECT_MODE";
    public static final String PARAM_TREND_ID = "trend_id";
    public static final String PARAM_USER_NAME = "user_name";

    /**
     * Callback that initData fires with the current comment count; a null comment list reports 0.
     */
    public interface ICommentChange{
        void doCommentNum(int comments);
    }
    /**
     * Set through setCommentChange; when it is null, initData skips the notification.
     */
    ICommentChange CommentChange;

    View view;

    /**
     * Badge shown only for need-type trends whose need.top equals "1"; initData hides it
     * otherwise.
     */
    View mNeedTop;
    ListView mCommentList;
    /**
     * The trend currently shown. It stays null until the first successful render, which is also
     * why loadData shows the loading dialog only on the first load. The like, comment and delete
     * callbacks change this object in place and then call initData with it.
     */
    TrendsItem.Trend trend;
    /**
     * Set by setTrendId. onViewCreated loads only when it is non-empty, but show() loads without
     * checking it.
     */
    String trendId;
    /**
     * One row per comment: the author avatar plus a "nickname:content" line. A row click deletes
     * or replies depending on whether the current user wrote the comment.
     */
    private class CommentAdapter extends AbstractAdapter<TrendsItem.Comment>{

        public CommentAdapter(List<Comment> data) {
            super(CommentFragment.this.getContext(), data);
        }

        @Override
        public View createView(int position, View convertView, LayoutInflater inflater) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_comment, null);
                holder.itemView = convertView;
                holder.imgHead = (ImageView) convertView.findViewById(R.id.imgHead);
                // The mesh overlay image is set only when the row is first inflated, because
                // recycled rows keep it.
                ImageView v =((ImageView)convertView.findViewById(R.id.imgMesh));
                v.setImageResource(R.drawable.ic_head_mesh_grey);
                holder.textComment = (TextView) convertView.findViewById(R.id.text_comment);
                holder.textTime = (TextView) convertView.findViewById(R.id.text_time);

                // The time text is hidden in every row and never filled.
                holder.textTime.setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Binding runs for both new and recycled rows, so a recycled row never shows the
            // previous comment's text or avatar.
            initItemViews(holder, (Comment) getItem(position), position);

            // The current user id, turned into a string, is compared with the comment's userId.
            // Own comments get a delete listener; other comments get a reply listener that carries
            // the comment id and nickname. The listener is replaced on every bind, so a recycled
            // row never keeps the previous comment's action.
            if(String.valueOf(IMApplication.getUserId_2()).equals(((Comment) getItem(position)).userId)){
                convertView.setOnClickListener(new SendDelCommentListenr(((Comment) getItem(position)).trend_comment_id));
            }else{
                convertView.setOnClickListener(new SendCommentListener(((Comment) getItem(position)).trend_comment_id, ((Comment) getItem(position)).nickname));
            }
            return convertView;
        }

        private void initItemViews(ViewHolder holder, Comment info, int position){
            if(holder == null || info == null)
                return;

            IMApplication.loadImage(info.img_url, holder.imgHead);
            // userId must be a decimal number string, because it is parsed with Long.parseLong for
            // the profile click.
            holder.imgHead.setOnClickListener(new UserProfileClickListener(Long.parseLong(info.userId), info.nickname));

            // With no reply target, the text is "nickname:content" and only the nickname is
            // colored. For example, nickname "Ann" and content "hi" give "Ann:hi" with the span
            // over 0..3.
            if(TextUtils.isEmpty(info.reply_nickname)){
                SpannableString span = new SpannableString(info.nickname + ":" + info.content);
                span.setSpan(new ForegroundColorSpan(0xFFE74A47), 0, info.nickname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.textComment.setText(span);
            }else{
                // With a reply target, both names are colored. For nickname "Ann" and
                // reply_nickname "Bo", the spans are 0..3 and 5..7, since "Ann回复" is 5 characters
                // and "Ann回复Bo" is 7.
                SpannableString span = new SpannableString(info.nickname+"回复"+info.reply_nickname+":"+ info.content);
                span.setSpan(new ForegroundColorSpan(0xFFE74A47), 0, info.nickname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new ForegroundColorSpan(0xFFE74A47), (info.nickname+"回复").length(), (info.nickname+"回复"+info.reply_nickname).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//另一种高亮显示
                holder.textComment.setText(span);
            }

        }

        /**
         * Row views looked up once at inflation and kept as the row's tag.
         */
        private class ViewHolder{
            View itemView;

            ImageView imgHead;
            TextView  textComment;
            TextView  textTime;
        }
    }

    /**
     * Header views. onCreateView binds them and initData fills them.
     */
    ImageView mHead;
    ImageView mVerify;
    TextView  mName;
    TextView mContent;
    View      mCard;
    ImageView mCardLogo;
    ImageView mCardVerify;
    TextView  mCardName;
    TextView  mCardExpan;
    TextView  mCardTv1;
    TextView mCardTv2;
    TextView mCardTv3;
    View      layoutcomment;
    RelativeLayout      goodcomment;
    MyGridView mUPView;
    TextView mBtnUp;
    TextView  mTextTime;
    TextView btnComment;


    /**
     * Computed once in addHeader as the host list's height minus its first child's height, so the
     * header can fill the rest of the viewport. For example, a list of 1200 px with a first child
     * of 400 px gives 800.
     */
    int minHeight = 0;


    /**
     * When false, every like, unlike, comment, reply and delete action stops with a toast before
     * any request is sent.
     */
    boolean isAllow;

    /**
     * Each call inflates a fresh header and reassigns view and every view field. addHeader also
     * calls this, so the fields always point at the most recently inflated copy. The comment area
     * starts hidden until initData finds likes or comments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.layout_blog_page_header, null);

        //没有顶部头
        (view.findViewById(R.id.TitleBar)).setVisibility(View.GONE);

        mCommentList = (ListView) view.findViewById(R.id.listView);

        mHead = (ImageView) view.findViewById(R.id.imgHead);
        mVerify = (ImageView) view.findViewById(R.id.img_verify);
        mName = (TextView) view.findViewById(R.id.text_name);
        mContent = (TextView) view.findViewById(R.id.content);
        // Fake bold is set on this TextView's own paint, so only the name text is drawn bold.
        mName.getPaint().setFakeBoldText(true);

        mCard = view.findViewById(R.id.card);
        mTextTime = (TextView) view.findViewById(R.id.time);
        mBtnUp = (TextView) view.findViewById(R.id.good);
        btnComment = (TextView) view.findViewById(R.id.comment);

        mCardLogo = (ImageView) mCard.findViewById(R.id.cardHead);
        mCardVerify = (ImageView) mCard.findViewById(R.id.cardverify);

        mNeedTop = (View)view.findViewById(R.id.needTop);
        mCardExpan = (TextView) mCard.findViewById(R.id.expanName);
        mCardName = (TextView) mCard.findViewById(R.id.cardName);
        mCardTv1 = (TextView) mCard.findViewById(R.id.cardTv1);
        mCardTv2 = (TextView) mCard.findViewById(R.id.cardTv2);
        mCardTv3 = (TextView) mCard.findViewById(R.id.cardTv3);
        layoutcomment = (View)view.findViewById(R.id.layout_comment);
        goodcomment = (RelativeLayout)view.findViewById(R.id.good_comment);

        this.mUPView = (MyGridView) view.findViewById(R.id.myGridView);

        layoutcomment.setVisibility(View.GONE);
        ViewUtils.measureView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loads automatically only when setTrendId ran before the view was created; otherwise a
        // later show() call has to load.
        if (!TextUtils.isEmpty(trendId))
            loadData();
    }

    /**
     * Replaces everything in root with a newly inflated header. minHeight is computed only on the
     * first call. That requires the list to be measured already and to have at least one child,
     * because getChildAt(0) is read directly.
     */
    @Override
    public void addHeader(ViewGroup root, ListView listView) {
        root.removeAllViews();
        root.addView(onCreateView(LayoutInflater.from(root.getContext()), null, null));

        if(minHeight == 0){
            minHeight = listView.getChildAt(0).getMeasuredHeight();
            minHeight = listView.getMeasuredHeight()-minHeight;
        }

        view.setMinimumHeight(minHeight);
    }

    /**
     * Returns an empty comment adapter for the host list. The real comments go into the header's
     * own list in initData.
     */
    @Override
    public ListAdapter getAdapter() {
        return new CommentAdapter(new ArrayList<TrendsItem.Comment>());
    }

    /**
     * Returns the context of the inflated header view, so it depends on onCreateView having run.
     */
    @Override
    public Context getContext() {

        return view.getContext();
    }

    /**
     * Reloads every time the page is shown; there is no cache check here, and the dialog logic in
     * loadData keeps reloads quiet.
     */
    @Override
    public void show() {

        loadData();
    }

    /**
     * Stores the id used by loadData and the isAllow flag that gates all write actions. Call it
     * before the view is created so that onViewCreated loads on its own.
     */
    public void setTrendId(String trendId, boolean isAllow){
        this.trendId = trendId;
        this.isAllow = isAllow;
    }

    public String getTrendID(){
        return trendId;
    }

    /**
     * The loading dialog appears only while no trend has been rendered, so later reloads refresh
     * in place without a dialog. Only the HTTP handler dismisses it, on success or on failure.
     */
    void loadData() {
        if (getContext() != null && trend == null)
            showLoadingDialog(R.string.data_loading);

        // The first handler renders any non-empty JSON whose parsed trend is not null. It does not
        // check the response code and does not touch the loading dialog.
        ILocalHandler mILocalHandler = new ILocalHandler() {
            @Override
            public void onSuccessed(String json) {
                if (TextUtils.isEmpty(json))
                    return;

                Trend trend = JsonUtils.string2Obj(json,
                        TrendPageItem.class).trend;
                if (trend != null)
                    initData(trend);
            }
        };

        IMJsonHttpHandler mIMJsonHttpHandler = new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String json) {
                super.onSuccess(json);
                dismissLoadingDialog();
                TrendPageItem trends = JsonUtils.string2Obj(json, TrendPageItem.class);
                // Three outcomes: unparsable JSON shows a generic load-failure toast, a code other
                // than 200 shows the server's msg, and 200 renders the trend.
                if (trends == null) {
                    ToastUtil.show(getContext(), R.string.pull_load_failed);
                } else if (trends.code != 200) {
                    ToastUtil.show(getContext(), trends.msg);
                } else {
                    compareJson(json);
                    CommentFragment.this.initData(trends.trend);
                }
            }

            @Override
            public void onFailure(int statusCode, String json) {
                super.onFailure(statusCode, json);
                dismissLoadingDialog();
                ToastUtil.show(getContext(), R.string.pull_load_failed);
            }
        };
        new JsonNormalGet("trend.trend", new Pair<String, String>("trend_id", getTrendID()))
                .sendRequest(mILocalHandler, mIMJsonHttpHandler);
    }

    public View getView(){
        return view;
    }

    /**
     * Redraws everything from one trend and is safe to call again after each local change. The
     * argument is stored in the field first, so trend and trends refer to the same object for the
     * rest of the method.
     */
    void initData(TrendsItem.Trend trends) {
        this.trend = trends;

        // The delete button of the shared layout is always hidden on this page.
        getView().findViewById(R.id.delete).setVisibility(View.GONE);

        layoutcomment.setVisibility(View.GONE);
        // The author header is filled only when user is present. The verify badge appears for any
        // value except null and "0".
        if(trend.user != null){
            IMApplication.loadImage(trend.user.imgUrl, mHead);

            mHead.setOnClickListener(new UserProfileClickListener(Long.parseLong(trend.user.userId), trend.user.nickName));
            if(trend.user.verify != null && !"0".equals(trend.user.verify)){
                mVerify.setVisibility(View.VISIBLE);
            }else{
                mVerify.setVisibility(View.GONE);
            }
            mName.setText(trend.user.nickName);
        }

        // Tag names are joined with "、". For example, ["A","B","C"] gives "A、B、C", and a null or
        // empty list gives "". Only the tag_add and tag_good texts use it.
        StringBuffer buffer = new StringBuffer();
        if(trend.tags != null && !trend.tags.isEmpty()){
            for(int i = 0; i < trend.tags.size(); i++){
                buffer.append(trend.tags.get(i).name);
                if(i!=trend.tags.size()-1){
                    buffer.append("、");
                }
            }
        }

        // The card is hidden first. Only branches that call loadProjectCard or loadUserInfoCard
        // make it visible again, so every other type leaves it hidden.
        mCard.setVisibility(View.GONE);
        // Because projectMode is fixed to true, the condition below reduces to project != null,
        // and the header then shows the project title and logo in place of the author.
        boolean projectMode = true;

        if("project_need".equals(trend.type)||"need_add".equals(trend.type)){
            //需求
            if(trend.project!=null&&(projectMode || trend.user==null)){
                mName.setText(trend.project.title);
                IMApplication.loadImage(trend.project.logo, mHead);
                // The click listener set here is replaced by the one set in loadProjectCard just
                // below, because both run when project is present.
                enterProjectPage(trend.project.projectId);
            }

            if(trend.project!=null){
                loadProjectCard();
            }

            if(trends.need != null && "1".equals(trends.need.top)){
                mNeedTop.setVisibility(View.VISIBLE);
            }else{
                mNeedTop.setVisibility(View.GONE);
            }
            // A need-type trend without its need object shows no need line.
            if (trend.need != null) {
                // The need text is built as type pair plus content. For example, typeHave "X",
                // typeNeed "Y" and content "Z" give "发布了需求: [X,Y] Z".
                mContent.setText("发布了需求: ["+trend.need.typeHave+","+trend.need.typeNeed+"] " + trend.need.content);
            }
        }else if("project_share".equals(trend.type)){
            mContent.setText("我发现了一个项目，感觉很不错，有没有创业小伙伴一起参加？详情请见");
            loadProjectCard();
        }else if("project_create".equals(trend.type)){
            mContent.setText("我创建了一个项目: " + trend.project.title + " ~有什么好点子，或者想加入我们，我在项目小组等着你哦~");
            loadProjectCard();
        }else if ("project_add".equals(trend.type)) {
            mName.setText(trend.project.title);
            enterProjectPage(trend.project.projectId);
            IMApplication.loadImage(trend.project.logo, mHead);
            mContent.setText(TrendsItem.getRedSpan("", trend.project.nickname, " 创建了项目。有什么好点子，或者想合伙创业，欢迎关注或加入项目小组切磋讨论哦~~~"));
        } else if ("project_mark".equals(trend.type)) {
            mContent.setText(TrendsItem.getRedSpan("", trend.project.nickname, " 发布了项目里程碑："+trend.project.content));
            mName.setText(trend.project.title);
            enterProjectPage(trend.project.projectId);
            IMApplication.loadImage(trend.project.logo, mHead);
        } else if ("microblog".equals(trend.type)) {
            // microblog trends show only their content, with no card.
            mContent.setText(trend.microblog.content);
        } else if ("friend".equals(trend.type)) {
            // friend, tag_add and tag_good trends read trend.friend and show the friend card.
            mContent.setText("与 " + trend.friend.nickName + " 成为了好友");
            loadUserInfoCard();
        } else if ("tag_add".equals(trend.type)) {
            mContent.setText("给 " + trend.friend.nickName + " 添加了一个新的技能标签："+buffer.toString());
            loadUserInfoCard();
        } else if ("tag_good".equals(trend.type)) {
            mContent.setText("赞同了 " + trend.friend.nickName + " 的技能标签："+buffer.toString());
            loadUserInfoCard();
        } else if ("event_create".equals(trend.type)) {
            mContent.setText("我发起了一个活动~赶快来参加吧，我们不见不散哦~详情请见\n");
            loadEventCard();
        } else if ("event_append".equals(trend.type)) {
            mContent.setText("我发现了一个活动，感觉很不错，有没有创业小伙伴一起参加？详情请见");
            loadEventCard();
        } else if ("event_share".equals(trend.type)) {
            mContent.setText("我报名参加了一个活动："+trend.event.title+"。详情请见\n");
            loadEventCard();
        } else if ("event_note".equals(trend.type)) {
            mContent.setText("我参加完一个活动："+trend.event.title+"。详情请见\n");
            loadEventCard();
        }

        // Any type containing "need" gets the 响应 label, and other types get the comment string.
        // Either label is then replaced by a count when comments exist; for example, 3 comments
        // give "(3)".
        if(trend.type.contains("need")){
            btnComment.setText("响应");
        }else{
            btnComment.setText(R.string.comment);
        }
        if(trend.comments != null && !trend.comments.isEmpty()){
            btnComment.setText("("+trend.comments.size()+")");
        }

        // The like count comes from the size of the goods list, not from goodNum. For example, 2
        // likers give "(2)", and none give "赞".
        if(trend.goods != null && !trend.goods.isEmpty()){
            mBtnUp.setText("("+trend.goods.size()+")");
        }else{
            mBtnUp.setText("赞");
        }

        Drawable drawable = null;
        // The isGood flag picks both the icon and the action, so one tap on the same button
        // toggles between like and unlike.
        if(trend.isGood == 1){
            drawable = getContext().getResources().getDrawable(R.drawable.ic_good_selected);
            mBtnUp.setOnClickListener(mBtnDownListener);
        }else{
            drawable = getContext().getResources().getDrawable(R.drawable.ic_good_default);
            mBtnUp.setOnClickListener(mBtnUpListener);
        }
        // setCompoundDrawables draws with the drawable's own bounds, so they have to be set to the
        // intrinsic size first.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mBtnUp.setCompoundDrawables(drawable, null, null, null);


        // Each redraw resets the comment button to a plain, top-level comment listener with no
        // reply target.
        btnComment.setOnClickListener(new SendCommentListener(null, null));
        // Position 0 holds an empty placeholder so that GridAdapter can draw the like icon there,
        // followed by the likers. For example, 2 likers make 3 cells.
        if(trends.goods != null && !trends.goods.isEmpty()){
            (getView().findViewById(R.id.layout_comment)).setVisibility(View.VISIBLE);
            mUPView.setVisibility(View.VISIBLE);
            List<TrendUserInfo> list = new ArrayList<TrendUserInfo>();
            list.add(new TrendUserInfo());
            list.addAll(trends.goods);
            mUPView.setAdapter(new GridAdapter(getContext(), list));
        }else{
            mUPView.setVisibility(View.GONE);
        }

        // addTime is in seconds as a string and is multiplied to milliseconds. A time on the
        // current calendar day shows as "HH:mm"; any other day shows as "MM-dd".
        long _time=Long.parseLong(trend.addTime) * 1000L;
        Calendar calendar= Calendar.getInstance();
        calendar.setTimeInMillis(_time);
        if (calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)&&calendar.get(Calendar.MONTH)==Calendar.getInstance().get(Calendar.MONTH)&&calendar.get(Calendar.DAY_OF_MONTH)==Calendar.getInstance().get(Calendar.DAY_OF_MONTH)){
            mTextTime.setText(DateUtils.long2String(Long.parseLong(trend.addTime) * 1000L, "HH:mm"));
        }else{
            mTextTime.setText(DateUtils.long2String(Long.parseLong(trend.addTime) * 1000L, "MM-dd"));
        }


        if(CommentChange!=null){
            CommentChange.doCommentNum(trends.comments == null ? 0 : trends.comments.size());
        }
        // The adapter wraps the trend's own list, so the in-place additions and removals made by
        // the callbacks appear on the next initData.
        mCommentList.setAdapter(new CommentAdapter(trends.comments));
        if(trends.comments != null && !trends.comments.isEmpty()){
            (getView().findViewById(R.id.layout_comment)).setVisibility(View.VISIBLE);
        }
        // Default send action: posts a top-level comment with no trend_comment_id. A
        // SendCommentListener click replaces this listener with a reply-aware one, and every
        // redraw restores this one.
        getView().findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Gate order is project approval first, then registration; unregistered users get
                // the fill-in dialog instead of a request.
                if (!isAllow){
                    ToastUtil.show(v.getContext(), "抱歉，该项目未通过审核，暂时无法评论或赞哦");
                    return;
                }

                if(! IMApplication.getUserInfoRegisterState()){
                    DialogUtils.showConfirmFillConfig(v.getContext());
                    return;
                }

                // The content is sent exactly as typed in editText, including empty text.
                JsonNormalPost post = new JsonNormalPost("trend.comment_add",
                        new Pair<String, String>("trend_id", trend.trendId),
                        new Pair<String, String>("content", ((EditText)getView().findViewById(R.id.editText)).getText().toString() ));
                post.sendRequest(new IMJsonHttpHandler(){
                    @Override
                    public void onSuccess(String json) {
                        super.onSuccess(json);
                        dismissLoadingDialog();

                        JsonResponse<TrendsItem.Comment> mode = JsonUtils.string2Obj(json,
                                new TypeToken<JsonResponse<TrendsItem.Comment>>() {});

                        // On code 200 the returned comment is inserted at index 0, so new
                        // top-level comments appear first. The input is then cleared.
                        if(mode.code == 200){
                            ToastUtil.show(IMApplication.getContext(), mode.msg);

                            if(trend.comments == null){
                                trend.comments = new ArrayList<>();
                            }

                            trend.comments.add(0, mode.data);
                            initData(trend);
                            btnComment.setOnClickListener(new SendCommentListener(null, null));
                            ((EditText)getView().findViewById(R.id.editText)).setText("");
                        }else{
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
        });
    }

    /**
     * Points a card click at ProjectPageActivity with the id under the "projectId" extra.
     */
    private void enterProjectPage(final String ProjectId){
        mCard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), ProjectPageActivity.class);
                intent.putExtra("projectId", ProjectId);
                v.getContext().startActivity(intent);
            }
        });
    }

    /**
     * Fills the card with the project title, logo, location line and domain line, and hides the
     * verify badge and the extra lines first. The location line joins the fields; for example,
     * province "P", city "C" and scale "S" give "P_C, S".
     */
    void loadProjectCard(){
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
        mCardExpan.setText(trend.project.province+"_"+trend.project.city+", "+trend.project.scale);

        // The stage part is added only when step is non-empty. The line is passed through
        // Html.fromHtml, so markup inside the values is interpreted.
        StringBuffer buffer = new StringBuffer();
        buffer.append("领域:   ").append(trend.project.domain);
        if(!TextUtils.isEmpty(trend.project.step)){
            buffer.append("   ").append("阶段:   ").append(trend.project.step);
        }
        mCardTv1.setText(Html.fromHtml(buffer.toString()));

        // The need line starts with " 需求 ". The ImageSpan over characters 0..4 replaces exactly
        // those four characters with the icon. The bounds grow the icon by 5 px, so an intrinsic
        // size of 40×20 becomes 45×25.
        if(trend.need != null){
            mCardTv2.setVisibility(View.VISIBLE);
            String needText = "["+trend.need.typeHave+","+trend.need.typeNeed+"]" + trend.need.content;
            SpannableString span = new SpannableString(" 需求  "+needText);
            Drawable drawable = mCardTv2.getResources().getDrawable(R.drawable.ic_text_need);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth()+5, drawable.getIntrinsicHeight()+5);
            ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
            span.setSpan(imageSpan, 0, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            mCardTv2.setText(span);
        }
        // This listener replaces any set earlier. It records a user action before opening the
        // project page.
        mCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateUserAction("查看项目");
                Intent intent = new Intent(v.getContext(), ProjectPageActivity.class);
                intent.putExtra("projectId", trend.project.projectId);
                v.getContext().startActivity(intent);
            }
        });
    }

    /**
     * Builds the card for the friend named in the trend: all optional lines are hidden, then the
     * name, location and skill line are shown. The default head image is set before loadImage is
     * called with the friend's URL.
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

        // Same badge rule as the header: shown for any non-empty value except "0".
        if (!TextUtils.isEmpty(trend.friend.verify) && !"0".equals(trend.friend.verify)) {
            mCardVerify.setVisibility(View.VISIBLE);
        }else{
            mCardVerify.setVisibility(View.GONE);
        }

        mCardName.setText(trend.friend.nickName);
        IMApplication.loadImage(trend.friend.imgUrl, mCardLogo);
        mCardExpan.setText(trend.friend.sheng+"_"+trend.friend.shi+", "+trend.friend.orientation);

        // Friend tags are joined with single spaces; for example, ["A","B"] gives "A B".
        StringBuffer buffer = new StringBuffer();
        if (trend.friend.tags != null && !trend.friend.tags.isEmpty()) {
            for (int i = 0; i < trend.friend.tags.size(); i++) {
                buffer.append(trend.friend.tags.get(i).name);
                if (i != trend.friend.tags.size() - 1) {
                    buffer.append(" ");
                }
            }
        }

        // The skill line and the profile click are set only when at least one tag exists.
        // Otherwise the card keeps the click listener it already had.
        if (buffer.length() > 0) {
            mCardTv1.setVisibility(View.VISIBLE);
            Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_text_skill);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth() + 5, drawable.getIntrinsicHeight() + 5);
            ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
            SpannableString span = new SpannableString(" 技能  " + buffer.toString());
            span.setSpan(imageSpan, 0, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            mCardTv1.setText(span);
            mCard.setOnClickListener(new UserProfileClickListener(Long.parseLong(trend.friend.userId), trend.friend.nickName));
        }
    }

    public void loadEventCard(){
    }

    /**
     * Like action. On code 200 it increments goodNum, appends the current user to goods, sets
     * isGood to 1 and redraws. The redraw swaps the button to the unlike listener without fetching
     * the trend again.
     */
    View.OnClickListener mBtnUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (!isAllow){
                ToastUtil.show(v.getContext(), "抱歉，该项目未通过审核，暂时无法评论或赞哦");
                return;
            }

            if(! IMApplication.getUserInfoRegisterState()){
                DialogUtils.showConfirmFillConfig(v.getContext());
                return;
            }

            showLoadingDialog(R.string.data_loading);
            JsonNormalPost post = new JsonNormalPost("trend.good",
                    new Pair<String, String>("trend_id", trend.trendId),
                    new Pair<String, String>("type", "up"));

            post.sendRequest(new IMJsonHttpHandler(){
                @Override
                public void onSuccess(String json) {
                    super.onSuccess(json);
                    dismissLoadingDialog();

                    BaseJsonMode mode = JsonUtils.string2Obj(json, BaseJsonMode.class);
                    if(mode.code == 200){
                        ToastUtil.show(IMApplication.getContext(), mode.msg);
                        trend.goodNum += 1;
                        TrendUserInfo info = new TrendUserInfo();
                        info.nickName = IMApplication.getUserNickName();
                        info.imgUrl = IMApplication.getUserImgUrl();
                        // The user id is stored as a string so that the unlike listener's equals
                        // check matches it.
                        info.userId = (IMApplication.getUserId_2()+"");
                        if(trend.goods == null){
                            trend.goods = new ArrayList<>();
                        }
                        trend.goods.add(info);
                        trend.isGood = 1;
                        initData(trend);
                    }else{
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
     * Unlike action. It checks only isAllow before sending type "down". On code 200 it decrements
     * goodNum, removes the current user's entry from goods, clears isGood and redraws.
     */
    View.OnClickListener mBtnDownListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (!isAllow){
                ToastUtil.show(v.getContext(), "抱歉，该项目未通过审核，暂时无法评论或赞哦");
                return;
            }

            showLoadingDialog(R.string.data_loading);
            JsonNormalPost post = new JsonNormalPost("trend.good",
                    new Pair<String, String>("trend_id", trend.trendId),
                    new Pair<String, String>("type", "down"));
            post.sendRequest(new IMJsonHttpHandler(){
                @Override
                public void onSuccess(String json) {
                    super.onSuccess(json);
                    dismissLoadingDialog();

                    BaseJsonMode mode = JsonUtils.string2Obj(json, BaseJsonMode.class);
                    if(mode.code == 200){
                        ToastUtil.show(IMApplication.getContext(), mode.msg);
                        trend.goodNum -= 1;

                        for(TrendUserInfo info: trend.goods){
                            if(info.userId.equals(IMApplication.getUserId_2()+"")){
                                // The loop breaks right after remove, because continuing a
                                // for-each over a list changed during the loop would throw
                                // ConcurrentModificationException. Only the first entry with the
                                // user's id is removed.
                                trend.goods.remove(info);
                                break;
                            }
                        }

                        trend.isGood = 0;
                        initData(trend);
                    }else{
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
     * Prepares the input for a reply when a nickname is given, or for a top-level comment when
     * both values are null. It then takes over the send button until the next redraw.
     */
    class SendCommentListener implements OnClickListener{
        public String trend_comment_id;
        public String comment_nickname;

        SendCommentListener(String trend_comment_id, String comment_nickname){
            this.trend_comment_id = trend_comment_id;
            this.comment_nickname = comment_nickname;
        }

        @Override
        public void onClick(View v) {

            if (!isAllow){
                ToastUtil.show(v.getContext(), "抱歉，该项目未通过审核，暂时无法评论或赞哦");
                return;
            }

            if(! IMApplication.getUserInfoRegisterState()){
                DialogUtils.showConfirmFillConfig(v.getContext());
                return;
            }


            String desc = getContext().getString(R.string.replay_to_user);
            // This formatted text is used only in the non-empty check before sending.
            final String toUsetDesc = String.format(desc, comment_nickname);
            final EditText text = (EditText)getView().findViewById(R.id.editText);
            // The input is prefilled with the reply prefix and the cursor goes to its end. For
            // example, nickname "Bo" gives "回复Bo:" with the selection at 5. An empty nickname
            // clears the input.
            String str = "回复"+comment_nickname+":";
            if(TextUtils.isEmpty(comment_nickname)||TextUtils.isEmpty(str)){
                text.setText("");
            }else {
                text.setText(str);
                text.setSelection(str.length());
            }
            text.requestFocus();
            InputMethodManager inputManager = (InputMethodManager) v.getContext().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is requested after focus, so it opens on the field that will be sent.
            inputManager.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
            getView().findViewById(R.id.btnSend).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!isAllow){
                        ToastUtil.show(v.getContext(), "抱歉，该项目未通过审核，暂时无法评论或赞哦");
                        return;
                    }

                    if(! IMApplication.getUserInfoRegisterState()){
                        DialogUtils.showConfirmFillConfig(v.getContext());
                        return;
                    }

                    String comment = text.getText().toString();

                    // Removes the first literal copy of the prefix. Pattern.quote makes regex
                    // characters in a nickname match as plain text, so "回复Bo:thanks" is sent as
                    // "thanks".
                    if(!TextUtils.isEmpty(comment_nickname)&&!TextUtils.isEmpty(toUsetDesc)){

                        comment = text.getText().toString().replaceFirst(Pattern.quote("回复"+comment_nickname+":"), "");

                    }
                    JsonNormalPost post = new JsonNormalPost("trend.comment_add",
                            new Pair<String, String>("trend_id", trend.trendId),
                            new Pair<String, String>("content", comment));
                    // The parent comment id is added only for replies, which is what makes the
                    // server treat the post as a reply.
                    if(!TextUtils.isEmpty(trend_comment_id)){
                        post.getParams().add("trend_comment_id", trend_comment_id);
                    }

                    post.sendRequest(new IMJsonHttpHandler(){
                        @Override
                        public void onSuccess(String json) {
                            super.onSuccess(json);
                            dismissLoadingDialog();
                            JsonResponse<TrendsItem.Comment> mode = JsonUtils.string2Obj(json,
                                    new TypeToken<JsonResponse<TrendsItem.Comment>>() {});

                            if(mode.code == 200){
                                ToastUtil.show(IMApplication.getContext(), mode.msg);

                                if(trend.comments == null){
                                    trend.comments = new ArrayList();
                                }

                                // Replies are appended at the end, while the default send action
                                // inserts top-level comments at the front.
                                trend.comments.add(mode.data);
                                initData(trend);
                                btnComment.setOnClickListener(new SendCommentListener(null, null));
                                text.setText("");
                            }else{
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

            });
        }
    }

    /**
     * Delete action for the current user's own comments. It asks for confirmation and sends
     * nothing until the 删除 button calls del().
     */
    class SendDelCommentListenr implements OnClickListener{
        public String trend_comment_id;

        SendDelCommentListenr(String trend_comment_id){
            this.trend_comment_id = trend_comment_id;
        }
        @Override
        public void onClick(View v) {
            if (!isAllow){
                ToastUtil.show(v.getContext(), "抱歉，该项目未通过审核，暂时无法评论或赞哦");
                return;
            }

            // The dialog's 删除 button is the only path to del().
            DialogUtils.showDialog("",
                    getContext().getResources().getString(R.string.dialog_comment_delete_tips),
                    true,
                    "删除", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            del();
                        }
                    },
                    v.getContext(), false, false, true);

        }

        /**
         * Posts trend.comment_del for this comment's id. On code 200 it removes the first matching
         * comment from the shared list and redraws.
         */
        void del(){
            JsonNormalPost post = new JsonNormalPost("trend.comment_del",
                    new Pair<String, String>("trend_id", trend.trendId),
                    new Pair<String, String>("trend_comment_id", trend_comment_id));
            post.sendRequest(new IMJsonHttpHandler(){
                @Override
                public void onSuccess(String json) {
                    super.onSuccess(json);
                    dismissLoadingDialog();
                    JsonResponse<TrendsItem.Comment> mode = JsonUtils.string2Obj(json,
                            new TypeToken<JsonResponse<TrendsItem.Comment>>() {});

                    if(mode.code == 200){
                        ToastUtil.show(IMApplication.getContext(), mode.msg);

                        // The loop stops after one removal, for the same for-each reason as the
                        // unlike listener.
                        for(Comment comment: trend.comments){
                            if(comment.trend_comment_id.equals(trend_comment_id)){
                                trend.comments.remove(comment);
                                break;
                            }
                        }

                        initData(trend);
                    }else{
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


    /**
     * Grid of like avatars. Cell 0 is always the like icon drawn over the placeholder, and each
     * other cell is a liker.
     */
    private class GridAdapter extends AbstractAdapter<TrendUserInfo>{

        /**
         * Constructor
         *
         * @param context 上下文对象
         * @param data    数据列表
         */
        public GridAdapter(Context context, List<TrendUserInfo> data) {
            super(context, data);
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public View createView(int position, View convertView,
                               LayoutInflater factory) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = factory.inflate(R.layout.item_user_head, null);

                holder = new ViewHolder();
                holder.imgV = (ImageView) convertView.findViewById(R.id.imgV);
                holder.imgHead = (CircleImageView) convertView.findViewById(R.id.imgHead);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The first cell gets the unrounded icon with padding. Other cells reset rounding and
            // padding to zero, because a recycled view may have been the first cell before.
            if(position == 0){
                holder.imgHead.setImageResource(R.drawable.ic_good_big);
                holder.imgHead.setRoud(false);
                holder.imgHead.setScaleType(ImageView.ScaleType.FIT_CENTER);
                holder.imgHead.setPadding(10, 10, 30, 10);
            }else{
                initItemView(holder, (TrendUserInfo)getItem(position));
                holder.imgHead.setRoud(true);
                holder.imgHead.setPadding(0, 0, 0, 0);
                // A liker's userId must parse as a long, because the cell opens that user's
                // profile.
                convertView.setOnClickListener(new UserProfileClickListener(Long.parseLong(((TrendUserInfo)getItem(position)).userId), ((TrendUserInfo)getItem(position)).nickName));
            }
            return convertView;
        }

        private void initItemView(ViewHolder holder, TrendUserInfo info){

            // Loading is skipped when the holder, the info or the image URL is missing.
            if(holder == null
                    || info == null
                    || TextUtils.isEmpty(info.imgUrl))
                return;

            IMApplication.loadImage(info.imgUrl, holder.imgHead);
        }

        private class ViewHolder {
            ImageView imgV;
            CircleImageView imgHead;

        }

    }

    /**
     * Response shape for "trend.trend": the code and msg fields from BaseJsonMode plus the trend
     * object under the "trend" key.
     */
    public static class TrendPageItem extends BaseJsonMode{
        @SerializedName("trend")
        public Trend trend;
    }

    /**
     * Registers the listener that initData notifies with the comment count after each redraw.
     */
    public void setCommentChange(ICommentChange commentChange) {
        CommentChange = commentChange;
    }
}
