/*
 * Shows a paged, filterable list of trends fetched with the "trend.trends" request, under a title
 * bar whose radio group picks the trend type. Pull-to-refresh, a type change or a flagged resume
 * go through loadFirstPage, which resets the footer to page 0 and passes replies to
 * pullRefreshListView to replace the list. Scrolling to the footer calls loadMoreData, which
 * appends through pushLoadMoreListView. The PageFooter keeps the next-page cursor that every
 * request reads. The static flags isReFresh and isEditBlog are shared with other screens, and
 * results from the detail page remove or patch rows in place.
 */
package com.calnotia.core.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.SyncThread;
import com.calnotia.core.activity.NeedModule.EditPublishNeedActivity;
import com.calnotia.core.activity.trends.MicroblogNotificationsActivity;
import com.calnotia.core.activity.trends.TrendPageActivity;
import com.calnotia.core.activity.trends.TrendsItem;
import com.calnotia.core.http.ILocalHandler;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonBlogMine;
import com.calnotia.core.utils.DialogUtils;
import com.calnotia.core.widget.CustomDialog;
import com.calnotia.core.widget.PageFooter;
import com.calnotia.core.widget.PopMenu;
import com.calnotia.core.widget.anim.AnimHeaderInOut;
import com.calnotia.core.widget.push.PushHeader;
import com.calnotia.core.widget.title.TitleView;
import com.evvilio.common.data.BaseJsonMode;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.AbstractAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TrendListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
    /**
     * Rows asked for per request; sent together with the footer's next-page cursor.
     */
    protected static final int PAGE_SIZE = 30;
    public static final int RESULT_CODE = 1;
    /**
     * Static so other screens can see it; set when the editor returns RESULT_CODE, consumed by
     * onResume to refresh and scroll to top, and cleared in onDestroy.
     */
    public static boolean isReFresh = false;
    /**
     * Set true when a row is opened and false when the view or activity is created.
     */
    public static boolean isEditBlog = false;
    public static final int REQUEST_EDIT = 2;
    public static final int REQUEST_PAGE = 4;
    TitleView mTitle;
    RadioGroup mTrendTypeGroup;
    PopMenu mTitlePopMenu;
    LinearLayout mEmpty;
    PushHeader mPushHeader;

	/**
	 * Empty means no filter: the "type" parameter is only sent when this is non-empty, and replies
	 * carrying another non-empty type are dropped.
	 */
	String type = "";

    protected ListView mListView;
    private TrendAdapter mAdapter;
    PageFooter mFooter;

    private int mLastItem;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params come from whoever attaches it.
        View root = inflater.inflate(R.layout.activity_content, null);
        mTitle = (TitleView) root.findViewById(R.id.TitleBar);
        mEmpty = (LinearLayout) root.findViewById(R.id.content);
        mListView = (ListView) root.findViewById(R.id.listView);
        mListView.setDividerHeight(0);
        mListView.setBackgroundColor(Color.TRANSPARENT);
        mListView.setCacheColorHint(Color.TRANSPARENT);
        mTitle.setTitle(R.string.activities, null);
        mTitle.setLeftImg(R.drawable.ic_notice, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateUserAction("通知");
                startActivity(new Intent(getActivity(), MicroblogNotificationsActivity.class));
            }
        });
        mTitle.setRightBtn("发需求", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), EditPublishNeedActivity.class);
                startActivityForResult(intent, REQUEST_EDIT);
            }
        });

        // The radio group lives in the title bar's empty root; its parent is later shown and
        // hidden on scroll by AnimHeaderInOut.
        mTrendTypeGroup = (RadioGroup) inflater.inflate(R.layout.layout_trend_type, mTitle.getEmptyRoot())
                .findViewById(R.id.trendType);
        mTrendTypeGroup.check(R.id.type_all);
        mTrendTypeGroup.setOnCheckedChangeListener(mTypeChangeListener);

        // Transparent spacer as tall as the title bar, so the first row starts below the
        // overlaying title; added as non-selectable.
        View emptyView = new View(inflater.getContext());
        emptyView.setBackgroundColor(Color.TRANSPARENT);
        emptyView.setMinimumHeight(mTitle.getMeasureHeight());
        mListView.addHeaderView(emptyView, null, false);

        mPushHeader = new PushHeader(mListView);

        // The adapter must exist before PageFooter, which takes it in its constructor.
        mAdapter = new TrendAdapter(getContext(), new ArrayList<TrendsItem.Trend>());
        mFooter = new PageFooter(mListView, mAdapter, true);
        mFooter.setLoadMoreListener(new PageFooter.ILoadMoreListener() {
            @Override
            public void loadMore(int page) {
                loadMoreData();
            }
        });
        // The footer forwards scroll events so the type selector slides in and out with the list.
        mFooter.setOnScrollListener(new AnimHeaderInOut((View) mTrendTypeGroup.getParent())
                .getOnScrollListener());
        // Invisible bottom spacer of TITLE_HEIGH so the last row can scroll clear of overlaying
        // chrome.
        View emptyView2 = new View(getContext());
        emptyView2.setMinimumHeight(IMApplication.TITLE_HEIGH);
        emptyView2.setBackgroundColor(Color.TRANSPARENT);
        emptyView2.setVisibility(View.INVISIBLE);
        mListView.addFooterView(emptyView2);
        mListView.setAdapter(mAdapter);
        TrendListFragment.isEditBlog = false;
        // A pull reloads page 0 and zeroes the SyncThread unread blog and comment counters.
        mPushHeader.setOnRefreshListener(new PushHeader.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFirstPage();
                SyncThread.blogCount = 0;
                SyncThread.blogCommentCount = 0;
            }
        });
        return root;
    }

    /**
     * Concatenates two strings and sizes each part in dip; e.g. ("12", 20, "条", 12) gives chars
     * 0–2 at 20dip and char 2–3 at 12dip.
     */
    SpannableString getDiffrentText(String str, int size, String str2, int size2) {
        String s = str + str2;
        SpannableString spanableInfo = new SpannableString(s);
        spanableInfo.setSpan(new AbsoluteSizeSpan(size, true), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanableInfo.setSpan(new AbsoluteSizeSpan(size2, true), str.length(), spanableInfo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanableInfo;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListView.setOnItemClickListener(this);
        loadFirstPage();
        TrendListFragment.isEditBlog = false;
        // A stored value of zero or less falls back to a 7-day interval.
        int days = IMApplication.getNeedDialogDays();
        if (days <= 0) {
            days = 7;
        }
        // Computed in int milliseconds: 7 days gives 604,800,000, and more than 24 days no longer
        // fits in an int.
        boolean isRightTimePeroid = (System.currentTimeMillis() - IMApplication.getNeedChoisePanelTime()) > (days * 24 * 3600 * 1000);
        // The need dialog is shown only for registered users, when neither panel flag is set and
        // the interval since the last showing has passed.
        if (IMApplication.getUserInfoRegisterState() && !IMApplication.getMaybeFriendPanel() && !IMApplication.getNeedChoisePanel() && isRightTimePeroid) {
            // Fires once after 500 ms on the Timer's thread, then posts to AppHandler so the
            // dialog is built there.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    IMApplication.AppHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Saving the time first means the next showing waits another interval
                            // even if the user dismisses the dialog.
                            IMApplication.saveNeedChoisePanelTime(System.currentTimeMillis());
                            DialogUtils.showNeedDialog(mListView.getContext(), new CustomDialog.OnClickListener() {
                                @Override
                                public void onClick(View view, String tag) {
                                    // Picking an option sets the panel flag, which stops the
                                    // dialog for good, and opens the editor preset with the chosen
                                    // tag.
                                    IMApplication.saveNeedChoisePanel(true);
                                    Intent intent = new Intent(view.getContext(), EditPublishNeedActivity.class);
                                    intent.putExtra("NEED_CHOISE_TYPE", tag);
                                    view.getContext().startActivity(intent);
                                }
                            }, "请选择您的需求", "确定");
                        }
                    });

                }
            }, 500);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The type chooser's result is forwarded to the editor as NEED_CHOISE_TYPE.
        if (requestCode == EditPublishNeedActivity.REQUEST_TYPE && resultCode == Activity.RESULT_OK) {
            String type = data.getStringExtra("DATA");
            Intent intent = new Intent(getContext(), EditPublishNeedActivity.class);
            intent.putExtra("NEED_CHOISE_TYPE", type);
            startActivity(intent);
        } else {
            // Only flags the refresh; onResume runs it once this fragment is visible again.
            if (resultCode == RESULT_CODE && requestCode == REQUEST_EDIT) {
                TrendListFragment.isReFresh = true;
            }
            // The detail page reports either a deleted trend id or the updated trend as JSON; the
            // JSON is only used to copy counts into the matching row.
            if (requestCode == REQUEST_PAGE && resultCode == RESULT_CODE && data != null) {
                if (data.hasExtra("delete")) {
                    String delTrendId = data.getStringExtra("delete");
                    if (mAdapter != null) {
                        mAdapter.remove(delTrendId);
                    }
                } else if (data.hasExtra("data")) {
                    String strTrend = data.getStringExtra("data");
                    Gson gson = new Gson();
                    TrendsItem.Trend trend = gson.fromJson(strTrend, TrendsItem.Trend.class);
                    if (mAdapter != null) {
                        mAdapter.resetItem(trend);
                    }
                }
            }
        }
    }

    /**
     * Returns early when both the old and new type are null or empty, e.g. "" to "". Otherwise, on
     * a real change, it ends any running refresh, scrolls to the first row after the header and
     * starts the header's refresh with the new type.
     */
    public void setType(String type) {
        if (null != this.type || null != type) {
            if (TextUtils.isEmpty(type) && TextUtils.isEmpty(this.type)){
                return;
            }
            if (this.type == null || !this.type.equals(type)){
                this.type = type;
                mPushHeader.onRefreshComplete();
                mListView.setSelectionAfterHeaderView();
                mPushHeader.onRefresh();
            }
        }
    }

    /**
     * Shows SyncThread.noticeTrend as a badge on the notification icon, or hides the badge when
     * the count is zero or less.
     */
    public void onCheck(){
        if (mTitle != null){
            if (SyncThread.noticeTrend > 0){
                mTitle.setLeftTip(SyncThread.noticeTrend+"");
            }else {
                mTitle.hideLeftTip();
            }
        }
    }

    public String getType() {
        return type;
    }

    /**
     * Uses the list view's context, so it only works after onCreateView has set mListView.
     */
    @Override
    public Context getContext(){
        return mListView.getContext();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads and clears the flag so one edit causes one refresh.
        if (mPushHeader != null && TrendListFragment.isReFresh) {
            TrendListFragment.isReFresh = false;
            mPushHeader.onRefresh();
            mListView.setSelectionFromTop(0, 0);
        }
        onCheck();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TrendListFragment.isReFresh = false;
    }

    @Override
    public void onRefresh() {
        loadFirstPage();
        SyncThread.blogCount = 0;
        SyncThread.blogCommentCount = 0;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // ListView's header wrapper reports header and footer rows with id -1, so the id, not the
        // position, indexes the adapter.
        if (id < 0) return;
        TrendListFragment.isEditBlog = true;
        TrendsItem.Trend trend = mAdapter.getItem((int) id);
        Intent intent = new Intent();
        // Both branches open TrendPageActivity with the trend id; only trends outside these
        // project and need types also pass the author's nickname.
        if ("project_add".equals(trend.type) || "project_mark".equals(trend.type)
                || "project_need".equals(trend.type) || "need_add".equals(trend.type)) {
            intent.putExtra("trend_id", trend.trendId);
            intent.setClass(getContext(), TrendPageActivity.class);
        } else {
            intent.putExtra("trend_id", trend.trendId);
            intent.putExtra("user_name", trend.user.nickName);
            intent.setClass(getContext(), TrendPageActivity.class);
        }
        // The detail page's answer comes back under REQUEST_PAGE and is handled in
        // onActivityResult.
        startActivityForResult(intent, REQUEST_PAGE);
    }

    /**
     * Maps each radio button to a type value and logs the choice; setType does the reload.
     */
    RadioGroup.OnCheckedChangeListener mTypeChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup parent, int checkedId) {
            switch (checkedId) {
                case R.id.type_all:
                    setType("");
                    updateUserAction("筛选全部");
                    break;
                case R.id.type_need:
                    setType("need");
                    updateUserAction("筛选需求");
                    break;
                case R.id.type_friend:
                    setType("user");
                    updateUserAction("筛选好友动态");
                    break;
                case R.id.type_project:
                    setType("project");
                    updateUserAction("筛选项目动态");
                    break;
                case R.id.type_microblog:
                    setType("microblog");
                    updateUserAction("筛选创业说动态");
                    break;
            }
        }
    };

    /**
     * Holds the trends shown in the list and patches them in place after detail-page results.
     */
    public class TrendAdapter extends AbstractAdapter<TrendsItem.Trend> {

        private int mPosition = -1;
        int firsetPosition = -1;
        int lastPosition = -1;

        public TrendAdapter(Context context, List<TrendsItem.Trend> data) {
            super(context, data);
        }

        /**
         * Removes only the first row with this id and stops, since removing while looping on would
         * shift the indices.
         */
        public void remove(String id) {
            if (!TextUtils.isEmpty(id)) {
                for (int i = 0; i < data.size(); i++) {
                    if (id.equals(data.get(i).trendId)) {
                        data.remove(data.get(i));
                        notifyDataSetChanged();
                        break;
                    }
                }
            }
        }

        /**
         * Copies only the like and comment fields into the existing row, so its position and other
         * fields stay as loaded.
         */
        public void resetItem(TrendsItem.Trend trend) {
            if (trend != null) {
                for (int i = 0; i < data.size(); i++) {
                    if (data.get(i).trendId.equals(trend.trendId)) {
                        data.get(i).goodNum = trend.goodNum;
                        data.get(i).goods = trend.goods;
                        data.get(i).isGood = trend.isGood;
                        data.get(i).commentNum = trend.commentNum;
                        data.get(i).comments = trend.comments;
                        notifyDataSetChanged();
                        break;
                    }
                }
            }
        }

        @Override
        public View createView(int position, View convertView, LayoutInflater inflater) {
            TrendsItem view;
            // Reuses the recycled TrendsItem when present, since every row of this adapter is that
            // view type.
            if (convertView == null) {
                view = new TrendsItem(inflater.getContext());
            } else {
                view = (TrendsItem) convertView;
            }
            view.setTrend(getItem(position));
            return view;
        }

    }


    protected void loadFirstPage() {
        // Resetting the cursor to 0 makes sendRequestBlogList ask for the first page.
        if (mFooter.getNextPage() != 0) {
            mFooter.update(0);
        }

        ILocalHandler lh = new ILocalHandler() {
            @Override
            public void onSuccessed(String result) {
                // The local handler only ends the refresh when the network is poor; an empty
                // result then shows a network-error toast, otherwise the result is rendered as
                // usual.
                if (!NetUtils.isNetworkWell(getContext())) {
                    mPushHeader.onRefreshComplete();
                    if (TextUtils.isEmpty(result)) {
                        ToastUtil.show(getContext(), R.string.net_error);
                        return;
                    }
                }
                pullRefreshListView(result);
            }
        };

        IMJsonHttpHandler rh = new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                // Ends the refresh before rendering, and runs compareJson on the fresh reply
                // first.
                mPushHeader.onRefreshComplete();
                compareJson(result);
                pullRefreshListView(result);
            }

            @Override
            public void onFailure(int statusCode, String result) {
                super.onFailure(statusCode, result);
                mPushHeader.onRefreshComplete();
                ToastUtil.show(getContext(), R.string.pull_load_failed);
            }
        };
        sendRequestBlogList(lh, rh);
    }

    private void loadMoreData() {
        // No local handler: load-more only renders network replies, using the footer's current
        // next page.
        IMJsonHttpHandler rh = new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                pushLoadMoreListView(result);
            }

            @Override
            public void onFailure(int statusCode, String result) {
                super.onFailure(statusCode, result);
                ToastUtil.show(getContext(), R.string.load_more_data_failed);
            }
        };
        sendRequestBlogList(rh);
    }

    protected void sendRequestBlogList(IMJsonHttpHandler rh) {
        sendRequestBlogList(null, rh);
    }

    protected void sendRequestBlogList(ILocalHandler lh, IMJsonHttpHandler rh) {
        // The page index comes from the footer, so callers set the cursor before calling this.
        JsonBlogMine request = new JsonBlogMine(
                PAGE_SIZE,
                mFooter.getNextPage()).setMethod("trend.trends");
        if (!TextUtils.isEmpty(type)) {
            request.getParams().put("type", type);
        }
        request.sendRequest(lh, rh);
    }

    private void pullRefreshListView(String result) {
        if (TextUtils.isEmpty(result)) {
            return;
        }

        TrendResponse info = JsonUtils.string2Obj(result, TrendResponse.class);
        // Drops a reply whose type differs from the current filter when both are non-empty, so a
        // late reply for an old filter does not overwrite the list.
        if (info == null || (!TextUtils.isEmpty(info.type) && !TextUtils.isEmpty(type)
                && !this.type.equals(info.type))) {
            return;
        }
        // Code 102 opens the re-login dialog instead of rendering.
        if (info.code == 102) {
            showReLoginDialog();
        } else {
            // end_id from the reply, cast to int, becomes the footer's next-page cursor.
            mFooter.update((int) info.end_id);
            mListView.setSelection(0);
            // A null list is replaced by an empty one so the adapter and addEmpty still run and
            // show the empty tips.
            if (info.trends == null) {
                info.trends = new ArrayList<TrendsItem.Trend>();
            }

            if (null == mAdapter) {
                mAdapter = new TrendAdapter(getContext(),
                        filter(info.trends));
                mListView.setAdapter(mAdapter);
                addEmpty();
            } else {
                mAdapter.change(info.trends);
                addEmpty();
            }
        }
    }

    /**
     * Inflates the empty tips only once, when the adapter has no rows, and removes them as soon as
     * it has any.
     */
    public void addEmpty() {
        mEmpty.setGravity(Gravity.CENTER);
        if (mAdapter.getCount() <= 0) {
            if (mEmpty.getChildCount() <= 0) {
                View layout = LayoutInflater.from(mEmpty.getContext()).inflate(R.layout.layout_trend_empty, null);
                TextView emptyTips = (TextView) layout.findViewById(R.id.emptyTips);
                emptyTips.setText(Html.fromHtml(mEmpty.getContext().getString(R.string.empty_trend)));
                mEmpty.addView(layout);
            }
        } else {
            mEmpty.removeAllViews();
        }
    }

    private void pushLoadMoreListView(String result) {
        if (TextUtils.isEmpty(result)) {
            return;
        }
        TrendResponse info = JsonUtils.string2Obj(result, TrendResponse.class);
        if (info == null) {
            return;
        }
        // The cursor advances even when the page is empty; only non-empty pages are filtered and
        // appended.
        mFooter.update((int) info.end_id);
        if (info.trends != null && !info.trends.isEmpty()) {
            mAdapter.addMore(filter(info.trends));
        }
    }

    /**
     * Drops "friend" trends whose friend nickname equals the current user's nickname, so a list
     * [friend(me), user] becomes [user]; a null or empty list is returned unchanged.
     */
    public List<TrendsItem.Trend> filter(List<TrendsItem.Trend> list) {
        if (list != null && !list.isEmpty()) {
            List<TrendsItem.Trend> tmp = new ArrayList<TrendsItem.Trend>();
            for (TrendsItem.Trend t : list) {
                if ("friend".equals(t.type) && (IMApplication.getUserNickName().equals(t.friend.nickName))) {
                    continue;
                }
                tmp.add(t);
            }
            return tmp;
        }
        return list;
    }

    public int getMeasuredTitleHeight() {
        return mTitle.getMeasureHeight();
    }

    /**
     * Reply shape: the trends, end_id as the next-page cursor, and the type the server answered
     * for.
     */
    public static class TrendResponse extends BaseJsonMode {
        public List<TrendsItem.Trend> trends;
        public long end_id;
        public String type;
    }

}
