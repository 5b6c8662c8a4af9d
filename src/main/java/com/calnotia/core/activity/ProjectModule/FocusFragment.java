/*
 * Lists the users following a project, fetched from "project.project_follows" by projectId. It
 * runs in two modes. As its own view, each adapter change rebuilds the rows inside a vertical
 * LinearLayout. As a tab of ProjectPageActivity, addHeader, getAdapter and show hand the same
 * adapter to the host's ListView, with a PushHeader for pull-to-refresh. Both modes end in
 * loadData, which fills the shared UserAdapter from the "follows" array and reports the follower
 * count through IFocusChange. setProjectId must be called first, otherwise loadData returns
 * without a request.
 */
package com.calnotia.core.activity.ProjectModule;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.user.UserPageActivity;
import com.calnotia.core.fragment.BaseFragment;
import com.calnotia.core.fragment.UserListFragment;
import com.calnotia.core.http.ILocalHandler;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonNormalGet;
import com.calnotia.core.widget.push.PushHeader;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.MapUtils;
import com.evvilio.common.utils.ObjectUtils;
import com.evvilio.common.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FocusFragment extends BaseFragment implements ProjectPageActivity.IProFragment {

    LinearLayout linearLayout;

    /**
     * Receives the size of the "follows" list after each successful load.
     */
    public interface IFocusChange{
        public void doFocusNum(int size);
    }

    /**
     * Shared by the inline layout and the host ListView; whichever of onViewCreated or getAdapter
     * runs first creates it.
     */
    UserListFragment.UserAdapter mAdapter;

    String projectId;

    IFocusChange focusChange;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is a bare vertical LinearLayout that the adapter observer fills row by row.
        linearLayout = new LinearLayout(inflater.getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return linearLayout;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(mAdapter == null){
            mAdapter = new UserListFragment.UserAdapter(view.getContext(),new ArrayList<UserListFragment.UserInfo>());
        }
        // Every call to change() in loadData notifies this observer, which redraws the inline rows
        // from the adapter's current items.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Rebuild the rows directly inside the layout instead of a list view
                linearLayout.removeAllViews();
                for(int i = 0;i < mAdapter.getCount();i++){
                    View currentView = null;
                    if(linearLayout.getChildCount() > i){
                        currentView = linearLayout.getChildAt(i);
                    }
                    // No ListView owns these rows, so getView gets a null parent and each row
                    // needs its own click listener below.
                    currentView = mAdapter.getView(i,currentView,null);
                    linearLayout.addView(currentView);
                    // Captured per row so each listener opens the user from its own row.
                    final UserListFragment.UserInfo map = (UserListFragment.UserInfo)mAdapter.getItem(i);
                    currentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(map != null){
                                long id = map.userId;
                                String nickname = map.nickName;
                                updateUserAction("个人资料");
                                // Opens the user's page with the long userId and the nickname as
                                // "userName".
                                Intent intent = new Intent();
                                intent.putExtra("userId",id);
                                intent.putExtra("userName",nickname);
                                intent.setClass(getContext(),UserPageActivity.class);
                                startActivity(intent);
                            }
                        }
                    });
                }

            }
        });
        // Initial load: it goes through the header when addHeader has already run, and loads
        // directly otherwise.
        onRefresh();
    }

    /**
     * Click handling for the host ListView. The row id serves as the adapter index, and negative
     * ids are ignored.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(id >= 0){
                UserListFragment.UserInfo map = (UserListFragment.UserInfo)mAdapter.getItem((int)id);
                if(map != null){
                    long userId = map.userId;
                    String nickname = map.nickName;
                    updateUserAction("个人资料");
                    Intent intent = new Intent();
                    intent.putExtra("userId",userId);
                    intent.putExtra("userName",nickname);
                    intent.setClass(getContext(),UserPageActivity.class);
                    getContext().startActivity(intent);
                }
            }
        }
    };

    PushHeader header;
    @Override
    public void addHeader(ViewGroup root,ListView mListView) {
        root.removeAllViews();
        setContext(root.getContext());
        mListView.setOnItemClickListener(itemClickListener);
        header = new PushHeader(mListView, new PushHeader.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        },false);
        header.onRefreshComplete();
        root.addView(header.getHeader());
    }

    @Override
    public void show() {
        // Reloads only when nothing has been loaded yet; the header is reset first so the refresh
        // starts from an idle state.
        if(mAdapter == null || mAdapter.getCount() <= 0){
            if(header != null){
                header.onRefreshComplete();
                header.onRefresh();
            }
        }
    }

    Context ctx;
    public void setContext(Context context){
        this.ctx = context;
    }

    @Override
    public Context getContext() {
        // Prefers the host context from addHeader, then the inline layout's, and only then the
        // fragment's own view.
        return ctx != null ? ctx : (linearLayout != null ? linearLayout.getContext() : getView().getContext());
    }

    @Override
    public ListAdapter getAdapter() {
        if(mAdapter == null){
            mAdapter = new UserListFragment.UserAdapter(getContext(),new ArrayList<UserListFragment.UserInfo>());
        }
        return mAdapter;
    }

    /**
     * Routes through the header when one exists, so the refresh indicator matches the request;
     * otherwise it loads at once.
     */
    public void onRefresh() {
        if(header != null){
            header.onRefresh();
        }else{
            loadData();
        }
    }

    public void loadData(){
        if(TextUtils.isEmpty(projectId)){
            return;
        }

        // The blocking dialog appears only while the inline layout has no rows; refreshing
        // existing rows keeps them visible.
        if(linearLayout != null && linearLayout.getChildCount() <= 0){
            showLoadingDialog(R.string.data_loading);
        }

        ILocalHandler handler = new ILocalHandler() {

            @Override
            public void onSuccessed(String json) {
                FocusModel list = new Gson().fromJson(json,FocusModel.class);
                mAdapter.change(list.data);
            }
        };

        JsonNormalGet followGet = new JsonNormalGet(
                "project.project_follows",
                new Pair<String, Object>("project_id", projectId)
        );
        followGet.sendRequest(new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String json) {
                super.onSuccess(json);
                dismissLoadingDialog();

                if (header != null) {
                    header.onRefreshComplete();
                }

                // The "follows" array maps to FocusModel.data; change() then notifies the
                // observer, which rebuilds the inline rows.
                FocusModel list = new Gson().fromJson(json,FocusModel.class);
                mAdapter.change(list.data);
                // Parses the same JSON again as a map, only to report the follower count.
                getDataJsonList(json);
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                super.onFailure(statusCode, error_msg);
                dismissLoadingDialog();
                if (header != null) {
                    header.onRefreshComplete();
                }
                ToastUtil.show(IMApplication.getContext(), R.string.pull_load_failed);
            }
        });

    }

    /**
     * Returns the "follows" entries as maps, or an empty list when the JSON or the key is missing.
     * The count goes to focusChange only when the JSON parsed, so a response without "follows"
     * reports 0.
     */
    private List<Map<String,Object>> getDataJsonList(String json){
        List<Map<String,Object>> list = null;
        Map<String,Object> map = JsonUtils.string2Map(json);
        if(map == null){
            list = new ArrayList<Map<String, Object>>();
        }else{
            Object datas = map.get("follows");
            list = ObjectUtils.obj2List(datas);
            if(list == null){
                list = new ArrayList<Map<String, Object>>();
            }
            if (focusChange != null) {
                focusChange.doFocusNum(list.size());
            }
        }
        return list;
    }

    public void setFocusChange(IFocusChange mFocusChange){
        this.focusChange = mFocusChange;
    }

    /**
     * Reads the "follows" array into data; the other fields come from UserListModel.
     */
    class FocusModel extends UserListFragment.UserListModel{

        @SerializedName("follows")
        public List<UserListFragment.UserInfo> data;
    }
}
