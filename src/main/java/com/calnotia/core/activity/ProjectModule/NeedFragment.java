/*
 * Shows the needs of one project or of one user. Rows are not shown by a ListView; each adapter
 * row is placed straight into a vertical LinearLayout. The host first calls setProjectId or
 * setUserId, then addHeader(root, listView) to add a pull-to-refresh PushHeader and an optional
 * publish prompt, and calls show() when the tab appears. loadData requests need.need_list by
 * project_id or by user_id. initData parses the reply, puts any pinned item first, hands the list
 * to the adapter and reports the count through INeedChange. A DataSetObserver registered in
 * onViewCreated rebuilds the layout as headers, need rows, then footers.
 */
package com.calnotia.core.activity.ProjectModule;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.NeedModule.EditPublishNeedActivity;
import com.calnotia.core.activity.trends.TrendPageActivity;
import com.calnotia.core.fragment.BaseFragment;
import com.calnotia.core.http.ILocalHandler;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonNormalGet;
import com.calnotia.core.utils.DialogUtils;
import com.calnotia.core.utils.ViewUtils;
import com.calnotia.core.widget.push.PushHeader;
import com.evvilio.common.data.BaseJsonMode;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.AbstractAdapter;

import java.util.ArrayList;
import java.util.List;

public class NeedFragment extends BaseFragment implements PushHeader.OnRefreshListener ,ProjectPageActivity.IProFragment{

    /**
     * Pull-to-refresh header created in addHeader(root, listView). It stays null until then, so
     * loadData, onRefresh and show check it before use.
     */
    PushHeader header;
    String projectId;
    LinearLayout linearLayout;
    /**
     * Holds at most one publish prompt view, built by addHeader(). Its size is the number of
     * leading children in linearLayout before the first need row. footers likewise holds at most
     * one bottom spacer.
     */
    ArrayList<View> headers=new ArrayList<>();
    ArrayList<View> footers=new ArrayList<>();
    /**
     * Context handed over by the host in addHeader(root, listView). getContext prefers it to the
     * layout's own context.
     */
    Context ctx;
    ProjectNeedListAdapter mAdapter;
    boolean isOwner;
    long userId;//列表类型 0访问自己的项目是项目需求 其余是 用户的需求
    ProjectPageActivity.ProjectInfo info;//项目信息
    /**
     * Header and footer counts are read by the rebuild observer to locate need rows among the
     * layout's children.
     */
    public int getHeaderCount() {
        return headers.size();
    }

    public int getFooterCount() {
        return footers.size();
    }
    /**
     * Adds one spacer the height of the bottom bar, and only once, since the isEmpty check stops
     * repeated calls from stacking spacers. It reads getView(), so it must run after the fragment
     * view exists.
     */
    public void addFooters() {
        if(footers.isEmpty()){
            footers.add(ViewUtils.getBottomBarHeightView(getView().getContext()));
        }
    }
    /**
     * Sets the owner flag directly; setUserId also sets isOwner, so whichever of the two runs last
     * decides it.
     */
    public void setProjectId(String projectId, boolean isOwner, ProjectPageActivity.ProjectInfo info) {
        this.projectId = projectId;
        this.isOwner = isOwner;
        this.info = info;
    }

