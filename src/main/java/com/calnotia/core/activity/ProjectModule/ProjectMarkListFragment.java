/*
 * Shows a project's milestone marks as a vertical list, fetched from the "project.mark_list"
 * endpoint for the project id given to setProjectId. It runs in one of two ways: as its own view,
 * where onViewCreated fills a LinearLayout and rebuilds it whenever the adapter's data changes, or
 * hosted, where a page activity calls addHeader(ViewGroup, ListView) and getAdapter to show the
 * items in its own list under a pull-to-refresh header. Both ways share one adapter, and loadData
 * feeds it through change. setProjectId has to run before the view is built, since addHeader and
 * loadData read its fields. An optional IMarkChange listener receives the mark count after each
 * successful load.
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
import com.calnotia.core.activity.trends.TrendPageActivity;
import com.calnotia.core.fragment.BaseFragment;
import com.calnotia.core.http.ILocalHandler;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonNormalGet;
import com.calnotia.core.utils.ViewUtils;
import com.calnotia.core.widget.push.PushHeader;
import com.evvilio.common.data.BaseJsonMode;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.AbstractAdapter;

import java.util.ArrayList;
import java.util.List;

public class ProjectMarkListFragment extends BaseFragment implements PushHeader.OnRefreshListener, ProjectPageActivity.IProFragment {

    /**
     * Pull-to-refresh header, created only in the hosted path; while it is null, onRefresh calls
     * loadData directly and show does nothing.
     */
    PushHeader header;

    /**
     * Holds at most one view, the owner's publish entry built by addHeader(); its size is the
     * offset of the first mark view in the rebuilt layout.
     */
    ArrayList<View> headers = new ArrayList();

    LinearLayout linearLayout;

    ProjectMarkListAdapter mAdapter;

    /**
     * Whether the project passed review; false leaves out the publish entry and makes taps in the
     * hosted list show a toast instead of opening a trend.
     */
    boolean isAllow;

    /**
     * Context handed over by the host; getContext prefers it, so the hosted path works even when
     * onCreateView never ran.
     */
    Context ctx;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Root of the standalone view; the observer in onViewCreated fills it with the header
        // views followed by one child per mark.
        linearLayout = new LinearLayout(inflater.getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // -1 is MATCH_PARENT for both width and height.
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        return linearLayout;
    }

    public int getHeaderCount() {
        return headers.size();
    }

    /**
     * Builds the publish entry once, guarded by headers.isEmpty(), and only for an owner of an
     * allowed project, so calling it from both addHeader(ViewGroup, ListView) and onViewCreated
     * adds nothing twice. It reuses the trend item layout, hides its comment, card, control,
     * content, divider and verify parts, and sets a bold title and a grey subtitle.
     */
    public void addHeader() {
        if (headers.isEmpty() && isOwner && isAllow) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_tab_micro_item, null);
            // Adds 10dp to the top padding, converted to pixels with the screen density, e.g. 30px
            // at density 3.0.
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics()), view.getPaddingRight(), view.getPaddingBottom());
            view.findViewById(R.id.layout_comment).setVisibility(View.GONE);
            view.findViewById(R.id.card).setVisibility(View.GONE);
            view.findViewById(R.id.control).setVisibility(View.GONE);
            view.findViewById(R.id.content).setVisibility(View.GONE);
            view.findViewById(R.id.divider0).setVisibility(View.GONE );
            view.findViewById(R.id.img_verify).setVisibility(View.GONE);
            TextView tv1 = (TextView) view.findViewById(R.id.text_name);
            tv1.setText("发布项目里程碑");
            tv1.getPaint().setFakeBoldText(true);
            TextView tv11 = (TextView) view.findViewById(R.id.time);
            tv11.setTextColor(getContext().getResources().getColor(R.color.text_grey));
            tv11.setVisibility(View.VISIBLE);
            tv11.setText("让大家知道项目过程点滴与最新进展");

            ImageView imageView = (ImageView) view.findViewById(R.id.imgHead);
            imageView.setImageResource(R.drawable.ic_pub_need);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // projectId is read at click time, so a later setProjectId changes which
                    // project the editor opens for.
                    Intent intent = new Intent(v.getContext(),ProjectCreateMarkActivity.class);
                    intent.putExtra("project_id", projectId);
                    v.getContext().startActivity(intent);
                }
            });

            int pad10 = (int) getContext().getResources().getDimension(R.dimen.space_10_dp);
            // Grows the bottom padding of the block holding the subtitle by space_10_dp.
            ViewGroup _view = (ViewGroup) tv11.getParent();
            _view.setPadding(_view.getPaddingLeft(),_view.getPaddingTop(),_view.getPaddingRight(),_view.getPaddingBottom() + pad10);
            headers.add(view);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads on every returning result, whatever the request or result code, so a mark
        // published in the editor shows once it closes.
        onRefresh();
    }

    @Override
    public void addHeader(ViewGroup root, ListView listView) {
        root.removeAllViews();
        setContext(root.getContext());
        addHeader();
        header = new PushHeader(listView, new PushHeader.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        }, false);
        header.onRefreshComplete();
        root.addView(header.getHeader());
        for (View view : headers) {
            root.addView(view);
        }

        // The host list gets the shared listener, which opens a mark's trend page.
        listView.setOnItemClickListener(itemClickListener);
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // A negative id means the tapped row is not an adapter item, such as a header row;
            // otherwise the id is used as the adapter position.
            if (l < 0){
                return;
            }
            ProjectMarkItem.ProjectMarkInfo info = mAdapter.getItem((int) l);
            if (!isAllow){
                ToastUtil.show(view.getContext(), "抱歉，该项目未通过审核");
                return;
            }

            Intent intent = new Intent();
            intent.putExtra("trend_id", info.trendId);
            intent.setClass(getContext(), TrendPageActivity.class);
            getContext().startActivity(intent);
        }
    };

    @Override
    public void show() {
        // Refreshes only while nothing is loaded, so showing the fragment again with marks present
        // sends no new request.
        if (mAdapter == null || mAdapter.getCount() <= 0) {
            if (header != null) {
                header.onRefreshComplete();
                header.onRefresh();
            }
        }
    }

    public void setContext(Context context) {
        ctx = context;
    }

    @Override
    public Context getContext() {
        // Falls back from the host's context to the root layout's context, and last to the
        // fragment view's context.
        if (ctx != null) {
            return ctx;
        } else if (linearLayout != null) {
            return linearLayout.getContext();
        }
        return getView().getContext();
    }

    @Override
    public ListAdapter getAdapter() {
        // Created lazily for a host list; onViewCreated keeps it.
        if (mAdapter == null) {
            // Starts empty; marks arrive later through loadData's change call.
            mAdapter = new ProjectMarkListAdapter(getContext(), new ArrayList<ProjectMarkItem.ProjectMarkInfo>());
        }
        return mAdapter;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Depends on setProjectId having run, since isOwner and isAllow decide whether the entry
        // is built.
        addHeader();
        for (View _view : headers) {
            // A header kept from an earlier view leaves that view's layout first.
            if (_view.getParent() != null) {
                ((ViewGroup) _view.getParent()).removeView(_view);
            }
            // Index 0 puts each header above anything already in the layout.
            linearLayout.addView(_view, 0);
        }
        // Keeps an adapter made earlier by getAdapter, so both paths share one data set.
        if (mAdapter == null) {
            mAdapter = (new ProjectMarkListAdapter(view.getContext(), new ArrayList<ProjectMarkItem.ProjectMarkInfo>()));
        }
        // Turns every data change, including each successful load, into a full rebuild of
        // linearLayout.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Rebuild the layout: headers first, then one view per mark
                linearLayout.removeAllViews();
                for (View _view : headers) {
                    linearLayout.addView(_view);
                }
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    View view1 = null;
                    // Passes the child at header count plus i to getView as the view to recycle
                    // when one exists; with null the adapter creates a new ProjectMarkItem.
                    if (linearLayout.getChildCount() - getHeaderCount() > i) {
                        view1 = linearLayout.getChildAt(getHeaderCount() + i);
                    }
                    view1 = mAdapter.getView(i, view1, null);
                    ViewUtils.measureView(view1);
                    linearLayout.addView(view1);
                    ProjectMarkItem.ProjectMarkInfo info = mAdapter.getItem(i);
                    // info is captured per row, so each click opens the trend page of its own mark
                    // by trendId.
                    view1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.putExtra("trend_id", info.trendId);
                            intent.setClass(v.getContext(), TrendPageActivity.class);
                            startActivity(intent);
                        }
                    });
                }

            }
        });
        // Starts the first load; in the standalone path header is null, so this calls loadData
        // directly.
        onRefresh();
    }

    /**
     * Binds each mark to a ProjectMarkItem, recycling the given view when there is one and passing
     * isOwner and this fragment to setTrend.
     */
    class ProjectMarkListAdapter extends AbstractAdapter<ProjectMarkItem.ProjectMarkInfo> {
        ProjectMarkListAdapter(Context context, List<ProjectMarkItem.ProjectMarkInfo> data) {
            super(context, data);
        }

        @Override
        public View createView(int i, View view, LayoutInflater layoutInflater) {
            ProjectMarkItem item = null;
            if (view == null) {
                item = new ProjectMarkItem(layoutInflater.getContext());
            } else {
                item = (ProjectMarkItem) view;
            }
            item.setTrend(getItem(i), isOwner, ProjectMarkListFragment.this);
            return item;
        }
    }

    String projectId;
    boolean isOwner;

    /**
     * Must run before the view is created or the host calls addHeader; isAllow is also read by the
     * hosted list's click listener.
     */
    public void setProjectId(String projectId, boolean isOwner, boolean isAllow) {
        this.projectId = projectId;
        this.isOwner = isOwner;
        this.isAllow = isAllow;
    }

    /**
     * Treats the project as having passed review.
     */
    public void setProjectId(String projectId,boolean isOwner) {
        setProjectId(projectId,isOwner,true);
    }

    @Override
    public void onRefresh() {
        // With a header the refresh goes through PushHeader, whose listener then calls loadData.
        if (header != null)
            header.onRefresh();
        else
            loadData();
    }

    public void loadData() {
        // Does nothing when projectId is null or empty, so a refresh before setProjectId fetches
        // nothing.
        if (!TextUtils.isEmpty(projectId)) {
            // The loading dialog shows only while the root layout has no children, as on the first
            // standalone load; if onCreateView never ran, linearLayout is null and no dialog
            // shows.
            if (linearLayout != null && linearLayout.getChildCount() <= 0) {
                showLoadingDialog(R.string.data_loading);
            }
            new ILocalHandler() {
                @Override
                public void onSuccessed(String result) {
                    ProjectMarkResponse response = JsonUtils.string2Obj(result, ProjectMarkResponse.class);
                    if (MarkChange != null){
                        MarkChange.doMarkNum(response.marks.size());
                    }
                    if (response.code == 200) {
                        mAdapter.change(response.marks);
                    } else
                        ToastUtil.show(IMApplication.getContext(), response.msg);
                }
            };
            // Sends project_id as the only parameter of the request.
            new JsonNormalGet("project.mark_list", new Pair<>("project_id", projectId)).sendRequest(new IMJsonHttpHandler() {
                @Override
                public void onSuccess(String result) {
                    super.onSuccess(result);
                    // Stops the refresh header and dialog before parsing, so both clear whether or
                    // not the code is 200.
                    if (header != null)
                        header.onRefreshComplete();
                    dismissLoadingDialog();
                    ProjectMarkResponse response = JsonUtils.string2Obj(result, ProjectMarkResponse.class);
                    // Only code 200 replaces the adapter's data and reports the count; any other
                    // code shows the server's msg as a toast.
                    if (response.code == 200) {
                        mAdapter.change(response.marks);
                        if (MarkChange != null)
                            MarkChange.doMarkNum(response.marks.size());
                    } else
                        ToastUtil.show(IMApplication.getContext(), response.msg);
                }

                @Override
                public void onFailure(int statusCode, String error_msg) {
                    // On failure the list keeps its current marks and a generic load-failed toast
                    // is shown.
                    super.onFailure(statusCode, error_msg);
                    if (header != null)
                        header.onRefreshComplete();
                    dismissLoadingDialog();
                    ToastUtil.show(IMApplication.getContext(), R.string.pull_load_failed);
                }
            });
        }
    }

    /**
     * Callback for a host that shows the number of marks, e.g. 3 after a response with three
     * marks.
     */
    public interface IMarkChange{
        void doMarkNum(int number);
    }

    IMarkChange MarkChange;

    public void setMarkChange(IMarkChange markChange) {
        MarkChange = markChange;
    }

    /**
     * Response body: code and msg come from BaseJsonMode, and marks holds the list passed to the
     * adapter.
     */
    class ProjectMarkResponse extends BaseJsonMode{
        public List<ProjectMarkItem.ProjectMarkInfo> marks;
    }
}
