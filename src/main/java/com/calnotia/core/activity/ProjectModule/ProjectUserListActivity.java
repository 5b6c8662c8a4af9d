/*
 * Lists the projects of the user whose id arrives in the USER_ID intent extra, switching between
 * the projects that user follows and the ones they created. A radio group picks the endpoint and
 * stores it in the shared normalGet request, which both onRefresh and loadNext reuse. onRefresh
 * drops the end_id parameter and replaces the adapter's contents, while loadNext sets end_id from
 * the page footer and appends. normalGet must be built by the radio listener before onRefresh or
 * loadNext run, so onCreate ends by checking the follows button.
 */
package com.calnotia.core.activity.ProjectModule;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.http.ILocalHandler;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonNormalGet;
import com.calnotia.core.widget.PageFooter;
import com.evvilio.common.data.BaseJsonMode;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.AbstractAdapter;

import java.util.ArrayList;
import java.util.List;

public class ProjectUserListActivity extends BaseActivity {

    /**
     * One row of the list as parsed from JSON; step comes from the "_status" key and is shown as
     * the phase text.
     */
    public static class ProjectSimpleInfo {
        @SerializedName("project_id") public String projectId;
        @SerializedName("logo") public String logo;
        @SerializedName("title") public String title;
        @SerializedName("_status") public String step;
        @SerializedName("_shi") public String city;
        @SerializedName("_sheng") public String province;
        @SerializedName("_scale") public String scale;
        @SerializedName("_domain") public String domain;
    }