    /**
     * Builds the publish prompt once, and only when the list is the viewer's own (userId 0 or the
     * signed-in id), the viewer is owner, and project info is absent or has a nonzero isAllow. It
     * reuses the item_tab_micro_item layout, hiding every part except the head image and the time
     * text, which shows the prompt.
     */
    public void addHeader(){
        if(headers.isEmpty()){
            if((userId ==0||userId == IMApplication.getUserId_2())){
                if(isOwner&&(info==null || info.isAllow!=0)) {
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.item_tab_micro_item, null);
                    view.findViewById(R.id.layout_comment).setVisibility(View.GONE);
                    view.findViewById(R.id.card).setVisibility(View.GONE);
                    view.findViewById(R.id.control).setVisibility(View.GONE);
                    view.findViewById(R.id.content).setVisibility(View.GONE);
                    view.findViewById(R.id.divider0).setVisibility(View.GONE);
                    view.findViewById(R.id.img_verify).setVisibility(View.GONE);
                    // Adds 10dp converted to pixels on top of the existing padding; at a display
                    // density of 3.0 that is 30px.
                    view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, getContext().getResources().getDisplayMetrics())
                            , view.getPaddingRight(), view.getPaddingBottom());
                    TextView textView2 = (TextView) view.findViewById(R.id.text_name);
                    // INVISIBLE still takes layout space, so text size 1 and empty text keep that
                    // space as small as the view allows.
                    textView2.setVisibility(View.INVISIBLE);
                    textView2.setTextSize(1);
                    textView2.setText("");
                    TextView textView = (TextView) view.findViewById(R.id.time);
                    textView.setTextColor(getContext().getResources().getColor(R.color.text_grey));
                    textView.setVisibility(View.VISIBLE);
                    textView.setText("找搭档?找投资？发布你的创业需求，让创业者们来响应你！");
                    textView.setSingleLine(false);
                    ImageView imageView = (ImageView) view.findViewById(R.id.imgHead);
                    imageView.setImageResource(R.drawable.ic_pub_mark);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Users whose profile registration is not complete get the fill-in
                            // dialog instead of the publish screen.
                            if (!IMApplication.getUserInfoRegisterState()) {
                                DialogUtils.showConfirmFillConfig(v.getContext());
                            } else {
                                Intent intent = new Intent(getContext(), EditPublishNeedActivity.class);
                                // With project info the publish screen receives has_project
                                // together with the project's title and id; without it, the screen
                                // opens with no project extras.
                                if (info != null) {
                                    intent.putExtra("has_project", true);
                                    intent.putExtra("PROJECT_NAME", info.title);
                                    intent.putExtra("PROJECT_ID", info.projectId);
                                }
                                getContext().startActivity(intent);
                            }
                        }
                    });
                    // The time text's parent gets extra bottom padding of space_10_dp.
                    int bottom = (int) getContext().getResources().getDimension(R.dimen.space_10_dp);
                    ViewGroup parentView = (ViewGroup) textView.getParent();
                    parentView.setPadding(parentView.getPaddingLeft(), parentView.getPaddingTop(), parentView.getPaddingRight(), parentView.getPaddingBottom() + bottom);
                    headers.add(view);
                }
            }
        }
    }

    /**
     * Any returning result, whatever its request or result code, triggers a reload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        onRefresh();
    }
    /**
     * isOwner is recomputed from the id here, so a user id equal to the signed-in user marks the
     * viewer as owner.
     */
    public void setUserId(long userId) {
        this.userId = userId;
        isOwner=userId == IMApplication.getUserId_2();
    }

    /**
     * The fragment view is a bare vertical LinearLayout; its children are added only by the
     * adapter observer.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        linearLayout=new LinearLayout(inflater.getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        return linearLayout;
    }

    /**
     * Clears root, then fills it with the PushHeader view followed by the prompt row, if one was
     * built. A pull on the header calls loadData. The item click listener is set on the host's
     * listView, not on this fragment's layout.
     */
    @Override
    public void addHeader(ViewGroup root, ListView listView) {
        root.removeAllViews();
        setContext(root.getContext());
        addHeader();
        header = new PushHeader(listView,new PushHeader.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        },false);
        header.onRefreshComplete();
        root.addView(header.getHeader());
        for(View view:headers){
            root.addView(view);
        }
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * Refreshes only when the adapter is missing or empty, and only after addHeader(root,
     * listView) has created the header; otherwise it does nothing.
     */
    @Override
    public void show() {
        if(mAdapter==null||mAdapter.getCount()<=0) {
            if (header != null) {
                header.onRefreshComplete();
                header.onRefresh();
            }
        }
    }

    public void setContext(Context context) {
        this.ctx=context;
    }

    /**
     * Falls back from ctx to linearLayout's context and then to the fragment view's. It needs
     * either a set context or an existing view.
     */
    @Override
    public Context getContext() {
        return ctx!=null?ctx:linearLayout!=null?linearLayout.getContext():getView().getContext();
    }

    @Override
    public ListAdapter getAdapter() {
        // Created lazily with an empty list; onViewCreated keeps it.
        if(mAdapter==null) {
            mAdapter = new ProjectNeedListAdapter(getContext(), new ArrayList<ProjectNeedItem.ProjectNeedInfo>());
        }
        return mAdapter;
    }

    /**
     * ListView gives id -1 to rows outside its adapter, such as header views, so those are
     * skipped. Any other id is cast to int and used as the index into mAdapter.
     */
    AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(id >= 0) {
                ProjectNeedItem.ProjectNeedInfo projectNeedInfo = mAdapter.getItem((int) id);
                Intent intent = new Intent();
                intent.putExtra("trend_id", projectNeedInfo.trendId);
                intent.putExtra("PROJECT_MODE", true);
                intent.setClass(getContext(), TrendPageActivity.class);
                getContext().startActivity(intent);
            }
        }
    };

    /**
     * Optional listener told the need count after a load. While null, counts are simply not
     * reported.
     */
    INeedChange NeedChange;

    /**
     * Adds the prompt row and, for a user's list (userId not 0), the bottom spacer. It then
     * attaches the rebuild observer and starts the first load.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        addHeader();
        if(userId!=0) {
            addFooters();
        }
        // Keeps an adapter already made by getAdapter, so the observer watches the same instance
        // the host received.
        if(mAdapter==null) {
            mAdapter=new ProjectNeedListAdapter(view.getContext(),new ArrayList<ProjectNeedItem.ProjectNeedInfo>());
        }
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Each change rebuilds the whole layout in order: headers, one view per item from
                // getView, then footers.
                linearLayout.removeAllViews();
                for(View view:headers){
                    linearLayout.addView(view);
                }
                for(int i=0;i<mAdapter.getCount();i++){
                    View cacheView=null;
                    if(linearLayout.getChildCount()-getHeaderCount()-getFooterCount()>i){
                        cacheView=linearLayout.getChildAt(getHeaderCount()+i);
                    }
                    // getView is called with a null parent, and each row is measured before it is
                    // added to the layout.
                    View convertView= mAdapter.getView(i,cacheView,null);
                    ViewUtils.measureView(convertView);
                    linearLayout.addView(convertView);
                    final ProjectNeedItem.ProjectNeedInfo info = mAdapter.getItem(i);
                    // Each row opens the need's trend page in project mode, passing that item's
                    // trendId.
                    convertView.setOnClickListener(new View.OnClickListener() {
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
                for(View view:footers){
                    linearLayout.addView(view);
                }
            }
        });
        loadData();
    }

    public void setNeedChange(INeedChange needChange) {
        NeedChange = needChange;
    }

    /**
     * With a header, refreshing is handed to it; without one, data is loaded directly.
     */
    @Override
    public void onRefresh() {
        if(header!=null){
            header.onRefresh();
        }else{
            loadData();
        }
    }
    /**
     * With neither a project id nor a user id there is nothing to ask for, so only the header's
     * refresh state is closed. Otherwise the loading dialog appears only while the layout has no
     * children, so reloads over existing rows show no dialog.
     */
    public void loadData(){
        if(TextUtils.isEmpty(projectId)&&userId==0){
            if(header!=null) {
                header.onRefreshComplete();
            }
        }else {
            if(linearLayout!=null&&linearLayout.getChildCount()<=0)
                showLoadingDialog(R.string.data_loading);
            ILocalHandler iLocalHandler=new ILocalHandler() {
                @Override
                public void onSuccessed(String content) {
                    initData(content);
                }
            };
            // The key depends on userId: with userId 0 and projectId "p1" it sends project_id=p1,
            // and with userId 42 it sends user_id=42 and ignores projectId.
            JsonNormalGet jsonNormalGet = new JsonNormalGet("need.need_list",userId==0?new Pair<>("project_id",projectId):new Pair<>("user_id",String.valueOf(userId)));

            // Both outcomes close the refresh state and the dialog. A failure keeps the current
            // rows and shows a toast.
            jsonNormalGet.sendRequest(new IMJsonHttpHandler() {
                @Override
                public void onSuccess(String json) {
                    super.onSuccess(json);
                    if(header!=null) {
                        header.onRefreshComplete();
                    }
                    dismissLoadingDialog();
                    initData(json);
                }

                @Override
                public void onFailure(int statusCode, String json) {
                    super.onFailure(statusCode, json);
                    if(header!=null) {
                        header.onRefreshComplete();
                    }
                    dismissLoadingDialog();
                    ToastUtil.show(IMApplication.getContext(), R.string.pull_load_failed);
                }
            });
        }
    }
    /**
     * Every "[]" in the raw text becomes null before parsing, so an empty needs array arrives as a
     * null list and takes the clearing branch below.
     */
    void initData(String content){
        if(content.contains("[]")) {
            content=content.replace("[]","null");
        }
        ProjectNeedResponse response=JsonUtils.string2Obj(content,ProjectNeedResponse.class);
        // An unparseable reply clears the list and reports a count of zero.
        if(response==null){
            mAdapter.change(new ArrayList<ProjectNeedItem.ProjectNeedInfo>());
            if(NeedChange!=null)
                NeedChange.doNeedNum(0);
        }else {
            // The pinned needtop item is placed first: needs [A, B] with needtop T gives [T, A,
            // B], and a missing needs list gives [T].
            if(response.needtop!=null){
                if(response.needs==null){
                    response.needs=new ArrayList<>();
                }
                response.needs.add(0,response.needtop);
            }
            // Only code 200 updates the list. Other codes show msg and leave the current rows in
            // place. With code 200 and null needs the list clears, but NeedChange is not called.
            if (response.code == 200) {
                if (response.needs == null) {
                    mAdapter.change(new ArrayList<ProjectNeedItem.ProjectNeedInfo>());
                } else {
                    // The user is stored before change, since createView passes the adapter's user
                    // to every row it fills.
                    mAdapter.setUser(response.user);
                    if(NeedChange!=null)
                        NeedChange.doNeedNum(response.needs.size());
                    mAdapter.change(response.needs);
                }
            } else
                ToastUtil.show(IMApplication.getContext(), response.msg);
        }
    }
    /**
     * Reply of need.need_list as JsonUtils maps it: the needs list, an optional pinned item and a
     * user. The code and msg read in initData come from BaseJsonMode.
     */
    class ProjectNeedResponse extends BaseJsonMode {
        public List<ProjectNeedItem.ProjectNeedInfo> needs;
        public ProjectNeedItem.ProjectNeedInfo needtop;
        public ProjectPageActivity.UserInfo user;
    }

    /**
     * Rows are ProjectNeedItem views. A given convertView is cast and refilled rather than
     * rebuilt, and each fill passes the item, the user and this fragment.
     */
    class ProjectNeedListAdapter extends AbstractAdapter<ProjectNeedItem.ProjectNeedInfo> {
        ProjectPageActivity.UserInfo info;
        ProjectNeedListAdapter(Context context, List<ProjectNeedItem.ProjectNeedInfo> objects) {
            super(context, objects);
        }
        public void setUser(ProjectPageActivity.UserInfo user) {
            this.info = user;
        }

        @Override
        public View createView(int position, View convertView, LayoutInflater inflater) {
            ProjectNeedItem projectTeamItem=null;
            if(convertView==null){
                projectTeamItem=new ProjectNeedItem(inflater.getContext());
            }else{
                projectTeamItem=(ProjectNeedItem)convertView;
            }
            projectTeamItem.setUser(info);
            projectTeamItem.setTrend(getItem(position),info,NeedFragment.this);
            return projectTeamItem;
        }
    }

    /**
     * Receives the need count after a load: zero when the reply could not be parsed, otherwise the
     * list size including any pinned item.
     */
    public interface INeedChange{
        public void doNeedNum(int num);
    }
}
