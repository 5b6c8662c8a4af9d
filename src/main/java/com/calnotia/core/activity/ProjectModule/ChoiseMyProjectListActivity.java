/*
 * Shows the user's own projects as a pick list and returns the chosen one to the caller as JSON
 * when the screen is closed. Every resume and every pull-down calls onRefresh, which asks for all
 * of the user's projects in one page and replaces the adapter data, while the footer pages further
 * through loadNext. The project id passed in at start is kept in projectId and used to pre-check
 * the matching row. Selection state lives in each row's checked flag and is changed only through
 * ProjectListAdapter.check. onBackPressed reads that flag back out.
 */
package com.calnotia.core.activity.ProjectModule;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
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
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.http.ILocalHandler;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonNormalGet;
import com.calnotia.core.widget.PageFooter;
import com.calnotia.core.widget.push.PushHeader;
import com.evvilio.common.data.BaseJsonMode;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.AbstractAdapter;

import java.util.ArrayList;
import java.util.List;

public class ChoiseMyProjectListActivity extends BaseActivity {

    /**
     * Extra key for the result: it holds the Gson JSON of the checked project and is absent when
     * no row is checked.
     */
    public static final String DATA = "DATA";
    // 项目的id
    public static final String KEY_ID = "project_id";

    ListView mListView;
    ProjectListAdapter mAdapter;
    PageFooter mPageFooter;
    PushHeader pushHeader;
    TextView mEmptyProjectTips;
    /**
     * Starts as the KEY_ID extra, may be null, and is replaced on each row click; each refresh
     * marks the row whose id equals it.
     */
    String projectId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setPageTitle(R.string.project);
        mListView = (ListView) findViewById(R.id.list_view);
        findViewById(R.id.ChoiseRoot).setVisibility(View.GONE);
        mListView.setCacheColorHint(0);
        mListView.setHeaderDividersEnabled(false);
        // Converts 10 dp to pixels for the side padding, e.g. 20 px on a screen with density 2.0.
        int space10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        mListView.setPadding(space10, 0, space10, 0);

        // Spacer header as tall as the title bar; it is added as not selectable, so taps on it
        // produce no item click.
        View paddTop = new View(this);
        paddTop.setMinimumHeight(IMApplication.TITLE_HEIGH);
        paddTop.setMinimumWidth(IMApplication.TITLE_HEIGH);
        mListView.addHeaderView(paddTop, null, false);

