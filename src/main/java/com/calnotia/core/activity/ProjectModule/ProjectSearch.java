/*
 * Switches a project-list fragment's screen between its normal list and a search mode, and runs
 * paged keyword searches through a JsonNormalGet request named "project.plist". The constructor
 * finds views in the fragment's root view, wires the search bar, the title's search icon and the
 * search filter bar, and gives the search list a spacer header and a PageFooter whose load-more
 * callback calls startNetSearch. startSearchMode hides the normal list and shows the search list,
 * the search bar and a popup of hot and recent keywords; stopSearchMode reverses this. The search
 * button, the keyboard search action, a filter change, a keyword tag tap and load-more all end in
 * startNetSearch, which records page-1 keywords in a stored recent list, adds the current filters
 * and fills or extends the adapter. dismissTips saves the filter bar's alpha and translation
 * before resetting them, and stopSearchMode writes the saved values back.
 */
package com.calnotia.core.activity.ProjectModule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.ProjectModule.TabProjectListFragment.ProjectSimpleInfoResponse;
import com.calnotia.core.activity.common.ChoiseProjectView;
import com.calnotia.core.activity.common.ChoiseView;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonNormalGet;
import com.calnotia.core.utils.ViewUtils;
import com.calnotia.core.widget.PageFooter;
import com.calnotia.core.widget.PageFooter.ILoadMoreListener;
import com.calnotia.core.widget.ViewHorizontalGesture;
import com.calnotia.core.widget.anim.AnimHeaderInOut;
import com.calnotia.core.widget.title.TitleView;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.AbstractAdapter;
import com.evvilio.common.widget.TagGroup;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 项目搜索
 */
public class ProjectSearch implements OnClickListener {
    //fragment
    TabProjectListFragment fragment;
    //标题栏
    TitleView mTitleView;
    //列表
    ListView mListView;
    //搜索列表
    ListView mSearchListView;
    //筛选栏
    ChoiseProjectView mChoiseProjectView;
    /**
     * Filter bar shown only in search mode; its callback mFilter stores the chosen filters and
     * restarts the search at page 1.
     */
    ChoiseProjectView mChoiseSearchProjectView;
    //搜索筛选条件
    HashMap<String, String> filters;
    //搜索框
    View mSearchBar;
    /**
     * The button's label doubles as state: onClick leaves search mode when the trimmed label is
     * exactly 取消 and runs a search otherwise.
     */
    EditText mSearchText;
    TextView mSearchBtn;
    View mSearchDelBtn;
    //filter界面
    View animFilter;
    //列表信息
    ProjectListAdapter mAdapter;
    /**
     * Pages mSearchListView; it receives the response's page number and total page count, and its
     * load-more callback passes the next page number to startNetSearch.
     */
    PageFooter mPageFooter;

    /**
     * Taken from the fragment's root view in the constructor and returned by getContext for
     * inflating views and reaching system services.
     */
    private Context context;

    /**
     * Precondition: fragment.getView() must already return the inflated layout, because every view
     * here is looked up through it by id.
     */
    public ProjectSearch(TabProjectListFragment fragment) {
        this.fragment = fragment;
        context = fragment.getView().getContext();
        mTitleView = (TitleView) fragment.getView().findViewById(R.id.TitleView);
        mListView = (ListView) fragment.getView().findViewById(R.id.list_view);

        mSearchListView = (ListView) fragment.getView().findViewById(R.id.list_view2);

        mChoiseProjectView = (ChoiseProjectView) fragment.getView().findViewById(R.id.ChoiseProjectView);
        mChoiseSearchProjectView = (ChoiseProjectView) fragment.getView().findViewById(R.id.ChoiseProjectView2);

        mSearchBar = fragment.getView().findViewById(R.id.search_bar);
        mSearchText = (EditText) mSearchBar.findViewById(R.id.edit_text);
        mSearchBtn = (TextView) mSearchBar.findViewById(R.id.tv_search);
        mSearchDelBtn = mSearchBar.findViewById(R.id.img_del);

        mSearchBtn.setOnClickListener(this);
        mSearchDelBtn.setOnClickListener(this);

        mSearchText.setHint("输入项目关键字");
        mSearchText.addTextChangedListener(mWatcher);
        mSearchText.setOnEditorActionListener(mActionLisenter);
        // The title bar's right search icon is the way into search mode.
        mTitleView.setRightImg(R.drawable.ic_search, new OnClickListener() {

            @Override
            public void onClick(View v) {
                startSearchMode();
            }
        });

        // Only the search-mode filter bar reports to mFilter; the normal filter bar is shown and
        // hidden here but never given a filter callback.
        mChoiseSearchProjectView.setFilter(mFilter);

        //add header
        View view = new View(getContext());
        view.setMinimumHeight(ViewUtils.measureView(LayoutInflater.from(fragment.getView().getContext())
                .inflate(R.layout.layout_header_project_list, null)));
        view.setVisibility(View.INVISIBLE);
        mSearchListView.addHeaderView(view, null, false);

        mAdapter = new ProjectListAdapter(getContext(), new ArrayList<TabProjectListFragment.ProjectSimpleInfo>());
        mPageFooter = new PageFooter(mSearchListView, mAdapter);
        mSearchListView.setAdapter(mAdapter);
        // Starts the footer at page 0 of 0 total pages, since no search has run yet.
        mPageFooter.updateStatus(0, 0);
        mPageFooter.setLoadMoreListener(new ILoadMoreListener() {

            @Override
            public void loadMore(int nextPage) {
                startNetSearch(nextPage);
            }
        });

        // Parent of the normal filter bar; the AnimHeaderInOut scroll listener moves it, and
        // dismissTips and stopSearchMode save and restore its alpha and vertical translation.
        animFilter = (View) mChoiseProjectView.getParent();
    }