    /**
     * Paged response body; code and msg are read as well, while endId is passed on to the page
     * footer after each loadNext.
     */
    public static class ProjectSimpleInfoResponse extends BaseJsonMode {
        @SerializedName("end_id") int endId;
        @SerializedName("projects") List<ProjectSimpleInfo> projects;
    }
    ListView mListView;
    PageFooter mPageFooter;
    ProjectListAdapter mAdapter;
    Button mFouces;
    Button mCreate;
    RadioGroup mGroup;
    SwipeRefreshLayout swipeRefreshLayout;
    public static final String PARAM_USER_ID = "USER_ID";
    /**
     * Holds the current endpoint and its user_id parameter; it is replaced on every tab switch and
     * its params map is edited in place by onRefresh and loadNext.
     */
    JsonNormalGet normalGet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_user_list);
        getWindow().getDecorView().setBackgroundColor(0xFFE3E4E9);

        mListView = (ListView) findViewById(R.id.list_view);
        mListView.setDividerHeight(0);
        mListView.setCacheColorHint(0);

        mFouces = (Button) findViewById(R.id.title_change).findViewById(R.id.activity);
        mCreate = (Button) findViewById(R.id.title_change).findViewById(R.id.me);
        mGroup = (RadioGroup) findViewById(R.id.title_change);

        // Labels read as the viewer's own lists when the viewed id equals the signed-in id,
        // otherwise as another person's.
        if(isOwner()){
            mFouces.setText("我关注的项目");
            mCreate.setText("我创建的");
        }
        else{
            mFouces.setText("他关注的项目");
            mCreate.setText("他创建的");
        }

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Only the owner gets the create button, since projects are created for the signed-in
        // user.
        if(isOwner()) {
            setRightButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(v.getContext(), ProjectCreateActivity.class));
                }
            }, "创建");
        }

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ProjectUserListActivity.this.onRefresh();
            }
        });

        // The adapter starts empty; rows arrive only through change or addMore from the request
        // callbacks.
        mAdapter = new ProjectListAdapter(this, new ArrayList<ProjectSimpleInfo>());
        mListView.setAdapter(mAdapter);
        // The footer watches the list and calls loadMore, which is forwarded to loadNext with the
        // footer's page value.
        mPageFooter = new PageFooter(mListView, mAdapter, true);
        mPageFooter.setLoadMoreListener(new PageFooter.ILoadMoreListener() {
            @Override
            public void loadMore(int nextPage) {
                loadNext(nextPage);
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(view.getContext(), ProjectPageActivity.class);
                // The clicked row's projectId is passed under the "projectId" extra to the project
                // page.
                intent.putExtra("projectId", ((ProjectSimpleInfo) mAdapter.getItem(i)).projectId);
                startActivity(intent);
            }
        });
        // Choosing a tab rebuilds normalGet with the matching endpoint, empties the list so rows
        // from the other tab are not shown, then reloads from the first page.
        mGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if(i ==R.id.activity){
                    normalGet = new JsonNormalGet("project.user_follows", new Pair<String, String>("user_id", getUserId_2()));
                }
                else{
                    normalGet = new JsonNormalGet("project.user", new Pair<String, String>("user_id", getUserId_2()));
                }
                mAdapter.clear();
                onRefresh();
            }
        });
        // Checking the follows button is meant to run the listener above, building normalGet
        // before onResume calls onRefresh.
        mGroup.check(R.id.activity);
    }

    /**
     * Returns the raw USER_ID extra; it is sent as the user_id request parameter.
     */
    public String getUserId_2(){
        return getIntent().getStringExtra(PARAM_USER_ID);
    }
    /**
     * Long.parseLong throws NumberFormatException when the extra is missing or not numeric, so
     * callers need a numeric USER_ID.
     */
    public boolean isOwner(){
        return IMApplication.getUserId_2() == Long.parseLong(getUserId_2());
    }

    /**
     * end_id is set to the footer's nextPage value, so the server returns the page after that
     * cursor.
     */
    void loadNext(int nextPage) {
        normalGet.getParams().put("end_id", String.valueOf(nextPage));
        normalGet.sendRequest(new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String json) {
                super.onSuccess(json);
                swipeRefreshLayout.setRefreshing(false);
                // A body that does not parse leaves the list and footer untouched, though the
                // spinner is already stopped.
                ProjectSimpleInfoResponse response = JsonUtils.string2Obj(json, ProjectSimpleInfoResponse.class);
                if (response == null) {
                    return;
                }
                // The footer is updated with the response's endId even when code is not 200,
                // before the code is checked.
                mPageFooter.update(response.endId);
                if (response.code == 200) {
                    compareJson(json);
                    // Appends rather than replaces, so the new rows follow the ones already shown.
                    mAdapter.addMore(response.projects);
                } else {
                    ToastUtil.show(IMApplication.getContext(), response.msg);
                }
            }

            @Override
            public void onFailure(int statusCode, String json) {
                super.onFailure(statusCode, json);
                swipeRefreshLayout.setRefreshing(false);
                ToastUtil.show(IMApplication.getContext(), R.string.pull_load_failed);
            }
        });
    }
    /**
     * Removing end_id makes the request ask for the first page, and the spinner is shown until
     * either callback stops it.
     */
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        normalGet.getParams().remove("end_id");
        // Whatever non-empty string this local handler is given is parsed and its projects replace
        // the list, before the network callback below runs its own replace.
        ILocalHandler localHandler = new ILocalHandler(){
            @Override
            public void onSuccessed(String s) {
                if(!TextUtils.isEmpty(s)){
                    ProjectSimpleInfoResponse response = JsonUtils.string2Obj(s, ProjectSimpleInfoResponse.class);
                    mAdapter.change(response.projects);
                }
            }
        };
        normalGet.sendRequest(localHandler, new IMJsonHttpHandler(){
            @Override
            public void onSuccess(String json) {
                super.onSuccess(json);
                swipeRefreshLayout.setRefreshing(false);
                ProjectSimpleInfoResponse response = JsonUtils.string2Obj(json, ProjectSimpleInfoResponse.class);
                if (response.code == 200) {
                    compareJson(json);
                    // The network result replaces the list entirely, so rows from the local
                    // handler or earlier pages are dropped.
                    mAdapter.change(response.projects);
                } else {
                    ToastUtil.show(IMApplication.getContext(), response.msg);
                }
            }

            @Override
            public void onFailure(int statusCode, String json) {
                super.onFailure(statusCode, json);
                swipeRefreshLayout.setRefreshing(false);
                ToastUtil.show(IMApplication.getContext(), R.string.pull_load_failed);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so a project created in ProjectCreateActivity
        // appears without a manual pull.
        onRefresh();
    }

    /**
     * Caches the row's child views in the row tag so recycled rows skip findViewById.
     */
    class Holder  {
        ImageView head;
        TextView name;
        TextView city;
        TextView domain;
        TextView needs;
    }

    class ProjectListAdapter extends AbstractAdapter<ProjectSimpleInfo> {

        ProjectListAdapter(Context context, List<ProjectSimpleInfo> data) {
            super(context, data);
        }
        @Override
        public View createView(int position, View convertView, LayoutInflater inflater) {
            Holder holder = null;
            if(convertView == null){
                convertView = inflater.inflate(R.layout.item_user, null);
                convertView.findViewById(R.id.tv_credits).setVisibility(View.GONE);
                convertView.findViewById(R.id.textOrientation).setVisibility(View.GONE);
                convertView.findViewById(R.id.textPhase).setVisibility(View.GONE);
                convertView.findViewById(R.id.textPhaseValue).setVisibility(View.GONE);
                holder = new Holder();
                holder.head = (ImageView) convertView.findViewById(R.id.imgHead);
                holder.name = (TextView) convertView.findViewById(R.id.textName);
                holder.city = (TextView) convertView.findViewById(R.id.explainName);
                // The domain-and-phase text is placed in the textCity view, and the location text
                // in explainName.
                holder.domain = (TextView) convertView.findViewById(R.id.textCity);
                holder.needs = (TextView) convertView.findViewById(R.id.textOrientationValue);
                convertView.setTag(holder);
            }
            if(holder == null)holder = (Holder) convertView.getTag();
            ProjectSimpleInfo info = (ProjectSimpleInfo) getItem(position);
            IMApplication.loadImage(info.logo, holder.head);
            holder.name.setText(info.title);
            // Builds "province-city" and adds " scale" only when scale is non-empty; province P,
            // city C, scale S gives "P-C S", and an empty scale gives "P-C".
            StringBuffer cityNScale = new StringBuffer();
            cityNScale.append(info.province);
            cityNScale.append("-");
            cityNScale.append(info.city);
            if(!TextUtils.isEmpty(info.scale)){
                cityNScale.append(" ");
                cityNScale.append(info.scale);
            }
            holder.city.setText(cityNScale.toString());
            // Always starts with the domain label; the phase label and step are added only when
            // step is non-empty, giving "领域: D 阶段: S" or just "领域: D".
            StringBuffer domainNstep = new StringBuffer();
            domainNstep.append("领域: ");
            domainNstep.append(info.domain);
            if(!TextUtils.isEmpty(info.step)){
                domainNstep.append(" ");
                domainNstep.append("阶段: ");
                domainNstep.append(info.step);
            }
            holder.domain.setText(domainNstep.toString());
            // The needs view is hidden on every bind, because it is not hidden when the row is
            // first inflated.
            holder.needs.setVisibility(View.GONE);
            return convertView;
        }
    }
}
