/*
 * Shows one user's blog posts in two switchable lists, one fed by the blog.user request and one by
 * blog.blog_respond, and writes each list's total into its tab label. It runs in one of two ways.
 * As a standalone fragment, a data-set observer rebuilds a vertical LinearLayout from the header
 * views, one view per adapter item and the footer views. As a page of ProjectPageActivity,
 * addHeader(root, listView) puts the headers into the host's root and attaches a PushHeader and a
 * PageFooter to the host ListView. setUserId must run before the headers are built, because the
 * user id and ownership flag are read there; loadData then fetches the first page of the current
 * request, and the footer's load-more callback appends later pages through initMoreData.
 */
package com.calnotia.core.activity.user;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.EditMicroblogActivity;
import com.calnotia.core.activity.ProjectModule.ProjectPageActivity;
import com.calnotia.core.activity.trends.TrendPageActivity;
import com.calnotia.core.activity.trends.TrendsItem;
import com.calnotia.core.fragment.BaseFragment;
import com.calnotia.core.http.ILocalHandler;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonNormalGet;
import com.calnotia.core.utils.DialogUtils;
import com.calnotia.core.utils.ViewUtils;
import com.calnotia.core.widget.PageFooter;
import com.calnotia.core.widget.push.PushHeader;
import com.evvilio.common.data.BaseJsonMode;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.AbstractAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Both display modes share the same adapter, request objects and header list, so a change made in
 * one mode is visible in the other.
 */
public class UserBlogFragment extends BaseFragment implements PushHeader.OnRefreshListener,ProjectPageActivity.IProFragment{

    /**
     * Filled only by addHeader() while empty and never cleared here, so repeated calls keep the
     * first set of views.
     */
    ArrayList<View> headers=new ArrayList<View>();
    /**
     * Holds at most one bottom-bar spacer and is read only by the LinearLayout rebuild in
     * standalone mode.
     */
    ArrayList<View> footers=new ArrayList<View>();
    /**
     * Returned by onCreateView; the data-set observer empties and refills it on every adapter
     * change.
     */
    LinearLayout linearLayout;
    /**
     * Created only by addHeader(root, listView); onRefresh, loadData and show check it for null
     * and otherwise load directly.
     */
    PushHeader header;
    PageFooter pageFooter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        linearLayout = new LinearLayout(inflater.getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return linearLayout;
    }

    Context ctx;
    /**
     * Called by addHeader(root, listView) so views can be inflated with the host's context before
     * this fragment has a view of its own.
     */
    public void setContext(Context ctx){
        this.ctx=ctx;
    }

    @Override
    public Context getContext() {
        // Prefers the explicitly set context, then the container's, then the fragment view's; the
        // last fallback needs a view to exist.
        return ctx!=null?ctx: linearLayout!=null?linearLayout.getContext(): getView().getContext();
    }

    @Override
    public ListAdapter getAdapter() {
        // Created lazily so the PageFooter can be handed an adapter before any data arrives;
        // onViewCreated reuses this same instance.
        if (mAdapter==null)
        mAdapter=new ProjectNeedListAdapter(getContext(),new ArrayList<BlogItem>());
        return mAdapter;
    }

    public int getHeaderCount() {
        return headers.size();
    }

    public int getFooterCount() {
        return footers.size();
    }

    public void addFooters(){
        if (footers.isEmpty())
        {
            // getView() must be non-null here, so this only works after onCreateView has run.
            footers.add(ViewUtils.getBottomBarHeightView(getView().getContext()));
        }
    }