        // A pull-down calls onRefresh, and each response path in both requests calls
        // onRefreshComplete to end the spinner.
        pushHeader = new PushHeader(mListView, new PushHeader.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ChoiseMyProjectListActivity.this.onRefresh();
            }
        });

        LinearLayout root;
        View createProject;
        TextView tvProjectName;
        TextView tvProjectCity;
        View tvProjectDomain;

        // The create row reuses the project row layout with fixed texts and the domain line
        // hidden; the empty-list tip sits above it in the same header block.
        createProject = getLayoutInflater().inflate(R.layout.layout_create_project, null);
        tvProjectName = (TextView) createProject.findViewById(R.id.projectName);
        int h = getResources().getDimensionPixelSize(R.dimen.space_10_dp);
        tvProjectName.setText("创建项目");
        tvProjectCity = (TextView) createProject.findViewById(R.id.projectCity);
        tvProjectCity.setText("有项目，找合伙人，找投资人更靠谱");
        tvProjectDomain = createProject.findViewById(R.id.projectDomain);
        tvProjectDomain.setVisibility(View.GONE);

        mEmptyProjectTips = new TextView(this);
        mEmptyProjectTips.setPadding(0, h, 0, 0);
        mEmptyProjectTips.setText("您还没有创建任何项目哦。\n明确的项目信息，会大大提升需求的响应率");
        mEmptyProjectTips.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        mEmptyProjectTips.setTextSize(14);
        mEmptyProjectTips.setTextColor(0xFF555555);

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Vertical padding is 70% of the 10 dp dimension, e.g. h = 20 px gives 14 px above and
        // below.
        root.setPadding(0, h * 7 / 10, 0, h * 7 / 10);
        root.addView(mEmptyProjectTips, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(createProject, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        Intent intent = getIntent();
        projectId = intent.getStringExtra(KEY_ID);

        // The whole header block opens the create screen; because onResume refreshes the list, a
        // project made there shows up on return.
        mListView.addHeaderView(root);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), ProjectCreateActivity.class);
                intent.putExtra("isfull", false);
                startActivity(intent);
            }
        });

        mAdapter = new ProjectListAdapter(this, new ArrayList<ProjectSimpleInfo>());
        mListView.setAdapter(mAdapter);
        // The footer calls loadNext with the page value it tracks, which loadNext sends as end_id.
        mPageFooter = new PageFooter(mListView, mAdapter, true);
        mPageFooter.setLoadMoreListener(new PageFooter.ILoadMoreListener() {
            @Override
            public void loadMore(int page) {
                loadNext(page);
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ListView's header wrapper reports id -1 for header rows, so taps on the spacer
                // or the create block are skipped; for data rows the id is used as the adapter
                // index.
                if (id >= 0) {
                    mAdapter.check((int) id);
                    projectId = mAdapter.getItem((int) id).projectId;
                }
            }
        });
    }

    /**
     * Returns the first checked project, if any, then closes the screen.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        ProjectSimpleInfo obj = null;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.getItem(i).checked) {
                obj = mAdapter.getItem(i);
                break;
            }
        }
        if (obj != null) {
            intent.putExtra(DATA, JsonUtils.obj2String(obj));
        }

        // RESULT_OK is set even when nothing is checked; the caller tells the cases apart by
        // whether DATA is present.
        setResult(RESULT_OK, intent);
        finish();

        super.onBackPressed();
    }

    /**
     * Appends one more page after the current rows through addMore, unlike onRefresh, which
     * replaces them.
     */
    void loadNext(int page) {
        new JsonNormalGet("project.user", new Pair<String, String>("selectneed", "1"), new Pair<String, String>(
                "end_id", String.valueOf(page))).sendRequest(new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String json) {
                super.onSuccess(json);
                pushHeader.onRefreshComplete();
                ProjectSimpleInfoResponse obj = JsonUtils.string2Obj(json, ProjectSimpleInfoResponse.class);
                // If the reply cannot be parsed, it returns before the footer is updated.
                if (obj == null) {
                    return;
                }
                // The footer gets the new end id before the code is checked, so it moves on even
                // for a non-200 reply.
                mPageFooter.update(obj.endId);
                if (obj.code == 200) {
                    compareJson(json);
                    mAdapter.addMore(obj.projects);
                } else {
                    ToastUtil.show(IMApplication.getContext(), obj.msg);
                }
            }

            @Override
            public void onFailure(int arg0, String json) {
                super.onFailure(arg0, json);
                pushHeader.onRefreshComplete();
                ToastUtil.show(IMApplication.getContext(), R.string.pull_load_failed);
            }
        });
    }

    /**
     * Reloads the full list, pre-checking the row whose id matches projectId.
     */
    public void onRefresh() {
        // The first handler fills the adapter from a result string without touching the tip or the
        // pull header; an empty string leaves the list as it is.
        ILocalHandler handler = new ILocalHandler() {

            @Override
                            public void onSuccessed(String result) {
                if (!TextUtils.isEmpty(result)) {
                    ProjectSimpleInfoResponse obj = JsonUtils
                            .string2Obj(result, ProjectSimpleInfoResponse.class);

                    // A missing project array becomes an empty list, so the adapter never receives
                    // null.
                    if (obj.projects == null) {
                        mAdapter.change(new ArrayList<ProjectSimpleInfo>());
                    } else {

                        for (ProjectSimpleInfo info : obj.projects) {
                            if (info.projectId.equals(projectId)) {
                                info.checked = true;
                            }
                        }
                        mAdapter.change(obj.projects);
                    }
                }
            }
        };
        // A page size of 10000 asks for all projects in one reply.
        new JsonNormalGet("project.user", new Pair<String, String>("selectneed", "1"), new Pair<String, String>(
                "pagesize", "10000")).sendRequest(handler, new IMJsonHttpHandler() {
            @Override
                            public void onSuccess(String json) {
                super.onSuccess(json);
                // The tip is shown first and hidden only when a non-empty list arrives, so a
                // failed code or a null array leaves it visible.
                mEmptyProjectTips.setVisibility(View.VISIBLE);
                pushHeader.onRefreshComplete();
                ProjectSimpleInfoResponse obj = JsonUtils.string2Obj(json, ProjectSimpleInfoResponse.class);
                if (obj.code == 200) {
                    compareJson(json);
                    if (obj.projects == null) {
                        mAdapter.change(new ArrayList<ProjectSimpleInfo>());
                    } else {

                        for (ProjectSimpleInfo info : obj.projects) {
                            if (info.projectId.equals(projectId)) {
                                info.checked = true;
                            }
                        }

                        mAdapter.change(obj.projects);
                        if (!obj.projects.isEmpty()) {
                            mEmptyProjectTips.setVisibility(View.GONE);
                        }
                    }
                } else {
                    ToastUtil.show(IMApplication.getContext(), obj.msg);
                }
            }

            @Override
            public void onFailure(int arg0, String json) {
                super.onFailure(arg0, json);
                pushHeader.onRefreshComplete();
                ToastUtil.show(IMApplication.getContext(), R.string.save_data_failed);
            }

        });
    }

    /**
     * Refreshing on each resume keeps the list current after returning from the create screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        onRefresh();
    }

    /**
     * Rows show logo, title, place and domain, with a check box bound to each item's checked flag.
     */
    class ProjectListAdapter extends AbstractAdapter<ProjectSimpleInfo> {
        ProjectListAdapter(Context context, List<ProjectSimpleInfo> data) {
            super(context, data);
        }

        /**
         * Sets checked on the item at position and clears it on all others; any position outside
         * the list, such as -1, clears every item.
         */
        public void check(int position) {
            for (int i = 0; i < getCount(); i++) {
                if (i == position) {
                    data.get(position).checked = true;
                } else {
                    data.get(i).checked = false;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * New rows get the default logo and a visible check box once; after that, rows are reused
         * through the Holder stored in the tag.
         */
        @Override
        public View createView(final int position, View convertView, LayoutInflater inflater) {
            Holder viewHolder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_create_project, null);
                viewHolder = new Holder();
                viewHolder.head = (ImageView) convertView.findViewById(R.id.logo);
                viewHolder.name = (TextView) convertView.findViewById(R.id.projectName);
                viewHolder.name.getPaint().setFakeBoldText(true);
                viewHolder.city = (TextView) convertView.findViewById(R.id.projectCity);
                viewHolder.domain = (TextView) convertView.findViewById(R.id.projectDomain);
                viewHolder.checkBox = (ImageView) convertView.findViewById(R.id.check_box);
                viewHolder.head.setImageResource(R.drawable.ic_project_default);
                viewHolder.checkBox.setVisibility(View.VISIBLE);

                convertView.setTag(viewHolder);
            }
            // When the view is reused, the holder comes from the tag set when the view was first
            // built.
            if (viewHolder == null) {
                viewHolder = (Holder) convertView.getTag();
            }
            // 每次绑定时更新监听，保证复用的行使用当前的位置
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping a selected box clears every item; tapping an unselected one checks
                    // only this row and closes the screen at once with it as the result.
                    if (v.isSelected()) {
                        v.setSelected(false);
                        check(-1);
                    } else {
                        check(position);
                        v.setSelected(true);
                        // onBackPressed reads the checked flag that check just set, so this row is
                        // returned.
                        onBackPressed();
                    }
                }
            });

            ProjectSimpleInfo info = getItem(position);
            viewHolder.checkBox.setSelected(info.checked);
            IMApplication.loadImage(info.logo, viewHolder.head);

            viewHolder.name.setText(info.title);
            // Builds the place line, e.g. province "A", city "B", scale "C" gives "A-B C"; an
            // empty scale gives "A-B".
            StringBuffer bufferCity = new StringBuffer();
            bufferCity.append(info.province);
            bufferCity.append("-");
            bufferCity.append(info.city);
            if (!TextUtils.isEmpty(info.scale)) {
                bufferCity.append(" ");
                bufferCity.append(info.scale);
            }
            viewHolder.city.setText(bufferCity.toString());
            // e.g. domain "X", step "Y" gives "领域: X 阶段: Y"; an empty step drops the stage part.
            StringBuffer domainBuffer = new StringBuffer();
            domainBuffer.append("领域: ");
            domainBuffer.append(info.domain);
            if (!TextUtils.isEmpty(info.step)) {
                domainBuffer.append(" ");
                domainBuffer.append("阶段: ");
                domainBuffer.append(info.step);
            }
            viewHolder.domain.setText(domainBuffer.toString());

            return convertView;
        }

    }

    class Holder {
        ImageView head;
        TextView name;
        TextView city;
        TextView domain;
        ImageView checkBox;
    }

    /**
     * Reply body: endId feeds the page footer and projects may be missing, which both callers
     * treat as empty.
     */
    public static class ProjectSimpleInfoResponse extends BaseJsonMode {
        @SerializedName("end_id")
        int endId;
        @SerializedName("projects")
        List<ProjectSimpleInfo> projects;
    }

    /**
     * One project row; Gson fills it from the reply and writes it back into the DATA result.
     */
    public static class ProjectSimpleInfo {
        @SerializedName("logo")
        public String logo;
        @SerializedName("project_id")
        public String projectId;
        @SerializedName("title")
        public String title;
        @SerializedName("_sheng")
        public String province;
        @SerializedName("_shi")
        public String city;
        @SerializedName("_domain")
        public String domain;
        @SerializedName("_status")
        public String step;
        @SerializedName("_scale")
        public String scale;

        /**
         * Not mapped from the server name list but still written by Gson, so the returned JSON
         * carries checked as true.
         */
        public boolean checked;
    }
}
