/*
 * Shows the notification list with pull-to-refresh and paging. loadFirstPage requests page 1 of
 * "trend.notice" with a local handler and an HTTP handler, and either one replaces the adapter's
 * whole list through pullRefreshListView. PageFooter calls loadMoreData for later pages, whose
 * results are appended instead. Both paths parse replies through getNotificationList, which also
 * feeds page numbers to the footer and opens the re-login dialog when the reply asks for it.
 * Tapping an item opens the skill tag, project or trend page depending on its type.
 */
package com.calnotia.core.activity.trends;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.SyncThread;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.activity.ProjectModule.ProjectPageActivity;
import com.calnotia.core.activity.user.UserSkillTAGActivity;
import com.calnotia.core.http.ILocalHandler;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonBlogNotice;
import com.calnotia.core.model.BaseResponse;
import com.calnotia.core.widget.PageFooter;
import com.calnotia.core.widget.push.PushHeader;
import com.calnotia.core.widget.title.TitleView;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.AbstractAdapter;

import java.util.ArrayList;
import java.util.List;

public class MicroblogNotificationsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener{
    /**
     * Number of notices asked for in each page request, first page and later pages alike.
     */
    private static final int PAGE_SIZE_DEFAULT = 20;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_microblog_list);
        
        mTitleView = (TitleView) findViewById(R.id.TitleBar);
        mTitleView.setTitle(R.string.notification, null);
        // The counter is cleared both here and in onResume, so it is reset each time the screen is
        // shown.
        SyncThread.noticeTrend = 0;
        mListView = (ListView) findViewById(R.id.list_view);
		mEmpty = (LinearLayout) findViewById(R.id.empty);
        footer = new PageFooter(mListView, mAdapter);
        mListView.setOnItemClickListener(MicroblogNotificationsActivity.this);
        mHead = new PushHeader(mListView, new PushHeader.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFirstPage();
            }
        });
        mEmptyView = LayoutInflater.from(this).inflate(R.layout.layout_blog_notification_empty_view, null);
        footer.setLoadMoreListener(new PageFooter.ILoadMoreListener() {
            @Override
            public void loadMore(int pagenum) {
            	loadMoreData(pagenum);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        SyncThread.noticeTrend = 0;
        // Starts a header refresh on every resume, not only after creation.
        mHead.onRefresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rejects any position outside 0..count-1 of the adapter the list view reports before
        // casting the item.
        if(position < 0 || position > parent.getAdapter().getCount() - 1) {
            return;
        }
        NotificationInfo info = (NotificationInfo) parent.getAdapter().getItem(position);
        if (info != null) {
            Intent intent = new Intent();
            // A type starting with "tag" opens the current user's skill tags, using the app's
            // stored id and nickname rather than the notifier's. "project_follow" opens the
            // project named by mix_id. Any other type opens the trend page with mix_id as the
            // trend id.
            if (info.type.startsWith("tag")) {
                intent.setClass(this, UserSkillTAGActivity.class);
                intent.putExtra("user_id", IMApplication.getUserId_2());
                intent.putExtra("user_name", IMApplication.getUserNickName());
                startActivity(intent);
            } else if ("project_follow".equals(info.type)) {
                intent.setClass(this, ProjectPageActivity.class);
                intent.putExtra("projectId", info.mix_id);
                startActivity(intent);
            }else {
                enterMicroblogPageActivity(info.mix_id, info.user.nickName);
            }
        }
    }

    @Override
    public void onRefresh() {
        loadFirstPage();
    }

    private void loadFirstPage() {
        ILocalHandler localHandler = new ILocalHandler() {
            @Override
            public void onSuccessed(String content) {
                // With a poor network, the header is stopped here. If there is no cached content,
                // an error toast is shown and nothing else happens; otherwise the cached content
                // is displayed. With a good network, the content goes straight on, and the HTTP
                // handler stops the header later.
                if (!NetUtils.isNetworkWell(MicroblogNotificationsActivity.this)) {
                    mHead.onRefreshComplete();
                    boolean hasCached = !TextUtils.isEmpty(content);
                    if (!hasCached) { 
                        ToastUtil.show(MicroblogNotificationsActivity.this, R.string.net_error);
                        return;
                    }
                }
                pullRefreshListView(content);
            }
        };

        IMJsonHttpHandler httpHandler = new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                mHead.onRefreshComplete();
                compareJson(content);
                pullRefreshListView(content);
            }

            @Override
            public void onFailure(int statusCode, String content) {
                super.onFailure(statusCode, content);
                // On failure only the header stops, and the list keeps what it showed before.
                mHead.onRefreshComplete();
            }
        };
        
        sendRequestBlogNotice(localHandler, httpHandler, 1);
    }

    private void loadMoreData(int pagenum) {
        IMJsonHttpHandler httpHandler = new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                pushRefreshListView(content);
            }

            @Override
            public void onFailure(int statusCode, String content) {
                super.onFailure(statusCode, content);
                // A failed page leaves the list as it is and marks the footer as failed.
                footer.updateFooterFail();
            }
        };

        // Later pages pass no local handler, so only network replies are appended.
        sendRequestBlogNotice(null, httpHandler, pagenum);
    }

    private void sendRequestBlogNotice(ILocalHandler localHandler, IMJsonHttpHandler httpHandler, int pagenum) {
        JsonBlogNotice jsonRequest = new JsonBlogNotice(PAGE_SIZE_DEFAULT, pagenum);
        jsonRequest.setMethod("trend.notice");
        jsonRequest.sendRequest(localHandler, httpHandler);
    }

    private void pullRefreshListView(String content) {
        // Empty content changes neither the list nor the empty-state view.
        if (TextUtils.isEmpty(content)) return;
        List<NotificationInfo> list = getNotificationList(content);
        // The adapter is created on the first non-empty content, and later first-page loads
        // replace its list. Both branches then refresh the empty-state view.
        if (mAdapter == null) {
        	mAdapter = new NotificationAdapter(this, list);
            mListView.setAdapter(mAdapter);
            addEmpty();
    	} else {
    		mAdapter.setList(list);
    		addEmpty();
    	}
    }
    /**
     * Needs mAdapter to be set, which is only done by pullRefreshListView before it calls this.
     * The child count check keeps repeated refreshes from stacking several empty layouts. The
     * layout is removed as soon as there are items.
     */
    public void addEmpty() {
    	mEmpty.setGravity(Gravity.CENTER);
    	if (mAdapter.getCount() <= 0) {
    		if (mEmpty.getChildCount() <= 0) {
    			View view = LayoutInflater.from(mEmpty.getContext()).inflate(
    						R.layout.layout_notice_empty, null);
    			mEmpty.addView(view);
    		}
    	} else {
    		mEmpty.removeAllViews();
    	}
    }

    private void pushRefreshListView(String content) {
        if (TextUtils.isEmpty(content)) return;
        List<NotificationInfo> list = getNotificationList(content);
		// Appends to the current list instead of replacing it, unlike pullRefreshListView.
		mAdapter.addMore(list);
    }

    private List<NotificationInfo> getNotificationList(String content) {
        // An unparseable reply or one that needs login yields an empty list and leaves the footer
        // untouched. On the first page, that empty list then clears what was shown. Otherwise the
        // footer gets pagenum and totalpage, for example page 1 of 3 as (1, 3), and a missing
        // notices array also becomes an empty list.
        Response response = JsonUtils.string2Obj(content, Response.class);
        if (response == null) return new ArrayList<NotificationInfo>();
        if (response.isNeedLogin()) {
            showReLoginDialog();
            return new ArrayList<NotificationInfo>();
        }
        footer.updateStatus(response.pagenum, response.totalpage);
        return response.list == null ? new ArrayList<NotificationInfo>() : response.list;
    }
    
    private void enterMicroblogPageActivity(String trendId, String nickname) {
        Intent intent = new Intent();
        intent.putExtra("trend_id", trendId);
        intent.putExtra("user_name", nickname);
        intent.setClass(this, TrendPageActivity.class);
        startActivity(intent);
    }

    /**
     * Sets drawableId's drawable on the left of the text, or removes it when drawableId is 0. It
     * also adds 10 px of padding and clears the background.
     */
    private void setDrawableLeft(TextView textView, int drawableId) {
        Drawable drawable = null;
        if (drawableId != 0) {
            drawable = getResources().getDrawable(drawableId);
        }
        textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        textView.setCompoundDrawablePadding(10);
        textView.setBackgroundDrawable(null);
    }

    @SuppressWarnings("unused")
	private class Response extends BaseResponse {
        @SerializedName("end_id")
        public long endId;
        @SerializedName("totalpage")
        public int totalpage;
        @SerializedName("pagenum")
        public int pagenum;
        @SerializedName("notices")
        public List<NotificationInfo> list;
    }
    
    @SuppressWarnings("unused")
	private class NotificationInfo {
        public String type;
        @SerializedName("user")
        public TrendsItem.TrendUserInfo user;
        public Trend trend;
        public String trend_type;
        public String detail;
        public String mix_id;
        public String content;
        public String reply_nickname;
        public String is_readed;
        @SerializedName("project.pubstatus")
        public String pubstatus;
    }

    @SuppressWarnings("unused")
	private class Trend {
        public String type;
        public String id;
        public String content;
        @SerializedName("trend_id")
        public String trendId;
    }

    private class NotificationAdapter extends AbstractAdapter<NotificationInfo> {
        public NotificationAdapter(Context context, List<NotificationInfo> list) {
            super(context, list);
        }

        @Override
        public View createView(int i, View convertView, LayoutInflater inflater) {
            // Inflates and looks up the child views once per recycled row, keeping them in the
            // row's tag.
            ViewHoler holder;
            if (convertView == null) {
                holder = new ViewHoler();
                convertView = inflater.inflate(R.layout.item_notification, null);
                holder.imgHead = (ImageView) convertView.findViewById(R.id.imgHead);
                holder.imgMesh = (ImageView) convertView.findViewById(R.id.imgMesh);
                holder.textName = (TextView) convertView.findViewById(R.id.text_name);
                holder.textContent = (TextView) convertView.findViewById(R.id.text_content);
                holder.textDesc = (TextView) convertView.findViewById(R.id.text_desc);
                convertView.setTag(holder);
            } else {
                holder = (ViewHoler) convertView.getTag();
            }
            NotificationInfo info = (NotificationInfo) getItem(i);
            // Both branches set the mesh image and the background because recycled rows keep the
            // previous item's look. Any value other than "1", including null, counts as unread.
            if ("1".equals(info.is_readed)) {
                holder.imgMesh.setImageResource(R.drawable.ic_head_mesh_grey);
                convertView.setBackgroundColor(0xFFF7F6F3);
            } else {
                holder.imgMesh.setImageResource(R.drawable.ic_head_mesh_grey_0);
                convertView.setBackgroundColor(0xFFFFF4F2);
            }
            bindItemView(holder, info);

            return convertView;
        }

        private void bindItemView(ViewHoler holder, NotificationInfo info) {
            if (holder == null || info == null) return;

            IMApplication.loadImage(info.user.imgUrl, holder.imgHead);
            // With a backName the name reads nickName, two spaces, then backName in parentheses,
            // and the text from the end of the nickname onward is greyed. For "Ann" and "Bo" the
            // result is "Ann  (Bo)" with the grey span covering 3..9.
            if(!TextUtils.isEmpty(info.user.backName)){
            	String backName_nickName = info.user.nickName + "  " + "(" + info.user.backName + ")";
            	SpannableString backName = new SpannableString(backName_nickName);
            	ForegroundColorSpan what = new ForegroundColorSpan(holder.textName.getResources().getColor(R.color.text_grey3));
            	backName.setSpan(what, info.user.nickName.length(), backName_nickName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            	holder.textName.setText(backName);
            }else{
            	holder.textName.setText(info.user.nickName);
            }
            holder.textName.getPaint().setFakeBoldText(true);
            String type = "";
            String content = "";
            
            // The bounds must be set for the ImageSpan to size the icon. Both image branches below
            // share this drawable.
            Drawable drawable = getResources().getDrawable(R.drawable.ic_good_selected);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

            SpannableString spannableString = new SpannableString("");
            // Default label and verb. trend_type is then tested for "microblog", "project_mark"
            // and "need" in that order, and the first substring match picks the label and verb.
            type = "动态";
            content = "评论";
            if (!TextUtils.isEmpty(info.trend_type) && info.trend_type.contains("microblog")) {
            	type = "创业说";
                content = "评论";
            }else if (!TextUtils.isEmpty(info.trend_type) && info.trend_type.contains("project_mark")) {
                    type = "里程碑";
                    content = "评论";
            }else if (!TextUtils.isEmpty(info.trend_type) && info.trend_type.contains("need")) {
                    type = "需求";
                    content = "响应";
            }
                
            
            // "trend_good" must be tested before the plain "good" check, because any type
            // containing "trend_good" also contains "good". A type that matches no branch and has
            // empty content shows blank text.
            if (info.type.contains("trend_good")) {
            	// The 7 characters of "[smile]" at 0..7 are covered by the icon span, so the icon
            	// shows in their place.
            	spannableString = new SpannableString("[smile]" + "赞了你的" + type);
                ImageSpan imageSpan=new ImageSpan(drawable,DynamicDrawableSpan.ALIGN_BASELINE); 
                spannableString.setSpan(imageSpan, 0, "[smile]".length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);   
            } else if("project_follow".equals(info.type)){
            	spannableString = new SpannableString("关注了你的项目");
            }
            else if (info.type.contains("good")) {
                spannableString = new SpannableString("[smile]" + info.content);
                ImageSpan imageSpan=new ImageSpan(drawable,DynamicDrawableSpan.ALIGN_BASELINE); 
                spannableString.setSpan(imageSpan, 0, "[smile]".length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);   
            } else if (info.type.equals("tag_add")) {
            	spannableString = new SpannableString(info.content);
            }else if (!TextUtils.isEmpty(info.content)) {
                if (TextUtils.isEmpty(info.reply_nickname)) {
                	// Without a reply nickname, the text is the verb, then the label, a line break
                	// and the content. With one, a reply prefix naming that nickname comes before
                	// the content.
                	spannableString = new SpannableString(content + "了你的" + type + ":\n" + info.content);
                } else {
                	spannableString = new SpannableString("回复" + info.reply_nickname + ":\n" + info.content);
                }
            }
            holder.textContent.setText(spannableString);
            holder.textDesc.setText(info.detail);
        }

        private class ViewHoler {
            ImageView imgHead;
            ImageView imgMesh;
            TextView textName;
            TextView textContent;
            TextView textDesc;
        }
    }

    /**
     * Paging control; it reports the current page and total pages and calls loadMoreData.
     */
    PageFooter footer;
    PushHeader mHead;
    TitleView mTitleView;
    private NotificationAdapter mAdapter;
    private View mEmptyView;
    private int mLastItem;
    private ListView mListView;
    LinearLayout mEmpty;
}
