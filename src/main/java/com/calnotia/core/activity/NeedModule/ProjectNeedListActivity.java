/*
 * Shows a pull-to-refresh list of needs loaded by the "need.need_list" request, filtered by the
 * project id and user id extras when present. onCreate swaps the plain list for an inflated
 * refresh layout and wires the adapter, swipe listener and item clicks. onResume calls onRefresh
 * on every resume, so the list reloads on first show and again when the user returns from another
 * screen, such as the publish screen. onRefresh parses the reply into ProjectNeedResponse, moves
 * needtop to the head of needs, and hands the list and user to the adapter. The adapter renders
 * each row as a ProjectNeedItem. Owners get a publish button and an owner title.
 */
package com.calnotia.core.activity.NeedModule;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.activity.ProjectModule.ProjectNeedItem;
import com.calnotia.core.activity.ProjectModule.ProjectPageActivity;
import com.calnotia.core.activity.trends.TrendPageActivity;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonNormalGet;
import com.calnotia.core.widget.title.TitleView;
import com.evvilio.common.data.BaseJsonMode;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.AbstractAdapter;

import java.util.ArrayList;
import java.util.List;

public class ProjectNeedListActivity extends BaseActivity {
    TitleView mTitleView;
    ListView mListView;
    ProjectNeedListAdapter mAdapter;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The project and user id extras become request parameters; the owner extra switches on owner
     * mode.
     */
    public static final String PARAM_PROJECT_ID = "project_id";
    public static final String PARAM_PROJECT_OWNER = "project_owner";
    public static final String PARAM_USER_ID = "USER_ID";
    public static final String PARAM_USER_NAME = "USER_NAME";

    boolean isOwner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        mTitleView = (TitleView) findViewById(R.id.TitleView);
        mTitleView.setTitle("项目需求", null);

        getWindow().getDecorView().setBackgroundColor(0xffe3e4e9);

        mListView = (ListView) findViewById(R.id.list_view);

        // swap the plain list for the pull-to-refresh layout
        ViewGroup viewGroup = (ViewGroup) mListView.getParent();
        viewGroup.removeView(mListView);
        // Inflated with no parent, so the new layout is appended at the end of the old list's
        // parent.
        viewGroup.addView(getLayoutInflater().inflate(R.layout.activity_refresh_list, null));

