/*
 * Shows a paged list of user cards under a pull-to-refresh header and a load-more footer, and
 * opens a user's page when a row is tapped. onCreateView wires the ListView to a PushHeader, whose
 * refresh reloads page one, and to a PageFooter, whose load-more listener fetches the next page.
 * Both paths build request parameters from the filter map and loadingPage, send them through
 * sendRequestUserList, and parse the JSON with Gson into UserListModel before handing the rows to
 * UserAdapter. loadingPage holds the page being requested and mCurrentPage the last page accepted,
 * and both paths read and update them. Subclasses can override sendRequestUserList to fetch a
 * different list.
 */
package com.calnotia.core.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.calnotia.core.IMApplication;
import com.calnotia.core.IMHandler;
import com.calnotia.core.R;
import com.calnotia.core.activity.NeedModule.NeedListActivity;
import com.calnotia.core.activity.user.UserPageActivity;
import com.calnotia.core.http.ILocalHandler;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonUserList;
import com.calnotia.core.model.ProjectInfo;
import com.calnotia.core.utils.NeedUtils;
import com.calnotia.core.utils.ViewUtils;
import com.calnotia.core.widget.PageFooter;
import com.calnotia.core.widget.PicLoadPool;
import com.calnotia.core.widget.ViewHorizontalGesture;
import com.calnotia.core.widget.push.PushHeader;
import com.loopj.android.http.RequestParams;
import com.evvilio.common.data.BaseJsonMode;
import com.evvilio.common.utils.MapUtils;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.AbstractAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserListFragment extends BaseFragment implements PushHeader.OnRefreshListener, AdapterView.OnItemClickListener {

    public static final int LOAD_NEXT = 15;
    protected static final int START_PAGE = 1;
    /**
     * Sent as the pagesize request parameter; the visitor subclass passes it to its own request as
     * well.
     */
    protected static final int PAGE_SIZE = 20;
    public ListView mListView;
    protected View header;
    private IOnTouchLisenter mTouchLisenter;
    private UserAdapter mAdapter;
    protected PushHeader mHeader;
    private int mPositionId;
    protected PageFooter mPageFooter;
    /**
     * Last page whose rows were accepted; load-more rolls loadingPage back to this value when a
     * request fails.
     */
    protected int mCurrentPage;
    /**
     * Page number of the request in flight; getRequestParams reads it as pagenum, so it must be
     * set before sendRequestUserList is called.
     */
    protected int loadingPage;
    private int mTotalSize;
    private int mLastItem;
    private int mStatusId;
    private int mAreaId;
    private int mDomianId;
    private IMHandler<UserListFragment> mHanlder = new IMHandler<UserListFragment>(this);

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_trends_list, null);
        mListView = (ListView) view.findViewById(R.id.list_view);
        mListView.setDividerHeight(0);
        mListView.setBackgroundColor(Color.TRANSPARENT);
        mListView.setCacheColorHint(Color.TRANSPARENT);
        mListView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        // The header is inflated without a parent and added as a non-selectable first row, so
        // every adapter position is shifted by one in onItemClick.
        header = inflater.inflate(
                R.layout.layout_header_tab_user, null);
        header.setVisibility(View.INVISIBLE);
        mListView.addHeaderView(header, null, false);
        mHeader = new PushHeader(mListView);
        // A pull on the header always restarts from page one, dropping any pages loaded so far.
        mHeader.setOnRefreshListener(new PushHeader.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFirstPage();
            }
        });
        // The adapter starts empty and is filled by pullRefreshListView once the first response
        // arrives.
        mAdapter = new UserAdapter(inflater.getContext(), new ArrayList<UserInfo>());
        mPageFooter = new PageFooter(mListView, mAdapter);
        mPageFooter.setLoadMoreListener(mLoadMoreListener);
        mListView.setAdapter(mAdapter);
        // The spacer view is added after setAdapter and after the PageFooter is attached, so it
        // sits below the list rows.
        View footer = ViewUtils.getBottomBarHeightView(mListView.getContext());
        mListView.addFooterView(footer);
        return view;
    }

    /**
     * mListView is assigned in onCreateView, so calling this before the view exists throws a
     * NullPointerException.
     */
    public Context getContext() {
        return mListView.getContext();
    }

    /**
     * Scrolls to the top first, then lets the header run its own refresh.
     */
    public void onRefresh() {
        mListView.setSelectionFromTop(0, 0);
        mHeader.onRefresh();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListView.setOnItemClickListener(this);
    }

    /**
     * Resets both page counters to START_PAGE, empties the adapter and asks for page one with a
     * cache handler and a network handler.
     */
    private void loadFirstPage() {
        mCurrentPage = START_PAGE;
        loadingPage = mCurrentPage;
        if (mAdapter != null) {
            mAdapter.clear();
        }
        mListView.setSelectionFromTop(0, 0);
        // Marks the footer as page 1 of 1 until a response supplies the real page count.
        mPageFooter.updateStatus(1, 1);

        // 本地缓存
        ILocalHandler localHandler = new ILocalHandler() {
            @Override
            public void onSuccessed(String json) {
                if(!NetUtils.isNetworkWell(UserListFragment.this.getContext())) {
                    mHeader.onRefreshComplete();
                    if (TextUtils.isEmpty(json)) {
                        ToastUtil.show(UserListFragment.this.getContext(),
                                R.string.net_error);
                        return;
                    }
                }
                pullRefreshListView(json);
            }
        };
        // The network response is passed to compareJson and then rendered through the same path as
        // the cache, so it replaces the cached first page.
        IMJsonHttpHandler httpHandler = new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String json) {
                super.onSuccess(json);
                mHeader.onRefreshComplete();
                compareJson(json);
                pullRefreshListView(json);
            }

            @Override
            public void onFailure(int statusCode, String json) {
                super.onFailure(statusCode, json);
                mHeader.onRefreshComplete();
                mPageFooter.updateFooterFail();
                ToastUtil.show(UserListFragment.this.getContext(), R.string.pull_load_failed);
            }
        };
        sendRequestUserList(localHandler, httpHandler);
    }

    /**
     * A null argument keeps the previous map. The map is stored by reference and nothing reloads
     * here; the new filters apply on the next request.
     */
    public void setFilter(HashMap<String, String> filter) {
        if (filter != null) {
            filters = filter;
        }
    }

    HashMap<String, String> filters;
    Dialog dialog;

    /**
     * pagesize and pagenum are always sent; from filters only the seven listed keys are copied and
     * any other key is ignored. Example: filters {sheng=3, foo=x} with loadingPage 2 gives
     * pagesize=20, pagenum=2, sheng=3.
     */
    private RequestParams getRequestParams() {
        RequestParams params = new RequestParams();
        params.put("pagesize", "" + PAGE_SIZE);
        params.put("pagenum", "" + loadingPage);

        if (filters != null) {
            if (filters.containsKey("sheng")) {
                params.put("sheng", filters.get("sheng"));
            }
            if (filters.containsKey("orientation")) {
                params.put("orientation", filters.get("orientation"));
            }
            if (filters.containsKey("domain")) {
                params.put("domain", filters.get("domain"));
            }
            if (filters.containsKey("phase")) {
                params.put("phase", filters.get("phase"));
            }

            if (filters.containsKey("need")) {
                params.put("need", filters.get("need"));
            }
            if (filters.containsKey("need_have")) {
                params.put("need_have", filters.get("need_have"));
            }
            if (filters.containsKey("need_need")) {
                params.put("need_need", filters.get("need_need"));
            }

        }
        return params;
    }

    /**
     * Sends without a cache handler, so pages after the first come only from the network.
     */
    protected void sendRequestUserList(IMJsonHttpHandler httpHandler) {
        sendRequestUserList(null, httpHandler);
    }

    /**
     * The one-argument overload delegates here, so a subclass overriding this method changes both
     * the first-page and load-more requests.
     */
    protected void sendRequestUserList(ILocalHandler localHandler, IMJsonHttpHandler httpHandler) {
        RequestParams params = getRequestParams();
        JsonUserList jsonUserList = new JsonUserList(params);
        jsonUserList.sendRequest(localHandler, httpHandler);
    }

    /**
     * An empty response puts the footer into its failed state. A login-required response opens the
     * re-login dialog and leaves the list and footer untouched.
     */
    private void pullRefreshListView(String json) {
        if (TextUtils.isEmpty(json)) {
            mPageFooter.updateFooterFail();
        } else {
            Gson gson = new Gson();
            UserListModel response = gson.fromJson(json, UserListModel.class);
            if (response.isNeedLogin()) {
                showReLoginDialog();
                return;
            }
            mPageFooter.updateStatus(response.pagenum, response.totalpage);
            // mAdapter is created in onCreateView, so this branch is only reached if that adapter
            // is gone.
            if (mAdapter == null) {
                mAdapter = new UserAdapter(getContext(), response.list);
                mListView.setAdapter(mAdapter);
            } else {
                // Rows are applied only while mCurrentPage is still START_PAGE, so a late
                // first-page response cannot overwrite the list after further pages were loaded.
                // The cache and the network response both pass through here during one refresh.
                if (mCurrentPage == START_PAGE) {
                    mAdapter.setList(response.list);
                }
            }
        }
    }

    /**
     * Appends a later page. Unlike the first-page path, it has no login check and no adapter null
     * check.
     */
    private void pushLoadMoreListView(String json) {
        if (TextUtils.isEmpty(json)) {
            mPageFooter.updateFooterFail();
        } else {
            Gson gson = new Gson();
            UserListModel response = gson.fromJson(json, UserListModel.class);
            mPageFooter.updateStatus(response.pagenum, response.totalpage);
            mAdapter.addMore(response.list);
        }
    }

    /**
     * The footer supplies the page number. loadingPage is set first because getRequestParams reads
     * it. Example: with page 2 shown, a request for page 3 sets loadingPage=3; on success
     * mCurrentPage becomes 3, on failure loadingPage returns to 2.
     */
    PageFooter.ILoadMoreListener mLoadMoreListener = new PageFooter.ILoadMoreListener() {
        @Override
        public void loadMore(int page) {
            loadingPage = page;
            IMJsonHttpHandler httpHandler = new IMJsonHttpHandler() {
                @Override
                public void onSuccess(String json) {
                    super.onSuccess(json);
                    pushLoadMoreListView(json);
                    // mCurrentPage moves forward only after the rows are appended, so a failed
                    // parse above leaves it on the old page.
                    mCurrentPage = loadingPage;
                }

                @Override
                public void onFailure(int statusCode, String json) {
                    super.onFailure(statusCode, json);
                    mPageFooter.updateFooterFail();
                    loadingPage = mCurrentPage;
                }
            };
            sendRequestUserList(httpHandler);
        }
    };

    /**
     * Each of these setters stores its id and reloads from page one. getRequestParams reads only
     * filters, so the stored ids do not reach the request.
     */
    public void setDomianId(int domianId) {
        mDomianId = domianId;
        loadFirstPage();
    }

    public void setProvinceId(int provinceId) {
        mAreaId = provinceId;
        loadFirstPage();
    }

    public void setUserTypeId(int positionId) {
        mPositionId = positionId;
        loadFirstPage();
    }

    public void setStatusId(int statusId) {
        mStatusId = statusId;
        loadFirstPage();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The header row occupies list position 0. Example: with one header, a tap at position 3
        // opens adapter item 2.
        position = position - mListView.getHeaderViewsCount();
        // Header and footer rows report an id of -1, and the footer lies past the adapter count,
        // so both checks keep those taps out.
        if (position < mAdapter.getCount() && id >= 0) {
            UserInfo info = mAdapter.getItem(position);
            if (info != null) {
                updateUserAction("个人资料");
                enterUserPageActivity(info.userId, info.nickName);
            }
        }
    }

    /**
     * Opens the user page with userId and userName extras. Unlike the row gesture handler in
     * UserAdapter, it sets no anim extra and no transition.
     */
    private void enterUserPageActivity(long userId, String name) {
        Intent intent = new Intent();
        intent.putExtra("userId", userId);
        intent.putExtra("userName", name);
        intent.setClass(getContext(), UserPageActivity.class);
        getContext().startActivity(intent);
    }

    public interface IOnTouchLisenter {
        void onTouch();
    }

    /**
     * Gson target for one page of results. pagenum and totalpage drive the footer, and the data
     * array becomes list. isNeedLogin comes from BaseJsonMode.
     */
    public static class UserListModel extends BaseJsonMode {
        @SerializedName("pagenum")
        public int pagenum;
        @SerializedName("totalsize")
        public int totalsize;
        @SerializedName("pagesize")
        public int pagesize;
        @SerializedName("totalpage")
        public int totalpage;
        @SerializedName("next_uid")
        public int next_uid;
        @SerializedName("data")
        public List<UserInfo> list;
    }

    /**
     * One user as returned by the server. Paired keys such as sheng and _sheng map to a numeric id
     * and its display text; the adapter shows only the text forms.
     */
    public static class UserInfo {

        @SerializedName("profile_completion")
        int completion;
        // 注册信息
        @SerializedName("id")
        public long userId;
        @SerializedName("nickname")
        public String nickName;
        @SerializedName("img_url")
        public String imgUrl;
        @SerializedName("gender")
        public String genderId;
        @SerializedName("_gender")
        public String gender;
        @SerializedName("email")
        public String email;
        /**
         * In initViews, 1 and 2 select one of two badge images, and any other value hides the
         * badge.
         */
        @SerializedName("name_verify")
        public long verify;
        @SerializedName("name_remark")
        public String backName;
        @SerializedName("credits")
        public long credits;
        @SerializedName("follow_state")
        public int state;

        // 可选信息
        @SerializedName("sheng")
        public long provinceId;
        @SerializedName("_sheng")
        public String province;
        @SerializedName("shi")
        public long cityId;
        @SerializedName("_shi")
        public String city;
        @SerializedName("startup_orientation")
        public long orientId;
        @SerializedName("_startup_orientation")
        public String orient;
        @SerializedName("startup_phases")
        public long phasesId;
        @SerializedName("_startup_phases")
        public String phases;
        @SerializedName("startup_domain")
        public String domainIds;
        @SerializedName("_startup_domain")
        public List<String> domainList;
        @SerializedName("age_range")
        public long ageReangeId;
        @SerializedName("_age_range")
        public String ageReange;
        @SerializedName("_income")
        public String inCome;
        @SerializedName("_funding")
        public String funding;
        @SerializedName("_business_exp")
        public String businessExp;
        @SerializedName("_business_will")
        public String businessWill;
        @SerializedName("_family_attitude")
        public String familyAttitude;
        @SerializedName("_time_invested")
        public String timeInvested;
        @SerializedName("introduction")
        public String brief;
        @SerializedName("email_verify")
        public int emailVerify;
        @SerializedName("tags")
        public String tags;
        /**
         * Only the first entry is shown in a list row.
         */
        @SerializedName("needs")
        public List<NeedListActivity.NeedInfo> needs;
        @SerializedName("name_explain")
        public String explainName;
        @SerializedName("project")
        public ProjectInfo project;
        @SerializedName("blacklist")
        public int black;
    }

    // ---------------------适配器---------------------
    public static class UserAdapter extends AbstractAdapter<UserInfo> implements AbsListView.OnScrollListener {

        /**
         * Updated by onScrollStateChanged when the adapter receives scroll events. While true,
         * initViews skips loading avatars; returning to idle rebinds the visible rows so their
         * avatars load.
         */
        boolean isScrolling = false;
        PicLoadPool mPools = new PicLoadPool();

        public UserAdapter(Context context, List<UserInfo> data) {
            super(context, data);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // On idle, notifyDataSetChanged redraws the rows that were bound during scrolling and
            // kept the default avatar.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                this.isScrolling = false;
                notifyDataSetChanged();
            } else {
                this.isScrolling = true;

            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }

        /**
         * Uses the holder pattern. On first inflation it also pins layoutImg to the top left with
         * a 2dp top padding and hides the two caption views. The avatar is reset to the default
         * before binding, so a recycled row never shows the previous user's picture.
         */
        @Override
        public View createView(final int position, View convertView, LayoutInflater inflater) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_user_tab_finder, null);
                holder.imgHead = (ImageView) convertView.findViewById(R.id.imgHead);
                holder.imgFriend = (ImageView) convertView.findViewById(R.id.img_friend);
                holder.imgVerify = (ImageView) convertView.findViewById(R.id.img_verify);
                holder.textName = (TextView) convertView.findViewById(R.id.textName);
                holder.textCity = (TextView) convertView.findViewById(R.id.textCity);
                holder.textPhaseValue = (TextView) convertView.findViewById(R.id.textPhaseValue);
                holder.textOrientValue = (TextView) convertView.findViewById(R.id.textOrientationValue);
                holder.tvCredits = (TextView) convertView.findViewById(R.id.tv_credits);
                holder.explainName = (TextView) convertView.findViewById(R.id.explainName);
                holder.project = (TextView) convertView.findViewById(R.id.project);
                holder.need = (TextView) convertView.findViewById(R.id.need);

                View view = convertView.findViewById(R.id.layoutImg);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                convertView.findViewById(R.id.textOrientation).setVisibility(View.GONE);
                convertView.findViewById(R.id.textPhase).setVisibility(View.GONE);
                // The density converts 2dp to pixels; at density 3.0 the top padding is 6px.
                float scale = inflater.getContext().getResources().getDisplayMetrics().density;
                view.setPadding(0, (int) (2 * scale), 0, 0);
                view.setLayoutParams(params);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.imgHead.setImageResource(R.drawable.ic_user_head_default);
            initViews(holder, getItem(position));
            // The final copy of position ties the click handler to this bind. The handler opens
            // the user page with the anim flag and a slide-in transition, and casts the row's
            // context to Activity to apply it.
            ViewHorizontalGesture.ViewAddHorizontalGesture(convertView, new View.OnClickListener() {
                final int pos = position;

                @Override
                public void onClick(final View v) {
                    long userId = getItem(pos).userId;
                    String name = getItem(pos).nickName;

                    Intent intent = new Intent();
                    intent.putExtra("userId", userId);
                    intent.putExtra("userName", name);
                    intent.putExtra("anim", true);
                    intent.setClass(v.getContext(), UserPageActivity.class);
                    v.getContext().startActivity(intent);
                    ((Activity) v.getContext()).overridePendingTransition(R.anim.right_in, R.anim.alpha_out);
                }
            });
            return convertView;
        }

        /**
         * A null item returns early and leaves the recycled row showing its previous contents.
         */
        private void initViews(ViewHolder holder, UserInfo info) {
            if (info == null || holder == null) {
                return;
            }
            // While scrolling, the default avatar set in createView stays in place.
            if (!isScrolling) {
                IMApplication.loadImage(info.imgUrl, holder.imgHead);
            }
            long nameVerify = info.verify;
            holder.imgVerify.setVisibility(View.VISIBLE);
            if (nameVerify == 1) {
                holder.imgVerify.setImageResource(R.drawable.vip);
            } else if (nameVerify == 2) {
                holder.imgVerify.setImageResource(R.drawable.img_vc);
            } else {
                holder.imgVerify.setVisibility(View.GONE);
            }
            String value = info.explainName;

            if (TextUtils.isEmpty(value)) {
                holder.explainName.setVisibility(View.GONE);
            } else {
                holder.explainName.setVisibility(View.VISIBLE);
            }
            holder.explainName.setText(value);
            holder.explainName.getPaint().setFakeBoldText(true);

            // 用户名
            value = info.nickName;
            // A remark is appended in grey after the nickname. Example: nickname "Ann" and remark
            // "Bo" give "Ann  (Bo)", with the grey span running from index 3 to 9 over "  (Bo)".
            String markName = info.backName;
            if (!TextUtils.isEmpty(markName)) {
                String text = value + "  (" + markName + ")";
                SpannableString span = new SpannableString(text);
                span.setSpan(
                        new ForegroundColorSpan(holder.textName.getResources()
                                .getColor(R.color.text_grey3)), value.length(),
                        text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.textName.setText(span);
            } else {
                holder.textName.setText(value);
            }
            holder.textName.getPaint().setFakeBoldText(true);

            if (info.state == 2) {
            }

            // 区域值是文字
            value = TextUtils.isEmpty(info.province) ? "" : info.province;
            if (!TextUtils.isEmpty(info.city)) {
                value = TextUtils.isEmpty(value) ? info.city : value + "-" + info.city;
            }
            if (!TextUtils.isEmpty(info.orient)) {
                value = TextUtils.isEmpty(value) ? info.orient : value + ", " + info.orient;
            }
            holder.textCity.setText(value);

            if (!TextUtils.isEmpty(info.tags)) {
                // The bounds add 5px to the icon's width and height. The span over characters 0 to
                // 4 replaces the leading space, the two-character label and one following space
                // with the icon, so one space remains before the tags. The project and need rows
                // below use the same layout.
                Drawable drawable = holder.need.getResources().getDrawable(R.drawable.ic_text_skill);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth() + 5, drawable.getIntrinsicHeight() + 5);
                ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
                SpannableString span =
                        new SpannableString(" 技能  " + info.tags);
                span.setSpan(imageSpan, 0, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                holder.textOrientValue.setText(span);
                holder.textOrientValue.setGravity(Gravity.BOTTOM);
                holder.textOrientValue.setVisibility(View.VISIBLE);
            } else {
                holder.textOrientValue.setVisibility(View.GONE);
            }

            // Both rows are hidden first so a recycled view does not keep the previous user's
            // rows; each is shown again only when its data is present.
            holder.need.setVisibility(View.GONE);
            holder.project.setVisibility(View.GONE);

            if (info.project != null) {
                SpannableString span =
                        new SpannableString(" 项目  " + info.project.name);

                Drawable drawable = holder.need.getResources().getDrawable(R.drawable.ic_text_project);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth() + 5, drawable.getIntrinsicHeight() + 5);
                ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
                span.setSpan(imageSpan, 0, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                holder.project.setText(span);
                holder.project.setGravity(Gravity.BOTTOM);
                holder.project.setVisibility(View.VISIBLE);
            }

            // Only the first need is shown, as "[" + the converted typeHave,typeNeed pair + "]" +
            // its content.
            if (info.needs != null && !info.needs.isEmpty() && info != null && info.needs.size() > 0) {
                holder.need.setVisibility(View.VISIBLE);

                String str =
                        "[" + NeedUtils.convertNeedType(info.needs.get(0).typeHave + "," + info.needs.get(0).typeNeed)
                                + "]" + info.needs.get(0).content;

                SpannableString span =
                        new SpannableString(" 需求  " + str);
                Drawable drawable = holder.need.getResources().getDrawable(R.drawable.ic_text_need);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth() + 5, drawable.getIntrinsicHeight() + 5);
                ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
                span.setSpan(imageSpan, 0, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                holder.need.setText(span);

                holder.need.setGravity(Gravity.BOTTOM);
                holder.need.setVisibility(View.VISIBLE);
            }

            // Credits are shown as a plain decimal number.
            holder.tvCredits.setText(info.credits + "");
        }

        /**
         * Holds the row's child views and is stored as the row's tag, so recycled rows skip
         * findViewById.
         */
        private class ViewHolder {
            ImageView imgHead;
            ImageView imgFriend;
            ImageView imgVerify;
            TextView textName;
            TextView textCity;
            TextView textPhaseValue;
            TextView textOrientValue;
            TextView tvCredits;
            TextView explainName;
            TextView need;
            TextView project;
        }

    }
}
