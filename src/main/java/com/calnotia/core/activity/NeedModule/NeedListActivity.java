/*
 * Shows a paged list of needs, optionally narrowed to one have/need type pair passed in the
 * launching intent. One JsonNormalGet is shared by first-page refresh, load-more and the
 * ChoiseView filter, and each of them edits its params before sending. A refresh fills the adapter
 * from the locally cached response and then replaces it with the network response. Rows open a
 * trend page; results from that page and from the publish screen either patch, remove or trigger a
 * reload of rows. A one-time tip popup is shown under the list header after a short delay.
 */
package com.calnotia.core.activity.NeedModule;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.activity.ProjectModule.ProjectNeedItem;
import com.calnotia.core.activity.ProjectModule.ProjectPageActivity;
import com.calnotia.core.activity.common.ChoiseView;
import com.calnotia.core.activity.login.LoginServer;
import com.calnotia.core.activity.trends.TrendPageActivity;
import com.calnotia.core.activity.trends.TrendsItem;
import com.calnotia.core.http.ILocalHandler;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonNormalGet;
import com.calnotia.core.utils.NeedUtils;
import com.calnotia.core.utils.ViewUtils;
import com.calnotia.core.widget.PageFooter;
import com.calnotia.core.widget.push.PushHeader;
import com.calnotia.core.widget.title.TitleView;
import com.evvilio.common.data.BaseJsonMode;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.AbstractAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NeedListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    public static final String PARAM_NEED_TYPE = "PARAM_NEED_TYPE";
    TitleView mTitleView;
    ListView mListView;
    NeedListAdapter mAdapter;
    ChoiseView mChoiseView;
    PushHeader mPushHeader;
    PageFooter mFooter;
    JsonNormalGet mJsonGet;
    PopupWindow popupWindow;
    View header;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        mChoiseView = (ChoiseView) findViewById(R.id.ChoiseView);
        mTitleView = (TitleView) findViewById(R.id.TitleView);
        mTitleView.setTitle(R.string.need, null);
        mListView = (ListView) findViewById(R.id.list_view);
        mListView.setDividerHeight(0);
        mListView.setCacheColorHint(0);
        // With the extra present, ChoiseView is given that type string; otherwise it receives
        // null.
        mChoiseView.hideOtherNeed(getIntent().hasExtra(PARAM_NEED_TYPE) ? getIntent().getStringExtra(PARAM_NEED_TYPE) : null);
        mChoiseView.setFilter(mFilter);
         // Transparent, non-selectable spacer as tall as the measured project-list header layout;
         // it is also the anchor for the tip popup.
         header = new View(this);
        header.setBackgroundColor(0x00000000);
        header.setMinimumHeight(ViewUtils.measureView(getLayoutInflater().inflate(R.layout.layout_header_project_list, null)));
        mListView.addHeaderView(header, null, false);
        // Created before the adapter and footer, but it must exist before onRefresh is called
        // below.
        mPushHeader = new PushHeader(mListView, OnRefreshListener);
        mAdapter = new NeedListAdapter(this, new ArrayList<NeedInfo>());
        mFooter = new PageFooter(mListView, mAdapter);
        mListView.setAdapter(mAdapter);
        mFooter.setLoadMoreListener(new PageFooter.ILoadMoreListener() {
            @Override
            public void loadMore(int nextPage) {
                loadMoreData(nextPage);
            }
        });
        // Only with a type extra is the request built here, with both type params already set;
        // otherwise the refresh listener builds it without them.
        if (getIntent().hasExtra(PARAM_NEED_TYPE)) {
            // The type string is turned into a two-part array and then into the numeric typeHave
            // and typeNeed codes sent to the server.
            LoginServer.NeedType needType = LoginServer.NeedType.convert(NeedUtils.convertNeedTypeToArr(getIntent().getStringExtra(PARAM_NEED_TYPE)));
            mJsonGet = new JsonNormalGet("need.needlistscreen", new Pair<String, String>("pagesize", "20"));
            mJsonGet.getParams().add("type_have", Integer.toString(needType.typeHave));
            mJsonGet.getParams().add("type_need", Integer.toString(needType.typeNeed));
        }
        // The first load runs through the same refresh path as pull-to-refresh.
        mPushHeader.onRefresh();
        mListView.setOnItemClickListener(this);
        // Deferred because a PopupWindow cannot be shown as a dropdown from onCreate, before the
        // activity window is attached. A screen left within the delay has no window for it.
        IMApplication.AppHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    showTipPop();
                }
            }
        }, 500);

        mTitleView.setRightImg(R.drawable.ic_publish_need, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(NeedListActivity.this, EditPublishNeedActivity.class);
                startActivityForResult(intent, 2);
            }
        });

    }

    public void showTipPop() {
        // Shown only while the guide flag is unset; the flag is saved when the 5-second dismiss
        // task runs.
        if (IMApplication.getProjectNeedGuide() == false) {
            TextView v = new TextView(NeedListActivity.this);
            if (getIntent().hasExtra(PARAM_NEED_TYPE)) {
                // The array must hold at least two parts, since both arr[0] and arr[1] are read.
                String[] arr = NeedUtils.convertNeedTypeToArr(getIntent().getStringExtra(PARAM_NEED_TYPE));
                v.setText("你正在浏览：" + arr[0] + "," + arr[1] + "。" + "点击顶部↑选项卡进行筛选");
            } else {
                v.setText("你正在浏览：所有需求。" + "点击顶部↑选项卡进行筛选");
            }
            v.setTextSize(14);
            v.setTextColor(0xffffffff);
            v.setGravity(Gravity.CENTER);
            v.setBackgroundColor(0xcc000000);
            v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            int padding = getResources().getDimensionPixelSize(R.dimen.space_10_dp);
            v.setPadding(padding, padding, padding, padding);
            popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The popup sits right under the spacer header.
            popupWindow.showAsDropDown(header);
            IMApplication.AppHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    IMApplication.saveProjectNeedGuide(true);
                    // Checks both fields, because the popup may already have been dismissed by the
                    // time this runs.
                    if (NeedListActivity.this.popupWindow != null && NeedListActivity.this.popupWindow.isShowing()) {
                        NeedListActivity.this.popupWindow.dismiss();
                    }
                }
            }, 5 * 1000);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows report a negative id, so the spacer header is skipped. The id is then cast
        // to int and used as the adapter index.
        if (id >= 0) {
            Intent intent = new Intent();
            intent.putExtra("trend_id", ((NeedInfo) mAdapter.getItem((int) id)).trendId);
            intent.putExtra("PROJECT_MODE", true);
            intent.setClass(view.getContext(), TrendPageActivity.class);
            // Request code 4 is matched in onActivityResult for the delete and update results.
            startActivityForResult(intent, 4);
        }
    }

    /**
     * Set after a need is published and read in onResume, which runs after onActivityResult when
     * returning from the publish screen.
     */
    boolean isFresh = false;

    @Override
    protected void onResume() {
        super.onResume();
        if (isFresh && mPushHeader != null) {
            isFresh = false;
            mPushHeader.onRefresh();
            // Jumps back to the top so the refreshed first page is visible.
            mListView.setSelectionFromTop(0, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 2 is the publish screen; a result code of 1 (not RESULT_OK) marks a successful
        // publish.
        if (resultCode == 1 && requestCode == 2) {
            isFresh = true;
        }

        // The trend page returns either a "delete" trend id or a "data" JSON Trend. A delete takes
        // precedence when both are present.
        if (requestCode == 4 && resultCode == 1 && data != null) {
            if (data.hasExtra("delete")) {
                String delTrendId = data.getStringExtra("delete");
                if (mAdapter != null) {
                    mAdapter.remove(delTrendId);
                }
            } else if (data.hasExtra("data")) {
                TrendsItem.Trend trend = new Gson().fromJson(data.getStringExtra("data"), TrendsItem.Trend.class);
                if (mAdapter != null) {
                    mAdapter.resetItem(trend);
                }
            }
        }
    }

    /**
     * Clears both type params and sets them again only when the filter map has both keys; a map
     * with one or none lists every type.
     */
    ChoiseView.IFilter mFilter = new ChoiseView.IFilter() {
        @Override
        public void filter(HashMap<String, String> filer) {
            // Assumes mJsonGet already exists, created in onCreate or by the first refresh.
            mJsonGet.getParams().remove("type_have");
            mJsonGet.getParams().remove("type_need");
            if (filer.containsKey("need_have") && filer.containsKey("need_need")) {
                LoginServer.NeedType needType = LoginServer.NeedType.convert(new String[]{filer.get("need_have"), filer.get("need_need")});
                mJsonGet.getParams().add("type_have", Integer.toString(needType.typeHave));
                mJsonGet.getParams().add("type_need", Integer.toString(needType.typeNeed));
            }
            // Completes the header before starting the new refresh.
            mPushHeader.onRefreshComplete();
            mPushHeader.onRefresh();
            mListView.setSelectionFromTop(0, 0);
        }
    };

    /**
     * Removing before adding keeps exactly one pagenum value, so repeated load-more calls do not
     * pile up page params.
     */
    void loadMoreData(int nextPage) {
        mJsonGet.getParams().remove("pagenum");
        mJsonGet.getParams().add("pagenum", Integer.toString(nextPage));
        mJsonGet.sendRequest(new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String json) {
                super.onSuccess(json);
                mPushHeader.onRefreshComplete();
                NeedResult needResult = new Gson().fromJson(json, NeedResult.class);
                // A relogin or login-required response opens the dialog; adapter and footer stay
                // unchanged.
                if (needResult.isReLogin() || needResult.isNeedLogin()) {
                    showReLoginDialog();
                } else {
                    if (!needResult.isSucessed()) {
                        ToastUtil.show(NeedListActivity.this, needResult.msg);
                    } else {
                        compareJson(json);
                        // Appends to the current rows; the footer then uses pagenum and totalpage
                        // to decide whether more pages remain.
                        mAdapter.addMore(needResult.needs);
                        mFooter.updateStatus(needResult.pagenum, needResult.totalpage);
                    }

                }
            }

            @Override
            public void onFailure(int statusCode, String json) {
                super.onFailure(statusCode, json);
                ToastUtil.show(NeedListActivity.this, R.string.pull_load_failed);
                mPushHeader.onRefreshComplete();
            }
        });
    }

    /**
     * Created lazily on the first refresh when onCreate did not build the request; that request
     * then has no type filter.
     */
    PushHeader.OnRefreshListener OnRefreshListener = new PushHeader.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (mJsonGet == null) {
                mJsonGet = new JsonNormalGet("need.needlistscreen", new Pair<String, String>("pagesize", "20"));
            }
            // Without pagenum, the refresh sends only pagesize and the type params, unlike
            // load-more.
            mJsonGet.getParams().remove("pagenum");
            // The first handler gets the locally stored response and shows it at once if it is not
            // empty. The second handler gets the network response, which then replaces the rows.
            mJsonGet.sendRequest(new ILocalHandler() {
                @Override
                public void onSuccessed(String json) {
                    if (!TextUtils.isEmpty(json)) {
                        NeedResult needResult = new Gson().fromJson(json, NeedResult.class);
                        mAdapter.change(needResult.needs);
                        mFooter.updateStatus(needResult.pagenum, needResult.totalpage);
                    }
                }
            }, new IMJsonHttpHandler() {
                @Override
                public void onSuccess(String json) {
                    super.onSuccess(json);
                    mPushHeader.onRefreshComplete();
                    NeedResult needResult = new Gson().fromJson(json, NeedResult.class);
                    if (needResult.isReLogin() || needResult.isNeedLogin()) {
                        showReLoginDialog();
                    } else {
                        if (!needResult.isSucessed()) {
                            ToastUtil.show(NeedListActivity.this, needResult.msg);
                        } else {
                            compareJson(json);
                            mAdapter.change(needResult.needs);
                            mFooter.updateStatus(needResult.pagenum, needResult.totalpage);
                        }
                    }

                }

                @Override
                public void onFailure(int statusCode, String json) {
                    super.onFailure(statusCode, json);
                    ToastUtil.show(NeedListActivity.this, R.string.pull_load_failed);
                    // Only the refresh failure marks the footer as failed; load-more failure only
                    // shows the toast.
                    mFooter.updateFooterFail();
                    mPushHeader.onRefreshComplete();
                }
            });
        }
    };

    /**
     * Gson target for one page of the list response; pagenum and totalpage drive the footer.
     */
    public static class NeedResult extends BaseJsonMode {
        @SerializedName("totalsize")
        public int totalsize;
        @SerializedName("pagesize")
        public int pagesize;
        @SerializedName("pagenum")
        public int pagenum;
        @SerializedName("totalpage")
        public int totalpage;

        @SerializedName("needs")
        public List<NeedInfo> needs;
    }

    /**
     * Adds the poster's user info to the shared need item fields; it is passed to each row along
     * with the item.
     */
    public static class NeedInfo extends ProjectNeedItem.ProjectNeedInfo {
        @SerializedName("user")
        public ProjectPageActivity.UserInfo userInfo;

    }

    class NeedListAdapter extends AbstractAdapter<NeedInfo> {

        NeedListAdapter(Context context, List<NeedInfo> data) {
            super(context, data);
        }

        /**
         * Removes only the first row whose trendId matches. The break also stops the loop right
         * after the list is changed, and an empty id is ignored.
         */
        public void remove(String trendId) {
            if (!TextUtils.isEmpty(trendId)) {
                for (NeedInfo info : data) {
                    if (trendId.equals(info.trendId)) {
                        remove(info);
                        notifyDataSetChanged();
                        break;
                    }
                }
            }
        }

        /**
         * Copies only comments, goods, isGood and me from the edited trend, so the row's other
         * fields stay as loaded.
         */
        public void resetItem(TrendsItem.Trend item) {
            if (item != null) {
                for (NeedInfo info : data) {
                    if (item.trendId.equals(info.trendId)) {
                        info.comments = item.comments;
                        info.goods = item.goods;
                        info.isGood = item.isGood;
                        info.me = item.me;
                        notifyDataSetChanged();
                        break;
                    }
                }
            }
        }

        @Override
        public View createView(int position, View convertView, LayoutInflater inflater) {
            ProjectNeedItem item;
            // Rows are recycled ProjectNeedItem views. The refresh listener is passed so a row can
            // trigger a reload of the list.
            if (convertView == null) {
                item = new ProjectNeedItem(inflater.getContext());
            } else {
                item = (ProjectNeedItem) convertView;
            }
            NeedInfo info = (NeedInfo) getItem(position);
            item.setTrend(info, info.userInfo, OnRefreshListener);
            return item;
        }
    }
}