        // Looked up again because the earlier reference points to the removed view; this one is
        // the list inside the inflated refresh layout.
        mListView = (ListView) findViewById(R.id.list_view);
        mListView.setDividerHeight(0);
        mListView.setCacheColorHint(0);
        mAdapter = new ProjectNeedListAdapter(this, new ArrayList<ProjectNeedItem.ProjectNeedInfo>());
        mListView.setAdapter(mAdapter);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ProjectNeedListActivity.this.onRefresh();
            }
        });


        isOwner = getIntent().getBooleanExtra(PARAM_PROJECT_OWNER, false);
        if (isOwner) {
            setRightButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The publish screen reads "PROJECT_NAME" and "PROJECT_ID" from this intent.
                    // These keys differ from PARAM_PROJECT_ID, so they must be supplied
                    // separately.
                    Intent it = new Intent(v.getContext(), EditPublishNeedActivity.class);
                    it.putExtra("has_project", true);
                    it.putExtra("PROJECT_NAME", getIntent().getStringExtra("PROJECT_NAME"));
                    it.putExtra("PROJECT_ID", getIntent().getStringExtra("PROJECT_ID"));
                    startActivity(it);
                }
            }, "发布");
        }

        findViewById(R.id.ChoiseProjectView).setVisibility(View.GONE);

        // Owner mode takes precedence over a user name. With neither extra, the title set earlier
        // on the TitleView stays.
        if (isOwner) {
            setPageTitle("我的需求");
        } else if (getIntent().hasExtra(PARAM_USER_NAME)) {
            setPageTitle(getIntent().getStringExtra(PARAM_USER_NAME) + "的需求");
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent it = new Intent();
                // position indexes the adapter list, which may start with the pinned needtop
                // entry.
                it.putExtra("trend_id", ((ProjectNeedItem.ProjectNeedInfo) mAdapter.getItem(position)).trendId);
                it.putExtra("PROJECT_MODE", true);
                it.setClass(view.getContext(), TrendPageActivity.class);
                startActivity(it);
            }
        });
    }

    /**
     * Row adapter; info is shared by all rows and is replaced after each successful load that has
     * needs.
     */
    class ProjectNeedListAdapter extends AbstractAdapter<ProjectNeedItem.ProjectNeedInfo> {
        ProjectPageActivity.UserInfo info;

        ProjectNeedListAdapter(Context context, List<ProjectNeedItem.ProjectNeedInfo> list) {
            super(context, list);
        }

        public void setUser(ProjectPageActivity.UserInfo info) {
            this.info = info;
        }

        @Override
        public View createView(int position, View convertView, LayoutInflater inflater) {
            ProjectNeedItem item;
            // Recycled rows are cast back to ProjectNeedItem, since this adapter only creates that
            // view type.
            if (convertView == null) {
                item = new ProjectNeedItem(inflater.getContext());
            } else {
                item = (ProjectNeedItem) convertView;
            }
            item.setUser(info);
            item.setTrend((ProjectNeedItem.ProjectNeedInfo) getItem(position), info);
            return item;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        onRefresh();
    }

    public void onRefresh() {
        // Both the swipe spinner and the loading dialog are shown here; each callback below clears
        // both.
        swipeRefreshLayout.setRefreshing(true);
        showLoadingDialog(R.string.data_loading);
        JsonNormalGet request = new JsonNormalGet("need.need_list");
        // Each filter is added only when its extra exists, so a request may carry both ids or
        // neither.
        if (getIntent().hasExtra(PARAM_PROJECT_ID))
            request.getParams().put("project_id", getIntent().getStringExtra(PARAM_PROJECT_ID));
        if (getIntent().hasExtra(PARAM_USER_ID))
            request.getParams().put("user_id", getIntent().getStringExtra(PARAM_USER_ID));
        request.sendRequest(new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                swipeRefreshLayout.setRefreshing(false);
                dismissLoadingDialog();
                // empty arrays are turned into null before parsing
                ProjectNeedResponse response = JsonUtils.string2Obj(content.contains("[]") ? content.replace("[]", "null") : content, ProjectNeedResponse.class);
                // An unparseable reply empties the list without a message.
                if (response == null) {
                    mAdapter.change(new ArrayList<ProjectNeedItem.ProjectNeedInfo>());
                } else {
                    // needtop is inserted at index 0 before the code check. For example, needtop
                    // plus two needs yields three rows with needtop first.
                    if (response.needtop != null) {
                        if (response.needs == null) {
                            response.needs = new ArrayList<ProjectNeedItem.ProjectNeedInfo>();
                        }
                        response.needs.add(0, response.needtop);
                    }
                    // The code and msg fields come from BaseJsonMode. On a non-200 code, the
                    // adapter keeps its previous items and msg is shown as a toast.
                    if (response.code == 200) {
                        // With no needs the list is cleared, and the adapter's user is left
                        // unchanged.
                        if (response.needs == null) {
                            mAdapter.change(new ArrayList<ProjectNeedItem.ProjectNeedInfo>());
                        } else {
                            mAdapter.change(response.needs);
                            mAdapter.setUser(response.user);
                        }
                    } else {
                        ToastUtil.show(IMApplication.getContext(), response.msg);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String content) {
                super.onFailure(statusCode, content);
                swipeRefreshLayout.setRefreshing(false);
                dismissLoadingDialog();
                ToastUtil.show(IMApplication.getContext(), R.string.pull_load_failed);
            }
        });
    }

    /**
     * Parse target for the need list reply. needtop is a single pinned entry, and user is passed
     * to every row.
     */
    class ProjectNeedResponse extends BaseJsonMode {
        public List<ProjectNeedItem.ProjectNeedInfo> needs;
        public ProjectNeedItem.ProjectNeedInfo needtop;
        public ProjectPageActivity.UserInfo user;
    }

}