    /**
     * Each filter change replaces the stored map and reloads from page 1, so the adapter's
     * contents are replaced rather than appended.
     */
    ChoiseView.IFilter mFilter = new ChoiseView.IFilter() {

        @Override
        public void filter(HashMap<String, String> filer) {
            filters = filer;
            startNetSearch(1);
        }
    };

    /**
     * Hides the keyboard and keyword popup first, so every search entry point leaves the results
     * list uncovered.
     */
    void startNetSearch(int page) {
        InputMethodManager imm = (InputMethodManager) this.getContext().getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
        dismissTips();
        mSearchBtn.setText(R.string.cancel);

        JsonNormalGet normalGet = new JsonNormalGet("project.plist");
        String searchKey = mSearchText.getText().toString().trim();
        normalGet.getParams().add("keyword", searchKey);
        // Pages below 1 are sent as page 1, but the history block below runs only when page is
        // exactly 1.
        normalGet.getParams().add("pagenum", Integer.toString(Math.max(1, page)));
        ArrayList<String> LastTop;
        Gson gson;
        // The recent-keyword history is stored as a JSON string array. The keyword moves to the
        // front without duplicates, e.g. stored ["a","b"] and search "b" give ["b","a"].
        if (page == 1) {
            LastTop = new ArrayList<String>();
            if (!TextUtils.isEmpty(IMApplication.getProjectLastTopKeyWord())) {
                gson = new Gson();
                LastTop = gson.fromJson(IMApplication.getProjectLastTopKeyWord(),
                        new TypeToken<ArrayList<String>>() {
                        }.getType());
            }
            if (LastTop.contains(searchKey)) {
                LastTop.remove(searchKey);
            }
            LastTop.add(0, searchKey);
            // Caps the history at 10 entries by dropping from index 10, so an 11th insertion
            // removes the oldest keyword at the end.
            while (LastTop.size() > 10) {
                LastTop.remove(10);
            }
            IMApplication.saveProjectLastTopKeyWord(new Gson().toJson(LastTop));
        }

        // Adds page size 20 and any supported filter values after the keyword and page number.
        addFilter(normalGet);

        // The loading dialog is dismissed in both callbacks, so it closes whether the request
        // succeeds or fails.
        fragment.showLoadingDialog(0);
        normalGet.sendRequest(new IMJsonHttpHandler() {

            @Override
            public void onSuccess(String json) {
                super.onSuccess(json);
                fragment.dismissLoadingDialog();
                compareJson(json);
                ProjectSimpleInfoResponse response = JsonUtils.string2Obj(json,
                        ProjectSimpleInfoResponse.class);

                // A missing project list becomes an empty one, so change and addMore below always
                // receive a list.
                if (response.projects == null) {
                    response.projects = new ArrayList<TabProjectListFragment.ProjectSimpleInfo>();
                }
                // Code 102 asks the user to log in again, code 200 shows the results, and any
                // other code shows the server's message as a toast.
                if (response.code == 102) {
                    fragment.showReLoginDialog();

                } else if (response.code == 200) {
                    compareJson(json);
                    mPageFooter.updateStatus(response.pagenum, response.totalpage);
                    // Page 1 replaces the adapter's contents for a new keyword or filter; later
                    // pages are appended to what is already shown.
                    if (response.pagenum == 1) {
                        mAdapter.change(response.projects);
                    } else {
                        mAdapter.addMore(response.projects);
                    }
                } else {
                    ToastUtil.show(IMApplication.getContext(), response.msg);
                }
            }

            @Override
            public void onFailure(int statusCode, String json) {
                super.onFailure(statusCode, json);
                fragment.dismissLoadingDialog();
                // The footer shows the failed state, and a toast reports the load failure.
                mPageFooter.updateFooterFail();
                ToastUtil.show(IMApplication.getContext(), R.string.pull_load_failed);

            }

        });
    }