    /**
     * Computed by setUserId by comparing userId with the signed-in id; userId 0 makes loadData
     * return without a request.
     */
    boolean isOwner;
    long userId;
    /**
     * Prompt row that opens the post editor; it exists only for the owner and is shown or hidden
     * as the tabs change.
     */
    View creatNeed;
    public void addHeader(){
        // These two lines run on every call, while the block below, including user_id, runs only
        // the first time.
        mNormalOtherNeeds.getParams().add("pagesize", "30");
        mNormalMyNeed.getParams().add("pagesize", "30");
        if (headers.isEmpty()) {

            View view = LayoutInflater.from(getContext()).inflate(R.layout.activity_project_user_list, null);
            headers.add(view);
            mGroup = (RadioGroup) view.findViewById(R.id.title_change);
            // The default tab is checked before the listener is attached, so no load starts here;
            // callers start the first load.
            mGroup.check(R.id.me);
            mNormalMyNeed.getParams().add("user_id", Long.toString(userId));
            mNormalOtherNeeds.getParams().add("user_id", Long.toString(userId));
            mNormalGet = mNormalMyNeed;

            mGroup.setOnCheckedChangeListener(listener);
            ((RadioButton) mGroup.getChildAt(0)).setText("他评论的创业说(" + 0 + ")");
            ((RadioButton) mGroup.getChildAt(1)).setText("他发布的创业说(" + 0 + ")");

            // The publish row needs both conditions: the id is 0 or the signed-in user's, and
            // isOwner is true.
            if (userId == 0 || userId == IMApplication.getUserId_2()) {
                if (isOwner) {
                    ((RadioButton) mGroup.getChildAt(0)).setText("我评论的创业说(" + 0 + ")");
                    ((RadioButton) mGroup.getChildAt(1)).setText("我发布的创业说(" + 0 + ")");

                    // Reuses the post-item layout and hides every part except the head image and
                    // the time text, which then carries the prompt.
                    creatNeed = LayoutInflater.from(getContext()).inflate(R.layout.item_tab_micro_item, null);
                    creatNeed.findViewById(R.id.layout_comment).setVisibility(View.GONE);
                    creatNeed.findViewById(R.id.card).setVisibility(View.GONE);
                    creatNeed.findViewById(R.id.control).setVisibility(View.GONE);
                    creatNeed.findViewById(R.id.content).setVisibility(View.GONE);
                    creatNeed.findViewById(R.id.divider0).setVisibility(View.GONE);
                    creatNeed.findViewById(R.id.img_verify).setVisibility(View.GONE);

                    // Adds 10dp of top padding converted to pixels for the current screen; at
                    // density 2.0 that is 20 px.
                    creatNeed.setPadding(creatNeed.getPaddingLeft(),
                            creatNeed.getPaddingTop() + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics()),
                            creatNeed.getPaddingRight(),
                            creatNeed.getPaddingBottom());

                    TextView tv1 = (TextView) creatNeed.findViewById(R.id.text_name);
                    tv1.setVisibility(View.INVISIBLE);
                    // The name view stays in the layout but is blanked and shrunk so it takes
                    // almost no space.
                    tv1.setTextSize(1);
                    tv1.setText("");

                    tv1 = (TextView) creatNeed.findViewById(R.id.time);
                    tv1.setTextColor(getContext().getResources().getColor(R.color.text_grey));
                    tv1.setVisibility(View.VISIBLE);
                    tv1.setText(Html.fromHtml("创业中的宝贵经验、困惑不解……<br/>我要对大家说！"));
                    tv1.setSingleLine(false);
                    ((ImageView) creatNeed.findViewById(R.id.imgHead)).setImageResource(R.drawable.ic_pub_blog);

                    creatNeed.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Users whose registration info is incomplete get a dialog asking them
                            // to fill it in instead of the editor.
                            if(!IMApplication.getUserInfoRegisterState()){
                                DialogUtils.showConfirmFillConfig(v.getContext());
                            }else {

                                Intent intent = new Intent(getContext(), EditMicroblogActivity.class);
                                getContext().startActivity(intent);
                            }
                        }
                    });

                    int pad10 = (int) getContext().getResources().getDimension(R.dimen.space_10_dp);
                    View _view = (ViewGroup) tv1.getParent();
                    // Adds space_10_dp below the time text by padding its parent view.
                    _view.setPadding(_view.getPaddingLeft(), _view.getPaddingTop(), _view.getPaddingRight(), _view.getPaddingBottom() + pad10);

                    creatNeed.setVisibility(View.VISIBLE);
                    headers.add(creatNeed);
                }

            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads on any returned result, whatever the request or result code.
        onRefresh();
    }

    public void setUserId(long userId)
    {
        this.userId=userId;
        // isOwner is only refreshed here, so changing the user any other way leaves it stale.
        isOwner=userId==IMApplication.getUserId_2();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Headers and footers must exist before the observer is registered, because every rebuild
        // reads both lists.
        addHeader();
        if (userId != 0)
            addFooters();
        if (mAdapter == null) {
            mAdapter = new ProjectNeedListAdapter(view.getContext(), new ArrayList<BlogItem>());
        }
        // Standalone mode draws nothing through a ListView; every adapter change rebuilds the
        // whole container as headers, then one view per item, then footers.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                linearLayout.removeAllViews();
                for (View _view : headers) {
                    linearLayout.addView(_view);
                }
                for (int i = 0; i < mAdapter.getCount(); ++i) {

                    View view = linearLayout.getChildCount() - getHeaderCount() - getFooterCount() > i ? linearLayout.getChildAt(getHeaderCount() + i) : null;

                    View contentView = mAdapter.getView(i, view, null);
                    // Each item view is measured before it is added to the LinearLayout.
                    ViewUtils.measureView(contentView);
                    linearLayout.addView(contentView);

                    // Captured per row so that each click opens the post shown in that row.
                    final BlogItem info = mAdapter.getItem(i);
                    contentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.putExtra("trend_id", info.trendId);
                            intent.putExtra("PROJECT_MODE", true);
                            intent.setClass(v.getContext(), TrendPageActivity.class);
                            startActivity(intent);
                        }
                    });
                }

                for (View _view : footers) {
                    linearLayout.addView(_view);
                }
            }
        });
        loadData();
    }


    RadioGroup mGroup;
    RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The R.id.me tab selects the blog.user request and shows the publish row; any other
            // tab selects blog.blog_respond and hides it.
            if (checkedId == R.id.me) {
                if (creatNeed != null)
                    creatNeed.setVisibility(View.VISIBLE);

                mNormalGet = mNormalMyNeed;

            } else {
                if (creatNeed != null)
                    creatNeed.setVisibility(View.GONE);

                mNormalGet = mNormalOtherNeeds;
            }

            // Clearing first keeps the previous tab's rows from showing while the new list loads.
            mAdapter.clear();
            loadData();
        }
    };

    @Override
    public void onRefresh() {
        // The PushHeader was built with a listener that calls loadData, so both branches lead to a
        // reload.
        if (header!=null)
        header.onRefresh();
        else
            loadData();
    }

    /**
     * Always points at one of the two requests below; the code compares by identity to choose how
     * to parse, page and label a response.
     */
    JsonNormalGet mNormalGet;

    JsonNormalGet mNormalOtherNeeds = new JsonNormalGet("blog.blog_respond");
    JsonNormalGet mNormalMyNeed = new JsonNormalGet("blog.user");


    ProjectNeedListAdapter mAdapter;
    public void loadData(){

        // Dropping the paging keys makes every loadData call ask for the first page, even after
        // several load-more calls.
        mNormalGet.getParams().remove("end_id");
        mNormalGet.getParams().remove("pagenum");

        if (userId==0) {
            if (header!=null)
            header.onRefreshComplete();
            return;
        }
        // The loading dialog appears only when the LinearLayout exists and is still empty, so a
        // reload of a filled list shows no dialog.
        if (linearLayout!=null)
        if (linearLayout.getChildCount()<=0)
        {
            showLoadingDialog(R.string.data_loading);
        }
        pageFooter.updateStatus(0, 0);
        // Parses with the same rules as the network handler but leaves the refresh header, loading
        // dialog and tab counts alone.
        ILocalHandler localHandler = new ILocalHandler() {
            @Override
            public void onSuccessed(String s)
            {
                // empty arrays are turned into null so they parse as missing lists
                if (s.contains("[]")) {
                    s = s.replace("[]", "null");
                }
                pageFooter.updateStatus(0, 0);
                ProjectNeedResponse info = JsonUtils.string2Obj(s, ProjectNeedResponse.class);
                if (info == null) {
                    mAdapter.change(new ArrayList<BlogItem>());
                    return;
                }
                if (info.code == 200) {

                    if (info.needs == null && info.blogs == null)
                    {
                        mAdapter.change(new ArrayList<BlogItem>());
                        return;
                    }
                    // Each request uses its own JSON key: blog.blog_respond fills the blog list
                    // and blog.user fills the data list.
                    if (mNormalGet == mNormalOtherNeeds)
                    {
                        mAdapter.change(info.blogs);
                    }else
                    mAdapter.change(info.needs);

                } else {
                    ToastUtil.show(IMApplication.getContext(), info.msg);
                }
            }

        };
        // The network response replaces the list, sets the footer's paging state and rewrites the
        // current tab's label with the total count.
        mNormalGet.sendRequest(localHandler,new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
                if (header!=null)
                header.onRefreshComplete();
                // Receives the raw string before the empty-array replacement below.
                compareJson(s);
                dismissLoadingDialog();
                // The replacement hits every "[]" in the whole string, not only list fields.
                if (s.contains("[]")) {
                    s = s.replace("[]", "null");
                }
                ProjectNeedResponse info = JsonUtils.string2Obj(s, ProjectNeedResponse.class);
                if (info == null) {
                    mAdapter.change(new ArrayList<BlogItem>());
                    return;
                }
                if (info.code == 200) {
                    if (mNormalGet == mNormalOtherNeeds)
                    {
                        // This request pages by number; with totalsize 12 the first tab's label
                        // ends in "(12)".
                        mAdapter.change(info.blogs != null ? info.blogs : new ArrayList<BlogItem>());
                        pageFooter.updateStatus(info.pagenum,info.totalpage);

                        if(!isOwner)
                            ((RadioButton) mGroup.getChildAt(0)).setText("他评论的创业说(" + info.totalsize + ")");
                        else
                            ((RadioButton) mGroup.getChildAt(0)).setText("我评论的创业说(" + info.totalsize + ")");
                    }else{
                        mAdapter.change(info.needs != null ? info.needs : new ArrayList<BlogItem>());
                        // This request pages by a cursor: the footer is given the response's
                        // end_id instead of page counts.
                        pageFooter.update(info.endId);

                        if(!isOwner)
                            ((RadioButton) mGroup.getChildAt(1)).setText("他发布的创业说(" + info.totalsize + ")");
                        else
                            ((RadioButton) mGroup.getChildAt(1)).setText("我发布的创业说(" + info.totalsize + ")");
                    }

                } else {
                    ToastUtil.show(IMApplication.getContext(), info.msg);
                }
            }

            @Override
            public void onFailure(int statusCode, String s) {
                super.onFailure(statusCode, s);
                if (header!=null)
                header.onRefreshComplete();
                dismissLoadingDialog();
                ToastUtil.show(IMApplication.getContext(), R.string.pull_load_failed);
            }
        });
    }

    @Override
    public void addHeader(final ViewGroup root,final ListView listView) {
        // The root is cleared first so that calling this again does not add the headers twice.
        root.removeAllViews();

        setContext(root.getContext());
        addHeader();
        for(View view:headers)
            root.addView(view);
        listView.setAdapter(null);

        // The PushHeader's listener reloads the first page of whichever request is current.
        header=new PushHeader(listView,new PushHeader.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        },false);
        root.addView(header.getHeader());
        header.onRefreshComplete();

        // getAdapter() hands over the same lazily created adapter used in standalone mode.
        pageFooter=new PageFooter(listView,getAdapter());
        pageFooter.updateStatus(0, 0);

        listView.setOnItemClickListener(itemClickListener);


        pageFooter.setLoadMoreListener(new PageFooter.ILoadMoreListener() {
            @Override
            public void loadMore(int nextPage) {
                mNormalGet.getParams().remove("end_id");
                mNormalGet.getParams().remove("pagenum");
                // The blog.user request takes the footer's nextPage as end_id, the other request
                // as pagenum; both keys are removed first so only one is ever sent.
                if (mNormalGet == mNormalMyNeed)
                    mNormalGet.getParams().put("end_id", Integer.toString(nextPage));
                else
                    mNormalGet.getParams().put("pagenum", Integer.toString(nextPage));

                // Only a network handler is passed here, and its result is appended through
                // initMoreData rather than replacing the list.
                mNormalGet.sendRequest(new IMJsonHttpHandler() {
                    @Override
                    public void onSuccess(String json) {
                        super.onSuccess(json);
                        initMoreData(json);
                    }

                    @Override
                    public void onFailure(int statusCode, String json) {
                        super.onFailure(statusCode,json);
                        pageFooter.updateFooterFail();
                    }
                });
            }
        });
    }

    @Override
    public void show() {
        // Starts a refresh only when nothing is loaded yet and a PushHeader exists; the header is
        // reset first.
        if((mAdapter == null || mAdapter.getCount()<=0) && header!=null) {
            header.onRefreshComplete();
            header.onRefresh();
        }
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long index) {
            // Uses the item id, not the position, as the adapter index, and skips negative ids.
            if (index >= 0) {
                final BlogItem info = mAdapter.getItem((int)index);
                Intent intent = new Intent();
                intent.putExtra("trend_id", info.trendId);
                intent.putExtra("PROJECT_MODE", true);
                intent.setClass(getContext(), TrendPageActivity.class);
                getContext().startActivity(intent);
            }
        }
    };


    /**
     * Appends a later page using the same parsing as loadData, but with addMore instead of change.
     */
    void initMoreData(String s)
    {
        if (s.contains("[]")) {
            s = s.replace("[]", "null");
        }
        ProjectNeedResponse info = JsonUtils.string2Obj(s, ProjectNeedResponse.class);
        // An unparsable page empties the whole list instead of just adding nothing.
        if (info == null) {
            mAdapter.change(new ArrayList<BlogItem>());
            return;
        }
        if (info.code == 200) {

            if (info.needs == null && info.blogs == null)
            {
                mAdapter.addMore(new ArrayList<BlogItem>());
                return;
            }
            if (mNormalGet == mNormalOtherNeeds) {
                mAdapter.addMore(info.blogs);
                pageFooter.updateStatus(info.pagenum, info.totalpage);
            }else {
                mAdapter.addMore(info.needs);
                pageFooter.update(info.endId);
            }
        } else {
            ToastUtil.show(IMApplication.getContext(), info.msg);
        }
    }

    class ProjectNeedResponse extends BaseJsonMode{
        /**
         * Cursor for the next blog.user page, passed to the PageFooter.
         */
        @SerializedName("end_id")
        public int endId;

        /**
         * Items of the blog.user request.
         */
        @SerializedName("data")
        public List<BlogItem> needs;

        /**
         * Items of the blog.blog_respond request.
         */
        @SerializedName("blog")
        public List<BlogItem> blogs;

        public int totalpage;
        /**
         * Total item count shown in the tab label.
         */
        public int totalsize;
        public int pagenum;
        public int pagesize;

    }

    /**
     * Each row receives this listener through setTrend so it can ask for a reload or delete a
     * post.
     */
    public interface IBlogListener{
        void onRefresh();
        void delBlog(String id);
    }
    IBlogListener BlogListener=new IBlogListener() {
        @Override
        public void onRefresh() {
            UserBlogFragment.this.onRefresh();
        }

        @Override
        public void delBlog(String id) {
            // The post is removed from the adapter at once; the current request is then re-sent
            // and its response goes only to compareJson, so the list is not rebuilt from it.
            mAdapter.delItem(id);
            mNormalGet.sendRequest(new IMJsonHttpHandler() {
                @Override
                public void onSuccess(String json) {
                    super.onSuccess(json);
                    compareJson(json);
                }
            });
        }
    };

    class ProjectNeedListAdapter extends AbstractAdapter<BlogItem>{

        ProjectNeedListAdapter(Context context, List<BlogItem> values) {
            super(context, values);
        }

        /**
         * Scans for the first item whose trendId equals id and removes it; the loop stops right
         * after removal, so only one match is removed.
         */
        public void delItem(String id){
            for(BlogItem item:data)
            {
                if (item.trendId.equals(id)){
                    remove(item);
                    break;
                }
            }
        }

        @Override
        public View createView(int i, View view, LayoutInflater inflater) {
            UserBlogItem item=null;
            // A recycled view is cast to UserBlogItem and rebound, so this adapter must only be
            // given views it created itself.
            if (view==null){
                item=new UserBlogItem(inflater.getContext());
            }else{
                item=(UserBlogItem)view;
            }
            item.setTrend((BlogItem)getItem(i),BlogListener);
            return item;
        }

    }


    /**
     * Gson model for one post; fields without SerializedName map to JSON keys of the same name.
     */
    public static class BlogItem{

        @SerializedName("add_time")
        public String addTime;
        @SerializedName("user_id")
        public String userId;
        @SerializedName("comment_num")
        public int commentNum;
        @SerializedName("good_num")
        public long goodNum;
        @SerializedName("is_good")
        public int isGood;
        @SerializedName("me")
        public int me;
        @SerializedName("content")
        public String content;
        @SerializedName("trend_id")
        public String trendId;
        @SerializedName("img_url")
        public String logo;
        @SerializedName("nickname")
        public String nickname;
        @SerializedName("name_verify")
        public String verify;
        @SerializedName("type")
        public String type;
        @SerializedName("microblog_id")
        public String microblog_id;
        /**
         * Declared as Object so Gson accepts whatever JSON shape arrives; an empty array reaches
         * it as null because of the "[]" replacement.
         */
        @SerializedName("pics")
        public Object pics;
        /**
         * 点赞用户
         */
        public List<TrendsItem.TrendUserInfo> goods;
        /**
         * 评论
         */
        public List<TrendsItem.Comment> comments;
        /**
         * The author's user info object, read from the "user" key.
         */
        @SerializedName("user")
        public TrendsItem.TrendUserInfo user;
    }
}