    /**
     * Keeps the delete button and the button label in step with the text: non-empty text shows the
     * delete button and the label 确定, empty text hides it and sets 取消, which makes the next tap
     * leave search mode.
     */
    TextWatcher mWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                mSearchBtn.setText("确定");
                mSearchDelBtn.setVisibility(View.VISIBLE);
            } else {
                mSearchDelBtn.setVisibility(View.GONE);
                mSearchBtn.setText("取消");
            }
        }
    };

    /**
     * Runs a page-1 search when the keyboard's search action fires; returning false reports the
     * action as not consumed.
     */
    private TextView.OnEditorActionListener mActionLisenter = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            switch (actionId) {
                case EditorInfo.IME_ACTION_SEARCH:
                    mSearchBtn.setText(R.string.cancel);
                    InputMethodManager imm = (InputMethodManager) getContext().getApplicationContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
                    startNetSearch(1);
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Clearing the text fires mWatcher, which hides the delete button and resets the label
            // to 取消.
            case R.id.img_del:
                mSearchText.setText("");
                break;

            case R.id.tv_search:
                if ("取消".equals(mSearchBtn.getText().toString().trim())) {
                    stopSearchMode();

                } else {
                    startNetSearch(1);
                }
                break;
        }
    }

    /**
     * Removes the footer's scroll listener before changing views and clearing the adapter, then
     * attaches a fresh AnimHeaderInOut listener for animFilter once the popup is up.
     */
    public void startSearchMode() {
        mPageFooter.setOnScrollListener(null);
        mChoiseProjectView.setVisibility(View.GONE);
        mChoiseSearchProjectView.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        mTitleView.setVisibility(View.GONE);
        mSearchListView.setVisibility(View.VISIBLE);
        mSearchBar.setVisibility(View.VISIBLE);
        mSearchText.requestFocus();
        mAdapter.clear();
        InputMethodManager imm = (InputMethodManager) mSearchText.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's current state rather than forcing it open for the
        // focused search text.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        showTips();
        mPageFooter.setOnScrollListener(new AnimHeaderInOut(animFilter).getOnScrollListener());
    }

    /**
     * dismissTips runs first so an open popup saves the filter bar's current alpha and
     * translation; those saved values are then written back to animFilter at the end.
     */
    public void stopSearchMode() {
        dismissTips();
        mListView.setVisibility(View.VISIBLE);
        mTitleView.setVisibility(View.VISIBLE);
        mChoiseProjectView.setVisibility(View.VISIBLE);
        mChoiseSearchProjectView.setVisibility(View.GONE);
        mSearchBar.setVisibility(View.GONE);
        mSearchListView.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getContext().getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
        // Clearing the text also resets the button label through mWatcher for the next visit.
        mSearchText.setText("");
        ViewHelper.setAlpha(animFilter, restoreAlpha);
        ViewHelper.setTranslationY(animFilter, restoreTranslateY);
    }

    /**
     * Created on the first showTips call and reused afterwards.
     */
    PopupWindow mTips;
    /**
     * Both start at 0f and are written only by dismissTips while the popup is showing;
     * stopSearchMode applies whatever they hold.
     */
    float restoreAlpha;
    float restoreTranslateY;

    /**
     * The first call inflates the keyword layout, fills popHolder and builds a full-screen popup;
     * later calls with a hidden popup only refresh the tags and show it again below the search
     * bar.
     */
    public void showTips() {
        if (mTips != null && !mTips.isShowing()) {
            updatePopupWindow();
            mTips.showAsDropDown(mSearchBar);

        } else {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_hot_keyword, null);
            popHolder = new PopHolder();
            popHolder.mTagHot = (TagGroup) view.findViewById(R.id.TagGroup1);
            popHolder.mTagLast = (TagGroup) view.findViewById(R.id.TagGroup2);
            popHolder.clearLast = view.findViewById(R.id.clear);
            mTips = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // Marks the popup as needing the input method, so it can stay up alongside the
            // keyboard that startSearchMode opens.
            mTips.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            updatePopupWindow();
            mTips.showAsDropDown(mSearchBar);
        }

    }

    /**
     * Views of the keyword popup; updatePopupWindow reads popHolder, so showTips must set it
     * first.
     */
    class PopHolder {
        TagGroup mTagHot;
        TagGroup mTagLast;
        View clearLast;
    }

    PopHolder popHolder;

    /**
     * Acts only while the popup is showing: it saves animFilter's alpha and translation, then
     * shows the bar fully opaque at its resting position.
     */
    public void dismissTips() {
        if (mTips != null && mTips.isShowing()) {
            mTips.dismiss();
            restoreAlpha = ViewHelper.getAlpha(animFilter);
            restoreTranslateY = ViewHelper.getTranslationY(animFilter);
            ViewHelper.setAlpha(animFilter, 1f);
            ViewHelper.setTranslationY(animFilter, 0f);
        }
    }

    /**
     * Hot keywords are added only while their group is empty, so they load once per popup; recent
     * keywords are rebuilt on every call from the stored history.
     */
    void updatePopupWindow() {
        ArrayList<String> hotTop;
        Gson gson;
        popHolder.clearLast.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                popHolder.mTagLast.removeAllViews();
                // Stores an empty string, which the next page-1 search treats as no history,
                // starting a new list.
                IMApplication.saveProjectLastTopKeyWord("");
            }
        });

        if (popHolder.mTagHot.getChildCount() == 0 && !TextUtils.isEmpty(IMApplication.getProjectHotTopKeyWord())) {
            hotTop = new ArrayList<String>();
            gson = new Gson();
            hotTop = gson.fromJson(IMApplication.getProjectHotTopKeyWord(), new TypeToken<ArrayList<String>>() {
                    }.getType());
            for (final String keyword : hotTop) {
                popHolder.mTagHot.addView(getTextView(keyword));
            }
            popHolder.mTagHot.forceLayout();
        }

        popHolder.mTagLast.removeAllViews();
        if (!TextUtils.isEmpty(IMApplication.getProjectLastTopKeyWord())) {
            hotTop = new ArrayList<String>();
            gson = new Gson();
            hotTop = gson.fromJson(IMApplication.getProjectLastTopKeyWord(), new TypeToken<ArrayList<String>>() {
                    }.getType());
            for (final String keyword : hotTop) {
                popHolder.mTagLast.addView(getTextView(keyword));
            }
            popHolder.mTagLast.forceLayout();
        }
    }

    /**
     * Builds one keyword tag. Tapping it fills the search text and runs a page-1 search;
     * startNetSearch already closes the popup, so the dismissTips call afterwards does nothing
     * unless the popup is still showing.
     */
    TextView getTextView(final String text) {
        TextView textView = new TextView(getContext());
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setBackgroundResource(R.drawable.roud_rect_grey_item);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(14);
        textView.setText(text);
        // Padding is half the space_10_dp dimension on every side, e.g. 20 px gives 10 px.
        int dp = getContext().getResources().getDimensionPixelSize(R.dimen.space_10_dp);
        textView.setPadding(dp / 2, dp / 2, dp / 2, dp / 2);
        textView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mSearchText.setText(text);
                startNetSearch(1);
                dismissTips();
            }
        });
        return textView;
    }

    /**
     * Always sets a page size of 20, then copies only the keys sheng, orderby, domain, need and
     * need_need from the stored filters. Any other key in the map is not sent.
     */
    JsonNormalGet addFilter(JsonNormalGet get) {
        get.getParams().put("pagesize", 20);
        if (get != null && filters != null) {
            filters.keySet().iterator();
            if (filters.containsKey("sheng")) {
                get.getParams().put("sheng", filters.get("sheng"));
            }

            if (filters.containsKey("orderby")) {
                get.getParams().put("orderby", filters.get("orderby"));
            }

            if (filters.containsKey("domain")) {
                get.getParams().put("domain", filters.get("domain"));
            }

            if (filters.containsKey("need")) {
                get.getParams().put("need", filters.get("need"));
            }

            if (filters.containsKey("need_need")) {
                get.getParams().put("need_need", filters.get("need_need"));
            }
        }
        return get;
    }

    /**
     * Returns true after leaving search mode when the search filter bar is visible, which is true
     * only in search mode; otherwise it returns false so the caller handles back.
     */
    public boolean onBackPress() {
        boolean handled = false;
        if (mChoiseSearchProjectView.getVisibility() == View.VISIBLE) {
            stopSearchMode();
            handled = true;

        }
        return handled;
    }

    /**
     * Row views cached on a recycled row through setTag, so findViewById runs only when a row is
     * first inflated.
     */
    public class Holder {
        ImageView head;
        TextView name;
        TextView city;
        TextView domain;
        TextView prjStep;
        TextView needs;
    }

    public class ProjectListAdapter extends AbstractAdapter<TabProjectListFragment.ProjectSimpleInfo> {

        ProjectListAdapter(Context context, List<TabProjectListFragment.ProjectSimpleInfo> data) {
            super(context, data);
        }

        @Override
        public View createView(final int position, View convertView, LayoutInflater inflater) {

            // A new row gets its Holder on creation; a recycled row's Holder is read back from its
            // tag.
            Holder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_create_project, null);
                holder = new Holder();
                holder.head = (ImageView) convertView.findViewById(R.id.logo);
                holder.name = (TextView) convertView.findViewById(R.id.projectName);
                holder.name.getPaint().setFakeBoldText(true);
                holder.name.setSingleLine();
                holder.prjStep = (TextView) convertView.findViewById(R.id.prj_step);
                holder.city = (TextView) convertView.findViewById(R.id.projectCity);
                holder.domain = (TextView) convertView.findViewById(R.id.projectDomain);
                holder.needs = (TextView) convertView.findViewById(R.id.projectNeed);
                holder.head.setImageResource(R.drawable.ic_project_default);
                convertView.setTag(holder);
            }

            if (holder == null) {
                holder = (Holder) convertView.getTag();
            }

            TabProjectListFragment.ProjectSimpleInfo info = (TabProjectListFragment.ProjectSimpleInfo) getItem(position);
            IMApplication.loadImage(info.logo, holder.head);
            holder.name.setText(info.title);
            StringBuffer buffer = new StringBuffer();
            // Location line is province-city plus the scale unless the scale is empty or 未知, e.g.
            // 广东, 深圳, 50人 gives "广东-深圳 50人".
            buffer.append(info.province);
            buffer.append("-");
            buffer.append(info.city);
            if (!TextUtils.isEmpty(info.scale) && !"未知".equals(info.scale))
                buffer.append(" ").append(info.scale);
            holder.city.setText(buffer.toString());

            StringBuffer domainBuffer = new StringBuffer();
            domainBuffer.append("领域: ");
            domainBuffer.append(info.domain);

            // The funding badge is hidden when investment is empty or, after trimming, equals 未知
            // or 未融资.
            if (TextUtils.isEmpty(info.investment) || "未知".equals(info.investment.trim())
                    || "未融资".equals(info.investment.trim())) {
                holder.prjStep.setVisibility(View.GONE);
            } else {
                holder.prjStep.setVisibility(View.VISIBLE);
                holder.prjStep.setText(info.investment);
            }
            if (!TextUtils.isEmpty(info.step) && !"未知".equals(info.step))
                domainBuffer.append(" ").append("阶段: ").append(info.step);
            holder.domain.setText(domainBuffer.toString());

            // Only the first need is shown, as "[typeHave,typeNeed]content". The four characters "
            // 需求 " at the start are replaced by the need icon, drawn 5 px wider and taller than
            // its natural size.
            if (info.needs != null && !info.needs.isEmpty()) {
                ProjectNeedItem.ProjectNeedInfo needInfo = info.needs.get(0);
                String needText = "[" + needInfo.typeHave
                        + ","
                        + needInfo.typeNeed
                        + "]"
                        + needInfo.content;

                Drawable drawable = convertView.getResources().getDrawable(R.drawable.ic_text_need);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth() + 5, drawable.getIntrinsicHeight() + 5);
                ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
                SpannableString span = new SpannableString(" 需求  " + needText);
                span.setSpan(imageSpan, 0, 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                holder.needs.setText(span);
                holder.needs.setVisibility(View.VISIBLE);
            } else {
                holder.needs.setVisibility(View.GONE);
            }
            // The click handler looks up the item by the position bound here, opens
            // ProjectPageActivity with that project's id, records the 查看 action on the fragment
            // and applies a slide-in transition.
            ViewHorizontalGesture.ViewAddHorizontalGesture(convertView, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(),
                            ProjectPageActivity.class);
                    intent.putExtra("projectId", ((TabProjectListFragment.ProjectSimpleInfo) mAdapter.getItem(position)).projectId);
                    fragment.updateUserAction("查看");
                    fragment.startActivity(intent);
                    ((Activity) v.getContext()).overridePendingTransition(R.anim.right_in, R.anim.alpha_out);
                }
            });
            return convertView;
        }
    }

    public Context getContext() {
        return context;
    }
}
